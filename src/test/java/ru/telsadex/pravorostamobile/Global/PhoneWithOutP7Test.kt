/*
 * Checks that phoneWithOutP7 keeps the last ten digits whether the number starts with +7 or 8, and
 * returns a shorter number unchanged.
 */
package ru.telsadex.pravorostamobile.Global

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.telsadex.pravorostamobile.Global.func.phoneWithOutP7

class PhoneWithOutP7Test {
    @Test
    fun keepsTheLastTenDigitsOfAnyPrefix() {
        assertEquals("9001234567", phoneWithOutP7("+79001234567"))
        assertEquals("9001234567", phoneWithOutP7("89001234567"))
        assertEquals("12345", phoneWithOutP7("12345"))
    }
}
