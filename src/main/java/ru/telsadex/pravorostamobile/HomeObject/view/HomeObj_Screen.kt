/*
 * Shows the currently selected home object from globalViewModel.homeViewModel and lets the user
 * refresh it, pick another object, toggle its push messages and open the protection and history
 * screens. Every view reads listHomeObject at index selectObj, and the picker dialog writes
 * selectObj back, so the whole screen recomposes around one selected entry. Data is loaded by an
 * update() call on first composition and again by pull-to-refresh, which goes through refresh()
 * with a flag that drives the refresh indicator. The bottom action bar, the picker and the loading
 * and alert overlays are emitted after the scrolling content.
 */
package ru.telsadex.pravorostamobile.HomeObject.view

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.HomeObject.model.json.HomeObjectSensorJSON
import ru.telsadex.pravorostamobile.R

/**
 * The opt-in is needed because pullRefresh and rememberPullRefreshState come from the Material
 * pull-refresh API, which is marked experimental.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun HomeObj_Screen(
    globalViewModel: GlobalViewModel,
    navController: NavHostController
) {

    // With the constant key true, the effect runs once when the screen enters composition and is
    // not restarted by recompositions; leaving the screen and coming back runs it again.
    LaunchedEffect(true) {
        globalViewModel.homeViewModel.update()
    }

    // ----------------------------------pullrefresh------------------------------------------------
    val ptrState__top = remember { mutableStateOf(false) }
    // This scope belongs to the composition, so a refresh coroutine launched on it is cancelled
    // when the screen leaves composition.
    val ptrCoroutineScope__top = rememberCoroutineScope()
    // The indicator shows while ptrState__top is true; onRefresh fires when the user pulls past
    // the threshold, and refresh() sets and clears that same flag.
    val pullRefreshState = rememberPullRefreshState( refreshing = ptrState__top.value
                                                   , onRefresh = { refresh( scope = ptrCoroutineScope__top
                                                                          , globalViewModel = globalViewModel
                                                                          , refreshing = ptrState__top ) }
    )
    // ---------------------------------------------------------------------------------------------

    Box(modifier = Modifier.fillMaxSize().pullRefresh( state = pullRefreshState )){
        // The outer Box takes pullRefresh, and this column scrolls; pulling down while the column
        // is already at its top is what triggers a refresh.
        Column( modifier = Modifier
                            .fillMaxSize()
                            .clip( shape = RoundedCornerShape( size = 10.dp ) )
                            .background( color = MaterialTheme.colorScheme.surface )
                            .verticalScroll(rememberScrollState()) ){

            // Block Top | START ====================================================================================================================================
            Column( modifier = Modifier.fillMaxWidth()
                                    .padding( 20.dp )
                                    .padding( bottom = 76.dp ) ){

                // Header row: the object selector on the left, the push-notification bell on the
                // right.
                Row( modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically ) {
                    // The selector takes 80% of the row width; tapping it only sets isSelectObj,
                    // and the check near the end of the screen opens the picker.
                    Row( modifier = Modifier.fillMaxWidth(0.8f)
                            .clip( shape = RoundedCornerShape( size = 10.dp ) )
                            .background( color = MaterialTheme.colorScheme.background )
                            .padding( horizontal = 10.dp, vertical = 0.dp )
                            .clickable(onClick = { globalViewModel.homeViewModel.set_isSelectObj(true) } ),
                         horizontalArrangement = Arrangement.SpaceBetween,
                         verticalAlignment = Alignment.CenterVertically ){
                        // listHomeObject must hold an entry at selectObj whenever this screen
                        // composes, because every view here indexes it directly. An empty cobject
                        // name shows the fallback text instead of a blank selector.
                        Text( text = if(globalViewModel.homeViewModel.listHomeObject[globalViewModel.homeViewModel.selectObj].cobject.isNotEmpty())
                                     { globalViewModel.homeViewModel.listHomeObject[globalViewModel.homeViewModel.selectObj].cobject
                                     } else { "Нет объектов" },
                              color = MaterialTheme.colorScheme.onBackground )
                        Icon(painter = painterResource(id = R.drawable.baseline_keyboard_arrow_down_24),
                             contentDescription = null,
                             modifier = Modifier.size(30.dp) )
                    }
                    // The tap only calls the toggle; the icon below changes because the
                    // recomposition reads is_push_mess again.
                    IconButton( onClick = { globalViewModel.homeViewModel.tglObjectPushMessEnable() } ){
                        // When push messages are on, a bell in primary colour is shown.
                        if(globalViewModel.homeViewModel.listHomeObject[globalViewModel.homeViewModel.selectObj].is_push_mess) {
                            Icon(painter = painterResource(id = R.drawable.baseline_notifications_24),
                                 contentDescription = null,
                                 modifier = Modifier.size(36.dp),
                                 tint = MaterialTheme.colorScheme.primary )
                        }
                        else {
                            // When push messages are off, a crossed-out bell in tertiary colour is
                            // shown.
                            Icon(painter = painterResource(id = R.drawable.baseline_notifications_off_24),
                                contentDescription = null,
                                modifier = Modifier.size(36.dp),
                                tint = MaterialTheme.colorScheme.tertiary )
                        }
                    }
                }

                // The banner reflects the whole object's cprotection flag, separate from the
                // per-sensor flags shown below.
                if(globalViewModel.homeViewModel.listHomeObject[globalViewModel.homeViewModel.selectObj].cprotection){
                    Box( modifier = Modifier.padding( vertical = 10.dp )
                                            .fillMaxWidth()
                                            .height(60.dp)
                                            .clip( shape = RoundedCornerShape( size = 10.dp ) )
                                            .background( color = MaterialTheme.colorScheme.primary ),
                         contentAlignment = Alignment.Center){
                        // Primary background marks an object that is under protection.
                        Text( text = "Объект под охраной", color = MaterialTheme.colorScheme.onPrimary )
                    }
                } else {
                    Box( modifier = Modifier.padding( vertical = 10.dp )
                                            .fillMaxWidth()
                                            .height(60.dp)
                                            .clip( shape = RoundedCornerShape( size = 10.dp ) )
                                            .background( color = MaterialTheme.colorScheme.tertiary ),
                         contentAlignment = Alignment.Center){
                        // Tertiary background marks an object that is not under protection.
                        Text( text = "Объект снят с охраны", color = MaterialTheme.colorScheme.onTertiary )
                    }
                }

                // First chip row: always eight chips, spaced evenly across the width.
                Row( modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically ){

                    // The range 0..7 is inclusive, so eight chips are drawn whatever the sensor
                    // count.
                    for (i in 0..7){

                        // Positions past the end of the list keep this default sensor, so they are
                        // coloured by its default cprotected. With 5 sensors, chips 1–5 use real
                        // data and chips 6–8 use the default.
                        var temp_sensor = HomeObjectSensorJSON()
                        if(i < globalViewModel.homeViewModel.listHomeObject[globalViewModel.homeViewModel.selectObj].tsensor.list.size){
                            temp_sensor = globalViewModel.homeViewModel.listHomeObject[globalViewModel.homeViewModel.selectObj].tsensor.list[i]
                        }

                            // The chip colour pair follows cprotected: primary/onPrimary when
                            // protected, tertiary/onTertiary when not.
                            Box(modifier = Modifier
                                .clip( shape = RoundedCornerShape( size = 10.dp ) )
                                .background( color = if ( temp_sensor.cprotected ) { MaterialTheme.colorScheme.primary} else { MaterialTheme.colorScheme.tertiary } )
                                .width(36.dp),
                                contentAlignment = Alignment.Center) {
                                // The label is the chip position i+1, not sensor.cnum, so chip
                                // numbers match list order rather than sensor numbers.
                                Text( text = (i+1).toString(),
                                      color = if ( temp_sensor.cprotected ) { MaterialTheme.colorScheme.onPrimary} else { MaterialTheme.colorScheme.onTertiary } )
                            }
                    }
                }
                // The second row appears only with more than 8 sensors. With 10 sensors, chips 9
                // and 10 use data and 11–16 use the default. Sensors beyond the 16th get no chip,
                // but they still appear in the list below.
                if (globalViewModel.homeViewModel.listHomeObject[globalViewModel.homeViewModel.selectObj].tsensor.list.size > 8){
                    Row( modifier = Modifier.padding( top = 10.dp )
                        .fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically ) {

                        // The range 8..15 is inclusive, again eight chips, labelled 9 to 16.
                        for (i in 8..15){
                            // Same fallback as the first row for positions beyond the list size.
                            var temp_sensor = HomeObjectSensorJSON()
                            if(i < globalViewModel.homeViewModel.listHomeObject[globalViewModel.homeViewModel.selectObj].tsensor.list.size){
                                temp_sensor = globalViewModel.homeViewModel.listHomeObject[globalViewModel.homeViewModel.selectObj].tsensor.list[i]
                            }
                            // Same colouring rule as the first-row chips.
                            Box( modifier = Modifier
                                .clip( shape = RoundedCornerShape( size = 10.dp ) )
                                .background( color = if ( temp_sensor.cprotected ) { MaterialTheme.colorScheme.primary} else { MaterialTheme.colorScheme.tertiary } )
                                .width(36.dp),
                                 contentAlignment = Alignment.Center) {
                                // Label is position i+1, giving 9–16.
                                Text( text = (i+1).toString() ,
                                      color = if ( temp_sensor.cprotected ) { MaterialTheme.colorScheme.onPrimary} else { MaterialTheme.colorScheme.onTertiary } )
                            }
                        }
                    }
                }
                // Block Top | END ======================================================================================================================================

                // Block Sensor | START =================================================================================================================================
                Column( modifier = Modifier.padding( top = 15.dp )
                                           .fillMaxWidth()
                                           .clip( shape = RoundedCornerShape( size = 10.dp ) )
                                           .background( color = MaterialTheme.colorScheme.background )
                                           .padding( top = 5.dp, bottom = 15.dp ) ) {

                    // Lists every sensor of the selected object in list order, with no cap, unlike
                    // the 16 chips above.
                    for (sensor in globalViewModel.homeViewModel.listHomeObject[globalViewModel.homeViewModel.selectObj].tsensor.list) {
                        // Each row shows a shield, the sensor number and its description.
                        Row( modifier = Modifier.padding( start = 20.dp, top = 10.dp, end = 0.dp, bottom = 10.dp )
                                                .fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start ){

                            // The shield tint carries the sensor's protection state: primary when
                            // cprotected is true.
                            Icon(painter = painterResource(id = R.drawable.baseline_verified_user_24),
                                 contentDescription = null,
                                 modifier = Modifier.size(24.dp),
                                 tint = if(sensor.cprotected){
                                             // Protected sensor.
                                             MaterialTheme.colorScheme.primary
                                        } else {
                                             // Unprotected sensor.
                                             MaterialTheme.colorScheme.tertiary
                                        } )
                            // This is the sensor's own cnum, which can differ from its chip
                            // position above.
                            Text( text = sensor.cnum.toString(),
                                  modifier = Modifier.padding(horizontal = 6.dp),
                                  color = MaterialTheme.colorScheme.onBackground )
                            // The description is shown as given; an empty one leaves only the
                            // number.
                            Text( text = sensor.cdescription, color = MaterialTheme.colorScheme.onBackground )
                        }
                        // The divider uses the surface colour against the background-coloured
                        // block, so it reads as a thin gap. It is indented 20 dp to line up with
                        // the row content.
                        HorizontalDivider( modifier = Modifier.height(1.dp)
                                                              .padding( start = 20.dp, top = 0.dp )
                                                              .fillMaxWidth(),
                                           color = MaterialTheme.colorScheme.surface )
                    }
                }
                // Block Sensor | END ===================================================================================================================================
            }
        }
    }
    // The action bar is aligned to the bottom of a full-size box. Its surface colour at 0.8 alpha
    // lets scrolled content show faintly through. The content column's large bottom padding lets
    // the last sensor rows scroll clear of the bar.
    Box( modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter ) {
        // Padding is applied before height(60.dp), so the bar's outer height is the 60 dp plus the
        // 16 dp vertical padding on each side.
        Row( modifier = Modifier.background( color = MaterialTheme.colorScheme.surface.copy( alpha = 0.8f ) )
                                .padding( horizontal = 20.dp, vertical = 16.dp )
                                .fillMaxWidth()
                                .height(60.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top ){
            // This button takes half of the row's inner width. The 5 dp end padding, mirrored by
            // the next button's start padding, forms the gap between them.
            Box(modifier = Modifier.padding( end = 5.dp )
                        .fillMaxWidth(0.5f)
                        .fillMaxHeight()
                        .clip( shape = RoundedCornerShape( size = 10.dp ) )
                        .background( color = MaterialTheme.colorScheme.primary )
                        .clickable(onClick = {navController.navigate(Screens.Route.home_setprotect_screen.name)} ),
                 contentAlignment = Alignment.Center){
                // Navigates to the protection-setting route, identified by the enum constant's
                // name.
                Text( text = "Поставить на охрану",
                      modifier = Modifier.padding( horizontal = 10.dp, vertical = 0.dp ),
                      color = MaterialTheme.colorScheme.onPrimary,
                      textAlign = TextAlign.Center )
            }
            // With fillMaxWidth, this button takes whatever width the first one left.
            Box( modifier = Modifier.padding( start = 5.dp )
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .clip( shape = RoundedCornerShape( size = 10.dp ) )
                        .background( color = MaterialTheme.colorScheme.primary )
                        .clickable(onClick = {navController.navigate(Screens.Route.home_screen_history.name)} ),
                 contentAlignment = Alignment.Center){
                // Navigates to the history route, identified by the enum constant's name.
                Text( text = "История",
                      modifier = Modifier.padding( horizontal = 10.dp, vertical = 0.dp ),
                      color = MaterialTheme.colorScheme.onPrimary,
                      textAlign = TextAlign.Center )
            }
        }
    }

    // The picker stays composed while isSelectObj is true. Its callback stores the chosen index
    // first, then closes the picker, so the next recomposition already reads the new selectObj.
    if(globalViewModel.homeViewModel.isSelectObj){
        selectHomeObject(globalViewModel, { idx -> globalViewModel.homeViewModel.set_SelectObj(idx)
                                                globalViewModel.homeViewModel.set_isSelectObj(false) })
    }

    // The loading and alert overlays are emitted last, after all screen content.
    LodingView(loadingViewModel = globalViewModel.homeViewModel.loadingViewModel)
    // The alert view is driven by the alertViewModel held by homeViewModel.
    AlertView(alertViewModel = globalViewModel.homeViewModel.alertViewModel)
}
/**
 * Returns the launched Job; the caller ignores it and tracks progress only through the refreshing
 * flag.
 */
private fun refresh( scope: CoroutineScope,
                     globalViewModel: GlobalViewModel,
                     refreshing: MutableState<Boolean>
                   ) = scope.launch {
    // The limiter is reset before update(), so a manual pull starts from a reset limiter state
    // rather than the one left by earlier updates.
    globalViewModel.homeViewModel.rateLimiter.reset()
    // Debug log marking each manual refresh.
    Log.d("Debug","refresh()")
    // Setting the flag true is what shows the pull-refresh indicator.
    refreshing.value = true
    // Same update() call the screen makes on first composition.
    globalViewModel.homeViewModel.update()
    // Clearing the flag hides the indicator once update() has returned.
    refreshing.value = false
}
