/*
 * Holds the state behind the login, SMS login and registration screens and turns user actions into
 * calls on globalClass.loginStat. Each action checks its input first, then shows the loading
 * indicator, calls loginStat with a callback, clears the indicator in that callback, and then
 * either updates state or shows an alert. Every successful login path sets isLogin and runs
 * onLogin, which loads the open key and the SMS gate phone. Fields use Compose state so the UI
 * recomposes when they change, and most setters are private so changes go through the methods
 * below.
 */
package ru.telsadex.pravorostamobile.Login.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import java.util.regex.Pattern
import ru.telsadex.pravorostamobile.Global.func.getLenInt
import ru.telsadex.pravorostamobile.Global.func.restart
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.Global.viewmodel.AlertViewModel
import ru.telsadex.pravorostamobile.Global.viewmodel.LoadingViewModel

/**
 * globalClass supplies loginStat, sosStat and the context that every network action and the
 * restart depend on.
 */
class LoginViewModel(val globalClass: GlobalClass) : ViewModel() {

    /**
     * Both helpers are created per instance, so alerts and the loading flag belong to this
     * screen's model only.
     */
    val loadingViewModel = LoadingViewModel()
    val alertViewModel = AlertViewModel()

    var isLogin by mutableStateOf(false)
        private set

    var isDemo by mutableStateOf(false)
        private set

    /**
     * Passed as cntTry on each own-SMS request and raised after every successful one. Only
     * reset_cntTrySMSLogin returns it to 0, so it grows across repeated requests.
     */
    var cntTrySMSLogin by mutableIntStateOf(0)
        private set
    fun reset_cntTrySMSLogin() { cntTrySMSLogin = 0 }
    fun inc_cntTrySMSLogin() { cntTrySMSLogin += 1 }

    var login by mutableStateOf("")
        private set

    var password by mutableStateOf("")
        private set

    var loginPhone by mutableStateOf("")
        private set

    /**
     * Filled from the key returned by LoginByPhone. It can also be written from elsewhere in the
     * module.
     */
    var smsCode by mutableStateOf("")
        internal set

    /**
     * A plain field rather than Compose state, because it only guards against repeated requests
     * and the UI never reads it.
     */
    var isCheckLoginSmsRequestRunning = false

    /**
     * The code the user typed for the own-SMS flow, which loginPhoneOurSMS_sendKey sends.
     */
    var smsOurKEY by mutableStateOf("")
        private set
    /**
     * Copied from the last LoginByPhoneOurSMS response, together with smsRsTitle and smsRsText.
     */
    var isEndOf12hSMS by mutableStateOf(false)
        internal set

    var smsRsTitle by mutableStateOf("")
        internal set

    var smsRsText by mutableStateOf("")
        internal set


    var passwordVisible by mutableStateOf(false)
        private set

    var smsGatePhone by mutableStateOf("")
        internal set

    var openKey by mutableStateOf("")
        private set

    var reg_isRegOk by mutableStateOf(false)
        internal set
    var reg_email by mutableStateOf("")
        private set
    var reg_isShowPass by mutableStateOf(false)
        private set
    var reg_password1 by mutableStateOf("")
        private set
    var reg_password2 by mutableStateOf("")
        private set
    var reg_phone by mutableStateOf("")
        private set

    fun set_login(newval: String){
        login = newval
    }
    fun set_password(newval: String){
        password = newval
    }
    fun set_loginPhone(newval: String){
        loginPhone = newval
    }
    fun set_smsOurKEY(newval: String){
        smsOurKEY = newval
    }
    fun reg_isRegOk(newval: Boolean){
        reg_isRegOk = newval
    }
    fun reg_email(newval: String){
        reg_email = newval
    }
    fun reg_password1(newval: String){
        reg_password1 = newval
    }
    fun reg_password2(newval: String){
        reg_password2 = newval
    }
    fun reg_phone(newval: String){
        // Input of 13 or more characters is ignored, and the field keeps its previous value.
        if(newval.length<13) reg_phone = newval
    }
    fun tgl_reg_isShowPass(){
        reg_isShowPass = !reg_isShowPass
    }

