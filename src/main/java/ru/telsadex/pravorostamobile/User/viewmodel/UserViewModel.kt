/*
 * Holds the observable state of the user profile screen and runs its server actions: loading the
 * profile, saving name and phone, changing the password, verifying the phone by SMS, uploading an
 * avatar, and listing, uploading or deleting document scans and contract PDFs. Most actions first
 * check loginViewModel.isDemo, then launch in viewModelScope and switch loadingViewModel on around
 * a callback call on globalClass.user_Stat or loginStat. Errors go to alertViewModel. update
 * fetches the profile and update_view_val copies it into the editable fields; a successful save
 * chains into update so the fields match the server again. Most fields have private or internal
 * setters, so the screen changes them through the edit methods.
 */
package ru.telsadex.pravorostamobile.User.viewmodel

import ru.telsadex.pravorostamobile.Constant.Constants
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.net.URLEncoder
import ru.telsadex.pravorostamobile.Global.func.getLenInt
import ru.telsadex.pravorostamobile.Global.func.length
import ru.telsadex.pravorostamobile.Global.func.toBase64
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.Global.viewmodel.AlertViewModel
import ru.telsadex.pravorostamobile.Global.viewmodel.LoadingViewModel
import ru.telsadex.pravorostamobile.Login.model.json.FileNameJSON
import ru.telsadex.pravorostamobile.Login.viewmodel.LoginViewModel
import ru.telsadex.pravorostamobile.User.model.json.UserDopInfoJSON
import ru.telsadex.pravorostamobile.User.model.json.UserInfoJSON

/**
 * globalClass supplies the server helpers and the Android context; loginViewModel is read only for
 * its isDemo flag.
 */
class UserViewModel(val globalClass: GlobalClass, val loginViewModel: LoginViewModel): ViewModel() {
    ///////////////////// -Общие
    val loadingViewModel = LoadingViewModel()
    val alertViewModel = AlertViewModel()

    ///////////////////// -Параметры
    var userInfoJSON by mutableStateOf(UserInfoJSON()); private set

    /**
     * Set to true after a successful profile load or a demo fill, and to false when a load fails.
     */
    var isUpdate by mutableStateOf(false); internal set

    ///////////////////// -Номер телефона
    var phone by mutableStateOf(""); private set
    /**
     * Key typed by the user; verificationPhoneOurSMS_sendKey sends it together with phone.
     */
    var smsOurKEY by mutableStateOf(""); private set
    /**
     * phone keeps the server value and is what the SMS verification methods use; phoneEdit is the
     * edited copy that saveUserInfo sends. update_view_val sets both to the same value.
     */
    var phoneEdit by mutableStateOf(""); private set
    /**
     * Starts as true and is overwritten by each profile load that contains a phone entry.
     */
    var isPhoneVerified by mutableStateOf(true) ; internal set
    var isPhoneVerifiedShow by mutableStateOf(false); private set

    ///////////////////// -Информация о пользователе
    var lastName by mutableStateOf(""); private set
    var firstName by mutableStateOf(""); private set
    var middleName by mutableStateOf(""); private set

    ///////////////////// -Смена пароля
    var password1 by mutableStateOf(""); private set
    var password2 by mutableStateOf(""); private set
    var isShowPass by mutableStateOf(false); private set

    ///////////////////// -Новый номер телефона
    var smsCode by mutableStateOf(""); internal set
    /**
     * Holds the is_12h flag from the last verificationPhoneOurSMS reply.
     */
    var isEndOf12hSMS by mutableStateOf(false); internal set

    ///////////////////// -Аватар
    var imageAvatarVersion by mutableStateOf(0) //Для предотвращения кэширования
    /**
     * Local image picked but not yet uploaded; when it is non-null, saveUserInfo uploads it after
     * saving the text fields.
     */
    var imageUriAvatar by mutableStateOf<Uri?>(null)

