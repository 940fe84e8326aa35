/*
 * Draws a full-screen, semi-transparent overlay with a small rounded card holding a "Загрузка..."
 * label and a spinning progress indicator while the view model reports loading, and draws nothing
 * otherwise. The overlay's empty click handler consumes taps for as long as it is shown.
 */
package ru.telsadex.pravorostamobile.Global.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import ru.telsadex.pravorostamobile.Global.viewmodel.LoadingViewModel

@Composable
fun LodingView(loadingViewModel: LoadingViewModel){
    // Remembered so the same interaction source is reused across recompositions instead of a new
    // one being made on every pass.
    val source = remember { MutableInteractionSource() }
    // Uses an identity check against false, so the overlay is drawn for every other value,
    // including null if the type of isLoading allows it.
    if(loadingViewModel.isLoading !== false) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface.copy(alpha =0.3f))
                // Swallows taps so the content under the overlay can't be touched
                .clickable(
                    interactionSource = source,
                    indication = null,
                    onClick = {}
                ),
            contentAlignment = Alignment.Center
        ) {
            // The card has a fixed 160 by 110 dp size, and its children are stacked from the top
            // and centred horizontally.
            Column(
                modifier = Modifier
                    .width(160.dp)
                    .height(110.dp)
                    .shadow(
                        elevation = 20.dp,
                        shape = RoundedCornerShape(10.dp)
                    )
                    .clip(RoundedCornerShape(20.dp))
                    .background(
                        MaterialTheme.colorScheme.background
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Загрузка...", modifier = Modifier.padding(top = 13.dp), color = MaterialTheme.colorScheme.onBackground)
                // Because padding comes after size, the 15 dp top gap is taken out of the 36 dp
                // box rather than added to it.
                CircularProgressIndicator(modifier = Modifier.size(36.dp).padding(top = 15.dp), color = MaterialTheme.colorScheme.primary)
            }
        }
    }
}
