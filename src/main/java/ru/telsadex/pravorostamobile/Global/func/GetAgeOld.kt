package ru.telsadex.pravorostamobile.Global.func

import java.util.Calendar
import java.util.Date

fun getAgeOld(date: Date): Int {
    val dateNow = Calendar.getInstance()
    dateNow.time = Date()

    val dob = Calendar.getInstance()
    dob.time = date

    // Plain calendar-year difference; month and day do not affect the result.
    return dateNow[Calendar.YEAR] - dob[Calendar.YEAR]
}

fun getDatePlusYear(date: Date): Date =
    Calendar.getInstance().apply {
        time = date
        // Calendar clamps the day, so Feb 29 plus one year gives Feb 28.
        add(Calendar.YEAR, 1)
    }.time