    ///////////////////// -Сканы документов
    val listFileScanDoc = mutableStateListOf<FileNameJSON>()
    /**
     * Filled by requestArrDogovorFileName; the URL below belongs to the PDF last requested from
     * this list.
     */
    val listFileSosDogovor = mutableStateListOf<FileNameJSON>()
    var fileSosDogovorURL by mutableStateOf(""); private set

    /**
     * Set by update and cleared when its callback finishes or the call throws, so another update
     * while one is pending returns at once.
     */
    private var isUpdateRequestRunning = false
    /**
     * Name of the most recently requested contract file, compared in the LoadPDF callback.
     */
    private var requestedSosDogovorFileName = ""

    fun set_smsOurKEY(newval: String){
        smsOurKEY=newval
    }

    fun PhoneVerifiedShow(){
        isPhoneVerifiedShow=true
        alertViewModel.ShowAlert("Успех!","Номер телефона успешно подтвержден")
    }

    fun editLastName(str: String){
        this.lastName = str
    }
    fun editFirstName(str: String){
        this.firstName = str
    }
    fun editMiddleName(str: String){
        this.middleName = str
    }

    fun editPhone(str: String){
        this.phoneEdit = str
    }

    fun editPassword1(str: String){
        this.password1 = str
    }
    fun editPassword2(str: String){
        this.password2 = str
    }
    fun tglShowPass(){
        this.isShowPass = !this.isShowPass
    }

    /**
     * A null uri is ignored, so a cancelled picker keeps the earlier selection.
     */
    fun editImageUriAvatar(uri: Uri?){
        if (uri != null) {
            this.imageUriAvatar = uri
        }
    }

    fun fileSosDogovorURL(filename: String, onLoad: () -> Unit = {}){
        requestedSosDogovorFileName = filename
        // The URL is cleared before loading so the old document's address is not kept while the
        // new one loads. URLEncoder uses form encoding, so "a b.pdf" is sent as "a+b.pdf".
        fileSosDogovorURL = ""
        val encodedFilename = URLEncoder.encode(filename, "UTF-8")
        val url = "${Constants.SITE_API_URL}/?API_code=read_dogovor_pdf&file="+encodedFilename
        globalClass.pdfDocStat.LoadPDF(url){url_login ->
            // Ответ применяется только для последнего запрошенного файла
            if (requestedSosDogovorFileName == filename) {
                fileSosDogovorURL = url_login
                onLoad()
            }
        }
    }

    ///////////////////// -Логика

