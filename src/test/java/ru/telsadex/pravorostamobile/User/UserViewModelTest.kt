/*
 * Robolectric tests for the user view model. Each test builds a logged-in model through a stubbed
 * login, calls its edit, save or upload methods, and polls with waitUntil until loading has
 * settled before asserting.
 */
package ru.telsadex.pravorostamobile.User

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.Login.viewmodel.LoginViewModel
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.User.viewmodel.UserViewModel
import ru.telsadex.pravorostamobile.waitUntil

@RunWith(RobolectricTestRunner::class)
class UserViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Each call makes a new GlobalClass, so tests share no state through it.
     */
    private fun loggedIn(): UserViewModel {
        val globalClass = GlobalClass(context)
        Stubs.login(globalClass.loginStat)
        return UserViewModel(globalClass, LoginViewModel(globalClass))
    }

    @Test
    fun savedNamesComeBackInTheirOwnFields() {
        val vm = loggedIn()
        vm.editLastName("Сидоров")
        vm.editFirstName("Иван")
        vm.editMiddleName("Петрович")
        vm.editPhone("+79120003344")
        vm.saveUserInfo {}
        waitUntil { vm.isUpdate && !vm.loadingViewModel.isLoading }
        // Clearing the last name means the next wait passes only after update() has filled it
        // again from the saved data.
        vm.editLastName("")
        vm.update()
        waitUntil { vm.lastName.isNotEmpty() && !vm.loadingViewModel.isLoading }
        assertEquals(listOf("Сидоров", "Иван", "Петрович", "+79120003344"), listOf(vm.lastName, vm.firstName, vm.middleName, vm.phone))
        assertFalse(vm.isPhoneVerified)
    }

    @Test
    fun refusedAvatarTakesTheLoadingOverlayDownAndShowsAnError() {
        val vm = loggedIn()
        val empty = Uri.parse("content://test/empty.png")
        // Registers a zero-byte stream for the URI, so the upload reads an empty image.
        shadowOf(context.contentResolver).registerInputStream(empty, ByteArrayInputStream(ByteArray(0)))
        vm.editImageUriAvatar(empty)
        vm.uploadAvatar {}
        // Waiting for loading to start first keeps the next wait from passing before the upload
        // has begun.
        waitUntil { vm.loadingViewModel.isLoading }
        waitUntil { !vm.loadingViewModel.isLoading }
        // The version stays 0 because no upload succeeded.
        assertEquals(0, vm.imageAvatarVersion)
        assertEquals("Не удалось загрузить фото", vm.alertViewModel.Mess)
    }
}
