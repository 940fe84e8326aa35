/*
 * Builds a screen of payable orders with a pull-to-refresh. Each row can take a sum to pay, turn
 * on an auto payment, or cancel an existing one, and every step goes through
 * globalViewModel.payViewModel. The per-row actions first store the row's data in payViewModel,
 * then either navigate to another route or send a request. None of them passes the row's index
 * along, so the other route or request reads it from payViewModel. Demo logins are stopped by an
 * alert before any row data is stored. Pull-to-refresh and a successful cancel share refresh(),
 * which drives the refreshing flag.
 */
package ru.telsadex.pravorostamobile.PayAlfabank.view

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

// экран ----------------------------------------------------------------------------------------
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun Pay_AlfabankScreen(
    globalViewModel: GlobalViewModel,
    navController: NavHostController
) {
    // The key is the constant true, so update runs once when the screen enters composition and not
    // on each recomposition. It runs again only if the screen leaves composition and comes back.
    LaunchedEffect(true) { globalViewModel.payViewModel.update() }
    // Holds whether a refresh is in progress. It is read when pullState is built and written only
    // by refresh(). Because it is remembered, it survives recomposition but starts false again
    // when the screen re-enters composition.
    val refreshing = remember { mutableStateOf(false) }
    // Controls whether the auto payment confirmation dialog at the end of this function is shown.
    // The connect button sets it, and every dialog button or dismissal clears it.
    val requrentWarningVisible = remember { mutableStateOf(false)  }
    // This scope belongs to this composable and is passed to refresh() and cancelRequrentPay().
    // Any coroutine it launched is cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // The state is rebuilt with the current refreshing value on each recomposition. A pull gesture
    // calls refresh() with the same scope, view model and flag used everywhere else.
    val pullState: PullRefreshState =
        rememberPullRefreshState(
            refreshing = refreshing.value,
            onRefresh = { refresh(coroutineScope, globalViewModel, refreshing) }
        )

    // pullRefresh sits on the outer Box, so drags that the scrollable Column inside does not
    // consume reach the pull state.
    Box(
        Modifier
            .fillMaxSize()
            .pullRefresh(pullState),
    ) {

        //list ----
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(shape = RoundedCornerShape(10.dp))
                .background(color = MaterialTheme.colorScheme.surface)
                .verticalScroll(rememberScrollState()),
        ) {
            // The loop index is the only link between a row and payViewModel's per-row calls
            // (isPayAvalible, listPaySumm, setPayStr, setPayData, setPayRequrentData). listPaySumm
            // must have at least as many entries as listOrder, or the indexing below throws.
            globalViewModel.payViewModel.listOrder.forEachIndexed() { index, json ->
                Column(modifier = Modifier.padding(horizontal = 20.dp).padding(top = 20.dp)) {
                    // The first line of the row is the order name in bold. The contract,
                    // organisation, fee and balance follow as plain lines.
                    Text(
                        text = json.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = json.dogovor,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Text(
                        text = json.organizaciya,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // The fee and balance values are joined to fixed labels by string
                    // concatenation, so they show exactly as the row holds them.
                    Text(
                        text = "абонентская плата: " + json.abonent_pay,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    Text(
                        text = "баланс: " + json.balance,
                        color = MaterialTheme.colorScheme.onSurface
                    )


                    // Pay ----
                    if (globalViewModel.payViewModel.isPayAvalible(index)) {

                        // This row is composed only when isPayAvalible(index) is true. Otherwise
                        // the row has no sum field and no pay button.
                        Row(
                            modifier = Modifier.padding(
                                top = 20.dp
                            ), verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The field shows listPaySumm[index].str and sends every edit to
                            // setPayStr. The text shown is therefore whatever setPayStr leaves in
                            // the list, not the raw keystrokes. The number keyboard is only a hint
                            // and does not stop other characters.
                            BasicTextField(
                                value = globalViewModel.payViewModel.listPaySumm[index].str,
                                onValueChange = { globalViewModel.payViewModel.setPayStr(index, it) },
                                modifier = Modifier
                                    .fillMaxWidth(0.6f)
                                    .height(40.dp)
                                    .clip(shape = CircleShape)
                                    .background(color = MaterialTheme.colorScheme.background)
                                    .padding(horizontal = 10.dp)
                                    .padding(top = 6.dp),
                                textStyle = TextStyle(color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
                            )

                            // btn Pay
                            Box( modifier = Modifier
                                .padding(start = 10.dp)
                                .fillMaxWidth()
                                .height(40.dp)
                                .clip(shape = CircleShape)
                                .background(color = MaterialTheme.colorScheme.primary)
                                .clickable {
                                    // The demo check comes first, so in demo mode the sum is not
                                    // checked and no row data is stored.
                                    if (!globalViewModel.loginViewModel.isDemo) {
                                        if (globalViewModel.payViewModel.isPayStrNotNull(index)) {
                                            // setPayData runs before navigate, so the row is
                                            // already stored in payViewModel when the card
                                            // selection route opens.
                                            globalViewModel.payViewModel.setPayData(index)
                                            navController.navigate("pay_alfabank_sel_card")
                                        } else {
                                            // Shown whenever isPayStrNotNull(index) is false. The
                                            // screen then stays where it is and nothing is stored.
                                            globalViewModel.payViewModel.alertViewModel.ShowAlert("Укажите сумму", "Минимальная сумма платежа 1р.")
                                        }
                                    } else {
                                        globalViewModel.payViewModel.alertViewModel.ShowAlert("Демо режим", "Недоступно в Демо Режиме")
                                    }
                                },
                                contentAlignment = Alignment.Center) {
                                Text(text = "Оплатить", modifier = Modifier.padding(horizontal = 10.dp), color = MaterialTheme.colorScheme.onPrimary, textAlign = TextAlign.Center)
                            }
                        }

                    }


                    // Requrent pay status ----
                    if (!(json.requrent_pay_message.isNotEmpty())) {

                        // This branch is taken when requrent_pay_message is empty. A row with no
                        // message gets the connect button, and a row with a message gets the
                        // message and the cancel button instead.
                        Box(
                            modifier = Modifier
                                .padding(top = 20.dp)
                                .fillMaxWidth()
                                .height(40.dp)
                                .clip(shape = CircleShape)
                                .background(color = MaterialTheme.colorScheme.primary)
                                .clickable {
                                    if (!globalViewModel.loginViewModel.isDemo) {
                                        // The dialog's OK leads to the "pay_alfabank_requrent"
                                        // route for the row stored here. Dismissing the dialog does
                                        // not undo this call.
                                        globalViewModel.payViewModel.setPayRequrentData(index)
                                        // This only opens the dialog. Navigation happens later, in
                                        // the dialog's confirm button.
                                        requrentWarningVisible.value = true
                                    } else {
                                        globalViewModel.payViewModel.alertViewModel.ShowAlert("Демо режим", "Недоступно в Демо Режиме")
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(text = "Подключить авто платеж", modifier = Modifier.padding(horizontal = 10.dp), color = MaterialTheme.colorScheme.onPrimary, textAlign = TextAlign.Center)
                        }
                    }
                    else {

                        // The row's own message is shown as the auto payment status.
                        Text(text = json.requrent_pay_message, modifier = Modifier.padding(top = 20.dp), fontWeight = FontWeight.Bold, textAlign = TextAlign.Justify)
                        Row(modifier = Modifier.padding(top = 10.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The cancel button takes 40% of the row width. It is styled as an
                            // outline, with an onPrimary fill and a primary border and text.
                            Box(
                                modifier = Modifier
                                    .padding(start = 10.dp)
                                    .fillMaxWidth(0.4f)
                                    .height(40.dp)
                                    .clip(shape = CircleShape)
                                    .background(color = MaterialTheme.colorScheme.onPrimary)
                                    .border(
                                        width = 1.dp,
                                        color = MaterialTheme.colorScheme.primary,
                                        shape = CircleShape
                                    )
                                    .clickable {
                                        if (!globalViewModel.loginViewModel.isDemo) {
                                            // cancelRequrentPay() takes no row index, so the row
                                            // must be stored here first for the cancel request to
                                            // refer to it.
                                            globalViewModel.payViewModel.setPayRequrentData(index)
                                            cancelRequrentPay(globalViewModel, coroutineScope, refreshing)
                                        } else {
                                            globalViewModel.payViewModel.alertViewModel.ShowAlert("Демо режим", "Недоступно в Демо Режиме")
                                        }
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                Text(text = "Отменить", modifier = Modifier.padding(horizontal = 10.dp), color = MaterialTheme.colorScheme.primary, textAlign = TextAlign.Center)
                            }
                            // An empty box that fills the rest of the row next to the cancel
                            // button.
                            Box(modifier = Modifier
                                .padding(start = 10.dp)
                                .fillMaxWidth()
                                .height(40.dp)) { }
                        }

                    }
                    // Drawn after every row, whichever branches above were taken.
                    HorizontalDivider(modifier = Modifier
                        .height(1.dp)
                        .padding(vertical = 10.dp)
                        .fillMaxWidth(), color = MaterialTheme.colorScheme.tertiary)
                }

            }

            // Empty space after the last row, at the bottom of the scrolled list.
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(30.dp),
                contentAlignment = Alignment.TopStart) { }
        }

    }

    // requrent warning
    if (requrentWarningVisible.value) {
        // The dialog is composed outside the Box. Its OK button clears the flag and then
        // navigates; Cancel and outside dismissal only clear the flag.
        AlertDialog(
            onDismissRequest = {
                requrentWarningVisible.value = false
            },
            confirmButton = {
                TextButton(onClick = {
                    requrentWarningVisible.value = false
                    navController.navigate("pay_alfabank_requrent")
                }) {
                    Text("OK")
                }
            },
            dismissButton = {
                TextButton(onClick = { requrentWarningVisible.value = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Авто платеж") },
            text = { Text("Подключить авто платеж?") },
        )
    }

    // view ----
    LodingView(globalViewModel.payViewModel.loadingViewModel)
    // These views receive the loadingViewModel and alertViewModel that this screen's ShowAlert
    // calls and requests use.
    AlertView(globalViewModel.payViewModel.alertViewModel)


}

/**
 * Because of the expression body, this returns the launched Job. Both callers ignore it.
 */
private fun refresh(
    coroutineScope: CoroutineScope,
    globalViewModel: GlobalViewModel,
    refreshing: MutableState<Boolean>
) =
    coroutineScope.launch {
        // reset is called before update on every manual pull and after every successful cancel.
        globalViewModel.payViewModel.rateLimiter.reset()
        Log.d("Debug", "refresh()")
        // The flag is set inside the coroutine and cleared right after update returns.
        // Recomposition then rebuilds pullState with the new value.
        refreshing.value = true
        globalViewModel.payViewModel.update()
        refreshing.value = false
    }

private fun cancelRequrentPay(
    globalViewModel: GlobalViewModel,
    coroutineScope: CoroutineScope,
    refreshing: MutableState<Boolean>,
) {
    // The callback reports success and a message. On success the list goes through the same
    // refresh path as a pull, and on failure the message is shown under the title "Ошибка".
    globalViewModel.payViewModel.sendCancelRequrentPayToSite() { success, mess ->
        if (success) {
            refresh(coroutineScope, globalViewModel, refreshing)
        }
        else {
            // A failure leaves the list as it is, with no refresh.
            globalViewModel.payViewModel.alertViewModel.ShowAlert("Ошибка", mess)
        }
    }
}
