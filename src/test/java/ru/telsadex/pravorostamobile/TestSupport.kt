package ru.telsadex.pravorostamobile

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import ru.telsadex.pravorostamobile.Login.model.Login_Stat

/** Starts the stubs once for the test JVM (unless something already listens on its ports), through src/test/stubs/run.py: stubs/run.py with its test-only pages. */
object Stubs {
    private val HOST = System.getProperty("stubs.host") ?: "127.0.0.1"
    val SITE = "http://$HOST:8780"
    private var counter = System.currentTimeMillis() % 100000

    init {
        if (!listening(8780)) {
            val process = ProcessBuilder("python3", "src/test/stubs/run.py", HOST)
                .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            process.inputStream.bufferedReader().readLine()
        }
    }

    private fun listening(port: Int) = try { Socket(HOST, port).close(); true } catch (e: Exception) { false }

    fun get(path: String): String = URL(SITE + path).readText()

    fun api(query: String): JSONObject = JSONObject(get("/json_mobile_api/?API_code=$query"))

    /** A new account of its own for a test: email, password and a phone of ten digits. */
    fun newAccount(): Triple<String, String, String> {
        val n = ++counter
        val email = "user$n@example.ru"
        val phone = "9" + n.toString().padStart(9, '0')
        api("create_user_new&email=${URLEncoder.encode(email, "UTF-8")}&phone=$phone&pass=secret$n")
        return Triple(email, "secret$n", phone)
    }

    /**
     * Logs a new account in through the app's own Login_Stat, which keeps its login key as a past
     * login leaves it (the next start then opens the main screen). Gives (email, password, phone).
     */
    fun login(loginStat: Login_Stat = Login_Stat(ApplicationProvider.getApplicationContext())): Triple<String, String, String> {
        val account = newAccount()
        var done = false
        loginStat.Login(account.first, account.second) { _, isLogin -> done = isLogin }
        waitUntil { done }
        return account
    }

    /** The last code the server texted to the phone. */
    fun lastTexted(phone: String): String {
        val texts = JSONArray(get("/sms/outbox?phone=$phone"))
        return texts.getJSONObject(texts.length() - 1).getString("text")
    }
}

/**
 * Runs the main looper until the condition holds, as the app's Volley callbacks land there; its clock
 * moves on with the real one, so delayed work (coroutine delays, timers) runs too.
 */
fun waitUntil(timeoutMs: Long = 30000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
