/*
 * Declares a WebChromeClient subclass that overrides nothing, so it keeps all default behaviour.
 */
package ru.telsadex.pravorostamobile.PayAlfabank.view

import android.webkit.WebChromeClient

private class PayAlfabankSelCardChromeClient : WebChromeClient()
