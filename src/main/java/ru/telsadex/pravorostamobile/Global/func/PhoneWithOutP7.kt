/*
 * Keeps only the last ten characters: "+79991234567" gives "9991234567".
 */
package ru.telsadex.pravorostamobile.Global.func

fun phoneWithOutP7(phone: String): String {
    var phone = phone
    while (phone.length > 10) {
        phone = phone.drop(1)
    }
    return phone
}
