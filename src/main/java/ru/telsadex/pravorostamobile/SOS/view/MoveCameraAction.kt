/*
 * Pans the map camera to a fixed point over 500 ms. The position changes, while zoom is kept.
 */
package ru.telsadex.pravorostamobile.SOS.view

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

internal class MoveCameraAction(
    private val cameraPositionState: CameraPositionState,
    private val latLng: LatLng
) {
    suspend fun run() {
        // animate suspends until the move ends or is interrupted, so run must be called from a
        // coroutine.
        cameraPositionState.animate(
            update = CameraUpdateFactory.newLatLng(latLng),
            durationMs = 500
        )
    }
}
