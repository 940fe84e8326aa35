/*
 * Shows the contract-signing step, where the user types a code received by SMS. On first
 * composition it requests an SMS unless the wizard view model's isEndOf12hSMS flag is set, and a
 * second effect counts the shared ticks state down once per second. The private helper
 * loginPhoneOurSMS sets ticks to 60 through its callback, and that value gates the "New SMS"
 * button. The sign button sends the entered code only once it has at least four characters. When
 * is_dogovor_sign() is true, the form is replaced by a single button leading to sos_wizard_st6,
 * and loading and alert overlays from the wizard view model are emitted after the layout.
 */
package ru.telsadex.pravorostamobile.SOSWizard.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds
import ru.telsadex.pravorostamobile.R
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

/**
 * ticks holds the seconds left before another SMS may be requested. It is remembered across
 * recompositions and passed as a MutableState, so the helper's callback can write it and this
 * screen sees the change.
 */
@Composable
fun SosWizardSt5SignOurSMSView(globalViewModel: GlobalViewModel, navController: NavHostController){
    // Отсчёт времени для повторной отправки
    val ticks = remember {mutableStateOf(0)}
    // Событие старта страницы
    LaunchedEffect(true) {
        // The key true never changes, so this check runs once each time the screen enters
        // composition. If the flag is already set on entry, no SMS is requested automatically, and
        // ticks stays 0.
        if (!globalViewModel.sosWizardViewModel.isEndOf12hSMS){
            // отправляем смс
            loginPhoneOurSMS(globalViewModel, navController, ticks)
        }
    }
    // Таймер отсчёта времени повторной отправки смс
    LaunchedEffect (Unit) {
        // The first wait keeps a value of 60 set at start from dropping to 59 right away.
        delay(1.seconds)
        // The loop has no exit condition. It ends only when the effect's coroutine is cancelled as
        // the screen leaves composition, and it keeps waking every second even while ticks is 0.
        while (true) {
            // The guard keeps ticks from going below zero, so it settles at exactly 0. That is the
            // value both the colour check and the click check look for.
            if(ticks.value > 0){
                // Example: a request sets 60, and about sixty iterations later the value reaches 0
                // and the "New SMS" button becomes active.
                ticks.value -= 1
            }
            delay(1.seconds)
        }
    }
    // Компоновка
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.SpaceAround,
        horizontalAlignment = Alignment.CenterHorizontally
    ){
        Image(
            painter = painterResource(R.drawable.logo_pravo),
            contentDescription = "Header",
            Modifier
                .fillMaxWidth(0.4F)
                .padding(top = 10.dp),
            contentScale = ContentScale.Fit
        )

        // Заголовок
        Text(
            text = "Ожидайте СМС",
            Modifier.padding(top = 5.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 32.sp,
            textAlign = TextAlign.Center,
            lineHeight = 40.sp
        )

        Text(
            text = "Для подписания договора введите код из СМС",
            Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 22.sp,
            textAlign = TextAlign.Center
        )

        // Форма ввода кода
        if (!globalViewModel.sosWizardViewModel.is_dogovor_sign()) {
            // Не подписанный договор
            Column(
                Modifier.padding(0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Код из смс
                TextField(
                    value = globalViewModel.sosWizardViewModel.smsOurKEY,
                    onValueChange = {
                        globalViewModel.sosWizardViewModel.set_smsOurKEY(it)
                    },
                    Modifier
                        .padding(top = 0.dp)
                        .padding(horizontal = 10.dp)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.background),
                    label = { Text(text = "Код из СМС") },
                    placeholder = { Text(text = "Код") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.background,
                        unfocusedContainerColor = MaterialTheme.colorScheme.background,
                        disabledContainerColor = MaterialTheme.colorScheme.background,
                    )
                )
                // Кнопка 1
                val signButtonColor = if (globalViewModel.sosWizardViewModel.smsOurKEY.length >= 4) {
                    // The colour only signals readiness. The click handler below repeats the same
                    // four-character test, so a dimmed button also does nothing.
                    MaterialTheme.colorScheme.primary
                } else {
                    // Example: "123" has length 3, so the button is tertiary and a tap is ignored.
                    // length counts every character, not only digits.
                    MaterialTheme.colorScheme.tertiary
                }

                // A clickable Box stands in for a button. The clip comes before background and
                // clickable, so both the fill and the ripple keep the rounded shape.
                Box(
                    Modifier
                        .padding(horizontal = 10.dp, vertical = 0.dp)
                        .padding(top = 20.dp)
                        .fillMaxWidth()
                        .height(60.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(signButtonColor)
                        .clickable {
                            // SignDogovorOurSMS_sendKey takes no arguments, so the code it sends
                            // must come from the view model's own smsOurKEY, the same value this
                            // test reads.
                            if (globalViewModel.sosWizardViewModel.smsOurKEY.length >= 4) {
                                // форма заполнена
                                globalViewModel.sosWizardViewModel.SignDogovorOurSMS_sendKey()
                            }
                        }
                    ,
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Подписать договор",
                        Modifier.padding(horizontal = 10.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center
                    )
                }

                // Кнопка 2
                val newSmsButtonColor = if (ticks.value == 0) {
                    // The button counts as enabled only when the countdown has fully run out.
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.tertiary
                }

                Box(
                    Modifier
                        .padding(horizontal = 10.dp, vertical = 0.dp)
                        .padding(top = 20.dp)
                        .fillMaxWidth()
                        .height(60.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(newSmsButtonColor)
                        .clickable {
                            // Taps during the countdown are dropped. This keeps repeated requests
                            // from being sent while ticks is above zero.
                            if (ticks.value == 0) {
                                // This is the same helper used at page start. A successful
                                // response with a false flag restarts the countdown at 60.
                                loginPhoneOurSMS(globalViewModel, navController, ticks)
                            }
                        }
                    ,
                    contentAlignment = Alignment.Center
                ) {
                    // While counting, the remaining seconds appear in brackets, for example "Новое
                    // СМС [42]". This text recomposes every second as ticks changes.
                    if (ticks.value > 0){
                        Text(
                            text = "Новое СМС [${ticks.value}]",
                            Modifier.padding(horizontal = 10.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            textAlign = TextAlign.Center
                        )
                    } else {
                        Text(
                            text = "Новое СМС",
                            Modifier.padding(horizontal = 10.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        } else {
            // Подписанный договор
            Box(
                Modifier
                    .padding(horizontal = 10.dp, vertical = 0.dp)
                    .padding(top = 20.dp)
                    .fillMaxWidth()
                    .height(60.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable {
                        // navigate pushes the step-6 route onto the back stack, so going back
                        // returns to this screen.
                        navController.navigate(Screens.Route.sos_wizard_st6.name)
                    },
                contentAlignment = Alignment.Center
            ) {
                // This branch is chosen by is_dogovor_sign() on each recomposition. The switch
                // from the form to this button happens only if that result changes and triggers a
                // recomposition.
                Text(
                    text = "Далее..",
                    Modifier.padding(horizontal = 10.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
    // The overlays are emitted after the Column, in whatever parent hosts this screen. Their
    // visibility comes from the wizard view model's loadingViewModel and alertViewModel, not from
    // this function.
    LodingView(loadingViewModel = globalViewModel.sosWizardViewModel.loadingViewModel)
    AlertView(alertViewModel = globalViewModel.sosWizardViewModel.alertViewModel)
}

// Запрос СМС для подписания договора
private fun loginPhoneOurSMS(model: GlobalViewModel, controller: NavHostController, ticks: MutableState<Int>) {
    // The lambda receives a Boolean. False starts the 60-second resend countdown. True navigates
    // to the sos_wizard_st5 route instead of leaving ticks unchanged. The controller is captured
    // here because navigation can only happen inside the callback.
    model.sosWizardViewModel.SignDogovorOurSMS ( { isEndOf12hSMS ->
        if (!isEndOf12hSMS) {
            // запуск отсчёта до повторной отправки
            ticks.value = 60
        } else {
            // перейти обратно на 5 страницу
            controller.navigate(Screens.Route.sos_wizard_st5.name)
        }
    } )
}
