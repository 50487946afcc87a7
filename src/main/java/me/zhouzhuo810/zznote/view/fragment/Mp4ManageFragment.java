/*
 * Manages the video files returned by FileUtils.listVideoFiles, showing them in a three-column
 * grid with a no-result panel when none exist. initView binds the views, initData creates the
 * adapter and triggers the first load, and initEvent wires tap and long-press handlers onto that
 * adapter, so that call order is required. refreshData is the single reload path, used at startup,
 * after a delete, and for each RefreshImgListEvent. A tap hands the file to an outside video app,
 * while a long press opens a four-way action menu.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.util.List;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.OtherFileEntity;
import me.zhouzhuo810.zznote.event.RefreshImgListEvent;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.adapter.Mp4FileAdapter;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * mp4管理
 */
public class Mp4ManageFragment extends BaseFragment {
    private RecyclerView rv;
    /**
     * Filled only by refreshData; its getData() list is what every handler indexes by position.
     */
    private Mp4FileAdapter mAdapter;
    /**
     * Shown when the latest list is null or empty, hidden otherwise.
     */
    private LinearLayout llNoResult;

    /**
     * Returns a fragment carrying an empty argument Bundle.
     */
    public static Mp4ManageFragment newInstance() {
        Bundle args = new Bundle();

        Mp4ManageFragment fragment = new Mp4ManageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The single "" item exists only to drive the map step that lists videos; scheduling comes
     * from AsyncUtils.applySchedulers, and AutoDispose drops the subscription at ON_DESTROY so no
     * result is applied after the fragment is destroyed.
     */
    private void refreshData() {
        Observable.just("")
                .map(new Function<String, List<OtherFileEntity>>() {
                    @Override
                    public List<OtherFileEntity> apply(String s) throws Throwable {
                        return FileUtils.listVideoFiles();
                    }
                })
                .compose(AsyncUtils.<List<OtherFileEntity>>applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<List<OtherFileEntity>>() {
                    @Override
                    public void accept(final List<OtherFileEntity> list) throws Throwable {
                        // Replaces the adapter data, then sets the empty panel from the same list,
                        // e.g. an empty result makes llNoResult VISIBLE.
                        mAdapter.updateAll(list);
                        llNoResult.setVisibility(CollectionUtils.isEmpty(list) ? View.VISIBLE : View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    // Errors are ignored here, so a failed listing keeps the previous grid and
                    // panel state.
                    @Override
                    public void accept(Throwable throwable) throws Throwable {

                    }
                });
    }

    @Override
    public void initData() {
        // Begins with null data until the first refresh delivers.
        mAdapter = new Mp4FileAdapter(getContext(), null);
        // Three columns, so row r, column c maps to adapter position 3*r + c, e.g. second row,
        // first column is position 3.
        rv.setLayoutManager(new GridLayoutManager(getContext(), 3));
        rv.setAdapter(mAdapter);

        refreshData();
    }

    @Override
    public void initEvent() {
        mAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Any exception, e.g. a stale position after a reload, is swallowed and the tap is
                // ignored.
                try {
                    String path = mAdapter.getData().get(position).getPath();
                    MediaUtils.openFileWithChooser(getContext(), "video/*", path);
                } catch (Exception ignored) {
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                try {
                    // Name and path are captured when the menu opens, so the chosen action applies
                    // to that file even if the list reloads meanwhile.
                    String fileName = mAdapter.getData().get(position).getName();
                    String path = mAdapter.getData().get(position).getPath();

                    // Every video uses the same option array that the audio screen uses for .wav
                    // and .pcm files; indices 0 to 3 pick the four actions below.
                    getZzBaseAct().showListDialog(getString(2131886508), false, true,
                            ResourceUtils.getStringArray(2130903068), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) { //到文中
                                        // Searches notes by the file name, not the path; -1
                                        // signals no match and a toast is shown instead of opening
                                        // the note.
                                        long noteId = NoteRepository.findNoteIdByContent(getZzBaseAct().getRealm(), fileName);
                                        if (noteId != -1L) {
                                            Intent intent = new Intent(getContext(), MarkdownDetailImmersiveActivity.class);
                                            intent.putExtra("noteId", noteId);
                                            // Passes the id under "noteId" with request code 1.
                                            startActivityForResult(intent, 1);
                                        } else {
                                            ToastHelper.showToast(getString(2131887553));
                                        }
                                    } else if (which == 1) { //拷贝路径
                                        // Puts the full path on the clipboard.
                                        ClipboardUtils.copyToClipboard(getString(2131888527), path);
                                        ToastHelper.showShortToast(getString(2131887036));
                                    } else if (which == 2) { //分享
                                        try {
                                            // Uses the application context for the share; failures
                                            // are logged and shown as a toast.
                                            ShareUtils.shareVideo(AppContextHolder.getContext(),
                                                    getString(2131887958), new File(path));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ToastHelper.showShortToast(getString(2131887953));
                                        }
                                    } else if (which == 3) { //删除
                                        // Removes the file, then reloads the list from disk;
                                        // because the reload runs asynchronously, the toast may
                                        // show before the grid updates.
                                        FileUtils.deleteFile(path);
                                        refreshData();
                                        ToastHelper.showShortToast(getString(2131886760));
                                    }
                                }
                            });
                } catch (Exception ignored) {
                }
                // Always consumes the long press, even if the menu could not be built.
                return true;
            }
        });
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Must run before initData, since initData sets the layout manager and adapter on rv.
        rv = (RecyclerView) findViewById(R.id.rv);
        llNoResult = (LinearLayout) findViewById(R.id.ll_no_result);
    }

    /**
     * Invoked on the main thread for each RefreshImgListEvent, reloading exactly as after a
     * delete.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshImgListEvent(RefreshImgListEvent event) {
        refreshData();
    }

    @Override
    public int getLayoutId() {
        // Literal layout resource id; initView expects it to contain rv and ll_no_result.
        return 2131493010;
    }

}
