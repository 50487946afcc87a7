/*
 * Sets up the note app's process. onCreate stores the singleton and assigns a device id, then
 * starts log upload and, only in the main process, sets up the Realm database, notification
 * channel, toasts, image loaders and WeChat SDK. Most SDK and data work waits on
 * VipSyncUtils.isPrivacyAgreed(), and most steps sit in their own try so one failure does not stop
 * the rest. Static flags and editing fields hold shared state that other screens set and read. A
 * lifecycle callback counts started activities to detect returns from background, and may reopen
 * QiDongActivity for a non-VIP user.
 */
package me.zhouzhuo810.zznote.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bun.miitmdid.interfaces.IPermissionCallbackListener;
import com.hjq.toast.ToastUtils;
import com.hjq.toast.style.BlackToastStyle;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumConfig;
import com.zxy.tiny.Tiny;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import base.BaseApplication;
import ad.CsjSdk;
import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.BaseResult;
import me.zhouzhuo810.zznote.common.cons.ZzConst;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.utils.DemoHelper;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.FontUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.MarkdownUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.LogUtils2;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.QiDongActivity;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.litepal.LitePal;

import loader.ImageLoader;
import cloudapi.AliyunCloudApi;
import com.lzy.okgo.OkGo;

/**
 * Implements DemoHelper.DeviceIdListener so this instance can be passed to getDeviceIds;
 * onIdsValid is the callback that stores or requests the ids.
 */
public class MyApplication extends BaseApplication implements DemoHelper.DeviceIdListener {

    /**
     * Set at the start of onCreate and null before then, so static callers such as the OAID
     * permission callback depend on onCreate having run.
     */
    private static MyApplication INSTANCE;
    /**
     * WeChat API handle, created lazily by getWeChatApi or regToWx; once it is non-null, regToWx
     * skips creation and registration.
     */
    private IWXAPI mApi;

    public static MyApplication getINSTANCE() {
        return INSTANCE;
    }

    /**
     * Read by the background monitor: while true, returning to the foreground never opens
     * QiDongActivity.
     */
    private static boolean isClickEnterAd = false;

    public static boolean isIsClickEnterAd() {
        return isClickEnterAd;
    }

    public static void setIsClickEnterAd(boolean isClickEnterAd) {
        MyApplication.isClickEnterAd = isClickEnterAd;
    }

    /**
     * While true, the foreground check skips opening QiDongActivity even for a non-VIP user.
     */
    private static boolean isSharing = false;

    public static boolean isIsSharing() {
        return isSharing;
    }

    public static void setIsSharing(boolean isSharing) {
        MyApplication.isSharing = isSharing;
    }

    private static boolean isBackuping = false;

    public static boolean isIsBackuping() {
        return isBackuping;
    }

    public static void setIsBackuping(boolean isBackuping) {
        MyApplication.isBackuping = isBackuping;
    }

    private static boolean isRestoring = false;

    public static boolean isIsRestoring() {
        return isRestoring;
    }

    public static void setIsRestoring(boolean isRestoring) {
        MyApplication.isRestoring = isRestoring;
    }

    /**
     * Gates setEditingText: editing text is kept only while this is true, so set this flag before
     * pushing text.
     */
    private static boolean isConnectPc = false;

    public static boolean isIsConnectPc() {
        return isConnectPc;
    }

    public static void setIsConnectPc(boolean isConnectPc) {
        MyApplication.isConnectPc = isConnectPc;
    }

    private static String editingText;

    public static String getEditingText() {
        return editingText;
    }

    /**
     * Keeps the text only while connected to a PC and otherwise stores null, so getEditingText
     * returns null whenever isConnectPc was false at the last set.
     */
    public static void setEditingText(String editingText) {
        if (MyApplication.isConnectPc) {
            MyApplication.editingText = editingText;
        } else {
            MyApplication.editingText = null;
        }
    }

    private static long editingNoteId;

    public static long getEditingNoteId() {
        return editingNoteId;
    }

    public static void setEditingNoteId(long editingNoteId) {
        MyApplication.editingNoteId = editingNoteId;
    }

    /**
     * Starts as an empty string rather than null, unlike editingText.
     */
    private static String editingCharCount = "";

    public static String getEditingCharCount() {
        return editingCharCount;
    }

    public static void setEditingCharCount(String editingCharCount) {
        MyApplication.editingCharCount = editingCharCount;
    }

    private static long editingCreateTime;

    public static long getEditingCreateTime() {
        return editingCreateTime;
    }

