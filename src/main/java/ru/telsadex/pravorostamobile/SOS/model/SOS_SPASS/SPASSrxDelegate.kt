/*
 * Callbacks for socket connect and error events and for lists of decoded incoming frames.
 */
package ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS

import android.location.Location

interface SPASSrxDelegate {
    fun SPASSsocketConnect()
    fun SPASSsocketError()
    fun SPASSReceiveMessage(arrNsData: List<ByteArray>)
    fun handleSOSRect(current: Location)
}
