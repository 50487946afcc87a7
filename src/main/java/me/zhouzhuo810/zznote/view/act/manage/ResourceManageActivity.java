/*
 * Shows the note's resource files on seven swipeable pages, with a scrolling title strip that
 * stays in step with the pager, and toolbar actions for syncing and cleanup. initView builds the
 * pages, the title strip and the theme holder, then applies the day or night theme. The upload,
 * download and more buttons are shown only on the first three pages. Two flags carry state across
 * calls: syncing stops a second temp-image reset while one is running, and choosing, set by
 * ChooseEvent, turns the first back press into a BackEvent. EventBus handlers also print a PDF and
 * open the backup settings screen.
 */
package me.zhouzhuo810.zznote.view.act.manage;

import theme.DisposableHolder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.print.PrintManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.event.BackEvent;
import me.zhouzhuo810.zznote.event.ChooseEvent;
import me.zhouzhuo810.zznote.event.PrintPdfEvent;
import me.zhouzhuo810.zznote.event.RefreshImgListEvent;
import me.zhouzhuo810.zznote.event.UploadSettingEvent;
import me.zhouzhuo810.zznote.service.ImageClearService;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.utils.DuplicateFileHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingBackupActivity;
import me.zhouzhuo810.zznote.view.fragment.FontManageFragment;
import me.zhouzhuo810.zznote.view.fragment.ImgManageFragment;
import me.zhouzhuo810.zznote.view.fragment.MdManageFragment;
import me.zhouzhuo810.zznote.view.fragment.Mp3ManageFragment;
import me.zhouzhuo810.zznote.view.fragment.Mp4ManageFragment;
import me.zhouzhuo810.zznote.view.fragment.PdfManageFragment;
import me.zhouzhuo810.zznote.view.fragment.TxtManageFragment;
import me.zhouzhuo810.zznote.widget.ZzViewPager;
import me.zhouzhuo810.zznote.widget.theme.ColorImageView;

import pdf.PdfPrintAdapter;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 笔记资源管理
 */
public class ResourceManageActivity extends BaseActivity {

    private MagicIndicator indicator;
    private ZzViewPager viewPager;
    /**
     * Built at the end of initView, so any call to switchDayNightMode before that point would
     * reach setTheme on null.
     */
    private DisposableHolder themeHolder;

