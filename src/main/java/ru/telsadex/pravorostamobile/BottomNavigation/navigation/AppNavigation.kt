/*
 * Builds the logged-in shell around one NavHostController. The current back stack entry's route is
 * read as state, and that one string drives the top bar title, the back arrow and the highlighted
 * bottom tab, all through the lookups in Screens. Bottom tabs come from listOfNavItems and
 * navigate by route string. The back arrow pops the stack, and the menu button opens the drawer
 * passed in by the caller. Every destination here is keyed by a Screens.Route constant name, so
 * the graph, the tabs and the lookups must spell routes the same way to stay in step.
 */
package ru.telsadex.pravorostamobile.BottomNavigation.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.Login.view.Contact_Screen
import ru.telsadex.pravorostamobile.Notification.view.Notification_Screen
import ru.telsadex.pravorostamobile.R
import ru.telsadex.pravorostamobile.SOS.view.SOSHowItWorks_Screen
import ru.telsadex.pravorostamobile.SOS.view.SOS_Screen
import ru.telsadex.pravorostamobile.SOS.view.SosChangeTarif_Screen
import ru.telsadex.pravorostamobile.SOS.view.SosPhoto_Screen
import ru.telsadex.pravorostamobile.SOSWizard.view.SosWizardSt0View
import ru.telsadex.pravorostamobile.SOSWizard.view.SosWizardSt1View
import ru.telsadex.pravorostamobile.SOSWizard.view.SosWizardSt2View
import ru.telsadex.pravorostamobile.SOSWizard.view.SosWizardSt3View
import ru.telsadex.pravorostamobile.SOSWizard.view.SosWizardSt4View
import ru.telsadex.pravorostamobile.SOSWizard.view.SosWizardSt5SignOurSMSView
import ru.telsadex.pravorostamobile.SOSWizard.view.SosWizardSt5View
import ru.telsadex.pravorostamobile.SOSWizard.view.SosWizardSt6View
import ru.telsadex.pravorostamobile.User.view.PhoneVerificationOurSMS_Screen
import ru.telsadex.pravorostamobile.User.view.PhoneVerification_Screen
import ru.telsadex.pravorostamobile.User.view.UserChangePass_Screen
import ru.telsadex.pravorostamobile.User.view.UserDogovorList_Screen
import ru.telsadex.pravorostamobile.User.view.UserDogovor_Screen
import ru.telsadex.pravorostamobile.User.view.UserScanDoc_Screen

/**
 * Used in place of menuIcon when the notification view model's isNew() is true. Inside the menu
 * button's Box both icons start at the same corner, so the 13 dp dot, offset 9 dp right and 7 dp
 * up, overlaps the top of the 30 dp glyph. Both icons pass null contentDescription because the
 * surrounding IconButton carries the "Меню" label.
 */
