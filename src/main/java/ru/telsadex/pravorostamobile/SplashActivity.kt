/*
 * Shows a branded splash screen for two seconds, then starts MainActivity and closes itself. The
 * LaunchedEffect in SplashScreen drives this handoff. routeFromIntent decides which route, if any,
 * goes along as an extra, checking the launching intent for an explicit route, then a plain route
 * key, then push-message keys. The screen is locked to portrait while it is shown.
 */
package ru.telsadex.pravorostamobile

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import ru.telsadex.pravorostamobile.Global.func.LockScreenOrientation
import ru.telsadex.pravorostamobile.ui.theme.MyApplicationTheme

class SplashActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MyApplicationTheme {
                SplashScreen()
            }
        }
    }

    @Composable
    fun SplashScreen() {
        // The constant key starts this effect once when SplashScreen enters composition, so
        // recompositions do not restart the two-second timer.
        LaunchedEffect(key1 = true) {
            delay(2000)
            val intent = Intent(this@SplashActivity, MainActivity::class.java)
            // The extra goes in only when a route was found. It uses the same key that
            // routeFromIntent checks first, so an incoming route reaches MainActivity unchanged.
            routeFromIntent()?.let { intent.putExtra("ru.telsadex.pravorostamobile.EXTRA_OPEN_ROUTE", it) }
            startActivity(intent)
            // Finishing takes the splash off the back stack, so pressing Back in MainActivity does
            // not return here.
            finish()
        }

        LockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.TopCenter, ) {
            // SpaceAround spreads the logo block and the trailing spacer evenly over the full
            // height, which places the logo group in the upper part of the screen.
            Column(modifier = Modifier.fillMaxHeight().background(MaterialTheme.colorScheme.background), verticalArrangement = Arrangement.SpaceAround, horizontalAlignment = Alignment.CenterHorizontally,)
            {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,) {
                    Image(
                        painterResource(id = R.drawable.logo_pravo), "Header",
                        modifier = Modifier.fillMaxWidth(0.6f), contentScale = ContentScale.Fit)
                    Spacer(Modifier.height(20.dp))
                    Text("С нами Вы будете в безовасности",
                        modifier = Modifier.padding(horizontal = 20.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 26.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                Spacer(Modifier.height(20.dp))
            }
        }
    }

    /**
     * Returns the first match in precedence order. Extras {open_route="x", from=...} give "x",
     * because that return comes before the push-key scan. Extras {from=..., gcm.message_id=...}
     * alone give "notification_screen". No matching extras give null.
     */
    private fun routeFromIntent(): String? {
        intent?.getStringExtra("ru.telsadex.pravorostamobile.EXTRA_OPEN_ROUTE")?.let { return it }
        intent?.extras?.let { extras ->
            extras.getString("open_route")?.let { return it }
            // Extras from a push message open the notification screen
            if (extras.keySet().any { it.startsWith("google.") || it.startsWith("gcm.") || it == "from" }) {
                return "notification_screen"
            }
        }
        return null
    }
}
