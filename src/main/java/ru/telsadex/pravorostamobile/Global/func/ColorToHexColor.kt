/*
 * Formats a Color as lowercase #rrggbb, dropping alpha; opaque red gives #ff0000.
 */
package ru.telsadex.pravorostamobile.Global.func

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

fun Color.toHexColor(): String =
    "#" + "%08x".format(this.toArgb()).substring(2)
