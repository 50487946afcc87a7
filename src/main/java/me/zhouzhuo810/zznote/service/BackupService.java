package me.zhouzhuo810.zznote.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.utils.BackupUtils2;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.LogUtils2;
import me.zhouzhuo810.zznote.utils.ToastHelper;

import org.json.JSONException;

/**
 * Runs one backup job at a time and writes a timestamped JSON backup into the folder that
 * FileUtils.getBackupPath() returns.
 */
public class BackupService extends JobIntentService {

    public static final int JOB_ID = 123;

    /**
     * Passes the byHand flag on as an intent extra, because a scheduled job gets no other way to
     * learn who started it.
     */
    public static void enqueueWork(Context context, Intent work, boolean byHand) {
        LogUtils2.startTiming("BackupService");
        enqueueWork(context, BackupService.class, JOB_ID, work.putExtra("byHand", byHand));
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        LogUtils2.endTiming("BackupService onHandleWork");
        LogUtils2.startTiming("BackupService");
        // Set before any file work begins and cleared only in onFinish, onError or in the catch
        // path, so any other exception leaves it set.
        MyApplication.setIsBackuping(true);

        boolean byHand = intent.getBooleanExtra("byHand", false);
        String folder = FileUtils.getBackupPath();
        File f = new File(folder);
        if (!f.exists()) {
            f.mkdirs();
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        String time = simpleDateFormat.format(new Date());
        // A backup started by hand keeps the bare timestamp, while any other run gets a "_auto"
        // suffix, for example 2024_01_31_08_05_09_auto.
        String fileName = time + (byHand ? "" : "_auto");
        String jsonFileName = fileName + ".json";
        try {
            FileUtils.cleanTinyDir(false);

            LogUtils2.endTiming("BackupService delete no use media file");
            BackupUtils2.backupLocalAsync(fileName, new BackupUtils2.BackupCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {
                    MyApplication.setIsBackuping(false);
                }

                @Override
                public void onError(String msg) {
                    MyApplication.setIsBackuping(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            MyApplication.setIsBackuping(false);
            // The failure toast is posted through an Observable composed with
            // AsyncUtils.applySchedulers() so that it is not shown from the job's worker thread.
            Observable.just(1).compose(AsyncUtils.applySchedulers())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            ToastHelper.showShortToast(getString(R.string.backup_failed));
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                        }
                    });
        }
    }
}
