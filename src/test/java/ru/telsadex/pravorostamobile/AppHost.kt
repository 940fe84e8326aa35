package ru.telsadex.pravorostamobile

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the host that starts the app here (README: `mvn -B -q test -Dtest=AppHost`). It starts
 * the stubs, launches SplashActivity under Robolectric, follows it to MainActivity, prints the texts
 * of the screen reached and writes a PNG of it to target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class AppHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val main = AppStart.launch(compose)
        compose.waitForIdle()
        Thread.sleep(1500)
        compose.waitForIdle()
        val root = compose.onRoot(useUnmergedTree = true)
        println("Screen reached:\n" + AppStart.texts(root.fetchSemanticsNode()).joinToString("\n") { "  $it" })
        val png = File("target/app-start.png")
        main.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Picture: ${png.absolutePath}")
    }
}
