/*
 * Maps login navigation routes, matched by enum constant name, to toolbar titles and back-button
 * visibility.
 */
package ru.telsadex.pravorostamobile.Login.navigation

object LoginScreens {
    enum class Route {
        login,
        login_phone,
        login_our_sms,
        registration,
        remember_pass,
        contact
    }

    /**
     * Only registration, remember_pass and contact get titles; every other route, including
     * unknown strings, gets an empty title.
     */
    fun getTitleForRoute(route: String): String {
        return when (route) {
            Route.registration.name -> "Регистрация"
            Route.remember_pass.name -> "Напомнить пароль"
            Route.contact.name -> "Контакты"
            else -> ""
        }
    }

    /**
     * Every listed route except login shows a back button; login and unknown strings do not.
     */
    fun isShowBackButtoon(route: String): Boolean {
        return when (route) {
            Route.login_phone.name -> true
            Route.registration.name -> true
            Route.remember_pass.name -> true
            Route.contact.name -> true
            Route.login_our_sms.name -> true
            else -> false
        }
    }

}