internal val menuIconWithIndicator: @Composable () -> Unit = {
    // Иконка меню
    Icon(painterResource(R.drawable.baseline_menu_24),
        contentDescription = null,
        modifier = Modifier.size(30.dp))

    // Точка-индикатор поверх иконки меню
    Icon(painterResource(R.drawable.baseline_fiber_manual_record_24),
        contentDescription = null,
        modifier = Modifier.size(13.dp).offset(x = 9.dp, y = -7.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * Same glyph and 30 dp size as in menuIconWithIndicator, so the button looks the same apart from
 * the dot.
 */
internal val menuIcon: @Composable () -> Unit = {
    /* --------------- Иконка для меню ------------------*/
    Icon(painterResource(R.drawable.baseline_menu_24),
        contentDescription = null,
        modifier = Modifier.size(30.dp)
    )
}

/**
 * The app's shell after login: top bar with the route's title, back arrow and the drawer's menu
 * button, the bottom tabs of listOfNavItems, and the NavHost with every route that has a screen.
 */
@Composable
fun AppNavigation(globalViewModel: GlobalViewModel, drawerState: DrawerState, navController: NavHostController) {
    // drawerState.open() is a suspend call, so the menu click must launch it in a scope tied to
    // this composition rather than call it directly.
    val scope = rememberCoroutineScope()
    // Read as State, so every push, pop or tab switch recomposes the shell, and the title, arrow
    // and tab selection below follow the new route.
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Before the NavHost sets its graph the entry can be null. Falling back to the start
    // destination gives title "SOS", no back arrow and the SOS tab highlighted on that first
    // frame.
    val route = backStackEntry?.destination?.route ?: Screens.Route.sos_screen.name
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(Screens.getTitleForRoute(route)) },
                navigationIcon = {
                    if (Screens.isShowBackButtoon(route)) {
                        // Pops one entry. The arrow appears only where isShowBackButtoon is true,
                        // which excludes the three tab roots.
                        IconButton(onClick = { navController.popBackStack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                        }
                    }
                },
                actions = {
                    IconButton(onClick = { scope.launch { drawerState.open() } }, modifier = Modifier.semantics { contentDescription = "Меню" }) {
                        // Stacks the glyph and the offset dot at one origin so the dot overlays
                        // the glyph instead of sitting beside it.
                        Box {
                            if (globalViewModel.notificationViewModel.isNew()) menuIconWithIndicator() else menuIcon()
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.background) {
                // A tab is highlighted when getMainRoute of the current route equals its route, so
                // sos_wizard_st3, for example, still highlights SOS. navigate is called with no
                // options, so each tap pushes another entry onto the back stack, even for the tab
                // already shown.
                listOfNavItems.forEach { item ->
                    NavigationBarItem(
                        selected = Screens.getMainRoute(route) == item.route,
                        onClick = { navController.navigate(item.route) },
                        icon = { Icon(painterResource(item.icon), contentDescription = null) },
                        label = { Text(item.label) }
                    )
                }
            }
        }
    ) { paddingValues ->
        NavHost(navController, startDestination = Screens.Route.sos_screen.name, modifier = Modifier.padding(paddingValues)) {
            // Start destination; must match the fallback route used for the bar before the graph
            // is set.
            composable(Screens.Route.sos_screen.name) { SOS_Screen(globalViewModel, navController) }
            composable(Screens.Route.sos_how_it_works.name) { SOSHowItWorks_Screen(globalViewModel, navController) }
            composable(Screens.Route.sos_photo_screen.name) { SosPhoto_Screen(globalViewModel, navController) }
            composable(Screens.Route.sos_change_tarif.name) { SosChangeTarif_Screen(globalViewModel, navController) }
            // Each of these factory calls returns a function, which is then invoked with this
            // lambda's own animated content scope and back stack entry (this, it), so the content
            // runs as if written inline.
            composable(Screens.Route.pay_screen.name) { PayAlfabankScreenContent(globalViewModel, navController)(this, it) }
            composable(Screens.Route.pay_alfabank_sel_card.name) { PayAlfabankSelCardContent(globalViewModel, navController)(this, it) }
            composable(Screens.Route.pay_alfabank_requrent.name) { PayAlfabankRequrentContent(globalViewModel, navController)(this, it) }
            composable(Screens.Route.home_screen.name) { HomeObjScreenContent(globalViewModel, navController)(this, it) }
            composable(Screens.Route.home_setprotect_screen.name) { HomeObjProtectScreenContent(globalViewModel, navController)(this, it) }
            composable(Screens.Route.home_screen_history.name) { HomeObjHistoryScreenContent(globalViewModel, navController)(this, it) }
            composable(Screens.Route.user_edit.name) { UserEditScreenContent(globalViewModel, navController)(this, it) }
            composable(Screens.Route.user_change_pass.name) { UserChangePass_Screen(globalViewModel, navController) }
            composable(Screens.Route.user_dogovor_list.name) { UserDogovorList_Screen(globalViewModel, navController) }
            composable(Screens.Route.user_dogovor_view.name) { UserDogovor_Screen(globalViewModel, navController) }
            composable(Screens.Route.user_scan_doc.name) { UserScanDoc_Screen(globalViewModel, navController) }
            // Neither phone verification route has a case in getTitleForRoute or getMainRoute, so
            // both get an empty title and no highlighted tab, though both show the back arrow.
            composable(Screens.Route.phone_verification.name) { PhoneVerification_Screen(globalViewModel, navController) }
            composable(Screens.Route.phone_verification_our_sms.name) { PhoneVerificationOurSMS_Screen(globalViewModel, navController) }
            // Wizard steps 0 to 6 plus the separate step-5 variant: all map to the SOS tab, show
            // the back arrow and get titles "Шаг 0" to "Шаг 6".
            composable(Screens.Route.sos_wizard_st0.name) { SosWizardSt0View(globalViewModel, navController) }
            composable(Screens.Route.sos_wizard_st1.name) { SosWizardSt1View(globalViewModel, navController) }
            composable(Screens.Route.sos_wizard_st2.name) { SosWizardSt2View(globalViewModel, navController) }
            composable(Screens.Route.sos_wizard_st3.name) { SosWizardSt3View(globalViewModel, navController) }
            composable(Screens.Route.sos_wizard_st4.name) { SosWizardSt4View(globalViewModel, navController) }
            composable(Screens.Route.sos_wizard_st5.name) { SosWizardSt5View(globalViewModel, navController) }
            composable(Screens.Route.sos_wizard_st5_OurSMS.name) { SosWizardSt5SignOurSMSView(globalViewModel, navController) }
            composable(Screens.Route.sos_wizard_st6.name) { SosWizardSt6View(globalViewModel, navController) }
            composable(Screens.Route.contact_screen.name) { Contact_Screen(globalViewModel, navController) }
            composable(Screens.Route.notification_screen.name) { Notification_Screen(globalViewModel, navController) }
            composable(Screens.Route.notification_detal_screen.name) { NotificationDetalScreenContent(globalViewModel, navController)(this, it) }
        }
    }
}