    fun update(){
        // Demo mode sets isUpdate and fills fixed data with no network call and no spinner, and it
        // skips the running guard.
        if (loginViewModel.isDemo){
            isUpdate = true
            Demo()
            return
        }
        if (isUpdateRequestRunning) return
        isUpdateRequestRunning = true
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            try {
                // The inner finally resets the spinner and the guard even if update_view_val
                // throws. The outer catch covers exceptions thrown while the call is being
                // started.
                globalClass.user_Stat.update { is_success, user ->
                    try {
                        if (is_success){
                            isUpdate = true
                            update_view_val(user)
                        } else {
                            isUpdate = false
                        }
                    } finally {
                        loadingViewModel.setLoad(false)
                        isUpdateRequestRunning = false
                    }
                }
            } catch (error: Exception) {
                loadingViewModel.setLoad(false)
                isUpdateRequestRunning = false
            }
        }
    }

    fun requestPushToken() {
        viewModelScope.launch {
            try {
                // await suspends until the Firebase task completes; a failed task throws into the
                // catch below. An empty token is not sent.
                val token = FirebaseMessaging.getInstance().token.await()
                if (token.isNotEmpty()) {
                    globalClass.user_Stat.updatePushToken(token) { success ->
                        if (success) {
                            Log.d("FCM", "Token sent to server")
                        } else {
                            Log.e("FCM", "Token was not accepted by server")
                        }
                    }
                }
            } catch (error: Exception) {
                Log.e("FCM", "Failed to get push token", error)
            }
        }
    }

    /**
     * Builds a fixed profile with one verified phone entry, so update_view_val fills the same
     * fields it fills on a real load.
     */
    fun Demo(){
        val userscheme = UserInfoJSON()
        userscheme.id=0
        userscheme.login="demo"
        userscheme.email="demo@demo.example"
        userscheme.avatar="/images/users/noavatar.jpg"
        userscheme.first_name="Иван"
        userscheme.middl_name="Иванович"
        userscheme.last_name="Иванов"
        val userdopinfo = UserDopInfoJSON()
        userdopinfo.propert = "телефон"
        userdopinfo.value = "+79111111111"
        userdopinfo.is_verified = true
        userscheme.arr_info.list.add(userdopinfo)

        update_view_val(userscheme)
    }

    fun update_view_val(user_info: UserInfoJSON){

        this.userInfoJSON = user_info

        // If several entries are named "телефон", the last one wins. If there are none, the phone
        // fields and isPhoneVerified keep their previous values.
        for (uinfo in user_info.arr_info.list){
            if (uinfo.propert == "телефон"){
                this.phone = uinfo.value
                this.phoneEdit = uinfo.value
                this.isPhoneVerified = uinfo.is_verified
            }
        }

        this.lastName = user_info.last_name
        this.firstName = user_info.first_name
        this.middleName = user_info.middl_name
    }

    fun saveUserInfo(onLoad: () -> Unit){
        // The checks run in the order first, middle and last name, then phone, and only the first
        // failure is shown. Each name needs at least 2 characters and getLenInt(phoneEdit) must be
        // 11. Validation runs before the demo check, so demo users still see validation errors.
        if (firstName.length < 2) {
            this.alertViewModel.ShowAlert("Ошибка", "Укажите Имя")
            return
        }
        else if (middleName.length < 2) {
            this.alertViewModel.ShowAlert("Ошибка", "Укажите Отчество")
            return
        }
        else if (lastName.length < 2) {
            this.alertViewModel.ShowAlert("Ошибка", "Укажите Фамилию")
            return
        }
        else if (phoneEdit.isEmpty() || getLenInt(phoneEdit) != 11) {
            this.alertViewModel.ShowAlert("Ошибка", "Укажите номер телефона")
            return
        }
        else {
            if (loginViewModel.isDemo){
                alertViewModel.ShowAlert("Демо режим","Недоступно в Демо Режиме")
                return
            }
            viewModelScope.launch {
                loadingViewModel.setLoad(true)
                globalClass.user_Stat.saveUserInfo(firstName, middleName, lastName, phoneEdit){ is_success, mess ->
                    loadingViewModel.setLoad(false)
                    if (is_success){
                        // With no pending avatar the profile is simply reloaded. Otherwise
                        // uploadAvatar reloads it and then calls onLoad.
                        if (imageUriAvatar == null) {
                            update()
                        } else {
                            uploadAvatar(){
                                onLoad()
                            }
                        }
                    } else {
                        this@UserViewModel.alertViewModel.ShowAlert("Ошибка", mess)
                    }
                }
            }
        }
    }

    fun uploadAvatar(onLoad: () -> Unit){
        val uri = imageUriAvatar
        if (uri != null) {
            // Files with a length of 10000000 or more, as reported by length(context), are
            // rejected. Smaller files are read fully into memory and Base64-encoded on the calling
            // thread before the coroutine starts.
            if (uri.length(globalClass.context) < 10000000) {
                val inputStream = globalClass.context.contentResolver.openInputStream(uri)
                // If openInputStream returns null, fileBytes is null and nothing is uploaded or
                // shown.
                val fileBytes = inputStream?.readBytes()
                inputStream?.close()
                fileBytes?.let {
                    val mediaBase64 = it.toBase64()
                    viewModelScope.launch {
                        loadingViewModel.setLoad(true)
                        globalClass.user_Stat.postAvatar(mediaBase64) { is_success, path ->
                            loadingViewModel.setLoad(false)
                            if (is_success) {
                                // Clearing the pending uri stops the next saveUserInfo from
                                // uploading it again. The version bump and the reload then run
                                // before onLoad.
                                imageUriAvatar = null
                                imageAvatarVersion+=1
                                update()
                                onLoad()
                            } else {
                                alertViewModel.ShowAlert("Ошибка", "Не удалось загрузить фото")
                            }
                        }
                    }
                }
            } else {
                this.alertViewModel.ShowAlert("Ошибка", "Файл слишком большой")
            }
        }
    }

    fun changePass(){
        // Both entries must have at least 6 characters and be equal, but only password1 is sent.
        // For example, "abc123" and "abc124" pass both length checks and fail the equality check.
        if (password1.length < 6) {
            this.alertViewModel.ShowAlert("Ошибка", "Укажите пароль. Минимум 6 символов.")
            return
        }
        else if (password2.length < 6) {
            this.alertViewModel.ShowAlert("Ошибка", "Введите пароль еще раз. Минимум 6 символов.")
            return
        }
        else if (password1 != password2) {
            this.alertViewModel.ShowAlert("Ошибка", "Введенные пароли не совпадают.")
            return
        }
        else {
            if (loginViewModel.isDemo){
                alertViewModel.ShowAlert("Демо режим","Недоступно в Демо Режиме")
                return
            }
            viewModelScope.launch {
                loadingViewModel.setLoad(true)
                globalClass.user_Stat.changePass(password1){ is_success, mess ->
                    loadingViewModel.setLoad(false)
                    if (is_success){
                        this@UserViewModel.alertViewModel.ShowAlert("Успех", mess)
                    } else {
                        this@UserViewModel.alertViewModel.ShowAlert("Ошибка", mess)
                    }
                }
            }
        }
    }
    /**
     * Uses phone, the server value, not phoneEdit, and stores the returned code in smsCode. In
     * demo mode it returns silently.
     */
    fun getSMScode(){
        if (loginViewModel.isDemo) return
        viewModelScope.launch {
            this@UserViewModel.loadingViewModel.setLoad(true)
            globalClass.user_Stat.PhoneVerified(this@UserViewModel.phone){ is_success, mess, codeSMS ->
                this@UserViewModel.loadingViewModel.setLoad(false)
                if (is_success){
                    this@UserViewModel.smsCode = codeSMS
                }
                else {
                    this@UserViewModel.alertViewModel.ShowAlert("Ошибка", mess)
                }
            }
        }
    }

    /**
     * onLoad receives true or false when the server replies. In demo mode the method returns
     * without calling onLoad.
     */
    fun sendSMS(phone: String, sms: String, onLoad: (Boolean) -> Unit){
        if (loginViewModel.isDemo) return
        viewModelScope.launch {
            this@UserViewModel.loadingViewModel.setLoad(true)
            globalClass.user_Stat.sendSMS(phone,sms){ is_success ->
                this@UserViewModel.loadingViewModel.setLoad(false)
                if (is_success){
                    onLoad(true)
                }
                else {
                    this@UserViewModel.alertViewModel.ShowAlert("Ошибка", "Попробуйте позже")
                    onLoad(false)
                }
            }
        }
    }

    ///////////////////// -Новый номер телефона

    fun verificationPhoneOurSMS(onLoad: (Boolean) -> Unit){
        // The device identifier from sosStat is sent with phone and an empty third argument.
        val imei = globalClass.sosStat.getIMEI()
        viewModelScope.launch {
            this@UserViewModel.loadingViewModel.setLoad(true)
        globalClass.loginStat.VerificationPhoneOurSMS(this@UserViewModel.phone, imei, ""){ is_success, mess, is_12h ->
            this@UserViewModel.loadingViewModel.setLoad(false)
            // The alert appears only when the reply fails and has a message. isEndOf12hSMS and
            // onLoad receive is_12h whether the reply succeeds or not.
            if (!is_success && mess.isNotEmpty()){
                this@UserViewModel.alertViewModel.ShowAlert("Ошибка", mess)
            }
            this@UserViewModel.isEndOf12hSMS = is_12h
            onLoad(is_12h)
        }
        }
    }
    fun verificationPhoneOurSMS_sendKey(){
        viewModelScope.launch {
            this@UserViewModel.loadingViewModel.setLoad(true)
        globalClass.loginStat.LoginByPhoneOurSMS_sendKey(this@UserViewModel.phone, this@UserViewModel.smsOurKEY){ mess, user_enter ->
            this@UserViewModel.loadingViewModel.setLoad(false)
            // A true user_enter marks the phone as verified and shows the success alert through
            // PhoneVerifiedShow. Otherwise a non-empty message is shown as an error.
            if (user_enter){
                this@UserViewModel.isPhoneVerified = true
                this@UserViewModel.PhoneVerifiedShow()
            }
            else if (mess.length > 0) {
                this@UserViewModel.alertViewModel.ShowAlert("Ошибка", mess)
            }
        }
        }
    }

    ///////////////////// -Сканы документов
    fun requestArrDogovorFileName(){
        if (loginViewModel.isDemo){
            alertViewModel.ShowAlert("Демо режим","Недоступно в Демо Режиме")
            return
        }
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.user_Stat.requestArrDogovorFileName {
                // The list is replaced as a whole, and the spinner turns off only inside the
                // callback, after the list is filled.
                listFileSosDogovor.clear()
                for (item in it.list) {
                    listFileSosDogovor.add(item)
                }
                loadingViewModel.setLoad(false)
            }
        }
    }
    fun ListFileScanDoc(){
        if (loginViewModel.isDemo){
            alertViewModel.ShowAlert("Демо режим","Недоступно в Демо Режиме")
            return
        }
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            // Same pattern as the contract list: clear, refill from the reply, then hide the
            // spinner.
            globalClass.user_Stat.listFileScanDoc {
                listFileScanDoc.clear()
                for (item in it.list){
                    listFileScanDoc.add(item)
                }
                loadingViewModel.setLoad(false)
            }
        }
    }

    fun deleteFileScanDoc(filename: String){
        if (loginViewModel.isDemo){
            alertViewModel.ShowAlert("Демо режим","Недоступно в Демо Режиме")
            return
        }
        viewModelScope.launch {
            loadingViewModel.setLoad(true)
            globalClass.user_Stat.deleteFileScanDoc(filename){ is_success ->
                if (is_success) {
                    // After a successful delete the scan list is fetched again, so the screen
                    // shows the server's list rather than a local removal.
                    this@UserViewModel.ListFileScanDoc()
                }
                loadingViewModel.setLoad(false)
            }
        }
    }

    /**
     * A null imgUri does nothing. The size limit and the in-memory Base64 encoding match
     * uploadAvatar, and a successful upload refreshes the scan list.
     */
    fun uploadFileScanDoc(imgUri: Uri?){
        if (loginViewModel.isDemo){
            alertViewModel.ShowAlert("Демо режим","Недоступно в Демо Режиме")
            return
        }
        imgUri?.let { uri ->
            if (uri.length(globalClass.context)<10000000) {
                val inputStream = globalClass.context.contentResolver.openInputStream(uri)
                val fileBytes = inputStream?.readBytes()
                inputStream?.close()
                fileBytes?.let { bytes ->
                    val base64String = bytes.toBase64()
                    viewModelScope.launch {
                        loadingViewModel.setLoad(true)
                        globalClass.user_Stat.uploadFileScanDoc(base64String) { is_success, path ->
                            if (is_success) {
                                ListFileScanDoc()
                            }
                            loadingViewModel.setLoad(false)
                        }
                    }
                }
            } else {
                alertViewModel.ShowAlert("Ошибка","Файл слишком большой")
            }
        }
    }
}
