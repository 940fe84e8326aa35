/*
 * Shows the screen for entering an SMS code sent to the phone number held in loginViewModel. When
 * the screen first appears it requests an SMS, unless the 12-hour limit flag is set. The helper at
 * the bottom handles the result: a failed request starts a 60-second countdown in tick, and a
 * completed one navigates to the login_phone route. A second effect lowers tick once per second,
 * and the resend button works only when tick is 0. The authorization button sends the entered code
 * only when it is exactly six characters long.
 */
package ru.telsadex.pravorostamobile.Login.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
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
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.Login.navigation.LoginScreens
import ru.telsadex.pravorostamobile.R

@Composable
fun LoginByPhoneOurSms_Screen(
    globalViewModel: GlobalViewModel,
    navController: NavHostController
) {

    // Seconds left before another SMS may be requested, where 0 means a request is allowed.
    // Because it is remembered, it survives recomposition but goes back to 0 when the screen
    // leaves composition.
    val tick = remember { mutableStateOf(0) }

    // The text field shows this value and writes each edit back through set_smsOurKEY, so the view
    // model holds the code that is later sent.
    val smsOurKEY = globalViewModel.loginViewModel.smsOurKEY

    // The title and message come from the view model and are shown above the phone number the SMS
    // goes to.
    val smsRsTitle = globalViewModel.loginViewModel.smsRsTitle
    val smsRsText = globalViewModel.loginViewModel.smsRsText
    val loginPhone = globalViewModel.loginViewModel.loginPhone

    // запрос СМС при открытии экрана, если лимит за 12 часов не исчерпан
    LaunchedEffect(true) {
        // The constant key makes this effect run once, when the screen enters composition, and not
        // on recomposition. Any later requests come only from the resend button.
        if (!globalViewModel.loginViewModel.isEndOf12hSMS)  { loginPhoneOurSMS(globalViewModel, navController, tick) }
    }

    // ставим таймер
    LaunchedEffect(Unit) {
        // The effect is cancelled when the screen leaves composition, which is the only way this
        // endless loop stops.
        delay(1000)
        while (true) {
            // The countdown stops while isLogin is true, and it never goes below 0 because it only
            // subtracts when the value is positive. For example, 60 reaches 0 after about sixty
            // passes of the loop.
            if (tick.value > 0 && !globalViewModel.loginViewModel.isLogin) {
                tick.value -= 1
            }
            delay(1000)
        }
    }


    // Vertical scrolling keeps the buttons reachable when the keyboard or a small screen reduces
    // the space available.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.SpaceAround,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        //region Header
        Image(
            painter = painterResource(id = R.drawable.logo_pravo),
            contentDescription = "Header",
            modifier = Modifier
                .fillMaxWidth(0.4f)
                .padding( top = 10.dp),
            contentScale = ContentScale.Fit // Устанавливаем режим масштабирования
        )

        Text(
            modifier = Modifier.padding(top = 5.dp),
            text = smsRsTitle,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 32.sp,        //font size
            textAlign = TextAlign.Center,
            lineHeight = 40.sp      //line spacing between the lines
        )


        Text(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            text = smsRsText,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 22.sp,        //font size
            textAlign = TextAlign.Center,
        )

        Text(
            modifier = Modifier.padding(top = 5.dp),
            text = loginPhone,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 26.sp,        //font size
            textAlign = TextAlign.Center

        )
        //endregion

        Column(
            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // The Decimal keyboard type only chooses the keyboard; it does not stop other
            // characters or limit the length. The six-character check below is what controls
            // sending.
            TextField(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, top = 0.dp, end = 10.dp)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background),
                value = smsOurKEY,
                onValueChange = { newText ->
                    globalViewModel.loginViewModel.set_smsOurKEY(newText)
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                label = { Text(text = "СМС") },
                placeholder = { Text("40344") },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.background,
                    unfocusedContainerColor = MaterialTheme.colorScheme.background,
                    disabledContainerColor = MaterialTheme.colorScheme.background
                )
            )


            // The colour only signals readiness. For example, "12345" gives tertiary and "123456"
            // gives primary.
            val authorizeButtonColor = if (globalViewModel.loginViewModel.smsOurKEY.length == 6) MaterialTheme.colorScheme.primary
            else { MaterialTheme.colorScheme.tertiary }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, top = 20.dp, end = 10.dp)
                    .height(60.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(authorizeButtonColor)
                    .clickable {
                        // The Box can be clicked whatever its colour, so this check is what stops
                        // a code of the wrong length from being sent.
                        if (globalViewModel.loginViewModel.smsOurKEY.length == 6) {
                            // отправляем введённый код
                            globalViewModel.loginViewModel.loginPhoneOurSMS_sendKey()
                        }
                    }
                ,
                contentAlignment = Alignment.Center
            ) {
                Text(
                    modifier = Modifier.padding(start = 10.dp, top = 0.dp, end = 10.dp),
                    text = "Авторизация",
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center
                )
            }

            // The resend button is active only after the countdown has reached 0.
            val newSmsButtonColor = if (tick.value == 0) { MaterialTheme.colorScheme.primary }
            else { MaterialTheme.colorScheme.tertiary }

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 10.dp, top = 20.dp, end = 10.dp)
                    .height(60.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(newSmsButtonColor)
                    .clickable {
                        // Clicks during the countdown do nothing. A request that fails again sets
                        // tick back to 60 and restarts the wait.
                        if (tick.value == 0) { loginPhoneOurSMS(globalViewModel, navController, tick) }
                    }
                ,
                contentAlignment = Alignment.Center
            ) {
                // While waiting, the label shows the remaining seconds, for example "Новое СМС
                // [42]".
                if (tick.value > 0) {
                    val output = "Новое СМС [${tick.value}]"
                    Text(
                        modifier = Modifier.padding(start = 10.dp, top = 0.dp, end = 10.dp),
                        text = output,
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center
                    )
                } else {
                    Text(
                        modifier = Modifier.padding(start = 10.dp, top = 0.dp, end = 10.dp),
                        text = "Новое СМС",
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center
                    )
                }
            }

        }
    }

    // The loading overlay is composed only while isLogin is false and is removed once it becomes
    // true. Whether it actually shows a spinner is decided by loadingViewModel.
    if (!globalViewModel.loginViewModel.isLogin) {
        LodingView(loadingViewModel = globalViewModel.loginViewModel.loadingViewModel)
    }

    // The alert view is composed after the column, so it is drawn on top of the screen content.
    // Whether it appears is decided by alertViewModel.
    AlertView(globalViewModel.loginViewModel.alertViewModel)

}

/**
 * Both the first-appearance effect and the resend button call this helper. It passes a callback to
 * the view model: false sets a 60-second wait in tick, and true navigates to the route named by
 * the login_phone enum value.
 */
private fun loginPhoneOurSMS(model: GlobalViewModel, controller: NavHostController, tick: MutableState<Int>) {
    // запрашиваем СМС
    model.loginViewModel.loginPhoneOurSMS { isCompleted ->
        if (!isCompleted) {
            // 1 Ставим задержку
            tick.value = 60

        } else {
            // 2 переходим на экран входа по телефону
            controller.navigate(LoginScreens.Route.login_phone.name)
        }
    }
}
