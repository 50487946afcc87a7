/*
 * Reacts to a PDF export started by the activity. A progress dialog is shown on start and closed
 * on finish. On success it either sends the file to the system print service or tells the user
 * where the PDF was saved. From that hint dialog the user can open the PDF in another app. On
 * failure the callback only closes the dialog.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintManager;

import java.io.File;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

import export.FileExportListener;
import pdf.PdfPrintAdapter;

class ExportPdfCallback implements FileExportListener {

    final MarkdownDetailImmersiveActivity activity;
    /**
     * Chosen by the caller: true means print the exported file, false means show its saved path.
     */
    final boolean printMode;

    ExportPdfCallback(MarkdownDetailImmersiveActivity activity, boolean printMode) {
        this.activity = activity;
        this.printMode = printMode;
    }

    @Override
    public void onStart() {
        activity.showDialog();
    }

    @Override
    public void onFinish(boolean isSuccess, String filePath) {
        // The dialog is closed before the result is checked, so it is dismissed on failure as
        // well.
        activity.closeDialog();
        if (isSuccess) {
            if (printMode) {
                File file = new File(filePath);
                // If the exported file is missing, the print branch returns without any message.
                if (file.exists()) {
                    PrintManager printManager = (PrintManager) activity.getOriginalContext().getSystemService(Context.PRINT_SERVICE);
                    PdfPrintAdapter printAdapter = new PdfPrintAdapter(file.getAbsolutePath());
                    // The print job is named with a localized prefix followed by the file name,
                    // for example "<prefix>note.pdf". A null third argument leaves the print
                    // attributes to the system.
                    printManager.print(activity.getString(R.string.m_txt_landlord_pdf) + file.getName(), printAdapter, null);
                    return;
                }
                return;
            }
            MarkdownDetailImmersiveActivity markdownDetailImmersiveActivity = activity;
            // Shows the saved path. The listener runs when the user confirms, and the file is
            // checked again at that moment.
            markdownDetailImmersiveActivity.showHintDialog(markdownDetailImmersiveActivity.getString(R.string.m_hint), markdownDetailImmersiveActivity.getString(R.string.m_txt_pdf_saved_path) + filePath, markdownDetailImmersiveActivity.getString(R.string.i_got_it_hint), false, true, new BaseActivity.OnConfirmListener() {
                @Override
                public void onConfirm() {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The URI comes from FileUtils rather than Uri.fromFile, and it is handed
                        // to the viewer along with the extra flags set below.
                        Uri uri = FileUtils.getFileUri(file);
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setDataAndType(uri, "application/pdf");
                        intent2.addFlags(1);
                        intent2.addFlags(2);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // If no installed app handles PDFs, the user gets a toast instead of a
                        // crash.
                        try {
                            activity.startActivity(intent2);
                        } catch (ActivityNotFoundException e) {
                            ToastHelper.showShortToast(activity.getString(R.string.i_pdf_not_support));
                        }
                    }
                }
            });
        }
    }
}
