/*
 * Marks the SOS button as pressed in the view model when a press begins. The gesture scope and
 * offset are accepted to fit the press callback's shape, but neither is used.
 */
package ru.telsadex.pravorostamobile.SOS.view

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

internal class BttPressStartHandler(private val globalViewModel: GlobalViewModel) {
    suspend fun onPress(scope: PressGestureScope, offset: Offset) {
        globalViewModel.sosViewModel.isBttPress(true)
    }
}
