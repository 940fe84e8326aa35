/*
 * Holds the route names and three lookups that turn the current route string into what the shell
 * shows: its tab root, its title and whether it gets a back arrow. Each lookup is a when over
 * route names, with an early return per case and a fallback after it. Adding a route therefore
 * means adding a case to each lookup that should know it.
 */
package ru.telsadex.pravorostamobile.BottomNavigation.navigation

object Screens {
    /**
     * Only .name of these constants is used, so each constant's spelling is its route string.
     * Renaming one renames that route for the graph, the tabs and the lookups together.
     */
    enum class Route {
        sos_screen,
        sos_how_it_works,
        sos_photo_screen,
        sos_change_tarif,

        pay_screen,
        pay_alfabank_sel_card,
        pay_alfabank_requrent,
        pay_assist,
        pay_assist_requrent,

        home_screen,
        home_setprotect_screen,
        home_screen_history,

        user_edit,
        user_change_pass,
        user_dogovor_list,
        user_dogovor_view,

        user_scan_doc,
        phone_verification,
        phone_verification_our_sms,

        sos_wizard_st0,
        sos_wizard_st1,
        sos_wizard_st2,
        sos_wizard_st3,
        sos_wizard_st4,
        sos_wizard_st5,
        sos_wizard_st5_OurSMS,
        sos_wizard_st6,

        contact_screen,

        notification_screen,
        notification_detal_screen
    }

    /**
     * Maps a sub-screen to its tab root, e.g. sos_wizard_st3 → sos_screen and home_screen_history
     * → home_screen, while roots map to themselves. user_edit, user_change_pass,
     * phone_verification and phone_verification_our_sms have no case and fall through to the empty
     * string.
     */
    fun getMainRoute(route: String?): String {
        when (route) {
            Route.pay_screen.name -> return Route.pay_screen.name
            Route.pay_assist_requrent.name -> return Route.pay_screen.name
            Route.sos_photo_screen.name -> return Route.sos_screen.name
            Route.sos_how_it_works.name -> return Route.sos_screen.name
            Route.pay_alfabank_requrent.name -> return Route.pay_screen.name
            Route.user_scan_doc.name -> return Route.sos_screen.name
            Route.home_setprotect_screen.name -> return Route.home_screen.name
            Route.contact_screen.name -> return Route.sos_screen.name
            Route.sos_wizard_st5_OurSMS.name -> return Route.sos_screen.name
            Route.sos_screen.name -> return Route.sos_screen.name
            Route.pay_alfabank_sel_card.name -> return Route.pay_screen.name
            Route.home_screen_history.name -> return Route.home_screen.name
            Route.home_screen.name -> return Route.home_screen.name
            Route.notification_screen.name -> return Route.sos_screen.name
            Route.sos_change_tarif.name -> return Route.sos_screen.name
            Route.notification_detal_screen.name -> return Route.sos_screen.name
            Route.pay_assist.name -> return Route.pay_screen.name
            Route.user_dogovor_list.name -> return Route.sos_screen.name
            Route.user_dogovor_view.name -> return Route.sos_screen.name
            Route.sos_wizard_st0.name -> return Route.sos_screen.name
            Route.sos_wizard_st1.name -> return Route.sos_screen.name
            Route.sos_wizard_st2.name -> return Route.sos_screen.name
            Route.sos_wizard_st3.name -> return Route.sos_screen.name
            Route.sos_wizard_st4.name -> return Route.sos_screen.name
            Route.sos_wizard_st5.name -> return Route.sos_screen.name
            Route.sos_wizard_st6.name -> return Route.sos_screen.name
        }

        // Also returned for null. The empty string equals no NavItem route, so no tab is selected
        // rather than defaulting to SOS.
        return ""
    }

    /**
     * Several routes share a title: pay_screen, pay_alfabank_sel_card and pay_assist all give
     * "Оплата", and both auto-payment routes give "Авто платеж". Routes with no case get an empty
     * title.
     */
    fun getTitleForRoute(route: String): String {
        when (route) {
            Route.pay_screen.name -> return "Оплата"
            Route.pay_assist_requrent.name -> return "Авто платеж"
            Route.sos_photo_screen.name -> return "Фото SOS"
            Route.sos_how_it_works.name -> return "Как это работает"
            Route.pay_alfabank_requrent.name -> return "Авто платеж"
            Route.user_scan_doc.name -> return "Сканы документов"
            Route.home_setprotect_screen.name -> return "Постановка"
            Route.contact_screen.name -> return "Контакты"
            // Same title as sos_wizard_st5, so the top bar shows no difference between the two
            // step-5 screens.
            Route.sos_wizard_st5_OurSMS.name -> return "Шаг 5"

            Route.home_screen.name -> return "Стационарные объекты"
            Route.user_edit.name -> return "Профиль"
            Route.sos_screen.name -> return "SOS"
            Route.pay_alfabank_sel_card.name -> return "Оплата"
            Route.home_screen_history.name -> return "История"
            Route.user_change_pass.name -> return "Смена пароля"
            Route.notification_screen.name -> return "Уведомления"
            Route.sos_change_tarif.name -> return "Смена тарифа"
            Route.notification_detal_screen.name -> return "Уведомление"
            Route.pay_assist.name -> return "Оплата"
            Route.user_dogovor_list.name -> return "Договора SOS"
            Route.user_dogovor_view.name -> return "Договор"
            Route.sos_wizard_st0.name -> return "Шаг 0"
            Route.sos_wizard_st1.name -> return "Шаг 1"
            Route.sos_wizard_st2.name -> return "Шаг 2"
            Route.sos_wizard_st3.name -> return "Шаг 3"
            Route.sos_wizard_st4.name -> return "Шаг 4"
            Route.sos_wizard_st5.name -> return "Шаг 5"
            Route.sos_wizard_st6.name -> return "Шаг 6"
        }

        return ""
    }

    /**
     * True for every Route except sos_screen, pay_screen and home_screen, which fall through to
     * false, so a tab root never shows a back arrow. A new sub-screen needs a case here to get
     * one.
     */
    fun isShowBackButtoon(route: String): Boolean {
        when (route) {
            Route.pay_assist_requrent.name -> return true
            Route.sos_photo_screen.name -> return true
            Route.sos_how_it_works.name -> return true
            Route.pay_alfabank_requrent.name -> return true
            Route.user_scan_doc.name -> return true
            Route.home_setprotect_screen.name -> return true
            Route.phone_verification_our_sms.name -> return true
            Route.contact_screen.name -> return true
            Route.sos_wizard_st5_OurSMS.name -> return true

            Route.user_edit.name -> return true
            Route.pay_alfabank_sel_card.name -> return true
            Route.home_screen_history.name -> return true
            Route.user_change_pass.name -> return true
            Route.notification_screen.name -> return true
            Route.sos_change_tarif.name -> return true
            Route.notification_detal_screen.name -> return true
            Route.pay_assist.name -> return true
            Route.phone_verification.name -> return true
            Route.user_dogovor_list.name -> return true
            Route.user_dogovor_view.name -> return true
            Route.sos_wizard_st0.name -> return true
            Route.sos_wizard_st1.name -> return true
            Route.sos_wizard_st2.name -> return true
            Route.sos_wizard_st3.name -> return true
            Route.sos_wizard_st4.name -> return true
            Route.sos_wizard_st5.name -> return true
            Route.sos_wizard_st6.name -> return true
        }

        // Reached by the three tab roots and by any string that is not a Route name.
        return false
    }
}
