/*
 * Shows the first step of an SOS wizard: a scrolling list of tariff plans, each with a radio
 * selection and a collapsible description, and a translucent bottom bar with a "next" button. The
 * screen reads listSosTarifInfoJSON, selectTarifId and listSosTarif_isShowDescription from
 * globalViewModel.sosWizardViewModel. It changes state only by calling SelectTarifId and by
 * flipping entries of the description list. The "next" button leads to the sos_wizard_st2 route
 * once selectTarifId is above zero. The two loading calls run once on entry, and the loading and
 * alert views are emitted last, after the list and the bar.
 */
package ru.telsadex.pravorostamobile.SOSWizard.view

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
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.R

/**
 * Emits several sibling nodes with no wrapping container, so the caller's layout decides how the
 * list, the bottom bar and the two overlays are placed relative to each other.
 */
@Composable
fun SosWizardSt1View(
    globalViewModel: GlobalViewModel,
    navController: NavHostController
) {
    // Keyed on Unit, so the block runs once when the screen enters composition and is not
    // restarted on recomposition. The two calls run in order inside the same coroutine.
    LaunchedEffect(Unit) {
        globalViewModel.sosWizardViewModel.getDogovorWizardInfo()
        globalViewModel.sosWizardViewModel.getSosTarifi()
    }
    // The bottom padding of 60 + 16 = 76dp leaves empty space after the last tariff so it can
    // scroll up from under the bottom bar. clip and background come before verticalScroll, so the
    // rounded surface stays fixed while the content scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(state = rememberScrollState())
            .padding(vertical = 20.dp)
            .padding(bottom = (60+ 16).dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The two padding calls add up, so the heading starts 20 + 20 = 40dp from the start edge
        // and 20dp from the end edge.
        Text(
            text = "Выберите тарифный план:",
            modifier = Modifier
                .padding(start = 20.dp, top = 5.dp)
                .padding(horizontal = 20.dp)
                .fillMaxWidth(),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 18.sp
        )
        // i is the position in the full list, hidden tariffs included.
        // listSosTarif_isShowDescription must therefore have at least as many entries as this
        // list, index for index, or reading [i] below throws. Hidden tariffs keep their slots,
        // which stay unused.
        globalViewModel.sosWizardViewModel.listSosTarifInfoJSON
            .forEachIndexed { i, tarifinfo ->
                if (tarifinfo.is_visible) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp)
                        .padding(top = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    HorizontalDivider(
                        modifier = Modifier
                            .height(1.dp)
                            .fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    // Tapping the row and tapping the radio button both call SelectTarifId with
                    // the same id, so either gives the same result. The selected state comes from
                    // comparing ids, so two tariffs sharing an id would both appear selected.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 5.dp)
                            .selectable(
                                selected = globalViewModel.sosWizardViewModel.selectTarifId == tarifinfo.id,
                                onClick = {
                                    globalViewModel.sosWizardViewModel.SelectTarifId(tarifinfo.id)
                                }
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The radio button repeats the row's selected check so its checked look
                        // always matches the row's selectable state.
                        RadioButton(
                            selected = globalViewModel.sosWizardViewModel.selectTarifId == tarifinfo.id,
                            onClick = {
                                globalViewModel.sosWizardViewModel.SelectTarifId(tarifinfo.id)
                            }
                        )

                        // The tariff name is the only label next to the radio button. The
                        // description appears further down, only when it is expanded.
                        Text(
                            text = tarifinfo.name,
                            color = MaterialTheme.colorScheme.secondary,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }


                    Column(
                        modifier = Modifier,
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Tapping the row toggles the tariff description
                        if(globalViewModel.sosWizardViewModel.listSosTarif_isShowDescription[i]){
                            // Expanded branch: shows a "Свернуть" toggle with the expand_less
                            // icon, and the description text below it. Tapping the toggle flips
                            // the same list entry back to false.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 10.dp)
                                    .clickable(
                                        onClick = {
                                            globalViewModel.sosWizardViewModel.listSosTarif_isShowDescription[i] =
                                                !globalViewModel.sosWizardViewModel.listSosTarif_isShowDescription[i]
                                        }
                                    ),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.baseline_expand_less_24),
                                    contentDescription = null,
                                    modifier = Modifier.scale(1f),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                Text(
                                    text = "Свернуть",
                                    modifier = Modifier
                                        .padding(start = 10.dp)
                                )
                            }
                            // Composed only while the entry at i is true, so a collapsed tariff
                            // adds no description text to the layout.
                            Text(
                                text = tarifinfo.description,
                                modifier = Modifier
                                    .padding(top = 10.dp)
                                    .padding(horizontal = 10.dp)
                            )
                        }
                        else{
                            // Collapsed branch: shows only a "Развернуть" toggle with the
                            // expand_more icon. Tapping it sets the entry at i to true, which on
                            // recomposition switches this block to the expanded branch.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 10.dp)
                                    .clickable(
                                        onClick = {
                                            globalViewModel.sosWizardViewModel.listSosTarif_isShowDescription[i] =
                                                !globalViewModel.sosWizardViewModel.listSosTarif_isShowDescription[i]
                                        }
                                    ),
                                verticalAlignment = Alignment.Top,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.baseline_expand_more_24),
                                    contentDescription = null,
                                    modifier = Modifier.scale(1f),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                Text(
                                    text = "Развернуть",
                                    modifier = Modifier
                                        .padding(start = 10.dp)
                                )
                            }
                        }
                    }
                }
                }
            }
    }
    // Bottom bar with the "next" button, drawn over the scrolling list
    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The background is set before the padding, so the 0.8-alpha surface also covers the 16dp
        // padding and the list shows faintly through it. The 60dp height applies inside that
        // padding.
        Row(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .fillMaxWidth()
                .height(60.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start
        ) {
            // Any selectTarifId of 0 or below counts as "nothing selected": the button turns
            // tertiary and a click does nothing. The Box stays clickable either way, so it still
            // reacts visually to a tap.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if(globalViewModel.sosWizardViewModel.selectTarifId >0) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.tertiary
                    )
                    .clickable(
                        onClick = {
                            if(globalViewModel.sosWizardViewModel.selectTarifId  > 0){
                                // Navigates by the route enum's name and passes no argument. The
                                // chosen tariff stays only in sosWizardViewModel.selectTarifId.
                                navController.navigate(Screens.Route.sos_wizard_st2.name)
                            }
                        }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The text color follows the same "above zero" check as the background, so each
                // state pairs onPrimary with primary and onTertiary with tertiary.
                Text(
                    text = "Далее..",
                    modifier = Modifier
                        .padding(horizontal = 10.dp),
                    color =
                        if(globalViewModel.sosWizardViewModel.selectTarifId >0) MaterialTheme.colorScheme.onPrimary
                        else MaterialTheme.colorScheme.onTertiary,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
    // The loading and alert views are bound to the wizard view model's own loadingViewModel and
    // alertViewModel, not to ones taken from globalViewModel directly.
    LodingView(
        loadingViewModel = globalViewModel.sosWizardViewModel.loadingViewModel
    )
    AlertView(
        alertViewModel = globalViewModel.sosWizardViewModel.alertViewModel
    )
}
