/*
 * Lets the user pick a new tariff and submit the change. The current tariff id comes from
 * `sosViewModel`, while the pending choice lives in `sosWizardViewModel.selectTarifId`. On entry
 * the screen seeds that choice with the current id and requests the tariff list. Each visible
 * tariff is drawn as a radio row with a description that folds open or shut through a per-index
 * flag list. A bottom bar sends the choice to `sosViewModel.changeTarif` only when it differs from
 * the current tariff. Loading and alert views from both view models are emitted after the content.
 */
package ru.telsadex.pravorostamobile.SOS.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.R

@Composable
fun SosChangeTarif_Screen(    globalViewModel: GlobalViewModel,    navController: NavHostController){
    // The tariff the user currently has. A value of 0 or less is treated below as "not known yet".
    val id = globalViewModel.sosViewModel.soskey_and_tarif_and_clickJSON.tarif_info.id
    val selectTarifId = globalViewModel.sosWizardViewModel.selectTarifId
    // Gates the submit button. For example, with current id 3: a selection of 3 gives false, 5
    // gives true, and 0 (nothing picked) gives false.
    val isTarifChanged = selectTarifId > 0 && selectTarifId != id

    // Runs once when the screen enters composition. It first sets the selection to the current id,
    // even if that id is still 0, so the button starts out inactive. Then it loads the tariff
    // list.
    LaunchedEffect(key1 = Unit) {
        globalViewModel.sosWizardViewModel.SelectTarifId(id)
        globalViewModel.sosWizardViewModel.getSosTarifi()
    }

    // Re-runs whenever the current id changes. If the id becomes positive after the first effect
    // ran and no selection exists yet, this pre-selects the current tariff. It uses the
    // `selectTarifId` value read in the composition that launched it.
    LaunchedEffect(key1 = id) {
        if(id > 0 && selectTarifId == 0){
            globalViewModel.sosWizardViewModel.SelectTarifId(id)
        }
    }

    // The scrolling list. Its two paddings give 20 + 76 = 96dp of space at the bottom. That clears
    // the overlaid bottom bar, which is 60dp tall plus 16dp of padding above and below (92dp), so
    // the last tariff can scroll fully into view.
    Column (
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 0.dp, vertical = 20.dp)
            .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 76.dp)
    ){
        Text(
            text = "Выберите новый тарифный план:",
            color = MaterialTheme.colorScheme.onBackground,
            modifier = Modifier
                .padding(start = 20.dp, top = 5.dp)
                .padding(horizontal = 20.dp, vertical = 0.dp)
                .fillMaxWidth(),
            fontSize = 18.sp
        )

        // The index `i` comes from the full list, including hidden items, and is used to index
        // `listSosTarif_isShowDescription`. That flag list must therefore line up with
        // `listSosTarifInfoJSON` entry for entry, or the wrong description state is read.
        for ((i, item) in globalViewModel.sosWizardViewModel.listSosTarifInfoJSON.withIndex()) {
            // Items with `is_visible` false draw nothing but still use up their index in the flag
            // list.
            if(item.is_visible) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .padding(start = 0.dp, top = 10.dp)

                ) {
                    HorizontalDivider(
                        modifier = Modifier
                            .height(1.dp)
                            .fillMaxWidth(), color = MaterialTheme.colorScheme.onBackground
                    )
                    // Making the whole row selectable lets a tap on the name pick the tariff too.
                    // It uses the same handler as the radio button, so both stay in step with
                    // `selectTarifId`.
                    Row(//radioButton tarif
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 0.dp, top = 5.dp)
                            .selectable(
                                selected = selectTarifId == item.id,
                                onClick = { globalViewModel.sosWizardViewModel.SelectTarifId(item.id) }
                            ),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = selectTarifId == item.id,
                            onClick = { globalViewModel.sosWizardViewModel.SelectTarifId(item.id) }
                        )
                        Text(
                            text = item.name,
                            color = MaterialTheme.colorScheme.secondary, fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }

                    Column {
                        // Each tariff's expanded state is read from the shared flag list. Both
                        // branches toggle the same entry on click, so one tap flips between the
                        // "Свернуть" (collapse) and "Развернуть" (expand) rows.
                        if (globalViewModel.sosWizardViewModel.listSosTarif_isShowDescription[i]) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 10.dp)
                                    .clickable(onClick = {
                                        globalViewModel.sosWizardViewModel.listSosTarif_isShowDescription[i] =
                                            !globalViewModel.sosWizardViewModel.listSosTarif_isShowDescription[i]
                                    }),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                Icon(
                                    painter = painterResource(id = R.drawable.baseline_expand_less_24),
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.scale(1f)
                                )
                                Text(
                                    text = "Свернуть",
                                    modifier = Modifier.padding(start = 10.dp)
                                )
                            }
                            // The description text appears only in the expanded branch. A
                            // collapsed tariff shows just its name and the expand control.
                            Text(
                                text = item.description,
                                modifier = Modifier
                                    .padding(start = 0.dp, top = 10.dp)
                                    .padding(horizontal = 10.dp, vertical = 0.dp)
                            )

                        } else {
                            // The collapsed state shows only the expand-more icon and label, with
                            // no description.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 10.dp)
                                    .clickable(onClick = {
                                        globalViewModel.sosWizardViewModel.listSosTarif_isShowDescription[i] =
                                            !globalViewModel.sosWizardViewModel.listSosTarif_isShowDescription[i]
                                    }),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top
                            ) {
                                Icon(
                                    painter = painterResource(id = R.drawable.baseline_expand_more_24),
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.scale(1f)
                                )
                                Text(
                                    text = "Развернуть",
                                    modifier = Modifier.padding(start = 10.dp)
                                )
                            }
                        }
                    }

                }
            }
        }

    }

    //button
    Box(modifier = Modifier
        .fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,        ){
        // The bottom bar sits inside a full-size `Box` aligned to the bottom, so it overlays the
        // end of the scrolling list rather than following it. Its surface colour at 0.8 alpha lets
        // the content under it show through faintly.
        Row(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .fillMaxWidth()
           .height(60.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The primary versus tertiary background signals whether a change can be submitted.
            // The box stays clickable either way, but the click handler calls `changeTarif` only
            // when `isTarifChanged` is true.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if(isTarifChanged) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary)
                    .clickable(
                        onClick = { if (isTarifChanged) globalViewModel.sosViewModel.changeTarif(selectTarifId) }),
                contentAlignment = Alignment.Center
            ) {
                // The label colour follows the same `isTarifChanged` switch as the background,
                // pairing `onPrimary` with `primary` and `onTertiary` with `tertiary`.
                Text(
                    text = "Сменить тариф",
                    modifier = Modifier.padding(horizontal = 10.dp),
                    color = if(isTarifChanged) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onTertiary,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    // The wizard's loading view covers the tariff list fetch started by `getSosTarifi`. The sos
    // view model's loading view covers the `changeTarif` request sent from the bottom bar.
    LodingView(globalViewModel.sosWizardViewModel.loadingViewModel)
    LodingView(globalViewModel.sosViewModel.loadingViewModel)
    // Each view model reports its own messages, so alerts from both are shown. This covers errors
    // from the list load and from the tariff change.
    AlertView(globalViewModel.sosWizardViewModel.alertViewModel)
    AlertView(globalViewModel.sosViewModel.alertViewModel)
}
