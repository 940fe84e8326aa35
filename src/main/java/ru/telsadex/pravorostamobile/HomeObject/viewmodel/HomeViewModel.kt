/*
 * Keeps the state for the home screen: the guarded objects, which one is selected, the arming
 * toggles for its sensors, and its event history. All of it lives in Compose snapshot lists and
 * states so the UI redraws when it changes. update, getHistory, protected_ and
 * tglObjectPushMessEnable launch coroutines that call globalClass.homeStat and write the results
 * back in their callbacks, with a loading flag shown around each call. In demo mode, update and
 * getHistory fill in fixed sample data instead, and the two write actions only show an alert.
 * Whenever the selected index or the object list changes, updateListSensorProtection must run so
 * the toggles match the selected object.
 */
package ru.telsadex.pravorostamobile.HomeObject.viewmodel

import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.Global.viewmodel.AlertViewModel
import ru.telsadex.pravorostamobile.Global.viewmodel.LoadingViewModel
import ru.telsadex.pravorostamobile.HomeObject.model.SensorProtection
import ru.telsadex.pravorostamobile.HomeObject.model.json.HomeObjectJSON
import ru.telsadex.pravorostamobile.HomeObject.model.json.HomeObjectSensorJSON
import ru.telsadex.pravorostamobile.HomeObject.model.json.ObjectHistoryJSON
import ru.telsadex.pravorostamobile.Login.viewmodel.LoginViewModel
import ru.telsadex.pravorostamobile.PayAlfabank.model.RateLimiter

/**
 * loginViewModel supplies the demo flag and the checkLogin call that update makes when the server
 * returns no objects.
 */
class HomeViewModel(val globalClass: GlobalClass, val loginViewModel: LoginViewModel): ViewModel()
{
    val loadingViewModel = LoadingViewModel()    // объект ожидания операции
    val alertViewModel = AlertViewModel()        // объект аллерта

    /**
     * The two limiters are separate, so refreshing objects and loading history do not throttle
     * each other. Each is reset where the code needs the next request to go through.
     */
    val rateLimiter = RateLimiter(180)   // запрет частого повтора запроса
    val rateLimiterHistory = RateLimiter(180)

    /**
     * Never empty: init adds a placeholder, Demo adds two objects, and update replaces the
     * contents only when the server returns at least one. Every read indexes it with the selected
     * index, which depends on this.
     */
    val listHomeObject = mutableStateListOf<HomeObjectJSON>()
    /**
     * Index i matches sensor i of the selected object. These are local toggles only, until
     * protected_ sends them as a bit mask.
     */
    val listSensorProtection = mutableStateListOf<SensorProtection>()  // список с состоянием кнопок

    val listHomeObjectHistory = mutableStateListOf<ObjectHistoryJSON>()

    /**
     * Backing Compose state for whether the object picker is shown; it is written only through
     * set_isSelectObj.
     */
    private val isSelectObjState = mutableStateOf(false)
    private var _SetSelectObj:Boolean
        get() = isSelectObjState.value
        set(newval)
        {
            isSelectObjState.value = newval
        }
    val isSelectObj:Boolean get()
    {
        return _SetSelectObj
    }
    /**
     * The picker opens only when there are at least two objects to choose from. For example, with
     * one object, a request for true stores false and shows the "no objects" alert instead.
     */
    fun set_isSelectObj(setval:Boolean)
    {
        _SetSelectObj = if (listHomeObject.size > 1) setval else false    // к показу возможен только при наличии списка
        if (setval && !_SetSelectObj)
            alertViewModel.ShowAlert("Нет объектов", "Если Вы не видите здесь своих объектов - воспользуйтесь разделом Контакты для связи с охранным предприятием")
    }

    /**
     * Index of the selected object in listHomeObject; it starts at 0, which the init placeholder
     * makes valid.
     */
    private val selectObjState = mutableStateOf(0)

    private var _setSelectObj:Int
        get() = selectObjState.value
        set(newval)
        {
            selectObjState.value = newval
        }

    val selectObj:Int get()
    {
        return _setSelectObj
    }

    /**
     * The caller must pass an index within listHomeObject, because updateListSensorProtection
     * reads that element right away. Resetting the history limiter lets the history of the newly
     * chosen object load at once.
     */
    fun set_SelectObj(setval:Int)
    {
        rateLimiterHistory.reset()

        _setSelectObj = setval
        updateListSensorProtection()
    }

    /**
     * The placeholder object keeps index 0 valid before the first update, so building the toggles
     * here does not fail.
     */
    init {
        listHomeObject.add(HomeObjectJSON())
        updateListSensorProtection()
    }

    /**
     * Rebuilds the toggles from each sensor's cprotected flag, in sensor order, for the object at
     * the selected index. Any local edits made with setProtectSensorVal are lost.
     */
    fun updateListSensorProtection() // Обновить список с состоянием кнопок постановки
    {
        listSensorProtection.clear()
        for(i in listHomeObject[_setSelectObj].tsensor.list)
            listSensorProtection.add(SensorProtection(i.cprotected))
    }

