/*
 * Renders a password-change form in which the user types a new password twice and submits it. Both
 * text fields read their value from globalViewModel.userViewModel and write every edit back
 * through editPassword1 or editPassword2, so the view model holds the entered text and the screen
 * only redraws it. A single isShowPass flag, flipped by the eye button, controls masking for both
 * fields at once. The submit button calls changePass, and the loading and alert views are drawn
 * from view models that userViewModel also holds.
 */
package ru.telsadex.pravorostamobile.User.view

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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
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
 * Keeps no state of its own apart from the scroll position; every value it shows comes from
 * globalViewModel.userViewModel.
 */
@Composable
fun UserChangePass_Screen (globalViewModel: GlobalViewModel, navController: NavHostController)
{
    // Fills the screen with a rounded surface-coloured panel that scrolls vertically when the card
    // and button are taller than the available height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(shape = RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState()
            )
    ){


        // Modifier order matters here: the top and horizontal padding come before clip and
        // background, so they act as an outer margin in the surface colour. The start and bottom
        // padding come after the background, so they inset the fields on the left only and let
        // them run to the card's right edge.
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(top=20.dp)
                .padding(horizontal=20.dp)
                .clip(shape = RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.background)
                .padding(start=20.dp)
                .padding(bottom=10.dp)
        ){
            // SpaceBetween pushes the eye button to the right end of the row, beside the first
            // field.
            Row(
                modifier = Modifier
                    .padding(top=10.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // fillMaxWidth(0.8f) leaves the remaining fifth of the row for the icon button,
                // and the displayed text is whatever editPassword1 has stored in password1.
                BasicTextField(
                    value = globalViewModel.userViewModel.password1,
                    onValueChange = { newText -> globalViewModel.userViewModel.editPassword1(newText) },
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .padding(top=6.dp, bottom=10.dp)
                    ,
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 20.sp
                    ),
                    singleLine = true,
                    visualTransformation = if (globalViewModel.userViewModel.isShowPass) {
                        // When isShowPass is true the characters are shown as typed; otherwise
                        // each character is drawn masked.
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },


                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox =  { innerTextField ->
                        Row(modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The hint appears only while password1 is empty and disappears once
                            // the first character reaches the view model.
                            if(globalViewModel.userViewModel.password1.isEmpty()){ Text(
                                text = "Введите новый пароль",
                                color = MaterialTheme.colorScheme.secondary
                            )}}
                        innerTextField()

                    }
                )



                // Both fields read the same isShowPass flag, so one tap reveals or hides both
                // passwords together.
                IconButton(
                    onClick = {
                        globalViewModel.userViewModel.tglShowPass()
                    }
                ) {

                    // The icon mirrors the current state: an open eye while the text is shown and
                    // a crossed-out eye while it is masked.
                    if (globalViewModel.userViewModel.isShowPass)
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


            // Drawn in the surface colour, the same as the outer panel, so the 1dp line shows as a
            // thin gap between the two fields.
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start=0.dp,top=0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
            )



            // The confirmation field sits in its own column at full width because no button shares
            // its row.
            Column(
                modifier = Modifier
                    .padding(top=5.dp)
                    .fillMaxWidth()
            ) {


                // Mirrors the first field but stores its text through editPassword2, and it uses
                // the same isShowPass flag so both fields are always masked the same way.
                BasicTextField(
                    value = globalViewModel.userViewModel.password2,
                    onValueChange = { newText -> globalViewModel.userViewModel.editPassword2(newText) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top=6.dp, bottom=10.dp)
                    ,
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 20.sp
                    ),
                    singleLine = true,
                    visualTransformation = if (globalViewModel.userViewModel.isShowPass) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },


                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    decorationBox =  { innerTextField ->
                        Row(modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Hint for the confirmation field, shown only while password2 is
                            // empty.
                            if(globalViewModel.userViewModel.password2.isEmpty()){ Text(
                                text = "Ещё раз пароль",
                                color = MaterialTheme.colorScheme.secondary
                            )}}
                        innerTextField()

                    }
                )


            }


            // Closes the card with a matching separator under the second field.
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start=0.dp,top=0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface,
            )



        }







            // Padding comes before clip and clickable, so the 20dp margin does not respond to
            // taps, and the clickable area and background are clipped to the rounded 60dp-tall
            // shape.
            Box(
                modifier = Modifier.padding(horizontal=20.dp, vertical=20.dp)
                    .fillMaxWidth()
                    .height(60.dp)
                    .clip(shape = RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable {
                        // Passes no arguments; the entered passwords reach the view model only
                        // through the editPassword calls made while typing.
                        globalViewModel.userViewModel.changePass()
                    },
                contentAlignment = Alignment.Center
            ){

                Text(

                     text = "Поменять"
                    ,
                    modifier = Modifier.padding(horizontal=10.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center
                )


            }


    }

        // Placed outside the scrolling column so it does not scroll with the form, and driven by
        // the loadingViewModel held on userViewModel.
        LodingView(globalViewModel.userViewModel.loadingViewModel)
        // Driven by the alertViewModel on userViewModel and likewise placed outside the scrolling
        // column.
        AlertView(globalViewModel.userViewModel.alertViewModel)
}