    public static void setEditingCreateTime(long editingCreateTime) {
        MyApplication.editingCreateTime = editingCreateTime;
    }

    private static boolean editingIsMarkdown;

    public static boolean isEditingIsMarkdown() {
        return editingIsMarkdown;
    }

    public static void setEditingIsMarkdown(boolean editingIsMarkdown) {
        MyApplication.editingIsMarkdown = editingIsMarkdown;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must install here, before onCreate, so classes in secondary dex files can be
        // loaded by the time the application initializes.
        MultiDex.install(this);
    }

    /**
     * Ids of the directory and note that Realm's initialData inserts when the database is first
     * created.
     */
    public static final long DEFAULT_DIR_ID = 123L;
    public static final long DEFAULT_NOTE_ID = 1585801347L;
    /**
     * Realm schema version; raising it makes Realm run the migration below on databases created
     * with a lower version.
     */
    public static final int DB_VERSION = 22;

    private Map<Integer, Locale> mSupportLanguages = null;

    /**
     * 需要支持的语言列表，需要新增语言时在这里加
     */
    @Override
    public Map<Integer, Locale> getSupportLanguages() {
        // Built once on first call. Keys are integer indexes, 0 for simplified Chinese and 1 for
        // English, so a new language needs an unused key here.
        if (mSupportLanguages == null) {
            mSupportLanguages = new HashMap<>(2);
            mSupportLanguages.put(0, Locale.SIMPLIFIED_CHINESE);
            mSupportLanguages.put(1, Locale.ENGLISH);
        }
        return mSupportLanguages;
    }

