/*
 * Intercepts WebView navigation. URLs with the listed prefixes become Intents handed to the
 * system, and every other URL loads in the WebView. At each page start it copies the WebView's
 * back-history state into a shared MutableState for outside UI.
 */
package ru.telsadex.pravorostamobile.PayAlfabank.view

import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

// WebViewClient, через который ссылка из WebView может открыть приложение банка
// (`intent://`, `sbp://`, `bank`, `tinkoff`, `sberbank`) вместо загрузки в самом WebView.
open class PayAlfabankSelCardWebViewClient(
    private val canGoBack: MutableState<Boolean>
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        canGoBack.value = view.canGoBack()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // A null request or url yields the text "null". That text matches no prefix, so the
        // WebView loads it itself.
        val rs: String = request?.url.toString()
        Log.e("Debug", "shouldOverrideUrlLoading rs $rs ")
        if (rs.startsWith("intent://") || rs.startsWith("sbp://") || rs.startsWith("bank") || rs.startsWith("tinkoff") || rs.startsWith("sberbank")) {
            try {
                var intent: Intent = Intent.parseUri(rs, Intent.URI_INTENT_SCHEME)
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                // Clearing component and selector makes the system resolve the intent from its
                // action, data and BROWSABLE category.
                intent.component = null
                intent.selector = null
                val packageManager = view?.context?.packageManager
                // The intent is started directly only when it names a package that has a launch
                // intent; otherwise the fallback URL is tried.
                if (intent.`package`?.let { packageManager?.getLaunchIntentForPackage(it) } != null) {
                    view?.context?.startActivity(intent)
                    return true
                }
                val fallbackUrl: String? = intent.getStringExtra("browser_fallback_url")
                if (!fallbackUrl.isNullOrEmpty()) {
                    view?.loadUrl(fallbackUrl)
                    return true
                }
                view?.context?.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Every matching URL is reported as handled, even when parsing or starting the
            // activity threw, so the WebView never loads these schemes itself.
            return true
        }
        return false
    }
}
