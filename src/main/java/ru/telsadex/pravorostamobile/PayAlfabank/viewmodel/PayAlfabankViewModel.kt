/*
 * Holds the state of a payment screen: the user's contracts and debts loaded from
 * globalClass.getPayStat(), an editable amount for each contract, and the cards saved on the
 * payment gateway. update fills listOrder and listPaySumm together, so entry i of one belongs to
 * entry i of the other, and the index-based helpers further down rely on that pairing.
 * alfabankGetCard rebuilds the card list and always ends it with a "newcard" pseudo-entry.
 * selCardBindingId records which card the register and unbind requests use. The register calls
 * read order, amount and credentials from the shared getAlfabankModel() and return the payment
 * form URL through onLoad. In demo mode update loads a fixed sample, and the getBindings, register
 * and unBindCard methods return without doing anything.
 */
package ru.telsadex.pravorostamobile.PayAlfabank.viewmodel

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Date
import ru.telsadex.pravorostamobile.Global.func.getDatePlusYear
import ru.telsadex.pravorostamobile.Global.model.GlobalClass
import ru.telsadex.pravorostamobile.Global.viewmodel.AlertViewModel
import ru.telsadex.pravorostamobile.Global.viewmodel.LoadingViewModel
import ru.telsadex.pravorostamobile.Login.viewmodel.LoginViewModel
import ru.telsadex.pravorostamobile.PayAlfabank.model.RateLimiter
import ru.telsadex.pravorostamobile.PayAlfabank.model.json.AlfaGetBindings
import ru.telsadex.pravorostamobile.PayAlfabank.model.json.AlfabankCardJSON
import ru.telsadex.pravorostamobile.PayAlfabank.model.json.OrderPayJSON
import ru.telsadex.pravorostamobile.PayAlfabank.model.json.StringDataClass

/**
 * Both constructor arguments are shared: globalClass supplies the payment service behind every
 * request, and loginViewModel decides demo mode and re-checks the session when loading returns
 * nothing.
 */
class PayAlfabankViewModel (val globalClass: GlobalClass, val loginViewModel: LoginViewModel):ViewModel() {

    /**
     * Each instance creates its own loading and alert models, so the screen must observe these
     * instances to see the spinners and alerts raised here.
     */
    val loadingViewModel = LoadingViewModel()
    val alertViewModel = AlertViewModel()
    val rateLimiter = RateLimiter(180)

    /**
     * listOrder and listPaySumm are index-parallel: listPaySumm[i] is the editable amount for
     * listOrder[i], and every index-based method below assumes this.
     */
    val listOrder = mutableStateListOf<OrderPayJSON>()

    /**
     * The setter is private because changeSelCard replaces the whole list object, so callers
     * should read the list through this property rather than keep a reference to it.
     */
    var listAlfabankCard= mutableStateListOf<AlfabankCardJSON>()
        private set

    var isSaveCard by mutableStateOf(true)

    /**
     * Holds either a bindingId from the gateway or the sentinel "newcard". It stays empty until
     * alfabankGetCard, addNewCard or changeSelCard sets it.
     */
    var selCardBindingId by mutableStateOf(value = "")
        private set
    var AlfabankPayformUrl by mutableStateOf("")
        private set

    val listPaySumm = mutableStateListOf<StringDataClass>()

    var requrentSumm by mutableStateOf("")
        private set

    var isUpdate by mutableStateOf(false)
        private set
    var timeUpdate by mutableStateOf(0L)
        private set

    /**
     * Starts as getDatePlusYear applied to the current date and changes only through the
     * DateRequrentEnd(Date) setter.
     */
    var DateRequrentEnd by mutableStateOf(getDatePlusYear(Date()))
        private set

    fun DateRequrentEnd(newval: Date){ DateRequrentEnd = newval }

