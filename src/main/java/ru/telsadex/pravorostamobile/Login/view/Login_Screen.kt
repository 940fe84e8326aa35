/*
 * Draws the sign-in screen. A tab row switches between a phone-number form and a login/password
 * form. Both forms read and write their fields through globalViewModel.loginViewModel, and a
 * bottom bar offers demo mode and contacts. The chosen tab is local Compose state, while field
 * text, password visibility and every button action go through the view model's getters and
 * setters. Moving to other screens is done with route strings on navController. On the password
 * form, sign-in calls login() and stays here; on the SMS form, sign-in moves to "login_our_sms"
 * only when checkPhoneLogin() returns true.
 */
package ru.telsadex.pravorostamobile.Login.view

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.NavItem
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.R

/**
 * Everything here is driven by the two parameters: loginViewModel supplies field values and
 * actions, and navController handles every route change. Beyond the selected tab, the composable
 * keeps no state of its own.
 */
@Composable
fun Login_Screen(globalViewModel: GlobalViewModel, navController: NavHostController) {
    // The tabs read only each item's label. The drawable and the empty third argument are passed
    // to NavItem but are not used anywhere on this screen. The list order fixes the tab indexes: 0
    // is the SMS tab and 1 is the login/password tab, and the if below depends on that.
    val tabList = listOf(
        NavItem("по СМС", R.drawable.baseline_phone_24, ""),
        NavItem("Логин/пароль", R.drawable.baseline_person_24, "")
    )
    // Holds the selected tab index and starts at 0, so the SMS form shows first. It is kept with
    // remember rather than rememberSaveable. It survives recompositions but goes back to 0
    // whenever this composable leaves the composition and is created again.
    val state = remember {mutableStateOf(0)}

    // This is the scrolling content column. fillMaxSize and the background come before
    // verticalScroll in the modifier chain, so the background covers the whole screen rather than
    // just the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.SpaceAround,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val painter: Painter = painterResource(R.drawable.logo_pravo)
        // fillMaxWidth(0.3f) makes the logo 30% of the screen width, and ContentScale.Fit keeps
        // its aspect ratio inside that width.
        Image(
            painter = painter,
            contentDescription = "Header",
            modifier = Modifier
                .fillMaxWidth(0.3f)
                .padding(top = 10.dp),
            contentScale = ContentScale.Fit
        )
        Text(
            text = "Выберите способ авторизации:",
            modifier = Modifier.padding(top = 20.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 18.sp,
            textAlign = TextAlign.Center
        )

        // selectedTabIndex and each Tab's selected flag both read state.value, so the indicator
        // and the highlighted tab stay in step. A tap writes the tab's index back into state,
        // which recomposes the screen and swaps the form below.
        TabRow(
            selectedTabIndex = state.value,
            modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth(),
            containerColor = Color.Transparent,
            tabs = {
                tabList.forEachIndexed { i, item ->
                    Tab(
                        selected = state.value == i,
                        onClick = { state.value = i },
                        content = { Text(text = item.label) }
                    )
                }

            }
        )
        // Index 1 shows the login/password form, and any other value falls to the SMS form in the
        // else branch.
        if (state.value == 1) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This is a controlled field. It displays whatever loginViewModel.login holds on
                // each recomposition, so typed text appears only once set_login has stored it and
                // the screen recomposes.
                val login = globalViewModel.loginViewModel.login
                // The Email keyboard type only changes the on-screen keyboard layout. It does not
                // validate the input. The container colors for the focused, unfocused and disabled
                // states are all set to the screen background, so the field never shows a filled
                // box.
                TextField(
                    value = login,
                    onValueChange = { newText -> globalViewModel.loginViewModel.set_login(newText)},
                    modifier = Modifier
                        .padding(top = 0.dp)
                        .padding(horizontal = 20.dp)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.background),
                    label = { Text("Логин") },
                    placeholder = { Text("Введите логин") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.background,
                        unfocusedContainerColor = MaterialTheme.colorScheme.background,
                        disabledContainerColor = MaterialTheme.colorScheme.background
                    )
                )
                val password = globalViewModel.loginViewModel.password
                // The mask is picked again on every recomposition from passwordVisible. When the
                // flag is true the text is shown plainly; otherwise PasswordVisualTransformation
                // hides each character. The stored password is the same either way.
                val visualTransformation = if (globalViewModel.loginViewModel.passwordVisible) VisualTransformation.None else PasswordVisualTransformation()
                // The trailing icon, its description and the mask above all read the same
                // passwordVisible flag. One tap on the icon, through tgl_passwordVisible(), flips
                // all three together.
                TextField(
                    value = password,
                    onValueChange = { newText -> globalViewModel.loginViewModel.set_password(newText)},
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .padding(horizontal = 20.dp)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.background),
                    label = { Text("Пароль") },
                    placeholder = { Text("Введите пароль") },
                    trailingIcon = {
                        val image = if (globalViewModel.loginViewModel.passwordVisible) R.drawable.baseline_visibility_24 else R.drawable.baseline_visibility_off_24
                        val description = if (globalViewModel.loginViewModel.passwordVisible) "Скрыть пароль" else "Показать пароль"

                        IconButton(onClick = {
                            globalViewModel.loginViewModel.tgl_passwordVisible()
                        }) {
                            // The icon shows the current state, not the action. When the password
                            // is visible, it shows baseline_visibility_24 with the description
                            // "Скрыть пароль"; when hidden, it shows the visibility_off icon with
                            // "Показать пароль".
                            Icon(painter = painterResource(id = image), contentDescription = description)
                        }
                    },
                    visualTransformation = visualTransformation,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Password // Устанавливаем тип клавиатуры
                    ),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.background,
                        unfocusedContainerColor = MaterialTheme.colorScheme.background,
                        disabledContainerColor = MaterialTheme.colorScheme.background
                    )
                )
                // clip comes before background and clickable in the chain, so both the fill and
                // the click ripple get the 10dp rounded corners. If clip moved after clickable,
                // the ripple would spill past the corners.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 20.dp, vertical = 20.dp)
                        .fillMaxWidth()
                        .height(60.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.primary)
                        .clickable(
                            onClick = {
                                globalViewModel.loginViewModel.login()
                            }
                        ),
                    contentAlignment = Alignment.Center
                ){
                    Text(
                        "Войти",
                        modifier = Modifier.padding(horizontal = 10.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center)
                }
                // A plain separator between the sign-in button and the other account actions. It
                // has no click handler.
                Text(
                    text = "(или)",
                    color = MaterialTheme.colorScheme.tertiary
                )
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ){
                    Text(
                        text = "Нет аккаунта?",
                        color = MaterialTheme.colorScheme.tertiary
                    )
                    // Only the "Регистрация" text is clickable, not the whole row. The route
                    // string must match a destination in the nav graph, because navigate() with an
                    // unknown route throws IllegalArgumentException.
                    Text(
                        text = "Регистрация",
                        modifier = Modifier
                            .padding(start = 10.dp)
                            .clickable(onClick = { navController.navigate("registration") }),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
                // Also reached through the failed login alert's action, see the AlertView call at the end.
                Text(
                    text = "Напомнить пароль",
                    modifier = Modifier
                        .padding(top = 10.dp)
                        .clickable(onClick = {
                            navController.navigate("remember_pass")
                        }),
                    color = MaterialTheme.colorScheme.primary
                )
            }
        } else {
            // The SMS form has just the phone field and a button. It has no links to registration
            // or password reminder.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This is controlled the same way as the login field, through loginPhone and
                // set_loginPhone. The Phone keyboard type limits only the keyboard layout, not the
                // characters that can be stored.
                val loginPhone = globalViewModel.loginViewModel.loginPhone
                TextField(
                    value = loginPhone,
                    onValueChange = { newText -> globalViewModel.loginViewModel.set_loginPhone(newText)},
                    modifier = Modifier
                        .padding(top = 0.dp)
                        .padding(horizontal = 20.dp)
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.background),
                    label = { Text("Телефон") },
                    placeholder = { Text("Введите номер телефона") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.background,
                        unfocusedContainerColor = MaterialTheme.colorScheme.background,
                        disabledContainerColor = MaterialTheme.colorScheme.background
                    )
                )
                // The order inside the click handler matters. reset_cntTrySMSLogin() runs on every
                // tap, before the check and whether or not it passes. For example, if
                // checkPhoneLogin() returns false, the screen stays put but the counter has still
                // been reset.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 20.dp, vertical = 20.dp)
                        .fillMaxWidth()
                        .height(60.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.primary)
                        .clickable(
                            onClick = {
                                globalViewModel.loginViewModel.reset_cntTrySMSLogin()
                                if (globalViewModel.loginViewModel.checkPhoneLogin()) {
                                    // Navigation happens only after checkPhoneLogin() returns
                                    // true, so the SMS screen opens only for a phone number the
                                    // view model has accepted.
                                    navController.navigate("login_our_sms")
                                }
                            }
                        ),
                    contentAlignment = Alignment.Center
                ){
                    Text(
                        "Войти",
                        modifier = Modifier.padding(horizontal = 10.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                        textAlign = TextAlign.Center)
                }
            }
        }

        // Adds 100dp of empty space at the end of the scroll content. That is more than the 90dp
        // bottom bar, so the last items of either form can be scrolled up clear of the bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(100.dp),
            contentAlignment = Alignment.TopStart
        ){

        }
    }
    // This box fills the whole size and aligns its single child to the bottom edge. The bar
    // therefore stays at the bottom while the column above scrolls independently.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ){
        // Нижний бар
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(90.dp)
                .background(MaterialTheme.colorScheme.background.copy(alpha = 0.8f)),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            // A 1dp line in the tertiary color marks the top edge of the bar. SpaceBetween in the
            // parent column pushes the row of buttons to the bottom, away from this line.
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.tertiary
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // With SpaceBetween and 40dp of padding on the outer sides, the two entries sit
                // near opposite edges of the bar. Tapping the demo entry calls demo() on the view
                // model and, unlike the contacts entry, does not navigate from here.
                Column(
                    modifier = Modifier
                        .padding(start = 40.dp)
                        .clickable(onClick = { globalViewModel.loginViewModel.demo() }),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        painter = painterResource(R.drawable.baseline_account_box_24),
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = MaterialTheme.colorScheme.onBackground
                    )

                    Text(
                        text = "ДЕМО-режим",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }
                // Goes to the "contact" route. Like the other route strings on this screen, it has
                // to match a destination registered on navController.
                Column(
                    modifier = Modifier
                        .padding(end = 40.dp)
                        .clickable(onClick = { navController.navigate("contact")}),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        painter = painterResource(R.drawable.baseline_menu_book_24),
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = MaterialTheme.colorScheme.onBackground
                    )

                    // maxLines = 1 keeps both bar labels to a single line at 12sp, so the 90dp bar
                    // height stays enough for the 40dp icon plus its label.
                    Text(
                        text = "Контакты",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 12.sp,
                        maxLines = 1
                    )
                }
            }
        }
    }

    // Подключение индикатора загрузки
    LodingView(globalViewModel.loginViewModel.loadingViewModel)
    // The alert's action ("Напомнить пароль" after a failed login) opens "remember_pass". The loading
    // and alert views are emitted after all other content, so they are drawn on top of the form and
    // the bottom bar.
    AlertView(globalViewModel.loginViewModel.alertViewModel, onActionClick = { navController.navigate("remember_pass")})
}
