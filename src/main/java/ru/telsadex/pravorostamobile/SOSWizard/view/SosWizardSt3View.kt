/*
 * Draws step 3 of the SOS wizard as a scrolling form under a "Далее.." bar pinned to the bottom,
 * with the issue-date picker, the loading view and the alert drawn over it. Every field writes
 * straight into the objects of globalViewModel.sosWizardViewModel through calls such as
 * person.last_name(it), and shows the stored value on the next recomposition. The only local state
 * is which document's issue date is being picked. The private helpers each lay out one piece: a
 * titled name, document or registration block, a single-line field with a hint, a toggle, and the
 * picker. Whether the child blocks appear is worked out again from DateBirthday on every
 * recomposition.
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import java.util.Date
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens
import ru.telsadex.pravorostamobile.Global.func.convertMillisToDate
import ru.telsadex.pravorostamobile.Global.func.getAgeOld
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.CirculareDatePickerModal
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.R
import ru.telsadex.pravorostamobile.SOSWizard.model.PassportStat
import ru.telsadex.pravorostamobile.SOSWizard.model.Person_F_I_O
import ru.telsadex.pravorostamobile.SOSWizard.model.PropiskaStat

/**
 * Third step of the SOS wizard: the customer's name, passport and registration, and, when the
 * birthday of step 2 is under 18, the child's name, birth certificate, registration and who the
 * child is to the customer. The values live in globalViewModel.sosWizardViewModel; "Далее.." goes
 * on to step 4 once isStep3_Ok passes, and otherwise shows what is missing.
 */
@Composable
fun SosWizardSt3View(globalViewModel: GlobalViewModel, navController: NavHostController) {
    val viewModel = globalViewModel.sosWizardViewModel
    // Worked out again on each recomposition: a getAgeOld result of 17 turns the child blocks on,
    // and 18 or more leaves only the customer's blocks.
    val isChild = getAgeOld(viewModel.DateBirthday) < 18
    // The document whose issue date is being picked, if any.
    var datePassport: PassportStat? by remember { mutableStateOf(null) }
    // The extra bottom padding leaves room under the last field, so it can be scrolled up from
    // behind the bar drawn over the form.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 20.dp)
            .padding(bottom = 76.dp)
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // One name block serves both cases; for a child it is titled as the legal
        // representative's.
        St3PersonFields(if (isChild) "Ф.И.О. законного представителя" else "Ваши Ф.И.О.", viewModel.zakazchik_F_I_O)
        // Tapping the issue date stores this passport in datePassport, which opens the picker
        // drawn near the end of this function.
        St3PassportFields("Паспорт", viewModel.passport) { datePassport = viewModel.passport }
        if (isChild) {
            // Shown only for a child; each tap flips isSameAddress in the view model.
            St3Toggle("Адрес регистрации совпадает с адресом ребенка", viewModel.propiska.isSameAddress) {
                viewModel.propiska.isSameAddress(it)
            }
        }
        // An adult always sees the registration block, even with isSameAddress left on, because
        // !isChild holds. A child's case shows it only when the toggle is off.
        if (!viewModel.propiska.isSameAddress || !isChild) {
            St3PropiskaFields("Регистрация", viewModel.propiska)
        }
        if (isChild) {
            St3PersonFields("Ф.И.О. ребенка", viewModel.child_F_I_O)
            // The birth certificate is a PassportStat too, so it reuses the same fields and the
            // same issue-date picker.
            St3PassportFields("Свидетельство о рождении", viewModel.svidetelstvoRogdeni) { datePassport = viewModel.svidetelstvoRogdeni }
            St3PropiskaFields("Регистрация ребенка", viewModel.propiska_child)
            St3Title("Кем Вам приходится ребенок")
            // Free text. The hint gives examples, and nothing limits what is typed.
            St3TextField("Сын, дочь, опекаемый", viewModel.child_is_my) { viewModel.child_is_my(it) }
        }
    }
    // Drawn after the form and filling the same space, so the bar stays pinned to the bottom.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Row(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .fillMaxWidth()
                .height(60.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Only colours the button here: primary when the step passes the check, tertiary
            // otherwise.
            val isOk = viewModel.isStep3_Ok()
            Box(contentAlignment = Alignment.Center, modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .clip(RoundedCornerShape(10.dp))
                .background(if (isOk) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary)
                .clickable {
                    // Without getAlert the check is silent; a tap asks again with the alert on, so
                    // the user sees which field is missing.
                    if (viewModel.isStep3_Ok(true)) {
                        // Navigates by the route's enum name; it is reached only when the check
                        // with the alert passes.
                        navController.navigate(Screens.Route.sos_wizard_st4.name)
                    }
                }) {
                // The label colour follows the same isOk as the button background.
                Text(text = "Далее..", modifier = Modifier.padding(horizontal = 10.dp),
                    color = if (isOk) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onTertiary,
                    textAlign = TextAlign.Center)
            }
        }
    }
    // At most one picker at a time: datePassport holds the passport or the certificate being
    // edited, and closing either way sets it back to null, which removes the dialog.
    datePassport?.let { St3DatePicker(it) { datePassport = null } }

    // Drawn last so they cover both the form and the bar.
    LodingView(viewModel.loadingViewModel)
    AlertView(viewModel.alertViewModel)
}