    /**
     * Loads one fixed sample order whose amount equals its dolg, without any network call or
     * loading indicator.
     */
    fun Demo(){
        listOrder.clear()
        listPaySumm.clear()
        listAlfabankCard.clear()

        val json = OrderPayJSON()
        json.dogovor_id = "123"
        json.organizaciya_id = "123"
        json.user_id = "0"
        json.name = "Иванов И.И."
        json.dogovor = "П0000001 (Договор № 1 от 01.01.2001г.)"
        json.organizaciya = "ООО \"Пример\""
        json.dolg = "100"
        json.avans = "0"
        json.abonent_pay = "100.00"
        json.licevoy_schet = "000"
        json.balance = "-100р."
        listOrder.add(json)
        listPaySumm.add(StringDataClass(json.dolg))

        isUpdate=true
    }

    fun update(){
        if (loginViewModel.isDemo){
            Demo()
        }else {

            // Outside demo mode the request is wrapped in rateLimiter.run. Loading is switched on
            // before the call and switched off inside the callback on both outcomes.
            rateLimiter.run {
                viewModelScope.launch {

                    loadingViewModel.setLoad(true)
                    globalClass.getPayStat().update { json_list ->
                        if (json_list != null) {
                            listOrder.clear()
                            listPaySumm.clear()
                            isUpdate = true
                            for (json in json_list.list) {
                                listOrder.add(json)

                                // Debts between 0 and 1 are raised to 1, so dolg "0.4" becomes 1.0
                                // and is shown as "1". Zero and negative values pass through
                                // unchanged.
                                var sum = json.dolg.toDouble()
                                if (sum > 0 && sum < 1) sum = 1.0

                                var strSum = sum.toString()
                                // Whole numbers lose the ".0" that Double.toString adds: 100.0
                                // becomes "100", while 150.5 stays "150.5".
                                if (sum == sum.toInt().toDouble()) strSum = sum.toInt().toString()

                                listPaySumm.add(StringDataClass(strSum))
                            }
                            Log.e("Debug", "PayViewModel Update")
                        } else {
                            loginViewModel.checkLogin()
                        }
                        loadingViewModel.setLoad(false)
                    }
                }
            }
        }

    }

    fun alfabankGetCard(){
        if (loginViewModel.isDemo) return

        // Credentials and clientId are read from the shared model on every call, so changes made
        // there apply to the next request.
        val data = mapOf(
            "userName" to  globalClass.getPayStat().getAlfabankModel().getMerchantLogin(),
            "password" to  globalClass.getPayStat().getAlfabankModel().getMerchantPass(),
            "clientId" to  globalClass.getPayStat().getAlfabankModel().getclientId()
        )

        viewModelScope.launch {
            loadingViewModel.setLoad(true)

            globalClass.getPayStat().alfabankRest(
                globalClass.getPayStat().getAlfabankModel().getMerchantURL(),
                "getBindings.do", data) { status, rs ->

                loadingViewModel.setLoad(false)

                // The list is cleared before the status is checked, so a failed request leaves
                // only the "newcard" entry added at the end.
                listAlfabankCard.clear()

                if (status) {
                    val gson = Gson()
                    var firstelement = true


                    val bindingsReply = gson.fromJson(rs, AlfaGetBindings::class.java)
                    // Only errorCode "0" fills the list. Any other code leaves just the new-card
                    // entry.
                    if (bindingsReply.getErrorCode() == "0"){
                        for (binding in bindingsReply.getBindings()) {
                            // Only bindings of category "C" are added to the list; every binding
                            // is logged either way.
                            if (binding.getBindingCategory() == "C") {
                                val json = AlfabankCardJSON()
                                json.setBindingId(binding.getBindingId())
                                json.setMaskedPan(binding.getMaskedPan())
                                json.setExpiryDate(binding.getExpiryDate())
                                json.setPaymentWay(binding.getPaymentWay())
                                // The label is split into groups of four characters joined by
                                // dashes, for example "1234567890123456" becomes
                                // "1234-5678-9012-3456".
                                val displayLabel = binding.getDisplayLabel().chunked(4).joinToString("-")
                                json.setDisplayLabel(displayLabel)
                                json.setBindingCategory(binding.getBindingCategory())
                                // The first accepted binding becomes the default selection and
                                // overwrites any earlier selCardBindingId.
                                if (firstelement){
                                    json.setSelected(true)
                                    selCardBindingId = binding.getBindingId()
                                    firstelement=false
                                }
                                listAlfabankCard.add(json)
                            }
                            Log.d("Debug", "${binding.getDisplayLabel()} (${binding.getBindingCategory()})")
                        }
                    }

                } else {
                    Log.e("Debug", "alfabankGetCard rs $rs ")
                }
                // Runs after every response, whether it succeeded or failed, so the pseudo-card is
                // always the last entry.
                addNewCard()
            }

        }

    }
    /**
     * Appends the entry for paying with a new card or SBP. It is selected only when no saved card
     * was added before it.
     */
    fun addNewCard(){
        val json = AlfabankCardJSON()
        json.setBindingId("newcard")
        json.setMaskedPan("")
        json.setExpiryDate("")
        json.setPaymentWay("")
        json.setDisplayLabel("Новая карта или СБП")
        json.setBindingCategory("C")
        if (listAlfabankCard.size==0) {
            json.setSelected(true)
            selCardBindingId = json.getBindingId()
        }
        listAlfabankCard.add(json)
    }

