/*
 * Builds the SOS screen as a set of sibling layers drawn in order. The first layer has a map in
 * the top half, with a fixed office marker and a point the user picks by tapping, and a status
 * panel below it. Later layers add the round SOS button, the notification banner, a hold-countdown
 * overlay, loading views, alerts and a dialog about background notifications. Three effects run
 * while the screen is shown: a one-time refresh, a one-second timer tick, and a press-hold timer
 * that only advances while the view model reports the button as held. Other effects ask for
 * location and notification permissions, and a SharedPreferences flag stops the background hint
 * once either dialog button has been used.
 */
package ru.telsadex.pravorostamobile.SOS.view

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.isGranted
import com.google.accompanist.permissions.rememberPermissionState
import com.google.accompanist.permissions.shouldShowRationale
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.Notification.view.NotificationBaner
import ru.telsadex.pravorostamobile.R
import kotlin.time.Duration.Companion.seconds


/**
 * Picks the Russian plural form of the call count, using both the last two digits and the last
 * digit. Examples: 1 gives "1 вызов", 22 gives "22 вызова", 11 and 112 give "вызовов" (the
 * remainder mod 100 falls in 11..14), and 25 gives "25 вызовов". A negative count has a negative
 * remainder, so it falls through to "вызовов".
 */
private fun formatCallCount(count: Int): String {
    val suffix = when {
        // The teens check has to come first. Without it, 11 would match the "% 10 == 1" branch and
        // read "11 вызов".
        count % 100 in 11..14 -> "вызовов"
        count % 10 == 1 -> "вызов"
        count % 10 in 2..4 -> "вызова"
        else -> "вызовов"
    }

    return "$count $suffix"
}

private fun deviceNameForBackgroundHint(): String {
    // Joins manufacturer and brand and lowercases them, so the substring checks below ignore case
    // and match a vendor name found in either field.
    return "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
}

/**
 * True when any listed vendor name appears anywhere in the combined device string. Each of these
 * names also appears in a branch of backgroundNotificationHintText, so every device that gets the
 * hint also gets vendor-specific text.
 */
private fun shouldShowBackgroundNotificationHint(): Boolean {
    val deviceName = deviceNameForBackgroundHint()
    return listOf(
        "vivo",
        "iqoo",
        "xiaomi",
        "redmi",
        "poco",
        "oppo",
        "realme",
        "oneplus",
        "huawei",
        "honor",
        "samsung"
    ).any(deviceName::contains)
}

/**
 * Returns the first matching vendor text, so branch order decides the result if the device string
 * contains names from more than one group. The else text is used only when no group matches.
 */
private fun backgroundNotificationHintText(): String {
    val deviceName = deviceNameForBackgroundHint()

    return when {
        deviceName.contains("vivo") || deviceName.contains("iqoo") ->
            "Чтобы push-уведомления приходили после смахивания приложения, включите для приложения автозапуск и разрешите работу в фоне. На Vivo это обычно находится в настройках приложения, батареи или i Manager."
        deviceName.contains("xiaomi") || deviceName.contains("redmi") || deviceName.contains("poco") ->
            "Чтобы push-уведомления приходили после смахивания приложения, включите автозапуск и режим батареи \"Без ограничений\" для приложения."
        deviceName.contains("oppo") || deviceName.contains("realme") || deviceName.contains("oneplus") ->
            "Чтобы push-уведомления приходили после смахивания приложения, разрешите автозапуск, фоновую активность и отключите ограничения батареи для приложения."
        deviceName.contains("huawei") || deviceName.contains("honor") ->
            "Чтобы push-уведомления приходили после смахивания приложения, разрешите автозапуск и работу в фоне в настройках запуска приложений."
        deviceName.contains("samsung") ->
            "Чтобы push-уведомления приходили стабильно, не помещайте приложение в спящий режим и разрешите фоновую работу без ограничений батареи."
        else ->
            "Чтобы push-уведомления приходили после смахивания приложения, разрешите уведомления, автозапуск и работу в фоне без ограничений батареи."
    }
}

/**
 * Opens the system "App info" page for this package, using a "package:" URI built from the
 * context's package name.
 */
internal fun openApplicationSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:${context.packageName}")
    }
    context.startActivity(intent)
}

