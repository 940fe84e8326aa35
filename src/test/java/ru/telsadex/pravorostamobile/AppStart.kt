package ru.telsadex.pravorostamobile

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS.MySocketSender

/** The app's start as the launcher gives it: SplashActivity, then the MainActivity it hands over to. */
object AppStart {
    fun launch(compose: ComposeTestRule, deviceId: String = "a1b2c3d4e5f60718", splashIntent: Intent.() -> Unit = {}): ActivityScenario<MainActivity> {
        Stubs
        val app = ApplicationProvider.getApplicationContext<Application>()
        // An install grants what the manifest asks for.
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*asked!!)
        // A device has its ANDROID_ID (the SOS key is made from it, one account's per device); Robolectric starts without one.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        val splash = ActivityScenario.launch<SplashActivity>(Intent(app, SplashActivity::class.java).apply(splashIntent))
        // The compose rule drives the frames (and the splash's delay) while it waits.
        compose.waitUntil(10000) { shadowOf(app).peekNextStartedActivity() != null }
        // The splash has finished itself; the scenario lets it go.
        splash.close()
        return ActivityScenario.launch(shadowOf(app).nextStartedActivity)
    }

    /** The texts a screen shows, in the order its semantics tree holds them. */
    fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }
}

/**
 * Waits (driving frames and the main looper) until a node shows the text, whole or as a substring,
 * and no loading overlay ("Загрузка...") is up to swallow the next tap, as a user waits.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 30000) =
    waitUntil(timeoutMs) {
        onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() &&
            onAllNodes(hasText("Загрузка...")).fetchSemanticsNodes().isEmpty()
    }

/**
 * After a test that started the app: the SOS server's replies, read on the socket's own thread, write
 * the SOS screen's state. One landing as the host resets the main looper between tests loses Compose's
 * apply of that write, and the next test never gets idle; so the replies still on their way go nowhere.
 */
class SosRepliesStopped : ExternalResource() {
    override fun after() {
        MySocketSender.INSTANCE.delegate = null
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
