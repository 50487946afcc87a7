/*
 * Shows the font files returned by FileUtils.listFontEntities() in a vertical list and lets the
 * user act on them one at a time or in batches. refreshData() loads the list off the main thread,
 * pushes it into the adapter and resets the delete counter, and every delete or rename ends by
 * calling it again so the list follows what is on disk. Outside select mode a tap opens a
 * five-item menu for that file. A long press switches the adapter into select mode, shows the
 * button bar and posts ChooseEvent(true); the cancel button and a BackEvent leave that mode again.
 * initData and initEvent use views found in initView, and initEvent uses the adapter made in
 * initData, so the three need that call order.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.OtherFileEntity;
import me.zhouzhuo810.zznote.event.BackEvent;
import me.zhouzhuo810.zznote.event.ChooseEvent;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.adapter.OtherFileAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists font files from FileUtils.listFontEntities(). A tap opens an action menu for one file,
 * and a long press enters multi-select mode for batch delete.
 */
public class FontManageFragment extends BaseFragment {

    private RecyclerView rv;
    private OtherFileAdapter mAdapter;
    private TextView tvCancel;
    private TextView tvSelAll;
    private TextView tvDelAll;
    private LinearLayout llButtons;
    /**
     * Toggle state for the select-all button: each press flips it and writes it into every entry,
     * so the first press marks all and the next clears all. It is never read back from the
     * entries, so marks changed by hand between presses do not affect what the next press does.
     */
    private boolean isSelAll;

    /**
     * The arguments Bundle is empty and nothing in this class reads it.
     */
    public static FontManageFragment newInstance() {

        Bundle args = new Bundle();

        FontManageFragment fragment = new FontManageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_rv;
    }

    @Override
    public void initData() {
        // The adapter starts with no data; the list is only filled when refreshData's subscriber
        // runs.
        mAdapter = new OtherFileAdapter(getContext(), null);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(mAdapter);
        refreshData();
    }

