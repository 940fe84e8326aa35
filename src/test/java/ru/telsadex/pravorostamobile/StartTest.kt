package ru.telsadex.pravorostamobile

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.Login.model.Login_Stat

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun withoutAStoredLoginTheSplashLeadsToTheLoginScreen() {
        AppStart.launch(compose)
        compose.waitUntil(10000) { compose.onAllNodes(androidx.compose.ui.test.hasText("ДЕМО-режим")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Выберите способ авторизации:").assertIsDisplayed()
    }

    @Test
    fun aStoredLoginKeyOpensTheSosScreenWithTabsAndDrawer() {
        val (email, pass, _) = Stubs.newAccount()
        var ok = false
        Login_Stat(ApplicationProvider.getApplicationContext<Context>()).Login(email, pass) { _, isLogin -> ok = isLogin }
        waitUntil { ok }
        AppStart.launch(compose)
        compose.waitUntil(10000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Объекты")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Оплата").assertIsDisplayed()
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.waitUntil(5000) { compose.onAllNodes(androidx.compose.ui.test.hasText("КЛИЕНТ")).fetchSemanticsNodes().isNotEmpty() }
    }
}