    public IWXAPI getWeChatApi() {
        // Creates the API lazily; on failure the exception is printed and null is returned, and
        // the next call tries again. This path creates the handle without registering the app id.
        if (mApi == null) {
            try {
                mApi = WXAPIFactory.createWXAPI(MyApplication.this, "YOUR_WECHAT_APP_ID", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mApi;
    }

    public void initCrashUtil() {
        // Both log setup and the upload of an existing log happen only after privacy consent;
        // upload errors are printed and do not stop startup.
        if (VipSyncUtils.isPrivacyAgreed()) {
            LogUtils2.init(ZzConst.rootDirPath);
            try {
                uploadLog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void initCsj() {
        if (VipSyncUtils.isPrivacyAgreed()) {
            // The SDK starts only when this preference is true (default false), and any Throwable,
            // including linkage errors, is swallowed.
            if (PreferenceUtils.getBoolean2("sp_key_of_csj_enabled", false)) {
                try {
                    CsjSdk.init(this);
                } catch (Throwable ignored) {
                }
            }
            DemoHelper.downloadNewCemFileIfNeeded(this);
            // Kept in a field so requestOaidPermission can reuse the same helper later.
            demoHelper = new DemoHelper(this);
            // Ids are fetched only when DeviceUtils.getOaid() is empty, so a device whose OAID is
            // already known skips the lookup on later starts.
            if (MagpieStrings.isEmpty(DeviceUtils.getOaid())) {
                demoHelper.getDeviceIds(MyApplication.this);
            }
        }
    }

    public boolean isMainProcess() {
        // Before consent no process list is queried and every process counts as main, so the
        // main-only block in onCreate runs in every process.
        if (!VipSyncUtils.isPrivacyAgreed()) {
            return true;
        }
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager counts as not main, which skips all main-process
        // initialization.
        if (activityManager == null) {
            return false;
        }
        try {
            List<ActivityManager.RunningAppProcessInfo> processInfoList = activityManager.getRunningAppProcesses();
            String mainProcessName = getPackageName();
            int myPid = android.os.Process.myPid();
            // A process is main only when its pid is ours and its name equals the package name; a
            // null list throws inside the try and falls to the catch.
            for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public boolean isScreenAdaptDisable() {
        // Screen adaptation stays disabled unless the preference is explicitly true; with no
        // stored value it defaults to disabled.
        return !PreferenceUtils.getBoolean2("sp_key_of_note_screen_adapt_enable", false);
    }

    @Override
    protected boolean shouldConfigWebView() {
        return VipSyncUtils.isPrivacyAgreed();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so static accessors and callbacks started below can reach this instance.
        INSTANCE = this;
        try {
            // Loads the native library before initCsj creates DemoHelper; any Throwable, such as a
            // missing library, is ignored so startup continues.
            System.loadLibrary("msaoaidsec");
        } catch (Throwable throwable) {
            // ignore
        }
        try {
            // Forces light mode for the whole app whatever the system setting is.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs before initCrashUtil because uploadLog reads the device id stored here.
        initAppId();

        // 只在同意个人隐私协议的情况下才初始化
        try {
            initCrashUtil();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // 只在主进程中初始化
        if (isMainProcess()) {
            Tiny.getInstance().init(this);
            try {
                LitePal.initialize(this);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            try {
                regToWx();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                initNoticeChannel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            initCsj();
            try {
                ToastUtils.init(this, new BlackToastStyle() {
                    @Override
                    protected float getTextSize(Context context) {
                        // Toast text size is 14 dp converted to pixels for the current screen
                        // density.
                        return UiUtils.dpToPxInt(14);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // If Realm cannot initialize, the user is told data is lost, but the configuration
                // below is still built and set.
                Realm.init(this);
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(R.string.data_lost));
            }
            // Queries and writes are allowed on the UI thread, so activities can use the default
            // Realm directly.
            RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                    .schemaVersion(DB_VERSION)
                    .allowQueriesOnUiThread(true)
                    .allowWritesOnUiThread(true)
                    .migration(new RealmMigration() {
                        @Override
                        public void migrate(@NonNull DynamicRealm realm, long oldVersion, long newVersion) {
                            // Each field is added only when absent, so one migration works from
                            // any older schema version without failing on fields that already
                            // exist; oldVersion and newVersion are not consulted.
                            RealmSchema schema = realm.getSchema();
                            // 补齐缺少的字段
                            RealmObjectSchema noteSchema = schema.get("Note");
                            if (noteSchema != null) {
                                if (!noteSchema.hasField("lastSelection"))
                                    noteSchema.addField("lastSelection", int.class);
                                if (!noteSchema.hasField("lastWebScrollY"))
                                    noteSchema.addField("lastWebScrollY", int.class);
                                if (!noteSchema.hasField("lastScrollY"))
                                    noteSchema.addField("lastScrollY", int.class);
                                if (!noteSchema.hasField("isMarkdown"))
                                    noteSchema.addField("isMarkdown", boolean.class);
                                if (!noteSchema.hasField("firstImgPath"))
                                    noteSchema.addField("firstImgPath", String.class);
                                if (!noteSchema.hasField("bgFilePath"))
                                    noteSchema.addField("bgFilePath", String.class);
                                if (!noteSchema.hasField("previewContent"))
                                    noteSchema.addField("previewContent", String.class);
                                if (!noteSchema.hasField("appWidgetId"))
                                    noteSchema.addField("appWidgetId", int.class);
                                if (!noteSchema.hasField("voiceDuration"))
                                    noteSchema.addField("voiceDuration", int.class);
                                if (!noteSchema.hasField("isTop"))
                                    noteSchema.addField("isTop", boolean.class);
                                if (!noteSchema.hasField("isHint"))
                                    noteSchema.addField("isHint", boolean.class);
                                if (!noteSchema.hasField("hintTime"))
                                    noteSchema.addField("hintTime", long.class);
                                if (!noteSchema.hasField("customColor"))
                                    noteSchema.addField("customColor", int.class);
                                if (!noteSchema.hasField("level"))
                                    noteSchema.addField("level", int.class);
                                if (!noteSchema.hasField("isDelete"))
                                    noteSchema.addField("isDelete", boolean.class);
                                if (!noteSchema.hasField("password"))
                                    noteSchema.addField("password", String.class);
                                if (!noteSchema.hasField("createTimeMills"))
                                    noteSchema.addField("createTimeMills", long.class);
                                if (!noteSchema.hasField("firstLetter"))
                                    noteSchema.addField("firstLetter", String.class);
                                if (!noteSchema.hasField("colorCode"))
                                    noteSchema.addField("colorCode", int.class);
                            }
                            // Same rule for NoteDir: skipped when the class is missing, each field
                            // added only when absent.
                            RealmObjectSchema dirSchema = schema.get("NoteDir");
                            if (dirSchema != null) {
                                if (!dirSchema.hasField("expand"))
                                    dirSchema.addField("expand", boolean.class);
                                if (!dirSchema.hasField("pid"))
                                    dirSchema.addField("pid", long.class);
                                if (!dirSchema.hasField("dirCount"))
                                    dirSchema.addField("dirCount", long.class);
                                if (!dirSchema.hasField("bgColor"))
                                    dirSchema.addField("bgColor", int.class);
                                if (!dirSchema.hasField("sortNum"))
                                    dirSchema.addField("sortNum", int.class);
                                if (!dirSchema.hasField("password"))
                                    dirSchema.addField("password", String.class);
                                if (!dirSchema.hasField("hideNumber"))
                                    dirSchema.addField("hideNumber", boolean.class);
                                if (!dirSchema.hasField("layoutMode"))
                                    dirSchema.addField("layoutMode", int.class);
                                if (!dirSchema.hasField("sortStyle"))
                                    dirSchema.addField("sortStyle", String.class);
                            }
                        }
                    })
                    .initialData(new Realm.Transaction() {
                        @Override
                        public boolean equals(@Nullable Object obj) {
                            return super.equals(obj);
                        }

                        @Override
                        public void execute(@NonNull Realm realm) {
                            // The root directory uses DEFAULT_DIR_ID with pid 0 and zero counts,
                            // and its name comes from a string resource.
                            NoteDir noteDir = new NoteDir();
                            noteDir.setId(DEFAULT_DIR_ID);
                            noteDir.setName(ResourceUtils.getString(R.string.edit_init_name));
                            noteDir.setPid(0);
                            noteDir.setDirCount(0);
                            noteDir.setNumber(0);
                            realm.insert(noteDir);

                            // The guide note's Markdown comes from the bundled asset; the full
                            // content also serves as the title, and a Markdown-stripped copy as
                            // the preview.
                            String content = FileUtils.readAssetFile("md/use_note.md");
                            Note note = new Note();
                            note.setId(DEFAULT_NOTE_ID);
                            note.setDirId(DEFAULT_DIR_ID);
                            note.setContent(content);
                            note.setMarkdown(true);
                            note.setTitle(content);
                            note.setPreviewContent(MarkdownUtils.stripMarkdown(content));
                            note.setPicFilePath("");
                            note.setDate(DateTimeUtils.getCurrentDate());
                            note.setTime(DateTimeUtils.getCurrentAmPmTime());
                            note.setTimeMills(System.currentTimeMillis());
                            // Modification and creation times both take the current time in
                            // millis.
                            note.setCreateTimeMills(System.currentTimeMillis());
                            try {
                                realm.insert(note);
                            } finally {
                                realm.close();
                            }
                        }

                        @Override
                        public int hashCode() {
                            return super.hashCode();
                        }
                    }).build();
            try {
                Realm.setDefaultConfiguration(realmConfig);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // Album uses the project's ImageLoader for images and the device's default locale.
                Album.initialize(AlbumConfig.newBuilder(this)
                        .setAlbumLoader(new ImageLoader())
                        .setLocale(Locale.getDefault())
                        .build()
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

            initImageBoxLoader();
        }
        // Registered outside the main-process check, so every process tracks foreground and
        // background switches.
        monitorEnterBg();
        try {
            // Any Throwable from OkGo setup is ignored.
            OkGo.getInstance().init(this);
        } catch (Throwable ignored) {
        }
    }

    private void initNoticeChannel() {
        // Notification channels exist only on API 26 and later, so older versions skip this method
        // entirely.
        if (Build.VERSION.SDK_INT >= 26) {
            //创建Channel
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String name = getString(R.string.app_name);
            String desc = getString(R.string.daka_desc);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Channel id is ZzNote with high importance; notifications must post to this id to get
            // the sound, light and vibration set here.
            NotificationChannel mChannel = new NotificationChannel("ZzNote", name, importance);
            mChannel.setDescription(desc);
            // The sound URI refers to a raw resource by its id inside this package.
            String path = "android.resource://me.zhouzhuo810.zznote/" + R.raw.dudu_buy_notice;
            mChannel.setSound(Uri.parse(path), null);

            //LED闪光灯
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            //开启震动
            mChannel.enableVibration(true);
            // The first value is the delay before vibrating, then values alternate between vibrate
            // and pause durations in milliseconds.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300});
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Cached note typeface shared by every getFont caller until updateFont reloads it.
     */
    private static Typeface font = null;

    /**
     * Loads lazily. An exception caches DEFAULT for good, while a null result returns DEFAULT
     * without caching, so the next call tries loading again.
     */
    public static Typeface getFont() {
        try {
            if (font == null) {
                font = FontUtils.getNoteFont();
            }
        } catch (Exception e) {
            font = Typeface.DEFAULT;
        }
        if (font == null) {
            return Typeface.DEFAULT;
        }
        return font;
    }

    /**
     * Call after the note font setting changes; unlike getFont it overwrites the cache even when
     * one is set.
     */
    public static void updateFont() {
        try {
            font = FontUtils.getNoteFont();
        } catch (Exception e) {
            font = Typeface.DEFAULT;
        }
    }

    private void uploadLog() throws Exception {
        File logDir = new File(ZzConst.rootDirPath);
        if (logDir.exists()) {
            File[] files = logDir.listFiles();
            if (files != null && files.length > 0) {
                List<File> list = new ArrayList<>(Arrays.asList(files));
                // Picks the file whose name sorts last in plain string order, so log_2.txt beats
                // log_1.txt but log_10.txt sorts before log_2.txt.
                Collections.sort(list, new Comparator<File>() {
                    @Override
                    public int compare(File o1, File o2) {
                        return o1.getName().compareTo(o2.getName());
                    }
                });
                // The length check above guarantees at least one entry for this index.
                File last = list.get(list.size() - 1);
                File file = new File(last.getAbsolutePath());
                if (file.exists()) {
                    // Files under 50 bytes are deleted without being uploaded.
                    if (file.length() < 50) {
                        file.delete();
                        return;
                    }
                    String fileName = file.getName();
                    // A name equal to the last uploaded one means this file was already sent: it
                    // is deleted and the record cleared, so a later file with the same name would
                    // be uploaded again.
                    if (fileName.equals(PreferenceUtils.getString2("sp_key_of_last_upload_log_file_name"))) {
                        file.delete();
                        PreferenceUtils.remove2("sp_key_of_last_upload_log_file_name");
                    } else {
                        Map<String, RequestBody> paramsMap = new HashMap<>();
                        // 接口参数
                        String deviceId = PreferenceUtils.getString2("sp_key_of_device_id");
                        String versionName = DeviceUtils.getVersionName();
                        String versionCode = "" + DeviceUtils.getVersionCode();
                        String openId = DeviceUtils.getOpenId();
                        // Missing values are sent as empty text parts, so each form field is
                        // always present.
                        paramsMap.put("openId", RequestBody.create(MediaType.parse("text/plain"), openId == null ? "" : openId));
                        paramsMap.put("deviceId", RequestBody.create(MediaType.parse("text/plain"), deviceId == null ? "" : deviceId));
                        paramsMap.put("appVersion", RequestBody.create(MediaType.parse("text/plain"), versionName == null ? "" : versionName));
                        paramsMap.put("versionCode", RequestBody.create(MediaType.parse("text/plain"), versionCode));
                        // 上传的日志文件
                        RequestBody requestFile = RequestBody.create(MediaType.parse("text/plain"), file);
                        // MultipartBody.Part，partName 为 file
                        MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
                        // The upload runs asynchronously on AsyncUtils schedulers; errors are
                        // ignored, leaving the file in place for the next start to try again.
                        AliyunCloudApi.getInstance().uploadFile(filePart, paramsMap)
                                .compose(AsyncUtils.applySchedulers())
                                .subscribe((BaseResult baseResult) -> {
                                    // Only code 1 counts as success: the name is recorded, so a
                                    // later run that finds this file still last deletes it instead
                                    // of resending, and current logs are cleared.
                                    if (baseResult.getCode() == 1) {
                                        PreferenceUtils.putString2("sp_key_of_last_upload_log_file_name", fileName);
                                        try {
                                            LogUtils2.clearLogs();
                                        } catch (Exception ignored) {}
                                    }
                                }, throwable -> {
                                });
                    }
                }
            }
        }
    }

    private void initAppId() {
        // Generated once, as the current time in millis written as a string (for example
        // 1700000000000), and kept on later runs.
        if (PreferenceUtils.getString2("sp_key_of_device_id") == null) {
            PreferenceUtils.putString2("sp_key_of_device_id", System.currentTimeMillis() + "");
        }
    }

    /**
     * Time the app last went to background, compared with the VIP interval when it returns.
     */
    private static long sLastBgTime = 0L;
    private static boolean isBackground = false;

    /**
     * Number of started but not yet stopped activities; 0 means none is visible.
     */
    private int countActivity = 0;

    private void monitorEnterBg() {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Only the first activity started after a background period triggers the check;
                // isBackground is cleared before the async VIP check, so later starts do not
                // repeat it.
                if (countActivity == 0) {
                    if (isBackground) {
                        isBackground = false;
                        // Skipped after an ad click, when the starting activity is QiDongActivity
                        // itself, or before privacy consent.
                        if (activity != null && !isIsClickEnterAd() && !(activity instanceof QiDongActivity) && VipSyncUtils.isPrivacyAgreed()) {
                            VipSyncUtils.checkVipStatus(true, MyApplication.class.getSimpleName(), (isVip, isTrial, days, isExpired, isOffline, isRequired, isSynced, code, devices, time, token, intervalMs) -> {
                                if (!isVip) {
                                    if (!isIsSharing()) {
                                        // Opens only if the time away exceeds intervalMs from the
                                        // VIP check: background at 1000 ms and a check at 40000 ms
                                        // with interval 30000 gives 39000 > 30000, so it opens.
                                        if (System.currentTimeMillis() - sLastBgTime > intervalMs) {
                                            Intent intent = new Intent(activity, QiDongActivity.class).putExtra("onlyShow", true);
                                            // NEW_TASK is added, and the extra onlyShow=true is
                                            // passed for QiDongActivity to read.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            activity.startActivity(intent);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
                countActivity++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                countActivity--;
                // Uses <= 0 so an unbalanced stop still marks background; the time is recorded
                // only on the first transition, not on extra stops.
                if (countActivity <= 0) {
                    if (!isBackground) {
                        isBackground = true;
                        sLastBgTime = System.currentTimeMillis();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public void regToWx() {
        // Returns early before privacy consent, or when mApi already exists, whether it was
        // created here or by getWeChatApi.
        if (!VipSyncUtils.isPrivacyAgreed()) {
            return;
        }
        if (mApi != null) {
            return;
        }
        mApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        mApi.registerApp("YOUR_WECHAT_APP_ID");
        //监听微信启动广播，重新将应用的appId注册到微信
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mApi.registerApp("YOUR_WECHAT_APP_ID");
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    @Override
    public boolean isDebugEnable() {
        return false;
    }

    @Override
    public boolean shouldSupportMultiLanguage() {
        return true;
    }

    private void initImageBoxLoader() {
        ZzImageBox.setGlobalOnLineImageLoader(new ZzImageBox.OnLineImageLoader() {
            @Override
            public void onLoadImage(Context context, ImageView imageview, String url, int width, int errorImgId) {
                // A null context skips loading entirely.
                if (context != null) {
                    // URLs ending in .gif load as animated GIFs and cache the decoded resource on
                    // disk; others use Glide's default caching. Both resize to a square of width
                    // by width pixels and show errorImgId on failure.
                    if (url.endsWith(".gif")) {
                        Glide.with(context).asGif()
                                .load(url)
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .override(width, width)
                                .error(errorImgId)
                                .into(imageview);
                    } else {
                        Glide.with(context)
                                .load(url)
                                .override(width, width)
                                .error(errorImgId)
                                .into(imageview);
                    }
                }
            }
        });
    }

    private void requestOaidPermission() {
        // Permission is requested only when the helper exists, OAID is supported, access is
        // limited and the permission can be requested; otherwise nothing happens.
        if (demoHelper != null && demoHelper.getIsSupported() && demoHelper.getIsLimited() && demoHelper.getIsSupportRequestOAIDPermission()) {
            demoHelper.requestOAIDPermission(MyApplication.this, new IPermissionCallbackListener() {
                @Override
                public void onAskAgain(List<String> list) {
                }

                @Override
                public void onDenied(List<String> list) {
                }

                @Override
                public void onGranted(String[] strings) {
                    // After a grant, device ids are fetched again with the application instance.
                    demoHelper.getDeviceIds(MyApplication.getINSTANCE());
                }
            });
        }
    }

    /**
     * Created by initCsj after consent and null until then, which requestOaidPermission checks.
     */
    DemoHelper demoHelper;

    @Override
    public void onIdsValid(String oaid, String vaid) {
        // An empty OAID triggers a permission request instead of being stored, and failures there
        // are ignored; a non-empty OAID is saved under sp_key_of_oaid.
        if (MagpieStrings.isEmpty(oaid)) {
            try {
                requestOaidPermission();
            } catch (Throwable ignored) {
            }
        } else {
            PreferenceUtils.putString2("sp_key_of_oaid", oaid);
        }
        // VAID is handled separately and stored only when non-empty, so an empty value never
        // overwrites a stored one.
        if (!MagpieStrings.isEmpty(vaid)) {
            PreferenceUtils.putString2("sp_key_of_vaid", vaid);
        }
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline. trim strips leading and trailing NULs because
     * it removes every character at or below U+0020, but NUL separators between arguments stay.
     * Returns null if reading fails.
     */
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            // Errors while closing the reader are printed and do not change the result.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

}
