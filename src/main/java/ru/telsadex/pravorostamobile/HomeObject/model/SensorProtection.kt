/*
 * Immutable value holding a single protection flag, compared by value because it is a data class.
 */
package ru.telsadex.pravorostamobile.HomeObject.model

data class SensorProtection (
    val protection: Boolean
)
