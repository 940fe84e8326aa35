/*
 * Runs the SOS action with no screen: after a login check it registers the device ID with the
 * server, starts the location service and sends an SOS message with the last known position. Both
 * messages are raw unsigned-byte arrays, with the type in byte 0 and the ID in bytes 1 to 8, and
 * both are sent through the shared MySocketSender instance.
 */
package ru.telsadex.pravorostamobile.SOS.model

import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.core.content.ContextCompat
import ru.telsadex.pravorostamobile.Global.func.doubleToByteArr
import ru.telsadex.pravorostamobile.Global.func.horizontalAccuracyAsByte
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.MainActivity
import ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS.MySocketSender
import ru.telsadex.pravorostamobile.SOS.model.location.LocationService
import ru.telsadex.pravorostamobile.SOS.model.location.SOSLastKnownLocation

/** Общий бэкенд SOS без UI: проверка логина, регистрация ID, запуск LocationService
 *  и отправка SOS с последней известной позицией. */
object SOSActionLauncher {
    fun launch(context: Context) {
        val ctx = context.applicationContext
        val globalClass = GlobalClass(ctx)
        // Nothing is sent until the login check calls back, and sosStat is updated before
        // sendRegister and sendSos read its ID.
        globalClass.loginStat.checkLogin { isLoggedIn ->
            if (!isLoggedIn) {
                // открываем MainActivity
                val intent = Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an Activity;
                // CLEAR_TOP reuses a MainActivity already in the task instead of stacking another
                // one.
                ctx.startActivity(intent)
                return@checkLogin
            }
            // обновляем данные SOS в глобальном классе
            globalClass.sosStat.update()
            // 1) регистрируем ID у сервера
            sendRegister(globalClass)
            // 2) поднимаем LocationService
            startLocationService(ctx)
            // 3) берём последнюю известную позицию и сразу шлём на сервер SOS
            val locator = SOSLastKnownLocation(ctx)
            val loc = locator.lastKnownLocation()
            sendSos(globalClass, loc)
        }
    }

    private fun startLocationService(context: Context) {
        val intent = Intent(context, LocationService::class.java)
        intent.action = "ACTION_START"
        // ContextCompat uses startForegroundService where the platform has it and plain
        // startService on older versions.
        ContextCompat.startForegroundService(context, intent)
    }

    private fun sendRegister(globalClass: GlobalClass) {
        // Nine bytes: type 0x02, then the ID copied into bytes 1 to 8, after MySocketSender has
        // been given the same ID.
        val msg02 = ubyteArrayOf(0x02u, 0x00u, 0x00u, 0x00u, 0x00u, 0x00u, 0x00u, 0x00u, 0x00u)
        var index = 1
        val id = globalClass.sosStat.SOS_ID_KEY_UI8ARR
        MySocketSender.INSTANCE.update_uuid8(id)
        for (u in id) msg02[index++] = u
        MySocketSender.INSTANCE.sendAs02Data(msg02)
    }

    internal fun sendSos(globalClass: GlobalClass, location: Location?, type: UByte = 0x05u) {
        // Layout: byte 0 type 0x05 (0x06 for a track point), bytes 1..8 the ID, 9..16 latitude,
        // 17..24 longitude, 25..28 accuracy.
        val msg02 = ubyteArrayOf(
            type, 0x00u, 0x00u, 0x00u, 0x00u, 0x00u, 0x00u, 0x00u, 0x00u,
            0x40u, 0x4Au, 0xB5u, 0x98u, 0xF3u, 0x81u, 0x6Cu, 0x7Cu,
            0x40u, 0x4Du, 0x7Bu,
            0x20u, 0x20u,
            0x30u, 0xF7u, 0xF0u, 0x00u, 0x00u, 0x06u, 0x96u
        )
        var index = 1
        var count = 1
        val id = globalClass.sosStat.SOS_ID_KEY_UI8ARR
        MySocketSender.INSTANCE.update_uuid8(id)
        for (u in id) {
            // count stops after 8 ID bytes, so a longer ID cannot run into the latitude field.
            if (count++ < 9) msg02[index++] = u
        }
        // With a null location, bytes 9 to 28 keep the values from the array literal above.
        if (location != null) {
            index = 9
            count = 0
            for (coordByte in doubleToByteArr(location.latitude)) {
                if (count++ < 8) msg02[index++] = coordByte.toUByte()
            }
            index = 17
            count = 0
            for (coordByte in doubleToByteArr(location.longitude)) {
                if (count++ < 8) msg02[index++] = coordByte.toUByte()
            }
            index = 25
            count = 0
            // Accuracy is truncated before encoding, so 12.7 becomes 12, and at most four of the
            // returned bytes are kept.
            for (accByte in horizontalAccuracyAsByte(location.accuracy.toInt())) {
                if (count++ < 4) msg02[index++]  = accByte.toUByte()
            }
        }
        MySocketSender.INSTANCE.sendAs02Data(msg02)
    }
}
