/*
 * Shows the change history of the currently selected home object: a header built from that
 * object's cobject and caddress, then one time-and-text block per entry of listHomeObjectHistory.
 * History is requested once when the screen enters composition. It is requested again on
 * pull-to-refresh, which first resets rateLimiterHistory and toggles the local refreshing flag
 * around the getHistory call. Loading and alert views fed by homeViewModel are composed after the
 * main column.
 */
package ru.telsadex.pravorostamobile.HomeObject.view

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

//История объектов
@Composable
fun HomeObjHistory_Screen(globalViewModel: GlobalViewModel, navController: NavHostController)
{
    // The key is the constant true, so this runs once when the screen enters composition and not
    // on recompositions. It runs again only if the screen leaves and re-enters composition.
    LaunchedEffect(true) {
        globalViewModel.homeViewModel.getHistory()
    }

    // Kept in remembered state so the pull-refresh state below is rebuilt with the current value
    // whenever refresh flips it.
    val refreshing = remember { mutableStateOf(false) }
    // Coroutines started by refresh belong to this composition, so they are cancelled when the
    // screen leaves it.
    val coroutineScope = rememberCoroutineScope()
    // Handed to the pullRefresh modifier on the outer column, which calls onRefresh when the user
    // releases a pull.
    val state = rememberPullRefreshState(
        refreshing = refreshing.value,
        onRefresh = { refresh(coroutineScope, globalViewModel, refreshing) })

    // The small value is used for corner radii and vertical gaps; the large one for outer margins
    // and the left indent of the entries.
    val spacingSmall = 10.dp
    val spacingLarge = 20.dp

    //Основной контейнер
    Column(
        modifier = Modifier
            .fillMaxSize()
            .pullRefresh(state = state)
            .clip(RoundedCornerShape(spacingSmall))
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
    ) {
        //Объект
        Text(
            globalViewModel.homeViewModel.listHomeObject[globalViewModel.homeViewModel.selectObj].cobject + " " + globalViewModel.homeViewModel.listHomeObject[globalViewModel.homeViewModel.selectObj].caddress,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = spacingLarge)
                .padding(horizontal = spacingLarge),
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center,
        )

        //Таблица
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(top = spacingSmall, bottom = spacingLarge)
            .padding(horizontal = spacingLarge)
            .clip(RoundedCornerShape(spacingSmall))
            .background(MaterialTheme.colorScheme.background)
        ) {

            // Entries are drawn in list order, and the column is recomposed when homeViewModel
            // exposes a new list. An empty list leaves only the rounded, empty table background
            // under the header.
            for (i in globalViewModel.homeViewModel.listHomeObjectHistory) {
                Column(
                    modifier = Modifier
                        .padding(
                            start = spacingLarge,
                            top = spacingSmall,
                            bottom = spacingSmall
                        )
                        .fillMaxWidth()
                ) {

                    //Время записи
                    Text(
                        i.ctime,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )

                    // The end padding keeps long text off the right edge. The start indent comes
                    // from the enclosing entry column.
                    Text(
                        i.ctext,
                        modifier = Modifier
                            .padding(end = spacingLarge),
                        color = MaterialTheme.colorScheme.onBackground
                    )
                }

                // A divider is added after every entry, including the last. It uses the surface
                // colour so it shows against the table's background colour.
                HorizontalDivider(
                    Modifier
                        .height(1.dp)
                        .padding(start = spacingLarge, top = 0.dp)
                        .fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surface
                )
            }

        }

    }
    // Both views take their state from homeViewModel rather than from the local refreshing flag.
    LodingView( globalViewModel.homeViewModel.loadingViewModel )
    AlertView( globalViewModel.homeViewModel.alertViewModel )
}
//-----------------------------------------------------------
//Обновление
private fun refresh(coroutineScope: CoroutineScope, globalViewModel: GlobalViewModel, refreshing: MutableState<Boolean>) = coroutineScope.launch {

    //Сбросить таймер ограничения на запросы к серверу
    globalViewModel.homeViewModel.rateLimiterHistory.reset()

    // Logs each pull-to-refresh under the Debug tag.
    Log.d("Debug","refresh()")
    // Set before the request so the pull indicator stays visible while getHistory runs.
    refreshing.value = true
    globalViewModel.homeViewModel.getHistory()
    // This is set only after getHistory() returns inside the coroutine, so the spinner stays up for
    // the whole call.
    refreshing.value = false
}