    /**
     * When the check fails, isLogin goes back to false and no alert is shown.
     */
    fun checkLogin(){
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.loginStat.checkLogin {
                    issuccess->
                loadingViewModel.setLoad(false)
                if (issuccess) {
                    isLogin = true
                    onLogin()
                }else{
                    isLogin = false
                }
            }
        }
    }

    fun login(){
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.loginStat.Login(
                name = login,
                pass = password,
            ){
                    str,issuccess->
                loadingViewModel.setLoad(false)
                if (issuccess) {
                    isLogin = true
                    onLogin()
                }else if(str.length>0) {
                    // The third argument is passed only here, so a failed password login is the
                    // only alert that gets an extra action label.
                    alertViewModel.ShowAlert("Ошибка", str, "Напомнить пароль")
                }
            }
        }
    }

    /**
     * Fails when the phone is empty or when getLenInt does not report exactly 11. On failure it
     * shows an alert and returns false, so callers simply return.
     */
    fun checkPhoneLogin():Boolean{
        if(loginPhone.length==0 || getLenInt(loginPhone)!=11){
            alertViewModel.ShowAlert("Ошибка", "Укажите номер телефона")
            return false
        }
        return true
    }

    fun loginPhone(){
        if(!checkPhoneLogin()) return
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.loginStat.LoginByPhone(
                phone = loginPhone,
            ){
                    issuccess,mess, smskey->
                loadingViewModel.setLoad(false)
                if (issuccess) {
                    // Success here only stores the key. The user is not logged in until the code
                    // is checked.
                    smsCode = smskey
                }else if(mess.length>0) {
                    alertViewModel.ShowAlert("Ошибка", mess)
                }
            }
        }
    }

    /**
     * The flag is set before the coroutine starts, so a second tap while a check is pending
     * returns at once.
     */
    fun CheckLoginSMS(){
        if (isCheckLoginSmsRequestRunning) return
        isCheckLoginSmsRequestRunning = true

        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            try {
                globalClass.loginStat.CheckLoginSMS {
                        mess, success ->
                    try {
                        if (success) {
                            isLogin = true
                            onLogin()
                        } else if (mess.isNotEmpty()) {
                            alertViewModel.ShowAlert("Ошибка", mess)
                        }
                    } finally {
                        // Сбрасываем ВСЁ здесь, внутри колбэка
                        loadingViewModel.setLoad(false)
                        // Runs even if onLogin or the alert throws, so the guard and the loading
                        // indicator are always cleared after a callback.
                        isCheckLoginSmsRequestRunning = false
                    }
                }
            } catch (e: Exception) {
                // Если вызов упал с исключением, сбрасываем состояние
                loadingViewModel.setLoad(false)
                // Covers the case where the call throws before any callback runs. Without this the
                // guard would stay true and block every later check.
                isCheckLoginSmsRequestRunning = false
            }
        }
    }

    /**
     * Requests the app's own SMS code. The three response fields are stored before onLoad runs, so
     * the caller sees the updated state inside onLoad.
     */
    fun loginPhoneOurSMS(onLoad: (isEndOf12hSMS:Boolean)->Unit){
        if(!checkPhoneLogin()) return
        // Read once, before launching, and sent as device_key.
        val imei = globalClass.sosStat.getIMEI()
        viewModelScope.launch {
            loadingViewModel.setLoad(true)

            // The user id is always sent empty here. The entered code goes out separately through
            // loginPhoneOurSMS_sendKey.
            globalClass.loginStat.LoginByPhoneOurSMS(
                phone = loginPhone,
                device_key = imei,
                user_id = "",
                cntTry = cntTrySMSLogin
            ){
                    success, mess, isEndOf12hSMS, smsRsTitle, smsRsText ->
                loadingViewModel.setLoad(false)

                if (success) {
                    // Only a successful request raises the counter. A failure leaves it unchanged,
                    // whether or not there is a message.
                    inc_cntTrySMSLogin()
                }else
                if(mess.length>0){
                    alertViewModel.ShowAlert("Ошибка", mess)
                }
                // Qualified names are needed because the callback parameters hide the properties
                // with the same names.
                this@LoginViewModel.isEndOf12hSMS = isEndOf12hSMS
                this@LoginViewModel.smsRsTitle = smsRsTitle
                this@LoginViewModel.smsRsText = smsRsText
                onLoad(isEndOf12hSMS)
            }
        }
    }

    /**
     * Second step of the own-SMS flow: sends the stored phone and the typed key, and logs in on
     * success.
     */
    fun loginPhoneOurSMS_sendKey(){
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.loginStat.LoginByPhoneOurSMS_sendKey(
                phone = loginPhone,
                key = smsOurKEY
            ){
                    str,success->
                loadingViewModel.setLoad(false)
                if (success) {
                    isLogin = true
                    onLogin()
                }else
                    if(str.length>0){
                        alertViewModel.ShowAlert("Ошибка", str)
                    }
            }
        }
    }

    /**
     * updateOpenKey completes synchronously, while getPhoneSmsGate starts a coroutine, so
     * smsGatePhone may arrive later.
     */
    internal fun onLogin(){
        updateOpenKey()
        getPhoneSmsGate()
    }

    fun demo(){
        isDemo = true
    }

    /**
     * The local flags are cleared before the restart, after loginStat.Logout has been called.
     */
    fun logout(){
        globalClass.loginStat.Logout()
        isDemo = false
        isLogin = false
        globalClass.context.restart()
    }

    fun tgl_passwordVisible(){
        passwordVisible = !passwordVisible
    }

    /**
     * smsGatePhone changes only on success. Otherwise it keeps its previous value.
     */
    fun getPhoneSmsGate(){
        viewModelScope.launch {
            globalClass.loginStat.getPhoneSmsGate {
                    issuccess, phone ->
                    if(issuccess){
                        smsGatePhone = phone
                    }
            }
        }
    }

    fun updateOpenKey(){
        openKey = globalClass.loginStat.getOpenKey()
    }

    fun isValidEmail(email: String): Boolean {
        val emailPattern = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")
        return emailPattern.matcher(email).matches()
    }

    /**
     * Checks run in order and stop at the first failure, which shows exactly one alert. For
     * example, "abcdef" and "abcdeg" both pass the length checks, then fail the equality check.
     */
    fun Registred(){
        // Cleared first, so an earlier success does not remain once a new attempt starts.
        reg_isRegOk = false
        if(!isValidEmail(reg_email)){
            alertViewModel.ShowAlert("Ошибка","Укажите адрес электронной почты.")
            return
        }
        if(reg_password1.length<6){
            alertViewModel.ShowAlert("Ошибка", "Укажите пароль. Минимум 6 символов.")
            return
        }
        if(reg_password2.length<6){
            alertViewModel.ShowAlert("Ошибка", "Введите пароль еще раз. Минимум 6 символов.")
            return
        }
        if(reg_password1!=reg_password2){
            alertViewModel.ShowAlert("Ошибка", "Введенные пароли не совпадают.")
            return
        }
        // The same phone rule as checkPhoneLogin, applied to reg_phone.
        if(reg_phone.length==0 || getLenInt(reg_phone)!=11){
            alertViewModel.ShowAlert("Ошибка", "Укажите номер телефона.")
            return
        }

        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.loginStat.Register(
                email = reg_email,
                pass = reg_password1,
                phone = reg_phone
            ){
                    success, text ->
                loadingViewModel.setLoad(false)
                if (success) {
                    reg_isRegOk = true
                }else {
                    alertViewModel.ShowAlert("Ошибка", text)
                }
            }
        }
    }

    /**
     * Only the email is checked. Both outcomes show the server text, under a success or an error
     * title.
     */
    fun Remmpass(){
        reg_isRegOk = false
        if(!isValidEmail(reg_email)){
            alertViewModel.ShowAlert("Ошибка","Укажите адрес электронной почты.")
            return
        }
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.loginStat.Remmpass(
                email = reg_email
            ){
                    success, text ->
                loadingViewModel.setLoad(false)
                if (success) {
                    alertViewModel.ShowAlert("Успех", text)
                }else {
                    alertViewModel.ShowAlert("Ошибка", text)
                }
            }
        }
    }

}
