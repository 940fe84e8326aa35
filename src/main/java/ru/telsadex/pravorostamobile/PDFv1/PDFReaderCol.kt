/*
 * Shows each page of a PDF file as a full-width image in a vertically scrolling column, with pinch
 * zoom and horizontal panning. The gesture handler updates the remembered zoom and offset, and the
 * outer Box's graphics layer applies them to the whole column. Vertical movement is left to the
 * column's scroll.
 */
package ru.telsadex.pravorostamobile.PDFv1

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.io.File

@Composable
fun PDFReaderCol(file: File, context: Context) {
    // Scale factor for the whole view, kept between 1 and 3 by the gesture handler.
    var zoom by remember { mutableStateOf(1f) }
    var offset by remember { mutableStateOf(0f) } // Смещение по X

    // Any exception while opening the file or building the renderer gives null, so the column
    // below shows no pages.
    val pdfRender = try {
        PdfRender(
            ParcelFileDescriptor.open(
                file,
                ParcelFileDescriptor.MODE_READ_ONLY
            )
        )
    }catch (e: Exception)
    {
        Log.e("Debug", "PDFReader file Exception")
        null
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                scaleX = zoom
                scaleY = zoom
                // The offset is kept in unscaled units, so multiplying by zoom gives the on-screen
                // shift.
                translationX = offset * zoom
            }
            .pointerInput(Unit) {
                // Only pinch scale and horizontal pan are used; centroid, rotation and vertical
                // pan are ignored.
                detectTransformGestures { centroid, pan, gestureZoom, rotation ->
                    zoom = (zoom * gestureZoom).coerceAtLeast(1f).coerceAtMost(3f)
                    val newOffset = offset + pan.x
                    val displayMetrics = context.resources.displayMetrics
                    // For a 1080 px wide screen at zoom 2, this gives (2160 − 1080) / 2 / 2 = 270,
                    // or 540 px on screen. That is half the extra width, so a page edge can just
                    // reach the screen edge. At zoom 1 the limit is 0, so no shift is possible.
                    val maxHorizontalOffset = (displayMetrics.widthPixels * zoom - displayMetrics.widthPixels) / 2 / zoom
                    // Ограничиваем смещение по диапазону
                    offset = newOffset
                        .coerceAtMost(maxHorizontalOffset)
                        .coerceAtLeast(-maxHorizontalOffset)
                }
            },
        contentAlignment = Alignment.TopStart
    ) {
        // The 75 dp bottom padding adds scrollable space after the last page.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 0.dp, bottom = 75.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Page indexes in the description start at 0. A null renderer or page list draws
            // nothing.
            pdfRender?.pageLists?.forEachIndexed { index, item ->
                Image(
                    bitmap = item.pageContent.asImageBitmap(),
                    contentDescription = "Psd page number: $index",
                    modifier = Modifier
                        .padding(vertical = 10.dp)
                        .fillMaxWidth()
                        .background(Color.White),
                    contentScale = ContentScale.FillWidth,
                )
            }
        }
    }
}
