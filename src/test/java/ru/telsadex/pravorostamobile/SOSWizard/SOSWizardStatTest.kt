/*
 * Tests SOSWizard_Stat, PDFDoc_Stat and FileDownloader against the site stub. Every test logs a
 * fresh account in, and most then post a full contract record with sentRecord(). Outcomes are read
 * both from the callbacks and straight from the site through sosContractGuid(). await() turns
 * callbacks into return values. phone is set by loggedIn() and later used to read texted codes and
 * to send SMS.
 */
package ru.telsadex.pravorostamobile.SOSWizard

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.Constant.Constants
import ru.telsadex.pravorostamobile.Login.model.Login_Stat
import ru.telsadex.pravorostamobile.PDFv1.FileDownloader
import ru.telsadex.pravorostamobile.SOSWizard.model.PDFDoc_Stat
import ru.telsadex.pravorostamobile.SOSWizard.model.SOSWizard_Stat
import ru.telsadex.pravorostamobile.SOSWizard.model.json.DogovorWizardJSON
import ru.telsadex.pravorostamobile.SOSWizard.model.json.SosDogovorSmsJSON
import ru.telsadex.pravorostamobile.SOSWizard.model.json.SosTarifInfoJSON
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitUntil

@RunWith(RobolectricTestRunner::class)
class SOSWizardStatTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val loginStat = Login_Stat(context)
    private val stat = SOSWizard_Stat(context, loginStat)
    private lateinit var phone: String

    /** Runs an asynchronous call of the app and returns what its callback got. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // NONE is a private object compared by identity, so any answer, null or Unit included,
        // ends the wait.
        var result: Any? = NONE
        call { result = it }
        waitUntil { result !== NONE }
        @Suppress("UNCHECKED_CAST") return result as T
    }

    private fun loggedIn() {
        val (email, pass, phone10) = Stubs.newAccount()
        phone = phone10
        // Login's second callback argument is the success flag, so a failed login stops the test
        // here.
        assertTrue(await<Boolean> { done -> loginStat.Login(email, pass) { _, ok -> done(ok) } })
    }

    private fun sentRecord(): DogovorWizardJSON {
        val record = DogovorWizardJSON()
        // Tariff 2 with Cyrillic name fields; the PDF check below looks for the Latin form of the
        // name.
        record.update(JSONObject("""{"TarifId": 2, "strBirthday": "1990-05-06", "phone": "$phone",
            "zakazchik_F_I_O": {"last_name": "Иванов", "first_name": "Иван", "middl_name": "Иванович"},
            "passport": {"SeriyaNomer": "4500 123456", "DateVidachi": "2010-01-01", "KemVidano": "ОВД"},
            "propiska": {"Gorod": "Москва", "Ulica": "Ленина", "Dom": "1", "Kvartira": "5"}}"""))
        val (saved, mess) = await<Pair<DogovorWizardJSON?, String>> { done -> stat.sendWizardDataToSite(record) { j, m -> done(j to m) } }
        // An empty message is the success case, and saved must then be non-null.
        assertEquals("", mess)
        return saved!!
    }

    private fun sosContractGuid(): String {
        var suffix = ""
        // The suffix comes from getStrLoginURL's callback and is appended to the raw API call.
        loginStat.getStrLoginURL { _, s -> suffix = s }
        // guid_1c_dogovor stays empty until the contract is signed, which is how the tests below
        // tell a signature from a refusal.
        return Stubs.api("get_sos_click$suffix").getJSONObject("key").getString("guid_1c_dogovor")
    }

    @Test
    fun tariffsComeWithTheWizardsFlags() {
        loggedIn()
        val (list, _) = await<Pair<Any?, String>> { done -> stat.getSosTarifi { l, m -> done(l?.list to m) } }
        val tarifs = list as List<*>
        assertTrue(tarifs.isNotEmpty())
        // Every tariff the wizard lists must carry is_visible.
        assertTrue(tarifs.all { (it as SosTarifInfoJSON).is_visible })
    }

    @Test
    fun sentDataIsKeptAndComesBackAsTheContractPdf() {
        loggedIn()
        // Before any record is sent, the read gives (null, ""); a PDF URL still comes back, but it
        // downloads as null.
        assertEquals(null to "", await<Pair<DogovorWizardJSON?, String>> { done -> stat.getDogovorWizardInfo { j, m -> done(j to m) } })
        val noPdf = await<String> { done -> PDFDoc_Stat(context, loginStat).LoadPDF("${Constants.SITE_API_URL}/?API_code=get_dogovor_pdf", done) }
        assertNull(await<File?> { done -> FileDownloader().download(noPdf, context, done) })

        val saved = sentRecord()
        // On save the site assigns a positive id and a sign_key.
        assertTrue(saved.id > 0 && saved.sign_key.isNotEmpty())
        val (read, _) = await<Pair<DogovorWizardJSON?, String>> { done -> stat.getDogovorWizardInfo { j, m -> done(j to m) } }
        assertEquals(saved.id, read!!.id)
        assertTrue(read.equal(saved))

        val url = await<String> { done -> PDFDoc_Stat(context, loginStat).LoadPDF("${Constants.SITE_API_URL}/?API_code=get_dogovor_pdf", done) }
        val file = await<File?> { done -> FileDownloader().download(url, context, done) }!!
        // PdfRender is not run here: Robolectric has no pdfium behind android.graphics.pdf.PdfRenderer.
        val text = file.readText(Charsets.ISO_8859_1)
        assertTrue(text.startsWith("%PDF-") && text.contains("/Type /Page ") && text.contains("Ivanov Ivan Ivanovich"))
    }

    @Test
    fun textedCodeSignsOnlyWhenRight() {
        loggedIn()
        sentRecord()
        val (sent, _, limit) = await<Triple<Boolean, String, Boolean>> { done -> stat.requestSignDogovorOurSMS("device") { s, m, l -> done(Triple(s, m, l)) } }
        // The code must have been texted, with the limit not reached.
        assertTrue(sent && !limit)
        val code = Stubs.lastTexted(phone)

        // reversed() + "1" is one character longer than the code, so it can never match: the
        // signing fails and the guid stays empty.
        assertFalse(await<Boolean> { done -> stat.SignDogovorOurSMS_sendKey(code.reversed() + "1") { ok, _ -> done(ok) } })
        assertEquals("", sosContractGuid())
        assertEquals(true to "Договор подписан", await<Pair<Boolean, String>> { done -> stat.SignDogovorOurSMS_sendKey(code) { ok, m -> done(ok to m) } })
        assertNotEquals("", sosContractGuid())
    }

    @Test
    fun textedCodesStopAtTheTwelveHourLimit() {
        loggedIn()
        sentRecord()
        val replies = (1..4).map { await<Boolean> { done -> stat.requestSignDogovorOurSMS("device") { _, _, limit -> done(limit) } } }
        // The first three requests are answered normally, and the fourth reports the limit.
        assertEquals(listOf(false, false, false, true), replies)
    }

    @Test
    fun ownSmsWithTheSignKeySigns() {
        loggedIn()
        val saved = sentRecord()
        // With no SMS received yet, the record's id is 0.
        assertEquals(0, await<Int> { done -> stat.getSosDogovorSms(phone) { j, _ -> done(j!!.id) } })

        Stubs.get("/sms/inbox?from=$phone&text=hello")
        val wrong = await<SosDogovorSmsJSON> { done -> stat.getSosDogovorSms(phone) { j, _ -> done(j!!) } }
        // The stray SMS is recorded (id > 0), but it matches no wizard record and creates no
        // contract.
        assertTrue(wrong.id > 0 && wrong.wizard_find_id == 0 && wrong.is_dogovor_create == 0)
        assertEquals("", sosContractGuid())

        // The key is URL-encoded because the sign_key goes into a query string.
        Stubs.get("/sms/inbox?from=$phone&text=" + URLEncoder.encode(saved.sign_key, "UTF-8"))
        val right = await<SosDogovorSmsJSON> { done -> stat.getSosDogovorSms(phone) { j, _ -> done(j!!) } }
        // Texting the sign_key finds the saved record and creates the contract, which
        // sosContractGuid then shows.
        assertEquals(saved.id to 1, right.wizard_find_id to right.is_dogovor_create)
        assertNotEquals("", sosContractGuid())
    }

    private companion object {
        val NONE = Any()
    }
}