    /**
     * Flags every entry whose bindingId matches the given card and stores that id. The same
     * objects are copied into a new list, which then replaces the property.
     */
    fun changeSelCard(card: AlfabankCardJSON){

        val newlistAlfabankCard = mutableStateListOf<AlfabankCardJSON>()
        newlistAlfabankCard.clear()
        for (json in listAlfabankCard){
            if (json.getBindingId() == card.getBindingId()) {
                json.setSelected(true)
                selCardBindingId = json.getBindingId()
            } else json.setSelected(false)
            newlistAlfabankCard.add(json)
        }
        listAlfabankCard.clear()
        listAlfabankCard = newlistAlfabankCard
    }


    /**
     * Apart from phone, every parameter comes from the shared gateway model, so that model must
     * already hold the chosen order's number and amount before this call.
     */
    fun AlfabankRegPay(phone: String, onLoad: (Boolean,String, String) -> Unit){
        if (loginViewModel.isDemo) return

        var data = mapOf(
            "userName" to  globalClass.getPayStat().getAlfabankModel().getMerchantLogin(),
            "password" to  globalClass.getPayStat().getAlfabankModel().getMerchantPass(),
            "orderNumber" to globalClass.getPayStat().getAlfabankModel().getOrderNumber(),
            "description" to  globalClass.getPayStat().getAlfabankModel().getdescription(),
            "amount" to  globalClass.getPayStat().getAlfabankModel().getamount(),
            "email" to  globalClass.getPayStat().getAlfabankModel().getemail(),
            "phone" to phone,
            "pageView" to "MOBILE",
            "clientId" to globalClass.getPayStat().getAlfabankModel().getclientId(),
            "returnUrl" to "https://payments.example/?page=paymobilers&companyId=${globalClass.getPayStat().getAlfabankModel().getFirmINN()}")

        // A saved card is paid by sending its bindingId. For a new card, binding creation is
        // requested only while isSaveCard is true.
        if (selCardBindingId == "newcard") {
            if (isSaveCard) data = data + ("features" to "FORCE_CREATE_BINDING")
        } else data = data + ("bindingId" to selCardBindingId)

        viewModelScope.launch {
            loadingViewModel.setLoad(true)

            globalClass.getPayStat().alfabankRest(
                globalClass.getPayStat().getAlfabankModel().getMerchantURL(),
                "register.do", data) { status, rs ->

                loadingViewModel.setLoad(false)

                // On a transport failure the raw rs is forwarded to onLoad as the error text.
                if (status) {
                    // Разбираем JSON ответ
                    val json = JSONObject(rs)

                    // Any errorCode key is reported as a failure, whatever its value. Success
                    // needs both orderId and formUrl; the form URL is stored and passed to onLoad.
                    if (json.has("errorCode")) {
                        val errorCode = json.getString("errorCode")
                        val errorMessage = if (!json.has("errorMessage")) "Неизвестная ошибка" else json.getString("errorMessage")

                        onLoad(false, errorMessage, "")
                    } else if (json.has("orderId") && json.has("formUrl")) {
                        val orderId = json.getString("orderId")
                        AlfabankPayformUrl = json.getString("formUrl")
                        Log.e("Debug", "payURL  $AlfabankPayformUrl ")
                        onLoad(true,"",AlfabankPayformUrl)
                    } else onLoad(false, "Ошибка декодирования", "")
                } else onLoad(false,rs,"")
            }

        }

    }

