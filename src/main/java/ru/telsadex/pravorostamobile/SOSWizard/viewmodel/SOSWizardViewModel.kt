/*
 * Drives a contract wizard: it loads tariffs, collects birthday and the customer's and child's
 * personal data, sends the form to the server, opens the contract PDF and tracks whether the
 * contract got signed by SMS. Fields use Compose state, so the UI recomposes when they change.
 * readDogovorWizardJSON holds the last server copy of the form; sending compares against it and
 * skips unchanged data. Request version counters drop stale callbacks, and one flag allows only
 * one SMS-status request at a time. For signing, getLastSosDogovorSms sets a baseline record, then
 * repeated checkDovorSigned calls poll for a newer one while Interval_chek_dogovor_sign stays
 * above zero.
 */
package ru.telsadex.pravorostamobile.SOSWizard.viewmodel

import ru.telsadex.pravorostamobile.Constant.Constants
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

import kotlinx.coroutines.launch

import ru.telsadex.pravorostamobile.Global.func.convertDateToStrDateAPI
import ru.telsadex.pravorostamobile.Global.func.getAgeOld
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.Global.viewmodel.AlertViewModel
import ru.telsadex.pravorostamobile.Global.viewmodel.LoadingViewModel
import ru.telsadex.pravorostamobile.Login.viewmodel.LoginViewModel
import ru.telsadex.pravorostamobile.SOSWizard.model.PassportStat
import ru.telsadex.pravorostamobile.SOSWizard.model.Person_F_I_O
import ru.telsadex.pravorostamobile.SOSWizard.model.PropiskaStat
import ru.telsadex.pravorostamobile.SOSWizard.model.json.DogovorWizardJSON
import ru.telsadex.pravorostamobile.SOSWizard.model.json.Passport_JSON
import ru.telsadex.pravorostamobile.SOSWizard.model.json.Person_F_I_O_JSON
import ru.telsadex.pravorostamobile.SOSWizard.model.json.Propiska_JSON
import ru.telsadex.pravorostamobile.SOSWizard.model.json.SosDogovorSmsJSON
import ru.telsadex.pravorostamobile.SOSWizard.model.json.SosTarifInfoJSON
import ru.telsadex.pravorostamobile.User.viewmodel.UserViewModel

/**
 * globalClass provides the stat objects that do the network calls and report back through
 * callbacks; userViewModel supplies the phone number used for the payload and the SMS-status
 * lookups.
 */
