/*
 * Exercises the SPASS framing (Data02Coder and Data02Decoder) and the two socket layers,
 * MySocketSender and TSocket, against the SOS server stub and a local ServerSocket. Frames are
 * built with frame() and fed to the decoder one byte at a time. Replies are recorded as the first
 * payload byte of each decoded message. The test that sets MySocketSender.INSTANCE.delegate clears
 * it again at the end, because INSTANCE is shared across tests.
 */
package ru.telsadex.pravorostamobile.SOS

import android.location.Location
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.Constant.Constants
import ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS.Data02Coder
import ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS.Data02Decoder
import ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS.MySocketSender
import ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS.SPASSrxDelegate
import ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS.TSocket
import ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS.TSocketStreamDelegate
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitUntil

/** SPASS frames and the SOS client against stubs/sos_server.py. */
@RunWith(RobolectricTestRunner::class)
class SpassTest {
    private val demoId = ubyteArrayOf(0x01u, 0x23u, 0x45u, 0x67u, 0x89u, 0xABu, 0xCDu, 0xEFu) // the seeded demo account's SOS key

    private fun frame(payload: UByteArray): ByteArray {
        val coder = Data02Coder()
        coder.code(payload, payload.size)
        return ByteArray(coder.len) { coder.data02[it].toByte() }
    }

    private fun unknownId() = Random.nextBytes(8).asUByteArray()

    @Test
    fun framesDecodeToWhatWasCodedWithTheServersCrcAndABadCrcIsDropped() {
        // Every byte value from 0 to 255 appears once, so any byte the framing treats specially
        // goes through the round trip.
        val payload = UByteArray(256) { it.toUByte() }
        val wire = frame(payload)
        val decoder = Data02Decoder(1024)
        // decode returns 0 for each byte until a frame completes, then the payload length; exactly
        // one non-zero value, 256, is allowed.
        val lengths = wire.map { decoder.decode(it.toUByte()) }
        assertEquals(listOf(256), lengths.filter { it != 0 })
        assertArrayEquals(payload.asByteArray(), decoder.decode.copyOf(256))

        // Pins the coded bytes of a one-byte payload, check value included, so the coder and the
        // server must agree byte for byte.
        assertEquals("01000203a1c1", frame(ubyteArrayOf(0x00u)).joinToString("") { "%02x".format(it) })

        // XOR with 0x20 flips a single bit of byte 7, inside the frame.
        wire[7] = (wire[7].toInt() xor 0x20).toByte()
        decoder.reset()
        assertEquals(emptyList<Int>(), wire.map { decoder.decode(it.toUByte()) }.filter { it != 0 })
    }

    @Test
    fun serverAnswersRegistrationAndSos() {
        Stubs.SITE // starts the stubs
        val replies = CopyOnWriteArrayList<Byte>()
        MySocketSender.INSTANCE.delegate = object : SPASSrxDelegate {
            override fun SPASSsocketConnect() {}
            override fun SPASSsocketError() {}
            override fun SPASSReceiveMessage(arrNsData: List<ByteArray>) { arrNsData.forEach { replies.add(it[0]) } }
            override fun handleSOSRect(current: Location) {}
        }
        fun send(message: UByteArray) {
            // Each message must get exactly one reply, so the wait is for the count to reach one
            // more than before.
            val expected = replies.size + 1
            MySocketSender.INSTANCE.sendAs02Data(message)
            waitUntil { replies.size == expected }
        }
        send(ubyteArrayOf(0x02u) + unknownId())
        // A registration: 0x04, the 8-byte id, 12 zero bytes, then the 10-digit phone as ASCII.
        send(ubyteArrayOf(0x04u) + demoId + UByteArray(12) + "9001234567".toByteArray().asUByteArray())
        send(ubyteArrayOf(0x02u) + demoId)
        send(ubyteArrayOf(0x05u) + demoId + UByteArray(20))
        // Traced in order: the unknown id's probe gets 0x01, the demo registration 0x00, the demo
        // probe 0x00 and the demo alarm 0x07.
        assertEquals(listOf<Byte>(0x01, 0x00, 0x00, 0x07), replies)
        MySocketSender.INSTANCE.delegate = null
    }

    @Test
    fun framesQueuedBeforeTheConnectionIsUpGoOutOldestFirst() {
        Stubs.SITE // starts the stubs
        val replies = CopyOnWriteArrayList<Byte>()
        val socket = TSocket()
        socket.delegate = object : TSocketStreamDelegate {
            val decoder = Data02Decoder(1024)
            override fun socketDidReceiveData(arr: ByteArray, len: Int) {
                for (i in 0 until len) if (decoder.decode(arr[i].toUByte()) != 0) replies.add(decoder.decode[0])
            }
        }
        val id = unknownId()
        // A registration with 22 zero bytes after the id, so it carries no phone.
        val register = frame(ubyteArrayOf(0x04u) + id + UByteArray(22))
        val probe = frame(ubyteArrayOf(0x02u) + id)
        socket.open(Constants.SOS_SERVER_HOST, Constants.SOS_SERVER_PORT)
        // Both frames are handed over right after open(), before the connection can be up; the
        // replies 0x03 then 0x01 show that they left in order.
        socket.sendData(register)
        socket.sendData(probe)
        waitUntil { replies.size == 2 }
        assertEquals(listOf<Byte>(0x03, 0x01), replies)
        socket.close()
    }

    @Test
    fun aConnectionTheServerClosesIsClosedAndReported() {
        // Port 0 picks a free port; the socket listens on loopback only, with a backlog of 1.
        val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val errors = AtomicInteger()
        val socket = TSocket()
        socket.delegate = object : TSocketStreamDelegate { override fun socketDidError() { errors.incrementAndGet() } }
        socket.open(server.inetAddress.hostAddress!!, server.localPort)
        // Accepting and closing at once makes the peer end the stream. That must reach
        // socketDidError exactly once and leave isOpen false.
        server.accept().close()
        waitUntil { errors.get() == 1 }
        assertFalse(socket.isOpen)
        server.close()
    }
}
