/*
 * Builds the app's modal side drawer and the menu inside it, and wraps the main navigation with
 * that drawer. LeftMenu creates one NavHostController and one DrawerState and passes both to
 * LeftMenuContent and AppNavigation, so menu rows and main screens share one back stack and one
 * drawer. LeftMenu also starts three effects: one opens a route passed in from an intent, one
 * calls updateOpenKey every second, and one retries the user update before requesting the push
 * token and updating the SOS data. LeftMenuContent reads GlobalViewModel fields during composition
 * to fill in the avatar, name, phone, verification prompt and new-notification dot. Each menu row
 * closes the drawer and navigates to a fixed route string.
 */
package ru.telsadex.pravorostamobile.LeftMenu

import android.content.pm.PackageInfo
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import coil.compose.AsyncImage
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.AppNavigation
import ru.telsadex.pravorostamobile.Constant.Constants
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.R

// Composable entry point of the left navigation menu. It sets up the
// navigation controller, the drawer state and the side effects that open routes from intents
// and poll the view models, then lays out the modal drawer around the app navigation.

@Composable
fun LeftMenu(
    globalViewModel: GlobalViewModel,
    openRouteFromIntent: String? = null,
    onOpenRouteHandled: () -> Unit = {},
) {
    // Remembered, so the controller and its back stack survive recomposition. This one instance is
    // shared by the intent effect, the drawer menu and AppNavigation, so all of them navigate
    // within the same graph.
    val navController = rememberNavController()
    // Keyed on openRouteFromIntent, so the effect restarts whenever that value changes. Only the
    // exact string "notification_screen" causes navigation. Null or any other value does nothing,
    // and onOpenRouteHandled is not called for it.
    LaunchedEffect(openRouteFromIntent) {
        if (openRouteFromIntent == "notification_screen") {
            navController.navigate("notification_screen") { }
            // Called only after navigate, so the caller learns that this route has been consumed.
            onOpenRouteHandled()
        }
    }
    // Keyed on Unit, so it starts once when LeftMenu enters composition and is cancelled when
    // LeftMenu leaves. Cancellation ends the endless loop at the suspending delay. Each tick calls
    // updateOpenKey. openKey is part of the avatar URL in LeftMenuContent, so a changed key also
    // changes that URL.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1.seconds)
            globalViewModel.loginViewModel.updateOpenKey()
        }
    }
    // Makes up to 20 attempts, 2 seconds apart. isUpdate is checked before each call, so if it is
    // already true, update is never called. Example: if the third update sets isUpdate, the fourth
    // check breaks the loop after about 6 seconds. After the loop, requestPushToken and
    // sosViewModel.update run once, whether or not isUpdate ever became true.
    LaunchedEffect(Unit) {
        for (i in 1..20) {
            if (globalViewModel.userViewModel.isUpdate) break
            Log.d("Debug", "userViewModel.update()")
            globalViewModel.userViewModel.update()
            // The delay also follows the last attempt, so 20 failed attempts take about 40 seconds
            // before the push token is requested.
            delay(2.seconds)
        }
        globalViewModel.userViewModel.requestPushToken()
        globalViewModel.sosViewModel.update()
    }

    // The drawer starts closed. Because gesturesEnabled is false below, swipes do not move it, and
    // it opens or closes only through calls on this state. The state is handed to both
    // LeftMenuContent and AppNavigation.
    val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
    // drawerState.close() is a suspend function, so click handlers launch it in this scope. The
    // scope is tied to LeftMenu's place in composition.
    val coroutineScope = rememberCoroutineScope()

    // drawerContent holds the menu, and the trailing lambda holds the main screens shown beneath
    // the drawer.
    ModalNavigationDrawer(
        drawerContent = {
            if (drawerState.isOpen) {
                // Exists only while the drawer is open. This empty, full-size clickable Box is
                // placed before the sheet, so a tap on any part of it that the sheet does not
                // cover closes the drawer.
                Box(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .clickable { coroutineScope.launch { drawerState.close() } },
                    contentAlignment = Alignment.TopStart,
                ) {}
            }
            ModalDrawerSheet(
                drawerContainerColor = MaterialTheme.colorScheme.surface,
            ) {
                // Receives the same drawerState and navController as AppNavigation, so a menu tap
                // closes this drawer and changes the screen shown behind it.
                LeftMenuContent(globalViewModel, drawerState, navController)
            }
        },
        drawerState = drawerState,
        gesturesEnabled = false,
    ) {
        // The main content gets the shared controller and drawer state too.
        AppNavigation(globalViewModel, drawerState, navController)
    }
}

