package me.zhouzhuo810.zznote.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import guide.HighLightGuide;
import io.reactivex.rxjava3.functions.Consumer;
import io.realm.RealmAsyncTask;
import java.util.List;
import java.util.concurrent.TimeUnit;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.common.bean.BgPicEntity;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.event.BackupProgressEvent;
import me.zhouzhuo810.zznote.event.ColorChangeEvent;
import me.zhouzhuo810.zznote.event.DataRestoreOkEvent;
import me.zhouzhuo810.zznote.event.DefDirEvent;
import me.zhouzhuo810.zznote.event.GridLinesChangeEvent;
import me.zhouzhuo810.zznote.event.IconColorChangeEvent;
import me.zhouzhuo810.zznote.event.ImgTextLinesChangeEvent;
import me.zhouzhuo810.zznote.event.LayoutModeChangeEvent;
import me.zhouzhuo810.zznote.event.ListBgChangeEvent;
import me.zhouzhuo810.zznote.event.ListFontSizeChangeEvent;
import me.zhouzhuo810.zznote.event.ListLineHeightChangeEvent;
import me.zhouzhuo810.zznote.event.ListLinesChangeEvent;
import me.zhouzhuo810.zznote.event.NewNoteEvent;
import me.zhouzhuo810.zznote.event.RestoreEvent;
import me.zhouzhuo810.zznote.event.RestoreProgressEvent;
import me.zhouzhuo810.zznote.event.StaggerLinesChangeEvent;
import me.zhouzhuo810.zznote.event.TimeLinesChangeEvent;
import me.zhouzhuo810.zznote.utils.BackupRestorer;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.MainViewPagerActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingBackupActivity;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvDefAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvGridAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvImgAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvOneLineAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvStaggerAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvTimeLineAdapter;
import me.zhouzhuo810.zznote.widget.SearchView;
import me.zhouzhuo810.zznote.widget.theme.ColorImageView;
import me.zhouzhuo810.zznote.widget.theme.ColorTextView;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import refreshapi.RefreshPanel;
import refreshlistener.RefreshListener;
import theme.DisposableHolder;

/**
 * Note list screen: shows the notes of the current folder, reacts to settings and backup/restore
 * events posted on the main thread, and routes pull-to-refresh into a cloud restore.
 */
public class NoteListFragment extends BaseFragment {

    private View btnBackup;

    private LinearLayout mLlBackupProgress;
    private TextView mTvBackupProgress;
    private LinearLayout mLlCloudHint;

    SearchView mSearchView;
    HighLightGuide mHighLight;

    RvBaseAdapter<NoteSortBean> noteRvAdapter;
    private List<NoteSortBean> sortNotes;
    TextView tvDirName;
    private SmartRefreshLayout mRefreshLayout;

    private RealmAsyncTask mRealmAsyncTask2;

    /**
     * Position of the last note opened from the list; -1 means none, so "last" from a fresh state
     * gives -2 and is rejected by the range check.
     */
    int lastClickPosition = -1;

    /**
     * Folder shown by the list; 123 is the folder this fragment returns to after a data restore.
     */
    long dirId = 123L;

    /**
     * Note picked from search results while a lock check is pending; only values above zero are
     * acted on.
     */
    long searchNoteId;
    /**
     * Target folder remembered across the lock verification screen, read again when request code 7
     * or 11 comes back.
     */
    private long changeDirTempId;

    private View btnAdd;
    private boolean selecting;

    private ViewGroup llDelete;
    private RelativeLayout rlMain;
    private RelativeLayout rlNoteTitle;
    private RelativeLayout rlSelectNoteTitle;
    private DisposableHolder mColorful;

    @Override
    public void initView(Bundle savedInstanceState) {
        mColorful = new DisposableHolder.Builder(this)
                .backgroundColor(R.id.v_list_bg_color, R.attr.actBgColor)
                .create();
    }

