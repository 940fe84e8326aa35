/*
 * Turns a JSON array of orders into a list of OrderPayJSON objects, rebuilding the list on each
 * update call, and can write key fields of every entry to the debug log.
 */
package ru.telsadex.pravorostamobile.PayAlfabank.model.json

import android.util.Log
import org.json.JSONArray

class OrderPayJSON_list {

    val list : ArrayList<OrderPayJSON> = ArrayList()

    fun update(jsonArray : JSONArray?) {

        // Cleared before the null check, so passing null empties the list instead of keeping the
        // old orders.
        list.clear()
        if (jsonArray == null ) return

        val ordersCount = jsonArray.length()
        for (i in 0 until ordersCount) {
            val jObject = jsonArray.getJSONObject(i)
            val order_new = OrderPayJSON()
            order_new.update(jObject)
            list.add(order_new)
        }
    }

    fun print() {
        val listSize = list.size
        for (i in 0 until listSize) {
            Log.d("Debug", "name: ${list[i].name}, dogovor:  ${list[i].dogovor}, organizaciya:  ${list[i].organizaciya}, abonent_pay:  ${list[i].abonent_pay}, balance:  ${list[i].balance}")
            Log.d("Debug", "requrent_pay_en: ${list[i].requrent_pay_en}, requrent_pay_message:  ${list[i].requrent_pay_message}")
        }

    }

}
