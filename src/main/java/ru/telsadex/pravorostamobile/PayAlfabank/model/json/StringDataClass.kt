/*
 * Immutable wrapper around one string, with generated equality and copy.
 */
package ru.telsadex.pravorostamobile.PayAlfabank.model.json

data class StringDataClass(
    val str : String
)
