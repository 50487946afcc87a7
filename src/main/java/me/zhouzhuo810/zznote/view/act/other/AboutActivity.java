/*
 * Builds the about screen. It shows a version label, a donate link, a grouped list of rows for
 * rating, sharing, joining a group, feedback mail, other apps, legal pages, cache and database
 * cleanup, log upload and update checks, and a hidden five-tap gesture on the logo. initView wires
 * the views and fills the list, then starts three remote switch queries whose answers show or hide
 * the donate link and two rows. The group-switch answer also posts ShowAboutGuideTask, which runs
 * the first-visit highlight guide. Network work goes through Rx chains tied to this activity's
 * lifecycle by AutoDispose. The back key first steps through any visible guide before it closes
 * the screen.
 */
package me.zhouzhuo810.zznote.view.act.other;

import theme.DisposableHolder;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.bumptech.glide.Glide;
import com.qmuiteam.qmui.util.QMUIViewHelper;
import com.qmuiteam.qmui.widget.grouplist.QMUICommonListItemView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListSectionHeaderFooterView;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import guide.HighlightGuide;
import guideanim.GuideHideAnimator;
import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.CheckUpdateEntity;
import me.zhouzhuo810.zznote.api.entity.DicListEntity;
import me.zhouzhuo810.zznote.common.cons.ZzConst;
import me.zhouzhuo810.zznote.utils.ApkDownloadUtils;
import me.zhouzhuo810.zznote.utils.AppMarketUtils;
import me.zhouzhuo810.zznote.utils.BrowserUtils;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.LogUtils2;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.donate.DonateActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseDicRvAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class AboutActivity extends BaseActivity {

    private QMUIGroupListView groupListView;
    private QMUICommonListItemView rateItem;
    private QMUICommonListItemView qqGroupItem;
    private TextView donateView;
    private QMUICommonListItemView otherAppItem;

    /**
     * Created by the first successful update check and kept afterwards, so later taps reuse it and
     * only restart it when it is not downloading.
     */
    private ApkDownloadUtils apkDownloadUtils;

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }

    /**
     * Order matters here: the rows must exist before the remote switches toggle them and before
     * switchDayNightMode recolors them, and skinHelper must be built before that call because it
     * uses skinHelper.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        ImageView logoIv = findViewById(R.id.iv_logo);
        logoIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap counts only when no tap is recorded yet (lastClickTime 0) or when it comes
                // within 400 ms of the last counted tap. Example: taps at 0, 300, 600, 900 and
                // 1200 ms after the first one all count, and the fifth triggers the reveal.
                if (System.currentTimeMillis() - lastClickTime < 400
                        || lastClickTime == 0) {
                    lastClickTime = System.currentTimeMillis();
                    clickCount++;
                    if (clickCount == 5) {
                        // On the fifth tap the stored setting password is copied to the clipboard
                        // and shown in a hint dialog, whose confirm button opens a fixed URL in a
                        // chooser. With no password, a toast says it is empty.
                        String pwd = VipSyncUtils.getSettingPassword();
                        if (!TextUtils.isEmpty(pwd)) {
                            ClipboardUtils.copyToClipboard("",pwd);
                            showHintDialog(null, getString(R.string.setting_password_hint) + pwd + getString(R.string.setting_password_hint_suffix),
                                    false, false, new OnConfirmListener() {
                                        @Override
                                        public void onConfirm() {
                                            openUrl("https://www.cmd5.com");
                                        }
                                    });
                        } else {
                            ToastHelper.showToast(getString(R.string.setting_password_is_empty));
                        }

                        // Both counters return to their start values after the fifth tap, whether
                        // or not a password existed, so the next sequence starts from zero.
                        clickCount = 0;
                        lastClickTime = 0;
                    }
                }
            }
        });
        // Starts hidden or visible as the layout defines; refreshDonateVisibility sets the final
        // state once the server answers.
        donateView = findViewById(R.id.tv_donate);
        donateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, DonateActivity.class);
                startActivity(intent);
            }
        });

        TextView tvVersion = findViewById(R.id.tv_version_name);
        // getVersionName returns an empty string when the package lookup fails, and the label then
        // reads just "v".
        tvVersion.setText("v" + getVersionName());

        // The back arrow finishes the same way as onBackPressed does with no guide showing:
        // finish, then the right slide-out animation.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_out, R.anim.push_right_out);
            }
        });

        // groupListView must be assigned before initListItems, which creates every row from it.
        groupListView = findViewById(R.id.group_list_view);
        initListItems();
        ResourceUtils.scaleView(groupListView);

        // Each refresh is a separate network call. Until one answers, its target keeps its
        // starting visibility, and the group and other-app rows start GONE.
        refreshDonateVisibility();
        refreshQqGroupVisibility();
        refreshOtherAppVisibility();

        // Maps view ids to theme attributes; switchDayNightMode hands it either the day or the
        // night theme.
        skinHelper = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_desc, R.attr.right_text_color)
                .backgroundColor(R.id.title_bar, R.attr.btn_bg_color)
                .backgroundColor(R.id.rl_content, R.attr.clickable_bg)
                .textColor(R.id.tv_hint, R.attr.skin_top_icon_color)
                .textColor(R.id.tv_center_text, R.attr.right_text_color)
                .textColor(R.id.tv_version_name, R.attr.skin_top_icon_color)
                .create();

        // The theme is applied here only after the rows and skinHelper exist; a failure is logged
        // and the default look stays.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    /**
     * Creates every row and sets its detail text. It then adds all rows to one untitled section
     * with their click handlers, and finally shrinks the detail text sizes. The group, other-app
     * and log rows start GONE.
     */
    private void initListItems() {
        rateItem = groupListView.createItemView(getString(R.string.goal_rate));
        rateItem.setDetailText(getString(R.string.detail_rate));
        rateItem.setOrientation(QMUICommonListItemView.VERTICAL);
        rateItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        QMUICommonListItemView shareItem = groupListView.createItemView(getString(R.string.recommend_app));
        shareItem.setDetailText(getString(R.string.friend_share));
        shareItem.setOrientation(QMUICommonListItemView.VERTICAL);
        shareItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        // Kept as a field so refreshQqGroupVisibility can show it once the server switch answers.
        qqGroupItem = groupListView.createItemView(getString(R.string.join_qq_group));
        qqGroupItem.setDetailText(getString(R.string.detail_join_qq_group));
        qqGroupItem.setVisibility(View.GONE);
        qqGroupItem.setOrientation(QMUICommonListItemView.VERTICAL);
        qqGroupItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        QMUICommonListItemView emailItem = groupListView.createItemView(getString(R.string.register_mail));
        emailItem.setDetailText(getString(R.string.mail));
        emailItem.setOrientation(QMUICommonListItemView.VERTICAL);
        emailItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        // Kept as a field for refreshOtherAppVisibility, which sets its visibility from the server
        // switch.
        otherAppItem = groupListView.createItemView(getString(R.string.other_app));
        otherAppItem.setDetailText(getString(R.string.detail_other_app));
        otherAppItem.setOrientation(QMUICommonListItemView.VERTICAL);
        otherAppItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        otherAppItem.setVisibility(View.GONE);

        QMUICommonListItemView privacyItem = groupListView.createItemView(getString(R.string.privacy_policy));
        privacyItem.setDetailText(getString(R.string.privacy_policy));
        privacyItem.setOrientation(QMUICommonListItemView.VERTICAL);
        privacyItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        QMUICommonListItemView userProtocolItem = groupListView.createItemView(getString(R.string.user_protocol));
        userProtocolItem.setDetailText(getString(R.string.user_protocol));
        userProtocolItem.setOrientation(QMUICommonListItemView.VERTICAL);
        userProtocolItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        QMUICommonListItemView checkUpdateItem = groupListView.createItemView(getString(R.string.check_update));
        checkUpdateItem.setDetailText(getString(R.string.detail_check_update));
        checkUpdateItem.setOrientation(QMUICommonListItemView.VERTICAL);
        checkUpdateItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);

        QMUICommonListItemView logItem = groupListView.createItemView(getString(R.string.submit_error_log));
        logItem.setDetailText(getString(R.string.detail_submit_error_log));
        logItem.setOrientation(QMUICommonListItemView.VERTICAL);
        logItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        logItem.setVisibility(View.GONE);

        // The three cache rows use horizontal layout so the measured size sits beside the title
        // instead of under it.
        QMUICommonListItemView cacheItem = groupListView.createItemView(getString(R.string.clear_cache));
        cacheItem.setOrientation(QMUICommonListItemView.HORIZONTAL);
        cacheItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        // Size lookups are wrapped so that a failing directory read only logs, and the row is left
        // without a size.
        try {
            cacheItem.setDetailText(FileUtils.formatFileSize(FileUtils.getDirSize(getCacheDir())));
        } catch (Exception e) {
            e.printStackTrace();
        }

        QMUICommonListItemView videoCacheItem = groupListView.createItemView(getString(R.string.clear_video_cache));
        videoCacheItem.setOrientation(QMUICommonListItemView.HORIZONTAL);
        videoCacheItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        try {
            // The video row shows the sum of the long returned by cleanTinyDir(true) and the size
            // of the temp choose directory. The click handler calls cleanTinyDir with false.
            videoCacheItem.setDetailText(FileUtils.formatFileSize(
                    FileUtils.cleanTinyDir(true) + FileUtils.getDirSize(new File(ShareImageUtils.getTempChooseDir()))
            ));
        } catch (Exception e) {
            e.printStackTrace();
        }

        QMUICommonListItemView apkCacheItem = groupListView.createItemView(getString(R.string.clear_apk_cache));
        apkCacheItem.setOrientation(QMUICommonListItemView.HORIZONTAL);
        apkCacheItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        try {
            // ZzConst.apkDirPath is the same folder the apk row's click handler deletes and
            // measures again.
            apkCacheItem.setDetailText(FileUtils.formatFileSize(FileUtils.getDirSize(new File(ZzConst.apkDirPath))));
        } catch (Exception e) {
            e.printStackTrace();
        }

        QMUICommonListItemView dbCleanItem = groupListView.createItemView(getString(R.string.clean_db));
        dbCleanItem.setOrientation(QMUICommonListItemView.VERTICAL);
        dbCleanItem.setAccessoryType(QMUICommonListItemView.ACCESSORY_TYPE_CHEVRON);
        dbCleanItem.setDetailText(getString(R.string.detail_clean_db));


        // The order of the addItemView calls is the on-screen order, and the visibility set above
        // still holds after the rows are added.
        QMUIGroupListView.newSection(this)
                .setTitle(null)
                .addItemView(rateItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens this app's own package in a market app, passing null as the second
                        // argument.
                        AppMarketUtils.openInMarket(getPackageName(), null);
                    }
                   })
                .addItemView(shareItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // shareApp shows a progress dialog and fetches the share text before any
                        // chooser appears.
                        shareApp();
                    }
                })
                .addItemView(qqGroupItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog content comes from the server; failures fall back to the
                        // default group key.
                        showQqGroupDialog();
                    }
                })
                .addItemView(emailItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same single address is used as both recipient and CC, and the
                        // message/rfc822 type limits the chooser to apps that handle mail.
                        String[] TO = {"feedback@mail.example"};
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                        emailIntent.putExtra(Intent.EXTRA_CC, TO);
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "给便签的一点小建议");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        startActivity(Intent.createChooser(emailIntent, "请选择邮件类应用"));
                    }
                })
                .addItemView(otherAppItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showOtherApps();
                    }
                })
                .addItemView(privacyItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BrowserUtils.openUrl(AboutActivity.this, "https://app.example/privacy");
                    }
                })
                .addItemView(userProtocolItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BrowserUtils.openUrl(AboutActivity.this, "https://app.example/userProtocol");
                    }
                })
                .addItemView(logItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any exception while building or sending the upload is logged here, so a
                        // tap never crashes the screen.
                        try {
                            uploadLogFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .addItemView(cacheItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Deletes the internal cache dir and the external video-cache folder,
                            // then measures only the internal cache dir again for the row text.
                            FileUtils.deleteFile(getCacheDir().getAbsolutePath());

                            String videoCachePath = AboutActivity.this.getExternalCacheDir().getAbsolutePath() + "/video-cache/";
                            FileUtils.deleteFile(videoCachePath);

                            long cacheSize = FileUtils.getDirSize(getCacheDir());
                            String formatSize = FileUtils.formatFileSize(cacheSize);
                            cacheItem.setDetailText(formatSize);
                            ToastHelper.showShortToast(getString(R.string.clean_cache_ok));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .addItemView(videoCacheItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Deletes the two sources counted in this row's size and clears the
                            // image loader's disk cache on a worker thread. It then blanks the row
                            // text instead of measuring again.
                            FileUtils.cleanTinyDir(false);
                            FileUtils.deleteFile(ShareImageUtils.getTempChooseDir());

                            // the disk cache may only be cleared off the main thread
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Glide.get(AppContextHolder.getContext()).clearDiskCache();
                                }
                            }).start();

                            ToastHelper.showShortToast(getString(R.string.clean_cache_ok));
                            videoCacheItem.setDetailText("");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .addItemView(dbCleanItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // On failure the toast appends the exception's toString, so the user
                            // sees the cause.
                            NoteRepository.cleanOrphanTables(getRealm(),true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.clean_db_err) + e.toString());
                        }
                    }
                })
                .addItemView(apkCacheItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String apkDirPath = ZzConst.apkDirPath;
                            // Deletes the download folder, then measures it again, so the row
                            // shows whatever is left.
                            FileUtils.deleteFile(apkDirPath);
                            long cacheSize = FileUtils.getDirSize(new File(apkDirPath));
                            String formatSize = FileUtils.formatFileSize(cacheSize);
                            apkCacheItem.setDetailText(formatSize);
                            ToastHelper.showShortToast(getString(R.string.clean_cache_ok));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .addItemView(checkUpdateItem, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkUpdate();
                    }
                })
                .setDescription("")
                .addTo(groupListView);
        // Detail text is shrunk after the section is built: 11 dip for the update row and 12 dip
        // for each row set below.
        checkUpdateItem.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        privacyItem.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        userProtocolItem.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        qqGroupItem.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        emailItem.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        rateItem.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        shareItem.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        otherAppItem.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        cacheItem.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        logItem.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        videoCacheItem.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        dbCleanItem.getDetailTextView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    }

    /**
     * Queries the "noteOtherAppEnable" switch with the device id, open id, channel, nickname,
     * model, brand, SDK level and version. Code 1 shows the other-app row and any other code hides
     * it. Errors only log and leave the row hidden.
     */
    private void refreshOtherAppVisibility() {
        cloudapi.AliyunCloudApi.getApi()
                .getSwitchStatus("noteOtherAppEnable", PreferenceUtils.getString2("sp_key_of_device_id"),
                        DeviceUtils.getOpenId(), DeviceUtils.getChannel(), PreferenceUtils.getString2("sp_key_of_nick_name"),
                        android.os.Build.MODEL, android.os.Build.BRAND, Build.VERSION.SDK_INT, DeviceUtils.getVersionName())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    if (null != result) {
                        if (otherAppItem != null) {
                            //0 未开启，1 开启
                            otherAppItem.setVisibility(result.getCode() == 1 ? View.VISIBLE : View.GONE);
                        }
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Loads the "noteOtherApp" dictionary list, in which each entry's name is the label and its
     * note is the URL to open. The progress dialog closes on every outcome.
     */
    private void showOtherApps() {
        showDialog();
        cloudapi.AliyunCloudApi.getApi()
                .getDicList("noteOtherApp", isNightMode())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    closeDialog();
                    // A null result, a code other than 1 or an empty list ends with only the
                    // progress dialog closed.
                    if (null != result && result.getCode() == 1) {
                        List<DicListEntity.DataEntity> data = result.getData();
                        if (!CollectionUtils.isEmpty(data)) {
                            String[] appNames = new String[data.size()];
                            for (int i = 0; i < data.size(); i++) {
                                appNames[i] = data.get(i).getDicName();
                            }
                            // With exactly one entry the picker is skipped and its URL opens
                            // directly. With two or more, the tapped index maps back to the same
                            // position in data.
                            if (appNames.length == 1) {
                                openUrl(data.get(0).getDicNote());
                                return;
                            }

                            showListDialog(getString(R.string.choose_other_app), appNames, (dialog, which) -> {
                                openUrl(data.get(which).getDicNote());
                            });
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    closeDialog();
                });
    }

    /**
     * Makes the same switch query with the key "noteQQGroupEnable". Any non-null answer also posts
     * ShowAboutGuideTask on the list view, so the guide only starts after this answer arrives and
     * runs later on the main thread. On an error no guide is started.
     */
    private void refreshQqGroupVisibility() {
        cloudapi.AliyunCloudApi.getApi()
                .getSwitchStatus("noteQQGroupEnable", PreferenceUtils.getString2("sp_key_of_device_id"),
                        DeviceUtils.getOpenId(), DeviceUtils.getChannel(), PreferenceUtils.getString2("sp_key_of_nick_name"),
                        android.os.Build.MODEL, android.os.Build.BRAND, Build.VERSION.SDK_INT, DeviceUtils.getVersionName())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    if (null != result) {
                        if (qqGroupItem != null) {
                            //0 未开启，1 开启
                            qqGroupItem.setVisibility(result.getCode() == 1 ? View.VISIBLE : View.GONE);
                            groupListView.post(new ShowAboutGuideTask(this));
                        }
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * The "noteDonate" switch controls the donate link. donateView is assigned in initView before
     * this call, so it is not null here.
     */
    private void refreshDonateVisibility() {
        cloudapi.AliyunCloudApi.getApi()
                .getSwitchStatus("noteDonate", PreferenceUtils.getString2("sp_key_of_device_id"),
                        DeviceUtils.getOpenId(), DeviceUtils.getChannel(), PreferenceUtils.getString2("sp_key_of_nick_name"),
                        android.os.Build.MODEL, android.os.Build.BRAND, Build.VERSION.SDK_INT, DeviceUtils.getVersionName())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    if (null != result) {
                        //0 未开启，1 开启
                        donateView.setVisibility(result.getCode() == 1 ? View.VISIBLE : View.GONE);
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Loads the "noteQQGroup" list. Code 1 builds a single-choice dialog, while any other code or
     * a network error falls back to joinQqGroup(null) and the default key. A null result does
     * nothing.
     */
    private void showQqGroupDialog() {
        cloudapi.AliyunCloudApi.getApi()
                .getDicList("noteQQGroup",isNightMode())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    if (null != result) {
                        if (result.getCode() == 1) {
                            // Returns early while a view dialog is already showing, so repeated
                            // taps do not stack dialogs.
                            if (DialogUtils.isViewDialogShowing()) {
                                return;
                            }

                            List<DicListEntity.DataEntity> list = result.getData();
                            View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_choose_dic, null);
                            ResourceUtils.scaleView(inflate);

                            boolean isNight = isNightMode();
                            // The background drawable is chosen per theme because the inflated
                            // dialog view is not covered by skinHelper.
                            inflate.findViewById(R.id.rl_content).setBackgroundResource(isNight ? R.drawable.bg_radius_21_res_dark : R.drawable.bg_radius_21_res_light);
                            RecyclerView rv = inflate.findViewById(R.id.rv);
                            // The first entry is pre-marked, so a non-empty list opens with a
                            // choice already made; ChooseDicItemClickListener moves the mark when
                            // rows are tapped.
                            if (list != null && list.size() > 0) {
                                list.get(0).setChoose(true);
                            }
                            ChooseDicRvAdapter adapter = new ChooseDicRvAdapter(this, list);
                            adapter.setOnItemClickListener(new ChooseDicItemClickListener(this, adapter));
                            rv.setLayoutManager(new FixLinearLayoutManager(this));
                            rv.setAdapter(adapter);
                            TextView confirmView = inflate.findViewById(R.id.tv_confirm);
                            TextView cancelView = inflate.findViewById(R.id.tv_cancel);
                            // Confirm dismisses first, then joins with the chosen entry's note as
                            // the group key. With nothing chosen it only closes.
                            confirmView.setOnClickListener(v -> {
                                DialogUtils.dismissViewDialog();
                                DicListEntity.DataEntity chosenDic = adapter.getChosenDic();
                                if (chosenDic != null) {
                                    String qqKey = chosenDic.getDicNote();
                                    joinQqGroup(qqKey);
                                }
                            });
                            cancelView.setOnClickListener(v -> DialogUtils.dismissViewDialog());
                            // The answer arrives asynchronously, so the dialog is shown only if
                            // the activity is still visible.
                            if (isActVisible()) {
                                DialogUtils.showViewDialog(this, inflate, true, dialog -> {
                                });
                            }
                        } else {
                            joinQqGroup(null);
                        }
                    }
                }, throwable -> joinQqGroup(null));
    }

    /**
     * Loads the "noteAppShare" list and joins each entry as name, newline, note, with a blank line
     * between entries. For example, entries (A, x) and (B, y) give "A\nx\n\nB\ny". An empty list,
     * a code other than 1 or an error only closes the progress dialog.
     */
    private void shareApp() {
        showDialog();
        cloudapi.AliyunCloudApi.getApi()
                .getDicList("noteAppShare", isNightMode())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    closeDialog();
                    if (null != result && result.getCode() == 1) {
                        List<DicListEntity.DataEntity> data = result.getData();
                        if (!CollectionUtils.isEmpty(data)) {
                            StringBuilder builder = new StringBuilder();
                            for (int i = 0; i < data.size(); i++) {
                                DicListEntity.DataEntity item = data.get(i);
                                builder.append(item.getDicName()).append("\n").append(item.getDicNote());
                                // The separator goes only between entries, so the text never ends
                                // in blank lines.
                                if (i < data.size() - 1) {
                                    builder.append("\n\n");
                                }
                            }
                            String text = builder.toString();
                            showShareDialog(text);
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    closeDialog();
                });

    }


    /**
     * Offers two actions on the same text, each with the share_content string and a blank line put
     * in front. Position 0 sends it through the system share, and position 1 copies it with the
     * app name as the first argument and shows a confirmation toast.
     */
    private void showShareDialog(String text) {
        List<CharSequence> mList = new ArrayList<>();
        mList.add(getString(R.string.share_via_app));
        mList.add(getString(R.string.copy_text));
        showListDialog(
                getString(R.string.share_app),
                mList,
                (dialog, position) -> {
                    switch (position) {
                        case 0: {
                            try {
                                ShareUtils.shareText(AboutActivity.this, getString(R.string.share_content) + "\n\n" + text);
                            } catch (Exception e) {

                            }
                            break;
                        }
                        case 1: {
                            ClipboardUtils.copyToClipboard(getString(R.string.app_name), getString(R.string.share_content) + "\n\n" + text);
                            ToastHelper.showShortToast(getString(R.string.copy_text_ok));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
        );
    }

    /**
     * Checks that some activity can handle the VIEW intent before it opens the chooser; if none
     * can, a toast reports that no browser is available.
     */
    private void openUrl(String url) {
        Intent webIntent = new Intent();
        webIntent.setAction(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse(url));
        if (webIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(webIntent, getString(R.string.title_browser)));
        } else {
            ToastHelper.showShortToast(getString(R.string.no_browser_error));
        }
    }

    /**
     * State for the five-tap logo gesture; a lastClickTime of 0 means no tap is counted yet.
     */
    private int clickCount = 0;
    private long lastClickTime = 0;

    /**
     * A null key means the server supplied no group, so the key from resources is used. The toast
     * only reports whether the intent could be started.
     */
    private void joinQqGroup(String qqKey) {
        if (qqKey == null) {
            qqKey = getString(R.string.default_qq_group_key);
        }
        if (tryOpenQqGroupIntent(qqKey)) {
            ToastHelper.showShortToast(getString(R.string.open_qq));
        } else {
            ToastHelper.showShortToast(getString(R.string.error_qq));
        }
    }

    /**
     * Appends the key to a fixed deep-link prefix. startActivity throws when no installed app
     * handles the scheme, and that turns into false.
     */
    public boolean tryOpenQqGroupIntent(String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Built in initView; switchDayNightMode calls setTheme on it, so it must be set first.
     */
    private DisposableHolder skinHelper;

    /**
     * Reads versionName for this package with flags 0; if the package lookup fails it returns the
     * empty string it starts with.
     */
    public String getVersionName() {
        String localVersion = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
            localVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return localVersion;
    }

    /**
     * Sets the matching theme on skinHelper, then recolors each direct child of groupListView by
     * its type. List rows get a new background with their padding kept plus a title color, and
     * section headers get only the title color. Children of other types are left alone.
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        boolean isNight = isNightMode();
        if (isNight) {
            skinHelper.setTheme(R.style.AppTheme_Night);
            int childCount = groupListView.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View childAt = groupListView.getChildAt(i);
                if (childAt instanceof QMUICommonListItemView) {
                    QMUIViewHelper.setBackgroundKeepingPadding(childAt, R.drawable.qmui_common_list_item_night_bg);
                    ((QMUICommonListItemView) childAt).getTextView().setTextColor(getResources().getColor(R.color.night_color_1));
                } else if (childAt instanceof QMUIGroupListSectionHeaderFooterView) {
                    ((QMUIGroupListSectionHeaderFooterView) childAt).getTextView().setTextColor(getResources().getColor(R.color.night_color_1));
                }
            }
        } else {
            skinHelper.setTheme(R.style.AppTheme_Day);
            int childCount = groupListView.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View childAt = groupListView.getChildAt(i);
                if (childAt instanceof QMUICommonListItemView) {
                    QMUIViewHelper.setBackgroundKeepingPadding(childAt, R.drawable.qmui_common_list_item_bg);
                    ((QMUICommonListItemView) childAt).getTextView().setTextColor(getResources().getColor(com.qmuiteam.qmui.R.color.qmui_config_color_gray_3));
                } else if (childAt instanceof QMUIGroupListSectionHeaderFooterView) {
                    ((QMUIGroupListSectionHeaderFooterView) childAt).getTextView().setTextColor(getResources().getColor(com.qmuiteam.qmui.R.color.qmui_config_color_gray_3));
                }
            }
        }
    }

    /**
     * Calls the update endpoint with true and the device brand. On code 1 with data, the first
     * call creates the downloader from that data, and later calls reuse it, restarting it only
     * when it is not downloading. Other codes toast the server message, errors toast a network
     * message, and both paths close the progress dialog.
     */
    private void checkUpdate() {
        showDialog();
        cloudapi.AliyunCloudApi.getApi().checkUpdate(true, Build.BRAND)
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    if (result.getCode() == 1) {
                        CheckUpdateEntity.DataEntity data = result.getData();
                        if (data != null) {
                            if (this.apkDownloadUtils == null) {
                                apkDownloadUtils = ApkDownloadUtils.create(this, data, true);
                            } else {
                                if (!apkDownloadUtils.isDownloading()) {
                                    apkDownloadUtils.start();
                                }
                            }
                        }
                    } else {
                        ToastHelper.showShortToast(result.getMsg());
                    }
                    closeDialog();
                }, throwable -> {
                    ToastHelper.showShortToast(getString(R.string.network_error_2));
                    closeDialog();
                });
    }

    /**
     * Null until showAboutGuide builds it. The tap callback, the back key and onDestroy all act on
     * it.
     */
    private HighlightGuide guideView;

    /**
     * Runs only while the first-visit preference is true, which is also its default. The remove
     * callback sets it to false, so the guide keeps appearing on visits until it has been
     * dismissed once.
     */
    final void showAboutGuide() {
        boolean showAboutGuide = PreferenceUtils.getBoolean2("sp_key_of_is_fist_about_page", true);
        if (showAboutGuide) {
            guideView = new HighlightGuide(this)
                    .autoRemove(false)
                    .intercept(true)
                    .enableNext()
                    .setOnRemoveCallback(new guideconfig.GuideConfig.OnGuideDismissListener() {
                        @Override
                        public void onRemove() {
                            PreferenceUtils.putBoolean2("sp_key_of_is_fist_about_page", false);
                        }
                    })
                    .setClickCallback(new guideconfig.GuideConfig.OnGuideTapListener() {
                        @Override
                        public void onClick() {
                            if (guideView.isShowing() && guideView.isNext()) {
                                guideView.next();
                            } else {
                                guideView.remove();
                            }
                        }
                    });

            // The rate row is highlighted only when it exists and MediaUtils.isViewVisible returns
            // false for it; show is called either way.
            if (rateItem != null && !MediaUtils.isViewVisible(rateItem)) {
                guideView.addHighLight(rateItem, R.layout.item_guide_down
                        , new guideposition.GuidePositionCalculator() {
                            @Override
                            public void getPosition(float centerX, float comX, RectF transRect, HighlightGuide.GuidePosition guidePosition) {
                                guidePosition.leftMargin = 0;
                                // The tip sits above the highlighted row: comX, plus the row
                                // height, plus offset, measured up from the bottom.
                                guidePosition.bottomMargin = comX + transRect.height() + offset;
                            }
                        }, new GuideHideAnimator()
                );
            }
            guideView.show();
        }
    }

    @Override
    protected void onSwipeBack() {

    }

    /**
     * Back follows the same logic as a guide tap: move to the next step if there is one, remove
     * the guide on the last step, and close the screen only when no guide is showing.
     */
    @Override
    public void onBackPressed() {
        if (guideView != null) {
            if (guideView.isShowing() && guideView.isNext()) {
                guideView.next();
                return;
            } else if (guideView.isShowing()) {
                guideView.remove();
                return;
            }
        }

        finish();
        overridePendingTransition(R.anim.push_right_out, R.anim.push_right_out);
    }

    /**
     * Removes a guide that is still showing when the screen is destroyed; any failure only logs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (guideView != null) {
                if (guideView.isShowing()) {
                    guideView.remove();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Picks one file from the root directory by name order and uploads it as a multipart form. The
     * form has a "file" part plus the text fields openId, deviceId, appVersion and versionCode,
     * and null values are sent as empty strings. Code 1 stores the uploaded name, clears the logs
     * and shows a toast; other codes are silent, and errors toast the message.
     */
    private void uploadLogFile() {
        File file = new File(ZzConst.rootDirPath);
        if (file.exists()) {
            File[] files = file.listFiles();
            // listFiles returns null when the path cannot be listed, so both that case and an
            // empty directory end in the no-log toast.
            if (files == null || files.length <= 0) {
                ToastHelper.showShortToast(getString(R.string.no_error_log));
                return;
            }
            // Copied into an ArrayList because the list is sorted in place.
            List<File> list = new ArrayList<>(Arrays.asList(files));
            Collections.sort(list, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            // the newest log file sorts last by name
            String path = list.get(list.size() - 1).getAbsolutePath();
            if (path != null) {
                File logFile = new File(path);
                if (!logFile.exists()) {
                    return;
                }
                String fileName = logFile.getName();
                Map<String, okhttp3.RequestBody> paramsMap = new HashMap<>();

                String deviceId = PreferenceUtils.getString2("sp_key_of_device_id");
                String deviceVersionName = DeviceUtils.getVersionName();
                String deviceVersionCode = DeviceUtils.getVersionCode() + "";
                String openId = DeviceUtils.getOpenId();

                // Each text field is a plain-text request body; the map keys become the form field
                // names.
                okhttp3.RequestBody openIdRq = okhttp3.RequestBody.create(okhttp3.MediaType.parse("text/plain"), openId == null ? "" : openId);
                okhttp3.RequestBody deviceIdRq = okhttp3.RequestBody.create(okhttp3.MediaType.parse("text/plain"), deviceId == null ? "" : deviceId);
                okhttp3.RequestBody deviceVersionNameRq = okhttp3.RequestBody.create(okhttp3.MediaType.parse("text/plain"), deviceVersionName == null ? "" : deviceVersionName);
                okhttp3.RequestBody deviceVersionCodeRq = okhttp3.RequestBody.create(okhttp3.MediaType.parse("text/plain"), deviceVersionCode);
                paramsMap.put("openId", openIdRq);
                paramsMap.put("deviceId", deviceIdRq);
                paramsMap.put("appVersion", deviceVersionNameRq);
                paramsMap.put("versionCode", deviceVersionCodeRq);

                RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), logFile);
                okhttp3.MultipartBody.Part part = okhttp3.MultipartBody.Part.createFormData("file", logFile.getName(), requestBody);

                cloudapi.AliyunCloudApi.getUploadApi().uploadLog(part, paramsMap)
                        .compose(AsyncUtils.applySchedulers())
                        .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                        .subscribe(result -> {
                            if (result.getCode() == 1) {
                                // The file name is saved only after the server accepts the upload
                                // with code 1.
                                PreferenceUtils.putString2("sp_key_of_last_upload_log_file_name", fileName);
                                LogUtils2.clearLogs();
                                ToastHelper.showShortToast(getString(R.string.upload_log_ok));
                            }
                        }, throwable -> ToastHelper.showShortToast((getString(R.string.upload_log_err) + ":" + throwable.getMessage())));
            }
        } else {
            ToastHelper.showShortToast(getString(R.string.no_error_log));
        }
    }
}
