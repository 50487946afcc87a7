package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintManager;

import java.io.File;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

import printing.PdfPrintAdapter;
import exporter.FileExportListener;

/**
 * Receives the export outcome. When print is true, the PDF is sent to the system print service;
 * otherwise the user is shown where it was saved and can open it in a viewer.
 */
class ExportResultCallback implements FileExportListener {
    final SpanPicWordAddImmersiveActivity activity;
    final boolean print;

    ExportResultCallback(SpanPicWordAddImmersiveActivity activity, boolean print) {
        this.activity = activity;
        this.print = print;
    }

    @Override
    public void onComplete(final boolean success, final String filePath) {
        // The progress dialog opened in onStart is closed on both success and failure; a failure
        // shows nothing further.
        activity.closeDialog();
        if (success) {
            if (print) {
                File file = new File(filePath);
                // If the reported file is missing, the print request is dropped without notice.
                if (file.exists()) {
                    // The print service is looked up on getOriginalContext() rather than on the
                    // activity itself.
                    PrintManager printManager = (PrintManager) activity.getOriginalContext().getSystemService(Context.PRINT_SERVICE);
                    PdfPrintAdapter printAdapter = new PdfPrintAdapter(file.getAbsolutePath());
                    // The job name is the export label followed by the file name.
                    String jobName = activity.getString(R.string.export_pdf) + file.getName();
                    printManager.print(jobName, printAdapter, null);
                }
            } else {
                activity.showHintDialog(activity.getString(R.string.export_success), activity.getString(R.string.export_dir_is) + filePath, activity.getString(R.string.ok), false, true, new BaseActivity.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        File file = new File(filePath);
                        if (file.exists()) {
                            Uri uri = NoteFileUtils.getUriForFile(file);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(uri, "application/pdf");
                            // The content Uri from getUriForFile needs these grants so the
                            // receiving app can open it.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                ToastHelper.showShortToast(activity.getString(R.string.no_pdf_app));
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        activity.showDialog();
    }
}
