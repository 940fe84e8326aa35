/*
 * Shows a list as a wheel picker that seems to repeat without end. A LazyColumn of Int.MAX_VALUE
 * rows maps each row onto items by modulo. When items changes, the list jumps near the middle of
 * that range. As rows are laid out, each checks whether it lies in the vertical centre band; if so
 * it becomes the highlighted row and onItemSelected receives its index into items. Snap fling
 * leaves a row aligned after scrolling.
 */
package ru.telsadex.pravorostamobile.Global.view

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

@Composable
fun <T> InfiniteCircularList(
    width: Dp,
    itemHeight: Dp,
    numberOfDisplayedItems: Int = 3,
    items: List<T>,
    selectedItem: T,
    itemScaleFact: Float = 1.5f,
    textStyle: TextStyle,
    textColor: Color,
    selectedTextColor: Color,
    onItemSelected: (index: Int, item: T) -> Unit = { _, _ -> }
) {
    // Half a row height in pixels; it shifts each row's top and sets the width of the centre band.
    val defPadding = with(LocalDensity.current) {itemHeight.toPx()} / 2
    val state = rememberLazyListState()
    var lastSelectedIndex by remember{ mutableStateOf<Int>(0) }
    // Row content reads this copy of items, and the effect replaces it before scrolling.
    var itemsState by remember{ mutableStateOf(items) }
    LaunchedEffect(items) {
        // start near the middle of the virtual range so the list can be scrolled both ways
        val idx = (Int.MAX_VALUE / 2) / items.size * items.size + (items.indexOf(selectedItem) - 1)
        itemsState = items
        lastSelectedIndex = idx
        state.scrollToItem(idx)
    }
    LazyColumn(
        Modifier
            .width(width)
            .height(itemHeight * numberOfDisplayedItems),
        state = state,
        flingBehavior = rememberSnapFlingBehavior(state)
    ) {
        items(Int.MAX_VALUE) { index ->
            val item = itemsState[index % itemsState.size]

            Box(
                Modifier
                    .height(itemHeight)
                    .fillMaxWidth()
                    .onGloballyPositioned {
                        val y = it.positionInParent().y - defPadding

                        // calculate half of height in the parent
                        val absHCenter = (it.parentCoordinates?.size?.height?.toFloat() ?: 0f) / 2
                        // A row counts as centred when y lies strictly within half a row of the
                        // parent's vertical midpoint.
                        if (y > absHCenter - defPadding && y < absHCenter + defPadding) {
                            // The callback fires once per newly centred row, not on every layout
                            // pass.
                            if (lastSelectedIndex != index) {
                                onItemSelected((index) % itemsState.size, item)
                                lastSelectedIndex = index
                            }
                        }
                    }, contentAlignment = Alignment.Center
            ) {
                // The highlight compares virtual indices, so only the one centred copy of a
                // repeated item is styled.
                Text(item.toString(),
                    color = if (lastSelectedIndex == index) selectedTextColor else textColor,
                    fontSize = if (lastSelectedIndex == index) textStyle.fontSize * itemScaleFact else textStyle.fontSize,
                    style = textStyle
                )
            }
        }
    }
}
