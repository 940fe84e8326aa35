/*
 * Sends messages to the SOS server and decodes its replies. The shared INSTANCE owns one TSocket
 * and acts as its delegate. Each send encodes the data with Data02Coder, opens the socket to the
 * configured host and port, and writes the frame, while socket callbacks go to the optional
 * SPASSrxDelegate.
 */
package ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS

import java.io.IOException
import ru.telsadex.pravorostamobile.Constant.Constants

internal class MySocketSender() : TSocketStreamDelegate {
    companion object {
        val INSTANCE = MySocketSender()
    }

    var SOS_ID_KEY_UI8ARR = UByteArray(8)
    val host = Constants.SOS_SERVER_HOST
    val port = Constants.SOS_SERVER_PORT

    var delegate: SPASSrxDelegate? = null
    var socket = TSocket()

    init {
        socket.delegate = this
    }

    fun update_uuid8(uuid8: UByteArray) {
        var j = 0
        for (uuid8Byte in uuid8) {
            // Only the first 8 bytes are copied; a shorter ID leaves the rest of the stored bytes
            // unchanged.
            if (j++ < 8) SOS_ID_KEY_UI8ARR[j - 1] = uuid8Byte
        }
    }

    fun uuid8(): UByteArray = SOS_ID_KEY_UI8ARR

    fun sendAs02Data(data: UByteArray) {
        val data02 = Data02Coder()
        data02.code(data, data.size)
        socket.open(host, port)
        val bytArr = ByteArray(data02.len+1)
        var i = 0
        for (byte02 in data02.data02) {
            bytArr[i++] = byte02.toByte()
            if (i > data02.len) break
        }
        socket.sendData(bytArr)
    }

    @Throws(IOException::class)
    fun close(){
        socket.close()
    }

    override fun socketDidConnect() {
        delegate?.SPASSsocketConnect()
    }

    override fun socketDidError() {
        delegate?.SPASSsocketError()
    }

    override fun socketDidReceiveData(arr: ByteArray, len: Int) {
        if (len > 0) {
            var rx02msg = ArrayList<ByteArray>()
            // The decoder lives only for this chunk, so a frame split across two reads is not
            // delivered; all frames of one chunk reach the delegate in a single call.
            val decoder = Data02Decoder(5 * 1024)
            for (i in 0 until len) {
                var status = decoder.decode(arr[i].toUByte())
                if (status != 0) {
                    rx02msg.add(decoder.decode.copyOf(decoder.len))
                }
            }
            if (rx02msg.isNotEmpty())
                delegate?.SPASSReceiveMessage(rx02msg)
        }
    }

    fun showByteArray(data: ByteArray) {
        println("\nHexData:")
        for (i in data.indices) {
            print(String.format("%2X, ", data[i]))
        }
        println(" ")
    }
}
