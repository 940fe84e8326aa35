/*
 * Drives NotificationViewModel over a logged-in GlobalClass. One load filters and marks the stub
 * notices; then makeAsReed hides the banner at once, and a forced reload shows the banner's notice
 * as read. The load helper snapshots listNotification and waits until the list differs and loading
 * has finished. Each call must therefore produce a list different from the one before, or the
 * wait's condition never holds.
 */
package ru.telsadex.pravorostamobile.Notification

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.Login.viewmodel.LoginViewModel
import ru.telsadex.pravorostamobile.Notification.viewmodel.NotificationViewModel
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitUntil

@RunWith(RobolectricTestRunner::class)
class NotificationViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun load(vm: NotificationViewModel, anyWay: Boolean) {
        val before = vm.listNotification.toList()
        vm.update(anyWay)
        waitUntil { vm.listNotification.toList() != before && !vm.loadingViewModel.isLoading }
    }

    @Test
    fun listDropsOthersDevicesMarksReachedVersionsReadAndReadingHidesTheBanner() {
        val globalClass = GlobalClass(context)
        Stubs.login(globalClass.loginStat)
        val vm = NotificationViewModel(globalClass, LoginViewModel(globalClass))
        load(vm, false)

        // iPhone-only and testers-only notices are dropped; the installed versionCode 1 has
        // reached "Версия 1.0" (app_version 1) but not "Версия 2.0" (app_version 2).
        assertEquals(listOf("Версия 1.0" to false, "Режим работы" to true, "Версия 2.0" to true, "Акция" to true),
            vm.listNotification.map { it.title to it.isNew })
        assertTrue(vm.isShowBaner)
        // banerNotificationItem is a list index: "Акция" is fourth in the list above, so its index
        // is 3.
        assertEquals(3, vm.banerNotificationItem)

        vm.makeAsReed()
        // This is checked before any wait, so the banner is hidden before the read request
        // returns.
        assertFalse(vm.isShowBaner)
        waitUntil { !vm.loadingViewModel.isLoading }
        load(vm, true)
        assertEquals(listOf(false, true, true, false), vm.listNotification.map { it.isNew })
        assertFalse(vm.isShowBaner)
        // isNew() stays true because two other notices are still new.
        assertTrue(vm.isNew())
    }
}
