/*
 * Starts the Compose UI for the app and passes it a route taken from the launching intent.
 * MainActivity reads the EXTRA_OPEN_ROUTE extra in onCreate and again in onNewIntent, and stores
 * it in Compose state so CheckLoginView recomposes with the new value. CheckLoginView locks the
 * screen to portrait, asks for the internet permission and runs the login check once. It then
 * shows either the login flow or LeftMenu, and forwards the route and its clear callback to
 * LeftMenu.
 */
package ru.telsadex.pravorostamobile

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale
import ru.telsadex.pravorostamobile.Global.func.LockScreenOrientation
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.LeftMenu.LeftMenu
import ru.telsadex.pravorostamobile.Login.navigation.LoginNavigation
import ru.telsadex.pravorostamobile.ui.theme.MyApplicationTheme

/**
 * Holds the app's one GlobalViewModel and the route from the intent (SplashActivity, a push or the
 * SOS widget), kept until CheckLoginView reports it handled.
 */
class MainActivity : ComponentActivity() {
    /**
     * Built lazily on first access inside setContent, so GlobalClass receives the activity once it
     * exists; there is one instance per activity instance.
     */
    private val globalViewModel by lazy { GlobalViewModel(GlobalClass(this)) }
    /**
     * Held as Compose state, so an assignment from onNewIntent recomposes the content and hands
     * LeftMenu the new route without recreating the activity.
     */
    private var openRoute by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openRoute = intent.getStringExtra(EXTRA_OPEN_ROUTE)
        setContent {
            MyApplicationTheme {
                CheckLoginView(globalViewModel, openRouteFromIntent = openRoute, onOpenRouteHandled = { openRoute = null })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only a non-null extra overwrites the field, so an intent without a route leaves a
        // pending route in place.
        intent.getStringExtra(EXTRA_OPEN_ROUTE)?.let { openRoute = it }
    }

    companion object {
        const val EXTRA_OPEN_ROUTE = "ru.telsadex.pravorostamobile.EXTRA_OPEN_ROUTE"
    }
}

/**
 * Стартовый экран: проверяет вход и велит ввести данные входа или показывает меню навигации по приложению
 * после успешного входа
 */
@Composable
fun CheckLoginView(
    globalViewModel: GlobalViewModel,
    openRouteFromIntent: String? = null,
    onOpenRouteHandled: () -> Unit = {}
) {
    LockScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

    val internetPermissionState = rememberPermissionState(
        permission = Manifest.permission.INTERNET
    )

    val internetRequestLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}

    // Keyed on the permission state object; the launcher's result callback is empty, so the user's
    // answer is not read here.
    LaunchedEffect(internetPermissionState) {
        if (internetPermissionState.status.isGranted || !internetPermissionState.status.shouldShowRationale) {
            internetRequestLauncher.launch(Manifest.permission.INTERNET)
        }
    }

    // Разовый запуск при старте приложения
    LaunchedEffect(true) {
        // Reads the status once at first composition; if it is not granted at that moment, this
        // effect does not call checkLogin.
        if (internetPermissionState.status.isGranted) {
            globalViewModel.loginViewModel.checkLogin()
        }
    }
    // Either a real login or demo mode is enough to skip the login flow.
    if (!globalViewModel.loginViewModel.isLogin && !globalViewModel.loginViewModel.isDemo) {
        LoginNavigation(globalViewModel)
    } else {
        LeftMenu(
            globalViewModel = globalViewModel,
            openRouteFromIntent = openRouteFromIntent,
            onOpenRouteHandled = onOpenRouteHandled
        )
    }
}
