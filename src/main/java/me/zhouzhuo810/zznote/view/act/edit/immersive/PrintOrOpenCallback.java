/*
 * Reacts to the progress of a PDF export on the immersive Markdown activity by showing a dialog
 * when export starts and closing it when export ends. On success it either sends the file to the
 * system print service or shows a hint dialog whose confirm button opens the PDF in an outside
 * viewer. A failed export only closes the dialog.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintManager;

import java.io.File;

import pdf.PdfPrintAdapter;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

import export.FileExportListener;

class PrintOrOpenCallback implements FileExportListener {

    final MarkdownDetailPlusImmersiveActivity activity;
    // true: send the exported PDF to the print service; false: offer to open it
    final boolean printAfterExport;

    PrintOrOpenCallback(MarkdownDetailPlusImmersiveActivity markdownDetailImmersiveActivity, boolean printAfterExport) {
        this.activity = markdownDetailImmersiveActivity;
        this.printAfterExport = printAfterExport;
    }

    @Override
    public void onStart() {
        this.activity.showDialog();
    }

    @Override
    public void onFinish(boolean success, final String path) {
        this.activity.closeDialog();
        if (success) {
            if (this.printAfterExport) {
                File file = new File(path);
                if (file.exists()) {
                    // "print" is the key of the print system service, looked up through the
                    // activity's original context.
                    PrintManager printManager = (PrintManager) this.activity.getOriginalContext().getSystemService("print");
                    // The job name is the localized prefix plus the file name, e.g. prefix +
                    // "note.pdf". The adapter reads the PDF from its absolute path, and null
                    // attributes leave the defaults to the print UI.
                    printManager.print(this.activity.getString(R.string.label_print_job_name_pdf) + file.getName(), new PdfPrintAdapter(file.getAbsolutePath()), null);
                    return;
                }
                // If the exported file is missing, nothing is printed and no message is shown.
                return;
            }
            this.activity.showHintDialog(this.activity.getString(R.string.title_tip), this.activity.getString(R.string.text_export_success_tip_md5_text) + path, this.activity.getString(R.string.btn_open), false, true, new BaseActivity.OnConfirmListener() {

                @Override
                public void onConfirm() {
                    File file = new File(path);
                    // The file is checked again at confirm time, because the hint dialog may stay
                    // open for a while; a missing file does nothing.
                    if (file.exists()) {
                        Uri uriForFile = FileUtils.getFileUri(file);
                        Intent intent = new Intent("android.intent.action.VIEW");
                        intent.setDataAndType(uriForFile, "application/pdf");
                        // grant read/write URI permission and start in a new task
                        intent.addFlags(3);
                        intent.addFlags(268435456);
                        try {
                            PrintOrOpenCallback.this.activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ToastHelper.showShortToast(PrintOrOpenCallback.this.activity.getString(R.string.toast_no_pdf_open_app));
                        }
                    }
                }
            });
        }
    }
}
