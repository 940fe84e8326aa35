/*
 * Wraps a drawable resource id and a description so that calling Content draws them as a Material
 * 3 Icon.
 */
package ru.telsadex.pravorostamobile.Login.view

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

class LoginScreenIconContent(
    private val image: Int,
    private val description: String
) {
    @Composable
    fun Content() {
        Icon(painter = painterResource(id = image), contentDescription = description)
    }
}