/**
 * Draws the drawer's menu: a back row, a client card, a notifications card, an SOS card, a
 * contacts card and a version footer. Every tappable row launches drawerState.close() and then
 * calls navigate straight away, so navigation does not wait for the close animation to finish.
 * Fields are read from the view models during composition, so the menu redraws when observable
 * state in them changes.
 */
@Composable
fun LeftMenuContent(
    globalViewModel: GlobalViewModel,
    drawerState: DrawerState,
    navController: NavHostController,
) {
    val context = LocalContext.current
    val packageName = context.packageName
    val packageManager = context.packageManager
    // Looks up this app's own package with no extra flags. Only versionName is used, for the
    // footer text.
    val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
    val versionName = packageInfo.versionName

    // A separate scope for this composable, used by every row to launch the suspending close().
    val coroutineScope = rememberCoroutineScope()
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // The Box stacks two children: the scrolling menu column and the footer column, which is
        // aligned to the bottom. The footer is drawn after the menu and so covers it. The 60dp
        // spacer at the end of the menu lets the last card scroll clear of the footer.
        Box(
            modifier = Modifier.fillMaxSize().background(
                MaterialTheme.colorScheme.surface
            ),
            contentAlignment = Alignment.TopStart
        ) {
            // verticalScroll lets the cards scroll when they are taller than the drawer. The
            // footer is outside this column and stays fixed.
            Column(
                modifier = Modifier.fillMaxWidth().fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // This row only closes the drawer and does not navigate, so the screen under the
                // drawer stays as it was.
                Row(
                    modifier = Modifier
                        .padding(start = 5.dp, top = 10.dp)
                        .clickable(onClick = { coroutineScope.launch { drawerState.close() } }),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.baseline_arrow_back_ios_new_24),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Text("Назад", color = MaterialTheme.colorScheme.primary, fontSize = 21.sp)
                }
                // Section caption. Its 40dp start padding equals the card's 20dp outer margin plus
                // its 20dp inner start padding, so it lines up with the card text.
                Text(
                    text = "КЛИЕНТ",
                    modifier = Modifier.padding(start = 40.dp, top = 20.dp),
                    color = MaterialTheme.colorScheme.onBackground
                )

                // Modifier order matters here. The padding before clip and background is an outer
                // margin of 5dp top and 20dp on each side. The padding after background is inner
                // space inside the rounded card: 16dp top, 6dp bottom and 20dp start.
                Column(
                    modifier = Modifier
                        .padding(top = 5.dp)
                        .padding(horizontal = 20.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(MaterialTheme.colorScheme.background)
                        .padding(top = 16.dp, bottom = 6.dp)
                        .padding(start = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start

                ) {
                    // Аватар и настройки
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = {
                                coroutineScope.launch { drawerState.close() }
                                navController.navigate("user_edit") {}
                            }),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The avatar is 30% of the width left to it. aspectRatio(1f) keeps it
                        // square, so CircleShape clips it to a circle, and ContentScale.Crop fills
                        // that circle without stretching. The URL also carries the user id and the
                        // current openKey.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            AsyncImage(
                                // The `v=` parameter changes with the avatar version, so a new
                                // avatar gets a new URL and is not served from Coil's cache.
                                model =
                                    "${Constants.SITE_URL}/avatar.php?user_id=${globalViewModel.userViewModel.userInfoJSON.id}&user_key=${globalViewModel.loginViewModel.openKey}&v=${globalViewModel.userViewModel.imageAvatarVersion}",
                                contentDescription = "avatar",
                                modifier = Modifier
                                    .fillMaxWidth(0.3f)
                                    .aspectRatio(1f)
                                    .clip(CircleShape),
                                contentScale = ContentScale.Crop
                            )
                            // Shows firstName beside the avatar. It updates when the user view
                            // model changes.
                            Text(
                                text = globalViewModel.userViewModel.firstName,
                                modifier = Modifier.padding(start = 10.dp),
                                color = MaterialTheme.colorScheme.onBackground
                            )
                        }
                        // Both icons have no click handler of their own. A tap anywhere in the
                        // parent row goes to "user_edit".
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                painter = painterResource(id = R.drawable.outline_settings_24),
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.secondary,
                                modifier = Modifier.size(40.dp)

                            )
                            Icon(
                                painter = painterResource(id = R.drawable.baseline_arrow_forward_ios_24),
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(end = 4.dp)
                                    .size(16.dp),
                                tint = MaterialTheme.colorScheme.tertiary,
                            )
                        }
                    }
                    // The divider is 70% wide and aligned to the end, so it starts inset from the
                    // card's left edge.
                    Box(
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        HorizontalDivider(
                            modifier = Modifier
                                .height(1.dp)
                                .padding(0.dp)
                                .fillMaxWidth(0.7f),
                            color = MaterialTheme.colorScheme.surface
                        )
                    }
                    // Телефон
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // No tint is given, so the icon uses the current content color.
                        Icon(
                            painter = painterResource(id = R.drawable.baseline_calendar_month_24),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 10.dp)
                                .size(20.dp),
                        )
                        // Shows phone exactly as the user view model holds it.
                        Text(
                            text = globalViewModel.userViewModel.phone,
                            modifier = Modifier.padding(vertical = 10.dp),
                            color = MaterialTheme.colorScheme.onBackground
                        )
                    }
                    // Подтверждение телефона
                    if (!globalViewModel.userViewModel.isPhoneVerified) {
                        // This divider and the next row are composed only while isPhoneVerified is
                        // false. They disappear on the next recomposition after the flag becomes
                        // true. This divider is 90% wide and end-aligned.
                        Box(
                            modifier = Modifier
                                .padding(top = 0.dp)
                                .fillMaxWidth(),
                            contentAlignment = Alignment.CenterEnd
                        ) {
                            HorizontalDivider(
                                modifier = Modifier
                                    .height(1.dp)
                                    .padding(0.dp)
                                    .fillMaxWidth(0.9f),
                                color = MaterialTheme.colorScheme.surface
                            )
                        }
                        // Tapping closes the drawer and opens "phone_verification_our_sms".
                        Row(
                            modifier = Modifier
                                .padding(top = 0.dp)
                                .fillMaxWidth()
                                .clickable(onClick = {
                                    coroutineScope.launch { drawerState.close() }
                                    navController.navigate("phone_verification_our_sms") {}
                                }),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The warning icon uses the primary tint to draw attention to the
                                // unverified phone.
                                Icon(
                                    painter = painterResource(id = R.drawable.baseline_report_problem_24),
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier
                                        .padding(end = 10.dp)
                                        .size(20.dp),
                                )
                                Text(
                                    "Подтвердить телефон",
                                    modifier = Modifier
                                        .padding(vertical = 10.dp)
                                        .fillMaxWidth(0.8f),
                                    color = MaterialTheme.colorScheme.onBackground
                                )
                            }
                            Icon(
                                painter = painterResource(id = R.drawable.baseline_arrow_forward_ios_24),
                                contentDescription = null,
                                modifier = Modifier
                                    .padding(end = 16.dp)
                                    .size(16.dp),
                                tint = MaterialTheme.colorScheme.tertiary,
                            )
                        }
                    }
                }

                // Gap between cards. The next card adds its own 10dp top padding and 10dp vertical
                // padding on top of it.
                Spacer(modifier = Modifier.height(15.dp))

                // Same card shape as the client card: 20dp outer side margin, rounded background,
                // and 20dp inner start padding.
                Column(
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .padding(horizontal = 20.dp, vertical = 10.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(MaterialTheme.colorScheme.background)
                        .padding(vertical = 10.dp)
                        .padding(start = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Opens the same "notification_screen" route that LeftMenu opens from an
                    // intent.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = {
                                coroutineScope.launch { drawerState.close() }
                                navController.navigate("notification_screen") {}
                            }),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ){
                        // The label area takes 85% of the row, so the end arrow keeps the rest.
                        Row(
                            modifier = Modifier.fillMaxWidth(0.85f),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ){
                            Text(
                                text = "Уведомления",
                                modifier = Modifier
                                    .padding(vertical = 10.dp)
                                    .padding(end = 5.dp),
                                color = MaterialTheme.colorScheme.onBackground
                            )
                            // isNew() is called on each recomposition. The dot shows only while it
                            // returns true.
                            if (globalViewModel.notificationViewModel.isNew()) {
                                Icon(
                                    painter = painterResource(id = R.drawable.baseline_fiber_manual_record_24),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(15.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                            }
                        }
                        Icon(
                            painter = painterResource(id = R.drawable.baseline_arrow_forward_ios_24),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 16.dp)
                                .size(16.dp),
                            tint = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                }

                Spacer(modifier = Modifier.height(15.dp))

                // The SOS card holds four rows separated by full-width dividers. Each row closes
                // the drawer and opens its own route.
                Column(
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .padding(horizontal = 20.dp, vertical = 10.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(MaterialTheme.colorScheme.background)
                        .padding(vertical = 10.dp)
                        .padding(start = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Opens "user_dogovor_list".
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 0.dp)
                            .clickable(onClick = {
                                coroutineScope.launch { drawerState.close() }
                                navController.navigate("user_dogovor_list") {}
                            }),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Договора SOS",
                            modifier = Modifier
                                .fillMaxWidth(0.85f)
                                .padding(vertical = 10.dp),
                            color = MaterialTheme.colorScheme.onBackground
                        )
                        Icon(
                            painter = painterResource(id = R.drawable.baseline_arrow_forward_ios_24),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 16.dp)
                                .size(16.dp),
                            tint = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                    Box(
                        modifier = Modifier
                            .padding(top = 0.dp)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        HorizontalDivider(
                            modifier = Modifier
                                .height(1.dp)
                                .padding(0.dp)
                                .fillMaxWidth(),
                            color = MaterialTheme.colorScheme.surface
                        )
                    }
                    // Opens "sos_photo_screen".
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 0.dp)
                            .clickable(onClick = {
                                coroutineScope.launch { drawerState.close() }
                                navController.navigate("sos_photo_screen") {}
                            }),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Фото SOS",
                            modifier = Modifier
                                .padding(vertical = 10.dp)
                                .fillMaxWidth(0.85f),
                            color = MaterialTheme.colorScheme.onBackground
                        )
                        Icon(
                            painter = painterResource(id = R.drawable.baseline_arrow_forward_ios_24),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 16.dp)
                                .size(16.dp),
                            tint = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                    Box(
                        modifier = Modifier
                            .padding(top = 0.dp)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        HorizontalDivider(
                            modifier = Modifier
                                .height(1.dp)
                                .padding(0.dp)
                                .fillMaxWidth(),
                            color = MaterialTheme.colorScheme.surface
                        )
                    }
                    // Opens "user_scan_doc".
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 0.dp)
                            .clickable(onClick = {
                                coroutineScope.launch { drawerState.close() }
                                navController.navigate("user_scan_doc") {}
                            }),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,

                        ) {
                        Text(
                            "Сканы документов",
                            modifier = Modifier
                                .padding(vertical = 10.dp)
                                .fillMaxWidth(0.85f),
                            color = MaterialTheme.colorScheme.onBackground
                        )
                        Icon(
                            painter = painterResource(id = R.drawable.baseline_arrow_forward_ios_24),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 16.dp)
                                .size(16.dp),
                            tint = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                    Box(
                        modifier = Modifier
                            .padding(top = 0.dp)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        HorizontalDivider(
                            modifier = Modifier
                                .height(1.dp)
                                .padding(0.dp)
                                .fillMaxWidth(),
                            color = MaterialTheme.colorScheme.surface
                        )
                    }
                    // Opens "sos_change_tarif".
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 0.dp)
                            .clickable(onClick = {
                                coroutineScope.launch { drawerState.close() }
                                navController.navigate("sos_change_tarif") {}
                            }),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Сменить тариф",
                            modifier = Modifier
                                .padding(vertical = 10.dp)
                                .fillMaxWidth(0.85f),
                            color = MaterialTheme.colorScheme.onBackground
                        )
                        Icon(
                            painter = painterResource(id = R.drawable.baseline_arrow_forward_ios_24),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 16.dp)
                                .size(16.dp),
                            tint = MaterialTheme.colorScheme.tertiary
                        )
                    }
                }

                Spacer(modifier = Modifier.height(15.dp))

                // The contacts card has no extra top padding, unlike the two cards before it.
                Column(
                    modifier = Modifier
                        .padding(horizontal = 20.dp, vertical = 10.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(20.dp))
                        .background(MaterialTheme.colorScheme.background)
                        .padding(vertical = 10.dp)
                        .padding(start = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ){
                    // Opens "contact_screen".
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 0.dp)
                            .clickable(onClick = {
                                coroutineScope.launch { drawerState.close() }
                                navController.navigate("contact_screen") {}
                            }),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ){
                        Text(
                            text = "Контакты",
                            modifier = Modifier
                                .fillMaxWidth(0.85f)
                                .padding(vertical = 10.dp),
                            color = MaterialTheme.colorScheme.onBackground
                        )
                        Icon(
                            painter = painterResource(id = R.drawable.baseline_arrow_forward_ios_24),
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 16.dp)
                                .size(16.dp),
                            tint = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                }

                // Leaves room at the bottom of the scroll so the footer does not cover the
                // contacts card.
                Spacer(modifier = Modifier.height(60.dp))
            }
            // Aligned to the bottom of the enclosing Box. Its surface background hides menu
            // content that scrolls under it.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                HorizontalDivider(
                    modifier = Modifier
                        .height(1.dp)
                        .fillMaxWidth(),
                    color = MaterialTheme.colorScheme.tertiary
                )
                // Shows the version name read from the package info, after a "v" prefix.
                Text(text = "v$versionName", modifier = Modifier.padding(vertical = 10.dp))
            }
        }
    }
}
