/*
 * Encodes bytes as standard padded Base64 text, without line breaks.
 */
package ru.telsadex.pravorostamobile.Global.func

import java.util.Base64

fun ByteArray.toBase64(): String =
    String(Base64.getEncoder().encode(this))
