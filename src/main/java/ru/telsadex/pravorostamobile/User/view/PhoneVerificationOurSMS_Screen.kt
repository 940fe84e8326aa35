/*
 * Shows the screen where the user waits for an SMS, types the code and either confirms it or asks
 * for a new one. On first composition it starts verification through loginPhoneOurSMS unless the
 * user view model's isEndOf12hSMS flag is set. That helper navigates to the phone_verification
 * route when the request succeeds and sets a 60-second countdown when it fails. A one-second loop
 * counts the shared ticks state down, and the resend button works only once it reaches zero. When
 * isPhoneVerified turns true, the code input is replaced by a back button.
 */
package ru.telsadex.pravorostamobile.User.view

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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.R

@Composable
fun PhoneVerificationOurSMS_Screen(globalViewModel: GlobalViewModel, navController: NavHostController) {

    // Seconds left before another SMS may be requested, where zero means a request is allowed. It
    // is remembered so the value survives recomposition, and loginPhoneOurSMS writes to it from
    // its callback.
    val ticks = remember {
        mutableStateOf(0)
    }

    //MARK: - Start verification unless the 12h SMS limit is reached
    LaunchedEffect(true ) {
        // The effect key is the constant true, so this block runs once each time the screen enters
        // composition and not on recomposition. When the 12-hour flag is already set, no request
        // is sent and ticks stays 0, so the resend button is enabled at once.
        if (!globalViewModel.userViewModel.isEndOf12hSMS) {
            loginPhoneOurSMS(
                model = globalViewModel,
                controller = navController,
                ticks = ticks
            )
        }
    }

    //MARK: - Timer
    LaunchedEffect(key1 = Unit) {
        // The loop runs until the screen leaves composition, which cancels this coroutine.
        // Example: after a failed request sets ticks to 60, the label reads [60], [59] and so on,
        // and after about 60 seconds it reaches 0. The guard keeps the value from going below zero
        // while the loop keeps idling.
        delay(1.seconds)
        while (true) {
            if (ticks.value > 0) {
                ticks.value -= 1
            }
            delay(1.seconds)
        }
    }

    //MARK: - VIEW
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState()) //для скрола
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceAround
    ) {
        // The logo takes 40% of the column's width and is scaled to fit without cropping.
        Image(
            painter = painterResource(R.drawable.logo_pravo),
            contentDescription = "Header",
            modifier = Modifier
                .fillMaxWidth(0.4f)
                .padding(top = 10.dp),
            contentScale = ContentScale.Fit
        )

        Text(
            text = "Ожидайте СМС",
            modifier = Modifier.padding(top = 5.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 32.sp,
            textAlign = TextAlign.Center,
            lineHeight = 40.sp
        )

        Text(
            text = "Мы отправили Вам СМС с кодом на указанный Вами номер:",
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 22.sp,
            textAlign = TextAlign.Center
        )


        // The number is shown exactly as the user view model stores it, with no formatting applied
        // here.
        Text(
            text = globalViewModel.userViewModel.phone,
            modifier = Modifier.padding(top = 5.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 26.sp,
            textAlign = TextAlign.Center
        )

        // This flag chooses between the input block and the back button, so the screen switches on
        // its own when the view model marks the phone verified.
        if (!globalViewModel.userViewModel.isPhoneVerified) {

            Column(
                modifier = Modifier.padding(0.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {

                // The field's value is read back from smsOurKEY, and every edit goes through
                // set_smsOurKEY. What appears is therefore whatever the setter stores. The
                // keyboard type only picks which soft keyboard is shown.
                TextField(
                    value = globalViewModel.userViewModel.smsOurKEY,
                    onValueChange = { newText ->
                        globalViewModel.userViewModel.set_smsOurKEY(newText)
                    },
                    modifier = Modifier
                        .padding(top = 0.dp)
                        .padding(horizontal = 10.dp)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.background),
                    label = { Text("Код из СМС") },
                    placeholder = { Text("000000") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.background,
                        unfocusedContainerColor = MaterialTheme.colorScheme.background,
                        disabledContainerColor = MaterialTheme.colorScheme.background
                    )
                )

                // The background turns primary only at exactly 6 characters, which matches the
                // click guard below, so the colour shows whether a tap will do anything.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 0.dp)
                        .padding(top = 20.dp)
                        .fillMaxWidth()
                        .height(60.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (globalViewModel.userViewModel.smsOurKEY.length == 6) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary)
                        .clickable {
                            // The code is sent only once all 6 digits are entered
                            if (globalViewModel.userViewModel.smsOurKEY.length == 6) {
                                // The key sent is the one already stored in the view model, and
                                // this screen does not receive the result directly. It reacts only
                                // through isPhoneVerified and the loading and alert overlays.
                                globalViewModel.userViewModel.verificationPhoneOurSMS_sendKey()
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Подтвердить телефон",
                        modifier = Modifier.padding(horizontal = 10.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center
                    )
                }


                // The colour follows the same ticks == 0 test as the click handler, so it is
                // greyed out with tertiary while the countdown runs.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 10.dp, vertical = 0.dp)
                        .padding(top = 20.dp)
                        .fillMaxWidth()
                        .height(60.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (ticks.value == 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary)
                        .clickable {
                            // A new SMS can be requested only after the countdown ends
                            if (ticks.value == 0) {
                                // This is the same helper the launch effect calls, so a failed
                                // resend also restarts the 60-second countdown.
                                loginPhoneOurSMS(
                                    model = globalViewModel,
                                    controller = navController,
                                    ticks = ticks
                                )
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {

                    // The remaining seconds are shown in brackets only while the countdown is
                    // running.
                    if (ticks.value > 0) {
                        Text(
                            text = "Новое СМС [${ticks.value}]",
                            modifier = Modifier.padding(horizontal = 10.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            textAlign = TextAlign.Center
                        )
                    } else {
                        Text(
                            text = "Новое СМС",
                            modifier = Modifier.padding(horizontal = 10.dp),
                            color = MaterialTheme.colorScheme.onPrimary,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        } else {
            // This branch appears once verification has succeeded, and it offers only a way back.
            Box(
                modifier = Modifier
                    .padding(horizontal = 10.dp, vertical = 0.dp)
                    .padding(top = 20.dp)
                    .fillMaxWidth()
                    .height(60.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable {
                        // This returns to whichever destination sits below this screen on the back
                        // stack.
                        navController.popBackStack()
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "Назад",
                    modifier = Modifier.padding(horizontal = 10.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    // These overlays are emitted after the column, and whether they show depends on the user view
    // model's loading and alert models.
    LodingView(loadingViewModel = globalViewModel.userViewModel.loadingViewModel)
    AlertView(alertViewModel = globalViewModel.userViewModel.alertViewModel)
}

/**
 * Starts an SMS verification request and decides what happens next from its success flag. The flag
 * is reported to the caller only through the ticks state and navigation.
 */
private fun loginPhoneOurSMS(
    model: GlobalViewModel,
    controller: NavHostController,
    ticks: MutableState<Int>
) {
    // The outcome arrives through the onLoad callback with a Boolean, and either navigation or the
    // countdown is triggered from inside it.
    model.userViewModel.verificationPhoneOurSMS(onLoad = { success ->
        if (success) {

            // popUpTo with inclusive = true pops back through the existing phone_verification
            // entry, including that entry, before pushing the new one. The back stack therefore
            // holds a single copy of that route.
            controller.navigate(route = Screens.Route.phone_verification.name) {
                popUpTo(Screens.Route.phone_verification.name) {
                    inclusive = true
                }
            }

        } else {
            // Starts the resend countdown, which the timer effect lowers by one each second until
            // the resend button enables again.
            ticks.value = 60
        }
    })
}