    /**
     * The element is replaced with a copy rather than changed in place, so the snapshot list
     * records a write and the UI redraws. sensorIndex must be below the sensor count of the
     * selected object.
     */
    fun setProtectSensorVal(setval:Boolean, sensorIndex:Int)
    {
        listSensorProtection[sensorIndex] = listSensorProtection[sensorIndex].copy(protection = setval)
    }

    /**
     * Builds two fixed objects with eight sensors each. In the first, every sensor is armed; in
     * the second, only sensor 3 is. The selection is kept, and the toggles are rebuilt from the
     * new data.
     */
    fun Demo()
    {
        listHomeObject.clear()

        var d = HomeObjectJSON()
        d.pid = 0
        d.cid = 111
        d.csubid = 0
        d.cobject = "Офис"
        d.caddress = "ул. Ленина 1"
        d.cprotection = true
        d.tsensor.list.clear()
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[0].cnum = 1
        d.tsensor.list[0].ctype = ""
        d.tsensor.list[0].cdescription = "Входная дверь"
        d.tsensor.list[0].cprotected = true
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[1].cnum = 2
        d.tsensor.list[1].ctype = ""
        d.tsensor.list[1].cdescription = "Объемник тамбура"
        d.tsensor.list[1].cprotected = true
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[2].cnum = 3
        d.tsensor.list[2].ctype = ""
        d.tsensor.list[2].cdescription = "Холл"
        d.tsensor.list[2].cprotected = true
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[3].cnum = 4
        d.tsensor.list[3].ctype = ""
        d.tsensor.list[3].cdescription = "Тревожная кнопка"
        d.tsensor.list[3].cprotected = true
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[4].cnum = 5
        d.tsensor.list[4].ctype = ""
        d.tsensor.list[4].cdescription = "Касса"
        d.tsensor.list[4].cprotected = true
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[5].cnum = 6
        d.tsensor.list[5].ctype = ""
        d.tsensor.list[5].cdescription = "Кабинет №1"
        d.tsensor.list[5].cprotected = true
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[6].cnum = 7
        d.tsensor.list[6].ctype = ""
        d.tsensor.list[6].cdescription = "Кабинет №2"
        d.tsensor.list[6].cprotected = true
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[7].cnum = 8
        d.tsensor.list[7].ctype = ""
        d.tsensor.list[7].cdescription = "Кабинет №3"
        d.tsensor.list[7].cprotected = true

        listHomeObject.add(d)

        d = HomeObjectJSON()
        d.pid = 0
        d.cid = 222
        d.csubid = 0
        d.cobject = "Дом"
        d.caddress = "ул. Крала Маркса 2"
        d.cprotection = true
        d.tsensor.list.clear()
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[0].cnum = 1
        d.tsensor.list[0].ctype = ""
        d.tsensor.list[0].cdescription = "Входная дверь"
        d.tsensor.list[0].cprotected = false
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[1].cnum = 2
        d.tsensor.list[1].ctype = ""
        d.tsensor.list[1].cdescription = "Объемник тамбура"
        d.tsensor.list[1].cprotected = false
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[2].cnum = 3
        d.tsensor.list[2].ctype = ""
        d.tsensor.list[2].cdescription = "Котельная"
        d.tsensor.list[2].cprotected = true
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[3].cnum = 4
        d.tsensor.list[3].ctype = ""
        d.tsensor.list[3].cdescription = "Объемгник коридора"
        d.tsensor.list[3].cprotected = false
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[4].cnum = 5
        d.tsensor.list[4].ctype = ""
        d.tsensor.list[4].cdescription = "Гостинная"
        d.tsensor.list[4].cprotected = false
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[5].cnum = 6
        d.tsensor.list[5].ctype = ""
        d.tsensor.list[5].cdescription = "Спальня 1"
        d.tsensor.list[5].cprotected = false
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[6].cnum = 7
        d.tsensor.list[6].ctype = ""
        d.tsensor.list[6].cdescription = "Спальня 2"
        d.tsensor.list[6].cprotected = false
        d.tsensor.list.add(HomeObjectSensorJSON())
        d.tsensor.list[7].cnum = 8
        d.tsensor.list[7].ctype = ""
        d.tsensor.list[7].cdescription = "Детская"
        d.tsensor.list[7].cprotected = false

        listHomeObject.add(d)
        updateListSensorProtection()
    }

    /**
     * Demo mode skips both the server and the rate limiter. Otherwise, the coroutine is launched
     * only inside rateLimiter.run, so the limiter decides whether a refresh happens at all.
     */
    fun update()
    {
        if (loginViewModel.isDemo)
        {
            Demo()
            return
        }

        rateLimiter.run {
            viewModelScope.launch {

                loadingViewModel.setLoad(true)   // показать загрузку

                globalClass.homeStat.getHomeObject(){   // получить данные
                        // передать все данные по объекту
                    if (it.list.size > 0) {
                        listHomeObject.clear()
                        for(i in it.list) listHomeObject.add(i)
                        // A list shorter than the selection starts again at its first object.
                        if (_setSelectObj >= listHomeObject.size) _setSelectObj = 0
                        updateListSensorProtection()
                    }
                    else loginViewModel.checkLogin()

                    // The loading indicator is hidden on both branches, whether the list was
                    // replaced or the login check ran.
                    loadingViewModel.setLoad(false)   // скрыть загрузку
                }
            }
        }
    }

