/*
 * Draws a screen of the SOS wizard: a scrollable rounded surface holding justified text, a
 * full-size box that pins a "Далее.." button bar to the bottom, then loading and alert views.
 * Those last two take their state from globalViewModel.sosWizardViewModel. All four are emitted as
 * siblings into the caller's layout, so how they overlap depends on that parent.
 */
package ru.telsadex.pravorostamobile.SOSWizard.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

@Composable
fun SosWizardSt0View(
    globalViewModel: GlobalViewModel,
    navController: NavHostController
) {
    LaunchedEffect(Unit) {

    }

    // verticalScroll comes before the padding modifiers, so the padding scrolls with the content.
    // The bottom gets 20 + 76 = 96 dp, which lets the last text scroll above the 92 dp button bar.
    // The clip comes before the background, so the surface colour gets rounded corners.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 20.dp)
            .padding(bottom = 76.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 20 dp side padding is applied before fillMaxWidth, so the justified text fills the
        // width minus 40 dp.
        Text(
            text = "Text",
            modifier = Modifier
                .padding(top = 5.dp)
                .padding(horizontal = 20.dp)
                .fillMaxWidth(),
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Justify
        )
    }

    // This box fills the whole screen independently of the scrolling column, so the bar stays at
    // the bottom edge. The bar's padding comes before its height, giving 60 dp content plus 16 dp
    // above and below, 92 dp in all. Its 80% alpha lets scrolled text show through faintly.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Кнопка внизу экрана
        Row(
            modifier = Modifier
                .background(
                    MaterialTheme.colorScheme.surface.copy(
                        alpha = 0.8f
                    )
                )
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .fillMaxWidth()
                .height(60.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The button is clipped before its background and click handler, so both the fill and
            // the touch ripple stay inside the rounded shape.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable {

                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Далее..",
                    modifier = Modifier
                        .padding(horizontal = 10.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    // The overlays come last, so within the same parent they draw above the screen content.
    LodingView(globalViewModel.sosWizardViewModel.loadingViewModel)
    AlertView(globalViewModel.sosWizardViewModel.alertViewModel)
}
