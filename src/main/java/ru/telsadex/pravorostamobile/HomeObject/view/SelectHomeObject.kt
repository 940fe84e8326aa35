/*
 * Shows a scrollable, rounded list of the home objects held in the global view model's home list,
 * one tappable row per entry. Each row shows a house icon, the entry's cobject in larger type and
 * its caddress beneath it. Tapping a row hands that entry's list index to onSelect, so the caller
 * must look it up in the same list.
 */
package ru.telsadex.pravorostamobile.HomeObject.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.telsadex.pravorostamobile.R
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

@Composable
fun selectHomeObject(globalViewModel: GlobalViewModel, onSelect:(Int)->Unit) {
    // The outer column fills the available space and scrolls vertically, so long lists stay
    // reachable; the scroll position is remembered across recompositions.
    Column (modifier = Modifier
        .fillMaxSize()
        .clip(RoundedCornerShape(10.dp))
        .background(MaterialTheme.colorScheme.surface)
        .verticalScroll(rememberScrollState())
    ){
        // The inner card sits 20dp inside the outer surface and uses the background color, so it
        // stands out from the surface around it.
        Column (modifier = Modifier
            .padding(horizontal = 20.dp, vertical = 20.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.background)
        ) {
            // Rows are rebuilt from listHomeObject on each recomposition; an empty list leaves an
            // empty card.
            globalViewModel.homeViewModel.listHomeObject.forEachIndexed { i,json->
                Row (
                    modifier = Modifier
                        .padding(start = 10.dp, top  = 10.dp, bottom = 10.dp)
                        .fillMaxWidth()
                        .clickable {
                            // Only the position is passed, not the entry itself.
                            onSelect(i)
                        },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ){
                    // A null content description means screen readers skip this icon.
                    Icon(
                        painter = painterResource(R.drawable.baseline_home_24),
                        null,
                        modifier = Modifier.size(30.dp),
                        tint = MaterialTheme.colorScheme.primary)
                    Column (modifier = Modifier.padding(start = 10.dp)) {
                        Text(text = json.cobject, color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp)
                        Text(text = json.caddress, color = MaterialTheme.colorScheme.onBackground)
                    }
                }
                // The 50dp start inset equals 10dp row padding, 30dp icon and 10dp text padding,
                // so the divider starts under the text; one is drawn after every row, including
                // the last.
                HorizontalDivider(modifier = Modifier
                    .height(1.dp)
                    .padding(start = 50.dp, top = 0.dp)
                    .fillMaxWidth() , color =MaterialTheme.colorScheme.surface)
            }
        }
    }
}
