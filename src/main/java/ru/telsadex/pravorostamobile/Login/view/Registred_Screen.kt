/*
 * Builds the registration form: e-mail, password, repeated password and phone fields, plus a
 * button that starts registration. Each field reads its text from globalViewModel.loginViewModel
 * and sends every edit back through the function of the same name, so the view model holds all
 * form state and the screen only reflects it. The button calls Registred(). The result comes back
 * through the reg_isRegOk flag, which swaps in a full-screen success panel. The loading and alert
 * views owned by the same view model are drawn last, above both the form and the success panel. On
 * entry the success flag is reset so the form shows first.
 */
package ru.telsadex.pravorostamobile.Login.view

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.R
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

/**
 * Stateless apart from the scroll position: everything the screen shows comes from loginViewModel,
 * so two instances over the same view model would show the same text and flags.
 */
@Composable
fun Registred_Screen(
    globalViewModel: GlobalViewModel,
    navController: NavHostController
){
    // Keyed on Unit, so it runs once each time the screen enters composition and not on
    // recompositions. Without it, returning to this screen after a successful registration would
    // open straight onto the success panel, because reg_isRegOk would still be true.
    LaunchedEffect(Unit) {
        globalViewModel.loginViewModel.reg_isRegOk(false)
    }

    // Clip comes before background so the surface colour gets rounded corners. verticalScroll
    // keeps the button reachable when the fields and button are taller than the screen, for
    // example with the keyboard open.
    Column(Modifier
        .fillMaxSize()
        .clip(
            RoundedCornerShape(10.dp)
        )
        .background(color = MaterialTheme.colorScheme.surface)
        .verticalScroll(rememberScrollState())
    ) {

        // Both padding calls add up, so the title has 40dp on the left, 20dp on the right and 20dp
        // on top.
        Text(
            text = "ДАННЫЕ ДЛЯ РЕГИСТРАЦИИ",
            modifier = Modifier
                .padding(start=20.dp, top=20.dp)
                .padding(horizontal = 20.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 18.sp,
            textAlign = TextAlign.Center
        )


        // Modifier order decides what each padding does. The first two paddings sit outside the
        // card, so they form the margin around it. Clip and background then paint the rounded
        // card. The start and bottom paddings after them are inside the card, which insets the
        // fields 20dp from its left edge and leaves 10dp below the last divider.
        Column(modifier = Modifier.fillMaxWidth()
            .padding(top=20.dp)
            .padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.background)
            .padding(start=20.dp)
            .padding(bottom = 10.dp)
        ) {

            //E-mail
            Column(Modifier.padding(top=10.dp).fillMaxWidth(), horizontalAlignment = Alignment.Start) {

                // The field is fully controlled: it shows only what reg_email holds. If the
                // view-model function ignored or changed newText, the typed character would not
                // appear or would appear changed on the next recomposition.
                BasicTextField(
                    value = globalViewModel.loginViewModel.reg_email,
                    onValueChange = { newText ->
                        globalViewModel.loginViewModel.reg_email(newText)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp, bottom = 10.dp),
                    readOnly = false,
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The hint is checked against the view-model value, not the field's
                            // internal text. It shares the Row with innerTextField, so while the
                            // value is empty the hint sits to the left of the cursor. It
                            // disappears once a character is typed.
                            if (globalViewModel.loginViewModel.reg_email.isEmpty()) {
                                Text(text = "Введите e-mail", color = MaterialTheme.colorScheme.secondary)
                            }
                            innerTextField()
                        }
                    }
                )
            }

            // Drawn in the outer surface colour on top of the card's background colour, so it
            // reads as a thin gap between fields rather than a line of a third colour.
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start=0.dp, top=0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )
            //Пароль
            Row(Modifier.padding(top=5.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Takes 80% of the row width so the SpaceBetween row still has room for the
                // visibility button on the right. Masking depends on reg_isShowPass: when the flag
                // is false, every character is drawn as a bullet.
                BasicTextField(
                    value = globalViewModel.loginViewModel.reg_password1,
                    onValueChange = { newText ->
                        globalViewModel.loginViewModel.reg_password1(newText)
                    },

                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .padding(top = 6.dp, bottom = 10.dp),
                    readOnly = false,
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp
                    ),
                    singleLine = true,
                    visualTransformation =
                    if (globalViewModel.loginViewModel.reg_isShowPass)
                        VisualTransformation.None
                    else
                        PasswordVisualTransformation(),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Same placeholder scheme as the e-mail field, checked against
                            // reg_password1.
                            if (globalViewModel.loginViewModel.reg_password1.isEmpty()) {
                                Text(text = "Введите новый пароль", color = MaterialTheme.colorScheme.secondary)
                            }
                            innerTextField()
                        }
                    }
                )

                // One flag, reg_isShowPass, drives the masking of both password fields. A single
                // tap therefore reveals or hides the password and its repeat together.
                IconButton(onClick = {
                    globalViewModel.loginViewModel.tgl_reg_isShowPass()
                }){
                    // The open-eye icon shows while the text is visible, and the crossed-out eye
                    // while it is masked. contentDescription is empty, so accessibility services
                    // get no label for this button.
                    if (globalViewModel.loginViewModel.reg_isShowPass)
                        Icon(
                            painter = painterResource(R.drawable.baseline_visibility_24),
                            contentDescription = ""
                        )
                    else
                        Icon(
                            painter = painterResource(R.drawable.baseline_visibility_off_24),
                            contentDescription = ""
                        )

                }
            }

            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start=0.dp, top=0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )
            //Пароль еще раз
            Column(Modifier.padding(top=5.dp).fillMaxWidth(), horizontalAlignment = Alignment.Start) {

                // Has no button of its own and spans the full width. It follows the same
                // reg_isShowPass flag as the first password field, so it never shows a different
                // masking state.
                BasicTextField(
                    value = globalViewModel.loginViewModel.reg_password2,
                    onValueChange = { newText ->
                        globalViewModel.loginViewModel.reg_password2(newText)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp, bottom = 10.dp),
                    readOnly = false,
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp
                    ),
                    singleLine = true,
                    visualTransformation =
                    if (globalViewModel.loginViewModel.reg_isShowPass)
                        VisualTransformation.None
                    else
                        PasswordVisualTransformation(),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The hint depends on reg_password2 only. Filling in the first
                            // password does not affect it.
                            if (globalViewModel.loginViewModel.reg_password2.isEmpty()) {
                                Text(text = "Ещё раз пароль", color = MaterialTheme.colorScheme.secondary)
                            }
                            innerTextField()
                        }
                    }
                )
            }

            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start=0.dp, top=0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )
            //Телефон
            Column(Modifier.padding(top=5.dp).fillMaxWidth(), horizontalAlignment = Alignment.Start) {

                // KeyboardType.Phone only chooses the on-screen keyboard. This code does not
                // filter the text, so anything pasted or typed through a hardware keyboard still
                // goes to reg_phone unchanged.
                BasicTextField(
                    value = globalViewModel.loginViewModel.reg_phone,
                    onValueChange = { newText ->
                        globalViewModel.loginViewModel.reg_phone(newText)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp, bottom = 10.dp),
                    readOnly = false,
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The placeholder appears only while reg_phone is empty, as with the
                            // other fields.
                            if (globalViewModel.loginViewModel.reg_phone.isEmpty()) {
                                Text(text = "Номер телефона"
                                    , color = MaterialTheme.colorScheme.secondary)
                            }
                            innerTextField()
                        }
                    }
                )
            }

            // Closes the last field, so the card ends with a divider followed by the 10dp inner
            // bottom padding.
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start=0.dp, top=0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )

        }

        //Кнопка регистрация

        Box(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 20.dp)
                .fillMaxWidth()
                .height(60.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.primary)
                .clickable { globalViewModel.loginViewModel.Registred() },
            contentAlignment = Alignment.Center
        ) {
            // The clickable modifier is on the surrounding Box, so a tap anywhere in the 60dp
            // button area calls Registred(). The screen does not read any return value. It learns
            // the outcome only from reg_isRegOk, the loading view and the alert view below.
            Text(
                text = "Регистрация",
                modifier = Modifier
                    .padding(horizontal = 10.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                textAlign = TextAlign.Center
            )
        }
    }

    // Emitted after the form so that it draws over it. fillMaxSize with an opaque background hides
    // the fields completely while the flag is true.
    if (globalViewModel.loginViewModel.reg_isRegOk) {

        Box( modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            // Перехватывает нажатия, чтобы они не доходили до формы под экраном
            .clickable(onClick = {}),
            contentAlignment = Alignment.Center
        ) {
            // The 40dp side padding keeps the justified message from touching the screen edges.
            Column(
                modifier = Modifier
                    .padding(horizontal = 40.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The 40sp heading is the only large text in the panel; the icon below carries the
                // rest of the visual weight.
                Text(
                    text = "Успех",
                    color = MaterialTheme.colorScheme.onBackground
                    , fontSize = 40.sp)
                // A fixed 200dp size enlarges the 24dp envelope drawable. contentDescription is
                // null because the message text below already says what to do.
                Icon(
                    painter = painterResource(R.drawable.outline_email_24),
                    contentDescription = null
                    , modifier = Modifier.size(200.dp)
                )
                Text(
                    text =  "Проверьте электронную почту " +
                            globalViewModel.loginViewModel.reg_email
                            + " и подтвердите регистрацию :)",
                    modifier = Modifier.fillMaxWidth()
                    , color = MaterialTheme.colorScheme.onBackground
                    , fontSize = 20.sp
                    , textAlign = TextAlign.Justify)
            }
        }
    }
    // Called last, so both views draw above the form and the success panel. Each takes its own
    // view model held by loginViewModel, which decides when it is visible.
    LodingView(globalViewModel.loginViewModel.loadingViewModel)
    AlertView(globalViewModel.loginViewModel.alertViewModel)
}
