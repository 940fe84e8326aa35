/*
 * Renders the second step of the SOS wizard. It shows a birth-date field that opens a circular
 * date-picker modal, a consent toggle and a field for the phone number of whoever recommended the
 * app. Every value is read from and written back to globalViewModel.sosWizardViewModel through its
 * same-named setter functions. The bottom "Далее.." bar navigates to the sos_wizard_st3 route only
 * while isStep2Complite is true. The loading and alert views are emitted after the form, the bar
 * and the modal.
 */
package ru.telsadex.pravorostamobile.SOSWizard.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import java.util.Calendar
import java.util.Date
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens
import ru.telsadex.pravorostamobile.Global.func.convertMillisToDate
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.CirculareDatePickerModal
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.R

@Composable
fun SosWizardSt2View(
    globalViewModel: GlobalViewModel,
    navController: NavHostController,
){
    LaunchedEffect(Unit) {

    }
    // Plain remember keeps this flag across recompositions only, so a configuration change closes
    // the picker. Tapping the date text flips it, and either modal callback resets it to false.
    var showDatePicker by remember { mutableStateOf(false) }
    // The initial values are read only when the state is first created, so later changes to
    // DateBirthday do not move the picker. That is why the dismiss callback writes the stored
    // birthday back by hand. If the current year is Y, the selectable years run from Y−120 to Y
    // inclusive.
    var datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = globalViewModel.sosWizardViewModel.DateBirthday.time,
        yearRange = (Calendar.getInstance().get(Calendar.YEAR)-120)..Calendar.getInstance().get(Calendar.YEAR))
    // If the caller stacks this column and the bottom bar in a Box, the bar covers the column's
    // lower edge. The column's bottom inset of 20 + 76 = 96 dp is larger than the bar's 60 dp
    // content plus 2 × 16 dp padding, which is 92 dp, so the phone field can scroll clear of it.
    Column (modifier = Modifier
        .fillMaxSize()
        .clip(RoundedCornerShape(10.dp))
        .background(MaterialTheme.colorScheme.surface)
        .verticalScroll(rememberScrollState())
        .padding(vertical = 20.dp)
        .padding(bottom = 76.dp)
        .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ){
        Row(modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween) {

            Text(text="Укажите дату рождания", color = MaterialTheme.colorScheme.onBackground)
            // Shows the stored birthday formatted by convertMillisToDate. The click handler only
            // toggles showDatePicker, and the date itself changes only in the confirm callback of
            // the modal further down.
            Text(text=convertMillisToDate(globalViewModel.sosWizardViewModel.DateBirthday.time),
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.background)
                    .padding(10.dp)
                    .clickable {
                        showDatePicker = !showDatePicker
                    },
                color = MaterialTheme.colorScheme.onBackground)
        }
        Row(modifier = Modifier
            .padding(top = 20.dp)
            .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween) {

            Text(text="Даю согласие на обработку персональных данных",
                modifier = Modifier.fillMaxWidth(0.8f),
                color = MaterialTheme.colorScheme.onBackground)
            // Consent is flipped by passing the negation of the current value to the
            // isAceptPersonData setter. The icon below reads the same property to choose between
            // the on and off drawables.
            IconButton(onClick = {
                globalViewModel.sosWizardViewModel.isAceptPersonData(!globalViewModel.sosWizardViewModel.isAceptPersonData)
            }, modifier = Modifier
                .height(26.dp)
                .width(50.dp)
            ) {
                if(globalViewModel.sosWizardViewModel.isAceptPersonData){
                    // scale(2.4f) enlarges only the drawn icon. The button's 26 × 50 dp layout
                    // size stays the same, so the enlarged toggle can draw past its bounds.
                    Icon(painter = painterResource(R.drawable.baseline_toggle_on_24),
                        contentDescription = null,
                        modifier = Modifier.scale(2.4f),
                        tint = MaterialTheme.colorScheme.primary)
                }
                else{
                    Icon(painter = painterResource(R.drawable.baseline_toggle_off_24),
                        contentDescription = null,
                        modifier = Modifier.scale(2.4f),
                        tint = MaterialTheme.colorScheme.tertiary)
                }
            }
        }
        Text(text="Номер телефона того кто посоветовал приложение", modifier = Modifier.padding(top = 20.dp),
            color = MaterialTheme.colorScheme.onBackground)
        Column (modifier = Modifier
            .padding(top = 5.dp)
            .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ){
            // The field is controlled: it displays phone_bonus and hands every edit to the
            // phone_bonus setter unchanged. KeyboardType.Phone only picks the soft keyboard and
            // does not stop other characters from being pasted or typed.
            BasicTextField(
                value = globalViewModel.sosWizardViewModel.phone_bonus,
                onValueChange = { newText ->
                    globalViewModel.sosWizardViewModel.phone_bonus(newText)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.background)
                    .padding(10.dp),
                textStyle = TextStyle(
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 18.sp
                ),
                keyboardOptions = KeyboardOptions(keyboardType =  KeyboardType.Phone),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { innerTextField ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The grey placeholder is drawn only while the stored number is an empty
                        // string. It disappears on the first character.
                        if (globalViewModel.sosWizardViewModel.phone_bonus.isEmpty()) {
                            Text("Номер телефона", color =  MaterialTheme.colorScheme.secondary)
                        }
                    }
                    innerTextField() // Display current text
                }
            )
        }
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter){
        Row(modifier = Modifier
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .fillMaxWidth()
            .height(60.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Both the background and the text colour follow isStep2Complite: primary and
            // onPrimary when the step is complete, tertiary and onTertiary otherwise.
            val color = if(globalViewModel.sosWizardViewModel.isStep2Complite){MaterialTheme.colorScheme.primary}
            else{MaterialTheme.colorScheme.tertiary}

            val colorText = if(globalViewModel.sosWizardViewModel.isStep2Complite){MaterialTheme.colorScheme.onPrimary}
            else{MaterialTheme.colorScheme.onTertiary}
            Box(contentAlignment = Alignment.Center,modifier=Modifier.fillMaxWidth().fillMaxHeight().clip(
                RoundedCornerShape(10.dp)).background(color).clickable {
                // The box stays clickable even when the step is incomplete. This check makes such
                // taps do nothing instead of navigating.
                if(globalViewModel.sosWizardViewModel.isStep2Complite){
                    navController.navigate(Screens.Route.sos_wizard_st3.name)
                }
            }) {

                Text(text= "Далее..", modifier=Modifier.padding(horizontal=10.dp), color = colorText, textAlign = TextAlign.Center)
            }
        }

    }
    if(showDatePicker){
        // The confirm callback receives a picker state and writes its selection to DateBirthday
        // only when a date is selected, so a null selection keeps the old birthday. In every case
        // the modal closes.
        CirculareDatePickerModal(state = datePickerState,{
            datePickerState = it
            if(datePickerState.selectedDateMillis!=null){
                globalViewModel.sosWizardViewModel.DateBirthday(Date(datePickerState.selectedDateMillis!!))
            }
            showDatePicker=false
        },{
            // Dismissing resets the picker's selection to the saved birthday. Reopening then shows
            // the stored value instead of a date that was picked and abandoned.
            datePickerState.selectedDateMillis = globalViewModel.sosWizardViewModel.DateBirthday.time
            showDatePicker=false
        })
    }

    // Both overlays are driven by sub-view-models of sosWizardViewModel. This screen only hosts
    // them and never sets their state itself.
    LodingView(loadingViewModel = globalViewModel.sosWizardViewModel.loadingViewModel)
    AlertView(globalViewModel.sosWizardViewModel.alertViewModel)
}
