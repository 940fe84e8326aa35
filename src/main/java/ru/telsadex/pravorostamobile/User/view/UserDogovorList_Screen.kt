/*
 * Compose screen that lists the file names held in userViewModel.listFileSosDogovor as tappable
 * cards. On entering composition it asks the user view model to request that list. Tapping a card
 * passes its file name to fileSosDogovorURL, and navigation to "user_dogovor_view" happens only
 * inside that call's callback. An empty list shows a placeholder text instead. The loading and
 * alert views are driven by the user view model's own loadingViewModel and alertViewModel.
 */
package ru.telsadex.pravorostamobile.User.view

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

@Composable
fun UserDogovorList_Screen(globalViewModel: GlobalViewModel, navController: NavHostController) {

    // Keyed on Unit, so the request runs once when the screen enters composition and is not
    // repeated on recomposition, for example when the list content changes.
    LaunchedEffect(key1 = Unit) {globalViewModel.userViewModel.requestArrDogovorFileName()}

    // The two padding modifiers stack: the top inset is 20dp and the bottom inset is 20 + 76 =
    // 96dp, applied inside the scrolling area.
    Column(modifier = Modifier
        .fillMaxSize()
        .clip(RoundedCornerShape(10.dp))
        .background(MaterialTheme.colorScheme.surface)
        .verticalScroll(rememberScrollState())
        .padding(vertical = 20.dp)
        .padding(bottom = 76.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally)
    {

        // A non-empty list renders one card per entry; a size of zero falls through to the
        // placeholder branch.
        if (globalViewModel.userViewModel.listFileSosDogovor.size != 0) {
            for (json in globalViewModel.userViewModel.listFileSosDogovor) {
                // The outer Box supplies 20dp side margins and 6dp spacing between cards.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart
                )
                {

                    // The card has a fixed height of 60dp, so the label must fit within it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.primary)
                            .clickable {
                                // Request the document URL, then open the viewer screen
                                globalViewModel.userViewModel.fileSosDogovorURL(json.file) {
                                    navController.navigate("user_dogovor_view")
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {

                        // The card shows the same file value that is sent to fileSosDogovorURL.
                        Text(
                            json.file,
                            modifier = Modifier.padding(horizontal = 10.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            textAlign = TextAlign.Center

                        )

                    }
                }
            }
        } else {
            Text(
                text = "Нет данных",
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 22.sp,
                textAlign = TextAlign.Center
            )
        }
    }

    // Emitted after the Column, so these views come later in composition order than the list.
    LodingView(globalViewModel.userViewModel.loadingViewModel)
    AlertView(globalViewModel.userViewModel.alertViewModel)

}