    /**
     * Sends the arming state of every sensor of the selected object as one request.
     */
    fun protected_()
    {
        if (loginViewModel.isDemo)
        {
            alertViewModel.ShowAlert("Демо режим", "Недоступно в Демо Режиме")
            return
        }

        viewModelScope.launch {
            val object_pid = listHomeObject[_setSelectObj].pid

            // Bit i of the mask is set when toggle i is on. For example, toggles [on, off, on]
            // give 1 or 4 = 5, sent with a count of 3. Kotlin's shl uses only the low five bits of
            // its shift count, so index 32 would set bit 0 again.
            val sensor_cnt = listSensorProtection.size
            var sensor_protect = 0
            listSensorProtection.forEachIndexed { id, it ->
                if (it.protection) sensor_protect = sensor_protect or (1 shl id)
            }

            Log.d("Debug", "object_pid: $object_pid, sensor_cnt: $sensor_cnt, sensor_protect:  $sensor_protect")
            // A mask of 0, with every toggle off, is never sent; the user gets an error alert
            // instead.
            if (sensor_protect>0)
            {
                loadingViewModel.setLoad(true)

                globalClass.homeStat.setProtection(
                    object_pid,
                    sensor_cnt,
                    sensor_protect
                ){    // transfer
                    // The callback ignores the first value. The title and message shown come from
                    // homeStat.
                    _,title,mess ->
                    loadingViewModel.setLoad(false)
                    alertViewModel.ShowAlert(title, mess)
                }
            }
            else alertViewModel.ShowAlert("Ошибка", "Невозможно удаленно снять объект с охраны")
        }
    }

    /**
     * Six fixed entries; demo mode loads them without the history rate limiter.
     */
    fun DemoHistory()
    {
        listHomeObjectHistory.clear()
        var n = ObjectHistoryJSON()
        n.ctime = "2023-12-27 10:04:15"
        n.ctext = "Авторизация пользователя 1"
        listHomeObjectHistory.add(n)

        n = ObjectHistoryJSON()
        n.ctime = "2023-12-27 10:05:10"
        n.ctext = "Снятие _ _ _ 4 _ _ _ _ пользователь 1"
        listHomeObjectHistory.add(n)

        n = ObjectHistoryJSON()
        n.ctime = "2023-12-27 14:22:08"
        n.ctext = "Авторизация пользователя 2"
        listHomeObjectHistory.add(n)

        n = ObjectHistoryJSON()
        n.ctime = "2023-12-27 14:23:11"
        n.ctext = "Постановка 1 2 3 4 5 6 7 8 пользователь 2"
        listHomeObjectHistory.add(n)

        n = ObjectHistoryJSON()
        n.ctime = "2023-12-27 18:42:44"
        n.ctext = "Пропажа 220в"
        listHomeObjectHistory.add(n)

        n = ObjectHistoryJSON()
        n.ctime = "2023-12-27 19:12:56"
        n.ctext = "Восстановление 220в"
        listHomeObjectHistory.add(n)
    }

    /**
     * Loads history for the object selected when the coroutine runs. The whole list is replaced,
     * so entries from the previously selected object do not remain.
     */
    fun getHistory()
    {
        if (loginViewModel.isDemo)
        {
            DemoHistory()
            return
        }

        // After a selection change, set_SelectObj has already reset this limiter, so the first
        // load for a new object is not blocked.
        rateLimiterHistory.run {
            viewModelScope.launch {

                loadingViewModel.setLoad(true)

                globalClass.homeStat.getHistory(
                    listHomeObject[_setSelectObj].pid
                ){    // transfer

                    listHomeObjectHistory.clear()
                    for(i in it.list) listHomeObjectHistory.add(i)

                    loadingViewModel.setLoad(false)   // скрыть загрузку
                }
            }
        }
    }

    fun tglObjectPushMessEnable()
    {
        if (loginViewModel.isDemo)
        {
            alertViewModel.ShowAlert("Демо режим", "Недоступно в Демо Режиме")
            return
        }
        // The object id and the flipped push flag are read before the launch, so the request uses
        // the selection as it was at the moment of the tap.
        val object_pid = listHomeObject[_setSelectObj].pid
        val set_push_enable = !listHomeObject[_setSelectObj].is_push_mess

        viewModelScope.launch {

            loadingViewModel.setLoad(true)

            globalClass.homeStat.updateObjectPushMessEnable(
                object_pid,
                set_push_enable
            ){    // transfer
                    success, mess ->
                if (success)
                {
                    // The limiter is reset before update, so the refresh after a successful change
                    // is not throttled. That refresh is what makes the object's push flag show the
                    // new value.
                    rateLimiter.reset()
                    update()
                    alertViewModel.ShowAlert("Успех", mess)
                }
                else
                    alertViewModel.ShowAlert("Ошибка", mess)

                loadingViewModel.setLoad(false)
            }
        }
    }

}
