/*
 * Shows the SOS "how it works" description. On first composition it asks the SOS view model to
 * load the HTML, then renders that HTML in a web view inside a rounded surface box. A fallback
 * message replaces the web view only when the HTML is blank and no load is running. The loading
 * and alert views come after the box, and both take their state from the SOS view model.
 */
package ru.telsadex.pravorostamobile.SOS.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.Notification.view.HtmlTextWebView

@Composable
fun SOSHowItWorks_Screen(
    globalViewModel: GlobalViewModel,
    navController: NavHostController
) {

    // Keyed on Unit, the load starts once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        globalViewModel.sosViewModel.loadHowItWorks()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface),
        contentAlignment = Alignment.TopStart
    ) {
        // Both checks are needed. During a load the HTML is still blank, so the web view branch is
        // kept and the loading view is shown instead of "unavailable".
        if (globalViewModel.sosViewModel.howItWorksHtml.isBlank() &&
            !globalViewModel.sosViewModel.loadingViewModel.isLoading
        ) {
            Text(
                text = "Описание пока недоступно",
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(20.dp),
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center
            )
        } else {
            HtmlTextWebView(
                globalViewModel.sosViewModel.howItWorksHtml,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp)
            )
        }
    }
    // These calls sit outside the box, so they are drawn whichever branch was chosen.
    LodingView(globalViewModel.sosViewModel.loadingViewModel)
    AlertView(globalViewModel.sosViewModel.alertViewModel)
}
