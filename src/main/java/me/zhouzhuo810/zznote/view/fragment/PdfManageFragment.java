/*
 * Lists the PDF files returned by FileUtils.listPdfFiles in a RecyclerView and lets the user open,
 * share, rename, copy the path of, delete or print each one. initView binds the views, initData
 * builds the adapter and starts the first load, and initEvent wires the listeners; initEvent
 * dereferences mAdapter and the bound views, so it relies on the other two having run first. Each
 * list reload goes through refreshData, whose subscription is disposed on ON_DESTROY. A long press
 * enters a multi-select mode that shows the button bar and posts ChooseEvent(true); the cancel
 * button or a BackEvent leaves it. In that mode the choose flag on each OtherFileEntity is the
 * selection state that batch deletion reads.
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
import me.zhouzhuo810.zznote.event.PrintPdfEvent;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.adapter.OtherFileAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 管理PDF文件
 */
public class PdfManageFragment extends BaseFragment {


    //选择全部
    private boolean isSelAll;
    private RecyclerView rv;
    private TextView tvCancel;
    private TextView tvDelAll;
    private TextView tvSelAll;
    /**
     * Button bar holding cancel, select-all and delete; visible only while the adapter is in
     * select mode.
     */
    private LinearLayout llButtons;

    /**
     * Holds the current file list; its entities' choose flags are also the multi-select state.
     */
    private OtherFileAdapter mAdapter;

