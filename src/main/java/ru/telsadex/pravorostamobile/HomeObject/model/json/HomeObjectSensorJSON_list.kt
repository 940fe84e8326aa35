/*
 * Keeps the sensors of a home object as an ordered list that starts with eight placeholders and is
 * rebuilt from a JSON array on each update, while print logs every entry for debugging.
 */
package ru.telsadex.pravorostamobile.HomeObject.model.json

import android.util.Log
import org.json.JSONArray

class HomeObjectSensorJSON_list {
    val list : ArrayList<HomeObjectSensorJSON> = ArrayList()

    // Default set of 8 sensors numbered from 1
    init {
        for (i in (0 until 8)){
            val sensor = HomeObjectSensorJSON()
            sensor.cnum = i + 1
            list.add(sensor)
        }
    }

    fun update(jArray: JSONArray?){
        // Clearing first means a null array leaves the list empty rather than restoring the eight
        // defaults.
        list.clear()
        if (jArray != null){
            for (index in (0 until jArray.length())){
                val jObj = jArray.getJSONObject(index)
                val sens = HomeObjectSensorJSON()
                sens.update(jObj)
                list.add(sens)
            }
        }
    }

    fun print(){
        for (i in (0 until list.size)){
            Log.d("Debug",  "cnum: ${list[i].cnum}, ctype:  ${list[i].ctype}, " +
                    "cdescription:  ${list[i].cdescription}, cprotected:  ${list[i].cprotected}")
        }
    }
}
