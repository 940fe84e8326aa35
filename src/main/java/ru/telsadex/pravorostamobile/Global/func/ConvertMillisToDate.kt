/*
 * Formats epoch milliseconds or a Date in the device's default time zone and locale, as display
 * text, API text, or separate year, month and day numbers.
 */
package ru.telsadex.pravorostamobile.Global.func

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun convertMillisToDate(millis: Long): String =
    SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date(millis))

fun convertDateToStrDateAPI(date: Date): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)

fun convertMillisToDateYear(millis: Long): Int =
    SimpleDateFormat("yyyy", Locale.getDefault()).format(Date(millis)).toInt()

/**
 * Months come out 1 to 12, not 0-based like Calendar.MONTH.
 */
fun convertMillisToDateMount(millis: Long): Int =
    SimpleDateFormat("MM", Locale.getDefault()).format(Date(millis)).toInt()

fun convertMillisToDateDay(millis: Long): Int =
    SimpleDateFormat("dd", Locale.getDefault()).format(Date(millis)).toInt()
