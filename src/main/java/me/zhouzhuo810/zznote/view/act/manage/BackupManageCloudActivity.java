/*
 * Lists the backup files kept in a ZzNote folder under the configured WebDAV URL and lets the user
 * restore, delete or prune them. initView wires a tap dialog and a two-item swipe menu to the same
 * restore and delete flows. It then builds the adapter and theme helper and calls
 * loadCloudBackups, which lists the folder, sorts it newest first and keeps only files.
 * restoreBackup downloads into a local folder chosen by file extension, while deleteCloudBackup
 * and clearOldBackups delete on the server and then reload the list. The adapter's data is the
 * shared state, and clearOldBackups relies on its newest-first order to decide which files
 * survive.
 */
package me.zhouzhuo810.zznote.view.act.manage;

import theme.DisposableHolder;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.lzy.okgo.model.Progress;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.utils.AliyunCloudUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.WebDavUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.CloudBackupManageRvAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;

import webdav.DavResource;
import webdav.WebDavClient;

/**
 * 云备份文件管理
 */
public class BackupManageCloudActivity extends BaseActivity {



    /**
     * Holds the files from the last successful listing, in newest-first order; the click handlers,
     * the swipe menu and clearOldBackups all read items by position from it.
     */
    private CloudBackupManageRvAdapter cloudAdapter;
    /**
     * Built at the end of initView; switchDayNightMode calls setTheme on it, so it must exist
     * before that method runs.
     */
    private DisposableHolder skinHelper;