    /**
     * Asks for confirmation, then deletes the file behind each entry whose choose flag is set and
     * reloads from disk. Unmarked entries are skipped, so confirming with nothing selected only
     * triggers a reload. Cancel does nothing, and select mode stays on either way.
     */
    private void deleteChooseFile() {
        DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), "删除所选文件", "删除后无法恢复，确定永久删除吗？",
                true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String text) {
                        if (mAdapter != null) {
                            List<OtherFileEntity> list = mAdapter.getData();
                            for (OtherFileEntity entity : list) {
                                if (!entity.isChoose()) {
                                    continue;
                                }
                                FileUtils.deleteFile(entity.getPath());
                            }

                        }
                        // Runs even when the adapter is null, and rereads the directory, so the
                        // list shows what the deletions actually removed.
                        refreshData();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Reads the font list on the schedulers that AsyncUtils.applySchedulers supplies, then in the
     * subscriber replaces the adapter data, shows the empty tip when the list is null or empty,
     * and rewrites the delete button caption with the current selected count. AutoDispose ties the
     * stream to ON_DESTROY, so a result arriving after that is dropped instead of touching views.
     * Errors are swallowed and the list keeps its previous contents.
     */
    private void refreshData() {
        // The emitted item is ignored; it only makes map run once so the scan happens inside the
        // chain.
        Observable.just("").map(new Function<String, List<OtherFileEntity>>() {
                    @Override
                    public List<OtherFileEntity> apply(String s) {
                        return FileUtils.listFontEntities();
                    }
                })
                .compose(AsyncUtils.<List<OtherFileEntity>>applySchedulers())
                .to(AutoDispose.<List<OtherFileEntity>>autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<List<OtherFileEntity>>() {
                    @Override
                    public void accept(List<OtherFileEntity> entityList) {
                        mAdapter.updateAll(entityList);
                        findViewById(R.id.tv_empty_tip).setVisibility(CollectionUtils.isEmpty(entityList) ? View.VISIBLE : View.GONE);
                        // Caption is the delete label followed by the count in parentheses, so two
                        // marked fonts give the label plus "(2)". Every place that changes the
                        // selection rebuilds it with this same expression.
                        tvDelAll.setText(getString(R.string.delete_all) + "(" + mAdapter.getSelectedCount() + ")");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {

                    }
                });


    }

    @Override
    public void initView(Bundle savedInstanceState) {
        rv = findViewById(R.id.rv);
        tvCancel = findViewById(R.id.tv_cancel);
        tvSelAll = findViewById(R.id.tv_select_all);
        tvDelAll = findViewById(R.id.tv_del_all);
        llButtons = findViewById(R.id.ll_buttons);
    }

    @Override
    public void initEvent() {
        // Leaves select mode, redraws all rows and hides the button bar; ChooseEvent(false) tells
        // other subscribers that select mode ended.
        tvCancel.setOnClickListener(v -> {
            mAdapter.setSelectMode(false);
            mAdapter.notifyDataSetChanged();
            llButtons.setVisibility(View.GONE);
            EventBus.getDefault().post(new ChooseEvent(false));
        });

        tvDelAll.setOnClickListener(v -> {
            deleteChooseFile();
        });

        // Only acts in select mode; outside it a press on this button does nothing.
        tvSelAll.setOnClickListener(v -> {
            if (mAdapter.getSelectMode()) {
                List<OtherFileEntity> list = mAdapter.getData();
                isSelAll = !isSelAll;
                for (OtherFileEntity entity : list) {
                    entity.setChoose(isSelAll);
                }
                mAdapter.notifyDataSetChanged();
                tvDelAll.setText(getString(R.string.delete_all) + "(" + mAdapter.getSelectedCount() + ")");
            }
        });

        mAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // In select mode a tap toggles that entry's mark; the bounds check skips positions
                // outside the current data, and only that row is redrawn.
                if (mAdapter.getSelectMode()) {
                    if (position >= 0 && position < mAdapter.getItemCount()) {
                        OtherFileEntity entity = mAdapter.getData().get(position);
                        entity.setChoose(!entity.isChoose());
                        mAdapter.notifyItemChanged(position);
                        tvDelAll.setText(getString(R.string.delete_all) + "(" + mAdapter.getSelectedCount() + ")");
                    }
                } else {
                    // Any failure here, for example a position outside the data, is caught and no
                    // menu appears.
                    try {
                        String name = mAdapter.getData().get(position).getName();
                        String path = mAdapter.getData().get(position).getPath();
                        // The order of this array fixes the meaning of which below: 0 use, 1
                        // share, 2 rename, 3 copy path, 4 delete.
                        String[] items = new String[]{getString(R.string.use), getString(R.string.share)
                                , getString(R.string.rename), getString(R.string.copy_path),
                                getString(R.string.delete_all)
                        };
                        getZzBaseAct().showListDialog(getString(R.string.choose_operate), false, true, items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    FontThemeUtils.applyCustomFontFile(new File(path), getZzBaseAct(), null);
                                } else if (which == 1) {
                                    try {
                                        // Failures while sharing are caught, logged and reported
                                        // with the share-failed toast.
                                        ShareUtils.shareFile(AppContextHolder.getContext(), getString(R.string.share), new File(path));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ToastHelper.showShortToast(getString(R.string.share_fail));
                                    }
                                } else if (which == 2) {
                                    // Splits the file into directory, base name and extension. For
                                    // example, "/x/fonts/a.ttf" gives "/x/fonts/", "a" and ".ttf".
                                    // Listed fonts always end in ".ttf" or ".otf" and carry an
                                    // absolute path, so both splits find their mark.
                                    String f = path.substring(0, path.lastIndexOf("/")) + File.separator;
                                    String n = name.substring(0, name.lastIndexOf("."));
                                    String s = name.substring(name.lastIndexOf("."));
                                    DialogUtils.showPlainEditDialog(getContext(), isNightMode(), getString(R.string.rename_title), n, true, new DialogUtils.TextInputListener() {
                                        @Override
                                        public void onConfirm(String text) {
                                            // An empty or null name is rejected before the
                                            // validity check runs.
                                            if (text == null || text.length() == 0) {
                                                ToastHelper.showShortToast(getString(R.string.need_input_name));
                                            } else {
                                                // 判断字符串是否有效
                                                if (!FileUtils.isValidFileName(text)) {
                                                    ToastHelper.showShortToast(getString(R.string.invalid_str));
                                                } else {
                                                    // a rebuilds the current path from its parts and b
                                                    // keeps the same directory and extension with the
                                                    // new base name, so renaming "a" to "serif" in
                                                    // "/x/fonts/a.ttf" gives "/x/fonts/serif.ttf".
                                                    String a = f + n + s;
                                                    String b = f + text + s;
                                                    try {
                                                        // If renameFile throws, the rest of this block is
                                                        // skipped: no success toast, no preference update
                                                        // and no reload.
                                                        FileUtils.renameFile(a,b);
                                                        ToastHelper.showShortToast(getString(R.string.rename_ok));
                                                        // Every occurrence of the old base name in the
                                                        // stored note-font value is replaced with the new
                                                        // one, so a value built on the old file name follows
                                                        // the rename; a null value is left unset.
                                                        String font = PreferenceUtils.getString("sp_key_of_note_font");
                                                        if (font != null) {
                                                            font = font.replace(n, text);
                                                            PreferenceUtils.putString("sp_key_of_note_font", font);
                                                        }
                                                        refreshData();
                                                    } catch (Exception e) {
                                                    }
                                                }
                                            }
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    }, null);
                                } else if (which == 3) {
                                    // Copies the full absolute path, not just the file name.
                                    ClipboardUtils.copyToClipboard("字体路径", path);
                                    ToastHelper.showShortToast(getString(R.string.copy_ok));
                                } else if (which == 4) {
                                    // Single-file delete: confirms with the file name in the
                                    // message, then deletes by path, shows a toast and reloads.
                                    DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), "删除字体文件", "确定删除 " + name + " 吗？", true, new DialogUtils.TextInputListener() {
                                        @Override
                                        public void onConfirm(String text) {
                                            FileUtils.deleteFile(path);
                                            ToastHelper.showShortToast(getString(R.string.operate_ok));
                                            refreshData();
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        });

        // Enters select mode and marks the pressed entry while keeping any earlier marks. It
        // returns true in every case so the press is consumed, even when the position is out of
        // range and nothing changes.
        mAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                if (position >= 0 && position < mAdapter.getItemCount()) {
                    mAdapter.setSelectMode(true);
                    OtherFileEntity entity = mAdapter.getData().get(position);
                    entity.setChoose(true);
                    mAdapter.notifyDataSetChanged();
                    llButtons.setVisibility(View.VISIBLE);
                    tvDelAll.setText(getString(R.string.delete_all) + "(" + mAdapter.getSelectedCount() + ")");
                    EventBus.getDefault().post(new ChooseEvent(true));
                }
                return true;
            }
        });
    }

    /**
     * Delivered on the main thread; leaves select mode and hides the button bar. The null check
     * covers an event that arrives before initData has made the adapter. Unlike the cancel button
     * it posts no ChooseEvent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackEvent(BackEvent event) {
        if (mAdapter != null) {
            mAdapter.setSelectMode(false);
            mAdapter.notifyDataSetChanged();
            llButtons.setVisibility(View.GONE);
        }
    }
}
