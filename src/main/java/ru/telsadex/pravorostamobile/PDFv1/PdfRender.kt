package ru.telsadex.pravorostamobile.PDFv1

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

/** Renders every page of the document at once and closes it; the pages are kept as bitmaps. */
class PdfRender(fileDescriptor: ParcelFileDescriptor) {
    val pageLists: List<Page>

    init {
        fileDescriptor.use { fd ->
            PdfRenderer(fd).use { renderer ->
                pageLists = List(renderer.pageCount) { index -> renderer.openPage(index).use { Page(it) } }
            }
        }
    }

    class Page(page: PdfRenderer.Page) {
        // Twice the page size in points, so zooming in stays sharp.
        val pageContent: Bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)

        init {
            pageContent.eraseColor(Color.WHITE)
            page.render(pageContent, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
        }
    }
}
