/*
 * Starts a local backup of the notes after guarding against a restore or backup already running
 * and against a database holding only the welcome note. A manual backup (showHint true) first
 * shows a confirmation dialog naming the target file, the image folder and the keep count. It then
 * runs BackupUtils2.backupLocalAsync behind a progress dialog. An automatic backup runs it
 * directly with an "_auto" suffix and speaks up only on error. The callbacks here clear the
 * backing-up flag in MyApplication on finish or error.
 */
package me.zhouzhuo810.zznote.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

public abstract class BackupUtils {

    /**
     * The name is appended directly to FileUtils.getBackupPath() with no separator added.
     */
    public static boolean backupExists(String backupName) {
        File file = new File(FileUtils.getBackupPath() + backupName);
        return file.exists();
    }

    public static void backup(BaseActivity activity, boolean showHint) {
        // Restore is checked first, so when both flags are set the restoring hint is the one
        // shown. Both checks return without starting anything.
        if (MyApplication.isIsRestoring()) {
            if (showHint) {
                ToastHelper.showShortToast(activity.getString(R.string.restoring));
            }
            return;
        }

        if (MyApplication.isIsBackuping()) {
            if (showHint) {
                ToastHelper.showShortToast(activity.getString(R.string.backuping));
            }
            return;
        }

        long count = NoteRepository.countNotes(activity.getRealm());
        // Backup is skipped only when exactly one note exists and it is the welcome note. Any
        // other count proceeds, including zero notes.
        if (!(count == 1 && NoteRepository.hasWelcomeNote(activity.getRealm()))) {
            String backupPath = FileUtils.getBackupPath();
            File backupFile = new File(backupPath);
            if (!backupFile.exists()) {
                backupFile.mkdirs();
            }
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
            String now = sdf.format(new Date());
            // Automatic backups get "_auto" appended to the timestamp, which has one-second
            // resolution.
            final String name0 = now + (showHint ? "" : "_auto");
            // The name with ".json" appears only in the dialog text; backupLocalAsync receives
            // name0 without the extension.
            final String name = name0 + ".json";
            if (showHint) {
                // The message fills the format string with the backup file path, the image backup
                // folder path and the keep-quantity preference (default 2). Backup starts only
                // from onConfirm, and cancelling does nothing.
                DialogUtils.showSimpleMessageDialog(activity, activity.isNightMode(),
                        activity.getString(R.string.back_up_tip_title),
                        String.format(Locale.getDefault(), activity.getString(R.string.back_up_tip_content),
                                FileUtils.getBackupPath(true) + name,
                                FileUtils.getImageBackupPath(true) + name0,
                                PreferenceUtils.getIntOrDefault("sp_key_of_back_up_keep_qty", 2)), true, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String s) {
                                BackupUtils2.backupLocalAsync(name0, new BackupUtils2.BackupCallback() {
                                    @Override
                                    public void onError(String error) {
                                        MyApplication.setIsBackuping(false);
                                        // The dialog and toast are posted through runOnUiThread
                                        // because these callbacks are not assumed to run on the
                                        // main thread.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.closeDialog();
                                                ToastHelper.showShortToast("备份出错了，错误信息哦：" + error);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFinish() {
                                        MyApplication.setIsBackuping(false);
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.closeDialog();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onStart() {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                activity.showDialog();
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            } else {
                BackupUtils2.backupLocalAsync(name0, new BackupUtils2.BackupCallback() {
                    @Override
                    public void onError(String error) {
                        // Automatic backups still toast on error but show no progress dialog and
                        // nothing on success.
                        MyApplication.setIsBackuping(false);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.showShortToast("备份出错了，错误信息哦：" + error);
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        MyApplication.setIsBackuping(false);
                    }

                    @Override
                    public void onStart() {
                    }
                });
            }
        } else {
            // Only a manual backup tells the user there is nothing to back up.
            if (showHint) {
                ToastHelper.showShortToast(activity.getString(R.string.data_is_empty2));
            }
        }
    }
}
