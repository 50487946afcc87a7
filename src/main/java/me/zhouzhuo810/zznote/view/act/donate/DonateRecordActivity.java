/*
 * Shows donation records in two swipeable tabs, with a line for the total amount donated and a
 * button that opens the top-record screen. initView binds the views and applies the day or night
 * theme. initData fires three independent server requests and then builds the pager and its tab
 * strip; it reads the views that initView assigned, so initView must run first. initEvent wires
 * the back button and the top-record button. Each request's result only changes the text or
 * visibility of an already-bound view, and a failed request is printed and leaves the layout
 * unchanged.
 */
package me.zhouzhuo810.zznote.view.act.donate;

import theme.DisposableHolder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import cloudapi.AliyunCloudApi;

import me.zhouzhuo810.zznote.R;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

import io.reactivex.rxjava3.functions.Consumer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.api.entity.BaseResult;
import me.zhouzhuo810.zznote.api.entity.TotalEntity;
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.fragment.DonateRecordAllFragment;
import me.zhouzhuo810.zznote.view.fragment.DonateRecordMineFragment;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

/**
 * Screen listing donation records as an "all" tab and a "mine" tab.
 */
public class DonateRecordActivity extends BaseActivity {

    private MagicIndicator magicIndicator;
    private ViewPager viewPager;
    private TextView totalMoneyText;
    /**
     * Applies themed colors to the title, tab strip and other views; it is built in initView and
     * re-themed in switchDayNightMode.
     */
    private DisposableHolder titleBar;

    /**
     * The same view that loadDonateFiftyState shows or hides, so the button is only reachable when
     * the server switch allows it.
     */
    private ImageView topRecordButton;

