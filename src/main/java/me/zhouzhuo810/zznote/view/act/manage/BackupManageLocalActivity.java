/*
 * Lists the local backup files in a swipeable list and lets the user share, delete or batch-delete
 * them. initView wires the views, swipe menu and adapter, applies the day/night theme, then calls
 * loadBackups. loadBackups scans the backup directory, pairs each file with an image archive of
 * the same base name, sorts by name and pushes the result into the adapter. The adapter's select
 * mode is the shared state behind the long-click, back-press, select-all and batch-delete paths,
 * and every delete path ends by calling loadBackups again so the list matches the disk.
 */
package me.zhouzhuo810.zznote.view.act.manage;

import theme.DisposableHolder;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.common.bean.ChooseBackup;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.BackupManageRvAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;

/**
 * Each list row is a ChooseBackup holding a backup file and, when one exists, its image archive;
 * deletes and shares act on both paths.
 */
public class BackupManageLocalActivity extends BaseActivity {


    /**
     * Built in initView before switchDayNightMode runs, because switchDayNightMode calls setTheme
     * on it without a null check.
     */
    private DisposableHolder disposableHolder;
    private BackupManageRvAdapter backupAdapter;
    /**
     * Visible only in select mode; its text shows whether the next tap selects or deselects
     * everything.
     */
    private TextView selectAllView;
    private TextView deleteView;
    /**
     * Flips on each select-all tap and picks both the adapter call and the button label.
     */
    private boolean allChecked;

