/*
 * Downloads the contract PDF from the user view model's address, shows it, and lets the user save
 * a copy through the system document picker. A `LaunchedEffect` keyed on the address runs the
 * download on the IO dispatcher and stores the result in two state values. Those two values decide
 * whether the reader is shown and whether the save button is enabled. The save launcher copies
 * that same local file into the location the user picks. The shared loading overlay is switched on
 * for the download and off again in `finally`, and failures are reported through the shared alert
 * view model.
 */
package ru.telsadex.pravorostamobile.User.view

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
fun UserDogovor_Screen(
    globalViewModel: GlobalViewModel,
    navController: NavHostController
) {
    val userViewModel = globalViewModel.userViewModel
    val context = LocalContext.current

    // The screen counts as ready only when `file` is non-null and `isLoad` is true, so every
    // reader of this state checks both.
    var file by remember { mutableStateOf<File?>(null) }
    var isLoad by remember { mutableStateOf(false) }

    val dogovorUrl = userViewModel.fileSosDogovorURL

    // A change to the address cancels the running effect and starts a new one, and the reset below
    // keeps the previous contract from showing meanwhile.
    LaunchedEffect(dogovorUrl) {
        file = null
        isLoad = false

        // если url пустой — ничего не загружаем
        if (dogovorUrl.isBlank()) {
            // The overlay is cleared here too, because a cancelled earlier run may have been the
            // one that switched it on.
            userViewModel.loadingViewModel.setLoad(false)
            return@LaunchedEffect
        }

        userViewModel.loadingViewModel.setLoad(true)

        try {
            // The block returns whatever the callback has stored in `result` by the time
            // `download` returns. If the callback has not run yet, the block yields null and the
            // failure alert below is shown.
            val loadedFile = withContext(Dispatchers.IO) {
                var result: File? = null

                // download(...) отдаёт файл через callback, а не возвращает File
                FileDownloader().download(dogovorUrl, context) { downloaded -> result = downloaded }

                result
            }

            // A file that exists but has length 0 is handled like a missing one, so an empty
            // download never reaches the reader.
            if (loadedFile == null || !loadedFile.exists() || loadedFile.length() <= 0L) {
                userViewModel.alertViewModel.ShowAlert("Ошибка", "Не удалось загрузить договор")
                return@LaunchedEffect
            }

            file = loadedFile
            isLoad = true

        } catch (e: CancellationException) {
            // Leaving the screen or a new address cancels the download: that is no failure.
            throw e
        } catch (e: Exception) {
            userViewModel.alertViewModel.ShowAlert("Ошибка", "Не удалось загрузить договор")
        } finally {
            // The overlay is cleared on every exit path: success, the early return after the
            // alert, any exception, and cancellation.
            userViewModel.loadingViewModel.setLoad(false)
        }
    }

    // Один launcher на экран, но вызывать будем при нажатии
    val resolver = context.contentResolver
    // The launcher is registered once per composition. Its callback reads `file` and `isLoad` when
    // the picker returns, not when the button was pressed.
    val saveLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        val src = file

        // место сохранения не выбрано — ничего не делаем
        if (uri == null) {
            // A null uri means the user dismissed the picker, so no alert is shown.
            return@rememberLauncherForActivityResult
        }

        // нельзя сохранять, пока договор не загружен
        if (src == null || !isLoad) {
            // The button is disabled until the file is ready, but the picker result arrives later,
            // so readiness is checked again here.
            userViewModel.alertViewModel.ShowAlert("Ошибка", "Договор еще не загружен")
            return@rememberLauncherForActivityResult
        }

        // отсутствующий или пустой файл не сохраняем
        if (!src.exists() || src.length() <= 0L) {
            // A file that has vanished or been emptied since download is skipped without an alert.
            return@rememberLauncherForActivityResult
        }

        try {
            // `ContentResolver.openOutputStream` can return null for a uri it cannot open, which
            // is why the null check follows.
            val outputStream = resolver.openOutputStream(uri)
            if (outputStream == null) {
                userViewModel.alertViewModel.ShowAlert("Ошибка", "Не удалось сохранить договор")
                return@rememberLauncherForActivityResult
            }

            // копируем загруженный файл в выбранный uri
            outputStream.use { output ->
                FileInputStream(src).use { input ->
                    input.copyTo(output)
                }
            }

        } catch (e: Exception) {
            userViewModel.alertViewModel.ShowAlert("Ошибка", "Не удалось сохранить договор")
        }
    }

    // ===== UI =====
    Column(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(vertical = 20.dp)
            .padding(top = 0.dp, bottom = 76.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // показываем документ только когда файл загружен
        val f = file
        // `file` is copied into `f` so the smart cast to non-null holds for the `PDFReaderCol`
        // call.
        if (f != null && isLoad) {
            PDFReaderCol(f, context)
        }
    }

    // Нижняя панель с кнопкой сохранения
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // This panel sits at the bottom of a full-size `Box` over the reader. The 76.dp bottom
        // padding on the reader column keeps the end of the document visible above it.
        Column(
            modifier = Modifier
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.8f))
                .padding(horizontal = 20.dp, vertical = 16.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This is the same readiness rule as the reader. When it is false, the click is
            // disabled and the button switches from the primary to the tertiary colour.
            val canSave = file != null && isLoad

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (canSave) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.tertiary
                    )
                    .clickable(
                        enabled = canSave,
                        onClick = { saveLauncher.launch("dogovor.pdf") }
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The label keeps the `onPrimary` colour even when the background is the tertiary
                // colour.
                Text(
                    text = "Сохранить договор",
                    modifier = Modifier.padding(horizontal = 10.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    textAlign = TextAlign.Center
                )
            }
        }
    }

    // Overlay UI
    LodingView(globalViewModel.userViewModel.loadingViewModel)
    // The loading and alert overlays are declared after the screen content, so they draw on top of
    // it.
    AlertView(globalViewModel.userViewModel.alertViewModel)
}