    /**
     * Fetches the donation total and writes it into totalMoneyText as a prefix string, the amount
     * and the yuan sign. The subscription is tied to this activity's lifecycle through
     * AutoDispose, so a late reply is dropped instead of touching a finished screen.
     */
    private void loadTotalMoney() {
        AliyunCloudApi.getApi().getDonateTotal()
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<TotalEntity>() {
                    @Override
                    public void accept(TotalEntity entity) {
                        // A code of 1 marks success; any other code leaves the text as the layout
                        // set it.
                        if (entity.getCode() == 1) {
                            TotalEntity.DataEntity data = entity.getData();
                            if (data != null) {
                                Float total = data.getTotal();
                                // "#0.00" always prints two decimals and at least one integer
                                // digit: 12.5 becomes "12.50" and 0 becomes "0.00".
                                totalMoneyText.setText(getString(2131888291) + new DecimalFormat("#0.00").format(total) + "元");
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors are only printed; the total text keeps its layout content.
                        throwable.printStackTrace();
                    }
                });
    }


    // A server-side switch decides whether the top-record entry is shown
    private void loadDonateFiftyState() {
        // Sends the switch key together with the device id, app version, nick name and device
        // details. The reply decides the top-record button's visibility.
        AliyunCloudApi.getApi().getSwitchState("noteDonateFiftyEnable",
                PreferenceUtils.getString("sp_key_of_device_id"),
                DeviceUtils.getVersionName(),
                DeviceUtils.getVersionCode(),
                PreferenceUtils.getString("sp_key_of_nick_name"),
                Build.MODEL,
                Build.BRAND,
                Build.VERSION.SDK_INT,
                DeviceUtils.getAndroidVersion())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<BaseResult>() {
                    @Override
                    public void accept(BaseResult result) {
                        if (result != null) {
                            // Code 1 shows the button; any other code removes it from layout with
                            // GONE rather than INVISIBLE.
                            findViewById(R.id.iv_image).setVisibility(result.getCode() == 1
                                    ? View.VISIBLE
                                    : View.GONE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    // A server-side switch decides whether the total amount is shown
    private void loadTotalMoneyState() {
        // Same request shape as loadDonateFiftyState, but the key controls whether the total line
        // is shown. Its reply may arrive before or after loadTotalMoney's, which is harmless
        // because one sets visibility and the other sets text.
        AliyunCloudApi.getApi().getSwitchState("noteTotalMoneyEnable",
                PreferenceUtils.getString("sp_key_of_device_id"),
                DeviceUtils.getVersionName(),
                DeviceUtils.getVersionCode(),
                PreferenceUtils.getString("sp_key_of_nick_name"),
                Build.MODEL,
                Build.BRAND,
                Build.VERSION.SDK_INT,
                DeviceUtils.getAndroidVersion())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<BaseResult>() {
                    @Override
                    public void accept(BaseResult result) {
                        if (result != null) {
                            // Code 1 shows the total, anything else hides it; a null view is
                            // skipped.
                            if (totalMoneyText != null) {
                                totalMoneyText.setVisibility(result.getCode() == 1
                                        ? View.VISIBLE
                                        : View.GONE);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    @Override
    public void initData() {
        // The three requests run concurrently and do not depend on each other's order.
        loadTotalMoney();
        loadTotalMoneyState();
        loadDonateFiftyState();

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new DonateRecordAllFragment());
        fragments.add(new DonateRecordMineFragment());
        // With two pages, a limit of 2 keeps the off-screen tab alive instead of destroying it on
        // every swipe.
        viewPager.setOffscreenPageLimit(2);
        // With this behavior only the visible fragment is resumed and the other is held at
        // STARTED. getItem hands back the prebuilt instances by index, so the fragments list order
        // must match the titles order.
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


        // Index 0 is the all-records tab and index 1 the user's own; these must line up with the
        // fragments list.
        List<String> titles = new ArrayList<>();
        titles.add("全部");
        titles.add("我的");

        CommonNavigator commonNavigator = new CommonNavigator(this);
        // Titles keep their own width plus padding and are not stretched to fill the strip.
        commonNavigator.setAdjustMode(false);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // The color is chosen from isNightMode() when the navigator creates the indicator,
                // so it reflects the mode at that moment.
                indicator.setColors(isNightMode()
                        ? ResourceUtils.getResourceInt(2131099742)
                        : ResourceUtils.getResourceInt(2131099786));
                indicator.setLineHeight(UiUtils.dpToPxInt(2));
                indicator.setMode(1);
                return indicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int i) {
                ColorTransitionPagerTitleView colorTransitionPagerTitleView = new ColorTransitionPagerTitleView(context);
                UiUtils.setTextSizeDp(16, colorTransitionPagerTitleView);
                int padding = UiUtils.dpToPxInt(12);
                colorTransitionPagerTitleView.setPadding(padding, colorTransitionPagerTitleView.getPaddingTop()
                        , padding, colorTransitionPagerTitleView.getPaddingBottom());
                colorTransitionPagerTitleView.setNormalColor(Color.GRAY);
                // The selected color matches the indicator's pair, so the active title and the
                // underline agree; unselected titles stay gray.
                colorTransitionPagerTitleView.setSelectedColor(isNightMode()
                        ? ResourceUtils.getResourceInt(2131099742)
                        : ResourceUtils.getResourceInt(2131099786));
                colorTransitionPagerTitleView.setText(titles.get(i));
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // i is captured per title, so tapping a title jumps straight to its page.
                        viewPager.setCurrentItem(i);
                    }
                });
                return colorTransitionPagerTitleView;
            }

            @Override
            public float getTitleWeight(Context context, int index) {
                return 1.0f;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Forwards the pager's scroll and selection events to the indicator, so the underline and
        // title colors follow swipes as well as taps.
        ViewPagerHelper.bind(magicIndicator, viewPager);
    }

    @Override
    public void initEvent() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The same animation resource is passed for enter and exit, and onBackPressed
                // repeats it, so both ways of leaving look the same.
                overridePendingTransition(2130772076, 2130772076);
            }
        });

        // Opens the weekly, monthly and total ranking screen.
        topRecordButton.setOnClickListener(v -> startActivity(new Intent(this, DonateTopRecordActivity.class)));
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        magicIndicator = findViewById(R.id.indicator);
        viewPager = findViewById(R.id.view_pager);
        totalMoneyText = findViewById(R.id.tv_total);
        topRecordButton = findViewById(R.id.iv_image);

        // Maps view ids to theme attributes; setTheme later re-reads these attributes from the
        // chosen theme and applies them.
        titleBar = new DisposableHolder
                .Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .backgroundColor(R.id.indicator, 2130970792)
                .backgroundColor(2131297860, 2130970792)
                .backgroundColor(2131297594, 2130970806)
                .create();

        // A theming failure is printed so the rest of startup can continue.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No swipe-back action is taken, and the base implementation is not called.
     */
    @Override
    protected void onSwipeBack() {

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    @Override
    public int getLayoutId() {
        return 2131492910;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(DonateRecordActivity.this);
        if (isNightMode()) {
            titleBar.setTheme(2131952037);
        } else {
            titleBar.setTheme(2131951969);
        }
    }
}
