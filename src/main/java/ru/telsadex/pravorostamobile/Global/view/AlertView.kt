/*
 * Draws a modal alert overlay over the whole screen while the AlertViewModel reports isAlert,
 * showing its Title and Mess with one or two buttons. The composable only reads text and state
 * from the view model and writes back through HideAlert, so the view model decides when the
 * overlay appears or disappears. When ActionText is non-empty, a second button runs the view
 * model's ActionClick, falling back to the onActionClick parameter.
 */
package ru.telsadex.pravorostamobile.Global.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.telsadex.pravorostamobile.Global.viewmodel.AlertViewModel

@Composable
fun AlertView(alertViewModel: AlertViewModel, onActionClick: (() -> Unit)? = null)
{
    // Remembered so the scrim's clickable keeps the same interaction source across recompositions;
    // with indication set to null, taps on the scrim show no ripple.
    val source = remember {
        MutableInteractionSource()
    }
    // Nothing at all is emitted while isAlert is false, so the scrim stops blocking touches as
    // soon as the alert is hidden.
    if (alertViewModel.isAlert)
    {
        // Empty click handler swallows touches behind the dialog
        Box(Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.5F))
            .clickable(interactionSource = source, indication = null, onClick = {}),
            contentAlignment = Alignment.Center
        )
        {
            // The column scrolls vertically so a long message stays reachable on small screens
            // instead of pushing the buttons off the screen.
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)
                    .shadow(elevation = 20.dp, shape = RoundedCornerShape(10.dp))
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.background)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally)
            {
                Text(text = alertViewModel.Title,
                    Modifier.padding(top = 20.dp).padding(horizontal = 20.dp),
                    color = MaterialTheme.colorScheme.secondary, fontSize = 26.sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(text = alertViewModel.Mess,
                    Modifier.padding(top = 3.dp, bottom = 20.dp).padding(horizontal = 20.dp),
                    color = MaterialTheme.colorScheme.secondary, textAlign = TextAlign.Center)
                HorizontalDivider(Modifier.height(1.dp).padding(0.dp).fillMaxWidth(),
                    color = MaterialTheme.colorScheme.tertiary)
                // An empty ActionText selects the single OK layout; any non-empty text gives two
                // equal buttons split by a 1dp vertical divider.
                if(alertViewModel.ActionText.isNotEmpty())
                {
                    Row(Modifier.fillMaxWidth().height(56.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top)
                    {
                        // Both buttons use weight 1f, so they share the row's width left after the
                        // 1dp divider equally.
                        Box(Modifier.weight(1f).height(56.dp).clickable { alertViewModel.HideAlert() },
                            contentAlignment = Alignment.Center)
                        {
                            Text(text = "OK", color = MaterialTheme.colorScheme.primary, fontSize =  26.sp,
                                textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 10.dp))
                        }
                        Box(Modifier.width(1.dp).height(56.dp).background(MaterialTheme.colorScheme.tertiary))
                        Box(Modifier.weight(1f).height(56.dp)
                            .clickable { val actClick = alertViewModel
                                    .ActionClick?:onActionClick
                                alertViewModel.HideAlert()
                                actClick?.invoke() },
                            contentAlignment = Alignment.Center)
                        {
                            Text(text = alertViewModel.ActionText, color = MaterialTheme.colorScheme.primary, fontSize =  20.sp,
                                textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 10.dp))
                        }
                    }
                }
                else
                {
                    // Because clickable is applied after padding, only the text itself receives
                    // taps, not its 13dp vertical padding.
                    Text(text = "OK",
                        Modifier.padding(vertical = 13.dp)
                            .clickable { alertViewModel.HideAlert() },
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 26.sp,  textAlign = TextAlign.Center)
                }
            }
        }
    }
}
