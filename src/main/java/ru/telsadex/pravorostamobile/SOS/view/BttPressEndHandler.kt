/*
 * Ends an SOS button press by clearing the view model's pressed flag, then setting its press count
 * to 3; the release offset is ignored.
 */
package ru.telsadex.pravorostamobile.SOS.view

import androidx.compose.ui.geometry.Offset

import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

internal class BttPressEndHandler(private val globalViewModel: GlobalViewModel) :
    (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        globalViewModel.sosViewModel.isBttPress(false)
        globalViewModel.sosViewModel.bttPressCnt(3)
    }
}
