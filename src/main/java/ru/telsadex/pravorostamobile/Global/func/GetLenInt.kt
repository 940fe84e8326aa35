/*
 * Counts only the digits and spaces in a string; "+7 (99)" gives 5.
 */
package ru.telsadex.pravorostamobile.Global.func

import kotlin.text.Regex

fun getLenInt(str: String): Int =
    str
        .replace(Regex("[^0-9 ]"), "")
        .length
