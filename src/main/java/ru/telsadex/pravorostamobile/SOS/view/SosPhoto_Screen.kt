/*
 * Shows the user's SOS photos in a scrollable list and lets them add or delete photos, all through
 * `globalViewModel.sosViewModel`. On first composition it asks that view model to refresh
 * `listFileSosImg`. Each entry's `file` name is used both to build the image URL and as the
 * argument to `deleteSosPhoto`. A bottom button opens the system picker, and a chosen image goes
 * to `uploadSosPhoto`. Loading and alert overlays come last, so they draw above the list and the
 * button bar.
 */
package ru.telsadex.pravorostamobile.SOS.view

import ru.telsadex.pravorostamobile.Constant.Constants
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.R

@Composable
fun SosPhoto_Screen(globalViewModel:GlobalViewModel,navController: NavHostController){
    // `LaunchedEffect(Unit)` has a constant key, so the refresh runs once each time the screen
    // enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        globalViewModel.sosViewModel.updateListFileSos()
    }
    // The launcher must be registered during composition. Its callback gets null when the user
    // leaves the picker without choosing, and that case uploads nothing.
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri!=null) {
            globalViewModel.sosViewModel.uploadSosPhoto(uri)
        }
    }
    // The button bar is a separate `Box` drawn over this column. The bar is 60dp tall plus 16dp of
    // padding above and below, and this bottom padding lets the last photo scroll up out from
    // under it.
    Column(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surface).verticalScroll(rememberScrollState()).padding(vertical = 20.dp).padding(bottom = 76.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally){

        Text(text="Добавьте сюда свои фотографии для того чтобы мы могли Вас узнать. Кроме своих личных фотографий добавьте так-же фото автомобиля.", modifier = Modifier.padding(top = 5.dp).padding(horizontal = 20.dp).fillMaxWidth(), textAlign = TextAlign.Justify)
        // An empty list shows a centred placeholder text instead of any images.
        if(globalViewModel.sosViewModel.listFileSosImg.size!=0) {
            for (i in globalViewModel.sosViewModel.listFileSosImg) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    // Coil loads each image asynchronously from a URL whose query carries the user
                    // id, the login `openKey` and the entry's file name. If `openKey` or
                    // `userInfoJSON` change, the URLs change with them.
                    AsyncImage(
                        model = "${Constants.SITE_URL}/sos_image.php?user_id=${globalViewModel.userViewModel.userInfoJSON.id}&user_key=${globalViewModel.loginViewModel.openKey}&img=${i.file}",
                        contentDescription = "",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 20.dp)
                    )
                    // This full-width box is a later sibling of the image inside the same `Box`,
                    // so it is drawn on top of it. `TopEnd` alignment puts the delete button at
                    // the image's top-right corner.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(),
                        contentAlignment = Alignment.TopEnd
                    ) {
                        // The top inset is 20 + 20 = 40dp: the first 20 matches the image's own
                        // top padding, and the second places the button 20dp inside the image. The
                        // 40dp circle in `onPrimary` around the 34dp `primary` circle leaves a 3dp
                        // ring.
                        Box(
                            modifier = Modifier
                                .padding(20.dp)
                                .padding(top = 20.dp)
                                .height(40.dp)
                                .aspectRatio(1f)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.onPrimary)
                                .clickable {
                                    // Deleting passes only the file name and asks for no
                                    // confirmation.
                                    globalViewModel.sosViewModel.deleteSosPhoto( i.file)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Box(
                                modifier = Modifier
                                    .height(34.dp)
                                    .aspectRatio(1f)
                                    .clip(CircleShape)
                                    .background(MaterialTheme.colorScheme.primary),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.outline_delete_24),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(26.dp)
                                        .aspectRatio(1f)
                                        .clip(CircleShape)
                                        .background(MaterialTheme.colorScheme.primary),
                                    tint = MaterialTheme.colorScheme.onPrimary
                                )
                            }
                        }
                    }
                }
            }
        }else{
            Text(text="Нет данных", modifier = Modifier.padding(top = 20.dp).fillMaxWidth(), fontSize = 22.sp, textAlign = TextAlign.Center)
        }
    }

    // Declared after the column in the same parent, so this full-size box overlays it and pins the
    // bar to the bottom while the list scrolls behind.
    Box(modifier = Modifier
        .fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
        Row(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .fillMaxWidth()
                .height(60.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable {
                        galleryLauncher.launch("image/*")
                    },
                contentAlignment = Alignment.Center
            ){
                Text(text = "Добавить фото", modifier = Modifier.padding(horizontal = 10.dp), color = MaterialTheme.colorScheme.onPrimary, textAlign = TextAlign.Center)
            }
        }
    }
    // Both overlays are drawn after everything else, so their state in the SOS view model can
    // cover the whole screen during uploads, deletes or errors.
    LodingView(globalViewModel.sosViewModel.loadingViewModel)
    AlertView(globalViewModel.sosViewModel.alertViewModel)
}