    @Override
    public int getLayoutId() {
        return 2131492901;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });
        selectAllView = findViewById(R.id.tv_select_all);
        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelectAll();
            }
        });
        deleteView = findViewById(R.id.tv_delete);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelectedBackups();
            }
        });
        TextView tvTip = findViewById(R.id.tv_tip);
        // The tip shows the stored keep quantity, or 2 if the preference was never set.
        tvTip.setText(String.format(getString(2131887313), PreferenceUtils.getIntOrDefault("sp_key_of_back_up_keep_qty", 2)));

        SwipeRecyclerView rv = findViewById(R.id.rv);

        //菜单创建器。在Item要创建菜单的时候调用。
        SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int position) {
                // Both menu items share this width so the two buttons are equal in size.
                int width = UiUtils.dpToPxInt(80);

                //添加右侧的，如果不添加，则右侧不会出现菜单。
                {
                    // Added first, so it sits at menu index 0, which the menu click listener sends
                    // to the share options. A height of -1 is MATCH_PARENT, filling the row's
                    // height.
                    SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext())
                            .setBackground(new ColorDrawable(Color.rgb(18, 150, 219)))
                            .setWidth(width)
                            .setTextColor(Color.WHITE)
                            .setTextTypeface(MyApplication.getFont())
                            .setText(getString(2131887958))
                            .setHeight(-1);
                    swipeRightMenu.addMenuItem(deleteItem);

                    // Added second, so it sits at index 1, which the menu click listener treats as
                    // a single-item delete.
                    SwipeMenuItem deleteItem2 = new SwipeMenuItem(getApplicationContext())
                            .setBackground(new ColorDrawable(Color.rgb(249, 63, 37)))
                            .setWidth(width)
                            .setTextColor(Color.WHITE)
                            .setText(getString(2131886770))
                            .setHeight(-1);
                    swipeRightMenu.addMenuItem(deleteItem2);
                }
            }
        };

        rv.setSwipeMenuCreator(swipeMenuCreator);

        List<ChooseBackup> dataList = new ArrayList<>();
        backupAdapter = new BackupManageRvAdapter(this, dataList);
        backupAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // A plain tap toggles the row's chosen flag even outside select mode; the bounds
                // check skips stale positions after the list shrinks.
                if (backupAdapter.getData() != null && position >= 0 && position < backupAdapter.getItemCount()) {
                    backupAdapter.getData().get(position).setChoosed(!backupAdapter.getData().get(position).isChoosed());
                    backupAdapter.notifyDataSetChanged();
                }
            }
        });
        backupAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                // A long press enters select mode, shows the batch buttons and toggles the pressed
                // row in the same gesture.
                backupAdapter.setSelectMode(true);
                selectAllView.setVisibility(View.VISIBLE);
                deleteView.setVisibility(View.VISIBLE);
                if (backupAdapter.getData() != null && position >= 0 && position < backupAdapter.getItemCount()) {
                    backupAdapter.getData().get(position).setChoosed(!backupAdapter.getData().get(position).isChoosed());
                    backupAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        rv.setOnItemMenuClickListener(new OnItemMenuClickListener() {
            /**
             * Item的Menu被点击的时候。
             *
             * @param menuBridge 菜单代理，可调用 {@link SwipeMenuBridge#getPosition()}、{@link SwipeMenuBridge#closeMenu()}。
             *
             * @param adapterPosition recyclerView的Item的position。
             */
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
                // The menu is closed before any bounds check, so it also closes when the position
                // turns out to be stale.
                menuBridge.closeMenu();

                // The index of the tapped menu item, in the order the items were added by the menu
                // creator.
                int direction = menuBridge.getPosition();
                if (adapterPosition < 0 || adapterPosition >= backupAdapter.getItemCount()) {
                    return;
                }
                if (direction == 0) {
                    showBackupOptions(adapterPosition);
                } else if (direction == 1) {
                    // Paths are read before the dialog opens, so confirming deletes the row that
                    // was swiped even if the list reloads in the meantime.
                    final ChooseBackup backup = backupAdapter.getData().get(adapterPosition);
                    final String path = backup.getPath();
                    final String imagePath = backup.getImagePath();
                    // Any open message dialog is dismissed first so only one confirmation is
                    // showing.
                    DialogUtils.dismissMessageDialog();
                    DialogUtils.showSimpleMessageDialog(BackupManageLocalActivity.this, isNightMode(), getString(2131886763), getString(2131886764), true, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String text) {
                            // The backup and its image archive are deleted together; the list is
                            // then rebuilt from the disk rather than edited in place.
                            FileUtils.deleteFileStatus(path);
                            FileUtils.deleteFileStatus(imagePath);
                            loadBackups();
                            ToastHelper.showShortToast(getString(2131886364));
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            }
        });
        rv.setLayoutManager(new FixLinearLayoutManager(this));
        rv.setAdapter(backupAdapter);

        // Binds view ids to theme attributes so that setTheme in switchDayNightMode can recolor
        // the title, header, list and tip together.
        disposableHolder = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .backgroundColor(2131297594, 2130970806)
                .backgroundColor(R.id.rv, 2130970792)
                .textColor(R.id.tv_tip, 2130970799)
                .create();
        // A theming failure is only logged, so the screen still loads its backups.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs last, after the adapter is attached to the list, so updateAll has a list to
        // refresh.
        loadBackups();
    }

    @Override
    protected void onSwipeBack() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    @Override
    public void onBackPressed() {
        // In select mode the first back press leaves select mode; only a second one closes the
        // screen.
        if (backupAdapter.isSelectMode()) {
            exitEditMode();
            return;
        }
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();

        transBar(this);

        // The holder's theme is chosen from the current night flag each time this runs.
        boolean nightMode = isNightMode();
        if (nightMode) {
            disposableHolder.setTheme(2131952037);
        } else {
            disposableHolder.setTheme(2131951969);
        }

        // The adapter may not exist yet, so it reloads its configuration only once it is set.
        if (backupAdapter != null) {
            backupAdapter.reloadConfig();
        }
    }

    /**
     * Hides both batch buttons and redraws the rows for normal mode; the chosen flags stay as they
     * are.
     */
    private void exitEditMode() {
        deleteView.setVisibility(View.GONE);
        selectAllView.setVisibility(View.GONE);
        backupAdapter.setSelectMode(false);
        backupAdapter.notifyDataSetChanged();
    }

    /**
     * Both path lists are taken from the adapter at tap time; only the backup path list decides
     * whether anything is selected.
     */
    private void deleteSelectedBackups() {
        final List<String> paths = backupAdapter.getChosenPaths();
        final List<String> imagePaths = backupAdapter.getChosenImagePaths();
        // With nothing chosen a toast is shown and no confirmation dialog opens.
        if (CollectionUtils.isEmpty(paths)) {
            ToastHelper.showShortToast(getString(2131886478));
            return;
        }
        DialogUtils.showSimpleMessageDialog(this, isNightMode(), getString(2131886752), getString(2131886618), true, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String text) {
                showDialog();
                // just emits the two lists one after the other, so the map runs once for the
                // backup paths and once for the image paths. The success consumer runs once for
                // each emitted list.
                Observable.just(paths, imagePaths)
                        .map(new Function<List<String>, List<Boolean>>() {
                            @Override
                            public List<Boolean> apply(List<String> paths) {
                                List<Boolean> ret = new ArrayList<>();
                                // Each path is deleted in turn; an entry is true when
                                // deleteFileStatus returns 3.
                                for (String path : paths) {
                                    int type = FileUtils.deleteFileStatus(path);
                                    ret.add(type == 3);
                                }
                                return ret;
                            }
                        })
                        .compose(AsyncUtils.<List<Boolean>>applySchedulers())
                        .to(AutoDispose.<List<Boolean>>autoDisposable(AndroidLifecycleScopeProvider.from(BackupManageLocalActivity.this)))
                        .subscribe(new Consumer<List<Boolean>>() {
                            @Override
                            public void accept(List<Boolean> list) {
                                // Leaving select mode and rescanning the directory make the list
                                // reflect what is now on disk.
                                exitEditMode();
                                loadBackups();
                                ToastHelper.showShortToast(getString(2131886762));
                                closeDialog();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // On error the progress dialog is closed and the failure is
                                // logged; the list is not reloaded.
                                closeDialog();
                                throwable.printStackTrace();
                            }
                        });
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Rebuilds the whole list from disk on each call, so callers never patch the adapter data by
     * hand.
     */
    private void loadBackups() {
        List<ChooseBackup> ret = new ArrayList<>();
        String backDirPath = FileUtils.getBackupPath();
        File backDir = new File(backDirPath);
        // When the backup directory is missing, the adapter is left unchanged rather than cleared.
        if (backDir.exists()) {
            File[] files = backDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.exists()) {
                        ChooseBackup backup = new ChooseBackup();
                        String name = file.getName();
                        // A name without a dot gets no image path, so its share-image and delete
                        // steps have no archive path to use.
                        if (name.contains(".")) {
                            // The base name runs up to the first dot. For example, "note.v2.bak"
                            // maps to getImageBackupPath() + "note.zip", and that path is kept
                            // only if the file exists.
                            String imagePath = FileUtils.getImageBackupPath() + name.substring(0, name.indexOf(".")) + ".zip";
                            File imageFile = new File(imagePath);
                            if (imageFile.exists()) {
                                backup.setImageName(imageFile.getName());
                                backup.setImagePath(imageFile.getAbsolutePath());
                            }
                        }
                        backup.setName(file.getName());
                        backup.setPath(file.getAbsolutePath());
                        ret.add(backup);
                    }
                }
            }
            try {
                // Any exception from sorting is logged, and the list keeps its unsorted order.
                Collections.sort(ret, new Comparator<ChooseBackup>() {
                    @Override
                    public int compare(ChooseBackup o1, ChooseBackup o2) {
                        if (o1 == null) {
                            return o2 == null ? 0 : -1;
                        } else if (o2 == null) {
                            return 1;
                        }
                        // Compares o2 to o1, so names sort in descending order: "b.bak" comes
                        // before "a.bak".
                        return o2.getName().compareTo(o1.getName());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // With more than 5 backups a toast is shown, but the list still loads in full.
            if (ret.size() > 5) {
                ToastHelper.showShortToast(getString(2131886363));
            }

            // Replaces the adapter's data with the freshly scanned list.
            backupAdapter.updateAll(ret);
        }
    }

    /**
     * Each tap alternates between selecting and deselecting every row.
     */
    private void toggleSelectAll() {
        if (allChecked) {
            backupAdapter.deselectAll();
        } else {
            backupAdapter.selectAll();
        }
        // The flag flips after the adapter call, so the label shows the state that was just
        // applied.
        allChecked = !allChecked;
        selectAllView.setText(getString(allChecked ? 2131887563 : 2131887920));
    }

    /**
     * The paths are captured when the dialog opens; each choice shares one file through
     * ShareUtils.
     */
    private void showBackupOptions(int position) {
        final ChooseBackup backup = backupAdapter.getData().get(position);
        final String path = backup.getPath();
        final String imagePath = backup.getImagePath();
        showListDialog(getString(2131886479),
                ResourceUtils.getStringArray(2130903079),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Choice 0 shares the backup file and choice 1 shares its image archive,
                        // following the order of the string array.
                        if (which == 0) {
                            try {
                                ShareUtils.shareFile(BackupManageLocalActivity.this, null, new File(path));
                            } catch (Exception e) {
                                e.printStackTrace();
                                // On failure the toast shows the directory that the shared file
                                // came from: the backup path here and the image backup path below.
                                ToastHelper.showShortToast(String.format(Locale.getDefault(), getString(2131887949), FileUtils.getBackupPath()));
                            }
                        } else if (which == 1) {
                            try {
                                ShareUtils.shareFile(BackupManageLocalActivity.this, null, new File(imagePath));
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastHelper.showShortToast(String.format(Locale.getDefault(), getString(2131887949), FileUtils.getImageBackupPath()));
                            }
                        }
                    }
                });
    }
}
