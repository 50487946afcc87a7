/*
 * Print adapter for a PDF that already exists on disk. onLayout answers at once with fixed
 * document info, since nothing depends on paper size or margins. onWrite copies the file byte for
 * byte into the print service's descriptor, checking for cancellation between chunks. It reports
 * all pages whatever range was asked for, so the print framework picks out the pages it needs.
 */
package pdf;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prints a finished PDF file: the print service gets the file's bytes as they are, all pages.
 */
public class PdfPrintAdapter extends PrintDocumentAdapter {

    /**
     * Read again on every onWrite, so the file must still exist when the print service asks for
     * output.
     */
    private final String filePath;

    public PdfPrintAdapter(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // A cancelled layout must be reported as cancelled, not finished.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // The file name becomes the print job's document name; the page count is left unknown
        // because the PDF is never parsed.
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(new File(filePath).getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build();
        // The content never changes with the attributes, so only the first layout is new.
        callback.onLayoutFinished(info, oldAttributes == null);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // try-with-resources closes both streams on every exit, including the return after a
        // cancel.
        try (InputStream in = new FileInputStream(filePath);
             OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Checked once per 8192-byte chunk, so a cancel takes effect after at most one
                // more chunk has been written.
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                out.write(buffer, 0, read);
            }
            // Claims every page, whatever pages was asked for, because the full file was written.
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (IOException e) {
            // A missing file throws FileNotFoundException, which is an IOException and so ends
            // here as a failed write.
            callback.onWriteFailed(e.getMessage());
        }
    }
}