    @Override
    public int getLayoutId() {
        // A failure to set the keep-screen-on flag is only logged, so the layout id is still
        // returned.
        try {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 2131492900;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The back button and onBackPressed both finish with the same transition, so both exits
        // look alike.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });

        // The clear button only asks for confirmation; ClearCloudCallback calls clearOldBackups
        // when the user confirms.
        findViewById(R.id.tv_clear).setOnClickListener(v ->
                DialogUtils.showSimpleMessageDialog(BackupManageCloudActivity.this, isNightMode(),
                        getString(2131886535), getString(2131886541), true,
                        new ClearCloudCallback(BackupManageCloudActivity.this)));

        SwipeRecyclerView rv = findViewById(R.id.rv);
        // The order in which items are added here fixes the indices that the menu click listener
        // switches on: index 0 is the first item, handled as restore, and index 1 is the second,
        // handled as delete.
        rv.setSwipeMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
                SwipeMenuItem openItem = new SwipeMenuItem(getApplicationContext());
                openItem.setBackground(new ColorDrawable(Color.rgb(18, 150, 219)));
                openItem.setWidth(UiUtils.dpToPxInt(80));
                openItem.setTextColor(Color.WHITE);
                openItem.setText(getString(2131886865));
                openItem.setTextTypeface(MyApplication.getFont());
                // A height of -1 is the MATCH_PARENT value, so the swipe button fills the whole
                // row height.
                openItem.setHeight(-1);
                rightMenu.addMenuItem(openItem);
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                deleteItem.setWidth(UiUtils.dpToPxInt(80));
                deleteItem.setTextColor(Color.WHITE);
                deleteItem.setText(getString(2131886770));
                deleteItem.setTextTypeface(MyApplication.getFont());
                deleteItem.setHeight(-1);
                rightMenu.addMenuItem(deleteItem);
            }
        });

        // The adapter starts empty; loadCloudBackups fills it once the server listing arrives.
        List<DavResource> cloudList = new ArrayList<>();
        cloudAdapter = new CloudBackupManageRvAdapter(BackupManageCloudActivity.this, cloudList);
        cloudAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The position is checked before the dialog opens and again inside each choice,
                // because a reload can replace the data while the dialog is showing.
                if (cloudAdapter.getData() != null && position >= 0 && position < cloudAdapter.getItemCount()) {
                    showListDialog(getString(2131886508), new String[]{getString(2131886865), getString(2131886770)},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0: {
                                            if (position < cloudAdapter.getItemCount()) {
                                                // A restore needs the remote path for the download
                                                // and a file name for the local copy; when getName
                                                // is empty, the display name is used instead, and a
                                                // null name aborts the restore.
                                                String path = cloudAdapter.getData().get(position).getPath();
                                                String filename = cloudAdapter.getData().get(position).getName();
                                                String filename2 = cloudAdapter.getData().get(position).getDisplayName();
                                                if (MagpieStrings.isEmpty(filename)) {
                                                    filename = filename2;
                                                }
                                                if (filename != null) {
                                                    final String name = filename;
                                                    // Files ending in ".json" are restored into the backup
                                                    // folder. Every other file, a picture zip, goes to the
                                                    // image backup folder under the same name, where the
                                                    // local backup list pairs it with its JSON.
                                                    if (!filename.endsWith(".json")) {
                                                        String local = FileUtils.getImageBackupPath() + filename;
                                                        DialogUtils.showSimpleMessageDialog(BackupManageCloudActivity.this, isNightMode(),
                                                                getString(2131886853), getString(2131886623) + local + " ?", true,
                                                                new DialogUtils.TextInputListener() {
                                                                    @Override
                                                                    public void onConfirm(String text) {
                                                                        restoreBackup(path, FileUtils.getImageBackupPath(), name);
                                                                    }
                                                                    @Override
                                                                    public void onCancel() {
                                                                    }
                                                                });
                                                    } else {
                                                        String local = FileUtils.getBackupPath() + filename;
                                                        DialogUtils.showSimpleMessageDialog(BackupManageCloudActivity.this, isNightMode(),
                                                                getString(2131886853), getString(2131886623) + local + " ?", true,
                                                                new DialogUtils.TextInputListener() {
                                                                    @Override
                                                                    public void onConfirm(String text) {
                                                                        restoreBackup(path, FileUtils.getBackupPath(), name);
                                                                    }
                                                                    @Override
                                                                    public void onCancel() {
                                                                    }
                                                                });
                                                    }

                                                }
                                            }

                                            break;
                                        }
                                        case 1: {
                                            if (position < cloudAdapter.getItemCount()) {
                                                String path = cloudAdapter.getData().get(position).getPath();
                                                // The open list dialog is dismissed first, so only
                                                // the delete confirmation stays on screen.
                                                DialogUtils.dismissMessageDialog();
                                                DialogUtils.showSimpleMessageDialog(BackupManageCloudActivity.this, isNightMode(),
                                                        getString(2131886763),
                                                        getString(2131886764), true,
                                                        new DialogUtils.TextInputListener() {
                                                            @Override
                                                            public void onConfirm(String text) {
                                                                deleteCloudBackup(path);
                                                            }
                                                            @Override
                                                            public void onCancel() {
                                                            }
                                                        });
                                            }
                                            break;
                                        }
                                    }

                                }
                            });
                }

            }
        });
        rv.setOnItemMenuClickListener(new OnItemMenuClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, int position) {
                // The menu is closed before anything else, so the row does not stay swiped open
                // behind the confirmation dialog.
                menuBridge.closeMenu();

                // The index of the tapped swipe item, not the row position, selects the action: 0
                // restores and 1 deletes.
                final int menuPosition = menuBridge.getPosition();

                if (position >= 0 && position < cloudAdapter.getItemCount()) {
                    switch (menuPosition) {
                        case 0: {
                            // Restores the same way as the tap dialog: a name falls back to the
                            // display name, JSON files go to the backup folder and every other
                            // file goes to the image backup folder.
                            if (position < cloudAdapter.getItemCount()) {
                                String path = cloudAdapter.getData().get(position).getPath();
                                String filename = cloudAdapter.getData().get(position).getName();
                                String filename2 = cloudAdapter.getData().get(position).getDisplayName();
                                if (MagpieStrings.isEmpty(filename)) {
                                    filename = filename2;
                                }
                                if (filename != null) {
                                    final String name = filename;
                                    if (!filename.endsWith(".json")) {
                                        String local = FileUtils.getImageBackupPath() + filename;
                                        DialogUtils.showSimpleMessageDialog(BackupManageCloudActivity.this, isNightMode(),
                                                getString(2131886853), getString(2131886623) + local + " ?", true,
                                                new DialogUtils.TextInputListener() {
                                                    @Override
                                                    public void onConfirm(String text) {
                                                        restoreBackup(path, FileUtils.getImageBackupPath(), name);
                                                    }
                                                    @Override
                                                    public void onCancel() {
                                                    }
                                                });
                                    } else {
                                        String local = FileUtils.getBackupPath() + filename;
                                        DialogUtils.showSimpleMessageDialog(BackupManageCloudActivity.this, isNightMode(),
                                                getString(2131886853), getString(2131886623) + local + " ?", true,
                                                new DialogUtils.TextInputListener() {
                                                    @Override
                                                    public void onConfirm(String text) {
                                                        restoreBackup(path, FileUtils.getBackupPath(), name);
                                                    }
                                                    @Override
                                                    public void onCancel() {
                                                    }
                                                });
                                    }

                                }
                            }

                            break;
                        }
                        case 1: {
                            // Deletes the same way as the tap dialog: it confirms first, then
                            // calls deleteCloudBackup with the row's remote path.
                            if (position < cloudAdapter.getItemCount()) {
                                String path = cloudAdapter.getData().get(position).getPath();
                                DialogUtils.dismissMessageDialog();
                                DialogUtils.showSimpleMessageDialog(BackupManageCloudActivity.this, isNightMode(),
                                        getString(2131886763),
                                        getString(2131886764), true,
                                        new DialogUtils.TextInputListener() {
                                            @Override
                                            public void onConfirm(String text) {
                                                deleteCloudBackup(path);
                                            }
                                            @Override
                                            public void onCancel() {
                                            }
                                        });
                            }
                            break;
                        }
                    }
                }

            }
        });
        rv.setLayoutManager(new FixLinearLayoutManager(BackupManageCloudActivity.this));
        rv.setAdapter(cloudAdapter);

        // Each entry maps a view id to a theme attribute, and setTheme in switchDayNightMode
        // applies the pairs, so the helper must exist before the first theme switch.
        skinHelper = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .backgroundColor(2131297594, 2130970806)
                .backgroundColor(R.id.rv, 2130970792)
                .textColor(2131298206, 2130970799)
                .create();
        try {
            // A failure while applying the theme is only logged, so the list still loads.
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }




        // Called last, after the adapter is attached, so the result has a view to show in.
        loadCloudBackups();
    }


    private void loadCloudBackups() {
        // Every path through the subscription below closes this progress dialog, on success and on
        // error.
        showDialog();
        Observable.just("")
                .map(new Function<String, List<DavResource>>() {
                    @Override
                    public List<DavResource> apply(String s) {
                        // For example, a stored URL that ends in a slash gets "ZzNote" appended
                        // directly, and one without a slash gets "/ZzNote", so the folder path
                        // never holds a double slash.
                        String webDavUrl = PreferenceUtils.getString2("sp_key_of_webdav_url");
                        WebDavClient mSardine = getSardine();
                        String folder = webDavUrl.endsWith("/") ? webDavUrl + "ZzNote" : webDavUrl + "/ZzNote";
                        // The folder is created when missing, so a first visit lists an empty
                        // folder instead of failing.
                        if (!mSardine.exists(folder)) {
                            mSardine.createDirectory(folder);
                        }

                        List<DavResource> resources = mSardine.list(folder);
                        if (resources != null) {
                            // 按修改时间降序排列
                            Collections.sort(resources, new Comparator<DavResource>() {
                                @Override
                                public int compare(DavResource r1, DavResource r2) {
                                    // Newest first, by comparing r2 to r1; null entries and
                                    // entries without a modified time sort ahead of dated ones.
                                    // clearOldBackups depends on this order to keep the most
                                    // recent files.
                                    if (r1 == null) return -1;
                                    if (r2 == null) return 1;
                                    if (r1.getModified() == null) return -1;
                                    if (r2.getModified() == null) return 1;
                                    return Long.compare(r2.getModified().getTime(), r1.getModified().getTime());
                                }
                            });
                        }
                        return resources;
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(BackupManageCloudActivity.this)))
                .subscribe(new Consumer<List<DavResource>>() {
                    @Override
                    public void accept(List<DavResource> resources) {
                        List<DavResource> realList = new ArrayList<>();
                        // Directory entries are dropped, so only files reach the adapter and count
                        // toward the limits in clearOldBackups.
                        for (DavResource resource : resources) {
                            if (!resource.isDirectory()) {
                                realList.add(resource);
                            }
                        }
                        cloudAdapter.updateAll(realList);
                        closeDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        // Any error in the listing, such as a network or WebDAV failure, ends here
                        // with a generic message, and the adapter keeps its previous data.
                        ToastHelper.showShortToast(getString(2131886629));
                        closeDialog();
                    }
                });
    }

    /**
     * 恢复到本地的 备份文件
     *
     * @param remotePath 远程路径
     * @param path       本地备份到的文件夹
     * @param fileName   本地备份到的文件名
     */
    private void restoreBackup(String remotePath, String path, String fileName) {
        // The remote path from the listing is turned into a full URL; when that fails, the method
        // shows the path and returns before any progress dialog is opened.
        final String url = WebDavUtils.buildWebDavUrl(remotePath);
        if (url == null) {
            ToastHelper.showShortToast(getString(2131886859) + remotePath);
            return;
        }

        showDialog();
        // The download callback is the only place the progress dialog is closed, on both success
        // and failure; progress updates are ignored.
        WebDavUtils.downloadFile(url, path, fileName, new AliyunCloudUtils.FileDownloadCallback() {
            @Override
            public void onProgress(Progress progress) {
            }

            @Override
            public void onSuccess(String localPath) {
                // A null local path on success is reported with a separate message instead of the
                // saved location.
                if (localPath != null) {
                    ToastHelper.showToast(getString(2131886361)+ "\n" + localPath);
                } else {
                    ToastHelper.showShortToast(getString(2131886362));
                }
                closeDialog();
            }

            @Override
            public void onFailure(String errMsg) {
                ToastHelper.showShortToast(errMsg);
                closeDialog();
            }
        });

    }

    /**
     * 删除云备份文件
     *
     * @param path 云端文件路径
     */
    private void deleteCloudBackup(String path) {
        showDialog();
        // The delete runs inside the Observable, so an IOException from the client goes to the
        // error consumer instead of escaping.
        Observable.just("")
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String s) throws IOException {
                        WebDavClient mSardine = getSardine();
                        String resUrl = WebDavUtils.buildWebDavUrl(path);
                        // When the path cannot be turned into a URL, nothing is deleted and the
                        // subscriber's success branch still runs.
                        if (resUrl == null) return false;
                        mSardine.delete(resUrl);

                        return false;
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(BackupManageCloudActivity.this)))
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean status) {
                        // Reloading fetches the listing again, so the deleted row disappears and
                        // positions in the adapter stay in line with the server.
                        loadCloudBackups();
                        ToastHelper.showShortToast(getString(2131886364));
                        closeDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        ToastHelper.showShortToast(getString(2131886629));
                        closeDialog();
                    }
                });
    }

    /**
     * 清理旧备份
     */
    final void clearOldBackups() {
        showDialog();
        int jsLimit = 6;//json数量限制
        int limit = 6;//其他备份数量限制
        // Works on a snapshot of the adapter's newest-first list, so the entries skipped by the
        // counters are the most recent of each kind.
        List<DavResource> resources = cloudAdapter.getData();
        List<String> jsonBackups = new ArrayList<>();
        List<String> backups = new ArrayList<>();
        int xLen = 0;
        int j = 0;
        // JSON files and all other files are counted apart, and only entries past the sixth of
        // each kind are queued for deletion. For example, 9 JSON and 4 other files queue JSON
        // entries 7 to 9 and no others. Entries with a null name are not counted at all.
        for (DavResource resource : resources) {
            if (resource.getName() != null) {
                if (resource.getName().endsWith(".json")) {
                    if (++j > jsLimit) {
                        jsonBackups.add(resource.getPath());
                    }
                } else {
                    if (++xLen > limit) {
                        backups.add(resource.getPath());
                    }
                }
            }
        }

        // The queued paths are collected on the calling thread before the Observable starts, so
        // the deletes do not read the adapter.
        Observable.just("")
                .map(new Function<String, Boolean>() {
                    @Override
                    public Boolean apply(String s) throws IOException {
                        WebDavClient mSardine = getSardine();
                        // JSON backups are deleted first; an exception from any delete stops the
                        // remaining deletes and goes to the error consumer.
                        for (String j : jsonBackups) {
                            String resUrl = WebDavUtils.buildWebDavUrl(j);
                            if (resUrl == null) continue;
                            mSardine.delete(resUrl);
                        }
                        for (String x : backups) {
                            String resUrl = WebDavUtils.buildWebDavUrl(x);
                            if (resUrl == null) continue;
                            mSardine.delete(resUrl);
                        }
                        return false;
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(BackupManageCloudActivity.this)))
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean status) {
                        // Reloads so the list shows only the backups that remain.
                        loadCloudBackups();
                        ToastHelper.showShortToast("\u4e91\u5907\u4efd\u6587\u4ef6\u5df2\u6e05\u7406\u5b8c\u6bd5");
                        closeDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                        ToastHelper.showShortToast(getString(2131886629));
                        closeDialog();
                    }
                });
    }

    /**
     * The override only calls super; the subscriptions above already end with the lifecycle
     * through AutoDispose.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initEvent() {

    }

    /**
     * Mirrors the back button: it finishes with the same transition animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    @Override
    protected void onSwipeBack() {

    }

    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        if (isNightMode()) {
            skinHelper.setTheme(2131952037);
        } else {
            skinHelper.setTheme(2131951969);
        }
        // Guarded so that a theme switch before the adapter exists does not fail; otherwise the
        // adapter reloads its display settings for the new mode.
        if (cloudAdapter != null) {
            cloudAdapter.reloadConfig();
        }
    }
}
