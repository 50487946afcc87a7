/*
 * Lists the text files and folders under a txt root, lets the user walk into folders through a
 * breadcrumb, run single-file actions from a menu, or enter a multi-select mode to delete the
 * selected items or import them as notes. The field relativePath is the shared listing root: the
 * breadcrumb listener and folder taps set it, and refreshData reads it to reload the adapter and
 * the count labels. Selection lives as flags on the adapter's entities; a long press turns select
 * mode on, while the cancel button and BackEvent turn it off. The import path reads each file's
 * text in an Rx stream, creates one note per text, then posts UpdateNoteListEvent. initView must
 * run first and initData before initEvent, because initEvent registers listeners on the adapter
 * that initData creates.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.annotation.SuppressLint;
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

import com.keqiang.breadcrumb.FolderItem;

import com.keqiang.breadcrumb.Breadcrumb;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.OtherFileEntity;
import me.zhouzhuo810.zznote.event.BackEvent;
import me.zhouzhuo810.zznote.event.ChooseEvent;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.adapter.OtherFileAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TxtManageFragment extends BaseFragment {
    private Breadcrumb mBreadcrumb;
    private RecyclerView rv;
    /**
     * Package-visible because FolderSelectCallback passes this adapter to FileMoveUtils.moveToDir.
     */
    OtherFileAdapter mAdapter;
    /**
     * Null until the user opens a folder; null is passed to FileUtils.listTxtFiles for the top
     * level.
     */
    private String relativePath;
    private TextView tvCancel;
    private TextView tvDelAll;
    private TextView tvImport;
    private LinearLayout llButtons;
    private TextView tvSelAll;
    /**
     * Last value the select-all button applied; each tap flips it and writes the new value onto
     * every row.
     */
    private boolean isSelAll;

    /**
     * The arguments bundle is empty; nothing in this fragment reads it back.
     */
    public static TxtManageFragment newInstance() {
        Bundle args = new Bundle();
        TxtManageFragment fragment = new TxtManageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_txt_manage;
    }

    @SuppressLint("CheckResult")
    private void refreshData() {
        // The dummy "" item only starts the stream, so that the listing runs inside map on the
        // schedulers from AsyncUtils.applySchedulers. AutoDispose ends the subscription at
        // ON_DESTROY, so the callback cannot touch views after that. Any error is swallowed, and
        // the list keeps its previous contents.
        Observable.just("")
                .map(s -> FileUtils.listTxtFiles(relativePath))
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(TxtManageFragment.this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(files -> {
                    mAdapter.updateAll(files);
                    // The empty-state layout is shown only when the new listing is empty, and is
                    // hidden otherwise.
                    findViewById(R.id.ll_no_data).setVisibility(CollectionUtils.isEmpty(files) ? View.VISIBLE : View.GONE);
                    // The count is recomputed from the adapter after each reload. For example,
                    // with two rows chosen the button reads the delete label followed by "(2)".
                    // The same pattern repeats wherever the selection changes.
                    tvDelAll.setText(getString(R.string.delete_label) + "(" + mAdapter.countSelected(true) + ")");

                    tvImport.setText(getString(R.string.import_label) + "(" + mAdapter.countSelected(true) + ")");
                }, throwable -> {
                });
    }

    /**
     * Seeds the breadcrumb with the txt root named "txt", then builds an adapter with no data and
     * loads it through refreshData. relativePath is still null here, which lists the top level.
     */
    @Override
    public void initData() {
        //noinspection ConstantConditions
        mBreadcrumb.addFolder(new FolderItem(FileUtils.getTxtDir(), "txt"));
        mAdapter = new OtherFileAdapter(getContext(), null);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(mAdapter);
        refreshData();
    }

    @Override
    public void initEvent() {
        // Runs whenever the breadcrumb's current folder changes. It hides the bar when it has no
        // child views, and adopts the crumb's path as the new listing root before reloading.
        mBreadcrumb.setFolderChangeListener(bre -> {
            if (mBreadcrumb.getChildCount() > 0) {
                mBreadcrumb.setVisibility(View.VISIBLE);
            } else {
                mBreadcrumb.setVisibility(View.GONE);
            }
            relativePath = bre.getPath();
            refreshData();
        });

        // Leaves select mode and hides the action buttons. Posting ChooseEvent(false) tells other
        // EventBus subscribers that selection has ended.
        tvCancel.setOnClickListener(view -> {
            mAdapter.setSelectMode(false);
            mAdapter.notifyDataSetChanged();
            llButtons.setVisibility(View.GONE);
            EventBus.getDefault().post(new ChooseEvent(false));
        });

        tvDelAll.setOnClickListener(view -> deleteChooseFile());

        // Import branches on what is selected. Nothing selected gives a toast. Only folders opens
        // the top-level folder dialog handled by FolderSelectCallback. Only files goes through the
        // chooser to ImportDirCallback and then importToDir. A mix of files and folders is
        // rejected.
        tvImport.setOnClickListener(view -> {
            if (mAdapter.countSelected(true) == 0) {
                ToastHelper.showShortToast(getString(R.string.please_choose_file));
                return;
            }

            boolean hasSelDir = mAdapter.hasSelectedDir();
            if (hasSelDir) {
                boolean onlyDirSelected = mAdapter.isOnlyDirSelected();
                if (onlyDirSelected) {
                    // The depth limits come from the deepest selected folder. For example, a
                    // maxDepth of 2 gives canGotoFolder true and canGotoSubFolder false. A
                    // maxDepth of 3 or more makes both flags false.
                    int maxDepth = mAdapter.getMaxSelectedDepth(false);
                    boolean canGotoFolder = maxDepth < 3;
                    boolean canGotoSubFolder = maxDepth < 2;
                    NoteDirUtils.showImportDirDialog(getZzBaseAct(), true, canGotoFolder, canGotoSubFolder, new FolderSelectCallback(this));
                } else {
                    //不能同时选中文件和文件夹
                    ToastHelper.showShortToast("不能同时选中文件和文件夹");
                }

            } else {
                NoteDirUtils.loadChooseDirsAndShow(getZzBaseAct(), getString(R.string.import_to_folder), new ImportDirCallback(this));
            }
        });

        // Acts only in select mode; outside it the tap does nothing.
        tvSelAll.setOnClickListener(view -> {
            if (mAdapter.getSelectMode()) {
                List<OtherFileEntity> list = mAdapter.getData();
                isSelAll = !isSelAll;
                for (OtherFileEntity entity : list) {
                    entity.setChoose(isSelAll);
                }
                mAdapter.notifyDataSetChanged();
                tvDelAll.setText(getString(R.string.delete_label) + "(" + mAdapter.countSelected(true) + ")");

                tvImport.setText(getString(R.string.import_label) + "(" + mAdapter.countSelected(true) + ")");

            }
        });

        mAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // In select mode a tap toggles that row's chosen flag. The bounds check skips
                // positions outside the current data.
                if (mAdapter.getSelectMode()) {
                    if (position >= 0 && position < mAdapter.getItemCount()) {
                        OtherFileEntity entity = mAdapter.getData().get(position);
                        entity.setChoose(!entity.isChoose());
                        mAdapter.notifyItemChanged(position);

                        tvDelAll.setText(getString(R.string.delete_label) + "(" + mAdapter.countSelected(true) + ")");

                        tvImport.setText(getString(R.string.import_label) + "(" + mAdapter.countSelected(true) + ")");
                    }
                } else {
                    // Outside select mode, a folder row is opened and a file row gets the action
                    // menu.
                    boolean isDir = mAdapter.getData().get(position).isDir();
                    String path = mAdapter.getData().get(position).getPath();
                    String name = mAdapter.getData().get(position).getName();
                    if (isDir) {
                        mBreadcrumb.addFolder(new FolderItem(path, name));

                        // The tapped folder's path becomes the listing root that refreshData
                        // reads.
                        relativePath = path;
                        if (mBreadcrumb.getChildCount() > 0) {
                            mBreadcrumb.setVisibility(View.VISIBLE);
                        } else {
                            mBreadcrumb.setVisibility(View.GONE);
                        }
                        refreshData();
                    } else {
                        try {
                            // filePath is fixed when the menu opens. Options 0, 1, 3 and 4 instead
                            // look the row up again by position when they are chosen.
                            final String filePath = mAdapter.getData().get(position).getPath();
                            getZzBaseAct().showListDialog(getString(R.string.choose_operation), false, true, ResourceUtils.getStringArray(R.array.txt_file_options), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The value of which is an index into
                                    // R.array.txt_file_options, so the case numbers must follow
                                    // that array's order.
                                    switch (which) {
                                        case 0:
                                            String path1 = mAdapter.getData().get(position).getPath();
                                            String name1 = mAdapter.getData().get(position).getName();

                                            startPreview(name1, path1);
                                            break;
                                        case 1:
                                            try {
                                                String path = mAdapter.getData().get(position).getPath();
                                                MediaUtils.openFileWithChooser(getContext(), "text/*", path);
                                            } catch (Exception e) {
                                            }
                                            break;
                                        case 2:
                                            try {
                                                // Shares the file captured when the menu opened. On
                                                // failure it logs the error and shows a toast.
                                                ShareUtils.shareFile(AppContextHolder.getContext(), getString(R.string.share_file), new File(filePath));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ToastHelper.showShortToast(getString(R.string.share_failed_2));
                                            }
                                            break;
                                        case 3:
                                            String name = mAdapter.getData().get(position).getName();
                                            // Strips everything from the last dot onward, so
                                            // "notes.v2.txt" yields "notes.v2". That base name is
                                            // used to prefill the rename dialog.
                                            String baseName = name.substring(0, name.lastIndexOf("."));
                                            DialogUtils.showPlainEditDialog(getContext(), isNightMode(), getString(R.string.file_rename), baseName, true, new DialogUtils.TextInputListener() {
                                                @Override
                                                public void onConfirm(String text) {
                                                    // An empty or null name is refused with a toast, and
                                                    // no rename is attempted.
                                                    if (text == null || text.length() == 0) {
                                                        ToastHelper.showShortToast(getString(R.string.file_name_empty));
                                                        return;
                                                    }
                                                    if (!FileUtils.isValidFileName(text)) {
                                                        ToastHelper.showShortToast(getString(R.string.file_name_invalid));
                                                        return;
                                                    }

                                                    // Both paths are built on the folder holding the
                                                    // file and a ".txt" suffix, whatever the original
                                                    // extension.
                                                    String dir = new File(filePath).getParent() + File.separator;

                                                    // For example, a filePath of "/x/a.txt" with the
                                                    // input "b" gives an oldPath of "/x/a.txt" and a
                                                    // newPath of "/x/b.txt".
                                                    String oldPath = dir + baseName + ".txt";
                                                    String newPath = dir + text + ".txt";

                                                    // If renaming throws, the error is swallowed: no
                                                    // success toast is shown and the list is not
                                                    // reloaded.
                                                    try {
                                                        FileUtils.renameFile(oldPath, newPath);
                                                        ToastHelper.showShortToast(getString(R.string.rename_done));
                                                        refreshData();
                                                    } catch (Exception e) {
                                                    }


                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            }, null);
                                            break;
                                        case 4:
                                            // Imports just this one file. The user first picks a
                                            // note folder, then confirms a dialog naming the file
                                            // and that folder, and only then does
                                            // importFileWithPaths run with a one-element list.
                                            NoteDirUtils.showChooseDirDialog(getZzBaseAct(), new NoteDirUtils.OnChooseDirListener() {
                                                @Override
                                                public void onDirSelected(long dirId, String dirName, String dirPath) {
                                                    try {
                                                        String p = mAdapter.getData().get(position).getPath();
                                                        String n = mAdapter.getData().get(position).getName();

                                                        List<String> list = new ArrayList<>();
                                                        list.add(p);
                                                        DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), "导入到便签",
                                                                "确定导入 [" + n + "] 到 [" + dirName + "] 吗？", true, new DialogUtils.TextInputListener() {
                                                                    @Override
                                                                    public void onConfirm(String text) {
                                                                        importFileWithPaths(dirId, list);
                                                                    }

                                                                    @Override
                                                                    public void onCancel() {

                                                                    }
                                                                });

                                                    } catch (Exception e) {
                                                    }


                                                }
                                            });
                                            break;
                                        case 5:
                                            // Copies the full path captured when the menu opened.
                                            ClipboardUtils.copyToClipboard("txt路径", filePath);
                                            ToastHelper.showShortToast(getString(R.string.has_copied));
                                            break;
                                        case 6:
                                            // Deletes right away, with no confirmation step, and
                                            // then reloads the list.
                                            FileUtils.deleteFile(filePath);
                                            ToastHelper.showShortToast(getString(R.string.file_deleted));
                                            refreshData();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
        // A long press turns select mode on and marks the pressed row. It shows the action
        // buttons, refreshes both counts, and posts ChooseEvent(true). The method returns true in
        // every case.
        mAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                if (position >= 0 && position < mAdapter.getItemCount()) {
                    mAdapter.setSelectMode(true);
                    mAdapter.getData().get(position).setChoose(true);
                    mAdapter.notifyDataSetChanged();
                    llButtons.setVisibility(View.VISIBLE);
                    tvDelAll.setText(getString(R.string.delete_label) + "(" + mAdapter.countSelected(true) + ")");

                    tvImport.setText(getString(R.string.import_label) + "(" + mAdapter.countSelected(true) + ")");


                    EventBus.getDefault().post(new ChooseEvent(true));
                }
                return true;
            }
        });
    }

    /**
     * Binds every view field. initData and initEvent dereference these fields, so this must run
     * before both.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        rv = findViewById(R.id.rv);
        mBreadcrumb = findViewById(R.id.breadcrumb);
        tvCancel = findViewById(R.id.tv_cancel);
        tvSelAll = findViewById(R.id.tv_sel_all);
        tvImport = findViewById(R.id.tv_import);
        tvDelAll = findViewById(R.id.tv_del_all);
        llButtons = findViewById(R.id.ll_buttons);
    }

    /**
     * After the user confirms permanent deletion, every chosen row is passed to
     * FileUtils.deleteFile, folders included. The list is then reloaded. Select mode is left on.
     */
    private void deleteChooseFile() {
        DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), "删除所选文件", "删除后无法恢复，确定永久删除吗？", true, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String text) {
                if (mAdapter != null) {
                    List<OtherFileEntity> list = mAdapter.getData();
                    for (OtherFileEntity entity : list) {
                        if (entity.isChoose()) {
                            FileUtils.deleteFile(entity.getPath());
                        }
                    }
                }
                refreshData();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * A progress dialog covers the whole import. The map step reads every path before any note is
     * created; if a read throws, the error handler runs and no notes are made.
     */
    private void importFileWithPaths(final long dirId, final List<String> list) {
        showDialog();
        Observable.just(list)
                .map(new Function<List<String>, List<String>>() {
                    @Override
                    public List<String> apply(List<String> txtPaths) throws Exception {
                        List<String> result = new ArrayList<>();
                        for (String txtPath : txtPaths) {
                            File f = new File(txtPath);
                            // Missing files and files with empty text are skipped. For example,
                            // three paths where one file is missing and one is empty produce a
                            // single note.
                            if (f.exists()) {
                                String content = FileUtils.readTextFile(f);
                                if (!MagpieStrings.isEmpty(content)) {
                                    result.add(content);
                                }
                            }
                        }
                        return result;
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(TxtManageFragment.this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<List<String>>() {
                    @Override
                    public void accept(List<String> content) {

                        for (String c : content) {
                            // Each text becomes a note in folder dirId, created on the activity's
                            // Realm.
                            NoteRepository.createNote(getZzBaseAct().getRealm(), dirId, c, false);
                        }

                        refreshData();
                        closeDialog();
                        ToastHelper.showShortToast("导入完成～");
                        // Reloads this list, closes the progress dialog, and shows a completion
                        // toast. UpdateNoteListEvent then lets note-list subscribers refresh.
                        EventBus.getDefault().post(new UpdateNoteListEvent());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        closeDialog();
                        // On failure it closes the progress dialog and shows the error's text in a
                        // toast.
                        ToastHelper.showShortToast("导入失败：" + throwable.toString());
                    }
                });
    }

    /**
     * Delivered on the main thread. It leaves select mode and hides the buttons. The null check
     * covers an event that arrives before initData has created the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackEvent(BackEvent event) {
        if (mAdapter != null) {
            mAdapter.setSelectMode(false);
            mAdapter.notifyDataSetChanged();
            llButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the whole file in the map step, then shows its text in a hint dialog titled with the
     * file name. A read error closes the progress dialog and shows a toast with the error's text.
     */
    @SuppressLint("CheckResult")
    private void startPreview(final String title, String path) {
        showDialog();
        Observable.just(path)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String p) throws Exception {
                        return FileUtils.readTextFile(new File(p));
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String content) {
                        closeDialog();
                        getZzBaseAct().showHintDialog(title, content, true, true, null);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        closeDialog();
                        ToastHelper.showShortToast("预览失败：" + throwable.toString());
                    }
                });
    }

    /**
     * Called by ImportDirCallback with the picked folder's name, which is shown in the
     * confirmation text. On confirm, only rows that are chosen and are not folders are collected,
     * and importFileWithPaths runs with them.
     */
    final void importToDir(final long dirId, String dirPath) {
        DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), "导入所选文件", "逐个导入所选TXT文件到 [" + dirPath + "] ", true, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String text) {
                if (mAdapter != null) {
                    List<OtherFileEntity> list = mAdapter.getData();
                    List<String> txtPaths = new ArrayList<>();
                    for (OtherFileEntity entity : list) {
                        if (entity.isChoose() && !entity.isDir()) {
                            txtPaths.add(entity.getPath());
                        }
                    }
                    importFileWithPaths(dirId, txtPaths);
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }
}
