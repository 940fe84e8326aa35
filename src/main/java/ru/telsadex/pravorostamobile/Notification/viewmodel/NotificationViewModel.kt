package ru.telsadex.pravorostamobile.Notification.viewmodel

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.launch

import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.Global.viewmodel.AlertViewModel
import ru.telsadex.pravorostamobile.Global.viewmodel.LoadingViewModel
import ru.telsadex.pravorostamobile.Login.viewmodel.LoginViewModel
import ru.telsadex.pravorostamobile.Notification.model.json.NotificationJSON
import ru.telsadex.pravorostamobile.Notification.model.mobile_notifications_for
import ru.telsadex.pravorostamobile.Notification.model.mobile_notifications_type

class NotificationViewModel(val globalClass: GlobalClass, val loginViewModel: LoginViewModel): ViewModel() {
    val loadingViewModel = LoadingViewModel()
    val alertViewModel = AlertViewModel()
    val listNotification = mutableStateListOf<NotificationJSON>()


    private val selectNotificationItemState = mutableStateOf(0)
    private fun setSelectNotificationItem(newval: Int) { selectNotificationItemState.value = newval }
    val selectNotificationItem: Int
        get() { return selectNotificationItemState.value }
    fun selectNotificationItem(newval: Int) { setSelectNotificationItem(newval) }


    private val isNewState = mutableStateOf(false)
    private fun setNew(newval: Boolean) { isNewState.value = newval }
    fun isNew(): Boolean { return isNewState.value }


    private val isUpdateState = mutableStateOf(false)
    private fun setUpdate(newval: Boolean) { isUpdateState.value = newval }
    fun isUpdate(): Boolean { return isUpdateState.value }


    private val isShowBanerState = mutableStateOf(false)
    private fun setShowBaner(newval: Boolean) { isShowBanerState.value = newval }
    val isShowBaner: Boolean get() { return isShowBanerState.value }


    private val banerNotificationItemState = mutableStateOf(0)
    private fun setBanerNotificationItem(newval: Int) { banerNotificationItemState.value = newval }
    val banerNotificationItem: Int
        get() { return banerNotificationItemState.value }
    fun banerNotificationItem(newval: Int) { setBanerNotificationItem(newval) }



    // Walks the list from the end; the first new item with a banner becomes the shown banner
    fun findBaner() {
        setBanerNotificationItem(0)
        setShowBaner(false)
        setNew(false)

        for (i in listNotification.indices) {
            // Maps the forward counter to a reverse index: with 5 items, i = 0 reads index 4.
            val it = listNotification[listNotification.size - 1 - i]

            if (it.isNew) {
                setNew(true)
                // Only the first match while walking backwards wins, so the banner is the new item
                // with the highest index; earlier ones still set the new flag.
                if (it.is_show_baner && !isShowBaner) {
                    setBanerNotificationItem(listNotification.size - 1 - i)
                    // The banner item also becomes the selection, so makeAsReed acts on it.
                    setSelectNotificationItem(listNotification.size - 1 - i)
                    setShowBaner(true)
                }
            }

        }

    }

    @Suppress("DEPRECATION")
    fun Context.getPackageInfo(): PackageInfo {
        // API 33 and later take the flags object; older levels use the int overload, which the
        // suppression covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        }
        return packageManager.getPackageInfo(packageName, 0)
    }

    fun getVersionCode(context: Context): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The lower 32 bits of longVersionCode are the plain versionCode.
            return context.getPackageInfo().longVersionCode.toInt()
        } else {
            return context.getPackageInfo().versionCode
        }
    }

    fun Demo() { setUpdate(true) }

    fun makeAsReed() {
        listNotification[selectNotificationItem].is_show_baner = false
        listNotification[selectNotificationItem].isNew = false


        // The banner hides only when the item read is the one it shows.
        if (selectNotificationItem == banerNotificationItem) {
            setShowBaner(false)
        }
        // The flag is rebuilt from the whole list, since other unread items may remain.
        setNew(false)

        for (it in listNotification) {
            if (it.isNew) {
                setNew(true)
            }
        }

        // In demo mode the item is marked read locally only; no server call is made.
        if (loginViewModel.isDemo) {
            return
        }

        viewModelScope.launch {
            loadingViewModel.setLoad(true)

            globalClass.notificationStat.make_read(
                listNotification[selectNotificationItem].id
            ) { it: Boolean, mess: String ->
                loadingViewModel.setLoad(false)
            }

        }
    }
    fun update(update: Boolean) {
        if (loginViewModel.isDemo) {
            Demo()
            return
        }

        // Once loaded, repeat calls are ignored unless forced.
        if (!update && isUpdate()) {
            return
        }

        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.notificationStat.update {

                // A null result leaves the old list in place and re-checks the login.
                if (it != null) {

                    // Clearing happens only on success, so indices from findBaner refer to the
                    // rebuilt list.
                    listNotification.clear()
                    setUpdate(true)

                    val verCode = getVersionCode(globalClass.context)
                    Log.e("Debug", "verCode " + verCode)

                    // iPhone-only items are skipped; test items are kept only for user 1
                    it.list.forEach {
                        if (it.mobile_notifications_for_id == mobile_notifications_for.foriphone.ordinal ||
                            it.mobile_notifications_for_id == mobile_notifications_for.fortestme.ordinal
                        ) {
                            if (it.mobile_notifications_for_id == mobile_notifications_for.fortestme.ordinal &&
                                globalClass.loginStat.loginKeyJSONautorizacia.user_id == 1
                            ) {
                                listNotification.add(it)
                            }
                        } else {
                            if (it.mobile_notifications_type_id == mobile_notifications_type.newversionapp.ordinal) {
                                // A version notice stops counting as new once the installed build
                                // has reached it: installed 42 against app_version 40 clears
                                // isNew, against app_version 45 it stays new.
                                if (verCode >= it.app_version) {
                                    it.isNew = false
                                }
                            }

                            listNotification.add(it)
                        }
                    }

                    findBaner()

                    Log.e("Debug", "NotificationViewModel Update")
                }
                else {
                    loginViewModel.checkLogin()
                }
                // Loading ends on both success and failure.
                loadingViewModel.setLoad(false)
            }
        }
    }


}
