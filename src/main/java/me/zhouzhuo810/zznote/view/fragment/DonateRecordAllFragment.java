/*
 * Loads the donation records of every period into a list and keeps that list in step with
 * pull-to-refresh and the day or night theme. initView wires the adapter, the refresh listener and
 * the item clicks, applies the theme and then starts autoRefresh, whose callback runs
 * refreshDonateRecord. The result replaces the adapter's data, sets the empty-state text and
 * closes the indicator. A failure only closes the indicator and shows a toast. AutoDispose binds
 * the request to the fragment's lifecycle, so a late reply is disposed of instead of updating
 * views that are gone.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import me.zhouzhuo810.zznote.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.List;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.api.entity.DonateRecordEntity;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.adapter.DonateRecordAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import cloudapi.AliyunCloudApi;

/**
 * Shows the donation records of everyone in one request, with no paging; pull-to-refresh
 * reloads the whole list.
 */
public class DonateRecordAllFragment extends BaseFragment {

    private SmartRefreshLayout refreshLayout;
    private RecyclerView rv;
    private TextView tvNoData;
    private DonateRecordAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_donate_record_all;
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initView(Bundle savedInstanceState) {
        refreshLayout = (SmartRefreshLayout) findViewById(2131297830);
        rv = (RecyclerView) findViewById(R.id.rv);
        tvNoData = (TextView) findViewById(2131298245);
        // Created with null data; the list fills only once refreshDonateRecord delivers rows
        // through updateAll.
        adapter = new DonateRecordAdapter(getContext(), null);
        rv.setLayoutManager(new FixLinearLayoutManager(getContext()));
        rv.setAdapter(adapter);
        // Load-more is off because each refresh returns the complete list.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshDonateRecord();
            }
        });
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int p) {
                List<DonateRecordEntity.DataEntity> data = adapter.getData();
                // Guards against a click position that falls outside the current data before
                // reading the item.
                if (p >= 0 && p < data.size()) {
                    DonateRecordEntity.DataEntity item = data.get(p);
                    String note = item.getNote();
                    // A dialog with the donor's nickname and note opens only when the note is
                    // non-empty; other taps are ignored.
                    if (!TextUtils.isEmpty(note)) {
                        getZzBaseAct().showHintDialog(item.getNickName(), item.getNote(), false, true, null);
                    }
                }
            }
        });
        try {
            // Applies the current day or night theme once at creation; any error is only logged so
            // the view can still finish setting up.
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Starts the first refresh after the listener is set, so the first load goes through
        // refreshDonateRecord.
        refreshLayout.autoRefresh();
    }

    /**
     * 按日夜间模式切换主题
     *
     * @throws Exception 异常
     */
    @Override
    public void switchDayNightMode() throws Exception {
        // The base theme switch runs before this fragment adjusts its own views.
        super.switchDayNightMode();
        // The empty-state text takes its colour from the day or night theme.
        TypedArray a = getContext().obtainStyledAttributes(isNightMode() ? 2131952037 : 2131951969, new int[]{2130970789});
        // A missing theme attribute leaves the text colour unchanged; the TypedArray is recycled
        // immediately after its single read.
        tvNoData.setTextColor(a.getColor(0, tvNoData.getCurrentTextColor()));
        a.recycle();
        // tvNoData is used without a null check, so this relies on initView having bound it first;
        // the adapter check lets the method skip list recolouring when it is missing.
        if (adapter != null) {
            adapter.reloadConfig();
        }
    }

    private void refreshDonateRecord() {
        // Requests the "all" period; each pull, and the first autoRefresh, issues a new request
        // through this method.
        AliyunCloudApi.getApi()
                .getDonateRecordsByPeriod("all")
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(donateRecordEntity -> {
                    List<DonateRecordEntity.DataEntity> rows = donateRecordEntity.getRows();
                    // The whole list is replaced; a null or empty result clears it and shows the
                    // empty-state text.
                    adapter.updateAll(rows);
                    if (rows == null || rows.size() == 0) {
                        tvNoData.setVisibility(View.VISIBLE);
                    } else {
                        tvNoData.setVisibility(View.GONE);
                    }
                    // The indicator is closed only after the new rows and the empty-state text are
                    // in place.
                    refreshLayout.finishRefresh();
                }, throwable -> {
                    // The indicator is finished before the error toast, so a failed load never
                    // leaves it spinning.
                    refreshLayout.finishRefresh();
                    throwable.printStackTrace();
                    // Nothing in the list changes on failure, so any rows from an earlier success
                    // remain visible.
                    ToastHelper.showShortToast(getString(2131887928));
                });

    }
}
