/*
 * Shows a full-screen modal that centres a scrollable card holding CirculareDatePicker above a
 * Cancel/OK row. The picker starts from the caller's state, and whatever state it reports through
 * its second argument is kept in a local variable. That variable is passed to onDateSelected only
 * when OK is tapped, while Cancel calls onDismiss with no value. In both cases, closing the modal
 * is left to the caller.
 */
package ru.telsadex.pravorostamobile.Global.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CirculareDatePickerModal(
    state: DatePickerState,
    onDateSelected: (DatePickerState) -> Unit,
    onDismiss: () -> Unit
)
{
    // Latest state reported by the picker, handed over when OK is pressed
    var selectedState: DatePickerState = state
    // The surface colour at 80% alpha dims what lies behind, and the Box has no click handler, so
    // a tap outside the card neither dismisses nor selects.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)
            ),
        contentAlignment = Alignment.Center
    )
    {
        // Padding comes before shadow and clip, so the card is inset 20 dp from each side. Clip
        // comes before background, so the fill follows the rounded corners. Scrolling is applied
        // last, inside the clipped card, so the buttons stay reachable when the picker is taller
        // than the screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .shadow(elevation = 20.dp, shape = RoundedCornerShape(10.dp))
                .clip(RoundedCornerShape(20.dp))
                .background(
                    color = MaterialTheme.colorScheme.background
                )
                .verticalScroll(state = rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        )
        {
            // The third argument is a no-op lambda, so anything the picker reports through it is
            // ignored here.
            CirculareDatePicker(
                state,
                {
                    selectedState = it
                },
                {}
            )

            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.tertiary
            )
            // SpaceBetween pins Cancel to the left edge and OK to the right edge.
            Row(
                Modifier
                    .padding(start = 20.dp, top = 10.dp, end = 20.dp, bottom = 10.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            )
            {
                Text(
                    text = "Отмена",
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 26.sp,
                    modifier = Modifier
                        .padding(vertical = 13.dp)
                        .clickable(onClick = {onDismiss()})
                )
                // If the picker never reported a change, selectedState is still the state passed
                // in, so OK hands that same state back.
                Text(
                    text = "OK",
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 26.sp,
                    modifier = Modifier
                        .padding(vertical = 13.dp)
                        .clickable(onClick = { onDateSelected(selectedState)} )
                )
            }
        }
    }

}
