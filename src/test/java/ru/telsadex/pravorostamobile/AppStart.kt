package ru.telsadex.pravorostamobile

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/** The app's start as the launcher gives it: SplashActivity, then the MainActivity it hands over to. */
object AppStart {
    fun launch(splashIntent: Intent.() -> Unit = {}): ActivityScenario<MainActivity> {
        Stubs
        val app = ApplicationProvider.getApplicationContext<Application>()
        // An install grants what the manifest asks for.
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*asked!!)
        ActivityScenario.launch<SplashActivity>(Intent(app, SplashActivity::class.java).apply(splashIntent))
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        return ActivityScenario.launch(shadowOf(app).nextStartedActivity)
    }

    /** The texts a screen shows, in the order its semantics tree holds them. */
    fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }
}
