/*
 * Shows the final success step of the SOS wizard: a scrollable column of fixed Russian text
 * telling the user to send personal and document photos and to download the signed contract from
 * the left menu later, with a pinned "Finish" button at the bottom. On entry it asks the shared
 * SOS view model to refresh. The button leaves the wizard by going back to the SOS screen. Loading
 * and alert views from the wizard's view model are emitted last, after the screen content.
 */
package ru.telsadex.pravorostamobile.SOSWizard.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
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
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

@Composable
fun SosWizardSt6View(globalViewModel: GlobalViewModel, navController: NavHostController){


    // Keyed on Unit, so update() runs once each time this screen enters composition and not again
    // on recomposition.
    LaunchedEffect(key1 = Unit) {
        globalViewModel.sosViewModel.update()
    }
    // The column scrolls by itself under the bottom bar drawn by the Box below. Its bottom inset
    // is 20 + 76 = 96dp, more than the bar's 60dp plus 2 × 16dp padding = 92dp, so the last
    // paragraph can scroll fully clear of the bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(color = MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp)
            .padding(bottom = 76.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = "Успех!",
            modifier = Modifier.padding(top = 5.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 32.sp,
            textAlign = TextAlign.Center,
            lineHeight = 40.sp)
        Text(
            text = "Пожалуйста отправьте нам свои фото для того чтобы мы могли Вас узнать.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 40.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 20.sp,
            textAlign = TextAlign.Justify)

        Text(
            text = "Это можно будет сделать в выпадающем меню слева, когда этот визард закончит работу.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 40.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 20.sp,
            textAlign = TextAlign.Justify)

        Text(
            text = "Там же Вы сможете скачать подписанный договор.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 40.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 20.sp,
            textAlign = TextAlign.Justify)

        Text(
            text = "Так же просим Вас прислать фото документов, для того чтобы мы могли удостовериться в правильности заполненой Вами информации.",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 40.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 20.sp,
            textAlign = TextAlign.Justify)
    }
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Background comes before padding, so the translucent surface colour fills the whole 92dp
        // strip and not just the inner 60dp button area.
        Row(
            modifier = Modifier
                .background(color = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .fillMaxWidth()
                .height(60.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top){
            Box(modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .clip(RoundedCornerShape(10.dp))
                .background(color = MaterialTheme.colorScheme.primary)
                .clickable {
                    // The pay view model's rate limiter is reset on every tap, before navigation
                    // begins.
                    globalViewModel.payViewModel.rateLimiter.reset()
                    // popUpTo with inclusive removes the existing sos_screen entry and every
                    // wizard step above it from the back stack. The fresh sos_screen is then the
                    // only copy, and Back cannot return to the wizard.
                    navController.navigate(Screens.Route.sos_screen.name){
                        popUpTo(Screens.Route.sos_screen.name){
                            inclusive = true
                        }
                    }
                }, contentAlignment = Alignment.Center) {
                Text(text = "Завершить", modifier = Modifier.padding(horizontal = 10.dp), color = MaterialTheme.colorScheme.onPrimary, textAlign = TextAlign.Center)
            }
        }
    }
    // The loading and alert views belong to sosWizardViewModel, not to the sosViewModel refreshed
    // above. They are emitted after the content and the bar.
    LodingView(loadingViewModel = globalViewModel.sosWizardViewModel.loadingViewModel)
    AlertView(alertViewModel = globalViewModel.sosWizardViewModel.alertViewModel)
}
