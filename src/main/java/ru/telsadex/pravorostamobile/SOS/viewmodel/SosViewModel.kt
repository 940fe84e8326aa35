/*
 * Holds the state and actions behind the SOS screen: protection status, tariff and free-click
 * counts, contract balance, SOS photos, and the binary packets sent to the SOS socket server.
 * Compose-observable fields are filled from three sources: the cached keychain stat, replies from
 * `globalClass.sosStat` callbacks, and the order list of `PayAlfabankViewModel`. Socket replies
 * arrive through the `SPASSrxDelegate` callbacks and drive registration, activation and patrol
 * alerts. `TimerClick` and `BttPressTimer` expect to be called repeatedly from outside; each call
 * advances one tick of the connection test, the alarm lifetime and the press countdown. In demo
 * mode most actions return early or show a "not available" alert, and `checkDogovorSOSbalance`
 * fills in fixed demo values.
 */
package ru.telsadex.pravorostamobile.SOS.viewmodel

import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.google.android.gms.maps.model.LatLng

import kotlinx.coroutines.launch

import ru.telsadex.pravorostamobile.Global.func.doubleToByteArr
import ru.telsadex.pravorostamobile.Global.func.horizontalAccuracyAsByte
import ru.telsadex.pravorostamobile.Global.func.length
import ru.telsadex.pravorostamobile.Global.func.phoneWithOutP7
import ru.telsadex.pravorostamobile.Global.func.toBase64
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.Global.viewmodel.AlertViewModel
import ru.telsadex.pravorostamobile.Global.viewmodel.LoadingViewModel
import ru.telsadex.pravorostamobile.Login.model.json.FileNameJSON
import ru.telsadex.pravorostamobile.Login.model.json.FileNameJSON_list
import ru.telsadex.pravorostamobile.Login.viewmodel.LoginViewModel
import ru.telsadex.pravorostamobile.PayAlfabank.viewmodel.PayAlfabankViewModel
import ru.telsadex.pravorostamobile.SOS.model.SOSActionLauncher
import ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS.MySocketSender
import ru.telsadex.pravorostamobile.SOS.model.SOS_SPASS.SPASSrxDelegate
import ru.telsadex.pravorostamobile.SOS.model.json.KeychaineSosStatJSON
import ru.telsadex.pravorostamobile.SOS.model.json.SosKeyTarifClickJSON
import ru.telsadex.pravorostamobile.SOS.model.location.LocationService
import ru.telsadex.pravorostamobile.SOS.model.location.SOSLastKnownLocation
import ru.telsadex.pravorostamobile.User.viewmodel.UserViewModel

/**
 * Builds every socket command as a byte array whose first byte is the command code, followed by
 * key bytes. Commands are sent through the shared `MySocketSender.INSTANCE`, and the same sender
 * delivers the replies back here.
 */