    /**
     * Re-applies the transparent bar, then gives the holder one of two theme styles according to
     * isNightMode. Exceptions propagate to the caller, and initView catches them.
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        if (isNightMode()) {
            themeHolder.setTheme(2131952037);
        } else {
            themeHolder.setTheme(2131951969);
        }
    }

    @Override
    public int getLayoutId() {
        return 2131492918;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initEvent() {
    }

    @Override
    public void initView(Bundle bundle) {
        indicator = findViewById(R.id.indicator);
        viewPager = findViewById(R.id.view_pager);

        // Unlike onBackPressed, this button sets RESULT_OK with no data before finishing, so the
        // caller always sees success when the screen is left this way.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, null);
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });

        ColorImageView ivUpload = findViewById(R.id.iv_upload);
        ColorImageView ivDownload = findViewById(R.id.iv_download);
        ivUpload.setOnClickListener(v -> uploadToWebDav());
        ivDownload.setOnClickListener(v -> downloadFromWebDav());

        findViewById(R.id.iv_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item index 0 resets the temp images, and every other index clears the local
                // images.
                showListDialog(getString(2131886548), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903051), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            resetTempImages();
                        } else {
                            clearLocalImages();
                        }
                    }
                });
            }
        });

        final List<Fragment> fragments = new ArrayList<>();
        fragments.add(ImgManageFragment.newInstance());
        fragments.add(Mp3ManageFragment.newInstance());
        fragments.add(Mp4ManageFragment.newInstance());
        fragments.add(TxtManageFragment.newInstance());
        fragments.add(MdManageFragment.newInstance());
        fragments.add(PdfManageFragment.newInstance());
        fragments.add(FontManageFragment.newInstance());
        // The limit matches the seven fragments, so once created, every page is kept rather than
        // destroyed as the user swipes away.
        viewPager.setOffscreenPageLimit(7);
        // Returns the prebuilt instances by position. With this behavior only the visible fragment
        // is resumed, and off-screen ones stay started.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return fragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Pages 0 to 2 show the action buttons and pages 3 onward hide them. ViewPager
                // does not fire this for the initial page, so page 0 starts with the visibility
                // set in the layout.
                setActionButtonsVisible(i < 3);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        // The titles are matched to fragments by position. The strip's count comes from this array
        // and the pager's from the fragment list, so both must have seven entries for every tab to
        // line up.
        final List<String> titles = CollectionUtils.toList(me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903076));
        CommonNavigator commonNavigator = new CommonNavigator(this);
        // With adjust mode off, titles keep their natural width and the strip can scroll, instead
        // of dividing the width by getTitleWeight.
        commonNavigator.setAdjustMode(false);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                // The line colour is fixed from isNightMode when the navigator creates the
                // indicator.
                linePagerIndicator.setColors(isNightMode() ? ResourceUtils.getResourceInt(2131099742) : ResourceUtils.getResourceInt(2131099786));
                linePagerIndicator.setMode(1);
                linePagerIndicator.setLineHeight(UiUtils.dpToPxInt(2));
                return linePagerIndicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                ColorTransitionPagerTitleView clipPagerTitleView = new ColorTransitionPagerTitleView(context);
                UiUtils.setTextSizeDp(16, clipPagerTitleView);
                int p = UiUtils.dpToPxInt(12);
                clipPagerTitleView.setPadding(p, clipPagerTitleView.getPaddingTop(), p, clipPagerTitleView.getPaddingBottom());
                clipPagerTitleView.setNormalColor(Color.GRAY);
                clipPagerTitleView.setSelectedColor(isNightMode() ? ResourceUtils.getResourceInt(2131099742) : ResourceUtils.getResourceInt(2131099786));
                clipPagerTitleView.setText(titles.get(index));
                clipPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a title moves the pager. ViewPagerHelper.bind below carries
                        // pager scrolling back to the strip, so both stay in sync.
                        viewPager.setCurrentItem(index);
                    }
                });
                return clipPagerTitleView;
            }

            @Override
            public float getTitleWeight(Context context, int index) {
                return 1.0f;
            }
        });
        indicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(indicator, viewPager);

        // Maps view ids to theme attributes. It must exist before switchDayNightMode runs just
        // below.
        themeHolder = new DisposableHolder.Builder(this)
                .backgroundColor(R.id.cl_main, 2130970806)
                .backgroundColor(R.id.indicator, 2130970792)
                .backgroundColor(R.id.view_pager, 2130970792)
                .textColor(R.id.tv_title, 2130970807)
                .create();

        // A failed theme switch is printed and swallowed so that the screen still finishes setting
        // up.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden buttons take no space in the toolbar.
     */
    private void setActionButtonsVisible(boolean visible) {
        findViewById(R.id.iv_upload).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.iv_download).setVisibility(visible ? View.VISIBLE : View.GONE);
        findViewById(R.id.iv_more).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * True from the start of resetTempImages until either of its callbacks runs, and it blocks a
     * second reset meanwhile.
     */
    private boolean syncing;
    /**
     * Holds the last ChooseEvent's value and is consumed by onBackPressed.
     */
    private boolean choosing;

