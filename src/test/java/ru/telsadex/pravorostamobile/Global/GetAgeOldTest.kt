/*
 * Checks that getAgeOld counts whole years up to today, so the age steps up on the birthday itself
 * and not at the start of the calendar year.
 */
package ru.telsadex.pravorostamobile.Global

import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.telsadex.pravorostamobile.Global.func.getAgeOld

class GetAgeOldTest {
    private fun bornYearsAgo(years: Int, plusDays: Int) = Calendar.getInstance().apply {
        add(Calendar.YEAR, -years)
        add(Calendar.DAY_OF_MONTH, plusDays)
    }.time

    @Test
    fun ageGrowsOnTheBirthdayNotOnNewYear() {
        assertEquals(18, getAgeOld(bornYearsAgo(18, 0)))
        // Born 18 years and one day from now, the birthday is tomorrow, so the age is still 17.
        assertEquals(17, getAgeOld(bornYearsAgo(18, 1)))
    }
}