class SosViewModel(val globalClass: GlobalClass,
                   val loginViewModel: LoginViewModel,
                   val userViewModel: UserViewModel,
                   val payViewModel:PayAlfabankViewModel) : ViewModel(),SPASSrxDelegate {
    /**
     * `loadingViewModel` drives the busy indicator, `alertViewModel` shows modal alerts, and
     * `popup` is a separate channel for the payment popups that `checkDogovorSOSbalance` shows and
     * hides.
     */
    val loadingViewModel= LoadingViewModel()
    val alertViewModel= AlertViewModel()
    val popup= AlertViewModel()
    val sosLastKnownLocation= SOSLastKnownLocation(globalClass.context)

    fun editSelectedLocation(newval:LatLng?){
        selectedLocation=newval
    }
    fun editIsActiveIn1c(v:Boolean){
        isActiveIn1c=v
    }
    fun editStrDisplayState(v:String){
        strDisplayStat=v
    }
    fun editDogovorBalance(v:String){
        strDogovorBalance=v
    }
    fun edit_cnt_free_click(v:Int){
        cnt_free_click=v
    }
    /**
     * Only `editSelectedLocation` changes this value; nothing else in this class reads or writes
     * it.
     */
    var selectedLocation by mutableStateOf<LatLng?>(null)
        private set

    var isUpdate by mutableStateOf(false)
        internal set
    var isUpdateSosPhoto by mutableStateOf(false)
        internal set
    val listFileSosImg = mutableStateListOf<FileNameJSON>()
    /**
     * Plain field, not observable state; it only guards `updateListFileSos` against overlapping
     * requests.
     */
    private var isUpdateListFileSosRequestRunning = false

    /**
     * The JVM name is renamed so the property getter does not clash with the
     * `isActiveInSPASSserv()` function below, which has the same JVM signature. `isActiveIn1c`,
     * `isWizardDogovor` and `isBttPress` use the same pattern.
     */
    @get:JvmName("isActiveInSPASSservState")
    var isActiveInSPASSserv by mutableStateOf(false) // СОС в работе
        private set
    fun isActiveInSPASSserv() = isActiveInSPASSserv

    @get:JvmName("isActiveIn1cState")
    var isActiveIn1c by mutableStateOf(false) // Доступен выезд
        private set
    fun isActiveIn1c() = isActiveIn1c
    /**
     * Set by server reply 0x03 and cleared by reply 0x00. Inside `checkDogovorSOSbalance` it
     * decides whether the screen shows "waiting for activation" or "no connection".
     */
    var isWaiteActivateSOS by mutableStateOf(false) // ждем активации
        private set
    /**
     * Set only by `checkDogovorSOSbalance` once the contract is active in 1c and the server is
     * waiting. While it is set, a later 0x03 reply triggers `ActivateSOS`.
     */
    var isAvailableActivateSOS by mutableStateOf(false) // ждем активации
        private set
    var isTimerTestConnect by mutableStateOf(false)
        private set
    /**
     * Counts down by one per `TimerClick` while `isTimerTestConnect` is set. `TestConnect` and
     * `autoTestConnect` load it with 10, or with 80 during the contract wizard.
     */
    var cntTestConnect by mutableStateOf<Int>(0)
        private set
    /**
     * Distinguishes a user-started `TestConnect`, which reports success or failure in an alert,
     * from the silent `autoTestConnect`.
     */
    var isShowAlertTestConnect by mutableStateOf<Boolean>(false)
        private set
    @get:JvmName("isWizardDogovorState")
    var isWizardDogovor by mutableStateOf<Boolean>(false)
        private set
    fun isWizardDogovor() = isWizardDogovor
    @get:JvmName("isBttPressState")
    var isBttPress by mutableStateOf<Boolean>(false)
        private set
    fun isBttPress(newval:Boolean){isBttPress=newval}
    fun isBttPress() = isBttPress
    /**
     * Press-and-hold countdown used by `BttPressTimer`. It starts at 3 and is not reset there, so
     * callers re-arm it through `bttPressCnt(Int)`.
     */
    var bttPressCnt by mutableStateOf(3)
        private set
    fun bttPressCnt(newval:Int){bttPressCnt=newval}
    var isAlarm by mutableStateOf(false)
        private set
    /**
     * Counts `TimerClick` ticks since `SOS()`. Location tracking stops once the count passes 1800.
     */
    var AlarmTimerCount by mutableStateOf(0)
        private set
    /**
     * Set only when the tariff reply carries a non-empty key. `checkDogovorSOSbalance` matches it
     * against order GUIDs to find the SOS contract.
     */
    var SOS_DOGOVOR_GUID_1c_STR by mutableStateOf("")
        private set
    var soskey_and_tarif_and_clickJSON by  mutableStateOf(SosKeyTarifClickJSON())
        private set
        var pay_over_click by mutableStateOf("")
        private set
    var cnt_free_click by mutableStateOf(0)
        private set
    var strDisplayStat by mutableStateOf("")
        private set
    var strDogovorBalance by mutableStateOf("0р.")
        private set
    var howItWorksHtml by mutableStateOf("")
        internal set
    var isHowItWorksLoaded by mutableStateOf(false)
        internal set

    init {
        // Assigning the delegate replaces any earlier one, so socket callbacks reach only the most
        // recently constructed instance.
        MySocketSender.INSTANCE.delegate=this
    }

    /**
     * Skips the request when the HTML is already loaded and non-blank, unless `forceReload` is
     * true. On failure the cached HTML is kept, and an alert appears only when the message is
     * non-empty.
     */
    fun loadHowItWorks(forceReload: Boolean = false) {
        if (!forceReload && isHowItWorksLoaded && howItWorksHtml.isNotBlank()) return
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.sosStat.getHowItWorksHtml { status, html, mess ->
                loadingViewModel.setLoad(false)
                if (status) {
                    howItWorksHtml = html
                    isHowItWorksLoaded = true
                } else {
                    if (mess.isNotEmpty()) alertViewModel.ShowAlert("Ошибка", mess)
                }
            }
        }
    }


    /**
     * Builds the "pay the tariff" popup text. When `is_first_pay` is true the minimum shown is
     * `pay_min_for_start`; otherwise it is `pay_first_min`.
     */
    fun ShowPopUp_NOPAY(){
        var strMessage="Ваш тарифный план \""+soskey_and_tarif_and_clickJSON.tarif_info.name+"\" "
        strMessage+="для активации на счету должно быть от "
        if(soskey_and_tarif_and_clickJSON.tarif_info.is_first_pay){
            strMessage+= "${soskey_and_tarif_and_clickJSON.tarif_info.pay_min_for_start}р. "
        }else{
            strMessage+= "${soskey_and_tarif_and_clickJSON.tarif_info.pay_first_min}р. "
        }

        popup.PopUp("Оплатите тариф", strMessage)
    }
    /**
     * Shows the tariff alert only for a real login that is not in the contract wizard. Otherwise
     * the call does nothing.
     */
    fun ShowTarif(){
        if(loginViewModel.isDemo==false){
            if(isWizardDogovor==false){
                val strTitle="Ваш тариф \""+soskey_and_tarif_and_clickJSON.tarif_info.name+"\""
                var strMessage="Включено "+ soskey_and_tarif_and_clickJSON.tarif_info.limit_click_in_month+" нажатий в месяц. "
                strMessage+=soskey_and_tarif_and_clickJSON.tarif_info.description
                alertViewModel.ShowAlert(strTitle,strMessage)
            }
        }
    }
    /**
     * The over-limit price is inserted as the raw `pay_over_click` string from the tariff data.
     */
    fun ShowPopUp_PAYOWERCLICK(){
        var strMessage="Вы использовали все бесплатные нажатия в этом месяце. "
        strMessage+="Ваш тарифный план \""+soskey_and_tarif_and_clickJSON.tarif_info.name+"\". "
        strMessage+="За следующее нажатие с Вас будет списана сумма \""+soskey_and_tarif_and_clickJSON.tarif_info.pay_over_click+"\"р. "
        strMessage+="убедитесь что на счету достаточно средств. "

        popup.PopUp("Внимание!", strMessage)
    }
    /**
     * `LocationService` receives the start request as an intent action string. Demo mode never
     * starts the service.
     */
    fun StartLocationService(){

        if (loginViewModel.isDemo) {return;}

        val intent = Intent(globalClass.context, LocationService::class.java).apply {
            this.action = "ACTION_START"
        }
        globalClass.context.startService(intent)

    }
    /**
     * Stopping goes through `startService` as well, with the "ACTION_STOP" action. Unlike start,
     * it is not skipped in demo mode.
     */
    fun StopLocationService(){
        val intent = Intent(globalClass.context, LocationService::class.java).apply {
            this.action = "ACTION_STOP"
        }
        globalClass.context.startService(intent)
    }

    /**
     * Applies the cached keychain stat first, so the screen shows the last known values while
     * `sosStat.update()` and the tariff request run. Demo mode only refreshes payments and marks
     * the model as updated.
     */
    fun update(){

        if (loginViewModel.isDemo) {
            payViewModel.update()
            isUpdate=true
            return;
        }
        val KeychaineSosStatJSON = globalClass.sosStat.keychaineGetSosStat()
        strDisplayStat=KeychaineSosStatJSON.strDisplayStat

        cnt_free_click=KeychaineSosStatJSON.cnt_free_click

        strDogovorBalance=KeychaineSosStatJSON.strDogovorBalance

        isActiveIn1c=KeychaineSosStatJSON.isActiveIn1c

        loadingViewModel.setLoad(true)
        globalClass.sosStat.update()

        this.getSosKeyTarifClickSite()
    }
    /**
     * Writes back the same four fields that `update()` reads, so the next launch starts from the
     * last computed state. It is called at the end of a successful contract match in
     * `checkDogovorSOSbalance`.
     */
    fun keychaineSet(){

        if (loginViewModel.isDemo) {return;}

        var json = KeychaineSosStatJSON()

        json.strDisplayStat=strDisplayStat

        json.cnt_free_click=cnt_free_click

        json.strDogovorBalance=strDogovorBalance

        json.isActiveIn1c=isActiveIn1c

        globalClass.sosStat.keychaineUpdateSosStat(json)

    }
    /**
     * The running flag is cleared in the callback's `finally` block, or in the `catch` block if
     * the call itself throws. Until then, repeated calls from `TimerClick` are ignored.
     */
    fun updateListFileSos(){
        if (loginViewModel.isDemo) {return;}
        if (isUpdateListFileSosRequestRunning) return

        isUpdateListFileSosRequestRunning=true

        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            try {
                globalClass.sosStat.updateListFileSos({list: FileNameJSON_list ->
                    try {
                        // The observable list is replaced with the server list item by item, so an
                        // empty reply clears it.
                        listFileSosImg.clear()
                        for (item in list.list) {
                            listFileSosImg.add(item)
                        }
                        // `isUpdateSosPhoto` makes the "no photo" alert appear at most once. It
                        // also stops `TimerClick` from requesting the list again after the first
                        // reply.
                        if (!isUpdateSosPhoto) {
                            isUpdateSosPhoto = true
                            if (list.list.size == 0) {
                                alertViewModel.ShowAlert(
                                    "Нет фото",
                                    "Пожалуйста отправьте свои фото для того чтобы мы могли Вас узнать. Это можно сделать в меню Фото SOS."
                                )
                            }
                        }
                    } finally {
                        loadingViewModel.setLoad(false)
                        isUpdateListFileSosRequestRunning = false
                    }
                })
            } catch (e: Exception) {
                loadingViewModel.setLoad(false)
                isUpdateListFileSosRequestRunning = false
            }
        }
    }
    /**
     * On a successful delete the photo list is reloaded. The loading indicator is cleared whatever
     * the status.
     */
    fun deleteSosPhoto(filename: String) {

        if (loginViewModel.isDemo) {
            alertViewModel.ShowAlert("Демо режим", "Недоступно в Демо Режиме")
            return
        }

        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.sosStat.deleteSosPhoto(filename, { status ->
                if (status) {
                    updateListFileSos()
                }
                loadingViewModel.setLoad(false)
            })
        }
    }

    fun uploadSosPhoto(imgUri: Uri?) {
        if (loginViewModel.isDemo) { alertViewModel.ShowAlert("Демо режим", "Недоступно в Демо Режиме");return; }
        if (imgUri == null) {return}
        // Files of 10,000,000 bytes or more, as reported by the `length` extension, are rejected
        // with an alert. Smaller files are read fully into memory and sent Base64-encoded.
        if (imgUri.length(globalClass.context)<10000000) {
            val inputStream = globalClass.context.contentResolver.openInputStream(imgUri)
            if (inputStream != null) {
                val imageBytes = inputStream.readBytes()
                inputStream.close()
                if (imageBytes != null) {
                    val strEnc=imageBytes.toBase64()
                    viewModelScope.launch {
                        loadingViewModel.setLoad(true)
                        globalClass.sosStat.uploadSosPhoto(strEnc,  {status, path ->
                            if(status){
                                updateListFileSos()
                            }
                            loadingViewModel.setLoad(false)
                        })
                    }
                }
            }
        }else{
            alertViewModel.ShowAlert("Ошибка","Файл слишком большой")
        }
    }
    /**
     * Sends command 0x02: one command byte, then the key bytes from index 1. The array leaves
     * eight bytes after the command.
     */
    fun GET_REG(){
        Log.e("Debug","GET_REG")
        if (loginViewModel.isDemo) {
            isActiveInSPASSserv=true;
            return;
        }
        // While registered or in the wizard, each status query re-arms the silent countdown. A
        // 0x00 reply cancels it; if none arrives, `TimerClick` marks the connection lost. When a
        // user test is already showing its alert, its countdown is left untouched.
        if(isActiveInSPASSserv || isWizardDogovor){
            if(isShowAlertTestConnect==false){autoTestConnect()}
        }
        var datortx: UByteArray?=null
        var cnt=0
        datortx = ubyteArrayOf(0x02u,0u,0u,0u,0u,0u,0u,0u,0u)
        val sos_ID_KEY_UI8ARR=globalClass.sosStat.SOS_ID_KEY_UI8ARR
        MySocketSender.INSTANCE.update_uuid8(sos_ID_KEY_UI8ARR)
        for (keyByte in sos_ID_KEY_UI8ARR) {
            datortx[cnt + 1]=keyByte
            cnt++
        }
        MySocketSender.INSTANCE.sendAs02Data(datortx)
    }
    /**
     * Sends command 0x04 in a 31-byte array: the command at index 0, key bytes from index 1, and
     * the phone's bytes from index 21.
     */
    fun REG(phone: String){
        if (loginViewModel.isDemo) {return;}
        Log.e("Debug","REG")
        var phones=phone
        // Keeps only the last 10 characters; for example "71234567890" becomes "1234567890", which
        // fills indices 21 to 30 exactly.
        while (phones.length>10){
            phones=phones.drop(1)
        }
        if (loginViewModel.isDemo) { return;}
        var datortx: UByteArray?=null
        var cnt=0
        datortx = ubyteArrayOf(0x04u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u,0u)
        val sos_ID_KEY_UI8ARR=globalClass.sosStat.SOS_ID_KEY_UI8ARR
        MySocketSender.INSTANCE.update_uuid8(sos_ID_KEY_UI8ARR)
        for (keyByte in sos_ID_KEY_UI8ARR) {
            datortx[cnt + 1] = keyByte
            cnt++
        }
        cnt=0
        var phones_bytes=phones.toByteArray()
        for (phoneByte in phones_bytes) {
            datortx[cnt + 21] = phoneByte.toUByte()
            cnt++
        }
        MySocketSender.INSTANCE.sendAs02Data(datortx)

    }
    /**
     * Arms the alarm lifetime counter read by `TimerClick` and hands the actual call to
     * `SOSActionLauncher`. This method sends no packet itself.
     */
    fun SOS(){
        if (loginViewModel.isDemo) { alertViewModel.ShowAlert("Демо режим", "Вызов экипажа Группы Быстрого Реагирования не доступен в Демо режиме");return; }
        isAlarm=true
        AlarmTimerCount=0
        SOSActionLauncher.launch(globalClass.context)
    }
    /**
     * Builds the 29-byte 0x05 packet. Index 0 holds the command, 1–8 the first eight key bytes,
     * 9–16 the latitude bytes, 17–24 the longitude bytes, and 25–28 the first four accuracy bytes.
     */
    fun SOS(location_arg: Location?) {
        if (loginViewModel.isDemo) {return;}

        System.out.print("SOS\n")
        var cnt=0
        // Bytes after the key area are preset in the literal. When `location_arg` is null they are
        // sent exactly as written here.
        var datortx = ubyteArrayOf(0x05u,0u,0u,0u,0u,0u,0u,0u,0u,0x40u,0x4Au,0xB5u,0x98u,0xF3u,0x81u,0x6Cu,0x7Cu,0x40u,0x4Du,0x7Bu,0x20u,0x20u,0x30u,0xF7u,0xF0u,0u,0u,0x6u,0x96u)
        val sos_ID_KEY_UI8ARR=globalClass.sosStat.SOS_ID_KEY_UI8ARR
        MySocketSender.INSTANCE.update_uuid8(sos_ID_KEY_UI8ARR)
        cnt=0
        for (keyByte in sos_ID_KEY_UI8ARR) {
            if(cnt<8){
                datortx[cnt+1]=keyByte
            }
            cnt++
        }

        location_arg?.let {
            val BLat=doubleToByteArr(it.latitude)
            cnt=0;
            for (latByte in BLat) {
                if(cnt<8){
                    datortx[cnt+9]=latByte.toUByte()
                }
                cnt++
            }
            val BLon=doubleToByteArr(it.longitude)
            cnt=0;
            for (lonByte in BLon) {
                if(cnt<8){
                    datortx[cnt+17]=lonByte.toUByte()
                }
                cnt++
            }
            // Accuracy is truncated to whole metres before conversion; for example 12.7f becomes
            // 12.
            val dist_m=horizontalAccuracyAsByte(it.accuracy.toInt())
            cnt=0
            for (distByte in dist_m) {
                if(cnt<4){
                    datortx[cnt+25]=distByte.toUByte()
                }
                cnt++
            }
        }
        MySocketSender.INSTANCE.sendAs02Data(datortx)

    }

    /**
     * Uses the same 29-byte layout and preset bytes as `SOS(Location?)`, but with command byte
     * 0x06. It is reached from the socket sender through `handleSOSRect`.
     */
    fun SOS_RECT(location_arg: Location?){
        if (loginViewModel.isDemo) {return;}
        var cnt=0
        var datortx = ubyteArrayOf(0x06u,0u,0u,0u,0u,0u,0u,0u,0u,0x40u,0x4Au,0xB5u,0x98u,0xF3u,0x81u,0x6Cu,0x7Cu,0x40u,0x4Du,0x7Bu,0x20u,0x20u,0x30u,0xF7u,0xF0u,0u,0u,0x6u,0x96u)
        val sos_ID_KEY_UI8ARR=globalClass.sosStat.SOS_ID_KEY_UI8ARR
        MySocketSender.INSTANCE.update_uuid8(sos_ID_KEY_UI8ARR)
        cnt=0
        for (keyByte in sos_ID_KEY_UI8ARR) {
            if(cnt<8){ datortx[cnt+1]=keyByte }
            cnt++
        }

        location_arg?.let {
            Log.d("Debug","${location_arg.latitude} ${location_arg.longitude} ${location_arg.accuracy}" )
            val BLat=doubleToByteArr(it.latitude)
            cnt=0;
            for (latByte in BLat) {
                if(cnt<8){
                    datortx[cnt+9]=latByte.toUByte()
                }
                cnt++
            }
            val BLon=doubleToByteArr(it.longitude)
            cnt=0;
            for (lonByte in BLon) {
                if(cnt<8){
                    datortx[cnt+17]=lonByte.toUByte()
                }
                cnt++
            }
            val dist_m=horizontalAccuracyAsByte(it.accuracy.toInt())
            cnt=0
            for (distByte in dist_m) {
                if(cnt<4){
                    datortx[cnt+25]=distByte.toUByte()
                }
                cnt++
            }
        }
        MySocketSender.INSTANCE.sendAs02Data(datortx)

    }

    override fun SPASSsocketConnect() {
        Log.d("Debug","Установленно соединение с сервером SOS")
    }
    /**
     * Each received array is dispatched on its first byte only. The remaining bytes are not read,
     * and several replies in one batch are handled in order.
     */
    override fun SPASSReceiveMessage(arrNsData : List<ByteArray>) {

        Log.d("Debug","#####################")
        Log.d("Debug","SPASSReceiveMessage")
        for(rs_nsdata in  arrNsData) {
            when (rs_nsdata[0]) {
                // Reply 0x00 means registered. It also completes a pending connection test, and
                // only a user-started test gets the success alert.
                0x00.toByte() -> {
                    Log.e("Debug", "Registration Ok Run")
                    isActiveInSPASSserv=true
                    isWaiteActivateSOS=false
                    if(isTimerTestConnect){
                        isTimerTestConnect=false
                        cntTestConnect=0
                        if(isShowAlertTestConnect){
                            isShowAlertTestConnect=false
                            alertViewModel.ShowAlert("Под защитой!","Соединение с сервером проверено!")
                        }
                    }
                }
                // Reply 0x01 means not registered. Registration is sent only when the stored
                // phone, after `phoneWithOutP7`, is non-empty and verified; otherwise the case is
                // only logged.
                0x01.toByte() -> {
                    isActiveInSPASSserv=false
                    Log.e("Debug", "NotReg")
                    val phone_p10= phoneWithOutP7(userViewModel.phone)
                    if (phone_p10.length > 0) {
                        if (userViewModel.isPhoneVerified) {
                            Log.e("Debug", "Reg With Phone $phone_p10\n")
                            REG(phone_p10)
                        } else {
                            Log.e("Debug", "Подтвердите номер телефона $phone_p10\n")
                        }
                    } else {
                        Log.e("Debug", "Укажите номер телефона $phone_p10\n")
                    }
                }
                // Reply 0x03 means the server waits for activation. `ActivateSOS` is called only
                // after `checkDogovorSOSbalance` has confirmed an active contract; otherwise the
                // wait state is just recorded for the display.
                0x03.toByte() -> {
                    isActiveInSPASSserv=false
                    isWaiteActivateSOS=true
                    Log.e("Debug", "Waite Reg")
                    if(isAvailableActivateSOS){
                        ActivateSOS()
                    }
                }
                // Reply 0x07 reports a dispatched patrol. `regSosClickSite` records the click and
                // refreshes the free-click counts.
                0x07.toByte() -> {
                    Log.e("Debug", "ShowPatrol")
                    regSosClickSite()
                    alertViewModel.ShowAlert("Внимание!", "Отправлен экипаж Группы Быстрого Реагирования")
                }
                0x0A.toByte() -> {
                    System.out.print("ShowBonus\n")
                }
                0x0B.toByte() -> {
                    System.out.print("HideBonus\n")
                }
                else -> {
                    Log.e("Debug", "!!!Uncknow Rs "+rs_nsdata[0]+"\n")
                }
            }
        }
    }
    override fun handleSOSRect( current: Location) {this.SOS_RECT(current)}
    override fun SPASSsocketError() {
    }
    /**
     * A non-null result marks the model updated and applies the tariff data. A null result is
     * treated as a lost session, and the login is re-checked.
     */
    fun getSosKeyTarifClickSite() {
        if (loginViewModel.isDemo) { return; }

        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.sosStat.getSosKeyTarifClickSite({sosKeyTarifClickJSON->
                loadingViewModel.setLoad(false)
                if (sosKeyTarifClickJSON != null) {
                    isUpdate=true
                    Log.e("Debug", "!!!SOS isUpdate!!!")
                    Log.d("Debug","updateSosKeyTarifClickJSON1")
                    updateSosKeyTarifClickJSON(sosKeyTarifClickJSON)
                } else {
                    loginViewModel.checkLogin()
                }
            })
        }
    }
    /**
     * Tariff ids of zero or below are rejected before any request. After a successful change, the
     * tariff and click data are fetched again.
     */
    fun changeTarif(tarif: Int) {
        if (loginViewModel.isDemo) { alertViewModel.ShowAlert("Демо режим", "Недоступно в Демо Режиме");return; }
        if(tarif<=0 ){
            alertViewModel.ShowAlert("Ошибка", "Выберите тарифный план");
            return;
        }
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.sosStat.changeTarif(tarif, {status, mess ->
                loadingViewModel.setLoad(false)
                if (status) {
                    alertViewModel.ShowAlert("Успех", mess)
                    getSosKeyTarifClickSite()
                } else {
                    alertViewModel.ShowAlert("Ошибка", mess)
                }
            })
        }
    }
    fun regSosClickSite() {
        if (loginViewModel.isDemo) { return; }
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.sosStat.regSosClickSite({sosKeyTarifClickJSON: SosKeyTarifClickJSON? ->
                loadingViewModel.setLoad(false)
                if (sosKeyTarifClickJSON != null) {
                    Log.d("Debug","updateSosKeyTarifClickJSON2")
                    updateSosKeyTarifClickJSON(sosKeyTarifClickJSON)
                }
            })
        }
    }
    /**
     * Free clicks equal the monthly limit minus used clicks, floored at 0. For example, limit 5
     * with 7 used gives 0, and limit 10 with 3 used gives 7. When `limit_click_in_year` equals 1,
     * the count is forced to 1.
     */
    fun updateSosKeyTarifClickJSON(sosKeyTarifClickJSON: SosKeyTarifClickJSON){
        soskey_and_tarif_and_clickJSON =sosKeyTarifClickJSON

        var cnt=sosKeyTarifClickJSON.tarif_info.limit_click_in_month-sosKeyTarifClickJSON.click.count
        if(cnt<0){cnt=0}
        pay_over_click=sosKeyTarifClickJSON.tarif_info.pay_over_click
        if(sosKeyTarifClickJSON.tarif_info.limit_click_in_year==1){ cnt=1}
        cnt_free_click=cnt
        if(sosKeyTarifClickJSON.key.key.length>0){
            SOS_DOGOVOR_GUID_1c_STR=sosKeyTarifClickJSON.key.guid_1c_dogovor
        }
        Log.d("Debug","!!!!payViewModel.update()")
        // Refreshes payments so `checkDogovorSOSbalance` can match the contract GUID set above.
        payViewModel.update()
    }
    /**
     * Ignored during the contract wizard. It sets the alert flag before `GET_REG`, so `GET_REG`
     * does not overwrite this countdown with a silent one.
     */
    fun TestConnect(){
        if (loginViewModel.isDemo) {return;}
        if(isWizardDogovor){return}
        isShowAlertTestConnect=true
        isTimerTestConnect=true
        cntTestConnect=10
        GET_REG()
    }
    fun autoTestConnect(){
        if (loginViewModel.isDemo) {return;}
        isShowAlertTestConnect=false
        isTimerTestConnect=true
        cntTestConnect=10
        if(isWizardDogovor){cntTestConnect=80}
    }
    /**
     * Each call while the button is held lowers the counter by one. When it reaches 0, the device
     * vibrates for 200 ms and `SOS()` runs once.
     */
    fun BttPressTimer(){
        if(isBttPress){
            if(bttPressCnt>0){
                bttPressCnt--
                System.out.print("bttPressCnt "+bttPressCnt)
                if(bttPressCnt==0){
                    isBttPress=false
                    val vibrator = globalClass.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator // Получаем вибратор
                    vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)) // Вибрация на 200 мс
                    SOS()
                }
            }
        }
    }
    /**
     * The connection countdown runs for 10 calls after arming. On the next call, with the count at
     * 0, the connection is marked lost and only a user test shows the alert.
     */
    fun TimerClick(){
        if(isTimerTestConnect){
            if(cntTestConnect>0){cntTestConnect--} else{
                isTimerTestConnect=false
                isActiveInSPASSserv=false
                if(isShowAlertTestConnect){
                    isShowAlertTestConnect=false
                    alertViewModel.ShowAlert("Ошибка подключения!","Отсутсвует соединение с сервером! Проверьте подключение к сети Internet!")
                }
            }
        }
        // While unregistered and not waiting on a countdown, every tick sends another status
        // query.
        if(isActiveInSPASSserv==false && isTimerTestConnect==false){
            GET_REG()
        }
        if(isAlarm){
            AlarmTimerCount++
            if(AlarmTimerCount>1800){
                isAlarm=false
                Log.e("Debug", "Отслеживание местоположение прекращено")
                alertViewModel.ShowAlert("Внимание!", "Отслеживание местоположение прекращено")
                this.StopLocationService()
            }
        }
        this.checkDogovorSOSbalance()
        // Photos are requested only once the contract and server registration are both active, and
        // only until the first list has arrived.
        if(isUpdateSosPhoto==false && isActiveIn1c && isActiveInSPASSserv){
            updateListFileSos()
        }


    }
    /**
     * Runs only after payments have loaded. It uses the first order flagged as SOS whose GUID
     * equals `SOS_DOGOVOR_GUID_1c_STR` and returns after applying it. When no order matches, the
     * screen switches to the contract wizard with zero balance and clicks.
     */
    fun checkDogovorSOSbalance(){
        if (loginViewModel.isDemo) {
            strDisplayStat="Под защитой"
            cnt_free_click=2
            strDogovorBalance="3000"
            isActiveIn1c=true
            popup.hidePopUp()
            Log.e("DBG", "isDemo")
            return
        }

        if(payViewModel.isUpdate){ //обновили платежи код в платежах с SOS
            for(rs_pay in payViewModel.listOrder){
                if(rs_pay.is_sos && (rs_pay.guid==SOS_DOGOVOR_GUID_1c_STR)){
                    // `isActiveIn1c` is set from the regular-payment flag first. An unpaid
                    // contract therefore cannot reach the "protected" branch below, though "no
                    // connection" may still replace the "no payment" text.
                    editIsActiveIn1c(rs_pay.is_RegularPayActive)
                    isWizardDogovor=false
                    if (rs_pay.is_RegularPayActive== false){
                        editStrDisplayState("Нет оплаты")
                        cnt_free_click=0
                        ShowPopUp_NOPAY()
                    }
                    // When active, the text depends on the free clicks left. With 2 left it shows
                    // "protected"; with 0 it shows the per-click price and the over-limit popup.
                    if((isActiveIn1c && isActiveInSPASSserv)){
                        if(this.cnt_free_click>0){
                            editStrDisplayState("Под защитой")
                            popup.hidePopUp()
                        }else{
                            editStrDisplayState("Нажатие - "+this.pay_over_click+"р.")
                            ShowPopUp_PAYOWERCLICK()
                        }
                    }
                    if(isActiveInSPASSserv==false){
                        if(isWaiteActivateSOS==false){
                            editStrDisplayState("Нет соединения")
                            popup.hidePopUp()
                        }else{
                            if(isActiveIn1c){
                                editStrDisplayState("Ждем активацию")
                                popup.hidePopUp()
                                Log.e("Debug", "Ждем активацию")
                                isAvailableActivateSOS=true
                            }
                        }
                    }
                    editDogovorBalance(rs_pay.balance)
                    keychaineSet()
                    return
                }
            }
            Log.e("DBG", "Заключить договор")
            editStrDisplayState("Заключить договор")
            isWizardDogovor=true
            editIsActiveIn1c(false)
            editDogovorBalance("0")
            edit_cnt_free_click(0)
        }
    }

    /**
     * Only failures are reported. On success, the server's next 0x00 reply moves the state to
     * registered.
     */
    private fun ActivateSOS(){
        if (loginViewModel.isDemo) {return;}

        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.sosStat.ActivateSOS({status, mess ->
                loadingViewModel.setLoad(false)
                if (!status) {
                    alertViewModel.ShowAlert("Ошибка", mess)
                }
            })
        }
    }
}
