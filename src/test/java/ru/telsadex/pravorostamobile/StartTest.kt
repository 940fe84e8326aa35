/*
 * Checks two app starts against the stubs: with no stored login the splash hands over to the login
 * screen, and with a key left by Stubs.login the app opens the SOS screen, whose tab, drawer and
 * profile entry are then walked. Both tests start from AppStart.launch into the empty compose
 * rule, with SosRepliesStopped applied as a second rule.
 */
package ru.telsadex.pravorostamobile

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    @get:Rule
    val repliesStopped = SosRepliesStopped()

    @Test
    fun withoutAStoredLoginTheSplashLeadsToTheLoginScreen() {
        // Nothing logs in first, so any login key found at start would have to come from state
        // kept outside this test.
        AppStart.launch(compose)
        compose.waitForText("ДЕМО-режим")
        compose.onNodeWithText("Выберите способ авторизации:").assertIsDisplayed()
    }

    @Test
    fun aStoredLoginKeyOpensTheSosScreenWithTabsAndDrawer() {
        // This must come before the launch: the start reads the login key this leaves and skips
        // the login screen only if the key is there.
        Stubs.login()
        AppStart.launch(compose)
        compose.waitForText("Объекты")
        compose.onNodeWithText("Объекты").performClick() // a tab: its title, no back arrow
        compose.waitForText("Стационарные объекты")
        // A count of zero proves a tab screen shows no back arrow, unlike the profile opened from
        // the drawer below.
        compose.onAllNodesWithContentDescription("Назад").assertCountEquals(0)
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.waitForText("КЛИЕНТ")
        compose.onAllNodesWithContentDescription("avatar").onFirst().performClick() // the drawer's profile entry: its title and a way back
        compose.waitForText("Профиль")
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitForText("Стационарные объекты")
    }
}
