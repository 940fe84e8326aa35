/*
 * Shows a three-wheel day, month and year picker over a Material3 DatePickerState and writes each
 * wheel change back into that state. Day, month and year live in remembered MutableStates taken
 * once from the state's selected millis, and the day wheel's length follows lastDay. Each wheel's
 * callback updates its own value. The month and year wheels then call adjustDay to clamp the day,
 * and changeDate rebuilds the millis and reports the state through onDateSelected.
 */
package ru.telsadex.pravorostamobile.Global.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import ru.telsadex.pravorostamobile.Global.func.convertMillisToDateDay
import ru.telsadex.pravorostamobile.Global.func.convertMillisToDateMount
import ru.telsadex.pravorostamobile.Global.func.convertMillisToDateYear

@Composable
fun CirculareDatePicker(
    state: DatePickerState,
    onDateSelected: (DatePickerState) -> Unit,
    onDismiss: () -> Unit
) {
    // The state's selected millis must be non-null, or the !! throws. These values are remembered
    // without keys, so they are read from the state only on first composition.
    val day = remember { mutableStateOf(convertMillisToDateDay(state.selectedDateMillis!!)) }
    val month = remember { mutableStateOf(convertMillisToDateMount(state.selectedDateMillis!!)) }
    val year = remember { mutableStateOf(convertMillisToDateYear(state.selectedDateMillis!!)) }
    // Sets the length of the day wheel, and adjustDay keeps the day at or below it.
    val lastDay = remember { mutableStateOf(lastDayInMonth(month.value, year.value)) }
    val months = listOf(
        "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
        "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"
    )

    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        val h = 70.dp
        val selectedDateMillis = state.selectedDateMillis!!
        InfiniteCircularList(
            50.dp,
            h,
            items = (1..lastDay.value).toMutableList(),
            selectedItem = convertMillisToDateDay(selectedDateMillis),
            textStyle = TextStyle(fontSize = 23.sp),
            textColor = MaterialTheme.colorScheme.tertiary,
            selectedTextColor = MaterialTheme.colorScheme.secondary,
            onItemSelected = { index, item ->
                day.value = item
                changeDate(state, onDateSelected, year, month, day)
            }
        )

        InfiniteCircularList(
            200.dp,
            h,
            items = months,
            selectedItem = months[convertMillisToDateMount(selectedDateMillis) - 1],
            textStyle = TextStyle(fontSize = 23.sp),
            textColor = MaterialTheme.colorScheme.tertiary,
            selectedTextColor = MaterialTheme.colorScheme.secondary,
            onItemSelected = { index, item ->
                month.value = index + 1
                adjustDay(month, year, lastDay, day)
                changeDate(state, onDateSelected, year, month, day)
            }
        )

        InfiniteCircularList(
            100.dp,
            h,
            items = (state.yearRange.first..state.yearRange.last).toList(),
            selectedItem = convertMillisToDateYear(selectedDateMillis),
            textStyle = TextStyle(fontSize = 23.sp),
            textColor = MaterialTheme.colorScheme.tertiary,
            selectedTextColor = MaterialTheme.colorScheme.secondary,
            onItemSelected = { index, item ->
                year.value = item
                adjustDay(month, year, lastDay, day)
                changeDate(state, onDateSelected, year, month, day)
            }
        )
    }
}
private fun lastDayInMonth(month: Int, year: Int): Int {
    return when (month) {
        2 -> {
            // A year not divisible by 4, or divisible by 25 but not by 16 (a century not divisible
            // by 400), gives 28: 1900 gives 28, while 2000 and 2024 give 29.
            if ((year and 0x03) != 0 || ((year % 25) == 0 && ((year and 0x0F) != 0)))
                28
            else
                29
        }
        else -> {
            // (month - 1) % 7 % 2 is 1 only for April, June, September and November: month 9 gives
            // 8 % 7 = 1, so 30, and month 8 gives 7 % 7 = 0, so 31.
            31 - ((month - 1) % 7 % 2)
        }
    }
}

/**
 * Only the date fields are set, so the hour, minute, second and millisecond stay those of the
 * current moment in UTC.
 */
private fun changeDate(state: DatePickerState, onDateSelected: (DatePickerState) -> Unit, year: MutableState<Int>, month: MutableState<Int>, day: MutableState<Int>) {
    // Создание нового объекта Calendar: in UTC, as the picker's state keeps the UTC day of the
    // millis, so the day picked is the day stored whatever the local time of day.
    val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))

    // Установите новые значения для года, месяца и дня
    calendar.set(Calendar.YEAR, year.value)
    calendar.set(Calendar.MONTH, month.value - 1) // Calendar.MONTH начинается с 0
    calendar.set(Calendar.DAY_OF_MONTH, day.value)

    // Получите время в миллисекундах из календаря
    val millis = calendar.timeInMillis

    // Создайте объект Date из миллисекунд
    val date = Date(millis)
    // If the assignment throws, the current moment is stored instead.
    try {
        state.selectedDateMillis = date.time
    }
    catch (e: Exception) {
        state.selectedDateMillis = Date().time
    }
    // The callback gets the same state object that was just updated.
    onDateSelected(state)

}

/**
 * The day is clamped only when the month length changes. For example, day 31 followed by a switch
 * to February 2023 sets both lastDay and day to 28. Because day never exceeds lastDay, an
 * unchanged length needs no clamp.
 */
private fun adjustDay(month: MutableState<Int>, year: MutableState<Int>, lastDay: MutableState<Int>, day: MutableState<Int>) {
    var ld = lastDayInMonth(month.value, year.value)
    if (lastDay.value != ld) {
        lastDay.value = ld
        if (day.value > ld) {
            day.value = lastDay.value
        }
    }

}
