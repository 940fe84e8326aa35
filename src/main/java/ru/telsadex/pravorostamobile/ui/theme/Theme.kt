package ru.telsadex.pravorostamobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The screens use surface as the page background, background as the card background, and tertiary
 * for dividers, disabled buttons and hint text.
 */
private val AppColorScheme = lightColorScheme(
    primary = Color(0xFFD32F2F),
    onPrimary = Color(0xFFFFFFFF),
    secondary = Color(0xFF1565C0),
    tertiary = Color(0xFF8A8A8E),
    onTertiary = Color(0xFFFFFFFF),
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF1C1B1F),
    surface = Color(0xFFF2F2F7),
    onSurface = Color(0xFF1C1B1F),
)

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = AppColorScheme, content = content)
}
