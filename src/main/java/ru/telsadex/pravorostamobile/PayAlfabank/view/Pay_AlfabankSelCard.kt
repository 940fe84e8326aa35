/*
 * Lets the user pick a saved card or the new-card option, then registers a payment and shows the
 * returned payment form in a web view on the same screen. On first composition it asks the pay
 * view model to load the card list, and taps on cards, the save-card checkbox and the delete link
 * all go straight to that view model. The pay button calls bttClick, whose success callback sets
 * isButtonClick, and that one flag switches the whole screen from the card list to the web view.
 * Loading and alert views from the same pay view model are emitted in both states.
 */
package ru.telsadex.pravorostamobile.PayAlfabank.view

import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.R

@Composable
fun Pay_AlfabankSelCard(globalViewModel: GlobalViewModel, navController: NavHostController) {

    val isChecked = remember { mutableStateOf(false) }
    // Chooses which branch renders: false shows the card list and true shows the payment web view.
    // Only the success path of bttClick sets it, and nothing here sets it back, so the list does
    // not return while this composable stays in composition.
    val isButtonClick = remember { mutableStateOf(false) }
    // Holds the WebView created inside AndroidView so that the BackHandler, which sits outside the
    // factory, can call goBack on it.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Mirrors the web view's history and enables the BackHandler below, so back presses step
    // through form pages only while there is a page to return to.
    val canGoBack = remember { mutableStateOf(false) }
    val context = LocalContext.current

    // With a constant key this runs once when the screen enters composition, not on every
    // recomposition. It runs again only if the screen leaves composition and re-enters.
    LaunchedEffect(true) {
        globalViewModel.payViewModel.alfabankGetCard()
    }

    if (!isButtonClick.value) {
        Box(modifier = Modifier
            .fillMaxSize(),
            contentAlignment = Alignment.TopStart) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surface)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = "Выберите карту для оплаты:", color = MaterialTheme.colorScheme.onBackground)

                // Each entry becomes one tappable box. The entry whose bindingId is newcard gets
                // the taller layout with the save option, and every other entry gets the short
                // saved-card layout.
                for (item in globalViewModel.payViewModel.listAlfabankCard)
                {
                    if (item.bindingId != "newcard")
                    {
                        Box(
                            modifier = Modifier
                                .padding(top = 10.dp)
                                .fillMaxWidth()
                                .height(70.dp)
                                .clip(RoundedCornerShape(topStart = 15.dp, topEnd = 15.dp))
                                .background(if(item.isSelected)MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary)
                                .clickable {
                                    // Selection is not kept in this screen; the highlight comes
                                    // from each item's isSelected flag as updated through
                                    // changeSelCard.
                                    globalViewModel.payViewModel.changeSelCard(item)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(text = item.displayLabel, modifier = Modifier.padding(horizontal = 10.dp), color = if(item.isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onTertiary, textAlign = TextAlign.Center)
                        }
                    }
                    else{
                        Box(
                            modifier = Modifier
                                .padding(top = 10.dp)
                                .fillMaxWidth()
                                .height(200.dp)
                                .clip(RoundedCornerShape(15.dp))
                                .background(if(item.isSelected)MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary)
                                .clickable {
                                    globalViewModel.payViewModel.changeSelCard(item)
                                },
                            contentAlignment = Alignment.TopCenter
                        ) {
                            Column( modifier = Modifier,
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally ) {
                                Text(text = item.displayLabel, modifier = Modifier.padding(top = 20.dp), color = if(item.isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onTertiary, textAlign = TextAlign.Center)

                                Row(modifier = Modifier,
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top) {

                                    Text(text = "Сохранить карту", modifier = Modifier.padding(top = 20.dp), color = if(item.isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onTertiary, textAlign = TextAlign.Center)
                                    // The checkbox flips isSaveCard on the view model directly and
                                    // does not call changeSelCard from its own handler.
                                    IconButton(
                                        onClick = { globalViewModel.payViewModel.isSaveCard = !globalViewModel.payViewModel.isSaveCard },
                                        modifier = Modifier
                                            .padding(start = 10.dp, top = 18.dp)
                                            .height(28.dp)
                                            .width(53.dp)
                                    ) {

                                        // The icon reads the same flag: a ticked box when
                                        // isSaveCard is true and an empty box otherwise. Both
                                        // icons take the entry's current text tint.
                                        if(globalViewModel.payViewModel.isSaveCard){
                                            Icon(
                                                painter = painterResource(id = R.drawable.outline_check_box_24),
                                                contentDescription = null,
                                                modifier = Modifier.scale(1.5f),
                                                tint = if(item.isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onTertiary
                                            )
                                        }
                                        else
                                        {
                                            Icon(
                                                painter = painterResource(id = R.drawable.baseline_check_box_outline_blank_24),
                                                contentDescription = null,
                                                modifier = Modifier.scale(1.5f),
                                                tint = if(item.isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onTertiary
                                            )
                                        }
                                    }
                                }
                            }

                        }
                    }
                }

                // The delete link appears only when the list has more than one entry. For example,
                // a list with just the newcard entry (size 1) hides it, while newcard plus one
                // saved card (size 2) shows it.
                if (globalViewModel.payViewModel.listAlfabankCard.size > 1) {
                Box( modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                    contentAlignment = Alignment.CenterEnd)
                {
                    Text(text = "Удалить карту", Modifier.padding(horizontal = 10.dp).clickable {
                        // In demo mode, deletion is replaced by an alert, the same guard the pay
                        // button uses.
                        if (!globalViewModel.loginViewModel.isDemo)
                            globalViewModel.payViewModel.DeleteCard()
                        else globalViewModel.payViewModel.alertViewModel.ShowAlert(
                            "Демо режим",
                            "Недоступно в Демо Режиме"
                        )
                    }, color = MaterialTheme.colorScheme.onBackground, textAlign = TextAlign.Center)
                }}

                Box(modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable {
                        // Demo accounts never reach bttClick, so no payment is registered for
                        // them; they get an alert instead.
                        if (!globalViewModel.loginViewModel.isDemo)
                            bttClick(globalViewModel, isButtonClick)
                        else
                            globalViewModel.payViewModel.alertViewModel.ShowAlert(
                                "Демо режим",
                                "Недоступно в Демо Режиме"
                            )
                    },
                    contentAlignment = Alignment.Center) {
                    Text(text = "Оплатить", modifier = Modifier.padding(horizontal = 10.dp), color = MaterialTheme.colorScheme.onPrimary, textAlign = TextAlign.Center)
                }


                // This empty 30 dp box leaves blank space after the pay button at the bottom of
                // the scrolling column.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(30.dp),
                    contentAlignment = Alignment.TopStart) {
                }
            }
        }
    }
    else{
        Box(modifier = Modifier
            .fillMaxSize(),
            contentAlignment = Alignment.TopStart) {

            // factory builds and configures the WebView once, and update only stores the current
            // instance back into webView.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        // Настройка WebView
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.loadWithOverviewMode = true
                        settings.useWideViewPort = true
                        settings.javaScriptCanOpenWindowsAutomatically = true
                        // No window-creation handler is set, so a new window that the form's
                        // scripts or links open loads in this view instead.
                        settings.setSupportMultipleWindows(false)

                        // Tracks whether the page history allows going back
                        webViewClient = object : PayAlfabankSelCardWebViewClient(canGoBack) {
                            // WebView calls this when its visited history changes, so canGoBack is
                            // recomputed after each navigation. A null view counts as having no
                            // history.
                            override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
                                super.doUpdateVisitedHistory(view, url, isReload)
                                canGoBack.value = view?.canGoBack() ?: false
                            }
                        }
                        webChromeClient = object : WebChromeClient() {}
                        // This branch is reached only after bttClick succeeded, and it loads
                        // whatever AlfabankPayformUrl holds at that moment.
                        loadUrl(globalViewModel.payViewModel.AlfabankPayformUrl)
                        // Saves the instance for the BackHandler below.
                        webView.value = this
                    }
                },
                update = { webView.value = it },
                modifier = Modifier.fillMaxSize()
            )
        }
        // While disabled, back presses fall through to the next handler, such as the navigation
        // stack, so leaving the screen still works from the form's first page.
        BackHandler(enabled = canGoBack.value) {
            webView.value?.goBack()
        }
    }

    // Emitted after both branches, so loading and alert state from the pay view model is shown in
    // list mode and web view mode alike.
    LodingView(loadingViewModel = globalViewModel.payViewModel.loadingViewModel)
    AlertView(alertViewModel = globalViewModel.payViewModel.alertViewModel)
}

/**
 * Registers a payment for the user's phone number through AlfabankRegPay and reacts in its
 * callback. On success it resets the rate limiter and sets isButtonClick, which switches the
 * screen to the payment form. On failure it shows the returned message in an error alert and the
 * card list stays. The callback's third value is ignored.
 */
private fun bttClick(globalViewModel: GlobalViewModel, isButtonClick:  MutableState<Boolean>)
{
    globalViewModel.payViewModel.AlfabankRegPay(globalViewModel.userViewModel.phone) { result, message, _ ->
        if (result) {
            // The reset runs only on success; a failed attempt leaves the limiter as it was.
            globalViewModel.payViewModel.rateLimiter.reset()
            isButtonClick.value = true
        }
        else globalViewModel.payViewModel.alertViewModel.ShowAlert("Ошибка", message)
    }
}