    /**
     * Differs from AlfabankRegPay in three ways: orderNumber comes from the caller, a binding is
     * always requested, and jsonParams carries the recurrence end date from the shared model. The
     * selected card is not sent.
     */
    fun AlfabankRegRequrentPay(phone: String, orderNumber:String, onLoad: (Boolean,String, String) -> Unit){
        if (loginViewModel.isDemo) return

        var data = mapOf(
            "userName" to  globalClass.getPayStat().getAlfabankModel().getMerchantLogin(),
            "password" to  globalClass.getPayStat().getAlfabankModel().getMerchantPass(),
            "orderNumber" to orderNumber,
            "description" to  globalClass.getPayStat().getAlfabankModel().getdescription(),
            "amount" to  globalClass.getPayStat().getAlfabankModel().getamount(),
            "email" to  globalClass.getPayStat().getAlfabankModel().getemail(),
            "phone" to phone,
            "clientId" to globalClass.getPayStat().getAlfabankModel().getclientId(),
            "pageView" to "MOBILE",
            "returnUrl" to "https://payments.example/?page=paymobilers&companyId=${globalClass.getPayStat().getAlfabankModel().getFirmINN()}",
            "features" to "FORCE_CREATE_BINDING",
            "jsonParams" to "{\"recurringExpiry\":\"${globalClass.getPayStat().getAlfabankModel().getRequrentDateEnd()}\", " +
                    "\"recurringFrequency\":\"10\"}")


        viewModelScope.launch {
            loadingViewModel.setLoad(true)

            globalClass.getPayStat().alfabankRest(
                globalClass.getPayStat().getAlfabankModel().getMerchantURL(),
                "register.do", data) { status, rs ->

                loadingViewModel.setLoad(false)

                if (status) {
                    // Разбираем JSON ответ
                    val json = JSONObject(rs)

                    // Response handling is the same as in AlfabankRegPay: the presence of
                    // errorCode means failure, and orderId plus formUrl means success.
                    if (json.has("errorCode")) {
                        val errorCode = json.getString("errorCode")
                        val errorMessage = if (!json.has("errorMessage")) "Неизвестная ошибка" else json.getString("errorMessage")

                        onLoad(false, errorMessage, "")
                    } else if (json.has("orderId") && json.has("formUrl")) {
                        val orderId = json.getString("orderId")
                        AlfabankPayformUrl = json.getString("formUrl")
                        Log.e("Debug", "payURL  $AlfabankPayformUrl ")
                        onLoad(true,"",AlfabankPayformUrl)
                    } else onLoad(false, "Ошибка декодирования", "")
                } else onLoad(false,rs,"")
            }

        }

    }

