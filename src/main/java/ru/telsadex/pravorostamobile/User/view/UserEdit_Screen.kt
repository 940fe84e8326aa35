/*
 * Shows the profile editing screen, with a circular avatar, a logout control, editable surname,
 * first name, patronymic and phone fields, read-only e-mail and login, a link to the password
 * change screen and a save button. Every editable field is controlled: its text is read from
 * globalViewModel.userViewModel and each change goes back through that model's matching edit
 * method. The avatar comes from the server unless the user has picked a local image through the
 * system content picker. Saving is handed to userViewModel.saveUserInfo, and loading and alert
 * overlays tied to the same model are emitted after the form.
 */
package ru.telsadex.pravorostamobile.User.view

import ru.telsadex.pravorostamobile.Constant.Constants
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import ru.telsadex.pravorostamobile.BottomNavigation.navigation.Screens
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.R

/**
 * Holds no state of its own. Everything it shows or changes lives in globalViewModel, and
 * navController is used only to open the password change route.
 */
@Composable
fun UserEdit_Screen(
    globalViewModel: GlobalViewModel, navController: NavHostController
){
    // The launcher must be registered during composition on every pass, not inside the click
    // handler, so it is created at the top and only launched from the avatar's clickable.
    // GetContent hands back a null Uri when the user cancels the picker, and the let skips that
    // case.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // Once the model holds a non-null imageUriAvatar, the avatar box below shows this
            // local image in place of the server URL. Nothing is uploaded here.
            globalViewModel.userViewModel.editImageUriAvatar(it)
        }
    }

    // clip comes before background so the surface fill takes the rounded corners. The whole screen
    // scrolls as one, so the long form stays reachable on short displays.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
    ) {
        // The padding before clip/background forms the outer margin: 20dp on top and on both
        // sides. The padding after it insets the content by 20dp on the start side and 10dp at the
        // bottom. The end side has no inner padding, so the dividers run to the card's right edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp)
                .padding(horizontal = 20.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.background)
                .padding(start = 20.dp)
                .padding(bottom = 10.dp)
        ) {
            // SpaceBetween pushes the avatar to the left edge and the logout control to the right
            // edge of the header row.
            Row (
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .padding(top = 20.dp, bottom = 10.dp)
                    .fillMaxWidth()
            ) {
                Box(
                    modifier = Modifier
                        .clickable { galleryLauncher.launch("image/*") }
                ) {
                    // A locally picked image takes precedence, so the user sees the new avatar
                    // before anything is saved.
                    if (globalViewModel.userViewModel.imageUriAvatar != null) {
                        // Coil's painter loads the content Uri asynchronously. It is remembered,
                        // so it is not rebuilt on every recomposition while the Uri stays the
                        // same.
                        val avatarImage = rememberAsyncImagePainter(model = globalViewModel.userViewModel.imageUriAvatar)
                        // fillMaxWidth(0.35f) takes 35% of the width offered to the box, and
                        // aspectRatio(1f) makes the height match. For example, 300dp available
                        // gives a 105dp square, which CircleShape clips to a circle. Crop fills it
                        // without letterboxing.
                        Image(
                            painter = avatarImage,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxWidth(0.35f)
                                .aspectRatio(1f)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        // The server URL carries the user id, the login key and
                        // imageAvatarVersion. Changing the v value produces a different URL, so
                        // Coil issues a new request instead of reusing an image cached under the
                        // old address.
                        AsyncImage(
                            model = "${Constants.SITE_URL}/avatar.php?user_id=${globalViewModel.userViewModel.userInfoJSON.id}&user_key=${globalViewModel.loginViewModel.openKey}&v=${globalViewModel.userViewModel.imageAvatarVersion}",
                            contentDescription = "avatar",
                            modifier = Modifier
                                .fillMaxWidth(0.35f)
                                .aspectRatio(1f)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    }
                }

                // Icon and caption share one clickable column, so a tap on either one logs out.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier
                        .padding(end = 20.dp)
                        .clickable {
                            // The screen does no navigation of its own after logout. Whatever
                            // follows is up to loginViewModel.
                            globalViewModel.loginViewModel.logout()
                        }
                ){
                    Icon(
                        painterResource(id = R.drawable.baseline_logout_24),
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = MaterialTheme.colorScheme.tertiary
                    )
                    Text(
                        "Выйти",
                        modifier = Modifier.padding(top = 10.dp),
                        color = MaterialTheme.colorScheme.tertiary
                    )
                }
            }

            // This divider is drawn in the outer surface color on the card's background color, so
            // it reads as a thin gap line. The same divider is repeated between every row.
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start = 0.dp, top = 0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )
            Column(
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .fillMaxWidth()
            ) {
                Text(
                    "Фамилия:",

                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp
                )
                // The field is controlled: the text only changes if editLastName updates lastName
                // and triggers recomposition. If that method ignores or rewrites the input, the
                // field shows what the model holds. singleLine keeps newlines out.
                BasicTextField(
                    value = globalViewModel.userViewModel.lastName,
                    onValueChange = { newText ->
                        globalViewModel.userViewModel.editLastName(newText)
                    },
                    readOnly = false,
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 18.sp
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp, bottom = 10.dp),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // The placeholder appears only while the model value is empty. Because
                            // it is drawn before the inner field in a Row, the cursor appears just
                            // after the hint text.
                            if (globalViewModel.userViewModel.lastName.isEmpty()) {
                                Text(
                                    "Фамилия",
                                    color = MaterialTheme.colorScheme.secondary
                                )
                            }
                            // BasicTextField needs innerTextField called exactly once in its
                            // decorationBox. Without this call, no editable text is shown.
                            innerTextField()
                        }
                    },
                )
            }
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start = 0.dp, top = 0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )
            Column(
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .fillMaxWidth()
            ) {
                Text(
                    "Имя:",

                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp
                )
                // Same controlled pattern as the surname, backed by firstName and editFirstName.
                BasicTextField(
                    value = globalViewModel.userViewModel.firstName,
                    onValueChange = { newText ->
                        globalViewModel.userViewModel.editFirstName(newText)
                    },
                    readOnly = false,
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 18.sp
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp, bottom = 10.dp),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Hint for an empty first name, placed ahead of the cursor as in the
                            // surname field.
                            if (globalViewModel.userViewModel.firstName.isEmpty()) {
                                Text(
                                    "Имя",
                                    color = MaterialTheme.colorScheme.secondary
                                )
                            }
                            innerTextField()
                        }
                    },
                )
            }
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start = 0.dp, top = 0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )
            Column(
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .fillMaxWidth()
            ) {
                Text(
                    "Отчество:",

                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp
                )
                // Same controlled pattern, backed by middleName and editMiddleName.
                BasicTextField(
                    value = globalViewModel.userViewModel.middleName,
                    onValueChange = { newText ->
                        globalViewModel.userViewModel.editMiddleName(newText)
                    },
                    readOnly = false,
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 18.sp
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp, bottom = 10.dp),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Hint for an empty patronymic, placed ahead of the cursor as in the
                            // other fields.
                            if (globalViewModel.userViewModel.middleName.isEmpty()) {
                                Text(
                                    "Отчество",
                                    color = MaterialTheme.colorScheme.secondary
                                )
                            }
                            innerTextField()
                        }
                    },
                )
            }
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start = 0.dp, top = 0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )
            Column(
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .fillMaxWidth()
            ) {
                Text(
                    "Телефон:",

                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp
                )
                // Bound to phoneEdit rather than to userInfoJSON, so edits stay in the model until
                // saved. KeyboardType.Phone only picks the on-screen keyboard layout. It does not
                // block other characters, for example pasted text.
                BasicTextField(
                    value = globalViewModel.userViewModel.phoneEdit,
                    onValueChange = { newText ->
                        globalViewModel.userViewModel.editPhone(newText)
                    },
                    readOnly = false,
                    textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 18.sp
                    ),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Phone,
                    ),
                    cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp, bottom = 10.dp),
                    decorationBox = { innerTextField ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Hint for an empty phone field. It keys off phoneEdit, the same value
                            // the field displays.
                            if (globalViewModel.userViewModel.phoneEdit.isEmpty()) {
                                Text(
                                    "Номер телефон",
                                    color = MaterialTheme.colorScheme.secondary
                                )
                            }
                            innerTextField()
                        }
                    },
                )
            }
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start = 0.dp, top = 0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )
            Column (
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .fillMaxWidth()
            ) {
                Text(
                    "e-mail:",

                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp
                )
                // The e-mail is shown as plain Text from userInfoJSON and cannot be edited on this
                // screen.
                Text(
                    globalViewModel.userViewModel.userInfoJSON.email,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 18.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp, bottom = 10.dp)
                )
            }
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start = 0.dp, top = 0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )

            Column (
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .fillMaxWidth()
            ) {
                Text(
                    "Логин:",

                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp
                )
                // The login is likewise shown read-only from userInfoJSON.
                Text(
                    globalViewModel.userViewModel.userInfoJSON.login,
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 18.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp, bottom = 10.dp)
                )
            }
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start = 0.dp, top = 0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )

            // The whole password block, label and arrow included, is one tap target that leaves
            // this screen. Unsaved field edits stay only in the view model while the user is away.
            Column (
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .padding(top = 5.dp)
                    .fillMaxWidth()
                    .clickable {
                        // The route string is the enum constant's name. It must match the name the
                        // navigation graph registered for the password screen, or navigate fails
                        // at runtime.
                        navController.navigate(Screens.Route.user_change_pass.name)
                    }
            ) {
                Text(
                    "Пароль:",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp
                )
                // SpaceBetween keeps the caption at the start and the arrow icon at the end of the
                // row.
                Row(
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                ) {
                    Text(
                        "Поменять пароль",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 18.sp,
                        modifier = Modifier
                            .padding(top = 6.dp, bottom = 10.dp)
                    )
                    Icon(
                        painter = painterResource(id = R.drawable.baseline_arrow_forward_ios_24),
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.tertiary,
                        modifier = Modifier
                            .padding(end = 6.dp)
                            .size(16.dp)
                    )
                }
            }
            HorizontalDivider(
                modifier = Modifier
                    .height(1.dp)
                    .padding(start = 0.dp, top = 0.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.surface
            )
        }

        // The 20dp padding comes before clip, background and clickable. This leaves the margin
        // outside the button, keeps the fill and ripple inside the rounded 60dp bar, and makes
        // only the bar itself respond to taps.
        Box(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 20.dp)
                .fillMaxWidth()
                .height(60.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.primary)
                .clickable {
                    // An empty completion callback is passed, so nothing on this screen reacts
                    // when saving finishes. Any progress or message can only surface through the
                    // loading and alert models rendered at the end.
                    globalViewModel.userViewModel.saveUserInfo {
                    }
                }, contentAlignment = Alignment.Center
        ){
            Text(
                "Сохранить",
                color = MaterialTheme.colorScheme.onPrimary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 10.dp)
            )
        }

    }
    // The overlays are emitted after the scrolling column, outside it, so they do not scroll with
    // the form. How they stack over it depends on the layout hosting this screen.
    LodingView(globalViewModel.userViewModel.loadingViewModel)
    // The alert reads userViewModel's own alertViewModel, the same model instance that
    // saveUserInfo belongs to.
    AlertView(globalViewModel.userViewModel.alertViewModel)
}
