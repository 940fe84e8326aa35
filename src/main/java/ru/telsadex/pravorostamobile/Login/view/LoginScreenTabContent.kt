/*
 * Renders one login tab header as a row with a primary-tinted icon and a single-line label, both
 * taken from a NavItem.
 */
package ru.telsadex.pravorostamobile.Login.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.telsadex.pravorostamobile.BottomNavigation.navigation.NavItem

class LoginScreenTabContent(private val navItem: NavItem) {
    /**
     * Declared as a ColumnScope extension, so it can only be called from inside a Column's
     * content.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description, so accessibility services read only the label
            // text next to it.
            Icon(
                modifier = Modifier.size(30.dp),
                painter = painterResource(id = navItem.icon),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary
            )

            // maxLines = 1 keeps long labels from wrapping, and the two paddings give 10dp above
            // and below plus a 10dp gap from the icon.
            Text(
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp,
                maxLines = 1,
                modifier = Modifier
                    .padding(vertical = 10.dp)
                    .padding(start = 10.dp),
                text = navItem.label
            )
        }
    }
}
