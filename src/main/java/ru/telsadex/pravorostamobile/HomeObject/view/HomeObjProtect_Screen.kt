/*
 * Builds a screen for arming the selected home object: one row per sensor with a toggle, then a
 * button that starts arming. Sensor rows come from listHomeObject[selectObj].tsensor.list, while
 * each toggle reads and writes listSensorProtection at the same index, so the two lists must line
 * up by position and the protection list must be at least as long as the sensor list. Tapping a
 * toggle sends the flipped flag to setProtectSensorVal, and the bottom button calls protected_().
 * The loading and alert views of homeViewModel are emitted after the content column.
 */
package ru.telsadex.pravorostamobile.HomeObject.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.R

@Composable
fun HomeObjProtect_Screen(globalViewModel: GlobalViewModel, navController: NavHostController) {
    // The column scrolls vertically so long sensor lists stay reachable, and clip comes before
    // background so the fill follows the rounded corners.
    Column (
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
    ) {
        // The heading is uppercased at runtime, so it always shows in capitals whatever the
        // literal's case.
        Text(
            "Поставить на охрану".uppercase(),
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Start,
            modifier = Modifier
                .padding(top = 20.dp)
                .padding(start = 40.dp)
                .fillMaxWidth()
        )
        // The inner card uses the background color so it stands out against the surface color of
        // the outer column.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .padding(horizontal = 20.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.background)
        ) {
            // selectObj must be a valid index into listHomeObject. The index from forEachIndexed
            // is reused below to address listSensorProtection, which is what ties each toggle to
            // its sensor row.
            globalViewModel.homeViewModel.listHomeObject[globalViewModel.homeViewModel.selectObj].tsensor.list.forEachIndexed { index, item ->
                Row(
                    modifier = Modifier
                        .padding(start = 20.dp, top = 10.dp, end = 0.dp, bottom = 10.dp)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // The number and description share 70% of the row width, and the rest is left
                    // for the toggle button.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(0.7f),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The sensor number gets horizontal padding so it stays apart from the
                        // description text.
                        Text(
                            text = item.cnum.toString(),
                            color = MaterialTheme.colorScheme.onBackground,
                            modifier = Modifier
                                .padding(horizontal = 6.dp)
                        )
                        Text(
                            text = item.cdescription,
                            color = MaterialTheme.colorScheme.onBackground
                        )
                    }
                    // onClick sends the negation of the current flag with the row index. For
                    // example, tapping row 2 while its flag is true calls
                    // setProtectSensorVal(false, 2).
                    IconButton(
                        onClick = {
                            globalViewModel.homeViewModel.setProtectSensorVal(!globalViewModel.homeViewModel.listSensorProtection[index].protection, index)
                        },
                        modifier = Modifier
                            .padding(end = 20.dp)
                            .height(26.dp)
                            .width(50.dp)
                    ) {
                        // The icon is picked from the same flag as onClick reads, so the picture
                        // matches the value that a tap will invert.
                        if (globalViewModel.homeViewModel.listSensorProtection[index].protection) {
                            // The 24dp vector is scaled by 2.4 so it fills the 50 by 26 dp button,
                            // and the primary tint marks the on state.
                            Icon(
                                painter = painterResource(id = R.drawable.baseline_toggle_on_24),
                                contentDescription = null,
                                modifier = Modifier
                                    .scale(2.4f),
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        } else {
                            // The off state uses the tertiary tint so it is told apart from the
                            // primary-tinted on icon.
                            Icon(
                                painter = painterResource(id = R.drawable.baseline_toggle_off_24),
                                contentDescription = null,
                                modifier = Modifier
                                    .scale(2.4f),
                                tint = MaterialTheme.colorScheme.tertiary,
                            )
                        }
                    }
                }
                // A divider follows every row, the last one included, and its surface color makes
                // it look like a gap between rows.
                HorizontalDivider(
                    modifier = Modifier
                        .height(1.dp)
                        .padding(start = 20.dp, top = 0.dp)
                        .fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surface
                )
            }
        }
        // clickable is applied after padding and clip, so only the rounded 60dp area reacts to
        // taps and the outer padding does not.
        Box(
            Modifier
                .padding(horizontal = 20.dp, vertical = 20.dp)
                .fillMaxWidth()
                .height(60.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.primary)
                .clickable {
                    // protected_ takes no arguments, so whatever it acts on comes from
                    // homeViewModel's own state, such as the flags set by the toggles above.
                    globalViewModel.homeViewModel.protected_()
                }, contentAlignment = Alignment.Center
        ) {
            Text(
                text = "Поставить",
                color = MaterialTheme.colorScheme.onPrimary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 10.dp)
            )
        }

    }
    // The loading view is emitted after the column, and how it overlaps the content depends on the
    // caller's layout.
    LodingView(loadingViewModel = globalViewModel.homeViewModel.loadingViewModel)
    // The alert view follows the loading view and is driven by homeViewModel's alertViewModel.
    AlertView(alertViewModel = globalViewModel.homeViewModel.alertViewModel)
}
