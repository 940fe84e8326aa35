/*
 * Computes whole years of age against the current clock, and a date one year later, in the default
 * calendar.
 */
package ru.telsadex.pravorostamobile.Global.func

import java.util.Calendar
import java.util.Date

fun getAgeOld(date: Date): Int {
    val dateNow = Calendar.getInstance()
    dateNow.time = Date()

    val dob = Calendar.getInstance()
    dob.time = date

    // Calendar-year difference, one less while this year's birthday is still ahead.
    val beforeBirthday = dateNow[Calendar.MONTH] < dob[Calendar.MONTH] ||
            (dateNow[Calendar.MONTH] == dob[Calendar.MONTH] && dateNow[Calendar.DAY_OF_MONTH] < dob[Calendar.DAY_OF_MONTH])
    // Born 2000-06-15 and checked on 2024-06-10: 24 minus 1 gives 23.
    return dateNow[Calendar.YEAR] - dob[Calendar.YEAR] - (if (beforeBirthday) 1 else 0)
}

fun getDatePlusYear(date: Date): Date =
    Calendar.getInstance().apply {
        time = date
        // A February 29 date plus one year clamps to February 28.
        add(Calendar.YEAR, 1)
    }.time
