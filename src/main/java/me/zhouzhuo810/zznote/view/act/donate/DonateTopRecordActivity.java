/*
 * Shows donation rankings in three swipeable tabs (weekly, monthly and total), each backed by its
 * own fragment and driven by a shared tab strip. initView only binds the indicator and pager.
 * initData builds the pages, the titles and the theme holder, then applies the day or night theme.
 * initEvent wires the back icon. No network calls happen here; the fragments load their own data.
 */
package me.zhouzhuo810.zznote.view.act.donate;

import theme.DisposableHolder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import me.zhouzhuo810.zznote.R;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.fragment.DonateMonthlyFragment;
import me.zhouzhuo810.zznote.view.fragment.DonateTotalFragment;
import me.zhouzhuo810.zznote.view.fragment.DonateWeeklyFragment;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

/**
 * Ranking screen that DonateRecordActivity opens from its top-record button.
 */
public class DonateTopRecordActivity extends BaseActivity {

    private MagicIndicator magicIndicator;
    private ViewPager viewPager;
    /**
     * Created in initData rather than initView, so switchDayNightMode must not run before
     * initData.
     */
    private DisposableHolder titleBar;

    @Override
    public void initData() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(DonateWeeklyFragment.newInstance());
        fragments.add(DonateMonthlyFragment.newInstance());
        fragments.add(DonateTotalFragment.newInstance());
        // A limit of 3 covers both off-screen pages from any position, so no tab is destroyed
        // while swiping.
        viewPager.setOffscreenPageLimit(3);
        // Only the current fragment is resumed and the others stay STARTED. getItem returns the
        // prebuilt instances by index, so page order is weekly, monthly, total.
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


        // The titles come from string resources in the same order as the fragments; adding a page
        // requires adding a title at the same index.
        List<String> titles = new ArrayList<>();
        titles.add(getString(2131888565));
        titles.add(getString(2131887380));
        titles.add(getString(2131888289));

        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdjustMode(false);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // The indicator and selected-title colors are read from isNightMode() when the
                // navigator builds them, and both use the same resource pair.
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
                colorTransitionPagerTitleView.setSelectedColor(isNightMode()
                        ? ResourceUtils.getResourceInt(2131099742)
                        : ResourceUtils.getResourceInt(2131099786));
                colorTransitionPagerTitleView.setText(titles.get(i));
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The captured index i makes each title jump to its own page.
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
        // Keeps the indicator in step with swipes as well as with taps on titles.
        ViewPagerHelper.bind(magicIndicator, viewPager);

        // Unlike DonateRecordActivity, this holder also themes the pager background. It must exist
        // before the switchDayNightMode call that follows.
        titleBar = new DisposableHolder
                .Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .backgroundColor(R.id.indicator, 2130970792)
                .backgroundColor(R.id.view_pager, 2130970792)
                .backgroundColor(2131297594, 2130970806)
                .create();

        // Errors are printed so a theming failure does not stop the screen from opening.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initEvent() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Passing the same animation for enter and exit matches onBackPressed, so both
                // exits look alike.
                overridePendingTransition(2130772076, 2130772076);
            }
        });
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        magicIndicator = findViewById(R.id.indicator);
        viewPager = findViewById(R.id.view_pager);
    }

    /**
     * Swipe-back does nothing here, and the base implementation is not called.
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
        return 2131492912;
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
        transBar(DonateTopRecordActivity.this);
        if (isNightMode()) {
            titleBar.setTheme(2131952037);
        } else {
            titleBar.setTheme(2131951969);
        }
    }
}
