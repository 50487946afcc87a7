/*
 * Shows a paged list of notice records from the notice service, with pull-to-refresh and
 * load-more, above three optional header strips: a banner notice, one operation entry and a follow
 * prompt. initView wires the views, the adapter callbacks and the refresh listeners, then calls
 * autoRefresh, which runs refreshRecords for page 1. Load-more calls loadRecords with pageIndex +
 * 1, and both write the server's reported page back into pageIndex. Row actions (acknowledge,
 * support, oppose) call the common service and, on success, store a preference flag and add one to
 * that row's counter. initView must run before initEvent and switchDayNightMode, because both use
 * views and the skin holder that initView assigns.
 */
package me.zhouzhuo810.zznote.view.act.other;

import theme.DisposableHolder;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.IOException;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.AppUtils;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.magpiex.utils.MarketUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.api.entity.BannerNoticeEntity;
import me.zhouzhuo810.zznote.api.entity.BaseResult;
import me.zhouzhuo810.zznote.api.entity.MultiOptEntity;
import me.zhouzhuo810.zznote.api.entity.NoticeRecordEntity;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.utils.BrowserUtils;
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.donate.DonateActivity;
import me.zhouzhuo810.zznote.view.adapter.NoticeRecordAdapter;
import me.zhouzhuo810.zznote.widget.CarouselColorTextView;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import cloudapi.AliyunCloudApi;

/**
 * Every request here is bound to this activity's lifecycle through AutoDispose, so no callback
 * reaches a view after the lifecycle scope ends.
 */
public class NoticeRecordActivity extends BaseActivity {

    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private NoticeRecordAdapter adapter;
    private TextView emptyView;
    private DisposableHolder skinBuilder;
    /**
     * Last page index the server reported, starting at 1. For example, after a refresh returns
     * indexPage 1 and totalPage 3, the next load-more asks for page 2.
     */
    private int pageIndex = 1;

    private CarouselColorTextView noticeTextView;
    private CarouselColorTextView optContentView;
    private LinearLayout bannerLayout;
    private LinearLayout optLayout;
    private LinearLayout followLayout;
    /**
     * Package-private, unlike the other view fields; initView assigns it and loadFollowState posts
     * selection to it.
     */
    TextView followTitleView;

    private void openUrl(String url) {
        BrowserUtils.openUrl(this, url);
    }

