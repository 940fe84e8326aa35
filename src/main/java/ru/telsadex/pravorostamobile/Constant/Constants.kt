package ru.telsadex.pravorostamobile.Constant

object Constants {
    /**
     * One setting for runs and tests on this machine: the system property "stubs.host" (for example
     * "127.0.0.1") points every server below at the replacements in stubs/. Unset, the values stay
     * the real ones.
     */
    private val STUBS_HOST: String? = System.getProperty("stubs.host")

    val SITE_URL = STUBS_HOST?.let { "http://$it:8780" } ?: "https://www.site.example"
    val SITE_API_URL = "$SITE_URL/json_mobile_api"

    const val KEYCHAIN_LOGIN_KEY = "login_key"
    /** Cyrillic property name; lookups must match this text exactly. */
    const val USER_PROP_PHONE = "телефон"
    const val KEYCHAIN_SOS_KEY = "sos_key"
    const val KEYCHAIN_SOS_Stat = "sos_stat"

    val SOS_SERVER_HOST = STUBS_HOST ?: "sosandroid.site.example"
    const val SOS_SERVER_PORT = 3030

    val PAY_GATEWAY_URL = STUBS_HOST?.let { "http://$it:8781/payment/rest/" } ?: "https://payment-gateway.example/payment/rest/"
}
