/*
 * Listens to the PDF export of a note in SpanPicWordDetailImmersiveActivity. onStart shows the
 * activity's progress dialog and onFinish closes it. On success the exported file is either sent
 * to the system print service through a PdfPrintAdapter, or announced in a hint dialog whose
 * confirm opens it in a PDF viewer. The printAfterExport flag, fixed at construction, picks the
 * path.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import java.io.File;

import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

import pdf.PdfPrintAdapter;
import export.FileExportListener;

/**
 * Receives PDF export progress; printAfterExport picks between sending the file to the print
 * service and offering to open it.
 */
class PdfExportCallback implements FileExportListener {
  final SpanPicWordDetailImmersiveActivity this$0;
  /**
   * Fixed for one export: true sends the file to printing, false offers to open it.
   */
  final boolean printAfterExport;

  PdfExportCallback(SpanPicWordDetailImmersiveActivity this$0,
                                                       boolean printAfterExport) {
    this.this$0 = this$0;
    this.printAfterExport = printAfterExport;
  }

  @Override
  public void onFinish(boolean success, String path) {
    // The progress dialog is closed on failure too, so it never stays on screen.
    this$0.closeDialog();

    if (!success) {
      // A failed export stops here after closing the dialog, and no message is shown from this
      // callback.
      return;
    }

    if (printAfterExport) {
      // If the file is missing, the print branch does nothing and shows no message.
      File pdfFile = new File(path);
      // The file is checked again because the path is used well after export.
      if (pdfFile.exists()) {
        // The print service is taken from getOriginalContext() and not from the activity itself.
        PrintManager printManager = (PrintManager) this.this$0.getOriginalContext().getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter = new PdfPrintAdapter(pdfFile.getAbsolutePath());
        // The job name is a localized prefix plus the file name.
        printManager.print(this.this$0.getString(2131887706) + pdfFile.getName(), printAdapter, null);
      }
    } else {
      // The message is a localized prefix followed by the exported path; confirming runs the open
      // step below.
      this$0.showHintDialog(this$0.getString(2131887640),
          this$0.getString(2131887642) + path,
          this$0.getString(2131887916), false, true, new BaseActivity.OnConfirmListener() {
            @Override
            public void onConfirm() {
              File file = new File(path);
              // If the file was removed before the user confirms, the tap does nothing.
              if (file.exists()) {
                // A content URI is used instead of a file path so the viewer app can be granted
                // read access.
                Uri contentUri = FileUtils.getFileUri(file);
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                openIntent.setDataAndType(contentUri, "application/pdf");
                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // NEW_TASK lets the viewer start as its own task.
                openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                  this$0.startActivity(openIntent);
                } catch (ActivityNotFoundException e) {
                  // When no installed app handles application/pdf, a toast replaces the crash that
                  // ActivityNotFoundException would otherwise cause.
                  ToastHelper.showShortToast(this$0.getString(2131886942));
                }
              }
            }
          });
    }
  }

  @Override
  public void onStart() {
    // Called before the export begins; every onFinish closes this dialog again, whether or not it
    // succeeded.
    this$0.showDialog();
  }
}
