package ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS

import android.util.Log
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Socket client that queues outgoing byte arrays and passes received chunks to delegate. It
 * implements the delegate interface itself so it can relay callbacks.
 */
class TSocket: TSocketStreamDelegate {

    // Read by the reader thread while other threads set it.
    @Volatile var isOpen = false

    lateinit var socket: Socket
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null
    private var _host: String? = null
    private var _port: Int? = null
    private val bufferSize = 1024
    private val _messagesQueueData: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf())
    private val writer = Executors.newSingleThreadExecutor()
    val host: String?
        get() = _host
    val port: Int?
        get() = _port

    var delegate: TSocketStreamDelegate? = null

    override fun socketDidReceiveData(arr: ByteArray, len: Int) {
    }

    /**
     * host and port are stored before the isOpen check, so a repeat call on an open socket
     * replaces them without reconnecting.
     */
    fun open(host:String, port:Int) {
        _host = host
        _port = port

        if (isOpen) {
            return
        }
        // Set while connecting too, so a send during the connect does not start a second one.
        isOpen = true

        Log.d("Debug", "Socket Try Open")
        // Alias for this inside the lambda. Here socket.socket is the field.
        var socket = this

        Executors.newSingleThreadExecutor().execute {
            try {
                socket.socket = Socket()
                // Connect times out after 500 ms. A failure lands in the outer catch and isOpen
                // goes back to false.
                socket.socket.connect(InetSocketAddress(socket.host, socket.port!!), 500)
                socket.inputStream = socket.socket.getInputStream()
                socket.outputStream = socket.socket.getOutputStream()
                if ( (socket.inputStream != null) && (socket.outputStream != null)){
                    socket.isOpen = true
                    // Reader loop: flushes the queue and reads incoming data while the socket is open
                    thread {
                        while (socket.isOpen) {
                            try {
                                socket.writeToStreamData()
                                if (socket.inputStream != null) {
                                    socket.inputStream?.let {
                                        socket.handleIncomingStream(it)
                                    }
                                }
                            } catch (e: Exception) {
                                Log.d("Debug", "123 Exception")
                                e.printStackTrace()
                            }
                        }
                    }
                    Log.d("Debug", "Socket Open Ok")
                    socket.socketDidConnect()
                }else{
                    Log.d("Debug", "Socket Open Error")
                }
            } catch (e: Exception) {
                Log.d("Debug", "Socket Open Exception")
                socket.isOpen = false
                e.printStackTrace()
            }
        }

    }

    @Throws(IOException::class)
    fun close(){
        Log.d("Debug", "Socket Close!!!")

        isOpen = false
        // socket is lateinit, so close throws if open has not assigned it yet.
        socket.close()
        inputStream?.let {
            it.close()
        }

        outputStream?.let{
            it.close()
        }
    }

    override fun socketDidConnect() {
        try {
            delegate?.socketDidConnect()
        } catch (ex: Exception){
            Log.d("Debug", "socketDidConnect")
            ex.printStackTrace()
        }
    }

    @Throws(IOException::class)
    override fun socketDidError(){
        Log.d("Debug", "socketDidError!!!")
        close()
        try {
            delegate?.socketDidError()
        } catch (ex: Exception){
            Log.d("Debug", "socketDidError")
            ex.printStackTrace()
        }
    }

    @Throws(IOException::class)
    internal fun handleIncomingStream( inputStream: InputStream) {
        try{
            // A fresh 1024-byte buffer per read. The delegate gets the whole array and must use
            // only the first len bytes. End of stream (-1), the server having closed the
            // connection, and any exception close the socket.
            val myBuff: ByteArray = ByteArray(bufferSize)
            val len = inputStream.read(myBuff)
            if (len != -1) {
                delegate?.socketDidReceiveData(myBuff, len)
            } else {
                socketDidError()
            }
        } catch(ex: Exception){
            Log.d("Debug", "handleIncomingStream")
            socketDidError()
        }
    }

    @Synchronized
    internal fun writeToStreamData():Boolean{
        if((_messagesQueueData.isNotEmpty()) && (outputStream != null)&&(isOpen)) {
            // Takes the oldest queued item, and one writer thread keeps the order: with [A, B]
            // queued, A goes out first. A failed message is put back at the head and goes next.
            val message = _messagesQueueData.removeAt(0)

            writer.execute(Runnable {
                try {
                    outputStream!!.write(message)
                } catch (ex: Exception) {
                    try{
                    Log.d("Debug", "writeToStreamData outputStream write Exception")
                    // Put the message back so it can be sent again later
                    _messagesQueueData.add(0, message)
                    socketDidError()
                    } catch (exx: Exception) {
                        Log.d("Debug", "catch")
                        exx.printStackTrace()
                    }
                }
            })
            // True means a write was scheduled, not that it finished.
            return true
        }
        return false
    }

    fun sendData(data:ByteArray){
        try {
            // Appends, then tries to send at once. Nothing is written until the connection is up.
            _messagesQueueData.add(_messagesQueueData.size, data)
            writeToStreamData()
        } catch (e:Exception){
            Log.d("Debug", "sendData")
            e.printStackTrace()
        }
    }

}
