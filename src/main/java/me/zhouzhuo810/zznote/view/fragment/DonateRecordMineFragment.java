/*
 * Shows the current device's donation records as a paged list with pull-to-refresh and pull-up
 * load-more. initEvent wires both gestures and then calls autoRefresh, so the first load goes
 * through refreshDonateRecord. That method resets curPage to 1 and replaces the adapter contents,
 * while loadMoreDonateRecord asks for curPage + 1 and appends the rows it gets. Both write the
 * server's indexPage back into curPage and compare it with totalPage to decide whether load-more
 * stays open. Tapping a row that has a note opens a dialog titled with the donor's nickname.
 */
package me.zhouzhuo810.zznote.view.fragment;

import theme.DisposableHolder;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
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
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.adapter.DonateRecordAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import cloudapi.AliyunCloudApi;

public class DonateRecordMineFragment extends BaseFragment {

    private SmartRefreshLayout refreshLayout;
    private RecyclerView rv;
    private TextView tvNoData;
    private DonateRecordAdapter adapter;

    /**
     * Last page loaded; it is overwritten only by a successful response. For example, a refresh
     * that returns indexPage 1 of totalPage 3 makes the next pull-up request page 2.
     */
    private int curPage = 1;
    private DisposableHolder mColorful;

    @Override
    public int getLayoutId() {
        return 2131493002;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
        refreshLayout = (SmartRefreshLayout) findViewById(2131297830);
        rv = (RecyclerView) findViewById(R.id.rv);
        tvNoData = (TextView) findViewById(2131298245);
        // The adapter starts with no data and is filled later by updateAll or appendData.
        adapter = new DonateRecordAdapter(getContext(), null);
        rv.setLayoutManager(new FixLinearLayoutManager(getContext()));
        rv.setAdapter(adapter);
        refreshLayout.setEnableLoadMore(true);
        mColorful = new DisposableHolder.Builder(this)
                .textColor(2131298245, 2130970789)
                .create();
    }

    /**
     * 按日夜间模式切换主题
     *
     * @throws Exception 异常
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        if (isNightMode()) {
            mColorful.setTheme(2131952037);
        } else {
            mColorful.setTheme(2131951969);
        }
        // adapter is only assigned in initView, so the null check keeps a theme switch before that
        // point from failing.
        if (adapter != null) {
            adapter.reloadConfig();
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {
        // Uses refreshLayout and adapter, so initView must have run before this method.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshDonateRecord();
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // curPage is not advanced here. If the request fails, the next pull-up asks for
                // the same page again.
                loadMoreDonateRecord(curPage + 1);
            }
        });
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int p) {
                List<DonateRecordEntity.DataEntity> data = adapter.getData();
                // Ignores a negative position or one past the current list, so a stale click
                // cannot index out of range.
                if (p >= 0 && p < data.size()) {
                    DonateRecordEntity.DataEntity item = data.get(p);
                    String note = item.getNote();
                    if (!TextUtils.isEmpty(note)) {
                        getZzBaseAct().showHintDialog(item.getNickName(), item.getNote(), false, true, null);
                    }
                }
            }
        });
        // autoRefresh fires the refresh listener above, so the initial load runs
        // refreshDonateRecord.
        refreshLayout.autoRefresh();
    }

    private void refreshDonateRecord() {
        // Reset before the request so that it always fetches page 1, even after several
        // load-mores.
        curPage = 1;
        AliyunCloudApi.getApi()
                .getMineDonateRecords(curPage, DeviceUtils.getDeviceId(), DeviceUtils.getAccessKey())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(donateRecordEntity -> {
                    List<DonateRecordEntity.DataEntity> rows = donateRecordEntity.getRows();
                    // Replaces the whole list, even when rows is null or empty, and the
                    // empty-state text is shown in that case.
                    adapter.updateAll(rows);
                    if (rows == null || rows.size() == 0) {
                        tvNoData.setVisibility(View.VISIBLE);
                    } else {
                        tvNoData.setVisibility(View.GONE);
                    }
                    curPage = donateRecordEntity.getIndexPage();
                    int totalPage = donateRecordEntity.getTotalPage();
                    // With indexPage 3 and totalPage 3, load-more is closed with the no-more-data
                    // footer. Otherwise setNoMoreData(false) clears a flag left by an earlier last
                    // page, so pull-up works again after a refresh.
                    if (curPage >= totalPage) {
                        refreshLayout.finishLoadMoreWithNoMoreData();
                    } else {
                        refreshLayout.setNoMoreData(false);
                    }
                    refreshLayout.finishRefresh();
                }, throwable -> {
                    // On failure the spinner still stops, the old rows stay, and curPage remains 1
                    // from the reset above.
                    refreshLayout.finishRefresh();
                    throwable.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887928));
                });
    }

    private void loadMoreDonateRecord(int page) {
        AliyunCloudApi.getApi()
                .getMineDonateRecords(page, DeviceUtils.getDeviceId(), DeviceUtils.getAccessKey())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(donateRecordEntity -> {
                    List<DonateRecordEntity.DataEntity> rows = donateRecordEntity.getRows();
                    // Null rows are not appended, but curPage and the no-more-data state are still
                    // taken from the response.
                    if (rows != null) {
                        adapter.appendData(rows);
                    }
                    curPage = donateRecordEntity.getIndexPage();
                    int totalPage = donateRecordEntity.getTotalPage();
                    if (curPage >= totalPage) {
                        refreshLayout.finishLoadMoreWithNoMoreData();
                    } else {
                        refreshLayout.finishLoadMore();
                    }
                }, throwable -> {
                    // Stops the footer animation without touching curPage, so the failed page is
                    // requested again on the next pull-up.
                    refreshLayout.finishLoadMore();
                    throwable.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887928));
                });
    }
}
