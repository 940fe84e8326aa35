package ru.telsadex.pravorostamobile.BottomNavigation.navigation

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import ru.telsadex.pravorostamobile.R

/**
 * The dot sits over the menu icon only if the caller stacks both children, because offset moves
 * the dot 9dp right and 7dp up from its own layout position.
 */
internal val menuIconWithIndicator: @Composable () -> Unit = {
    // Иконка меню
    Icon(painterResource(R.drawable.baseline_menu_24),
        contentDescription = null,
        modifier = Modifier.size(30.dp))

    // Точка-индикатор поверх иконки меню
    Icon(painterResource(R.drawable.baseline_fiber_manual_record_24),
        contentDescription = null,
        modifier = Modifier.size(13.dp).offset(x = 9.dp, y = -7.dp),
        tint = MaterialTheme.colorScheme.primary
    )
}

/**
 * Same 30dp size as the indicator variant, so swapping the two keeps the icon in place.
 */
internal val menuIcon: @Composable () -> Unit = {
    /* --------------- Иконка для меню ------------------*/
    Icon(painterResource(R.drawable.baseline_menu_24),
        contentDescription = null,
        modifier = Modifier.size(30.dp)
    )
}
