/*
 * Asks the user to confirm their phone number by sending an SMS with a code to a gateway number.
 * On first composition it requests the code, then a polling loop checks verification every three
 * seconds and calls update while the tick countdown is above zero. The button opens the SMS app
 * with the number and code filled in and starts a 40-tick countdown. Once isPhoneVerified is true,
 * the same button pops the back stack instead. The ticks state is shared by the loop, the button
 * and the timer and loading views composed after the column.
 */
package ru.telsadex.pravorostamobile.User.view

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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import kotlinx.coroutines.delay
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.view.smsWaiteTimer
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import kotlin.time.Duration.Companion.seconds

@Composable
fun PhoneVerification_Screen(globalViewModel: GlobalViewModel,
                              navController: NavHostController) {
    // Captured during composition so the click lambdas below can copy text without reading a
    // composition local.
    val clipboardManager = LocalClipboardManager.current

    // The key true never changes, so getSMScode runs once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(true) {
        globalViewModel.userViewModel.getSMScode()
    }

    // Counts the polling rounds still left, and 0 means idle. Sending sets it to 40, and each
    // unverified 3-second round takes one away, so update is called for about 120 seconds after a
    // send. It is kept across recompositions but resets when the screen leaves composition.
    var ticks by remember { mutableStateOf(0) }

    // Poll every 3 seconds until the verified state has been shown
    LaunchedEffect(Unit) {
        // The view model properties are read fresh on each pass rather than used as effect keys.
        // The loop ends only once isPhoneVerifiedShow is true, and otherwise runs until the effect
        // is cancelled when the screen leaves composition.
        while (!globalViewModel.userViewModel.isPhoneVerifiedShow) {

            // Checked at the top of each pass, so a verification picked up by the last update is
            // handled one round later, before the next delay.
            if(globalViewModel.userViewModel.isPhoneVerified){
                globalViewModel.userViewModel.PhoneVerifiedShow()
            }

            delay(3.seconds)

            // Example: after a send ticks is 40, and 40 unverified rounds bring it to 0, after
            // which update stops until the button is pressed again. Once the phone is verified,
            // ticks stays frozen at its current value.
            if (ticks > 0 && !globalViewModel.userViewModel.isPhoneVerified) {
                ticks--
                globalViewModel.userViewModel.update()
            }
        }
    }



    Column(modifier = Modifier
        .fillMaxSize()
        .clip(RoundedCornerShape(10.dp))
        .background(MaterialTheme.colorScheme.surface)
        .verticalScroll(rememberScrollState())
        .padding(20.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally)
    {
        Text(
            text = "Подтвердите номер телефона",
            modifier = Modifier.padding(top = 5.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 32.sp,
            textAlign = TextAlign.Center,
            lineHeight = 40.sp
        )

        Text(
            text = "Отправьте СМС с указанного Вами номера:",
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 22.sp,
            textAlign = TextAlign.Center
        )

        // Read during composition, so the shown number follows changes to the user view model.
        val phone = globalViewModel.userViewModel.phone
        Text(
            text = phone,
            modifier = Modifier.padding(top = 5.dp),
            color =  MaterialTheme.colorScheme.onBackground,
            fontSize = 26.sp,
            textAlign = TextAlign.Center
        )

        Row(modifier = Modifier.padding(top = 20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top)
        {
            Text(
                text = "с кодом",
                color =  MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp,
                textAlign = TextAlign.Center)

            // The click handler reads smsCode again from the view model, so it copies the current
            // value even if this local is stale.
            val smsCode = globalViewModel.userViewModel.smsCode
            // Tapping the code copies it and shows a confirmation alert through the user view
            // model's alert model.
            Text(
                text = smsCode,
                modifier = Modifier.padding(start = 20.dp).clickable {
                    clipboardManager.setText(AnnotatedString(globalViewModel.userViewModel.smsCode)) //Копируем в буфер обмена
                    globalViewModel.userViewModel.alertViewModel.ShowAlert("Скопировано", "Код скопирован в буфер обмена")
                },
                color =  MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
        }

        Row(modifier = Modifier.padding(top = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top)
        {
            Text(
                text = "на номер",
                color =  MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp,
                textAlign = TextAlign.Center)
            // The gateway number comes from loginViewModel, while the copy alert still goes
            // through userViewModel's alertViewModel.
            val smsGatePhone = globalViewModel.loginViewModel.smsGatePhone
            Text(
                text = smsGatePhone,
                modifier = Modifier.padding(start = 20.dp).clickable {
                    clipboardManager.setText(AnnotatedString(globalViewModel.loginViewModel.smsGatePhone)) //Копируем в буфер обмена
                    globalViewModel.userViewModel.alertViewModel.ShowAlert("Скопировано","Телефон скопирован в буфер обмена")
                },
                color =  MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
        }

        Text("Внимание!!! Оператор может взимать плату за отправку смс согласно с Вашим тарифным планом",
            modifier = Modifier.padding(top = 20.dp),
            color =  MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Center
        )

        Box(
            modifier = Modifier
                .padding(top = 20.dp)
                .fillMaxWidth()
                .height(60.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.primary)
                .clickable {
                    // The button's action is chosen by isPhoneVerified at the moment of the click,
                    // not at composition.
                    if (globalViewModel.userViewModel.isPhoneVerified) {
                        //Окно назад
                        navController.popBackStack()
                    } else {
                        // ACTION_VIEW with an smsto: URI opens an SMS app addressed to the
                        // gateway, and the address and sms_body extras fill in the recipient and
                        // text. The activity is started from globalClass.context.
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("smsto:${globalViewModel.loginViewModel.smsGatePhone}")
                        intent.putExtra("address", globalViewModel.loginViewModel.smsGatePhone)
                        intent.putExtra("sms_body", globalViewModel.userViewModel.smsCode)
                        globalViewModel.globalClass.context.startActivity(intent)
                        // Restarts the countdown from 40 on every send, even while one is still
                        // running.
                        ticks = 40
                    }
                },
            contentAlignment = Alignment.Center) {

            // The label follows the same condition as the click branch, so text and action stay in
            // step.
            val buttonText = if (globalViewModel.userViewModel.isPhoneVerified) "Назад" else "Отправить"
            Text(
                text = buttonText,
                modifier = Modifier.padding(horizontal = 10.dp),
                color =  MaterialTheme.colorScheme.onPrimary,
                textAlign = TextAlign.Center
            )
        }
    }
    // The flag passed is false once the phone is verified.
    smsWaiteTimer(ticks, !globalViewModel.userViewModel.isPhoneVerified)

    // Composed when no countdown is running or the phone is verified. Example: before the first
    // send ticks is 0, so it is composed, and from 1 to 40 while unverified it is left out.
    if ((!(ticks > 0))||globalViewModel.userViewModel.isPhoneVerified) LodingView(globalViewModel.userViewModel.loadingViewModel)

    // Composed last so copy confirmations draw above everything else.
    AlertView(globalViewModel.userViewModel.alertViewModel)
}
