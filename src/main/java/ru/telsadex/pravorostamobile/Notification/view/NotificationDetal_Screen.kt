/*
 * Shows the full text of one notification, chosen by the notification view model's selected index,
 * and marks it read when the screen opens. Every field on screen is read from listNotification at
 * selectNotificationItem, so the view model must set that index before navigating here. An
 * optional link row hands the address to another app through the system, and alert and loading
 * overlays driven by the same view model are added after the content.
 */
package ru.telsadex.pravorostamobile.Notification.view

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

/**
 * Reaches every piece of state through globalViewModel: the notification data, loading and alert
 * models through notificationViewModel, and the context for launching links through globalClass.
 */
@Composable
fun NotificationDetal_Screen(globalViewModel: GlobalViewModel, navController: NavHostController){

    // The key is the constant true, so the effect runs once each time the screen enters
    // composition, not again on recomposition, and makeAsReed is called only on that entry.
    LaunchedEffect(true) {
        globalViewModel.notificationViewModel.makeAsReed()
    }

    // TopStart alignment keeps the scrolling card pinned to the top-left corner when its content
    // is shorter than the screen.
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
            // Modifier order matters here: clip comes before background, so the surface colour is
            // drawn with 10 dp rounded corners, and verticalScroll comes last, so the whole card
            // scrolls as one unit when the body is long.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                // The 20 dp padding sits inside the rounded card, so the text never touches the
                // clipped corners.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(20.dp)
                    ,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Indexing needs selectNotificationItem to lie inside listNotification; an
                    // index outside its range makes this lookup throw while the screen is
                    // composing.
                    Text(
                        text = globalViewModel.notificationViewModel.listNotification[globalViewModel.notificationViewModel.selectNotificationItem].title,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.Bold
                    )
                    // A full-width 1 dp line in the text colour separates the bold title from the
                    // body.
                    HorizontalDivider(
                        modifier = Modifier
                            .height(1.dp)
                            .fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onBackground
                    )

                    // The body is passed as htmlText to HtmlTextWebView, which renders it 20 dp
                    // below the divider.
                    HtmlTextWebView(
                        htmlText = globalViewModel.notificationViewModel.listNotification[globalViewModel.notificationViewModel.selectNotificationItem].text,
                        modifier = Modifier
                            .padding(top = 20.dp)
                    )
                    // An empty link string leaves out the whole link row, so a notification
                    // without a link shows only title, body and date.
                    if (globalViewModel.notificationViewModel.listNotification[globalViewModel.notificationViewModel.selectNotificationItem].link != ""){
                        // The whole row is clickable, not only the text. ACTION_VIEW lets the
                        // system pick the app for the Uri. If no app can handle it, an alert says
                        // so.
                        Column (
                            modifier = Modifier
                                .padding(
                                    start = 0.dp,
                                    top = 5.dp,
                                    end = 0.dp,
                                    bottom = 10.dp
                                )
                                .fillMaxWidth()
                                .clickable {
                                    //Переходим по ссылке
                                    // Создаем Intent для открытия ссылки
                                    val browserIntent = Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse(globalViewModel.notificationViewModel.listNotification[globalViewModel.notificationViewModel.selectNotificationItem].link)
                                    )

                                    // Запускаем Activity с этим Intent
                                    try {
                                        // The Intent is built inside the click handler, so it
                                        // always uses the link of the currently selected
                                        // notification.
                                        globalViewModel.globalClass.context.startActivity(browserIntent)
                                    } catch (e: ActivityNotFoundException) {
                                        // Only ActivityNotFoundException is caught. The alert set
                                        // here becomes visible through the AlertView added at the
                                        // end of this screen.
                                        globalViewModel.notificationViewModel.alertViewModel.ShowAlert("Ошибка", "Нет приложения, чтобы открыть ссылку")
                                    }
                                },
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Primary colour, 18 sp size and an underline mark link_name as
                            // tappable; the raw address itself is never shown.
                            Text(
                                text = globalViewModel.notificationViewModel.listNotification[globalViewModel.notificationViewModel.selectNotificationItem].link_name,
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 18.sp,
                                textDecoration = TextDecoration.Underline
                            )
                        }
                    }
                    // End alignment pushes the date to the right edge below the body and any link.
                    Column (
                        modifier = Modifier
                            .fillMaxWidth()
                        ,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.End
                    ) {
                        // The date is shown as stored: the server's text up to its first space.
                        Text(
                            text = globalViewModel.notificationViewModel.listNotification[globalViewModel.notificationViewModel.selectNotificationItem].date,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }

                }
            }

    }

    // Both overlays are emitted after the Box, so in a stacking parent they draw over the
    // notification content.
    LodingView(globalViewModel.notificationViewModel.loadingViewModel)
    AlertView(globalViewModel.notificationViewModel.alertViewModel)

}
