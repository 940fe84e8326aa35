/*
 * Builds the password recovery screen from a title, an e-mail field and a button, inside one
 * scrollable rounded column. Text typed into the field goes to the login view model's reg_email,
 * and the field shows that value back. Tapping the button calls Remmpass() on the same view model.
 * After the form, the loading and alert views are bound to the login view model's loadingViewModel
 * and alertViewModel.
 */
package ru.telsadex.pravorostamobile.Login.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel

/**
 * All state used by the screen is reached through globalViewModel.loginViewModel: the e-mail text,
 * the recovery action and the loading and alert models.
 */
@Composable
fun RememberPass_Screem(globalViewModel: GlobalViewModel, navController: NavHostController) {
    var state = remember { mutableStateOf("") }

    // Clip comes before background, so the surface colour is drawn with rounded corners. The
    // vertical scroll keeps the lower content reachable when the screen is shorter than the form.
    Column (modifier = Modifier
        .fillMaxSize()
        .clip(RoundedCornerShape(10.dp))
        .background(MaterialTheme.colorScheme.surface)
        .verticalScroll(rememberScrollState())
    ) {

        // The two padding calls add up: the start inset is 20 + 20 = 40 dp, the end inset is 20 dp
        // and the top inset is 20 dp.
        Text(
            text = "ВОССТАНОВЛЕНИЕ ПАРОЛЯ",
            modifier = Modifier
                .padding(start = 20.dp, top = 20.dp)
                .padding(horizontal = 20.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 18.sp,
            textAlign = TextAlign.Center
        )

        // Padding placed before clip and background is an outer margin around the rounded card.
        // The padding placed after them (start 20 dp, bottom 10 dp) insets the field inside the
        // card's coloured area.
        Column (
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp)
                .padding(horizontal = 20.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.background)
                .padding(start = 20.dp)
                .padding(bottom = 10.dp)

        ) {
            Column(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.Start
            )
            {
                // The field is controlled: it displays only what the view model holds, so typed
                // text appears only when reg_email(newText) changes this property.
                var reg_email = globalViewModel.loginViewModel.reg_email
                BasicTextField(
                    value = reg_email,
                    onValueChange = { newText ->
                        globalViewModel.loginViewModel.reg_email(newText)
                                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp, bottom = 10.dp),

                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 20.sp,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            // The hint appears only while the view model's e-mail is empty and
                            // disappears with the first typed character.
                            if (globalViewModel.loginViewModel.reg_email.isEmpty()) {

                                Text(
                                    "Введите e-mail", color = MaterialTheme.colorScheme.secondary
                                )
                            }
                        }

                        // Этот вызов создаёт поле с вышеуказанными данными
                        innerTextField()
                    })
            }
        }

        //кнопка Напомнить пароль
        Box(modifier = Modifier
            .padding(horizontal = 20.dp, vertical = 20.dp)
            .fillMaxWidth()
            .height(60.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.primary)
            .clickable { globalViewModel.loginViewModel.Remmpass() },
            contentAlignment = Alignment.Center) {
            // The horizontal padding keeps a long label from touching the button's rounded edges.
            // The label is centred by the Box's contentAlignment.
            Text(
                text = "Напомнить пароль",
                modifier = Modifier
                    .padding(horizontal = 10.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                textAlign = TextAlign.Center
            )

        }

    }

    // These views are emitted after the form column, so whatever the login view model's loading
    // and alert models hold is shown on this screen.
    LodingView(loadingViewModel = globalViewModel.loginViewModel.loadingViewModel)
    AlertView(alertViewModel = globalViewModel.loginViewModel.alertViewModel)
}
