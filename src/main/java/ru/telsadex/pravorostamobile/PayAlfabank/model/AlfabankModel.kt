package ru.telsadex.pravorostamobile.PayAlfabank.model

/**
 * The data of one gateway payment: the merchant's account at the gateway (userName, password, REST
 * base URL, the firm's INN) and the order being paid. Amounts are in kopecks; RequrentDateEnd is
 * the gateway's recurringExpiry (yyyyMMdd).
 */
class AlfabankModel(
    private val merchantLogin: String = "",
    private val merchantPass: String = "",
    private val merchantURL: String = "",
    private val firmINN: String = "",
    private val clientId: String = "",
    private val orderNumber: String = "",
    private val description: String = "",
    private val amount: String = "",
    private val email: String = "",
    private val requrentDateEnd: String = ""
) {
    fun getMerchantLogin() = merchantLogin
    fun getMerchantPass() = merchantPass
    fun getMerchantURL() = merchantURL
    fun getFirmINN() = firmINN
    fun getclientId() = clientId
    fun getOrderNumber() = orderNumber
    fun getdescription() = description
    fun getamount() = amount
    fun getemail() = email
    fun getRequrentDateEnd() = requrentDateEnd
}
