/*
 * Lists the video files returned by FileUtils.listVideoFiles and lets the user act on each one.
 * Files show in a vertical list, and a no-result panel appears when the list is empty. initView
 * binds the two views, initData builds the adapter on them and starts a load, and initEvent
 * attaches handlers to that adapter, so they must run in that order. Every load goes through
 * refreshData, which replaces the adapter's data in one step. Loads happen at startup, after a
 * delete, or on a RefreshImgListEvent. A tap opens the file in an outside app, and a long press
 * shows an option menu whose chosen index picks the action.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.adapter.OtherFileAdapter;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * mp3管理
 */
public class Mp3ManageFragment extends BaseFragment {
    private RecyclerView rv;
    /**
     * Created with null data in initData; every click handler indexes its getData() list by
     * position, so handlers see the list from the most recent completed refresh.
     */
    private OtherFileAdapter mAdapter;
    /**
     * Visible only when the last loaded list is null or has no items, as CollectionUtils.isEmpty
     * judges it; hidden otherwise.
     */
    private LinearLayout llNoResult;

    /**
     * Builds the fragment with an empty argument Bundle; nothing here reads arguments.
     */
    public static Mp3ManageFragment newInstance() {
        Bundle args = new Bundle();

        Mp3ManageFragment fragment = new Mp3ManageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Observable.just("") emits one placeholder item only to trigger the map step that lists
     * files; AsyncUtils.applySchedulers sets the threads it runs and delivers on, and AutoDispose
     * ends the subscription at ON_DESTROY so a late result never reaches destroyed views.
     */
    private void refreshData() {
        Observable.just("")
                .map(new Function<String, List<OtherFileEntity>>() {
                    @Override
                    public List<OtherFileEntity> apply(String s) throws Throwable {
                        return FileUtils.listAudioFiles();
                    }
                })
                .compose(AsyncUtils.<List<OtherFileEntity>>applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<List<OtherFileEntity>>() {
                    @Override
                    public void accept(final List<OtherFileEntity> list) throws Throwable {
                        // Fills the adapter and sets the empty panel from the same list, e.g. zero
                        // files makes llNoResult VISIBLE while three files make it GONE.
                        mAdapter.updateAll(list);
                        llNoResult.setVisibility(CollectionUtils.isEmpty(list) ? View.VISIBLE : View.GONE);
                    }
                }, new Consumer<Throwable>() {
                    // The error callback does nothing, so a failed listing leaves the adapter and
                    // the empty panel as they were.
                    @Override
                    public void accept(Throwable throwable) throws Throwable {

                    }
                });
    }

    @Override
    public void initData() {
        // Starts with null data; rows only appear once refreshData's subscriber runs.
        mAdapter = new OtherFileAdapter(getContext(), null);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(mAdapter);

        refreshData();
    }

    @Override
    public void initEvent() {
        mAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Any exception, such as a position no longer in the data after a reload, is
                // swallowed and the tap does nothing.
                try {
                    String path = mAdapter.getData().get(position).getPath();
                    MediaUtils.openFileWithChooser(getContext(), "audio/*", path);
                } catch (Exception ignored) {
                }
            }
        });

        mAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                try {
                    // Name and path are read when the menu opens and captured by the dialog
                    // callback, so a reload while the menu is up does not change which file the
                    // action hits.
                    String fileName = mAdapter.getData().get(position).getName();
                    String path = mAdapter.getData().get(position).getPath();

                    // Case-insensitive extension test choosing which option array the menu shows:
                    // "Rec.WAV" lowercases to "rec.wav" and takes the first array, while
                    // "song.mp3" takes the second. The handler below maps indices 0 to 3 the same
                    // way for both.
                    boolean isAudio = fileName.toLowerCase().endsWith(".wav") || fileName.toLowerCase().endsWith(".pcm");
                    getZzBaseAct().showListDialog(getString(2131886508), false, true,
                            isAudio ? ResourceUtils.getStringArray(2130903068)
                                    : ResourceUtils.getStringArray(2130903069), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == 0) { //到文中
                                        // Looks the note up by bare file name, not full path; -1
                                        // means no note was found, so a toast replaces opening the
                                        // editor.
                                        long noteId = NoteRepository.findNoteIdByVoicePath(getZzBaseAct().getRealm(), fileName);
                                        if (noteId != -1L) {
                                            Intent intent = new Intent(getContext(), SpanPicWordDetailImmersiveActivity.class);
                                            intent.putExtra("noteId", noteId);
                                            // Passes the id under the "noteId" extra with request
                                            // code 1.
                                            startActivityForResult(intent, 1);
                                        } else {
                                            ToastHelper.showToast(getString(2131887507));
                                        }
                                    } else if (which == 1) { //拷贝路径
                                        // Copies the full path, not only the name.
                                        ClipboardUtils.copyToClipboard(getString(2131886314), path);
                                        ToastHelper.showShortToast(getString(2131887036));
                                    } else if (which == 2) { //分享
                                        try {
                                            // Shares through the application context; any
                                            // exception while building or starting the share is
                                            // logged and reported with a toast.
                                            ShareUtils.shareAudio(AppContextHolder.getContext(),
                                                    getString(2131887958), new File(path));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ToastHelper.showShortToast(getString(2131887953));
                                        }
                                    } else if (which == 3) { //删除
                                        // Deletes first, then reloads from disk so the list
                                        // matches what remains; the reload is asynchronous, so the
                                        // toast can appear before the row vanishes.
                                        FileUtils.deleteFile(path);
                                        refreshData();
                                        ToastHelper.showShortToast(getString(2131886760));
                                    }
                                }
                            });
                } catch (Exception ignored) {
                }
                // Always reports the long press as handled, even when building the menu threw.
                return true;
            }
        });
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Must run before initData, which uses rv, and before any refresh result touches
        // llNoResult.
        rv = (RecyclerView) findViewById(R.id.rv);
        llNoResult = (LinearLayout) findViewById(R.id.ll_no_result);
    }

    /**
     * EventBus calls this on the main thread for each posted RefreshImgListEvent, running the same
     * reload as a delete.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshImgListEvent(RefreshImgListEvent event) {
        refreshData();
    }

    @Override
    public int getLayoutId() {
        // Literal layout resource id; initView expects it to hold views with ids rv and
        // ll_no_result.
        return 2131493009;
    }

}
