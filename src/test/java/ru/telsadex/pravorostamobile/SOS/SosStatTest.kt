/*
 * Checks Sos_Stat against the site stub. Each test logs a fresh account in through loggedIn(),
 * which also sets ANDROID_ID to a random device id. await() turns Sos_Stat's callbacks into return
 * values so the results can be asserted in line.
 */
package ru.telsadex.pravorostamobile.SOS

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.Global.model.Keychain
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.SOS.model.Sos_Stat
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitUntil

/** Sos_Stat against the site stub (stubs/site_sos.py). */
@RunWith(RobolectricTestRunner::class)
class SosStatTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val login = Login_Stat(context)

    private val deviceId = Random.nextBytes(8).joinToString("") { "%02x".format(it) }

    private fun loggedIn(): Sos_Stat {
        // ANDROID_ID is set before login and before Sos_Stat is built, because the key Sos_Stat
        // hands the site is later checked equal to deviceId.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        Stubs.login(login)
        return Sos_Stat(context, login)
    }

    /**
     * Unit marks "no answer yet", so any callback value other than Unit, null included, ends the
     * wait; an answer of Unit would never end it.
     */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        var result: Any? = Unit
        call { result = it }
        waitUntil { result != Unit }
        @Suppress("UNCHECKED_CAST") return result as T
    }

    @Test
    fun aSiteWithoutSosKeyIsGivenTheDeviceId() {
        val stat = loggedIn()
        stat.update()
        assertEquals("", await { stat.getSosKeyTarifClickSite(it) }!!.key.key)
        // get_sos_click found no key, so Sos_Stat hands the device id to the site (set_sos_key).
        var key = ""
        // The key reaches the site after update() has already answered, so the lookup is repeated
        // until it comes back non-empty.
        waitUntil { key = await { stat.getSosKeyTarifClickSite(it) }!!.key.key; key.isNotEmpty() }
        assertEquals(deviceId, key)
        assertEquals(deviceId, Keychain(context).getVal("sos_key")!!.getString("UUID8"))
        // A freshly set key has used 0 calls.
        assertEquals(0, await { stat.getSosKeyTarifClickSite(it) }!!.click.count)
    }

    @Test
    fun anUnknownPhotoIsNotDeletedAndWhatIsNoImageIsRefused() { // the photo job itself: SosJobsTest
        val stat = loggedIn()
        assertEquals(false, await { stat.deleteSosPhoto("none.png", it) })
        // The payload is base64 text that the site must refuse as an image; only the success flag
        // of the (ok, file) pair is checked.
        assertEquals(false, await<Pair<Boolean, String>> { done -> stat.uploadSosPhoto("bm90IGFuIGltYWdl") { ok, f -> done(ok to f) } }.first)
    }

    @Test
    fun howItWorksAndTheSitesRefusalsReachTheCaller() {
        val stat = loggedIn()
        val (ok, html, _) = await<Triple<Boolean, String, String>> { done -> stat.getHowItWorksHtml { s, h, m -> done(Triple(s, h, m)) } }
        // The how-it-works HTML must arrive with success and must mention SOS; the third value is
        // ignored.
        assertTrue(ok && html.contains("SOS"))
        // Without a signed contract the site refuses both the tariff change and the activation.
        val refused = false to "Договор SOS не заключён"
        assertEquals(refused, await<Pair<Boolean, String>> { done -> stat.changeTarif(2) { s, m -> done(s to m) } })
        assertEquals(refused, await<Pair<Boolean, String>> { done -> stat.ActivateSOS { s, m -> done(s to m) } })
    }
}