private const val BACKGROUND_NOTIFICATION_PREFS = "background_notification_settings"
private const val KEY_BACKGROUND_NOTIFICATION_HINT_DISABLED = "hint_disabled"


@OptIn(ExperimentalPermissionsApi::class)
@Composable
fun SOS_Screen(globalViewModel: GlobalViewModel, navController: NavHostController){
    val context = LocalContext.current
    // Keyed on the context, so the preferences object is looked up again only if the composition's
    // context changes.
    val backgroundNotificationSettings = remember(context) {
        context.getSharedPreferences(BACKGROUND_NOTIFICATION_PREFS, Context.MODE_PRIVATE)
    }
    var showBackgroundNotificationHint by remember { mutableStateOf(false) }

    // Used for the office marker and as the initial camera center.
    val officeLocation = LatLng(53.417943,58.952373)

    val cameraPositionState = rememberCameraPositionState {
        // Starts at zoom 10 to show the area around the office; a map tap later zooms to 15 on the
        // tapped point.
        position = CameraPosition.fromLatLngZoom(officeLocation, 10f)
    }

    // Needed because cameraPositionState.move is a suspend function and the map click callback is
    // not a coroutine.
    val coroutineScope = rememberCoroutineScope()


    // Runs once when the screen enters composition, refreshing SOS and notification data before
    // the timers start working with them.
    LaunchedEffect(Unit) {
        globalViewModel.sosViewModel.update()
        globalViewModel.notificationViewModel.update(false)
    }

    // Calls TimerClick about once per second for as long as the screen stays composed. Leaving
    // composition cancels the effect at the delay suspension point, which ends the endless loop.
    LaunchedEffect(Unit) {
        while (true){
            globalViewModel.sosViewModel.TimerClick()
            delay(1.seconds)
        }
    }

    // Polls the press flag every 100 ms while the button is not held. Once a press is seen, each
    // pass waits a full second before calling BttPressTimer, so the first tick comes roughly 1 to
    // 1.1 s after the press starts.
    LaunchedEffect(Unit) {
        while (true){
            if (!globalViewModel.sosViewModel.isBttPress()){
                delay(100)
            } else {
                delay(1.seconds)
                globalViewModel.sosViewModel.BttPressTimer()
            }
        }
    }



    // One launcher serves both the location and notification requests. Its result callback is
    // empty, so the screen learns the outcome only through the permission-state objects, which
    // recompose when the status changes.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { }

    val coarseLocationPermissionState = rememberPermissionState(
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    val fineLocationPermissionState = rememberPermissionState(
        Manifest.permission.ACCESS_FINE_LOCATION
    )

    // Either fine or coarse location is enough to enable the my-location layer and to skip the
    // permission prompt.
    val hasLocationPermission =
        fineLocationPermissionState.status.isGranted || coarseLocationPermissionState.status.isGranted

    val isSosActive =
        globalViewModel.sosViewModel.isActiveIn1c() && globalViewModel.sosViewModel.isActiveInSPASSserv()

    // Records which no-permission case was last handled, so the alert and request are not repeated
    // when the effect restarts into the same case.
    var handledLocationPermissionState by remember { mutableStateOf<String?>(null) }

    // Restarts whenever SOS activity or permission status changes. Example: without permission and
    // while inactive, the state becomes "location_unavailable" and nothing is shown. When SOS
    // turns active, the state becomes "request_permission", so the alert appears and fine location
    // is requested once. Granting permission resets the state to null, so revoking it later
    // triggers the prompt again.
    LaunchedEffect(isSosActive, hasLocationPermission) {
        if (hasLocationPermission) {
            handledLocationPermissionState = null
            return@LaunchedEffect
        }

        // The inactive case only records that it was seen; it shows no UI.
        val currentState = if (isSosActive) "request_permission" else "location_unavailable"
        if (handledLocationPermissionState == currentState) {
            return@LaunchedEffect
        }

        handledLocationPermissionState = currentState

        if (isSosActive) {
            globalViewModel.sosViewModel.alertViewModel.ShowAlert(
                "Внимание!",
                "Для работы SOS нужен доступ к геопозиции. Разрешите доступ к местоположению."
            )
            // Only fine location is requested, but a later coarse-only grant still satisfies
            // hasLocationPermission and ends the prompt.
            launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }


    val notificationPermissionState = rememberPermissionState(
        Manifest.permission.POST_NOTIFICATIONS
    )

    // Keyed on the remembered state object, so this normally runs once per entry into composition.
    // The request is skipped only when notifications are denied and the system says a rationale
    // should be shown.
    LaunchedEffect(notificationPermissionState) {
        if (notificationPermissionState.status.isGranted || !notificationPermissionState.status.shouldShowRationale
            ) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Re-runs when the notification grant changes. The hint appears only when notifications are
    // granted, the device matches a listed vendor, and the stored flag is still false. Dismissing
    // the dialog by tapping outside leaves the flag false, so the hint can return on the next
    // visit.
    LaunchedEffect(notificationPermissionState.status.isGranted) {
        if (
            notificationPermissionState.status.isGranted &&
            shouldShowBackgroundNotificationHint() &&
            !backgroundNotificationSettings.getBoolean(KEY_BACKGROUND_NOTIFICATION_HINT_DISABLED, false)
        ) {
            showBackgroundNotificationHint = true
        }
    }

    // First full-size layer: the map in the top half and the status panel below it. The layers
    // built after it follow the same half-height split.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp)),
        verticalArrangement = Arrangement.Top,
    ) {

       // Half the screen height goes to the map; the panel below fills the rest.
       Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.5f),
           contentAlignment = Alignment.Center
        ) {

                // The my-location layer is turned on only with a location grant. The Maps SDK
                // raises a SecurityException if it is enabled without one.
                GoogleMap(
                    modifier = Modifier.fillMaxSize(),
                    cameraPositionState = cameraPositionState,
                    properties = MapProperties(isMyLocationEnabled = hasLocationPermission),
                    onMapClick = { latLng ->
                        globalViewModel.sosViewModel.editSelectedLocation(latLng)

                        coroutineScope.launch {
                            // Stores the tapped point in the view model first, so its marker draws
                            // on the next composition. The camera then jumps (no animation) to
                            // that point at zoom 15.
                            cameraPositionState.move(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
                        }
                    }
                ) {
                    // Place a marker at the specified coordinates
                    Marker(
                        state = MarkerState(position = officeLocation),
                        title = "Северный Щит",
                        snippet ="Охранное предприятие"
                    )

                    // Draw a marker at the selected location, if it's not null
                    globalViewModel.sosViewModel.selectedLocation?.let { location ->
                        Marker(
                            state = MarkerState(position = location),
                            title = "Выбранная точка",
                            snippet ="Координаты: ${location.latitude}, ${location.longitude}"
                        )
                    }

                }

        }

       // SpaceBetween pins the status button to the top of the panel and the remaining-calls and
       // help row to the bottom.
       Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 10.dp, bottomEnd = 10.dp))
               .background(MaterialTheme.colorScheme.surface),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ){

           // Branches are checked in order. Example: an unverified phone with the SPASS flag false
           // goes to phone verification. A verified phone with the wizard flag goes to the wizard.
           // An unverified phone that is active in SPASS with no wizard falls through to the
           // status button.
           if (!globalViewModel.userViewModel.isPhoneVerified && (!globalViewModel.sosViewModel.isActiveInSPASSserv() || globalViewModel.sosViewModel.isWizardDogovor())){
                Box(
                    modifier = Modifier
                        .padding(horizontal = 20.dp, vertical = 16.dp)
                        .fillMaxWidth()
                        .height(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.primary)
                        .clickable(onClick = {
                            navController.navigate("phone_verification_our_sms")
                        })
                    ,
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Подтвердить телефон",
                        modifier = Modifier.padding(horizontal = 10.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center,
                    )
                }
            }else if (globalViewModel.sosViewModel.isWizardDogovor()){
                // Same look as the verification button, but the label is the live status text and
                // tapping opens the first wizard step.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 20.dp, vertical = 16.dp)
                        .fillMaxWidth()
                        .height(40.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.primary)
                        .clickable(onClick = {
                            navController.navigate("sos_wizard_st1")
                        })
                    ,
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        globalViewModel.sosViewModel.strDisplayStat,
                        modifier = Modifier.padding(horizontal = 10.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center,
                    )
                }
           }else {

               if (globalViewModel.sosViewModel.popup.isPopUp){
                   Box(
                       modifier = Modifier
                           .padding(horizontal = 20.dp, vertical = 16.dp)
                           .fillMaxWidth()
                           .height(40.dp)
                           .clip(RoundedCornerShape(10.dp))
                           .background(MaterialTheme.colorScheme.primary)
                           .clickable(onClick = {
                               globalViewModel.sosViewModel.popup.showPopUp()
                           })
                       ,
                       contentAlignment = Alignment.Center
                   ) {
                       Text(

                           globalViewModel.sosViewModel.strDisplayStat,
                           modifier = Modifier.padding(horizontal = 10.dp),
                           color = MaterialTheme.colorScheme.onPrimary,
                           textAlign = TextAlign.Center,
                       )
                   }
               } else {
                   // With no popup pending, the status button uses the background color and taps
                   // run a connection test instead.
                   Box(
                       modifier = Modifier
                           .padding(horizontal = 20.dp, vertical = 16.dp)
                           .fillMaxWidth()
                           .height(40.dp)
                           .clip(RoundedCornerShape(10.dp))
                           .background(MaterialTheme.colorScheme.background)
                           .clickable(onClick = {
                               globalViewModel.sosViewModel.TestConnect()
                           })
                       ,
                       contentAlignment = Alignment.Center
                   ) {
                       Text(
                           globalViewModel.sosViewModel.strDisplayStat,
                           modifier = Modifier.padding(horizontal = 10.dp),
                           color = MaterialTheme.colorScheme.onBackground,
                           textAlign = TextAlign.Center,
                       )
                   }
               }



            }

            // Row split into the remaining-calls tile (half the width) and the help tile (the
            // rest).
            Row(
                modifier = Modifier
                    .padding(horizontal = 20.dp, vertical = 13.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
               // Takes half of the row's width; the help tile's fillMaxWidth then takes what is
               // left.
               Row(
                   modifier = Modifier
                       .fillMaxWidth(0.5f)
                       .padding(end = 10.dp)
                       .clip(RoundedCornerShape(10.dp))
                       .background(MaterialTheme.colorScheme.background)
                       .clickable(onClick = {
                           globalViewModel.sosViewModel.ShowTarif()
                       })
                   ,
                   verticalAlignment = Alignment.CenterVertically,
                   horizontalArrangement = Arrangement.Start
               ) {
                   Column(
                       modifier = Modifier
                           .padding(top = 3.dp)
                           .padding(horizontal = 10.dp),
                       verticalArrangement = Arrangement.Top,
                       horizontalAlignment = Alignment.Start,
                   ) {
                       Text("Остаток:", color = MaterialTheme.colorScheme.onBackground)
                       // Shows zero whenever the account is not active in 1C, whatever
                       // cnt_free_click holds, so it reads "0 вызовов".
                       Text("${formatCallCount(if (globalViewModel.sosViewModel.isActiveIn1c()) globalViewModel.sosViewModel.cnt_free_click else 0)}", color = MaterialTheme.colorScheme.onBackground)
                   }
               }

               Row(
                   modifier = Modifier
                       .fillMaxWidth()
                       .padding(start = 10.dp)
                       .clip(RoundedCornerShape(10.dp))
                       .background(MaterialTheme.colorScheme.background)
                       .clickable(onClick = {
                           navController.navigate("sos_how_it_works")
                       })
                   ,
                   verticalAlignment = Alignment.CenterVertically,
                   horizontalArrangement = Arrangement.Start
               ) {
                   // The text column takes 70% of the tile, leaving the rest for the info icon.
                   Column(
                       modifier = Modifier
                           .fillMaxWidth(0.7f)
                           .padding(top = 3.dp)
                           .padding(horizontal = 10.dp),
                       verticalArrangement = Arrangement.Top,
                       horizontalAlignment = Alignment.Start,
                   ) {
                       Text("Как это", color = MaterialTheme.colorScheme.onBackground, textAlign = TextAlign.End)
                       Text("работает", color = MaterialTheme.colorScheme.onBackground, textAlign = TextAlign.End)
                   }
                   Icon(
                       painterResource(id = R.drawable.outline_info_24),
                       contentDescription = null,
                       modifier = Modifier
                           .size(30.dp)
                   )
               }
            }
        }

    }

    // Second layer: an empty top half and the SOS button centered in the bottom half.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
    ) {
        // Empty upper half keeps the SOS button in the lower part of the screen
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.5f),
            contentAlignment = Alignment.TopCenter
        ) {
        }

        // Fills the lower half so the button below centers inside it.
        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {

            // Same condition as isSosActive. Only this branch attaches gesture handling; the
            // tertiary-colored button in the else branch has no pointer input and ignores touches.
            if (globalViewModel.sosViewModel.isActiveIn1c() && globalViewModel.sosViewModel.isActiveInSPASSserv()) {
                // Half the height of the lower area, kept square and clipped to a circle, so the
                // diameter is about a quarter of the screen height.
                Box(
                    modifier = Modifier
                        .fillMaxHeight(0.5f)
                        .aspectRatio(1.0f)
                        .shadow(20.dp, CircleShape)
                        .clip(CircleShape)
                        .background(color = MaterialTheme.colorScheme.primary)
                        .pointerInput(Unit) {
                            // Press start and tap end are passed to the two handler objects, along
                            // with the press scope and the touch offset.
                            detectTapGestures(
                                onPress = {
                                    BttPressStartHandler(globalViewModel).onPress(this, it)
                                },
                                onTap = {
                                    BttPressEndHandler(globalViewModel)(it)
                                }
                            )
                        }
                    ,
                    contentAlignment = Alignment.Center

                ){
                    Text(
                        "SOS",
                        modifier = Modifier.padding(horizontal = 0.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontSize = 30.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxHeight(0.5f)
                        .aspectRatio(1.0f)
                        .shadow(20.dp, CircleShape)
                        .clip(CircleShape)
                        .background(color = MaterialTheme.colorScheme.tertiary)
                    ,
                    contentAlignment = Alignment.Center

                ){
                    Text(
                        "SOS",
                        modifier = Modifier.padding(horizontal = 0.dp),
                        color = MaterialTheme.colorScheme.onTertiary,
                        fontSize = 30.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }


        }
    }

    // Third layer, drawn after the button, so the notification banner sits at the top above the
    // earlier content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.TopCenter
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(10.dp)
            ) {
                if (globalViewModel.notificationViewModel.isShowBaner) {
                    NotificationBaner(globalViewModel, navController)
                }
            }
        }
    }

    if (globalViewModel.sosViewModel.isBttPress()) {
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.5f)
        ) {
            Text(
                "Удерживайте кнопку ${globalViewModel.sosViewModel.bttPressCnt}",
                modifier = Modifier
                    .shadow(20.dp, RoundedCornerShape(10.dp))
                    .clip(RoundedCornerShape(20.dp))
                    .background(MaterialTheme.colorScheme.background)
                    .padding(20.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp
            )
        }
    }

    // Loaders appear only while SOS is inactive. The payment loader takes priority, and the SOS
    // loader is drawn only when payment is not loading.
    if (!globalViewModel.sosViewModel.isActiveIn1c() || !globalViewModel.sosViewModel.isActiveInSPASSserv()) {
        LodingView(globalViewModel.payViewModel.loadingViewModel)
        if (!globalViewModel.payViewModel.loadingViewModel.isLoading) {
            LodingView(globalViewModel.sosViewModel.loadingViewModel)
        }
    }

    AlertView(globalViewModel.sosViewModel.alertViewModel)
    AlertView(globalViewModel.sosViewModel.popup)

    // Both buttons save the disabled flag with apply (an asynchronous write) and close the dialog.
    // Only the confirm button also opens the app's system settings page.
    if (showBackgroundNotificationHint) {
        AlertDialog(
            onDismissRequest = { showBackgroundNotificationHint = false },
            title = {
                Text("Уведомления в фоне")
            },
            text = {
                Text(backgroundNotificationHintText())
            },
            confirmButton = {
                Button(
                    onClick = {
                        backgroundNotificationSettings
                            .edit()
                            .putBoolean(KEY_BACKGROUND_NOTIFICATION_HINT_DISABLED, true)
                            .apply()
                        showBackgroundNotificationHint = false
                        openApplicationSettings(context)
                    }
                ) {
                    Text("Открыть настройки")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        backgroundNotificationSettings
                            .edit()
                            .putBoolean(KEY_BACKGROUND_NOTIFICATION_HINT_DISABLED, true)
                            .apply()
                        showBackgroundNotificationHint = false
                    }
                ) {
                    Text("Больше не спрашивать")
                }
            }
        )
    }


}
