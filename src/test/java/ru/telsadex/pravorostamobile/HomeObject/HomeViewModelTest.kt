/*
 * Tests HomeViewModel over the stub site: building it from a GlobalClass whose login the stubs
 * set, calling update, and waiting until both objects load and loading ends. alert waits for the
 * next alert, returns its title and text, then hides it so a later wait sees a new one. reload
 * forces a fresh update and waits until the first object is a new instance. The tests cover arming
 * toggled sensors, refusing an empty mask, the push toggle, and falling back to the first object
 * when the selected one disappears.
 */
package ru.telsadex.pravorostamobile.HomeObject

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.HomeObject.viewmodel.HomeViewModel
import ru.telsadex.pravorostamobile.Login.viewmodel.LoginViewModel
import ru.telsadex.pravorostamobile.Stubs
import ru.telsadex.pravorostamobile.waitUntil

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun loadedViewModel(): HomeViewModel {
        val globalClass = GlobalClass(context)
        Stubs.login(globalClass.loginStat)
        val vm = HomeViewModel(globalClass, LoginViewModel(globalClass))
        vm.update()
        // A new account has two objects; waiting for loading to end as well keeps later steps from
        // racing the load.
        waitUntil { vm.listHomeObject.size == 2 && !vm.loadingViewModel.isLoading }
        return vm
    }

    private fun alert(vm: HomeViewModel): Pair<String, String> {
        waitUntil { vm.alertViewModel.isAlert && !vm.loadingViewModel.isLoading }
        val shown = vm.alertViewModel.Title to vm.alertViewModel.Mess
        // Hiding the alert lets the next call to alert wait for a new one instead of returning
        // this one again.
        vm.alertViewModel.HideAlert()
        return shown
    }

    private fun reload(vm: HomeViewModel) {
        val before = vm.listHomeObject[0]
        // The rate limiter is reset before each forced update so it cannot hold this reload back
        // after the previous one.
        vm.rateLimiter.reset()
        vm.update()
        // The list is replaced on reload, so a different first instance shows that the new data
        // has arrived.
        waitUntil { vm.listHomeObject[0] !== before && !vm.loadingViewModel.isLoading }
    }

    @Test
    fun armsTheToggledSensorsAndRefusesAnEmptyMask() {
        val vm = loadedViewModel()
        assertEquals(listOf(false, false, false, false), vm.listSensorProtection.map { it.protection })
        vm.setProtectSensorVal(true, 0)
        // Toggles indices 0 and 2, the first and third sensors, which the reload shows as armed.
        vm.setProtectSensorVal(true, 2)
        vm.protected_()
        assertEquals("Запрос отправлен!" to "Ожидайте.", alert(vm))
        reload(vm)
        assertEquals(listOf(true, false, true, false), vm.listSensorProtection.map { it.protection })

        (0 until 4).forEach { vm.setProtectSensorVal(false, it) }
        vm.protected_()
        // An empty mask would disarm the object, so the view model refuses it with this alert.
        assertEquals("Ошибка" to "Невозможно удаленно снять объект с охраны", alert(vm))
        reload(vm)
        // After the refusal the site still holds the earlier arming.
        assertEquals(listOf(true, false, true, false), vm.listSensorProtection.map { it.protection })
    }

    @Test
    fun selectedObjectsPushToggleReloadsTheList() {
        val vm = loadedViewModel()
        vm.set_SelectObj(1)
        // Selecting index 1 switches the sensor list to the second object, which has three
        // sensors.
        assertEquals(3, vm.listSensorProtection.size)
        vm.tglObjectPushMessEnable()
        assertEquals("Успех", alert(vm).first)
        // The toggle reloads the list after its success alert, so the test waits for the new flag
        // rather than reading it at once.
        waitUntil { !vm.listHomeObject[1].is_push_mess }
        assertEquals(listOf(true, false), vm.listHomeObject.map { it.is_push_mess })
    }

    @Test
    fun aReloadWithFewerObjectsThanTheSelectedOneSelectsTheFirst() {
        val vm = loadedViewModel()
        vm.set_SelectObj(1)
        var suffix = ""
        vm.globalClass.loginStat.getStrLoginURL { _, s -> suffix = s }
        // Deletes the selected second object on the stub site, leaving a single object.
        Stubs.get("/objects/drop?pid=${vm.listHomeObject[1].pid}$suffix")
        reload(vm)
        // With index 1 now past the end of the list, the selection falls back to 0 and shows the
        // first object's four sensors.
        assertEquals(0, vm.selectObj)
        assertEquals(4, vm.listSensorProtection.size)
    }
}
