/*
 * Callbacks a socket raises on connect, error and received data; each default does nothing.
 */
package ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS

import java.io.IOException

interface TSocketStreamDelegate {

    fun socketDidConnect(){

    }

    @Throws(IOException::class)
    fun socketDidError(){

    }

    fun socketDidReceiveData(arr: ByteArray, len:Int){

    }

}
