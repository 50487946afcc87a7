/*
 * Gives every fragment the same setup order: the layout is inflated in onCreateView, then
 * initView, initData and initEvent run once the view exists, and onVisible follows each onResume.
 * The fragment stays on the default EventBus from onCreate to onDestroy, which is longer than its
 * view lives, so subscriber methods must allow for the view being gone. Realm access, dialogs and
 * night mode are taken from the hosting BaseActivity, which therefore has to be the host.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.event.DownloadFinishEvent;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

/**
 * Base of the app's fragments. Like the activities, a fragment names its layout and fills it in
 * initView, initData and initEvent; onVisible runs each time it comes to the front. Dialogs, the
 * Realm and the night mode are those of the hosting BaseActivity. Fragments are registered on the
 * EventBus while they exist.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Target folders of a move, filled by NoteDirUtils.buildFilteredChooseDirs.
     */
    public List<ChooseNoteDir> mChooseDirs;

    /**
     * The folder tree of the sort page, filled by NoteDirUtils.buildSortNoteDirs.
     */
    public List<NoteDirSortBean> sortNoteDirs;

    private View rootView;

    public abstract int getLayoutId();

    public abstract void initView(@Nullable Bundle savedInstanceState);

    public abstract void initData();

    public abstract void initEvent();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check avoids registering twice, which EventBus rejects with an exception.
        // Registering at all needs at least one @Subscribe method, and onDownloadFinishEvent
        // supplies one for every subclass.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        ResourceUtils.scaleView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up first, so that initData can fill them and initEvent can attach
        // listeners to them.
        initView(savedInstanceState);
        initData();
        initEvent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onVisible therefore also runs on the first show, after initData.
        onVisible();
    }

    /**
     * Called each time the fragment comes to the front (the pager resumes only the current page).
     */
    protected void onVisible() {
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy means no further event is delivered once
        // destruction begins.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        // Searches only this fragment's own layout, and returns null before onCreateView has run.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    public BaseActivity getZzBaseAct() {
        // Returns null once the fragment is detached; a host that is not a BaseActivity fails the
        // cast.
        return (BaseActivity) getActivity();
    }

    public boolean isNightMode() {
        BaseActivity activity = getZzBaseAct();
        // Falls back to the stored setting when detached, so this call works without a host.
        return activity != null ? activity.isNightMode() : FontThemeUtils.isNightMode();
    }

    public Realm getRealm() {
        // Unlike the dialog helpers, this does not check for a host, so it may only be called
        // while the fragment is attached.
        return getZzBaseAct().getRealm();
    }

    public void cancelRealmAsyncTask(RealmAsyncTask task) {
        getZzBaseAct().cancelRealmAsyncTask(task);
    }

    public void showDialog() {
        // The dialog helpers do nothing when the fragment has no host, so callbacks that arrive
        // after detaching can still call them.
        BaseActivity activity = getZzBaseAct();
        if (activity != null) {
            activity.showDialog();
        }
    }

    public void closeDialog() {
        BaseActivity activity = getZzBaseAct();
        if (activity != null) {
            activity.closeDialog();
        }
    }

    public void showListDialog(String title, CharSequence[] items, DialogInterface.OnClickListener listener) {
        BaseActivity activity = getZzBaseAct();
        if (activity != null) {
            activity.showListDialog(title, items, listener);
        }
    }

    /**
     * Applies the day or night colours; subclasses colour their views.
     */
    public void switchDayNightMode() throws Exception {
    }

    /**
     * @return true when the fragment used the back press itself
     */
    public boolean onBackPressed() {
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDownloadFinishEvent(DownloadFinishEvent event) {
        // Delivered on the main thread, so onDownloadOk may touch views. It can arrive after the
        // view is gone, because registration outlives the view.
        onDownloadOk(event.isSuccess(), event.getMsg());
    }

    /**
     * A download announced by DownloadFinishEvent has ended; the hosting activity shows its
     * message.
     */
    public void onDownloadOk(boolean success, String msg) {
    }
}
