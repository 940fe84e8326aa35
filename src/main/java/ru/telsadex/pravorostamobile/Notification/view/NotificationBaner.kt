package ru.telsadex.pravorostamobile.Notification.view

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

/**
 * The banner notification (the one findBaner chose) as an anons; a tap opens its detail, as a tap
 * in the notification list does.
 */
@Composable
fun NotificationBaner(globalViewModel: GlobalViewModel, navController: NavHostController) {
    val notificationViewModel = globalViewModel.notificationViewModel
    val item = notificationViewModel.banerNotificationItem
    NotificationAnons(notificationViewModel.listNotification[item]) {
        notificationViewModel.selectNotificationItem(item)
        navController.navigate(Screens.Route.notification_detal_screen.name)
    }
}
