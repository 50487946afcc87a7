/*
 * Builds under Robolectric with every layout and lifecycle hook left empty, and records the three
 * PC-link server callbacks in fields that the tests poll.
 */
package me.zhouzhuo810.zznote.api;

import android.os.Bundle;

import me.zhouzhuo810.zznote.view.act.BaseActivity;

/** Test-only screen that holds the PC link the way MainViewPagerActivity does and keeps its reports. */
public class PcLinkHostActivity extends BaseActivity {

    /**
     * The test's polling loops read these fields. Null or false means no report has arrived yet,
     * so tests clear a field before they expect a fresh report.
     */
    volatile String startedAddress;
    volatile boolean stopped;
    volatile String error;

    @Override
    public void onServerStart(String ip) {
        startedAddress = ip;
    }

    @Override
    public void onServerStop() {
        stopped = true;
    }

    @Override
    public void onServerError(String msg) {
        error = msg;
    }

    @Override
    protected void onSwipeBack() {
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
    }

    @Override
    public void initData() {
    }

    @Override
    public void initEvent() {
    }
}
