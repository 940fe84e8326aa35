/*
 * Composes the screen that registers a recurring payment: on first composition it asks the pay
 * view model to register with the site, then either shows a success text or does a bank
 * registration with the user's phone and opens the payform in an embedded WebView. Three
 * remembered flags drive the UI: isUspeshno selects the success text, isButtonClick swaps in the
 * WebView, and canGoBack enables a back handler that walks WebView history. Callback errors go to
 * the pay view model's alert, and the loading and alert overlays are composed in every state.
 */
package ru.telsadex.pravorostamobile.PayAlfabank.view

import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

@Composable
fun Pay_AlfabankRequrent(globalViewModel: GlobalViewModel, navController: NavHostController) {

    // Set only after the bank registration succeeds; once true the WebView replaces the success
    // box, so the success text can no longer appear.
    var isButtonClick by remember { mutableStateOf(value = false) }
    // Keeps the created WebView so the back handler can call goBack on it.
    var webView: WebView? by remember { mutableStateOf(null) }
    // Mirrors the WebView history as of the last page start; while false the BackHandler is
    // disabled and back presses go to other handlers.
    var canGoBack by remember { mutableStateOf(false) }

    var isUspeshno by remember { mutableStateOf(false) }


    // Keyed on a constant, so the registration runs once when the screen enters composition and
    // not on each recomposition.
    LaunchedEffect(true) {
        if (!isUspeshno) {

            // The flag reports success and the string carries either data for the next step or
            // error text. For example, (true, empty) ends at the success text, (true, non-empty)
            // goes on to the bank call, and (false, any) shows the string as an alert.
            globalViewModel.payViewModel.sendRegRequrentPayToSite { z, mess ->

                if(z){

                    if(mess.isEmpty())
                    {
                        // The rate limiter is reset only on the success paths, here and after the
                        // bank call; failures leave it untouched.
                        globalViewModel.payViewModel.rateLimiter.reset()
                        isUspeshno = true//успешно сразу
                    }
                    else
                    {
                            // The non-empty string from the site is passed on with the user's
                            // phone; the returned url is unused because the WebView loads
                            // AlfabankPayformUrl instead.
                            globalViewModel.payViewModel.AlfabankRegRequrentPay(globalViewModel.userViewModel.phone, mess) { z, mess, url ->

                                if(z){

                                    globalViewModel.payViewModel.rateLimiter.reset()//успешно

                                    isButtonClick = true
                                }
                                else{
                                    globalViewModel.payViewModel.alertViewModel.ShowAlert("Ошибка", mess)
                                }
                            }
                    }
                }
                else{
                    globalViewModel.payViewModel.alertViewModel.ShowAlert("Ошибка", mess)
                }
            }
        }
    }


    // Before the bank step succeeds this box is empty unless isUspeshno is set, so only the
    // overlays are visible.
    if(!isButtonClick) {
        Box(modifier = Modifier.fillMaxSize()) {

            if (isUspeshno) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = 10.dp, bottom = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Успешно", modifier = Modifier.padding(horizontal = 10.dp), textAlign = TextAlign.Center)
                }
            }
        }
    }
    else{



        Box(modifier = Modifier.fillMaxSize()) {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )

                        // Включаем JS и DOM Storage
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true

                        // Together these lay the page out at its own viewport width and zoom it
                        // out to fit the screen.
                        settings.loadWithOverviewMode = true
                        settings.useWideViewPort = true

                        // Разрешаем открытие окон: with no window-creation handler set, a new
                        // window loads in this view.
                        settings.javaScriptCanOpenWindowsAutomatically = true
                        settings.setSupportMultipleWindows(false)

                        webViewClient = object : WebViewClient() {

                            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                                canGoBack = view.canGoBack()
                            }

                            // Ссылки на банковские приложения открываются через Intent
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // A null request yields the text "null", which matches no prefix
                                // and is left to the WebView.
                                val rs = request?.url.toString()

                                Log.e("Debug", "shouldOverrideUrlLoading rs $rs ");

                                // Only these prefixes are handed to Android; http and https links
                                // return false and load inside the WebView.
                                if (rs.startsWith("intent://") ||
                                    rs.startsWith("sbp://") ||
                                    rs.startsWith("bank") ||
                                    rs.startsWith("tinkoff") ||
                                    rs.startsWith("sberbank")
                                ) {
                                    try {
                                        val intent = Intent.parseUri(rs, Intent.URI_INTENT_SCHEME)
                                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                        // Adding BROWSABLE and clearing component and selector
                                        // stops the page from targeting an exact activity, so only
                                        // activities that accept browsable links can match.
                                        intent.component = null
                                        intent.selector = null
                                        val pm = view?.context?.packageManager

                                        // The app is started directly only when the intent names a
                                        // package the PackageManager can launch.
                                        if (intent.`package` != null && pm?.getLaunchIntentForPackage(
                                                intent.`package`!!
                                            ) != null
                                        ) {
                                            view?.context?.startActivity(intent)
                                            return true
                                        } else {
                                            // Otherwise a browser_fallback_url extra is loaded in
                                            // this WebView; with no fallback the intent is still
                                            // started for any app that resolves it.
                                            val fallback = intent.getStringExtra("browser_fallback_url")
                                            if (!fallback.isNullOrEmpty()) {
                                                view?.loadUrl(fallback)
                                                return true
                                            } else {
                                                view?.context?.startActivity(intent)
                                                return true
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // Parse errors and failed launches are logged and the URL
                                        // is still consumed, so the WebView never tries to load
                                        // the custom scheme itself.
                                        e.printStackTrace()
                                        return true
                                    }
                                }
                                return false
                            }
                        }

                        webChromeClient = object : WebChromeClient() {
                        }


                        // Грузим страницу платёжной формы
                        loadUrl(globalViewModel.payViewModel.AlfabankPayformUrl)


                        // Stored at creation so the back handler has the view before any update
                        // pass.
                        webView = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { view ->
                    webView = view
                }
            )
        }


        // Each back press steps one page back in the WebView instead of leaving the screen.
        BackHandler(enabled = canGoBack) {
            webView?.goBack()
        }


    }


    // Composed after both branches, so loading and alerts raised by the callbacks show whichever
    // branch is active.
    LodingView(globalViewModel.payViewModel.loadingViewModel)
    AlertView(globalViewModel.payViewModel.alertViewModel)



}
