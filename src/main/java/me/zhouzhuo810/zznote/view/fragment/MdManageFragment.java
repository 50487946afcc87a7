/*
 * Shows the markdown files and folders under one folder, with a breadcrumb to move back up, and
 * turns them into notes, moves them, or edits them on disk. A tap opens a folder or shows a
 * per-file menu (preview, open, share, rename, import, copy path, delete), and a long press enters
 * select mode for bulk delete and import. Reading and listing run inside RxJava chains passed
 * through AsyncUtils.applySchedulers and bound by AutoDispose to ON_DESTROY, with the results
 * applied in the subscribers. The shared state is relativePath, which picks the folder that
 * refreshData lists, and the adapter's select mode and per-entry choose flags. initView must run
 * before initData, because initData uses the breadcrumb and list views. initData must run before
 * initEvent, which attaches listeners to the adapter that initData creates.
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

import com.keqiang.breadcrumb.FolderItem;

import com.keqiang.breadcrumb.Breadcrumb;

import io.reactivex.rxjava3.core.Observable;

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
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.adapter.OtherFileAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MdManageFragment extends BaseFragment {

    /**
     * Flag for the select-all button, flipped on each press in select mode. It is assigned nowhere
     * else, so it keeps its value across cancel, back and reloads.
     */
    private boolean isSelAll;
    /**
     * Package-visible so FolderChoiceCallback can pass it to FileMoveUtils.moveToDir. It stays
     * null until initData runs, which is why the confirm handlers and onBackEvent check it.
     */
    OtherFileAdapter mAdapter;
    private RecyclerView rv;
    private TextView tvCancel;
    private TextView tvSelAll;
    private TextView tvImport;
    private TextView tvDelAll;
    private LinearLayout llButtons;
    /**
     * Folder trail starting at the markdown root added in initData. Choosing an entry in it sets
     * relativePath and reloads the list.
     */
    private Breadcrumb mBreadcrumb;
    /**
     * Null until a breadcrumb or folder item is chosen; refreshData passes it straight to
     * FileUtils.listMarkdownFiles.
     */
    private String relativePath;


    /**
     * After confirmation, every chosen entry is passed to FileUtils.deleteFile by path, whether or
     * not it is a folder, and the list is then reloaded. The text passed to onConfirm is not used.
     */
    private void deleteChooseFile() {

        DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), "删除所选文件", "删除后无法恢复，确定永久删除吗？", true, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String text) {
                if (mAdapter != null) {
                    for (OtherFileEntity entity : mAdapter.getData()) {
                        if (entity.isChoose()) {
                            FileUtils.deleteFile(entity.getPath());
                        }
                    }
                }
                // Reloading from disk drops the deleted entries and recomputes the counts in the
                // button labels.
                refreshData();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Reached through ImportChoiceCallback once a target note folder has been picked. On
     * confirmation it collects the chosen entries that are not folders and imports them into
     * dirId; for example, two chosen .md files plus one chosen folder give two paths.
     */
    final void importChooseFile(long dirId, String dirName) {
        DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), "导入所选文件", "逐个导入所选MD文件到 [" + dirName + "] ", true, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String text) {
                // With no adapter there is nothing to collect, so the confirm does nothing.
                if (mAdapter == null) return;
                List<OtherFileEntity> entities = mAdapter.getData();
                List<String> paths = new ArrayList<>();
                for (OtherFileEntity entity : entities) {
                    if (entity.isChoose() && !entity.isDir()) {
                        paths.add(entity.getPath());
                    }
                }
                importFileWithPaths(dirId, paths);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * The map step reads each path and keeps only texts from files that exist and are not empty.
     * The subscriber then creates one note per kept text in dirId through the activity's Realm,
     * reloads the list, and posts UpdateNoteListEvent so other note lists refresh. For three paths
     * where one file is missing and one is empty, exactly one note is created.
     */
    private void importFileWithPaths(long dirId, List<String> paths) {
        // The loading dialog opened here is closed in both the success branch and the error
        // branch.
        showDialog();
        Observable.just(paths).map(strings -> {
            List<String> importContents = new ArrayList<>();
            for (String str : strings) {
                File file = new File(str);
                // A missing file is skipped on its own instead of failing the whole import.
                if (file.exists()) {
                    String text = FileUtils.readTextFile(file);
                    if (!MagpieStrings.isEmpty(text)) {
                        importContents.add(text);
                    }
                }
            }
            return importContents;
        }).compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(strings -> {
                    for (String str : strings) {
                        // Each kept text becomes its own note, in the same order the paths were
                        // collected.
                        NoteRepository.createNote(getZzBaseAct().getRealm(), dirId, str, true);
                    }
                    refreshData();
                    closeDialog();
                    ToastHelper.showShortToast("导入完成～");
                    EventBus.getDefault().post(new UpdateNoteListEvent());
                }, throwable -> {
                    closeDialog();
                    // A failure while reading ends here: the dialog closes and the exception text
                    // is shown, and no notes are created.
                    ToastHelper.showShortToast("导入失败：" + throwable.toString());
                });
    }

    /**
     * Attaches an empty arguments bundle; nothing in this class reads arguments back.
     */
    public static MdManageFragment newInstance() {
        Bundle args = new Bundle();

        MdManageFragment fragment = new MdManageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Lists the entries under relativePath, replaces the adapter's data, shows the empty view when
     * the list is empty, and rewrites the delete and import labels with the selected count. Every
     * action that changes the current folder or the files on disk ends by calling it. The error
     * handler is empty, so a failed listing leaves the previous list on screen.
     */
    private void refreshData() {

        // The seed value is ignored. The map step reads the relativePath field at the moment it
        // runs, which is null on the first load.
        Observable.just("").map(s -> FileUtils.listMarkdownFiles(relativePath))
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MdManageFragment.this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(list -> {
                    // The counts below are read after updateAll, so they reflect the choose flags
                    // of the new entries.
                    mAdapter.updateAll(list);
                    findViewById(R.id.tv_empty).setVisibility(CollectionUtils.isEmpty(list) ? View.VISIBLE : View.GONE);

                    // Each label is the string resource followed by the count in parentheses; with
                    // three chosen entries, for example, it ends in (3). The same pattern is
                    // repeated in every handler that changes the selection.
                    tvDelAll.setText(getString(R.string.delete) + "(" + mAdapter.countSelected(true) + ")");
                    tvImport.setText(getString(R.string.import_txt) + "(" + mAdapter.countSelected(true) + ")");
                }, throwable -> {
                });
    }

    /**
     * Reads the whole file as text in the map step, then shows it in the activity's hint dialog
     * under the given title. On failure it closes the loading dialog and shows the exception text.
     */
    private void startPreview(final String title, final String filePath) {
        showDialog();
        Observable.just(filePath)
                .map(s -> FileUtils.readTextFile(new File(filePath)))
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MdManageFragment.this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(content -> {
                    closeDialog();
                    getZzBaseAct().showHintDialog(title, content, true, true, null);
                }, throwable -> {
                    closeDialog();
                    ToastHelper.showShortToast("预览失败：" + throwable.toString());
                });
    }

    @Override
    public void initData() {
        // The breadcrumb root is the markdown folder, but relativePath is not set here, so the
        // first listing receives null rather than this path.
        mBreadcrumb.addFolder(new FolderItem(FileUtils.getMarkdownDir(), "markdown"));
        // The adapter starts with no data; the refreshData call below fills it.
        mAdapter = new OtherFileAdapter(getContext(), null);

        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(mAdapter);

        refreshData();
    }

    @Override
    public void initEvent() {
        // Runs when the breadcrumb's current folder changes. The chosen item's path becomes
        // relativePath, and the list is reloaded for that folder.
        mBreadcrumb.setFolderChangeListener(item -> {
            // The breadcrumb stays visible while it has child views and is hidden when it has
            // none.
            if (mBreadcrumb.getChildCount() > 0) {
                mBreadcrumb.setVisibility(View.VISIBLE);
            } else {
                mBreadcrumb.setVisibility(View.GONE);
            }

            relativePath = item.getPath();

            refreshData();
        });

        // Leaves select mode, hides the action bar, and posts ChooseEvent(false) so subscribers
        // elsewhere know that selection has ended.
        tvCancel.setOnClickListener(v -> {
            mAdapter.setSelectMode(false);
            mAdapter.notifyDataSetChanged();
            llButtons.setVisibility(View.GONE);
            EventBus.getDefault().post(new ChooseEvent(false));
        });

        tvDelAll.setOnClickListener(v -> deleteChooseFile());

        // Acts only in select mode. isSelAll flips and every listed entry is set to it, so a press
        // selects all or clears all no matter which items were chosen by hand.
        tvSelAll.setOnClickListener(v -> {
            if (mAdapter.getSelectMode()) {
                List<OtherFileEntity> entities = mAdapter.getData();
                isSelAll = !isSelAll;
                for (OtherFileEntity entity : entities) {
                    entity.setChoose(isSelAll);
                }
                mAdapter.notifyDataSetChanged();

                tvDelAll.setText(getString(R.string.delete) + "(" + mAdapter.countSelected(true) + ")");
                tvImport.setText(getString(R.string.import_txt) + "(" + mAdapter.countSelected(true) + ")");
            }
        });

        // In select mode a tap toggles the entry. Otherwise a tap opens a folder or shows the
        // operation menu for a file.
        mAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (mAdapter.getSelectMode()) {
                    if (position >= 0 && position < mAdapter.getItemCount()) {
                        OtherFileEntity entity = mAdapter.getData().get(position);
                        entity.setChoose(!entity.isChoose());
                        mAdapter.notifyItemChanged(position);

                        tvDelAll.setText(getString(R.string.delete) + "(" + mAdapter.countSelected(true) + ")");
                        tvImport.setText(getString(R.string.import_txt) + "(" + mAdapter.countSelected(true) + ")");
                    }
                    // Returning here stops a tap in select mode from also opening a folder or
                    // showing the menu.
                    return;
                }
                boolean isDir = mAdapter.getData().get(position).isDir();
                String path = mAdapter.getData().get(position).getPath();
                String name = mAdapter.getData().get(position).getName();

                if (isDir) {
                    // The tapped folder's path is pushed so the breadcrumb can navigate back to it.
                    mBreadcrumb.addFolder(new FolderItem(path, name));
                    if (mBreadcrumb.getChildCount() > 0) {
                        mBreadcrumb.setVisibility(View.VISIBLE);
                    } else {
                        mBreadcrumb.setVisibility(View.GONE);
                    }
                    // relativePath is set before refreshData so that the reload lists the folder
                    // that was tapped.
                    relativePath = path;
                    refreshData();
                } else {
                    try {
                        // filePath is captured when the menu opens and is used by share, rename,
                        // copy path and delete. Preview, open and import read the entry at the
                        // same position again when they are chosen.
                        String filePath = mAdapter.getData().get(position).getPath();
                        getZzBaseAct().showListDialog(getString(R.string.operation), false, true, ResourceUtils.getStringArray(R.array.array_operation2), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into R.array.array_operation2. Cases 0 to 6
                                // run preview, open with chooser, share, rename, import as note,
                                // copy path and delete.
                                switch (which) {
                                    case 0:
                                        String path = mAdapter.getData().get(position).getPath();
                                        String title = mAdapter.getData().get(position).getName();
                                        startPreview(title, path);
                                        break;
                                    case 1:
                                        try {
                                            String path1 = mAdapter.getData().get(position).getPath();
                                            // Opens the file through a chooser with a markdown
                                            // MIME type. Any exception is ignored without a
                                            // message.
                                            MediaUtils.openFileWithChooser(getContext(), "text/x-markdown", path1);
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case 2:
                                        try {
                                            // A share failure is printed and reported with a
                                            // toast.
                                            ShareUtils.shareFile(AppContextHolder.getContext(), getString(R.string.app_name), new File(filePath));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ToastHelper.showShortToast(getString(R.string.open_browser_fail));
                                        }
                                        break;
                                    case 3:  //重命名
                                        String name = mAdapter.getData().get(position).getName();
                                        // Only the text after the last dot is cut; for example,
                                        // notes.v2.md is edited as notes.v2.
                                        String simpleName = name.substring(0, name.lastIndexOf("."));
                                        DialogUtils.showPlainEditDialog(getContext(), isNightMode(), "文件名(不用带.md)", simpleName, true, new DialogUtils.TextInputListener() {
                                            @Override
                                            public void onConfirm(String text) {
                                                // Empty input, or a name rejected by
                                                // FileUtils.isValidFileName, stops with a toast and
                                                // leaves the file untouched.
                                                if (text == null || text.length() == 0) {
                                                    ToastHelper.showShortToast(getString(R.string.folder_name_can_not_be_empty));
                                                    return;
                                                }
                                                if (!FileUtils.isValidFileName(text)) {
                                                    ToastHelper.showShortToast(getString(R.string.folder_name_is_not_valid));
                                                    return;
                                                }
                                                // The new path is built in the file's own folder
                                                // with a .md extension.
                                                String root = new File(filePath).getParent() + File.separator;
                                                String oldName = filePath;
                                                // For example, renaming /a/b/old.md to new gives
                                                // /a/b/new.md. Because .md is always appended,
                                                // typing new.md gives new.md.md.
                                                String newName = root + text + ".md";
                                                try {
                                                    // If renameFile throws, the success toast and the
                                                    // reload are skipped.
                                                    FileUtils.renameFile(oldName, newName);
                                                    ToastHelper.showShortToast(getString(R.string.rename_success));
                                                    refreshData();
                                                } catch (Exception e) {
                                                }
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        }, null);
                                        break;
                                    case 4:  //转为普通笔记
                                        // A note folder is picked first, then a confirmation
                                        // dialog is shown before this single file is imported
                                        // through importFileWithPaths.
                                        NoteDirUtils.loadChooseDirsAndShow(getZzBaseAct(), getString(R.string.import_txt_info), new NoteDirUtils.OnChooseDirListener() {
                                            @Override
                                            public void onDirSelected(long dirId, String dirName, String dirPath) {
                                                try {
                                                    // Path and name are read when the folder is chosen,
                                                    // from whatever entry sits at this position at that
                                                    // moment.
                                                    String path = mAdapter.getData().get(position).getPath();
                                                    String name = mAdapter.getData().get(position).getName();
                                                    List<String> paths = new ArrayList<>();
                                                    paths.add(path);
                                                    DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), "导入到便签", "确定导入 [" + name + "] 到 [" + dirName + "] 吗？", true, new DialogUtils.TextInputListener() {
                                                        @Override
                                                        public void onConfirm(String text) {
                                                            importFileWithPaths(dirId, paths);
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
                                    case 5:  //复制路径
                                        ClipboardUtils.copyToClipboard("txt路径", filePath);
                                        ToastHelper.showShortToast(getString(R.string.copy_txt_path_success));
                                        break;
                                    case 6:  //删除
                                        // Deletes at once with no confirmation, unlike the
                                        // multi-select delete.
                                        FileUtils.deleteFile(filePath);
                                        ToastHelper.showShortToast(getString(R.string.delete_file_success));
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
        });

        // Needs at least one selected entry. A selection made only of folders opens the
        // import-folder dialog with FolderChoiceCallback, which moves them. A mix of files and
        // folders is refused. Files alone go to the folder chooser and then to importChooseFile.
        tvImport.setOnClickListener(v -> {

            int count = mAdapter.countSelected(true);
            if (count == 0) {
                ToastHelper.showShortToast(getString(R.string.import_at_lest_one));
                return;
            }

            boolean dirSelected = mAdapter.hasSelectedDir();
            if (dirSelected) {  //如果选中文件夹了,就只能导入文件夹
                if (mAdapter.isOnlyDirSelected()) {
                    // The two flags come from the deepest selected level: level 1 passes true and
                    // true, level 2 passes true and false, and level 3 or more passes false and
                    // false.
                    int level = mAdapter.getMaxSelectedDepth(true);
                    NoteDirUtils.showImportDirDialog(getZzBaseAct(), true, level < 3, level < 2, new FolderChoiceCallback(this));
                } else {  //不能同时包含文件夹和文件
                    ToastHelper.showShortToast("不能同时选中文件和文件夹");
                }

            } else { //选中的只能是文件
                // Inside the lambda, this is the fragment itself; both callbacks need it to reach
                // its adapter or importChooseFile.
                NoteDirUtils.showChooseDirDialog(getZzBaseAct(), new ImportChoiceCallback(this));
            }

        });

        // Enters select mode with the pressed entry chosen, shows the action bar, updates the
        // counts, and posts ChooseEvent(true). It returns true even when the position is out of
        // range.
        mAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                if (position >= 0 && position < mAdapter.getItemCount()) {
                    mAdapter.setSelectMode(true);
                    OtherFileEntity entity = mAdapter.getData().get(position);
                    entity.setChoose(true);
                    mAdapter.notifyDataSetChanged();
                    llButtons.setVisibility(View.VISIBLE);
                    tvDelAll.setText(getString(R.string.delete) + "(" + mAdapter.countSelected(true) + ")");
                    tvImport.setText(getString(R.string.import_txt) + "(" + mAdapter.countSelected(true) + ")");
                    EventBus.getDefault().post(new ChooseEvent(true));
                }
                return true;
            }
        });
    }

    /**
     * Binds the views that initData and initEvent rely on, so it must run before both.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        mBreadcrumb = findViewById(R.id.bcb_folder);
        rv = findViewById(R.id.rv);
        tvCancel = findViewById(R.id.tv_cancel);
        tvSelAll = findViewById(R.id.tv_select_all);
        tvImport = findViewById(R.id.tv_import_note);
        tvDelAll = findViewById(R.id.tv_delete_note);
        llButtons = findViewById(R.id.ll_buttons);
    }

    /**
     * Called on the main thread when a BackEvent is posted. It leaves select mode the same way the
     * cancel button does, but does not post ChooseEvent.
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
     * Supplies the layout that holds every id bound in initView.
     */
    @Override
    public int getLayoutId() {
        return R.layout.fragment_note_other_manage;
    }
}
