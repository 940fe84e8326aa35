/*
 * Shows the notification list as a scrollable, pull-to-refresh Compose screen backed by the
 * notification view model inside GlobalViewModel. The list loads once on first composition with
 * update = false, and a pull gesture reloads it with update = true while the local refreshing flag
 * feeds the pull-refresh state. Tapping an item stores its index in the view model and then
 * navigates to the detail route.
 */
package ru.telsadex.pravorostamobile.Notification.view

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun Notification_Screen(globalViewModel: GlobalViewModel, navController: NavHostController) {
    //Обновляем данные при первом показе экрана
    LaunchedEffect(key1 = true) {
        // The constant key means this runs on first composition and is not restarted by
        // recompositions; it runs again only if the screen leaves composition and comes back.
        globalViewModel.notificationViewModel.update(update = false)
    }
    //Parameters
    var refreshing by remember { mutableStateOf(false) }
    //Pulled to refresh
    val refreshScope = rememberCoroutineScope()
    // Each pull launches a new coroutine in the screen's scope, so the scope is cancelled with the
    // screen.
    fun refresh() = refreshScope.launch {
        Log.d("Debug", "refresh()")
        refreshing = true
        globalViewModel.notificationViewModel.update(update = true)
        // Reset only after update returns, so the indicator state stays true for as long as that
        // call takes.
        refreshing = false
    }
    // The lambda wraps refresh() because refresh returns a Job while onRefresh expects a
    // Unit-returning function.
    val pullRefreshState = rememberPullRefreshState(refreshing, { refresh() })

    Box(modifier = Modifier
        .fillMaxSize()
        .pullRefresh(pullRefreshState),
        contentAlignment = Alignment.TopStart) {
        //Main layout
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surface)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The loop index is what identifies the tapped item, so it must match positions in
            // listNotification.
            globalViewModel.notificationViewModel.listNotification.forEachIndexed { i, json ->
                Box(modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .padding(top = 30.dp), contentAlignment = Alignment.TopStart) {
                    // The selection is recorded before navigating, so the index is already set
                    // when the detail route is entered.
                    NotificationAnons(notification = json, onClick = {
                        globalViewModel.notificationViewModel.selectNotificationItem(i)
                        navController.navigate(Screens.Route.notification_detal_screen.name)
                    })
                }
            }
            // Empty 30 dp spacer that keeps the last item off the bottom edge of the scrolled
            // column.
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(30.dp),contentAlignment = Alignment.TopStart) {

            }
        }
    }

    // Emitted after the Box, so these come later in the parent's layout and drawing order.
    LodingView(loadingViewModel = globalViewModel.notificationViewModel.loadingViewModel )
    AlertView(alertViewModel = globalViewModel.notificationViewModel.alertViewModel )
}
