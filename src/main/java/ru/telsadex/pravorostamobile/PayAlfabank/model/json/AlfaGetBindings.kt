/*
 * Holds the parsed getBindings.do reply. Gson writes the private fields by reflection, so their
 * names must match the reply's keys, and a field keeps its default when its key is absent. Each
 * Binding describes one saved card.
 */
package ru.telsadex.pravorostamobile.PayAlfabank.model.json

/**
 * The gateway's getBindings.do reply, filled by Gson: errorCode "0" with the client's bindings, or
 * an errorCode and errorMessage.
 */
class AlfaGetBindings {
    private var errorCode: String = ""
    private var errorMessage: String = ""
    /**
     * Stays an empty list when the reply carries no bindings.
     */
    private var bindings: ArrayList<Binding> = ArrayList()

    fun getErrorCode() = errorCode
    fun getBindings() = bindings

    class Binding {
        private var bindingId: String = ""
        private var maskedPan: String = ""
        private var expiryDate: String = ""
        private var paymentWay: String = ""
        private var displayLabel: String = ""
        private var bindingCategory: String = ""

        fun getBindingId() = bindingId
        fun getMaskedPan() = maskedPan
        fun getExpiryDate() = expiryDate
        fun getPaymentWay() = paymentWay
        fun getDisplayLabel() = displayLabel
        fun getBindingCategory() = bindingCategory
    }
}
