package ru.telsadex.pravorostamobile

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the host that starts the app here (README: `mvn -B -q test -Dtest=AppHost`). It starts
 * the stubs, launches SplashActivity under Robolectric, follows it to MainActivity, prints the texts
 * of the screen reached and writes a PNG of it to target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AppStart.launch()
        compose.waitForIdle()
        Thread.sleep(1500)
        compose.waitForIdle()
        val root = compose.onRoot(useUnmergedTree = true)
        println("Screen reached:\n" + AppStart.texts(root.fetchSemanticsNode()).joinToString("\n") { "  $it" })
        val png = File("target/app-start.png")
        png.outputStream().use { root.captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: ${png.absolutePath}")
    }
}
