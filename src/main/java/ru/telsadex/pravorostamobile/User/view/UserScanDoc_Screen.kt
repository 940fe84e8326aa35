/*
 * Shows the signed-in user's uploaded document scans as a vertical list and lets them add or
 * delete scans. The list is requested once when the screen opens. Each entry's image is loaded
 * over HTTP with a URL built from the user id, the login key and the file name. A bottom bar opens
 * the system content picker, and the chosen Uri is passed to userViewModel for upload. All data
 * and actions go through globalViewModel.userViewModel, and the screen ends with that model's
 * loading and alert views.
 */
package ru.telsadex.pravorostamobile.User.view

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
fun UserScanDoc_Screen(globalViewModel: GlobalViewModel, navController: NavHostController) {
    //Выборка
    LaunchedEffect(Unit) {
        // LaunchedEffect keyed on Unit runs once when the screen enters composition and is not
        // repeated on recomposition, so the list is fetched once per visit.
        globalViewModel.userViewModel.ListFileScanDoc()
    }
    //События
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri != null) {
           // GetContent gives a null Uri when the user closes the picker without choosing, so an
           // upload only happens after a real selection.
           globalViewModel.userViewModel.uploadFileScanDoc(uri)
        }
    }

    //Тело
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 20.dp)
            .padding(bottom = 76.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Vertical padding of 20dp plus bottom padding of 76dp leaves 96dp below the last entry.
        // The overlay bar is 16+60+16 = 92dp tall, so the final image can scroll clear of it.
        Text(
            modifier = Modifier
                .padding(top = 5.dp)
                .padding(horizontal = 20.dp)
                .fillMaxWidth(),
            text = "Если вы удаленно заключали с нами договор - добавьте, пожалуйста фото документов которые вы указывали, для того чтобы мы могли удостовериться в правильности заполненных данных.",
            color = MaterialTheme.colorScheme.onBackground,
            textAlign = TextAlign.Justify
        )

        // An empty list shows the centred "Нет данных" text instead of any images.
        if (globalViewModel.userViewModel.listFileScanDoc.size != 0) {
            globalViewModel.userViewModel.listFileScanDoc.forEach{ item ->
                Box(modifier = Modifier
                    .fillMaxWidth(),
                    contentAlignment = Alignment.TopStart)
                {
                    // The URL is built by plain string concatenation. For example, user id 7 and
                    // file a.jpg give
                    // SITE_URL/sos_image_doc.php?user_id=7&user_key=<openKey>&img=a.jpg. The file
                    // name is inserted as it is, without encoding.
                    AsyncImage(
                        model = ""+
                                "${Constants.SITE_URL}/sos_image_doc.php?user_id="+
                                globalViewModel.userViewModel.userInfoJSON.id+
                                "&user_key="+
                                globalViewModel.loginViewModel.openKey+
                                "&img="+
                                item.file,
                        contentDescription = "",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 20.dp)
                    )
                    // This full-width Box with TopEnd alignment layers the delete button over the
                    // image's top-right corner.
                    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd){
                        // The 20dp padding plus the extra 20dp top padding offsets the button 40dp
                        // from the top. The image starts 20dp down, so the button sits 20dp inside
                        // the image.
                        Box(modifier = Modifier
                            .padding(20.dp)
                            .padding(top = 20.dp)
                            .height(40.dp)
                            .aspectRatio(1f)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.onPrimary)
                            .clickable {
                                // The delete call identifies the scan only by its file name, the
                                // same value used in the image URL.
                                globalViewModel.userViewModel.deleteFileScanDoc(item.file)
                            },
                            contentAlignment = Alignment.Center){
                            // A 34dp primary circle inside the 40dp onPrimary circle leaves a 3dp
                            // contrasting ring around the button.
                            Box(modifier = Modifier
                                .height(34.dp)
                                .aspectRatio(1f)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primary)
                                ,
                                contentAlignment = Alignment.Center){
                                Icon(painter = painterResource(R.drawable.outline_delete_24),
                                    modifier = Modifier
                                        .size(26.dp)
                                        .aspectRatio(1f)
                                        .clip(CircleShape)
                                        .background(MaterialTheme.colorScheme.primary),
                                    contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary)
                            }
                        }
                    }
                }
            }
        }else{
            // This text is the fallback shown when the list has no entries, whether none exist or
            // the fetch has not filled the list yet.
            Text(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .fillMaxWidth(),
                text = "Нет данных",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 22.sp,
                textAlign = TextAlign.Center
            )
        }

    }
    // This Box is emitted after the Column, and its BottomCenter alignment pins the add-photo bar
    // to the bottom of the space it is given.
    Box(modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    )
    {
        // The background is applied before the padding, so the 80%-opaque surface colour covers
        // the padding as well as the 60dp button row.
        Row(modifier = Modifier
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .fillMaxWidth()
            .height(60.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ){
            Box(modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.primary)
                .clickable {
                    galleryLauncher.launch("image/*")
                },
                contentAlignment = Alignment.Center
            ){
                Text(modifier = Modifier
                        .padding(horizontal = 10.dp),
                    text = "Добавить фото",
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center)
            }
        }
    }

    //Compnitnte
    LodingView(globalViewModel.userViewModel.loadingViewModel)
    // The loading and alert views take their state from userViewModel's own sub-models. Because
    // they are emitted last, they come after the list and the button bar in drawing order.
    AlertView(globalViewModel.userViewModel.alertViewModel)
}
