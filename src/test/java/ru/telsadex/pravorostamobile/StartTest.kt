package ru.telsadex.pravorostamobile

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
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

    @Test
    fun withoutAStoredLoginTheSplashLeadsToTheLoginScreen() {
        AppStart.launch(compose)
        compose.waitForText("ДЕМО-режим")
        compose.onNodeWithText("Выберите способ авторизации:").assertIsDisplayed()
    }

    @Test
    fun aStoredLoginKeyOpensTheSosScreenWithTabsAndDrawer() {
        Stubs.login()
        AppStart.launch(compose)
        compose.waitForText("Объекты")
        compose.onNodeWithText("Оплата").assertIsDisplayed()
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.waitForText("КЛИЕНТ")
    }
}
