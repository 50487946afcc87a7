/*
 * Reacts to the start and end of an export job: onStart shows the activity's progress dialog and
 * onFinish closes it. On success, the exported file either goes to the system print service
 * through a PdfPrintAdapter or is announced in a hint dialog. That dialog's confirm button opens
 * the file as a PDF in another app. A failed export only closes the progress dialog.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintManager;

import java.io.File;

import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

import export.FileExportListener;
import pdf.PdfPrintAdapter;

class ExportResultListener implements FileExportListener {
    final MarkdownAddPlusImmersiveActivity activity;
    /**
     * Fixed at construction; true sends a successful export straight to printing instead of
     * showing the hint dialog.
     */
    final boolean usePrint;

    ExportResultListener(MarkdownAddPlusImmersiveActivity activity, boolean usePrint) {
        this.activity = activity;
        this.usePrint = usePrint;
    }

    @Override
    public void onFinish(boolean success, String fullPath) {
        // Closed first on every outcome, including failure.
        activity.closeDialog();
        if (success) {
            if (usePrint) {
                File file = new File(fullPath);
                // If the file is missing, nothing is printed and no message is shown.
                if (file.exists()) {
                    // The print service comes from getOriginalContext, and the job name is a
                    // resource string followed by the file name.
                    PrintManager printManager = (PrintManager) activity.getOriginalContext().getSystemService(Context.PRINT_SERVICE);
                    PdfPrintAdapter adapter = new PdfPrintAdapter(file.getAbsolutePath());
                    printManager.print(activity.getString(2131887706) + file.getName(), adapter, null);
                }
            } else {
                // The hint dialog shows the full path. Its confirm handler checks the file again
                // when tapped, because it runs later than this callback.
                activity.showHintDialog(activity.getString(2131886941),
                        activity.getString(2131887641) + fullPath,
                        activity.getString(2131887918),
                        false, true, new BaseActivity.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                File file = new File(fullPath);
                                if (file.exists()) {
                                    // getFileUri supplies the URI given to the viewer; the grant
                                    // flags let the receiving app open it.
                                    Uri uri = FileUtils.getFileUri(file);
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(uri, "application/pdf");
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                    // The viewer starts in a new task.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        activity.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        ToastHelper.showShortToast(activity.getString(2131887539));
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
