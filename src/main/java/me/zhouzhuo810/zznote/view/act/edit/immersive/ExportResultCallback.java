/*
 * Reacts to a file export. A progress dialog is shown on start and closed on finish, whatever the
 * outcome. On success in PDF mode, the exported file is sent to the system print service.
 * Otherwise the user sees a hint dialog with the path and, on confirming, the file is opened in an
 * external viewer. A failed export does nothing beyond closing the dialog.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintManager;

import java.io.File;

import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

import pdf.PdfPrintAdapter;
import export.FileExportListener;

class ExportResultCallback implements FileExportListener {

    private final BaseActivity activity;

    /**
     * Fixed at construction; true sends a finished export to printing, false offers to open it
     * instead.
     */
    private final boolean exportPdf;

    ExportResultCallback(BaseActivity activity, boolean exportPdf) {
        this.activity = activity;
        this.exportPdf = exportPdf;
    }

    @Override
    public void onFinish(boolean status, String path) {
        // Closed before the status check, so a failed export never leaves the progress dialog on
        // screen.
        activity.closeDialog();
        if (status) {
            if (exportPdf) {
                File file = new File(path);
                // A missing file is skipped silently, with no print job and no message.
                if (file.exists()) {
                    PrintManager printManager = (PrintManager) activity.getOriginalContext().getSystemService(Context.PRINT_SERVICE);
                    PdfPrintAdapter printAdapter = new PdfPrintAdapter(file.getAbsolutePath());
                    // 打印作业的名称为前缀加文件名
                    printManager.print(activity.getString(2131887706) + file.getName(), printAdapter, null);
                }
            } else {
                activity.showHintDialog(activity.getString(2131887640), activity.getString(2131887642) + path, activity.getString(2131887916), false, true, new BaseActivity.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // The path is checked again at confirm time, since the file could
                                // be gone by the time the user taps.
                                File file = new File(path);
                                if (file.exists()) {
                                    Uri uri = FileUtils.getFileUri(file);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // Viewers are matched by the application/pdf type, whatever
                                    // the file's extension.
                                    intent.setDataAndType(uri, "application/pdf");
                                    // Gives the receiving app read and write access to the URI for
                                    // this intent.
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        ToastHelper.showShortToast(activity.getString(2131886942));
                                    }
                                }
                            }
                        }
                );
            }
        }
    }

    @Override
    public void onStart() {
        activity.showDialog();
    }
}