    @Override
    public void initEvent() {
        // Pull-to-refresh never reloads the list; it starts a restore from the cloud backup after
        // confirmation.
        mRefreshLayout.F(new RefreshListener() {
            @Override
            public void onRefresh(RefreshPanel refreshLayout) {
                // A restore already running blocks a second one; the refresh indicator is stopped
                // so the spinner does not hang.
                if (MyApplication.isIsRestoring()) {
                    ToastHelper.show(getString(R.string.tip_backup_or_restore_too_frequently));
                    mRefreshLayout.r();
                    return;
                }
                // Without cloud backup the user is sent to the backup settings; the indicator is
                // stopped first so it is not left spinning behind the new screen.
                if (!VipSyncUtils.isCloudBackupEnabled()) {
                    mRefreshLayout.r();
                    startActivity(new Intent(getZzBaseAct(), SettingBackupActivity.class));
                    ToastHelper.show(getString(R.string.tip_unlock_need_backup));
                    return;
                }
                DialogUtils.showInputDialog(getZzBaseAct(), isNightMode(), getString(R.string.restore_dialog_title),
                        getString(R.string.restore_dialog_msg), false, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String content) {
                                // The 150 ms delays let the dialog close before the permission
                                // request, and let the permission screen close before the restore
                                // starts.
                                AsyncUtils.delay(150L, TimeUnit.MILLISECONDS, new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) throws Throwable {
                                        getZzBaseAct().requestManageFilePermission(new BaseActivity.PermissionCallback() {
                                            @Override
                                            public void onAllowed() {
                                                AsyncUtils.delay(150L, TimeUnit.MILLISECONDS, new Consumer<Long>() {
                                                    @Override
                                                    public void accept(Long aLong) throws Throwable {
                                                        // The refresh layout is handed over so the restore
                                                        // can end the refresh itself when it finishes.
                                                        BackupRestorer.startRestore(getZzBaseAct(), mRefreshLayout);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                // Cancelling ends the refresh with false, marking it as not
                                // successful.
                                mRefreshLayout.u(false);
                            }
                        });
            }
        });
    }

    /**
     * Only RESULT_OK results are handled; a cancelled child screen leaves the list untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // a note opened from the list
                case 1:
                    if (data != null) {
                        String action = data.getAction();
                        // A null action means no navigation was asked for, so the list is reloaded
                        // to pick up edits.
                        if (action == null) {
                            getNotes();
                            return;
                        }
                        // "next" and "last" open the neighbouring note in place of reloading. At
                        // either end of the list, e.g. next = size, the check fails and nothing
                        // happens, with no reload.
                        if ("next".equals(action)) {
                            int nextPos = lastClickPosition + 1;
                            // The null check on sortNotes guards against a result arriving before
                            // any notes were loaded.
                            if (nextPos >= 0 && sortNotes != null && nextPos < sortNotes.size()) {
                                performNoteItemClick(nextPos, false);
                                return;
                            }
                        } else if ("last".equals(action)) {
                            int lastPos = lastClickPosition - 1;
                            if (lastPos >= 0 && sortNotes != null && lastPos < sortNotes.size()) {
                                performNoteItemClick(lastPos, false);
                                return;
                            }
                        } else {
                            // Any other action string counts as a change to the note and reloads
                            // the list.
                            getNotes();
                        }
                    } else {
                        getNotes();
                    }
                    break;
                // a note opened from the search results
                case 2:
                    if (data != null) {
                        String action = data.getAction();
                        if (action != null) {
                            if ("next".equals(action)) {
                                if (mSearchView != null) {
                                    mSearchView.performNextItemClick();
                                    return;
                                }
                            } else if ("last".equals(action)) {
                                if (mSearchView != null) {
                                    mSearchView.performLastItemClick();
                                    return;
                                }
                            } else {
                                if (mSearchView != null) {
                                    mSearchView.reSearch();
                                    return;
                                }
                            }
                        } else {
                            if (mSearchView != null) {
                                mSearchView.reSearch();
                                return;
                            }
                        }
                    } else {
                        if (mSearchView != null) {
                            mSearchView.reSearch();
                            return;
                        }
                    }
                    break;
                // lock verified before moving the selected notes
                case 7:
                    // The lock was passed, so the stored target folder is applied to all selected
                    // notes, then the list, sync flag and home widgets are updated in that order.
                    changeDirSelectAllVerify(changeDirTempId, null);
                    getNotes();
                    ToastHelper.show("验证成功，已移动到对应便签夹~");
                    VipSyncUtils.markDataChanged();
                    NoteWidgetHelper.refreshWidgets();
                    break;
                // lock verified before moving a note found by search
                case 11:
                    // A note id of 0 or less means no search note is pending, so no move is made.
                    if (searchNoteId > 0L) {
                        changeDirSearching(changeDirTempId, null, searchNoteId);
                    }
                    break;
            }
        }
    }

    /**
     * Back is consumed in priority order: guide step, guide close, leaving selection mode, then
     * tab switching; returns true whenever one of these handled it.
     */
    @Override
    public boolean onBackPressed() {
        if (mHighLight != null) {
            // A guide with more steps moves forward before it can be closed.
            if (mHighLight.isShowing() && mHighLight.hasNext()) {
                mHighLight.next();
                return true;
            } else if (mHighLight.isShowing()) {
                mHighLight.dismiss();
                return true;
            }
        }
        if (selecting) {
            cancelSelect();
            return true;
        }
        // The cast assumes this fragment is hosted only by MainViewPagerActivity.
        boolean dirSelect = ((MainViewPagerActivity) getZzBaseAct()).isDirTabSelected();
        // When folders open by default, back returns to the first tab; otherwise back from the
        // folder tab goes to the note tab. Only when already on the home tab does back reach the
        // default handling.
        if (PrefsUtils.getBoolean("SP_KEY_OF_IS_ENABLE_DIR_DEF_OPEN", false)) {
            if (!dirSelect) {
                ((MainViewPagerActivity) getZzBaseAct()).selectFirstTab();
                return true;
            }
        } else {
            if (dirSelect) {
                ((MainViewPagerActivity) getZzBaseAct()).selectNoteTab(true);
                return true;
            }
        }
        return super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onColorChangeEvent(ColorChangeEvent event) {
        if (noteRvAdapter != null) {
            noteRvAdapter.applyColors();
            noteRvAdapter.notifyDataSetChanged();
        }
        // Menu icon and folder name follow the custom font colour, kept separately for night and
        // day mode.
        ImageView ivMenu = (ImageView) findViewById(R.id.iv_menu);
        int defColor;
        if (isNightMode()) {
            defColor = PrefsUtils.getInt("sp_key_of_note_custom_font_color_night", ResourceUtils.getColor(R.color.colorBlackNight));
        } else {
            defColor = PrefsUtils.getInt("sp_key_of_note_custom_font_color", ResourceUtils.getColor(R.color.colorBlack));
        }
        DrawableUtils.tint(ivMenu, defColor);
        if (tvDirName != null) {
            tvDirName.setTextColor(defColor);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewNoteEvent(NewNoteEvent newNoteEvent) {
        addNewNote();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRestoreEvent(RestoreEvent restoreEvent) {
        // A restore already in progress makes this event a no-op, so two restores never run at
        // once.
        if (!MyApplication.isIsRestoring()) {
            // The refresh indicator is shown first so the restore has a running refresh to finish.
            mRefreshLayout.l();
            BackupRestorer.startRestore(getZzBaseAct(), mRefreshLayout);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackupProgressEvent(BackupProgressEvent backupProgressEvent) {
        // Types are checked one by one. Only prepare shows the progress bar and only complete
        // hides it and clears the text.
        if (backupProgressEvent.type == BackupProgressEvent.BackupFileType.prepare) {
            if (mLlBackupProgress != null) {
                mLlBackupProgress.setVisibility(View.VISIBLE);
            }
            if (mTvBackupProgress != null) {
                mTvBackupProgress.setText(getString(R.string.tip_backup_export_prepare));
            }
        }
        if (backupProgressEvent.type == BackupProgressEvent.BackupFileType.text) {
            if (mTvBackupProgress != null) {
                mTvBackupProgress.setText(getString(R.string.tip_backup_export_path));
            }
        }
        if (backupProgressEvent.type == BackupProgressEvent.BackupFileType.media) {
            if (mTvBackupProgress != null) {
                // Media progress is shown as index/count, e.g. 3/10; the closing bracket and dots
                // are appended to the resource text.
                mTvBackupProgress.setText(getString(R.string.tip_backup_export_file) + backupProgressEvent.index + "/" + backupProgressEvent.count + "）...");
            }
        }
        if (backupProgressEvent.type == BackupProgressEvent.BackupFileType.complete) {
            if (mLlBackupProgress != null) {
                mLlBackupProgress.setVisibility(View.GONE);
            }
            if (mTvBackupProgress != null) {
                mTvBackupProgress.setText("");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRestoreProgressEvent(RestoreProgressEvent backupProgressEvent) {
        if (backupProgressEvent.type == RestoreProgressEvent.RestoreFileType.prepare) {
            if (mLlBackupProgress != null) {
                mLlBackupProgress.setVisibility(View.VISIBLE);
            }
            if (mTvBackupProgress != null) {
                mTvBackupProgress.setText(getString(R.string.tip_restore_download_prepare));
            }
        }
        if (backupProgressEvent.type == RestoreProgressEvent.RestoreFileType.downloadText) {
            if (mTvBackupProgress != null) {
                mTvBackupProgress.setText(getString(R.string.tip_restore_download_path));
            }
        }
        if (backupProgressEvent.type == RestoreProgressEvent.RestoreFileType.saveText) {
            if (mTvBackupProgress != null) {
                mTvBackupProgress.setText(getString(R.string.tip_restore_download_save));
            }
        }
        if (backupProgressEvent.type == RestoreProgressEvent.RestoreFileType.downloadMedia) {
            if (mTvBackupProgress != null) {
                mTvBackupProgress.setText(getString(R.string.tip_restore_download_file) + backupProgressEvent.index + "/" + backupProgressEvent.count + "）...");
            }
        }
        if (backupProgressEvent.type == RestoreProgressEvent.RestoreFileType.complete) {
            if (mLlBackupProgress != null) {
                mLlBackupProgress.setVisibility(View.GONE);
            }
            if (mTvBackupProgress != null) {
                mTvBackupProgress.setText("");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataRestoreOkEvent(DataRestoreOkEvent dataRestoreOkEvent) {
        // A restore can replace the folder data, so the list goes back to folder 123 and shows the
        // default name if that folder is gone.
        dirId = 123L;
        NoteDir dir = NoteDbUtils.getDirById(getRealm(), dirId);
        if (dir != null) {
            tvDirName.setText(dir.getName());
        } else {
            tvDirName.setText(getString(R.string.tip_def_dir_name));
        }
        // The layout mode is refreshed before reloading notes, so the notes load into the restored
        // layout.
        updateLayoutMode();
        getNotes();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLayoutModeChangeEvent(LayoutModeChangeEvent layoutModeChangeEvent) {
        updateLayoutMode();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListFontSizeChangeEvent(ListFontSizeChangeEvent event) {
        if (noteRvAdapter != null) {
            noteRvAdapter.loadLayoutConfig();
        }
        // 16 is the fallback list font size when none has been saved.
        UiUtils.setTextSize(PrefsUtils.getInt("sp_key_of_note_list_font_size", 16), tvDirName);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateListBg(ListBgChangeEvent bgChangeEvent) {
        if (noteRvAdapter != null) {
            noteRvAdapter.reloadConfig();
        }
        BgPicEntity p = FontThemeUtils.getListBg();
        ImageView ivListBg = (ImageView) findViewById(R.id.iv_list_bg);
        // hasPic decides whether the title bars, list and bottom bar are styled over a background
        // picture; the plain colour view is hidden but kept in layout while a picture is shown.
        ivListBg.setImageURI(p.uri);
        FontThemeUtils.applyBgToLayouts(p.hasPic, rlMain, rlNoteTitle, rlSelectNoteTitle);
        FontThemeUtils.applyBgToRecyclerView(p.hasPic, findViewById(com.qmuiteam.qmui.R.id.rv));
        FontThemeUtils.applyBgToBottomBar(p.hasPic, llDelete);
        findViewById(R.id.v_list_bg_color).setVisibility(p.hasPic ? View.INVISIBLE : View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListLineHeightChangeEvent(ListLineHeightChangeEvent event) {
        // Each line-setting event reloads config only when the matching adapter type is in use;
        // other layouts ignore it.
        if (noteRvAdapter instanceof SortNoteRvOneLineAdapter) {
            noteRvAdapter.loadLayoutConfig();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImgTextLinesChangeEvent(ImgTextLinesChangeEvent event) {
        if (noteRvAdapter instanceof SortNoteRvImgAdapter) {
            noteRvAdapter.loadLayoutConfig();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListLinesChangeEvent(ListLinesChangeEvent event) {
        if (noteRvAdapter instanceof SortNoteRvDefAdapter) {
            noteRvAdapter.loadLayoutConfig();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGridLinesChangeEvent(GridLinesChangeEvent event) {
        if (noteRvAdapter instanceof SortNoteRvGridAdapter) {
            noteRvAdapter.loadLayoutConfig();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStaggerLinesChangeEvent(StaggerLinesChangeEvent event) {
        if (noteRvAdapter instanceof SortNoteRvStaggerAdapter) {
            noteRvAdapter.loadLayoutConfig();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeLinesChangeEvent(TimeLinesChangeEvent event) {
        if (noteRvAdapter instanceof SortNoteRvTimeLineAdapter) {
            noteRvAdapter.loadLayoutConfig();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDefDirEvent(DefDirEvent event) {
        setDefDirName();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIconColorChangeEvent(IconColorChangeEvent event) {
        View btnScan = findViewById(R.id.btn_scan);
        FontThemeUtils.applyIconColor((ColorImageView) findViewById(R.id.ic_back),
                (ColorImageView) findViewById(R.id.ic_dir_cancel),
                (ColorImageView) findViewById(R.id.ic_select_all),
                (ColorImageView) findViewById(R.id.ic_move),
                (ColorImageView) findViewById(R.id.ic_audio),
                (ColorImageView) findViewById(R.id.ic_audio_white),
                (ColorImageView) findViewById(R.id.ic_share),
                (ColorImageView) findViewById(R.id.ic_move_white),
                (ColorImageView) findViewById(R.id.ic_select_all_white),
                (ColorImageView) findViewById(R.id.ic_play_next),
                (ColorImageView) findViewById(R.id.ic_play_last),
                (ColorImageView) findViewById(R.id.ic_play_stop),
                (ColorImageView) findViewById(R.id.ic_play_play),
                (ColorImageView) findViewById(R.id.ic_rename),
                (ColorImageView) findViewById(R.id.ic_delete),
                (ColorImageView) findViewById(R.id.ic_content),
                (ColorTextView) findViewById(R.id.tv_select_content),
                btnAdd, btnBackup, btnScan);
    }

    @Override
    public void onResume() {
        super.onResume();
        getMessage();
        // The backup button stays hidden in selection mode even when enabled, since its visibility
        // is re-applied on every resume.
        if (PrefsUtils.getBoolean("sp_key_of_is_enable_upload_btn", true) && !selecting) {
            btnBackup.setVisibility(View.VISIBLE);
        } else {
            btnBackup.setVisibility(View.GONE);
        }
        if (mLlCloudHint != null) {
            // The cloud hint shows only while its pref is on and cloud backup is still off.
            mLlCloudHint.setVisibility(PrefsUtils.getBoolean("sp_key_of_cloud_backup_hint", true) && !VipSyncUtils.isCloudBackupEnabled() ? View.VISIBLE : View.GONE);
        }
        if (PrefsUtils.getBoolean("sp_key_of_is_enable_scan_btn", true)) {
            findViewById(R.id.btn_scan).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_scan).setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen drops selection mode, except while a guide is showing, so the guide's
        // steps still see the selection.
        if (selecting && !highlightIsShowing(mHighLight)) {
            cancelSelect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The pending Realm async task is cancelled on stop so it does not finish against a
        // stopped screen.
        cancelRealmAsyncTask(mRealmAsyncTask2);

    }
}
