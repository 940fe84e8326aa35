/*
 * Sends the wizard data once, downloads the contract PDF from the address held by the wizard view
 * model, shows it, and offers to save a copy or move on to signing. The address feeds a download
 * on the IO dispatcher. A non-empty result sets the local file and isLoad state, which enables the
 * reader and both buttons. The save button opens a system picker, and its callback copies the file
 * into the chosen document. Errors and busy state go through the wizard's alert and loading view
 * models, which the overlays at the end display.
 */
package ru.telsadex.pravorostamobile.SOSWizard.view

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.telsadex.pravorostamobile.Global.view.AlertView
import ru.telsadex.pravorostamobile.Global.view.LodingView
import ru.telsadex.pravorostamobile.Global.viewmodel.GlobalViewModel
import ru.telsadex.pravorostamobile.PDFv1.FileDownloader
import ru.telsadex.pravorostamobile.PDFv1.PDFReaderCol

@Composable
fun SosWizardSt4View(globalViewModel: GlobalViewModel, navController: NavHostController){
    val viewModel = globalViewModel.sosWizardViewModel

    // Holds the downloaded contract; it is non-null only after a download that passed the
    // existence and size check.
    var File: File? by remember { mutableStateOf(null) }
    // Set true only together with the file, so checking both guards every use against a stale or
    // partial state.
    var isLoad by remember{mutableStateOf(false)}

    val context = LocalContext.current
    val pdfURL = viewModel.pdfDocURL

    // The Unit key runs this once each time the screen enters composition, not on recomposition.
    LaunchedEffect (Unit){
        viewModel.sendWizardDataToSite()
    }


    // Keyed on the address, so a new address cancels the running download and starts again. The
    // first steps clear the old file so the buttons stay disabled meanwhile.
    LaunchedEffect (pdfURL) {
        File=null
        isLoad=false
        // A blank address leaves the screen empty with no alert and no loading overlay.
        if (pdfURL.isBlank()) return@LaunchedEffect

        viewModel.loadingViewModel.setLoad( true)
        try{
         // The file is read as soon as download returns, so only a callback made before that
         // return is seen. Otherwise r stays null and the failure alert below is shown.
         val  downloadedFile = withContext(Dispatchers.IO) {
                var r: File? = null
                FileDownloader().download(pdfURL, context) { f ->
                    r = f
                }
                r
            }
            // A missing or zero-length file counts as a failure, just like an exception.
            if (downloadedFile != null && downloadedFile.exists() && downloadedFile.length() > 0) {
                File = downloadedFile
                isLoad = true
            } else {
                viewModel.alertViewModel.ShowAlert("Ошибка", "Не удалось загрузить договор")
            }
        } catch (e: CancellationException) {
            // Leaving the screen or a new address cancels the download: that is no failure.
            throw e
        } catch (e: Exception) {
            viewModel.alertViewModel.ShowAlert("Ошибка", "Не удалось загрузить договор")
        } finally {
            // Runs on success, failure and cancellation alike, so the loading overlay never stays
            // on.
            viewModel.loadingViewModel.setLoad( false)
        }
    }





    val contentResolver= context.contentResolver
    // If the user cancels the picker, uri is null and nothing happens. If a uri arrives before a
    // usable file exists, the "not loaded" alert is shown instead.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri: Uri? ->
        // Получаем результат из лаунчера
        if (uri!=null && File !=null && isLoad) {

            // The file is checked again because it may have been removed since the download
            // finished.
            if (File!!.exists() && File!!.length()>0){

                try {
                    // The resolver can return null for the chosen uri. That case gets the same
                    // alert as a failed copy.
                    val out = contentResolver.openOutputStream(uri)
                    if (out==null) {
                        viewModel.alertViewModel.ShowAlert("Ошибка", "Не удалось сохранить договор")
                    } else {
                        // Both streams are closed by use, even if the copy throws.
                        out.use { o ->
                            FileInputStream(File!!).use { it.copyTo(o) }
                        }
                    }
                } catch (e: Exception) {
                    viewModel.alertViewModel.ShowAlert("Ошибка", "Не удалось сохранить договор")
                }
            }
        } else if(uri!=null){
            viewModel.alertViewModel.ShowAlert("Ошибка", "Договор еще не загружен")
        }
    }

    Column(modifier = Modifier
        .fillMaxSize()
        .clip(RoundedCornerShape(10.dp))
        .background(MaterialTheme.colorScheme.surface)
        .padding(
            horizontal = 0.dp,
            vertical = 20.dp
        )
        .padding(bottom = 76.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {

        // The reader is composed only once the download passed its checks.
        if (isLoad && File!=null){
            PDFReaderCol(File!!, context)
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    )
    {
        Column(modifier = Modifier
            .background(
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f),
            )
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,){


            // The colour and the enabled flag use the same condition, so a greyed (tertiary)
            // button is never clickable.
            Box(modifier = Modifier
                .fillMaxWidth()
                .height(60.dp)
                .clip(RoundedCornerShape(10.dp))
                .background((if (isLoad && File!=null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary))
                .clickable(enabled = isLoad && File!=null) {
                    // The system picker offers this name as a default, and the copy happens in the
                    // launcher callback above.
                    launcher.launch("dogovor.pdf")
                },
                contentAlignment = Alignment.Center)
            {
                Text(text = "Сохранить договор",
                    modifier = Modifier.padding(horizontal = 10.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center)
            }

            Box(modifier = Modifier
                .padding(top = 16.dp)
                .fillMaxWidth()
                .height(60.dp)
                .clip(RoundedCornerShape(10.dp))
                .background((if (isLoad && File!=null) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.tertiary))
                .clickable(enabled = isLoad && File!=null) {
                    // Signing is reachable only after the contract has loaded, because this button
                    // shares the download condition.
                    navController.navigate("sos_wizard_st5_OurSMS")
                },
                contentAlignment = Alignment.Center)
            {
                Text(text = "Подписать договор",
                    modifier = Modifier.padding(horizontal = 10.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center)
            }
        }
    }
    // These overlays read the loading and alert view models that the effects and the save callback
    // write to.
    LodingView(globalViewModel.sosWizardViewModel.loadingViewModel)
    AlertView(globalViewModel.sosWizardViewModel.alertViewModel)
}
