/*
 * Hosts a single fragment for tests on the app's BaseActivity. onCreate sets a FrameLayout with a
 * fixed id as the content view, and host adds a fragment into it.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import me.zhouzhuo810.zznote.view.act.BaseActivity;

/**
 * Test-only host for the main screen's fragments (the main screen itself refuses to start: its
 * app-signature check stays in force). A plain container on the app's BaseActivity.
 */
public class FragmentHostActivity extends BaseActivity {

    /**
     * Generated once when the class loads, so every host instance and every call to host use the
     * same container id.
     */
    public static final int CONTAINER_ID = View.generateViewId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
    }

    /** Adds the fragment to the container and runs it up to the host's state. */
    public <T extends Fragment> T host(T fragment) {
        // commitNow runs the transaction at once, so the fragment's view exists when host returns
        // and callers can look up its views right away.
        getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, fragment).commitNow();
        return fragment;
    }

    @Override
    public int getLayoutId() {
        // The content view is built in onCreate instead, so no layout id is given and the init
        // hooks stay empty.
        return 0;
    }

    @Override
    public void initView(@Nullable Bundle savedInstanceState) {
    }

    @Override
    public void initData() {
    }

    @Override
    public void initEvent() {
    }

    @Override
    protected void onSwipeBack() {
    }
}
