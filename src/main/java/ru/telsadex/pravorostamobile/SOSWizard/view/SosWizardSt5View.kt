/*
 * Shows the step of the SOS wizard where the user signs a contract by sending an SMS with sign_key
 * from their own phone to smsGatePhone. On entry, a one-off effect fetches the last contract SMS.
 * It then polls checkDovorSigned every second while Interval_chek_dogovor_sign is above zero. The
 * main button opens the SMS app with the gate number and key prefilled, or, once is_dogovor_sign()
 * reports true, navigates to the sos_wizard_st6 route. All state is read from sub-view-models of
 * GlobalViewModel, and the key and gate number can be tapped to copy them, with an alert
 * confirming each copy.
 */
package ru.telsadex.pravorostamobile.SOSWizard.view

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
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.view.smsWaiteTimer
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

/**
 * Takes the shared GlobalViewModel, which supplies the wizard, login and user data, and a
 * NavHostController that is used only to move on to the next step.
 */
@Composable
fun SosWizardSt5View(globalViewModel: GlobalViewModel, navController: NavHostController){

    // Captured during composition because the click lambdas below run outside composition and
    // cannot read CompositionLocals themselves.
    val clipboardManager = LocalClipboardManager.current


    // The constant key starts the effect once when the screen enters composition, so
    // recompositions do not restart it. Its coroutine is cancelled when the screen leaves
    // composition, which is the only thing that ends the endless loop below.
    LaunchedEffect(key1 = true) {
        globalViewModel.sosWizardViewModel.getLastSosDogovorSms()
        // Waits one second after the fetch before the first signature check.
        delay(1000)
        // Polls once per second. While Interval_chek_dogovor_sign is 0 or below, for example
        // before the Sign button is pressed, each pass only sleeps and makes no check.
        while (true){
            if(globalViewModel.sosWizardViewModel.Interval_chek_dogovor_sign>0) globalViewModel.sosWizardViewModel.checkDovorSigned()
            delay(1000)
        }
    }


    var state by remember { mutableStateOf(0) }





    //Основной экран сосВизарда###################################################################################################################################################




    Column(modifier = Modifier
        .fillMaxSize()
        .clip(RoundedCornerShape(10.dp))
        .background(MaterialTheme.colorScheme.surface)
        .verticalScroll(rememberScrollState())
        .padding(20.dp), verticalArrangement = Arrangement.SpaceBetween, horizontalAlignment = Alignment.CenterHorizontally){
        Text(
        text = "Подпишите договор",
        modifier = Modifier.padding(top = 5.dp),
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 32.sp, textAlign = TextAlign.Center, lineHeight = 40.sp)
        Text(
            text = "Отправьте СМС с указанного Вами номера:",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 22.sp, textAlign = TextAlign.Center)

        // The number the SMS must be sent from, read from userViewModel.
        Text(
            text =globalViewModel.userViewModel.phone,
            modifier = Modifier.padding(top = 5.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 26.sp, textAlign = TextAlign.Center)

        Row(modifier = Modifier.padding(top = 20.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "с текстом",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 20.sp, textAlign = TextAlign.Center)

                // Tapping the key copies the exact sign_key string to the clipboard and raises a
                // confirmation alert through the wizard's alertViewModel.
                Text(
                    text = globalViewModel.sosWizardViewModel.sign_key,
                    modifier = Modifier
                        .padding(start = 20.dp)
                        .clickable {
                            clipboardManager.setText(AnnotatedString(globalViewModel.sosWizardViewModel.sign_key))
                            globalViewModel.sosWizardViewModel.alertViewModel.ShowAlert("Скопировано", "Текст скопирован в буфер обмена")
                        },
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Justify)
            }

        Row(modifier = Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(
                text = "на номер",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp, textAlign = TextAlign.Center)

            // Same tap-to-copy behaviour as the key, applied to the gate number the SMS must be
            // sent to.
            Text(
                text = globalViewModel.loginViewModel.smsGatePhone,
                modifier = Modifier
                    .padding(start = 20.dp)
                    .clickable {
                        clipboardManager.setText(AnnotatedString(globalViewModel.loginViewModel.smsGatePhone))
                        globalViewModel.sosWizardViewModel.alertViewModel.ShowAlert("Скопировано", "Телефон скопирован в буфер обмена")
                    },
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }



            Text(
                text = "Внимание!!! Оператор может взимать плату за отправку смс согласно с Вашим тарифным планом",
                modifier = Modifier
                    .padding(top = 20.dp),
                color = MaterialTheme.colorScheme.onBackground,
                textAlign = TextAlign.Center)


        // The whole 60 dp box is the clickable button, not just its text.
        Box(modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth()
            .height(60.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.primary)
            .clickable {
                // The same is_dogovor_sign() check drives the label below and is evaluated at
                // click time. A tap on "Далее.." navigates to step six, and a tap on "Подписать"
                // opens the SMS app.
                if(globalViewModel.sosWizardViewModel.is_dogovor_sign()) navController.navigate(Screens.Route.sos_wizard_st6.name)
                else {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The smsto: URI makes the SMS app open a message to the gate number, and the
                    // address and sms_body extras prefill the recipient and the text for apps that
                    // read them.
                    intent.data = Uri.parse("smsto:" + globalViewModel.loginViewModel.smsGatePhone)
                    intent.putExtra("address", globalViewModel.loginViewModel.smsGatePhone);
                    intent.putExtra("sms_body",globalViewModel.sosWizardViewModel.sign_key)
                    // Started through the context held by globalClass rather than an Activity
                    // obtained in this composable.
                    globalViewModel.globalClass.context.startActivity(intent)
                    // Passes 120 to Interval_chek_dogovor_sign, the value that the polling loop,
                    // the timer and the loader condition all read.
                    globalViewModel.sosWizardViewModel.Interval_chek_dogovor_sign(120)
                }
            }, contentAlignment = Alignment.Center) {
            Text(
                text = if (globalViewModel.sosWizardViewModel.is_dogovor_sign()) "Далее.." else "Подписать",
                modifier = Modifier
                    .padding(horizontal = 10.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                textAlign = TextAlign.Center)
        }
    }
    // isWaite stays true only while the contract is unsigned, and timer is the value set by the
    // button.
    smsWaiteTimer(
        timer = globalViewModel.sosWizardViewModel.Interval_chek_dogovor_sign,
        isWaite = !globalViewModel.sosWizardViewModel.is_dogovor_sign()
    )
    // The loader is composed when the wait value is 0 or below, or once the contract is signed.
    // For example, a value of 45 with an unsigned contract leaves it out, while a value of 0 or a
    // signed contract adds it.
    if(globalViewModel.sosWizardViewModel.Interval_chek_dogovor_sign<=0 || globalViewModel.sosWizardViewModel.is_dogovor_sign()) LodingView(loadingViewModel = globalViewModel.sosWizardViewModel.loadingViewModel)
    // Hosts the confirmation alerts raised by the two tap-to-copy texts, which share the same
    // alertViewModel.
    AlertView(alertViewModel = globalViewModel.sosWizardViewModel.alertViewModel)
}
