package ru.telsadex.pravorostamobile.Constant

/**
 * Cyrillic property name; lookups must match this text exactly.
 */
object Constants {
    const val SITE_URL = "https://www.site.example"
    const val SITE_API_URL = "https://www.site.example/json_mobile_api"

    const val KEYCHAIN_LOGIN_KEY = "login_key"
    const val USER_PROP_PHONE = "телефон"
    const val KEYCHAIN_SOS_KEY = "sos_key"
    const val KEYCHAIN_SOS_Stat = "sos_stat"

    const val SOS_SERVER_HOST = "sosandroid.site.example"
    const val SOS_SERVER_PORT = 3030
}
