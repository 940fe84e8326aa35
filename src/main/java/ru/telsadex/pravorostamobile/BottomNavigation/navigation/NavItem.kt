/*
 * Label, drawable resource id and route string for one bottom tab.
 */
package ru.telsadex.pravorostamobile.BottomNavigation.navigation

data class NavItem(
    val label: String,
    val icon: Int,
    val route: String
)