@Composable
private fun St3Title(text: String) {
    // The top padding separates each block from the one above it.
    Text(text = text, modifier = Modifier.padding(top = 20.dp), color = MaterialTheme.colorScheme.onBackground)
}

@Composable
private fun St3TextField(hint: String, value: String, onValueChange: (String) -> Unit) {
    // BasicTextField has no placeholder of its own, so the hint is drawn in the decorationBox.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .padding(top = 5.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.background)
            .padding(10.dp),
        textStyle = TextStyle(color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp),
        singleLine = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { innerTextField ->
            // The hint shows only while the field is empty.
            if (value.isEmpty()) {
                // The hint is drawn in the secondary colour to set it apart from typed text.
                Text(hint, color = MaterialTheme.colorScheme.secondary)
            }
            innerTextField()
        }
    )
}

@Composable
private fun St3PersonFields(title: String, person: Person_F_I_O) {
    St3Title(title)
    // Each field writes at once into the Person_F_I_O it was given, so the same helper serves both
    // the customer and the child.
    St3TextField("Фамилия", person.last_name) { person.last_name(it) }
    St3TextField("Имя", person.first_name) { person.first_name(it) }
    St3TextField("Отчество", person.middl_name) { person.middl_name(it) }
}

@Composable
private fun St3PassportFields(title: String, passport: PassportStat, onPickDate: () -> Unit) {
    St3Title(title)
    // Edits go at once into the PassportStat that was passed in, so one helper serves both the
    // passport and the birth certificate.
    St3TextField("Серия и номер", passport.SeriyaNomer) { passport.SeriyaNomer(it) }
    Row(modifier = Modifier.padding(top = 5.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween) {
        Text(text = "Дата выдачи", color = MaterialTheme.colorScheme.onBackground)
        // Shows the stored issue date as text. Tapping it only calls onPickDate, and the caller
        // decides which document the picker edits.
        Text(text = convertMillisToDate(passport.DateVidachi.time),
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.background)
                .padding(10.dp)
                .clickable { onPickDate() },
            color = MaterialTheme.colorScheme.onBackground)
    }
    // The issuing authority is also free text.
    St3TextField("Кем выдан", passport.KemVidano) { passport.KemVidano(it) }
}

/** The issue-date picker, drawn over the whole screen as step 2 draws its own (not inside the scrolling form). */
@Composable
private fun St3DatePicker(passport: PassportStat, onClose: () -> Unit) {
    // The picker opens on the stored issue date.
    var datePickerState = rememberDatePickerState(initialSelectedDateMillis = passport.DateVidachi.time)
    // On confirm, the picked millis become the new issue date. A null selection leaves the stored
    // date as it was, and the dialog closes either way.
    CirculareDatePickerModal(datePickerState, {
        datePickerState = it
        datePickerState.selectedDateMillis?.let { millis -> passport.DateVidachi(Date(millis)) }
        onClose()
    }, {
        // On dismiss, the selection goes back to the stored date and the dialog closes without
        // saving.
        datePickerState.selectedDateMillis = passport.DateVidachi.time
        onClose()
    })
}

@Composable
private fun St3PropiskaFields(title: String, propiska: PropiskaStat) {
    St3Title(title)
    // The four address parts are written one by one into the PropiskaStat that was passed in, so
    // the same helper serves the customer's and the child's registration.
    St3TextField("Город", propiska.Gorod) { propiska.Gorod(it) }
    St3TextField("Улица", propiska.Ulica) { propiska.Ulica(it) }
    St3TextField("Дом", propiska.Dom) { propiska.Dom(it) }
    St3TextField("Квартира", propiska.Kvartira) { propiska.Kvartira(it) }
}

@Composable
private fun St3Toggle(text: String, isOn: Boolean, onChange: (Boolean) -> Unit) {
    Row(modifier = Modifier.padding(top = 20.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween) {
        // The text takes 80% of the width and leaves the rest to the switch.
        Text(text = text, modifier = Modifier.fillMaxWidth(0.8f), color = MaterialTheme.colorScheme.onBackground)
        // The tap only reports the flipped value; the caller stores it, and the icon follows on
        // the next recomposition.
        IconButton(onClick = { onChange(!isOn) }, modifier = Modifier.height(26.dp).width(50.dp)) {
            // Swaps the on and off drawables; the 2.4 scale makes the icon larger inside the 50×26
            // dp button.
            Icon(painter = painterResource(if (isOn) R.drawable.baseline_toggle_on_24 else R.drawable.baseline_toggle_off_24),
                contentDescription = null,
                modifier = Modifier.scale(2.4f),
                tint = if (isOn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary)
        }
    }
}
