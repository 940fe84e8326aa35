/*
 * Implements phone login by an outgoing SMS. On first composition it asks the login view model for
 * the user's phone and the gateway number, then shows the phone, a code and the gateway number.
 * The user can copy the code or the number, or open the SMS app with both filled in. Pressing send
 * sets a tick counter to 60, and a coroutine loop then calls CheckLoginSMS every 3 seconds while
 * ticks remain and isLogin is false. Once isLogin turns true, the loop pops the back stack.
 */
package ru.telsadex.pravorostamobile.Login.view

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.view.smsWaiteTimer
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

@Composable
fun LoginByPhone_Screen(globalViewModel: GlobalViewModel, navController: NavHostController) {
    val manager: ClipboardManager = LocalClipboardManager.current

    // Keyed on a constant, so it runs once when the screen enters composition and not on each
    // recomposition; getPhoneSmsGate is called before loginPhone.
    LaunchedEffect(true) {
        globalViewModel.loginViewModel.getPhoneSmsGate()
        globalViewModel.loginViewModel.loginPhone()
    }
    // Number of login checks left; 0 means the loop only watches isLogin. Being remembered state,
    // setting it in the send button's click handler recomposes the timer and loading parts at the
    // bottom.
    var ticks by remember { mutableStateOf(0) }

    // Poll the login state every 3 seconds while the SMS wait timer is running
    LaunchedEffect(Unit) {
        // Checked before the first delay, so a user who is already logged in leaves at once
        // instead of waiting 3 seconds.
        if(globalViewModel.loginViewModel.isLogin) navController.popBackStack()
        delay(3.seconds)
        // The loop never exits on its own; it stops when the screen leaves composition and the
        // effect's coroutine is cancelled.
        while (true) {
            // One check per 3-second pass: after send sets ticks to 60, CheckLoginSMS runs at most
            // 60 times, about 180 seconds in all, then polling stops while isLogin is still
            // watched.
            if(ticks>0 && !globalViewModel.loginViewModel.isLogin) {
                ticks--
                globalViewModel.loginViewModel.CheckLoginSMS()
            }
            // Tested after the check so a successful CheckLoginSMS is acted on in the same pass
            // rather than 3 seconds later.
            if(globalViewModel.loginViewModel.isLogin) navController.popBackStack()
            delay(3.seconds)
        }
    }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surface)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                modifier = Modifier.padding(top = 5.dp),
                text = "Для авторизации",
                fontSize = 32.sp,
                lineHeight = 40.sp,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onBackground
            )
            Text(
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                text = "Отправьте СМС с указанного В" +
                        "ами номера:",
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onBackground
            )
            val loginPhone = globalViewModel.loginViewModel.loginPhone
            Text(
                modifier = Modifier.padding(top = 5.dp),
                text = loginPhone,
                fontSize = 26.sp,
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onBackground
            )
            val smsCode = globalViewModel.loginViewModel.smsCode
            Row(
                modifier = Modifier.padding(top = 20.dp)
            ){
                Text(
                    text = "с кодом",
                    fontSize = 20.sp,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onBackground
                )

                Text(
                    modifier = Modifier
                        .padding(start = 20.dp).clickable {
                            // Reads smsCode from the view model at click time rather than using
                            // the smsCode value captured during composition.
                            manager.setText(AnnotatedString(globalViewModel.loginViewModel.smsCode))
                            globalViewModel.loginViewModel.alertViewModel.ShowAlert(title = "Скопировано", mess = "Код скопирован в буфер обмена")
                        },
                    text = smsCode,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onBackground
                )
            }
            val smsGatePhone = globalViewModel.loginViewModel.smsGatePhone
            Row(
                modifier = Modifier.padding(top = 10.dp)
            ){
                Text(
                    text = "на номер",
                    fontSize = 20.sp,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onBackground
                )
                Text(
                    modifier = Modifier
                        .padding(start = 20.dp).clickable {
                            // Same pattern as the code row: copies the gateway number as read at
                            // click time and confirms it through the shared alert view model.
                            manager.setText(AnnotatedString(globalViewModel.loginViewModel.smsGatePhone))
                            globalViewModel.loginViewModel.alertViewModel.ShowAlert(title = "Скопировано", mess = "Телефон скопирован в буфер обмена")
                        },
                    text = smsGatePhone,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onBackground
                )
            }
            Text(
                modifier = Modifier.padding(top = 20.dp),
                text = "Внимание!!! Оператор может взимать плату за отправку смс согласно с Вашим тарифным планом",
                textAlign = TextAlign.Center,
                color = MaterialTheme.colorScheme.onBackground
            )
            Box(
                modifier = Modifier
                    .padding(horizontal = 20.dp, vertical = 0.dp)
                    .padding(top = 20.dp)
                    .fillMaxWidth()
                    .height(60.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (globalViewModel.loginViewModel.smsCode.length > 0 && globalViewModel.loginViewModel.smsGatePhone.length > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary)
                    .clickable {
                        if (globalViewModel.loginViewModel.smsCode.length > 0 && globalViewModel.loginViewModel.smsGatePhone.length > 0) {
                            // The smsto URI sets the recipient, and the address and sms_body
                            // extras also pass the recipient and the message text, so the
                            // messaging app opens with both filled in.
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.data = Uri.parse("smsto:${globalViewModel.loginViewModel.smsGatePhone}")
                            intent.putExtra("address", globalViewModel.loginViewModel.smsGatePhone)
                            intent.putExtra("sms_body", globalViewModel.loginViewModel.smsCode)
                            globalViewModel.globalClass.context.startActivity(intent)
                            // Starts the polling window in the loop above; pressing send again
                            // resets it to a full 60 checks.
                            ticks = 60
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Отправить",
                    modifier = Modifier.padding(horizontal = 10.dp),
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
    // The second argument is true only while the user is not logged in.
    smsWaiteTimer(ticks, !globalViewModel.loginViewModel.isLogin)
    // LodingView is composed only when no checks remain or the login has succeeded. Example:
    // before send, ticks is 0, so it is composed; after send, ticks is 60, so it is left out until
    // the count runs down.
    if(ticks <= 0 || globalViewModel.loginViewModel.isLogin)LodingView(globalViewModel.loginViewModel.loadingViewModel)
    // Always composed, so the copy confirmations raised in the two click handlers above are shown
    // here.
    AlertView(globalViewModel.loginViewModel.alertViewModel)
}