    /**
     * The first call only shows a hint, and confirming it stores false under the preference key.
     * Only a later call enqueues the clear. For example, tap once to see the hint and confirm,
     * then tap again to queue the job. Dismissing the hint without confirming leaves the key true,
     * so the hint appears again next time.
     */
    private void clearLocalImages() {
        if (PreferenceUtils.getBoolean2("sp_key_of_is_first_clear_cloud_img", true)) {
            showHintDialog(null, getString(2131886543), getString(2131887123), false, false, new OnConfirmListener() {
                @Override
                public void onConfirm() {
                    PreferenceUtils.putBoolean2("sp_key_of_is_first_clear_cloud_img", false);
                }
            });
            return;
        }
        try {
            // The job is queued with an empty Intent. The toast is shown only when queueing does
            // not throw.
            ImageClearService.enqueueWork(this, new Intent());
            ToastHelper.showShortToast(getString(2131886549));
        } catch (Exception e) {
            e.printStackTrace();
            // This path runs only when queueing the job throws. The same cloud clear then runs in
            // the background and both its result and its error are ignored.
            AsyncUtils.runAsync(1, new Function<Integer, Boolean>() {
                @Override
                public Boolean apply(Integer integer) throws Exception {
                    ImageClearService.deleteImages();
                    return true;
                }
            }, new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) {

                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) {

                }
            });
        }
    }

    /**
     * Deletes the compressed-image directory contents and the temp choose directory off the UI
     * flow while a dialog is shown. On success it clears the DB cache and posts
     * RefreshImgListEvent so that listeners reload their image lists.
     */
    private void resetTempImages() {
        if (syncing) {
            ToastHelper.showShortToast(getString(2131886550));
            return;
        }
        syncing = true;
        File tinyDir = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory();
        showDialog();
        Observable.just(tinyDir)
                .map(new Function<File, Boolean>() {
                    @Override
                    public Boolean apply(File file) {
                        // If the compression directory is missing, nothing is deleted, but true is
                        // still emitted, so the success path (cache clear, toast, refresh event)
                        // still runs.
                        if (file.exists()) {
                            FileUtils.cleanTinyDir(false);
                            FileUtils.deleteFile(ShareImageUtils.getTempChooseDir());
                        }
                        return true;
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(ResourceManageActivity.this)))
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) {
                        syncing = false;
                        // Runs after the files are gone, so the cache clear and refresh event see
                        // the emptied directories.
                        clearDbCache(false);
                        ToastHelper.showShortToast(getString(2131886551));
                        closeDialog();
                        EventBus.getDefault().post(new RefreshImgListEvent());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On failure only the flag and the dialog are reset, and no message is
                        // shown.
                        syncing = false;
                        closeDialog();
                    }
                });


    }

    /**
     * Shows a toast and then calls runSync(true). If that throws, uploadFallback decides whether
     * to send the user to backup settings or to call runSync(true) again.
     */
    private void uploadToWebDav() {
        try {
            ToastHelper.showShortToast(getString(2131888502));
            DuplicateFileHelper.runSync(true);
        } catch (Exception e) {
            uploadFallback();
        }
    }

    /**
     * When cloud backup is off, opens backup settings and explains why. Otherwise it retries
     * runSync(true) without a catch, so a second exception reaches the click handler.
     */
    private void uploadFallback() {
        if (!VipSyncUtils.isCloudBackupEnabled()) {
            startActivity(new Intent(this, SettingBackupActivity.class));
            ToastHelper.showShortToast(getString(2131887675));
            return;
        }
        DuplicateFileHelper.runSync(true);
    }

    /**
     * Mirrors uploadToWebDav with runSync(false). On an exception, control passes to
     * downloadFallback.
     */
    private void downloadFromWebDav() {
        try {
            // The success toast is shown only if the sync job is queued without throwing.
            DuplicateFileHelper.runSync(false);
            ToastHelper.showShortToast(getString(2131886963));
        } catch (Exception e) {
            downloadFallback();
        }
    }

    /**
     * Always shows its own toast first, then either redirects to backup settings when cloud backup
     * is off or retries runSync(false) uncaught.
     */
    private void downloadFallback() {
        ToastHelper.showShortToast(getString(2131886964));
        if (!VipSyncUtils.isCloudBackupEnabled()) {
            startActivity(new Intent(this, SettingBackupActivity.class));
            ToastHelper.showShortToast(getString(2131887675));
            return;
        }
        DuplicateFileHelper.runSync(false);
    }

    /**
     * Only request code 1 returning RESULT_OK is passed on, by setting this screen's own result to
     * RESULT_OK with no data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                setResult(RESULT_OK, null);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChooseEvent(ChooseEvent event) {
        choosing = event.isChoose();
    }

    /**
     * While in choose mode, the first back press posts BackEvent and clears the flag locally
     * instead of leaving. For example, choosing=true leads to BackEvent, and the next press
     * finishes with the fade transition.
     */
    @Override
    public void onBackPressed() {
        if (choosing) {
            //通知出去
            EventBus.getDefault().post(new BackEvent());
            choosing = false;
        } else {
            finish();
            overridePendingTransition(2130772076, 2130772076);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSwipeBack() {

    }

    /**
     * Prints a PDF file: PdfPrintAdapter reads the event's path, and the job is named by a string
     * resource followed by the file name. Null attributes leave the print settings to the system
     * dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPrintPdfEvent(PrintPdfEvent event) {
        String filePath = event.getFilePath();
        String fileName = event.getFileName();
        PrintManager printManager = (PrintManager) getOriginalContext()
                .getSystemService(Context.PRINT_SERVICE);
        PdfPrintAdapter pdfPrintAdapter = new PdfPrintAdapter(filePath);
        printManager.print(getString(2131887706) + fileName, pdfPrintAdapter, null);
    }

    /**
     * Sends the user to backup settings and shows the message carried by the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadSettingEvent(UploadSettingEvent event) {
        startActivity(new Intent(this, SettingBackupActivity.class));
        ToastHelper.showShortToast(event.getMsg());
    }
}
