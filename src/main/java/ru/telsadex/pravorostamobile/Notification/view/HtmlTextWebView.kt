package ru.telsadex.pravorostamobile.Notification.view

import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Shows an HTML text (a notification's body, the SOS "how it works" page) in a WebView.
 */
@Composable
fun HtmlTextWebView(htmlText: String, modifier: Modifier = Modifier) {
    AndroidView(
        factory = { context -> WebView(context) },
        update = { it.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null) },
        modifier = modifier
    )
}
