/*
 * Three bottom tabs in display order. Each route is a Screens.Route name, and a tab is highlighted
 * when getMainRoute of the current route equals it.
 */
package ru.telsadex.pravorostamobile.BottomNavigation.navigation

import ru.telsadex.pravorostamobile.R

val listOfNavItems: List<NavItem> = listOf(
    NavItem(
        label = "SOS",
        icon = R.drawable.baseline_person_24,
        route = Screens.Route.sos_screen.name
    ),

    NavItem(
        label = "Оплата",
        icon = R.drawable.baseline_currency_ruble_24,
        route = Screens.Route.pay_screen.name
    ),

    NavItem(
        label = "Объекты",
        icon = R.drawable.baseline_home_24,
        route = Screens.Route.home_screen.name
    )
)
