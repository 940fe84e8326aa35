/*
 * Shows a modal overlay while an SMS is awaited, with the countdown value the caller passes in.
 * The composable keeps no timer of its own. The caller must lower timer and recompose, and the
 * overlay vanishes once timer reaches zero or isWaite turns false. A full-size dimmed box takes
 * every tap so the content beneath can't be used, and a centred card shows a heading and the
 * number.
 */
package ru.telsadex.pravorostamobile.Global.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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

/**
 * The overlay fills only its parent's bounds, so it covers and blocks other content only where it
 * is drawn above it, such as a later child of the same Box.
 */
@Composable
fun smsWaiteTimer(timer: Int, isWaite: Boolean) {
    // Remembered so the same instance survives each recomposition as the count changes; with
    // indication set to null, clickable shows no ripple.
    val source = remember { MutableInteractionSource() }

    // Both conditions must hold: timer = 0 with isWaite true shows nothing, as does timer = 45
    // with isWaite false, and negative counts also hide it.
    if (timer>0&&isWaite){
        // затемнение, перехватывает нажатия
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.3f))
                .clickable(interactionSource = source,
                    indication = null,//don`t show ripple
                    onClick = {})
            ,
            contentAlignment = Alignment.Center,

            ) {
            //всплывашка с таймером
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .shadow(elevation = 20.dp,
                        shape = RoundedCornerShape(10.dp)
                    )
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.background),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,

                ) {
                Text(
                    text = "Ждём СМС",
                    modifier = Modifier
                        .padding(top = 20.dp)
                        .padding(horizontal = 20.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                // Shows the raw count without units or formatting, so 90 appears as "90", not
                // "1:30".
                Text(
                    text = timer.toString(),
                    modifier = Modifier
                        .padding(top = 3.dp, bottom = 20.dp)
                        .padding(horizontal = 20.dp),
                    color = MaterialTheme.colorScheme.secondary,
                    textAlign = TextAlign.Center
                )

            }
        }
    }
}