class SOSWizardViewModel(
    val globalClass: GlobalClass,
    val loginViewModel: LoginViewModel,
    val userViewModel: UserViewModel,
) : ViewModel() {

    /**
     * Shared by every request here: each sets it true before its call and false in its callback or
     * catch block.
     */
    val loadingViewModel = LoadingViewModel()
    val alertViewModel = AlertViewModel()
    /**
     * Last form data received from the server. sendWizardDataToSite compares the current form
     * against it, and checkDovorSigned matches its id against wizard_find_id.
     */
    var readDogovorWizardJSON: DogovorWizardJSON by mutableStateOf(DogovorWizardJSON())

    //Договор, полученный при первом запросе смс-договора
    var startSosDogovorSmsJSON: SosDogovorSmsJSON by mutableStateOf(SosDogovorSmsJSON())

    //Договор, полученный при последней проверке
    var curentSosDogovorSmsJSON: SosDogovorSmsJSON by mutableStateOf(SosDogovorSmsJSON())


    /**
     * Parallel to listSosTarif_isShowDescription: the same index refers to the same tariff, and
     * getSosTarifi rebuilds both lists together.
     */
    val listSosTarifInfoJSON = mutableStateListOf<SosTarifInfoJSON>()
    val listSosTarif_isShowDescription = mutableStateListOf<Boolean>()


    /**
     * Only ever filled from server data in readDogovorWizardJSON.
     */
    var sign_key: String by mutableStateOf("")
        private set
    private var is_dogovor_signState: Boolean by mutableStateOf(false)
        private set
    /**
     * Remaining number of status polls; 0 stops checkDovorSigned from requesting again.
     */
    var Interval_chek_dogovor_sign: Int by mutableStateOf(0)
    fun is_dogovor_sign(newval: Boolean){ this.is_dogovor_signState = newval }
    fun is_dogovor_sign(): Boolean { return is_dogovor_signState }
    fun Interval_chek_dogovor_sign(newval: Int){ this.Interval_chek_dogovor_sign = newval }

    /**
     * Copied from the server response in SignDogovorOurSMS.
     */
    var isEndOf12hSMS: Boolean by mutableStateOf(false)
        internal set

    /**
     * Code the user typed, sent by SignDogovorOurSMS_sendKey.
     */
    var smsOurKEY: String by mutableStateOf("")
        private set
    fun set_smsOurKEY(newval: String){ this.smsOurKEY = newval }

    var selectTarifId: Int by mutableStateOf(0)
        private set
    fun SelectTarifId(newval: Int){ this.selectTarifId = newval }

    /**
     * Defaults to the current moment, which fails the step-2 age rule until a real birthday is
     * set.
     */
    var DateBirthday: Date by mutableStateOf(Date())
        private set
    /**
     * Every change re-evaluates isStep2Complite.
     */
    fun DateBirthday(newval: Date){
        this.DateBirthday = newval
        updateIsStep2Complite()
    }

    var isAceptPersonData: Boolean by mutableStateOf(false)
        private set
    fun isAceptPersonData(newval: Boolean){
        this.isAceptPersonData = newval
        updateIsStep2Complite()
    }


    var phone_bonus: String by mutableStateOf("")
        private set
    fun phone_bonus(newval: String){
        // Input longer than 12 characters is rejected whole, not truncated, so the previous value
        // stays.
        if(newval.length <= 12) this.phone_bonus = newval
    }



    var isStep2Complite: Boolean by mutableStateOf(false)
        private set
    /**
     * Step 2 passes only with consent given and a birthday at least three years back, converted in
     * the device time zone. A birthday exactly three years before today is not after the limit and
     * passes; one day later fails.
     */
    fun updateIsStep2Complite() {
        if(!isAceptPersonData){
            this.isStep2Complite = false
        } else {
            //дата рождения должна быть не позже, чем 3 года назад
            val instant: Instant = this.DateBirthday.toInstant()
            val birthday: LocalDate = instant.atZone(ZoneId.systemDefault()).toLocalDate()
            if(birthday.isAfter( LocalDate.now().minusYears(3))  ){
                this.isStep2Complite = false
            } else {
                this.isStep2Complite = true
            }
        }
    }


    /**
     * Empty while a contract is being prepared or loaded; the UI can treat a non-empty value as
     * ready.
     */
    var pdfDocURL: String by mutableStateOf("")
        internal set

    //step3
    var zakazchik_F_I_O = Person_F_I_O()
    /**
     * Each form section is filled through setVal and validated by its own isOk in isStep3_Ok.
     */
    var passport = PassportStat()
    var propiska = PropiskaStat()
    var child_F_I_O = Person_F_I_O()
    var svidetelstvoRogdeni = PassportStat()
    var propiska_child = PropiskaStat()
    var child_is_my: String by mutableStateOf("")
        private set

    //Номера запросов: ответы на устаревшие запросы игнорируются
    private var pdfDocRequestVersion = 0
    private var sendWizardDataRequestVersion = 0
    /**
     * Shared by getLastSosDogovorSms and getCurentSosDogovorSms: while one fetch runs, any other
     * call to either is dropped, not queued.
     */
    private var isSosDogovorSmsRequestRunning = false
    fun child_is_my(newval: String){
        this.child_is_my = newval
    }


    fun LoadPDF(url_str: String) {
        // Clearing the URL first keeps an old contract from showing while the new one loads.
        val requestVersion = ++pdfDocRequestVersion
        pdfDocURL = ""

        loadingViewModel.setLoad(true)
        // The catch only covers exceptions thrown synchronously by the LoadPDF call, not failures
        // reported later.
        try {
            globalClass.pdfDocStat.LoadPDF(url_str){ url_login ->
                if(requestVersion == pdfDocRequestVersion){
                    pdfDocURL = url_login
                    loadingViewModel.setLoad(false)
                }
            }
        } catch (e: Exception) {
            if(requestVersion == pdfDocRequestVersion){
                pdfDocURL = ""
                loadingViewModel.setLoad(false)
                alertViewModel.ShowAlert("Ошибка", "Не удалось подготовить договор")
            }
        }
    }


    fun isStep3_Ok(): Boolean {
        // Silent form of the check, returning the result without showing alerts.
        return isStep3_Ok(false)
    }

    /**
     * Child fields are checked only when getAgeOld gives under 18 for the birthday; the customer's
     * own fields are always checked afterwards. The first failing section returns false, so at
     * most one alert appears per call.
     */
    fun isStep3_Ok(getAlert: Boolean): Boolean {
        if(getAgeOld(DateBirthday) < 18){
            if(!child_F_I_O.isOk()){
                if(getAlert) alertViewModel.ShowAlert("Все поля обязательны к заполнению", "Введите Ф.И.О. ребенка")
                return false
            }

            if(!svidetelstvoRogdeni.isOk()){
                if(getAlert) alertViewModel.ShowAlert("Все поля обязательны к заполнению", "Введите данные свидетельства о рождении")
                return false
            }

            if(!propiska_child.isOk()){
                if(getAlert) alertViewModel.ShowAlert("Все поля обязательны к заполнению", "Введите регистрацию ребенка")
                return false
            }

            if(child_is_my.length == 0){
                if(getAlert) alertViewModel.ShowAlert("Все поля обязательны к заполнению", "Укажите кем Вам приходится ребенок")
                return false
            }
        }

        if(!zakazchik_F_I_O.isOk()){
            if(getAlert) alertViewModel.ShowAlert("Все поля обязательны к заполнению", "Введите Ф.И.О.")
            return false
        }

        if(!passport.isOk()){
            if(getAlert) alertViewModel.ShowAlert("Все поля обязательны к заполнению", "Введите паспортные данные")
            return false
        }

        if(!propiska.isOk()){
            if(getAlert) alertViewModel.ShowAlert("Все поля обязательны к заполнению", "Введите регистрацию")
            return false
        }

        return true
    }


    fun getSosTarifi() {
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            // On success both lists are replaced, so every tariff description starts collapsed
            // again; on failure the lists keep their old content.
            globalClass.sosWizardStat.getSosTarifi { json_list, mess ->
                if (json_list != null) {
                    listSosTarifInfoJSON.clear()
                    listSosTarif_isShowDescription.clear()

                    for (json in json_list.list) {
                        listSosTarifInfoJSON.add(json)
                        listSosTarif_isShowDescription.add(false)
                    }
                } else {
                    alertViewModel.ShowAlert("Ошибка", mess)
                }
                loadingViewModel.setLoad(false)
            }
        }
    }


    /**
     * Copies a server form into the wizard state. The birthday must be in yyyy-MM-dd form, or
     * SimpleDateFormat.parse throws ParseException. DateBirthday is assigned directly, bypassing
     * its setter, so isStep2Complite is not recomputed here.
     */
    fun readDogovorWizardJSON(dogovorWizardJSON: DogovorWizardJSON){

        readDogovorWizardJSON = dogovorWizardJSON

        selectTarifId = dogovorWizardJSON.TarifId
        val formatter = SimpleDateFormat("yyyy-MM-dd")
        DateBirthday = formatter.parse(dogovorWizardJSON.strBirthday)


        zakazchik_F_I_O.setVal(dogovorWizardJSON.zakazchik_F_I_O)
        passport.setVal(dogovorWizardJSON.passport)
        propiska.setVal(dogovorWizardJSON.propiska)
        child_F_I_O.setVal(dogovorWizardJSON.child_F_I_O)
        svidetelstvoRogdeni.setVal(dogovorWizardJSON.svidetelstvoRogdeni)
        propiska_child.setVal(dogovorWizardJSON.propiska_child)
        child_is_my(dogovorWizardJSON.child_is_my)
        phone_bonus = dogovorWizardJSON.phone_bonus

        sign_key = dogovorWizardJSON.sign_key
    }


    /**
     * Builds the payload from the current state, taking the phone from userViewModel.
     */
    fun getDogovorWizardJSON(): DogovorWizardJSON {
        val dogovorWizardJSON_send = DogovorWizardJSON()

        dogovorWizardJSON_send.phone = userViewModel.phone
        dogovorWizardJSON_send.TarifId = selectTarifId
        dogovorWizardJSON_send.strBirthday = convertDateToStrDateAPI(DateBirthday)

        dogovorWizardJSON_send.zakazchik_F_I_O = Person_F_I_O_JSON(zakazchik_F_I_O)
        dogovorWizardJSON_send.passport = Passport_JSON(passport)

        // With isSameAddress set, the customer's registration is sent as a copy of the child's
        // registration.
        if(!propiska.isSameAddress){
            dogovorWizardJSON_send.propiska = Propiska_JSON(propiska)
        } else {
            dogovorWizardJSON_send.propiska = Propiska_JSON(propiska_child)
        }

        dogovorWizardJSON_send.child_F_I_O = Person_F_I_O_JSON(child_F_I_O)
        dogovorWizardJSON_send.svidetelstvoRogdeni = Passport_JSON(svidetelstvoRogdeni)
        dogovorWizardJSON_send.propiska_child = Propiska_JSON(propiska_child)
        dogovorWizardJSON_send.child_is_my = child_is_my
        dogovorWizardJSON_send.phone_bonus = phone_bonus
        return dogovorWizardJSON_send
    }



    /**
     * Sends the form, then loads the contract PDF. If the built payload equals the last server
     * copy, sending is skipped and the PDF is requested at once.
     */
    fun sendWizardDataToSite() {
        val requestVersion = ++sendWizardDataRequestVersion
        pdfDocURL = ""
        val dogovorWizardJSON_send = getDogovorWizardJSON()

        //данные не изменились - сразу загружаем договор
        if(dogovorWizardJSON_send.equal(readDogovorWizardJSON)){
            LoadPDF("${Constants.SITE_API_URL}/?API_code=get_dogovor_pdf")
            return
        }


        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            try {
                globalClass.sosWizardStat.sendWizardDataToSite(dogovorWizardJSON_send) { json, mess ->
                    if(requestVersion == sendWizardDataRequestVersion){
                        if (json != null) {
                            // Storing the server's reply means a later call with unchanged data
                            // takes the shortcut above. The loading indicator stays on here, and
                            // LoadPDF turns it off when the PDF arrives.
                            readDogovorWizardJSON(json)

                            LoadPDF("${Constants.SITE_API_URL}/?API_code=get_dogovor_pdf")

                        } else {
                            alertViewModel.ShowAlert("Ошибка", mess)
                            loadingViewModel.setLoad(false)
                        }
                    }
                }
            } catch (e: Exception) {
                if(requestVersion == sendWizardDataRequestVersion){
                    alertViewModel.ShowAlert("Ошибка", "Не удалось отправить данные договора")
                    loadingViewModel.setLoad(false)
                }
            }
        }
    }

    fun getDogovorWizardInfo() {
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            // A null result with an empty message fails silently, leaving the form as it was.
            globalClass.sosWizardStat.getDogovorWizardInfo { json, mess ->
                if (json != null) {
                    readDogovorWizardJSON(json)

                } else {
                    if(mess.length > 0) alertViewModel.ShowAlert("Ошибка", mess)
                }
                loadingViewModel.setLoad(false)
            }
        }
    }


    /**
     * Sets the baseline and the current record to the same object, so no change is seen until a
     * later fetch replaces the current one.
     */
    fun StartSosDogovorSmsJSON(newval: SosDogovorSmsJSON){
        startSosDogovorSmsJSON = newval
        curentSosDogovorSmsJSON = newval
    }
    fun CurentSosDogovorSmsJSON(newval: SosDogovorSmsJSON){
        this.curentSosDogovorSmsJSON = newval
    }


    //Проверяет, подписан ли договор; пока интервал проверки не исчерпан, запрашивает текущее состояние заново
    fun checkDovorSigned(){

        // A signature is considered only when the latest record has a different id from the
        // baseline or reports is_dogovor_create > 0, and has a positive id. wizard_find_id 0 means
        // the SMS text was not recognised: the baseline moves forward and polling stops. A match
        // with this form's id plus is_dogovor_create > 0 means signed. Any other record falls
        // through to polling.
        if(curentSosDogovorSmsJSON.id != startSosDogovorSmsJSON.id || curentSosDogovorSmsJSON.is_dogovor_create > 0 ){
            if(curentSosDogovorSmsJSON.id > 0){

                //Проверяем, не был ли отправлен неправильный текст
                if(curentSosDogovorSmsJSON.wizard_find_id == 0){
                    StartSosDogovorSmsJSON(curentSosDogovorSmsJSON)
                    alertViewModel.ShowAlert("Договор не подписан", "Вы отправили некорректный текст")
                    Interval_chek_dogovor_sign(0)
                    return
                } else
                    if(curentSosDogovorSmsJSON.wizard_find_id == readDogovorWizardJSON.id){
                    if(curentSosDogovorSmsJSON.is_dogovor_create > 0) {

                        StartSosDogovorSmsJSON(curentSosDogovorSmsJSON)

                        alertViewModel.ShowAlert("Успех", "Договор подписан")
                        Interval_chek_dogovor_sign(0)

                        is_dogovor_sign(true)
                        return
                    }
                }
            }

        }

        // Each call spends one poll, so a value of 3 allows three more fetches. The fetch only
        // updates curentSosDogovorSmsJSON, and checkDovorSigned must be called again to evaluate
        // it.
        if(Interval_chek_dogovor_sign > 0){
            Interval_chek_dogovor_sign(Interval_chek_dogovor_sign - 1)
            getCurentSosDogovorSms()
        }
    }



    /**
     * Fetches the latest SMS record as the new baseline and checks it at once. Because baseline
     * and current are then equal, the check succeeds immediately only if that record already has
     * is_dogovor_create > 0.
     */
    fun getLastSosDogovorSms() {
        if (isSosDogovorSmsRequestRunning) return
        isSosDogovorSmsRequestRunning = true
        viewModelScope.launch {

            loadingViewModel.setLoad(true)
            try {
                globalClass.sosWizardStat.getSosDogovorSms(userViewModel.phone) { json, mess ->
                    if (json != null) {
                        StartSosDogovorSmsJSON(json)

                        checkDovorSigned()
                    }
                    loadingViewModel.setLoad(false)
                    isSosDogovorSmsRequestRunning = false
                }
            } catch (e: Exception) {
                loadingViewModel.setLoad(false)
                isSosDogovorSmsRequestRunning = false
            }
        }
    }


    /**
     * Updates only the current record and leaves the baseline, so checkDovorSigned can see the
     * difference.
     */
    fun getCurentSosDogovorSms() {
        if (isSosDogovorSmsRequestRunning) return
        isSosDogovorSmsRequestRunning = true
        viewModelScope.launch {

            loadingViewModel.setLoad(true)
            try {
                globalClass.sosWizardStat.getSosDogovorSms(userViewModel.phone) { json, mess ->
                    if (json != null) {
                        CurentSosDogovorSmsJSON(json)
                    }
                    loadingViewModel.setLoad(false)
                    isSosDogovorSmsRequestRunning = false
                }
            } catch (e: Exception) {
                loadingViewModel.setLoad(false)
                isSosDogovorSmsRequestRunning = false
            }
        }
    }


    //Подписание СОС-Договора: запрос sms кода.
    //onLoad получает признак isEndOf12hSMS из ответа сервера
    fun SignDogovorOurSMS(onLoad: (Boolean) -> Unit){
        // Requests an SMS code for signing, passing the IMEI read from sosStat before the
        // coroutine starts. The callback stores isEndOf12hSMS and calls onLoad whether or not the
        // request succeeded.
        val mIMEI: String = globalClass.sosStat.getIMEI()

        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.sosWizardStat.requestSignDogovorOurSMS(mIMEI) { success, mess, isEndOf12hSMS ->
                loadingViewModel.setLoad(false)

                if(!success){
                    if (mess.length > 0) alertViewModel.ShowAlert("Ошибка", mess)
                }

                this@SOSWizardViewModel.isEndOf12hSMS = isEndOf12hSMS
                onLoad(isEndOf12hSMS)
            }
        }
    }


    /**
     * Sends smsOurKEY for confirmation. On success the contract is marked signed and the server
     * message is shown; otherwise the message is shown as an error and the signed flag is
     * unchanged.
     */
    fun SignDogovorOurSMS_sendKey(){
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.sosWizardStat.SignDogovorOurSMS_sendKey(smsOurKEY) { success, mess ->
                loadingViewModel.setLoad(false)


                if(success){
                    is_dogovor_sign(true)
                    alertViewModel.ShowAlert("Успех", mess)
                } else {
                    alertViewModel.ShowAlert("Ошибка", mess)
                }
            }
        }
    }

}