    fun DeleteCard(){
        if (loginViewModel.isDemo) return

        // The "newcard" pseudo-entry cannot be unbound, so an alert is shown instead of sending a
        // request.
        if (selCardBindingId == "newcard") alertViewModel.ShowAlert("Ошибка", "Выберите карту которую желаете удалить")
        else{
            val data = mapOf(
                "userName" to  globalClass.getPayStat().getAlfabankModel().getMerchantLogin(),
                "password" to  globalClass.getPayStat().getAlfabankModel().getMerchantPass(),
                "bindingId" to  selCardBindingId)

            viewModelScope.launch {
                loadingViewModel.setLoad(true)

                globalClass.getPayStat().alfabankRest(
                    globalClass.getPayStat().getAlfabankModel().getMerchantURL(),
                    "unBindCard.do", data) { status, rs ->
                    loadingViewModel.setLoad(false)
                    Log.e("Debug", "unBindCard  $rs ")
                    if (status) {
                        // Разбираем JSON ответ
                        val json = JSONObject(rs)

                        if (json.has("errorCode")) {
                            val errorCode = json.getString("errorCode")
                            val msg = if (json.has("errorMessage")) json.getString("errorMessage") else "Неизвестная ошибка"
                            // Here errorCode "0" means success, after which alfabankGetCard
                            // rebuilds the list and reselects its first card. A failed transport
                            // call is only logged.
                            if (errorCode == "0") alfabankGetCard()
                            else alertViewModel.ShowAlert("Ошибка $errorCode",msg)
                        }
                    }
                }

            }
        }
    }

    fun requrentSumm(newval: String){ requrentSumm = newval }

    fun setPayStr(index:Int, str:String){
        // Replaces the element with a copy instead of mutating it, so the snapshot list registers
        // the change. Indices at or beyond the size are ignored.
        if (index<listPaySumm.size) listPaySumm[index] = listPaySumm[index].copy(str = str)
    }

    fun isPayStrNotNull(index:Int):Boolean{
        if (index<listPaySumm.size){
            try {
                // Returns true only for amounts that parse as at least 1: "1" passes, "0.99"
                // fails, and text such as "abc" fails through the caught exception.
                if (listPaySumm[index].str.toFloat()>=1) return true
            }catch (e: Exception){
            }
        }
        return false
    }

    fun isPayAvalible(index:Int):Boolean{
        if (index<listOrder.size){
            val json = listOrder[index]
            // The payment service decides availability for the order at that index; out-of-range
            // indices give false.
            return globalClass.getPayStat().isPayAvalible(json)
        }
        return false
    }

    /**
     * Passes the order, the user info and the edited amount to the payment service. Both lists are
     * bounds-checked because they are filled together but edited separately.
     */
    fun setPayData(index: Int){
        if (index<listOrder.size){
            if (index<listPaySumm.size){
                val json = listOrder[index]
                val str = listPaySumm[index].str
                globalClass.getPayStat().setPayData(json, globalClass.user_Stat.getUserInfoJSON(), str)
            }
        }
    }
    /**
     * Unlike setPayData, this ignores the edited amount and sets requrentSumm from the order's
     * abonent_pay.
     */
    fun setPayRequrentData(index: Int){
        if (index<listOrder.size){
            if (index<listPaySumm.size){
                val json = listOrder[index]
                globalClass.getPayStat().setRequrentPayData(json, globalClass.user_Stat.getUserInfoJSON())
                requrentSumm(json.abonent_pay)
            }
        }
    }

    /**
     * These two site calls do not check demo mode. They only wrap the service call with the
     * loading indicator and forward isErr and the message to onLoad.
     */
    fun sendRegRequrentPayToSite(onLoad: (Boolean,String) -> Unit){
        viewModelScope.launch {
            loadingViewModel.setLoad(true)

            globalClass.getPayStat().sendRegRequrentPayToSite{isErr, mess->
                loadingViewModel.setLoad(false)
                onLoad(isErr, mess)
            }
        }
    }
    fun sendCancelRequrentPayToSite(onLoad: (Boolean,String) -> Unit){

        viewModelScope.launch {
            loadingViewModel.setLoad(true)

            globalClass.getPayStat().sendCancelRequrentPayToSite{isErr, mess->
                loadingViewModel.setLoad(false)
                onLoad(isErr, mess)
            }
        }
    }

}