    private void loadBanner() {
        // Fetches the banner text for this device, app version and model. onResume calls it on
        // every resume, so the banner reflects the latest server content.
        AliyunCloudApi.getNoticeService()
                .getBannerNotice(DeviceUtils.getDeviceId(), DeviceUtils.getVersionName(), Build.MODEL, Build.BRAND)
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<BannerNoticeEntity>() {
                    @Override
                    public void accept(BannerNoticeEntity bannerNoticeEntity) {
                        // A code of 1 is success; the strip is shown only when the content is
                        // non-empty, and any other code or an error hides it.
                        if (bannerNoticeEntity.getCode() == 1) {
                            String data = bannerNoticeEntity.getData().getContent();
                            bannerLayout.setVisibility(!TextUtils.isEmpty(data) ? View.VISIBLE : View.GONE);
                            // Compares with the current text so that a resume returning the same
                            // content leaves the view's text untouched instead of setting it
                            // again.
                            if (!noticeTextView.getText().toString().equals(data)) {
                                noticeTextView.setText(data);
                            }

                            // Selection is posted to the view's queue so it is applied after the
                            // text and visibility changes above have been handled.
                            noticeTextView.post(new Runnable() {
                                @Override
                                public void run() {
                                    noticeTextView.setSelected(true);
                                }
                            });
                        } else {
                            bannerLayout.setVisibility(View.GONE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        bannerLayout.setVisibility(View.GONE);
                    }
                });
    }

    private void loadMultiOpt() {
        // Fetches the operation entries, but only the first entry in the returned list is used for
        // the strip.
        AliyunCloudApi.getNoticeService()
                .getMultiOpt(DeviceUtils.getDeviceId(), DeviceUtils.getVersionName(), Build.MODEL, Build.BRAND)
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<MultiOptEntity>() {
                    @Override
                    public void accept(MultiOptEntity multiOptEntity) {
                        if (multiOptEntity.getCode() == 1) {
                            List<MultiOptEntity.DataEntity> dataEntities = multiOptEntity.getData();
                            if (CollectionUtils.isEmpty(dataEntities)) {
                                optLayout.setVisibility(View.GONE);
                                return;
                            }

                            MultiOptEntity.DataEntity entity = dataEntities.get(0);
                            String content = entity.getShowContent();
                            String optType = entity.getOptType();
                            String optContent = entity.getOptContent();
                            // All three strings must be non-empty; missing any one hides the
                            // strip, because handleOptAction needs both type and content and the
                            // label needs the display text.
                            if (MagpieStrings.isEmpty(content)
                                    || MagpieStrings.isEmpty(optType)
                                    || MagpieStrings.isEmpty(optContent)) {
                                optLayout.setVisibility(View.GONE);
                                return;
                            }

                            // A mini-program entry is hidden when WeChat is not installed, since
                            // launchMiniProgram could not open it. The click listener below is
                            // still attached either way.
                            if ("miniProgram".equals(optType) && !MyApplication.getINSTANCE().getWeChatApi().isWXAppInstalled()) {
                                optLayout.setVisibility(View.GONE);
                            } else {
                                optLayout.setVisibility(View.VISIBLE);
                            }

                            // The listener captures this entry, so a click always acts on the
                            // entry from the latest successful response.
                            optLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    handleOptAction(entity);
                                }
                            });

                            if (!optContentView.getText().toString().equals(content)) {
                                optContentView.setText(content);
                            }

                            optContentView.post(new Runnable() {
                                @Override
                                public void run() {
                                    optContentView.setSelected(true);
                                }
                            });

                        } else {
                            optLayout.setVisibility(View.GONE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        bannerLayout.setVisibility(View.GONE);
                    }
                });
    }

    private void loadFollowState() {
        // Asks the switch config for the named key, passing the device id and nickname from
        // preferences plus version, model, SDK level and channel. A code of 1 shows the follow
        // strip and any other code hides it.
        AliyunCloudApi.getCommonService()
                .getSwitchConfig("noteGongZhongHaoEnable", PreferenceUtils.getString2("sp_key_of_device_id"),
                        DeviceUtils.getVersionName(),
                        DeviceUtils.getVersionCode(),
                        PreferenceUtils.getString2("sp_key_of_nick_name"),
                        Build.MODEL, Build.BRAND, Build.VERSION.SDK_INT,
                        DeviceUtils.getChannel())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    // A null result leaves the strip in whatever state it already had; errors are
                    // only printed.
                    if (result != null && followLayout != null) {
                        followLayout.setVisibility(result.getCode() == 1 ? View.VISIBLE : View.GONE);
                        if (result.getCode() == 1) {
                            followTitleView.post(() -> {
                                followTitleView.setSelected(true);
                            });
                        }
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Records an acknowledgement for the notice with this id. pos is the adapter position captured
     * when the row was clicked.
     */
    private void markKnown(int pos, String id) {
        AliyunCloudApi.getCommonService().markKnown(id).compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this))).subscribe(result -> {
            if (result != null) {
                if (result.getCode() == 1) {
                    // Stores a per-notice flag under "notice_" plus the id, for example
                    // "notice_42".
                    PreferenceUtils.putBoolean2("notice_" + id, true);
                    if (adapter.getData() != null) {
                        // The bounds check guards against the list having been replaced by a
                        // refresh while the request was in flight. If 10 rows shrank to 3,
                        // position 7 is skipped rather than indexing past the end.
                        if (pos >= 0 && pos < adapter.getData().size()) {
                            NoticeRecordEntity.DataEntity dataEntity = adapter.getData().get(pos);
                            // Only the local copy is incremented and redrawn, instead of reloading
                            // the page from the server.
                            dataEntity.setiKnownCount(dataEntity.getiKnownCount() + 1);
                            adapter.notifyItemChanged(pos);
                        }
                    }
                } else {
                    ToastHelper.showShortToast(result.getMsg());
                }
            }
        }, error -> {
            ToastHelper.showShortToast(getString(2131887928));
        });
    }

    /**
     * Loads one further page and appends it. The parameter is the page requested; the field is
     * then overwritten with the page the server says it returned.
     */
    private void loadRecords(int pageIndex) {
        String deviceId = PreferenceUtils.getString2("sp_key_of_device_id");
        AliyunCloudApi.getNoticeService()
                .getNoticeRecords(deviceId, Build.MODEL, Build.BRAND, pageIndex)
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<NoticeRecordEntity>() {
                    @Override
                    public void accept(NoticeRecordEntity result) {
                        // A null rows list appends nothing, but the page bookkeeping below still
                        // runs.
                        List<NoticeRecordEntity.DataEntity> data = result.getRows();
                        if (data != null) {
                            adapter.appendData(data);
                        }
                        NoticeRecordActivity.this.pageIndex = result.getIndexPage();
                        int totalPage = result.getTotalPage();
                        // Once the reported page reaches the total, for example indexPage 3 of
                        // totalPage 3, load-more is closed with no more data. An empty result with
                        // totalPage 0 also ends paging, since 1 >= 0.
                        if (NoticeRecordActivity.this.pageIndex >= totalPage) {
                            refreshLayout.finishLoadMoreWithNoMoreData();
                        } else {
                            refreshLayout.finishLoadMore();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // finishLoadMore is still called on failure so the footer stops its
                        // loading state, and pageIndex is left unchanged so the same page is
                        // requested again next time.
                        refreshLayout.finishLoadMore();
                        ToastHelper.showShortToast(getString(2131887928));
                    }
                });
    }

    /**
     * Dispatches the operation entry by its type string: launch an app by package, open a mini
     * program, open a page inside or outside the app, or open a market listing. Null fields or an
     * unknown type do nothing.
     */
    private void handleOptAction(MultiOptEntity.DataEntity entity) {
        if (entity == null) {
            return;
        }

        String type = entity.getOptType();
        String content = entity.getOptContent();
        if (type == null || content == null) {
            return;
        }
        switch (type) {
            case "app":
                try {
                    AppUtils.launchApp(this, content);
                } catch (PackageManager.NameNotFoundException e) {
                    // target app is not installed
                }
                break;
            case "miniProgram":
                launchMiniProgram(content);
                break;
            case "webIn":
                BrowserUtils.openInApp(this, content);
                break;
            case "webOut":
                BrowserUtils.openUrl(this, content);
                break;
            case "appStore":
                MarketUtils.openMarket(content, null, this.getString(2131886301));
                break;
            default:
        }
    }


    /**
     * Shows a toast and returns when WeChat is not installed. Otherwise it sends a request for the
     * release build of the mini program named by userName.
     */
    private void launchMiniProgram(String userName) {
        if (!MyApplication.getINSTANCE().getWeChatApi().isWXAppInstalled()) {
            ToastHelper.showShortToast(getString(2131888560));
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; // 填小程序原始id
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
        String openId = PreferenceUtils.getString2("sp_key_of_qq_open_id");
        String accessKey = PreferenceUtils.getString2("sp_key_of_qq_access_key");
        boolean forever = PreferenceUtils.getBoolean2("sp_key_of_cache_forever_vp", false);
        if (!forever) {
            req.path = "?" + "openId=" + openId + "&" + "accessKey=" + accessKey + "&" + "deviceId=" + DeviceUtils.getDeviceId();
        }
        MyApplication.getINSTANCE().getWeChatApi().sendReq(req);
    }

    /**
     * Sends an oppose vote. On success it sets the flag and adds one to the row's oppose count,
     * using the same stale-position check as markKnown.
     */
    private void opposeRecord(int position, String id) {
        AliyunCloudApi.getCommonService().supportOrOppose(id, false).compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this))).subscribe(new Consumer<BaseResult>() {
            @Override
            public void accept(BaseResult result) {
                if (result != null) {
                    if (result.getCode() == 1) {
                        // Support and oppose share one key prefix, "support_or_oppose_" plus id,
                        // so the stored flag records that a vote was cast, not which one.
                        PreferenceUtils.putBoolean2("support_or_oppose_" + id, true);
                        if (adapter.getData() != null) {
                            if (position >= 0 && position < adapter.getData().size()) {
                                NoticeRecordEntity.DataEntity dataEntity = adapter.getData().get(position);
                                dataEntity.setOpposeCount(dataEntity.getOpposeCount() + 1);
                                adapter.notifyItemChanged(position);
                            }
                        }
                    } else {
                        ToastHelper.showShortToast(result.getMsg());
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                ToastHelper.showShortToast(getString(2131887928));
            }
        });
    }

    private void openAddRemark() {
        startActivity(new Intent(this, AddRemarkActivity.class));
    }

    /**
     * Mirror of opposeRecord with true as the vote, adding one to the support count instead.
     */
    private void supportRecord(int position, String id) {
        AliyunCloudApi.getCommonService().supportOrOppose(id, true).compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this))).subscribe(result -> {
            if (result != null) {
                if (result.getCode() == 1) {
                    PreferenceUtils.putBoolean2("support_or_oppose_" + id, true);
                    if (adapter.getData() != null) {
                        if (position >= 0 && position < adapter.getData().size()) {
                            NoticeRecordEntity.DataEntity dataEntity = adapter.getData().get(position);
                            dataEntity.setSupportCount(dataEntity.getSupportCount() + 1);
                            adapter.notifyItemChanged(position);
                        }
                    }
                } else {
                    ToastHelper.showShortToast(result.getMsg());
                }
            }
        }, error -> {
            ToastHelper.showShortToast(getString(2131887928));
        });
    }

    /**
     * Resets to page 1 and replaces all adapter data. It runs on pull-to-refresh and on the
     * autoRefresh at the end of initView.
     */
    private void refreshRecords() {
        pageIndex = 1;
        String deviceId = PreferenceUtils.getString2("sp_key_of_device_id");
        AliyunCloudApi.getNoticeService()
                .getNoticeRecords(deviceId, Build.MODEL, Build.BRAND, pageIndex)
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> {
                    // Stores the time of the last successful fetch before the rows are applied.
                    PreferenceUtils.putLong2("sp_key_of_message_get_time", System.currentTimeMillis());
                    List<NoticeRecordEntity.DataEntity> data = result.getRows();
                    // Replaces the whole list rather than appending. The empty view is shown for
                    // both a null and a zero-length rows list.
                    adapter.updateAll(data);
                    if (data == null || data.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    NoticeRecordActivity.this.pageIndex = result.getIndexPage();
                    int totalPage = result.getTotalPage();
                    // setNoMoreData(false) reopens load-more after an earlier refresh or load had
                    // reached the last page. Without it, load-more would stay disabled after
                    // refreshing a longer list.
                    if (NoticeRecordActivity.this.pageIndex >= totalPage) {
                        refreshLayout.finishLoadMoreWithNoMoreData();
                    } else {
                        refreshLayout.setNoMoreData(false);
                    }
                    // finishRefresh runs in both the success and error paths so the header always
                    // stops its refreshing state.
                    refreshLayout.finishRefresh();
                }, error -> {
                    refreshLayout.finishRefresh();
                    error.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887928));
                });
    }

    @Override
    public void initEvent() {
        // The follow strip saves a bundled image to the gallery. It needs storage permission, and
        // without it only a toast is shown.
        followLayout.setOnClickListener(v -> {
            final NoticeRecordActivity activity = NoticeRecordActivity.this;
            if (activity.hasStoragePermission()) {
                activity.showHintDialog(
                        activity.getString(2131886310),
                        activity.getString(2131886311),
                        true,
                        false,
                        new BaseActivity.OnConfirmListener() {
                            @Override
                            public void onConfirm() {
                                // The file name is the current time in milliseconds plus ".jpg",
                                // so repeated saves do not overwrite each other.
                                String fileName = System.currentTimeMillis() + ".jpg";
                                AssetManager assetManager = activity.getAssets();
                                try {
                                    Bitmap bitmap = BitmapFactory
                                            .decodeStream(assetManager.open("gong_zhong_hao.jpg"));
                                    boolean result = ShareImageUtils.saveBitmapWithName(activity,
                                            bitmap,
                                            fileName,
                                            true);
                                    // A false return from the save and an IOException while
                                    // opening or decoding the asset each show a toast and leave
                                    // the dialog flow.
                                    if (!result) {
                                        ToastHelper.showShortToast(
                                                activity.getString(2131887736));
                                    } else {
                                        ToastHelper.showShortToast(activity.getString(R.string.note_save_gallery_success));
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(activity.getString(
                                            2131887530));
                                }
                            }
                        }
                );
            } else {
                ToastHelper.showShortToast(activity.getString(2131887530));
            }
        });
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The back icon and onBackPressed both finish with the same transition passed as enter and
        // exit animation.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NoticeRecordActivity.this.finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });

        findViewById(R.id.iv_remark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddRemark();
            }
        });

        refreshLayout = findViewById(R.id.srl);
        recyclerView = findViewById(R.id.rv);
        // Change animations are turned off so that notifyItemChanged after a vote or
        // acknowledgement redraws the row in place without a cross-fade.
        if (recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        emptyView = findViewById(R.id.tv_empty);
        bannerLayout = findViewById(R.id.layout_notice_banner);
        noticeTextView = findViewById(R.id.ctv_banner_notice_content);
        optLayout = findViewById(R.id.layout_opt);
        optContentView = findViewById(R.id.ctv_opt_content);
        followLayout = findViewById(R.id.layout_copy_gzh);
        followTitleView = findViewById(R.id.tv_copy_follow_gzh_tip);
        noticeTextView.setOnClickListener(v -> startActivity(new Intent(this, DonateActivity.class)));

        // The adapter starts with no data; the first refresh fills it through updateAll.
        adapter = new NoticeRecordAdapter(this, null);
        recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setActionListener(new NoticeRecordAdapter.NoticeActionListener() {
            @Override
            public void download(int position, String url) {
                openUrl(url);
            }

            @Override
            public void acknowledge(int position, String id) {
                markKnown(position, id);
            }

            @Override
            public void oppose(int position, String id) {
                opposeRecord(position, id);
            }

            // A reply ignores the author and opens the same remark screen as the header button.
            @Override
            public void reply(String author) {
                openAddRemark();
            }

            @Override
            public void support(int position, String id) {
                supportRecord(position, id);
            }
        });

        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                refreshRecords();
            }
        });
        // Requests the page after the last one the server reported, not a separately counted next
        // page.
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                loadRecords(pageIndex + 1);
            }
        });
        // The skin holder must exist before switchDayNightMode runs just below, since that method
        // sets its theme.
        skinBuilder = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .backgroundColor(2131297860, 2130970792)
                .backgroundColor(2131297594, 2130970806)
                .textColor(R.id.tv_empty, 2130970789)
                .create();
        // switchDayNightMode declares Exception, so a failure here is printed and initialisation
        // continues to autoRefresh.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Triggers the refresh listener, so the first page is loaded through refreshRecords.
        refreshLayout.autoRefresh();
    }

    @Override
    protected void onSwipeBack() {

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    @Override
    protected void onDestroy() {
        // Any exception from the image cleanup is swallowed so that super.onDestroy always runs.
        try {
            ShareImageUtils.deleteLastPayImage(this);
        } catch (Exception ignore) {
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadBanner();
        loadMultiOpt();
        loadFollowState();
    }

    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        if (isNightMode()) {
            skinBuilder.setTheme(2131952037);
        } else {
            skinBuilder.setTheme(2131951969);
        }
        if (adapter != null) {
            adapter.reloadConfig();
        }
    }

    @Override
    public int getLayoutId() {
        return 2131492923;
    }
}