    /**
     * 批量删除选择的文件
     */
    private void deleteChooseFile() {
        // Asks for confirmation, then deletes every entity whose choose flag is set and reloads
        // the list from disk so deleted files disappear.
        DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), "删除所选文件", "删除后无法恢复，确定永久删除吗？",  true,
                new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String text) {
                        if (mAdapter != null) {
                            List<OtherFileEntity> otherFileEntities = mAdapter.getData();
                            for (OtherFileEntity entity : otherFileEntities) {
                                if (entity.isChoose()) {
                                    FileUtils.deleteFile(entity.getPath());
                                }
                            }
                        }
                        refreshData();
                    }

                    @Override
                    public void onCancel() {
                        //ignored
                    }
                });
    }

    /**
     * Creates the fragment with an empty argument Bundle; no arguments are read back anywhere in
     * this class.
     */
    public static PdfManageFragment newInstance() {

        Bundle args = new Bundle();

        PdfManageFragment fragment = new PdfManageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_manage_pdf;
    }

    private void refreshData() {
        // The empty string only triggers a single emission; map discards it and scans for PDFs,
        // and the result is delivered to the subscriber after AsyncUtils.applySchedulers.
        Observable.just("")
                .map(new Function<String, List<OtherFileEntity>>() {
                    @Override
                    public List<OtherFileEntity> apply(String s) {
                        List<OtherFileEntity> filesInFileName = FileUtils.listPdfFiles();
                        return filesInFileName;
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<List<OtherFileEntity>>() {
                    @Override
                    public void accept(List<OtherFileEntity> otherFileEntities) {
                        // updateAll replaces the whole data set; the placeholder view shows when
                        // the scan returns null or an empty list.
                        mAdapter.updateAll(otherFileEntities);
                        findViewById(R.id.tv_placeholder).setVisibility(CollectionUtils.isEmpty(otherFileEntities) ? View.VISIBLE : View.GONE);
                        // Refreshes the delete label with the selected count, for example the del
                        // string followed by "(2)" when two reloaded entities are chosen.
                        tvDelAll.setText(getString(R.string.del) + "(" + mAdapter.getSelectedCount() + ")");
                    }
                }, new Consumer<Throwable>() {
                    // Scan errors are swallowed, so the list keeps whatever it showed before.
                    @Override
                    public void accept(Throwable throwable) {
                        // ignored
                    }
                });
    }

    @Override
    public void initData() {
        // Starts with no data; the real list arrives when refreshData's subscriber runs.
        mAdapter = new OtherFileAdapter(getContext(), null);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(mAdapter);
        refreshData();
    }

    @Override
    public void initEvent() {
        // Leaves select mode and hides the buttons, but the entities' choose flags and isSelAll
        // keep their values; ChooseEvent(false) tells other subscribers selection ended.
        tvCancel.setOnClickListener(v -> {
            mAdapter.setSelectMode(false);
            mAdapter.notifyDataSetChanged();
            llButtons.setVisibility(View.GONE);
            EventBus.getDefault().post(new ChooseEvent(false));
        });
        tvDelAll.setOnClickListener(v -> {
            deleteChooseFile();
        });
        tvSelAll.setOnClickListener(v -> {
            // Select-all only acts in select mode and flips isSelAll for every item: starting from
            // false, the first tap chooses all and the second clears all, regardless of items
            // toggled by hand in between.
            if (mAdapter.getSelectMode()) {
                List<OtherFileEntity> otherFileEntities = mAdapter.getData();
                isSelAll = !isSelAll;
                for (OtherFileEntity entity : otherFileEntities) {
                    entity.setChoose(isSelAll);
                }
                mAdapter.notifyDataSetChanged();
                tvDelAll.setText(getString(R.string.del) + "(" + mAdapter.getSelectedCount() + ")");
            }
        });
        mAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (mAdapter.getSelectMode()) {
                    // Guards against a stale position so get(position) cannot go out of range.
                    if (position >= 0 && position < mAdapter.getItemCount()) {
                        OtherFileEntity entity = mAdapter.getData().get(position);
                        entity.setChoose(!entity.isChoose());
                        mAdapter.notifyItemChanged(position);
                        tvDelAll.setText(getString(R.string.del) + "(" + mAdapter.getSelectedCount() + ")");
                    }
                } else {
                    // Any exception while reading the entry or building the dialog is swallowed,
                    // so a bad position simply shows no menu.
                    try {
                        final String fileName = mAdapter.getData().get(position).getName();

                        final String filePath = mAdapter.getData().get(position).getPath();

                        // The array order defines the which indexes 0 to 5 handled in onClick;
                        // reordering entries requires changing those branches too.
                        String[] items = new String[]{
                                "打开",
                                getString(R.string.share),
                                "重命名",
                                "复制路径",
                                getString(R.string.del),
                                "打印"
                        };

                        getZzBaseAct().showListDialog(getString(R.string.operation), false, true,
                                items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            try {
                                                // Reads the path again at click time instead of
                                                // using the captured filePath; they match unless the
                                                // list changed while the dialog was open.
                                                String path = mAdapter.getData().get(position).getPath();
                                                MediaUtils.openFileWithChooser(getContext(), "application/pdf", path);
                                            } catch (Exception e) {
                                                // ignored
                                            }
                                        } else if (which == 1) {
                                            try {
                                                // A failure to share is logged and reported with a
                                                // toast instead of being swallowed.
                                                ShareUtils.shareFile(AppContextHolder.getContext(), getString(R.string.share), new File(filePath));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                ToastHelper.showShortToast(getString(R.string.query_share_way_error));
                                            }
                                        } else if (which == 2) {
                                            // Strips the last extension for the edit field, for
                                            // example "report.v2.pdf" gives "report.v2".
                                            final String orgName = fileName.substring(0, fileName.lastIndexOf("."));
                                            DialogUtils.showPlainEditDialog(getContext(), isNightMode(), "文件名(不用带.pdf)", orgName, true
                                                    , new DialogUtils.TextInputListener() {
                                                @Override
                                                public void onConfirm(String text) {
                                                    // A null or empty name is rejected with a hint toast
                                                    // and nothing is renamed.
                                                    if (text != null && text.length() != 0) {
                                                        // Names that FileUtils.isValidFileName rejects stop
                                                        // here with a toast, before any file is touched.
                                                        if (!FileUtils.isValidFileName(text)) {
                                                            ToastHelper.showShortToast(getString(R.string.rename_not_pdf));
                                                            return;
                                                        }
                                                        // Both paths are rebuilt from the PDF directory
                                                        // rather than from filePath, and the directory is
                                                        // concatenated directly, so it must end with a
                                                        // separator: directory ".../pdf/", old "a" and input
                                                        // "b" give ".../pdf/a.pdf" to ".../pdf/b.pdf".
                                                        String dirPath = FileUtils.getPdfDir();
                                                        String oldPath = dirPath + orgName + ".pdf";
                                                        String newPath = dirPath + text + ".pdf";
                                                        try {
                                                            // On an exception neither the success toast nor the
                                                            // reload runs, and the failure is silent.
                                                            FileUtils.renameFile(oldPath, newPath);
                                                            ToastHelper.showShortToast(getString(R.string.rename_success));
                                                            refreshData();
                                                        } catch (Exception e) {
                                                            // ignored
                                                        }
                                                    } else {
                                                        ToastHelper.showShortToast(getString(R.string.rename_input_tip));
                                                    }
                                                }

                                                @Override
                                                public void onCancel() {
                                                    // ignored
                                                }
                                            }, null);
                                        } else if (which == 3) {
                                            // Copies the full absolute path, not just the file
                                            // name.
                                            ClipboardUtils.copyToClipboard("pdf路径", filePath);
                                            ToastHelper.showShortToast(getString(R.string.copy_to_clipboard_success));
                                        } else if (which == 4) {
                                            //删除
                                            DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), "删除PDF文件", "确定删除 " + fileName + " 吗？",  true,
                                                    new DialogUtils.TextInputListener() {
                                                        @Override
                                                        public void onConfirm(String text) {
                                                            // Deletes the path captured when the menu opened,
                                                            // then reloads so the row disappears.
                                                            FileUtils.deleteFile(filePath);
                                                            ToastHelper.showShortToast(getString(R.string.del_success));
                                                            refreshData();
                                                        }

                                                        @Override
                                                        public void onCancel() {
                                                            // ignored
                                                        }
                                                    });
                                        } else if (which == 5) {
                                            // Printing is handed to whichever EventBus subscriber
                                            // handles PrintPdfEvent, passing both path and display
                                            // name.
                                            EventBus.getDefault().post(new PrintPdfEvent(filePath, fileName));
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                // A long press enters select mode and pre-chooses the pressed item; it returns
                // true either way, so the press is consumed even for an out-of-range position.
                if (position >= 0 && position < mAdapter.getItemCount()) {
                    mAdapter.setSelectMode(true);
                    OtherFileEntity entity = mAdapter.getData().get(position);
                    entity.setChoose(true);
                    mAdapter.notifyDataSetChanged();
                    llButtons.setVisibility(View.VISIBLE);
                    tvDelAll.setText(getString(R.string.del) + "(" + mAdapter.getSelectedCount() + ")");
                    // Lets other subscribers know a selection started, matching the
                    // ChooseEvent(false) posted on cancel.
                    EventBus.getDefault().post(new ChooseEvent(true));
                }
                return true;
            }
        });
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // These lookups must happen before initData and initEvent, which use rv, the buttons and
        // llButtons.
        rv = (RecyclerView) findViewById(R.id.rv);
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvSelAll = (TextView) findViewById(R.id.tv_sel_all);
        tvDelAll = (TextView) findViewById(R.id.tv_del_all);
        llButtons = (LinearLayout) findViewById(R.id.ll_buttons);
    }

    /**
     * Handled on the main thread because it touches views; it leaves select mode like cancel does,
     * but posts no ChooseEvent and keeps the choose flags, and the null check covers an event
     * arriving before initData created the adapter.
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
