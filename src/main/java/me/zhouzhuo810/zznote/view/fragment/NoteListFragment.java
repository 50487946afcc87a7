/*
 * Runs the main note list screen. It reads the chosen dir from preferences, loads that dir's notes
 * from Realm into NoteSortBean rows and shows them through one of six adapters picked by the
 * layout mode. A long press on a row enters a selection mode, whose toolbar works on the selected
 * rows: pin, merge, copy, export, move to another dir or send to the recycle bin. Swipe menus on
 * rows add pins, calendar or status-bar reminders and deletion. Writes go through Realm
 * transactions, and getNotes is the only place the rows are rebuilt from the database. Editors and
 * the password screen report back through onActivityResult with request codes 1, 2, 7 and 11,
 * while EventBus events from other screens reload adapter config, layout, theme and backup or
 * restore progress.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import theme.DisposableHolder;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import io.realm.Realm;
import io.realm.RealmAsyncTask;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.event.GridLinesChangeEvent;
import me.zhouzhuo810.zznote.event.ImgTextLinesChangeEvent;
import me.zhouzhuo810.zznote.event.ListLinesChangeEvent;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.NotificationPermissionUtils;
import me.zhouzhuo810.zznote.utils.AndroidVersionUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.CalendarUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.view.act.MainViewPagerActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownAddImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownAddPlusImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordAddImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;
import me.zhouzhuo810.zznote.widget.FastSwipeRecyclerView;
import me.zhouzhuo810.zznote.widget.MarkView;
import me.zhouzhuo810.zznote.widget.SearchView;

import org.greenrobot.eventbus.EventBus;

import pickerlistener.OnTimeSelectChangeListener;
import pickerlistener.OnTimeSelectListener;

import pickerview.TimePickerView;
import android.view.LayoutInflater;
import android.widget.RadioGroup;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener;
import me.zhouzhuo810.zznote.common.bean.ChooseSortStyle;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.event.StaggerLinesChangeEvent;
import me.zhouzhuo810.zznote.event.TimeLinesChangeEvent;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.view.adapter.ChooseSortStyleRvAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import me.zhouzhuo810.zznote.widget.theme.CustomFontTextView;
import org.litepal.LitePal;
import android.graphics.RectF;
import androidx.lifecycle.Lifecycle;
import cloudapi.AliyunCloudApi;
import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import threadpool.AppExecutors;
import guide.HighlightGuide;
import guideconfig.GuideConfig;
import guideanim.GuideHideAnimator;
import guideanim.GuideShowAnimator;
import guideposition.GuideArrowStyle;
import guideposition.GuidePositionCalculator;
import java.util.Collections;
import java.util.Locale;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.ConfigPrefs;
import me.zhouzhuo810.magpiex.utils.LocaleUtils;
import me.zhouzhuo810.magpiex.utils.ScreenUtils;
import me.zhouzhuo810.zznote.common.bean.ExportSortEntity;
import me.zhouzhuo810.zznote.event.BackupEvent;
import me.zhouzhuo810.zznote.event.CheckRestoreEvent;
import me.zhouzhuo810.zznote.utils.DateFormatUtils2;
import me.zhouzhuo810.zznote.utils.DeviceUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.adapter.ExportSortRvAdapter;
import android.app.AlertDialog;
import android.os.Bundle;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.realm.RealmResults;
import io.realm.Sort;
import java.io.IOException;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.LogUtils2;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailPlusImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingHomeThemeActivity;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvDefAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvGridAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvImgAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvStaggerAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvTimeLineAdapter;
import me.zhouzhuo810.zznote.widget.theme.ColorImageView;
import com.chad.library.adapter.base.entity.node.BaseNode;
import autodispose2.ObservableSubscribeProxy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import java.util.concurrent.TimeUnit;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.event.GetAllDirEvent;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.other.PwdVerifyActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingBackupActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseNoteDirTreeRvAdapter;
import me.zhouzhuo810.zznote.widget.maxheight.MaxHeightRecyclerView;
import rxview.ViewClicks;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvOneLineAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixStaggerLayoutManager;
import android.graphics.drawable.ColorDrawable;
import androidx.appcompat.widget.AppCompatImageView;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;
import kotlin.Unit;
import me.zhouzhuo810.zznote.utils.BackupUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.ViewClickBinder;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.other.NoticeRecordActivity;
import android.app.Activity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import me.zhouzhuo810.zznote.common.bean.BgPicEntity;
import me.zhouzhuo810.zznote.event.BackupProgressEvent;
import me.zhouzhuo810.zznote.event.ColorChangeEvent;
import me.zhouzhuo810.zznote.event.DataRestoreOkEvent;
import me.zhouzhuo810.zznote.event.DefDirEvent;
import me.zhouzhuo810.zznote.event.IconColorChangeEvent;
import me.zhouzhuo810.zznote.event.LayoutModeChangeEvent;
import me.zhouzhuo810.zznote.event.ListBgChangeEvent;
import me.zhouzhuo810.zznote.event.ListFontSizeChangeEvent;
import me.zhouzhuo810.zznote.event.ListLineHeightChangeEvent;
import me.zhouzhuo810.zznote.event.NewNoteEvent;
import me.zhouzhuo810.zznote.event.RestoreEvent;
import me.zhouzhuo810.zznote.event.RestoreProgressEvent;
import me.zhouzhuo810.zznote.utils.BackupRestorer;
import me.zhouzhuo810.zznote.widget.theme.ColorTextView;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import java.io.File;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;

/**
 * 备忘录 Fragment
 */
public class NoteListFragment extends BaseFragment {

    /**
     * Container of the selection toolbar actions. It is visible only in selection mode, and its
     * empty click listener makes it swallow taps so they never reach the list behind it.
     */
    private ViewGroup llDelete;
    /**
     * Show mode currently applied to rvNote. It starts at -1, which matches no mode, so the first
     * updateLayoutMode call always installs an adapter. It holds the computed show mode (0 to 5,
     * or any other stored value), not the raw preference value.
     */
    int mCurLayoutMode = -1;

    /***
     * 列表Rv适配器
     */
    RvBaseAdapter<NoteSortBean> noteRvAdapter;
    /**
     * Rows for the current dir. getNotes clears and refills this same list object rather than
     * replacing it. The show*Mode methods pass it to the adapters they create, and adapter
     * positions from click, swipe and drag callbacks are used as indices into it.
     */
    private List<NoteSortBean> sortNotes;

    /**
     * Note the reminder flow works on. addAlarmHint and cancelAlarmHint set it, and chooseHintTime
     * and addNotification read it. Cast to int, it also serves as the notification id and the
     * PendingIntent request code.
     */
    private long hintNoteId;

    /**
     * Time picker built once by chooseHintTime and then reused. The spinner, checkbox and label
     * fields below are bound from the picker's custom layout, so they stay null until
     * chooseHintTime has run at least once.
     */
    private TimePickerView pvTime;
    private AppCompatSpinner mSpDays;
    private AppCompatSpinner mSpUnits;
    private CheckBox mCbRepeat;
    private TextView mTvTargetTime;

    /**
     * 是否在笔记选择模式
     */
    private boolean selecting = false;
    private TextView tvSelectAll;
    private ImageView mIvMsg;

    /**
     * Target dir id kept while PwdVerifyActivity runs. onActivityResult reads it for request code
     * 7 (selected rows) and request code 11 (notes found by search).
     */
    private long changeDirTempId;
    // ids of the notes found by search that wait for the password (request code 11)
    private long[] changeDirTempIds;
    // ids of the selected notes joined by '#', kept while the password is verified
    private StringBuilder sbVerifyTemp;

    //添加备忘录
    private View btnAdd;
    /**
     * Hidden while selecting. Outside selection mode, onResume and cancelSelect show it only when
     * the upload-button preference is on.
     */
    private View btnBackup;
    private FrameLayout mContainerTop;
    private FrameLayout mContainerBottom;
    /**
     * Unread-message dot. getMessage shows it only when the message service answers with result
     * code 1.
     */
    private MarkView mMarkView;

    /**
     * Night mode that the last full switchDayNightMode pass applied. It is null until the first
     * pass, so that pass always runs. Later passes return early when the mode has not changed.
     */
    private Boolean lastNightMode = null;

    /**
     * Theme holder built in initView. switchDayNightMode calls setTheme on it with the day or
     * night style so the registered background view follows the mode.
     */
    private DisposableHolder mColorful;

    /**
     * Records the note for a reminder and offers the two reminder kinds. The title is the
     * R.string.zznote text followed by the note id, so id 42 gives that text plus "42".
     * cancelAlarmHint rebuilds the title the same way and deletes calendar events by it, so the
     * two methods must keep the same format.
     */
    final void addAlarmHint(long noteId, String content) {
        hintNoteId = noteId;
        hintTitle = getString(R.string.zznote) + noteId;
        hintContent = content;

        String[] items = new String[]{
                getString(R.string.add_to_my_mobile_calendar),
                getString(R.string.add_as_status_notification)
        };
        // The fields set above are what chooseHintTime and addNotification read later. The dialog
        // itself only passes the tapped index to ReminderClickListener.
        getZzBaseAct().showListDialog(getString(R.string.choose_one), false, false, items, new ReminderClickListener(this));
    }

    private String hintTitle;
    private String hintContent;
    /**
     * Millis chosen in the picker. It is set before the past-time check, so it changes even when
     * the chosen time is rejected.
     */
    private long selectedHintTime;
    private View viewFooter;
    SearchView mSearchView;
    private ImageView mIvExportTxt;
    private ImageView ivShowMode;
    private ImageView ivChangeDir;
    private ImageView ivCopyTxt;
    private ImageView ivRecycle;
    private ImageView ivSearch;
    private LinearLayout llNoResult;
    /**
     * When nonzero, getNotes finds this note's row index in the loaded list and posts a scroll to
     * it.
     */
    long locationNoteId;
    /**
     * Guide currently built. Both guide methods assign it. onBackPressed uses it to step through
     * or close the guide, and onPause checks it before leaving selection mode.
     */
    HighlightGuide mHighLight;
    private LinearLayout mLlBackupProgress;
    private LinearLayout mLlCloudHint;
    /**
     * Pending background transaction that builds the dir list for the move dialog.
     * changeDirToOther cancels it before starting a new one, and onStop cancels it too.
     */
    private RealmAsyncTask mRealmAsyncTask2;
    private SmartRefreshLayout mRefreshLayout;
    private TextView mTvBackupProgress;
    private RelativeLayout rlMain;
    private RelativeLayout rlNoteTitle;
    private RelativeLayout rlSelectNoteTitle;
    FastSwipeRecyclerView rvNote;
    long searchNoteId;
    /***
     * 当前目录名称
     */
    TextView tvDirName;
    /**
     * Dir whose notes are shown. In getNotes the value 123L selects queryVisibleNotes and enables
     * dir names on rows, and any other id selects queryNotesInDir. getNotes overwrites this field
     * from the saved preference on every call, so the preference is the real source.
     */
    long dirId = 123L;
    /**
     * Time and row of the last opened note. performNoteItemClick uses them to drop a repeat tap on
     * the same row, and onActivityResult steps one row away from lastClickPosition for "next" and
     * "last".
     */
    long lastClickTime = 0L;
    int lastClickPosition = -1;

    /**
     * Opens an editor for a new note in the current dir. When markdown is the default, a second
     * flag picks the new or old markdown editor; otherwise the rich text editor opens. Request
     * code 1 makes onActivityResult reload the list when the editor returns RESULT_OK.
     */
    private void addNewNote() {
        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_def_markdown", false)) {
            boolean newVersion = PreferenceUtils.getBoolean("sp_key_of_new_version_markdown", true);
            Intent intent = new Intent(getContext(), newVersion ? MarkdownAddPlusImmersiveActivity.class : MarkdownAddImmersiveActivity.class);
            intent.putExtra("dirId", dirId);
            intent.putExtra("dirName", tvDirName.getText().toString().trim());
            startActivityForResult(intent, 1);
        } else {
            Intent intent = new Intent(getContext(), SpanPicWordAddImmersiveActivity.class);
            intent.putExtra("dirId", dirId);
            intent.putExtra("dirName", tvDirName.getText().toString().trim());
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Posts a status-bar reminder for hintNoteId and flags the note as having a reminder. Without
     * notification permission it only opens the system settings and returns, so the user has to
     * start the flow again after granting.
     */
    final void addNotification() {
        if (!NotificationPermissionUtils.isNotificationEnabled(getContext())) {
            ToastHelper.showShortToast(getString(R.string.please_open_notification_permission));
            NotificationPermissionUtils.openNotificationSettings(getContext());
            return;
        }
        // An id of 0 or below means no note was chosen. A note that is no longer in Realm is
        // skipped without any message.
        if (hintNoteId > 0) {
            Note note = NoteRepository.getNote(getRealm(), hintNoteId);
            if (note != null) {
                String content = note.getPreviewContent();
                // On Android 8 and later a notification shows only on an existing channel, here
                // the one with id "ZzNote". The notification is also marked ongoing, so the user
                // cannot swipe it away, and it is removed when tapped.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(AppContextHolder.getContext(), "ZzNote")
                        .setTicker(getString(R.string.your_note_reminder))
                        .setContentTitle(getString(R.string.note_reminder))
                        .setContentText(content)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setOngoing(true)// 设置常驻不可被清除
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setDefaults(Notification.DEFAULT_SOUND);

                Intent intent = new Intent();
                intent.setClass(AppContextHolder.getContext(), SpanPicWordDetailImmersiveActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("noteId", hintNoteId);
                // The note id cast to int is the request code, so each note gets its own
                // PendingIntent and FLAG_UPDATE_CURRENT refreshes its extras when the same note is
                // reminded again. Android 12 and later require an explicit mutability flag, hence
                // FLAG_IMMUTABLE on those versions.
                PendingIntent pendingIntent = PendingIntent.getActivity(AppContextHolder.getContext(), (int) hintNoteId, intent, AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);

                NotificationManagerCompat manager = NotificationManagerCompat.from(AppContextHolder.getContext());
                // cancelNotification cancels with the same int cast, so it removes exactly this
                // notification.
                manager.notify((int) hintNoteId, builder.build());
                try {
                    try {
                        Realm realm = getRealm();
                        // Realm throws if beginTransaction is called while a transaction is
                        // already open, so any leftover transaction is cancelled first, which
                        // discards its uncommitted changes. The same guard appears before the
                        // other manual transactions in this class.
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        realm.beginTransaction();
                        // The hint flag drives the swipe menu label, which becomes "edit" instead
                        // of "add" for the reminder item. timeMills is the modification time that
                        // rows show when the time style is 0.
                        note.setHint(true);
                        note.setTimeMills(System.currentTimeMillis());
                        realm.commitTransaction();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ToastHelper.showShortToast(getString(R.string.add_as_status_notification_success));
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                // Rebuilds the rows so the new reminder flag reaches the adapter.
                getNotes();
            }
        }
    }

    /**
     * Removes both kinds of reminder for a note. The status notification is cancelled at once. The
     * calendar events and the note's hint flag are changed only inside the callback passed to the
     * calendar permission request. Events are matched by the same title that addAlarmHint builds.
     */
    final void cancelAlarmHint(long noteId) {
        hintNoteId = noteId;
        hintTitle = getString(R.string.zznote) + noteId;
        cancelNotification();
        // Everything in this lambda runs from the activity's permission helper, not directly here.
        // That includes clearing the hint flag and reloading the rows.
        getZzBaseAct().requestCalendarReadPermission(() -> {
            try {
                CalendarUtils.deleteEventsByTitle(getContext(), hintTitle);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // The success toast shows even when deleting the calendar events threw, because that
            // exception is only printed.
            ToastHelper.showShortToast(getString(R.string.cancel_reminder_success));
            try {
                Note note = NoteRepository.getNote(getRealm(), noteId);
                if (note != null) {
                    try {
                        Realm realm = getRealm();
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        realm.beginTransaction();
                        note.setHint(false);
                        note.setTimeMills(System.currentTimeMillis());
                        realm.commitTransaction();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            getNotes();
        });
    }

    /**
     * Cancels the notification for hintNoteId with the same int cast addNotification used. Any
     * failure is printed and ignored.
     */
    private void cancelNotification() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(AppContextHolder.getContext());
        try {
            manager.cancel((int) hintNoteId);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Leaves selection mode and restores the normal screen. Pull-to-refresh follows its preference
     * again, the pager can swipe and swipe menus return. The add button reappears, and the scan
     * and backup buttons reappear only when their preferences allow. selectAll(false, false) runs
     * last, which hides every checkbox, clears every selection flag and refreshes the adapter.
     */
    private void cancelSelect() {
        tvSelectAll.setText(getString(R.string.select_all));
        selecting = false;
        mRefreshLayout.setEnableRefresh(PreferenceUtils.getBoolean("sp_key_of_is_enable_pull_restore_data", true));
        ((MainViewPagerActivity) getZzBaseAct()).setViewPagerScroll(!selecting);
        rvNote.setSwipeItemMenuEnabled(!selecting);
        rlNoteTitle.setVisibility(View.VISIBLE);
        rlSelectNoteTitle.setVisibility(View.GONE);
        llDelete.setVisibility(View.GONE);
        btnAdd.setVisibility(View.VISIBLE);
        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_scan_btn", true)) {
            findViewById(R.id.btn_scan).setVisibility(View.VISIBLE);
        }
        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_upload_btn", true)) {
            btnBackup.setVisibility(View.VISIBLE);
        }
        selectAll(false, false);
    }

    /**
     * Moves notes by id. It is used for notes picked from search and, with a null password, after
     * verification with request code 11. Each note gets its own transaction, so a failure on one
     * note leaves the earlier moves committed. The target dir's password is written onto each note
     * and its selection state is cleared. A null id array does nothing, not even the toast.
     */
    private void changeDirSearching(long dirId, String password, long... selectedId) {
        if (selectedId != null) {
            for (long noteId : selectedId) {
                Note note = NoteRepository.getNote(getRealm(), noteId);
                if (note != null) {
                    try {
                        Realm realm = getRealm();
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        realm.beginTransaction();
                        note.setDirId(dirId);
                        note.setTimeMills(System.currentTimeMillis());
                        note.setPassword(password);
                        note.setSelected(false);
                        note.setShowCb(false);
                        realm.commitTransaction();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            me.zhouzhuo810.zznote.utils.VipSyncUtils.updateLastEditTime();
            ToastHelper.showShortToast("移动完成～");
        }
    }

    /**
     * Moves every selected row in sortNotes to dirId inside one transaction, writing the target
     * password and clearing the selection flags. The caller reloads the list afterwards.
     */
    private void changeDirSelectAll(long dirId, String pwd) {
        try {
            Realm realm = getRealm();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            for (NoteSortBean bean : sortNotes) {
                if (bean.isSelected()) {
                    Note note = NoteRepository.getNote(getRealm(), bean.getId());
                    if (note != null) {
                        note.setDirId(dirId);
                        note.setTimeMills(System.currentTimeMillis());
                        note.setPassword(pwd);
                        note.setSelected(false);
                        note.setShowCb(false);
                    }
                }
            }
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replays a move saved before password verification. sbVerifyTemp holds ids joined by '#', so
     * "17#42" splits into 17 and 42, while a single id has no '#' and is parsed directly. An empty
     * builder moves nothing. Only notes that are found and loaded are moved, each in its own
     * transaction.
     */
    private void changeDirSelectAllVerify(long dirId, String pwd) {
        String selectId = sbVerifyTemp.toString();
        if (selectId.length() > 0) {
            if (selectId.contains("#")) {
                String[] selectIds = selectId.split("#");
                for (String ids : selectIds) {
                    long id = Long.parseLong(ids);
                    Note note = NoteRepository.getNote(getRealm(), id);
                    if (note != null && note.isLoaded()) {
                        try {
                            Realm realm = getRealm();
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            realm.beginTransaction();
                            note.setDirId(dirId);
                            note.setTimeMills(System.currentTimeMillis());
                            note.setPassword(pwd);
                            note.setSelected(false);
                            note.setShowCb(false);
                            realm.commitTransaction();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                Note note = NoteRepository.getNote(getRealm(), Long.parseLong(selectId));
                if (note != null && note.isLoaded()) {
                    try {
                        Realm realm = getRealm();
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        realm.beginTransaction();
                        note.setDirId(dirId);
                        note.setTimeMills(System.currentTimeMillis());
                        note.setPassword(pwd);
                        note.setSelected(false);
                        note.setShowCb(false);
                        realm.commitTransaction();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds the dir choice list on a background Realm and then opens the move dialog. The dialog
     * also opens on error, using whatever list is already present. A pending earlier build is
     * cancelled first so that only one build can reach the dialog. With tempDir true the tempId
     * values are the notes to move; otherwise the selected rows are moved.
     */
    final void changeDirToOther(boolean tempDir, long... tempId) {
        getZzBaseAct().cancelRealmAsyncTask(mRealmAsyncTask2);
        mRealmAsyncTask2 = getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                countNoteDirsChoose(realm);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                showChangeDirDialog(tempDir, tempId);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                showChangeDirDialog(tempDir, tempId);
            }
        });
    }

    /**
     * Saves the chosen line count as index plus one, so tapping "3" (index 2) stores 3. The event
     * reaches onGridLinesChangeEvent, which reloads config only when the grid adapter is active.
     */
    private void chooseGridLines() {
        String[] items = new String[]{
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"
        };
        getZzBaseAct().showListDialog(getString(R.string.choose_lines), false, true, items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceUtils.putInt("sp_key_of_grid_lines", which + 1);
                EventBus.getDefault().post(new GridLinesChangeEvent());
            }
        });
    }

    /**
     * Lets the user pick a calendar reminder time and a repeat rule for hintNoteId. The picker is
     * built on the first call only. Later calls just reset its date and show it again.
     */
    final void chooseHintTime() {
        if (pvTime == null) {
            Calendar selectedDate = Calendar.getInstance();//系统当前时间
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            endDate.add(Calendar.YEAR, 1);//结束时间增加一年
            startDate.set(Calendar.DATE, 1);//设置月初一号

            // On submit, a time before now is rejected with a toast. Otherwise the repeat rule is
            // built, the calendar event is written, and on success the note is flagged and the
            // rows are reloaded.
            pvTime = new pickerbuilder.TimePickerBuilder(getContext(), new OnTimeSelectListener() {

                @Override
                public void onTimeSelect(Date date, View v) {
                    selectedHintTime = date.getTime();
                    if (date.getTime() < System.currentTimeMillis()) {
                        ToastHelper.showShortToast(getString(R.string.reminder_time_error));
                        return;
                    }

                    // Spinner positions start at 0, so position 0 means an interval of 1. For
                    // example, days position 2 with units position 1 gives
                    // "FREQ=WEEKLY;INTERVAL=3". A unit position outside 0 to 3 leaves rRule null.
                    int intervalCount = mSpDays.getSelectedItemPosition() + 1;
                    int selectedItemPosition = mSpUnits.getSelectedItemPosition();
                    String rRule = null;
                    switch (selectedItemPosition) {
                        case 0:
                            rRule = "FREQ=DAILY;INTERVAL=" + intervalCount;
                            break;
                        case 1:
                            rRule = "FREQ=WEEKLY;INTERVAL=" + intervalCount;
                            break;
                        case 2:
                            rRule = "FREQ=MONTHLY;INTERVAL=" + intervalCount;
                            break;
                        case 3:
                            rRule = "FREQ=YEARLY;INTERVAL=" + intervalCount;
                            break;
                    }

                    boolean success = false;
                    try {
                        // The repeat checkbox state is passed along with rRule. A throw inside the
                        // call counts as failure, because success stays false.
                        success = CalendarUtils.addCalendarEvent(getContext(), hintTitle, hintContent
                                , selectedHintTime, mCbRepeat.isChecked(), rRule, 0);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    if (success) {
                        Note note = NoteRepository.getNote(getRealm(), hintNoteId);
                        if (note != null) {
                            try {
                                Realm realm = getRealm();
                                if (realm.isInTransaction()) {
                                    realm.cancelTransaction();
                                }
                                realm.beginTransaction();
                                note.setHint(true);
                                // hintTime keeps the chosen moment, while timeMills records when
                                // the note was last changed.
                                note.setHintTime(date.getTime());
                                note.setTimeMills(System.currentTimeMillis());
                                realm.commitTransaction();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            getNotes();
                        }
                        ToastHelper.showShortToast(getString(R.string.add_reminder_success2) + DateTimeUtils.formatDateTime(date.getTime()) + getString(R.string.remind));
                    } else {
                        ToastHelper.showShortToast(getString(R.string.add_reminder_failure));
                    }
                }
            }).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                @Override
                public void onTimeSelectChanged(Date date) {
                    // Keeps the header label in step with the wheels while they scroll. The label
                    // is null until the custom layout has been bound.
                    if (mTvTargetTime != null) {
                        mTvTargetTime.setText(DateTimeUtils.formatDateTime(date.getTime()) + " (" + DateTimeUtils.formatWeek(date.getTime()) + ")");
                    }
                }
            }).setLayoutRes(R.layout.layout_hint_repeat, new picker.ViewBinder() {
                @Override
                public void bindView(View v) {
                    // Setting a listener, even an empty one, makes the date area clickable, so
                    // taps on it are consumed instead of passing through.
                    v.findViewById(R.id.cl_date).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    mSpDays = v.findViewById(R.id.sp_days);
                    mSpUnits = v.findViewById(R.id.sp_time_units);
                    mCbRepeat = v.findViewById(R.id.cb_repeat);
                    mCbRepeat.setBackground(DrawableUtils.createCheckableDrawable(getContext(),
                            R.drawable.cb_normal,
                            R.drawable.cb_checked,
                            DrawableUtils.getThemeIconColor()
                    ));
                    mTvTargetTime = v.findViewById(R.id.tv_target_time);

                    TextView tvScrollToNow = v.findViewById(R.id.tv_scroll_to_now);
                    tvScrollToNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // This button only closes the picker, and no time is returned.
                            pvTime.dismiss();
                        }
                    });
                    TextView tvSetNotify = v.findViewById(R.id.tv_set_notify);
                    tvSetNotify.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // returnData fires onTimeSelect with the current wheel date, and then
                            // the picker closes.
                            pvTime.returnData();
                            pvTime.dismiss();
                        }
                    });
                }
            }).setType(new boolean[]{true, true, true, true, true, false}).setContentTextSize(18).setTitleSize(20).setTitleText("Title").setOutSideCancelable(true)
                    .isCyclic(true).setTitleColor(Color.BLACK).setDividerColor(DrawableUtils.getThemeIconColor()).setTextColorCenter(DrawableUtils.getThemeIconColor())
                    .setTextColorOut(ResourceUtils.getResourceInt(R.color.colorPrimary)).setSubmitColor(Color.BLUE).setCancelColor(Color.BLUE).setTitleBgColor(0xFF666666)
                    .setBgColor(Color.WHITE).setDate(selectedDate).setRangDate(startDate, endDate).setLabel(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.year_str), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.month_str)
                            , me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.day_str), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.hours_str), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.minutes_str), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.seconds_str))
                    .isCenterLabel(false).isDialog(false).setItemVisibleCount(5).build();
        }
        // Each opening starts one whole minute ahead, so 10:15:42 becomes 10:16:00 and the default
        // is never already in the past. Calendar.add rolls the hour or day over when the minute
        // passes 59.
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.add(Calendar.MINUTE, 1);
        pvTime.setDate(selectedDate);
        pvTime.show();
        if (mTvTargetTime != null) {
            mTvTargetTime.setText(DateTimeUtils.formatDateTimeOfDate(selectedDate.getTime()) + " (" + DateTimeUtils.formatWeek(selectedDate.getTime()) + ")");
        }
    }

    /**
     * The items start at 3, so the index is offset by 3: index 0 stores 3 and the last index, 9,
     * stores 12.
     */
    private void chooseImgTextLines() {
        String[] items = new String[]{
                "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"
        };
        getZzBaseAct().showListDialog(getString(R.string.choose_lines), false, true, items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceUtils.putInt("sp_key_of_img_text_lines", which + 3);
                EventBus.getDefault().post(new ImgTextLinesChangeEvent());
            }
        });
    }

    /**
     * Uses the same index-plus-one scheme as chooseGridLines under its own key.
     * onListLinesChangeEvent applies it only when the default list adapter is active.
     */
    private void chooseListLines() {
        String[] items = new String[]{
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"
        };
        getZzBaseAct().showListDialog(getString(R.string.choose_lines), false, true, items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceUtils.putInt("sp_key_of_def_lines", which + 1);
                EventBus.getDefault().post(new ListLinesChangeEvent());
            }
        });
    }


    /***
     * 列表时间格式
     */
    private void chooseListTimeFormat() {
        // Only one view dialog is shown at a time, so a call while one is open does nothing.
        if (DialogUtils.isViewDialogShowing()) {
            return;
        }
        // The stored value is an index into the time_format array, so 2 means the third entry.
        // getNotes passes it to DateTimeUtils.formatDate when building each row's date.
        int timeFormat = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_format", 0);

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_view_choose_note_sort, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(dialogView);

        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.choose_note_list_time_format));
        RecyclerView rv = dialogView.findViewById(R.id.recycler_view);
        TextView tvReset = dialogView.findViewById(R.id.tv_reset);
        TextView tvOk = dialogView.findViewById(R.id.tv_ok);

        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
            }
        });

        rv.setLayoutManager(new FixLinearLayoutManager(getContext()));

        List<ChooseSortStyle> list = new ArrayList<>();
        String[] names = me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.time_format);
        for (int i = 0; i < names.length; i++) {
            ChooseSortStyle sortStyle = new ChooseSortStyle(i, names[i], timeFormat == i);
            list.add(sortStyle);
        }

        ChooseSortStyleRvAdapter adapter = new ChooseSortStyleRvAdapter(getContext(), list);
        // Behaves like a radio group: clearing every flag and then setting the tapped one leaves
        // exactly one row chosen.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (adapter.getData() != null && position >= 0) {
                    for (ChooseSortStyle info : adapter.getData()) {
                        info.setChoosed(false);
                    }
                    adapter.getData().get(position).setChoosed(true);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        rv.setAdapter(adapter);

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the choice, lets the adapter re-read the format and reloads the rows. The
                // reload is needed because each row's date string is built in getNotes, not in the
                // adapter.
                DialogUtils.dismissViewDialog();
                ChooseSortStyle selected = adapter.getChoosedStyle();
                if (selected != null) {
                    PreferenceUtils.putInt2("sp_key_of_note_time_format", selected.getId());
                }
                //刷新
                if (noteRvAdapter != null) {
                    noteRvAdapter.refreshTimeFormat();
                }
                getNotes();
            }
        });

        // The dialog opens only while the activity is visible; otherwise the built view is
        // dropped.
        if (getZzBaseAct().isActVisible()) {
            DialogUtils.showViewDialog(getContext(), dialogView, true, null);
        }
    }

    /***
     * 列表时间样式
     */
    private void chooseListTimeType() {
        // Style 0 dates rows by modification time and 1 by creation time, which getNotes reads.
        // Tapping an item only moves the check mark and reloads; the style is stored only when OK
        // is pressed.
        if (DialogUtils.isViewDialogShowing()) {
            return;
        }
        int timeStyle = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_style", 0);

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_view_choose_note_sort, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(dialogView);

        RecyclerView rv = dialogView.findViewById(R.id.recycler_view);
        TextView tvReset = dialogView.findViewById(R.id.tv_reset);
        TextView tvOk = dialogView.findViewById(R.id.tv_ok);

        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
            }
        });

        rv.setLayoutManager(new FixLinearLayoutManager(getContext()));

        List<ChooseSortStyle> list = new ArrayList<>();
        list.add(new ChooseSortStyle(0, getString(R.string.split_line_style), timeStyle == 0));
        list.add(new ChooseSortStyle(1, getString(R.string.graph), timeStyle == 1));

        ChooseSortStyleRvAdapter adapter = new ChooseSortStyleRvAdapter(getContext(), list);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (adapter.getData() != null && position >= 0) {
                    for (ChooseSortStyle info : adapter.getData()) {
                        info.setChoosed(false);
                    }
                    adapter.getData().get(position).setChoosed(true);
                    adapter.notifyDataSetChanged();
                    getNotes();
                }
            }
        });
        rv.setAdapter(adapter);

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChooseSortStyle selected = adapter.getChoosedStyle();
                if (selected != null) {
                    PreferenceUtils.putInt2("sp_key_of_note_time_style", selected.getId());
                }
                DialogUtils.dismissViewDialog();
                getNotes();
            }
        });

        if (getZzBaseAct().isActVisible()) {
            DialogUtils.showViewDialog(getContext(), dialogView, true, null);
        }
    }

    /***
     * 排序方式
     */
    private void chooseSortStyle(boolean isAll) {
        // Edits one of 16 sort styles, stored globally when isAll is true and for the current dir
        // only otherwise. The style is shown as three radio groups and rebuilt from them on OK.
        // For each value from 0 to 15, the preselected combination maps back to the same value, so
        // opening and confirming without changes keeps the style.
        if (DialogUtils.isViewDialogShowing()) {
            return;
        }
        int sortStyle = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        if (!isAll) {
            // A dir-level style overrides the global one. The global value is passed in as the
            // fallback for a dir that has none.
            sortStyle = NoteRepository.getSortStyle(getRealm(), dirId, sortStyle);
        }
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_choose_sort_style, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(dialogView);
        TextView tvTitle = dialogView.findViewById(R.id.tv_title);
        if (!isAll) {
            tvTitle.setText("「" + tvDirName.getText().toString() + "」列表排序方式");
        }
        RadioGroup rgContent = dialogView.findViewById(R.id.rg_group_content);
        RadioGroup rgDirection = dialogView.findViewById(R.id.rg_group_sort_direction);
        RadioGroup rgStyle = dialogView.findViewById(R.id.rg_group_style);
        CustomFontTextView tvReset = dialogView.findViewById(R.id.tv_reset);
        CustomFontTextView tvOk = dialogView.findViewById(R.id.tv_ok);
        // The radio ids are literal numbers. These cases and the combining code in the OK handler
        // must use the same ids, or the styles will not map back. A value outside 0 to 15 leaves
        // the groups at their layout defaults.
        switch (sortStyle) {
            case 0:
                rgContent.check(2131297824);
                rgDirection.check(2131297811);
                rgStyle.check(2131297812);
                break;
            case 1:
                rgContent.check(2131297810);
                rgDirection.check(2131297811);
                rgStyle.check(2131297812);
                break;
            case 2:
                rgContent.check(2131297814);
                rgDirection.check(2131297807);
                rgStyle.check(2131297812);
                break;
            case 3:
                rgContent.check(2131297824);
                rgDirection.check(2131297807);
                rgStyle.check(2131297812);
                break;
            case 4:
                rgContent.check(2131297810);
                rgDirection.check(2131297807);
                rgStyle.check(2131297812);
                break;
            case 5:
                rgContent.check(2131297810);
                rgDirection.check(2131297811);
                rgStyle.check(2131297820);
                break;
            case 6:
                rgContent.check(2131297810);
                rgDirection.check(2131297807);
                rgStyle.check(2131297820);
                break;
            case 7:
                rgContent.check(2131297824);
                rgDirection.check(2131297811);
                rgStyle.check(2131297820);
                break;
            case 8:
                rgContent.check(2131297824);
                rgDirection.check(2131297807);
                rgStyle.check(2131297820);
                break;
            case 9:
                rgContent.check(2131297814);
                rgDirection.check(2131297807);
                rgStyle.check(2131297820);
                break;
            case 10:
                rgContent.check(2131297814);
                rgDirection.check(2131297811);
                rgStyle.check(2131297820);
                break;
            case 11:
                rgContent.check(2131297814);
                rgDirection.check(2131297811);
                rgStyle.check(2131297812);
                break;
            case 12:
                rgContent.check(2131297816);
                rgDirection.check(2131297807);
                rgStyle.check(2131297812);
                break;
            case 13:
                rgContent.check(2131297816);
                rgDirection.check(2131297811);
                rgStyle.check(2131297812);
                break;
            case 14:
                rgContent.check(2131297816);
                rgDirection.check(2131297807);
                rgStyle.check(2131297820);
                break;
            case 15:
                rgContent.check(2131297816);
                rgDirection.check(2131297811);
                rgStyle.check(2131297820);
                break;
            default:
                break;
        }
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
            }
        });
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
                //选择排序方式
                int selectedContent = rgContent.getCheckedRadioButtonId();
                int selectedSortDirection = rgDirection.getCheckedRadioButtonId();
                int selectedStyle = rgStyle.getCheckedRadioButtonId();
                int selectId;
                //由排序内容、方向和样式组合出排序方式
                selectId = 1;
                // If the checked content id matches none of the four branches, selectId keeps its
                // fallback value of 1.
                if (selectedContent == 2131297810) {
                    if (selectedSortDirection == 2131297807) {
                        if (selectedStyle == 2131297812) {
                            selectId = 4;
                        } else {
                            selectId = 6;
                        }
                    } else if (selectedStyle != 2131297812) {
                        selectId = 5;
                    }
                } else if (selectedContent == 2131297824) {
                    if (selectedSortDirection == 2131297807) {
                        if (selectedStyle == 2131297812) {
                            selectId = 3;
                        } else {
                            selectId = 8;
                        }
                    } else if (selectedStyle == 2131297812) {
                        selectId = 0;
                    } else {
                        selectId = 7;
                    }
                } else if (selectedContent == 2131297814) {
                    if (selectedSortDirection == 2131297807) {
                        if (selectedStyle == 2131297812) {
                            selectId = 2;
                        } else {
                            selectId = 9;
                        }
                    } else if (selectedStyle == 2131297812) {
                        selectId = 11;
                    } else {
                        selectId = 10;
                    }
                } else if (selectedContent == 2131297816) {
                    if (selectedSortDirection == 2131297807) {
                        if (selectedStyle == 2131297812) {
                            selectId = 12;
                        } else {
                            selectId = 14;
                        }
                    } else if (selectedStyle == 2131297812) {
                        selectId = 13;
                    } else {
                        selectId = 15;
                    }
                }
                // Global styles go to preferences and dir styles to the dir record. The adapter
                // gets the new style, then refreshNoteFields runs, and then getNotes reloads the
                // rows.
                if (isAll) {
                    PreferenceUtils.putInt2("sp_key_of_note_sort_style", selectId);
                } else {
                    NoteRepository.setDirSortStyle(getRealm(), dirId, String.valueOf(selectId));
                }
                noteRvAdapter.setStaggerMode(selectId);
                NoteRepository.refreshNoteFields(getRealm());
                getNotes();
            }
        });

        if (getZzBaseAct().isActVisible()) {
            DialogUtils.showViewDialog(getContext(), dialogView, true, null);
        }
    }

    /***
     * 时间线总行数
     */
    private void chooseTimeLines() {
        // Saves the time line's line count as index plus one. onTimeLinesChangeEvent applies it
        // only when the time line adapter is active.
        getZzBaseAct().showListDialog(getString(R.string.choose_time_lines), false, true, new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceUtils.putInt2("sp_key_of_time_line_lines", which + 1);
                EventBus.getDefault().post(new TimeLinesChangeEvent());
            }
        });
    }

    /***
     * 瀑布流行数
     */
    private void chooseToolLines() {
        // Saves the stagger layout's line count as index plus one, reusing the time-lines title
        // string. onStaggerLinesChangeEvent applies it only when the stagger adapter is active.
        getZzBaseAct().showListDialog(getString(R.string.choose_time_lines), false, true, new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceUtils.putInt2("sp_key_of_stagger_lines", which + 1);
                EventBus.getDefault().post(new StaggerLinesChangeEvent());
            }
        });
    }

    /**
     * 复制选择的内容
     */
    private void copyContentWithFormat(boolean withOriginContent) {
        // Copies the selected rows to the clipboard. Each entry is either the full note content
        // from Realm or the row title, followed by a blank line, and the last "\n\n" is cut off,
        // so titles A and B give "A\n\nB". Every entry appended adds at least two characters, so
        // the empty-content toast is reached only when withOriginContent is true and none of the
        // selected notes is found.
        List<NoteSortBean> list = noteRvAdapter.getData();
        if (list != null) {
            StringBuilder content = new StringBuilder();
            boolean selected = false;
            for (NoteSortBean bean : list) {
                if (bean.isSelected()) {
                    if (withOriginContent) {
                        long id = bean.getId();
                        Note note = NoteRepository.getNote(getRealm(), id);
                        if(note != null){
                            content.append(note.getContent()).append("\n\n");
                        }
                    }else {
                        content.append(bean.getTitle()).append("\n\n");
                    }
                    selected = true;
                }
            }
            if (selected) {
                if (content.length() > 0) {
                    ClipboardUtils.copyToClipboard(getString(R.string.note_list_copy_content), content.substring(0, content.length() - 2));
                    ToastHelper.showShortToast(getString(R.string.copied));
                } else {
                    ToastHelper.showShortToast(getString(R.string.empty_content_cannot_be_copied));
                }
            } else {
                ToastHelper.showShortToast(getString(R.string.please_select_one_item));
            }
        }
    }

    /***
     * 复制为新笔记
     */
    private void copyToNewNote() {
        // Duplicates only the first selected row; the copy menu offers this action only when
        // exactly one row is selected. The copy gets a new id from the current millis, the current
        // dir (123L when dirId is 0), fresh create and modify times and fresh date strings. Each
        // LitePal text-style row of the source is passed through copyStyle with the new id and
        // saved.
        List<NoteSortBean> list = noteRvAdapter.getData();
        NoteSortBean choose = null;
        for (NoteSortBean bean : list) {
            if (bean.isSelected()) {
                choose = bean;
                break;
            }
        }
        if (choose != null) {
            long id = choose.getId();
            Note chosenNote = NoteRepository.getNote(getRealm(), id);
            if (chosenNote != null) {
                Note newNote = new Note();
                newNote.setId(System.currentTimeMillis());
                if (dirId != 0) {
                    newNote.setDirId(dirId);
                } else {
                    newNote.setDirId(123L);
                }
                newNote.setTitle(chosenNote.getTitle());
                newNote.setContent(chosenNote.getContent());
                newNote.setPicFilePath(chosenNote.getPicFilePath());
                newNote.setFirstImgPath(chosenNote.getFirstImgPath());
                newNote.setPreviewContent(chosenNote.getPreviewContent());
                newNote.setCreateTimeMills(System.currentTimeMillis());
                newNote.setTimeMills(System.currentTimeMillis());
                newNote.setPassword(chosenNote.getPassword());
                newNote.setDate(DateTimeUtils.getCurrentDate());
                newNote.setTime(DateTimeUtils.getCurrentAmPmTime());
                newNote.setVoiceFilePath(chosenNote.getVoiceFilePath());
                newNote.setVoiceDuration(chosenNote.getVoiceDuration());
                newNote.setCustomColor(chosenNote.getCustomColor());
                newNote.setBgFilePath(chosenNote.getBgFilePath());
                newNote.setColorCode(chosenNote.getColorCode());
                newNote.setFirstLetter(chosenNote.getFirstLetter());
                newNote.setMarkdown(chosenNote.isMarkdown());
                newNote.setLevel(chosenNote.getLevel());
                newNote.setDelete(false);
                NoteRepository.insertNote(getRealm(), newNote);
                List<NoteTextStyle> noteTextStyleList = LitePal.where("noteId = ?", id + "").find(NoteTextStyle.class);
                if (noteTextStyleList != null) {
                    for (NoteTextStyle noteTextStyle : noteTextStyleList) {
                        noteTextStyle.copyStyle(newNote.getId()).save();
                    }
                }
                ToastHelper.showShortToast(getString(R.string.note_copied));
                cancelSelect();
                getNotes();

            }
        }
    }

    /***
     * 统计可选择的笔记目录
     */
    private void countNoteDirsChoose(Realm realm) {
        // Runs on the background Realm that changeDirToOther hands in, so the dir list is built
        // off the main thread before showChangeDirDialog opens.
        NoteDirUtils.buildFilteredChooseDirs(realm, this, true, true, false, false, 0L, 123L);
    }

    /***
     * 批量导出TXT
     */
    private void exportTxtMulti(boolean b) {
        // Exports with useTitle false, so each file's text comes from the row's formatted title.
        exportTxtMulti(b, false);
    }

    /**
     * Asks the message service for news since the last fetch time and shows the mark dot when the
     * result code is 1; a null result hides it. The subscription is disposed at ON_DESTROY, and
     * errors are only printed.
     */
    private void getMessage() {
        String deviceId = PreferenceUtils.getString2("sp_key_of_device_id");
        // Without a stored fetch time, the query starts four days back: 4 * 24 * 60 * 60 * 1000 =
        // 345,600,000 ms, which still fits in an int before it is subtracted.
        long lastGetTime = PreferenceUtils.getLongOrDefault("sp_key_of_message_get_time", System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000);
        AliyunCloudApi.getInstance()
                .getMessages(deviceId, DeviceUtils.getDeviceInfo(), lastGetTime)
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(result -> {
                    if (result != null) {
                        mMarkView.setVisibility((result.getCode() == 1) ? View.VISIBLE : View.GONE);
                    } else {
                        mMarkView.setVisibility(View.GONE);
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Rebuilds sortNotes for the dir saved in preferences and hands them to the current adapter.
     * It also fills missing note previews once, guarded by a preference flag, and works out the
     * row index of locationNoteId for the scroll posted at the end.
     */
    final void getNotes() {
        // The flag is set even when the fill throws, so a failed fill is not retried.
        if (!PreferenceUtils.getBoolean2("sp_key_of_is_preview_content", false)) {
            try {
                NoteRepository.fillMissingPreviews(getRealm());
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }
            PreferenceUtils.putBoolean2("sp_key_of_is_preview_content", true);
        }

        // The saved dir takes precedence over the field, so callers must save the id and name
        // before calling here, as openDirSearching does.
        dirId = PreferenceUtils.getLongOrDefault("sp_key_of_selected_dir_id_new", 123L);
        String name = PreferenceUtils.getStringOrDefault("sp_key_of_selected_dir_name", getString(R.string.general_notes));
        tvDirName.setText(name);

        List<Note> notes = null;
        try {
            // A query error leaves notes null, which shows the empty view instead of failing.
            if (dirId == 123L) {
                notes = NoteRepository.queryVisibleNotes(getRealm());
            } else {
                notes = NoteRepository.queryNotesInDir(getRealm(), dirId);
            }
        } catch (Throwable ignored) {
        }
        // The same list object is kept and refilled rather than replaced.
        if (sortNotes == null) {
            sortNotes = new ArrayList<>();
        } else {
            sortNotes.clear();
        }
        Integer index = null;


        // Week and day names use the app language chosen in settings, falling back to the device
        // locale when none is set.
        Locale lc = LocaleUtils.getLocale(ConfigPrefs.getInt("sp_key_of_choosed_language", -1));
        if (lc == null) {
            lc = Locale.getDefault();
        }

        // Style 0 dates each row by its last modification (timeMills); any other value uses its
        // creation time. The same choice feeds the date, the weekday, the day and the hour-minute
        // fields below.
        int showTimeStyle = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_style", 0);
        int showTimeFormat = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_format", 0);
        if (notes != null) {

            boolean isEnableSuiShouJi = PreferenceUtils.getBoolean2("sp_key_of_is_enable_sui_shou_ji", false);

            int showMode = PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
            // Dir names are looked up per note only in show modes 0, 3 and 4, only in the 123L
            // view and only when isEnableSuiShouJi is off. Other views skip one lookup per note.
            boolean isListShowDirName = showMode == 0 ||
                    showMode == 3 ||
                    showMode == 4;
            for (Note note : notes) {
                NoteSortBean noteSortBean = new NoteSortBean();
                noteSortBean.setId(note.getId());
                noteSortBean.setColorCode(note.getColorCode());
                noteSortBean.setLevel(note.getLevel());
                noteSortBean.setTimeMills(note.getTimeMills());
                noteSortBean.setSelected(note.isSelected());
                // Checkbox visibility follows the current selection mode, while the selected flag
                // comes from the stored note.
                noteSortBean.setShowCb(selecting);
                noteSortBean.setTop(note.isTop());
                noteSortBean.setDirId(note.getDirId());
                if (dirId == 123L && !isEnableSuiShouJi && isListShowDirName) {
                    noteSortBean.setDirName(NoteRepository.getDirName(getRealm(), noteSortBean.getDirId()));
                }
                noteSortBean.setPicFilePath(note.getPicFilePath());
                noteSortBean.setVoiceFilePath(note.getVoiceFilePath());
                noteSortBean.setFirstLetter(note.getFirstLetter());
                noteSortBean.setCustomColor(note.getCustomColor());
                noteSortBean.setCreateTimeMills(note.getCreateTimeMills());
                noteSortBean.setHint(note.isHint());
                noteSortBean.setHintTime(note.getHintTime());
                noteSortBean.setDate(DateTimeUtils.formatDate(showTimeStyle == 0 ? note.getTimeMills() : note.getCreateTimeMills(), showTimeFormat));
                noteSortBean.setWeekOfTimeLine(DateTimeUtils.getWeekName(showTimeStyle == 0 ? note.getTimeMills() : note.getCreateTimeMills(), lc));
                noteSortBean.setDayOfTimeLine(DateTimeUtils.getDayOfMonth(showTimeStyle == 0 ? note.getTimeMills() : note.getCreateTimeMills(), lc));
                noteSortBean.setDateOfTimeLine(DateFormatUtils2.formatHourMinute(new Date(showTimeStyle == 0 ? note.getTimeMills() : note.getCreateTimeMills())));
                // The preview shown on the row is derived from both the stored preview and the
                // title by NoteSortBean.handlePreviewContent.
                noteSortBean.setPreviewContent(NoteSortBean.handlePreviewContent(note.getPreviewContent(), note.getTitle()));
                noteSortBean.setTitle(note.getTitle());
                noteSortBean.setMarkdown(note.isMarkdown());
                noteSortBean.setFirstImgPath(note.getFirstImgPath());


                sortNotes.add(noteSortBean);

                // index is the note's position in the query result. It equals its row index
                // because rows are added in the same order.
                if (locationNoteId != 0 && note.getId() == locationNoteId) {
                    index = notes.indexOf(note);
                }
            }


        }
        noteRvAdapter.updateAll(sortNotes);
        // The empty view shows whenever there are no rows, including after a failed query.
        if (sortNotes == null || sortNotes.size() == 0) {
            llNoResult.setVisibility(View.VISIBLE);
        } else {
            llNoResult.setVisibility(View.GONE);
        }


        // Posted so the scroll runs after the adapter has taken the new rows. index stays null
        // when no note is to be located or the note was not found.
        rvNote.post(new ScrollToPositionRunnable(this, index));


    }

    /**
     * Counts the selected rows in sortNotes. It decides the copy menu's options and fills the
     * recycle dialog's label.
     */
    private int getSelectCount() {
        int i = 0;
        if (sortNotes != null) {
            for (NoteSortBean noteSortBean : sortNotes) {
                if (noteSortBean.isSelected()) {
                    i++;
                }
            }
        }
        return i;
    }

    /**
     * Collects the selected rows from the adapter's data rather than from sortNotes.
     */
    private List<NoteSortBean> getSelectedData() {
        List<NoteSortBean> temp = new ArrayList<>();
        List<NoteSortBean> data = noteRvAdapter.getData();
        for (NoteSortBean noteSortBean : data) {
            if (noteSortBean.isSelected()) {
                temp.add(noteSortBean);
            }
        }
        return temp;
    }

    /**
     * Exports the selected rows as one text. A dialog lists them for reordering by drag, with
     * options to put each entry's creation time first and to preview before saving. The text is
     * built off the main thread and then passed to previewExportTxt.
     */
    private void exportTxtSingle() {

        if (DialogUtils.isViewDialogShowing()) {
            return;
        }
        if (noteRvAdapter == null) {
            return;
        }
        List<NoteSortBean> list = noteRvAdapter.getData();
        if (list == null) {
            return;
        }
        List<ExportSortEntity> tempList = new ArrayList<>();
        for (NoteSortBean bean : list) {
            if (bean.isSelected()) {
                ExportSortEntity entity = new ExportSortEntity();
                // Each entry's text is the row title run through formatOrderedLabels, not the full
                // note content.
                entity.setContent(EditTextHelper.formatOrderedLabels(bean.getTitle()));
                entity.setPreViewContent(bean.getPreviewContent());
                entity.setCreateTime(DateTimeUtils.formatDateTime(bean.getCreateTimeMills()));
                tempList.add(entity);
            }
        }
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_export_sort, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        CheckBox cbExportTime = view.findViewById(R.id.cb_export_time_single);
        cbExportTime.setBackground(DrawableUtils.createCheckableDrawable(getContext(), R.drawable.cb_normal, R.drawable.cb_checked, DrawableUtils.getThemeIconColor()));
        cbExportTime.setChecked(false);
        CheckBox cbExportSort = view.findViewById(R.id.cb_export_sort_singl);
        cbExportSort.setBackground(DrawableUtils.createCheckableDrawable(getContext(), R.drawable.cb_normal, R.drawable.cb_checked, DrawableUtils.getThemeIconColor()));
        cbExportSort.setChecked(false);
        LinearLayout llExportTimeSingle = view.findViewById(R.id.ll_export_time_single);
        // Tapping the whole row toggles its checkbox, not just the box itself.
        llExportTimeSingle.setOnClickListener(v -> cbExportTime.setChecked(!cbExportTime.isChecked()));
        LinearLayout llExportSorSingle = view.findViewById(R.id.ll_export_sort_singl);
        llExportSorSingle.setOnClickListener(v -> cbExportSort.setChecked(!cbExportSort.isChecked()));
        final SwipeRecyclerView recyclerView = view.findViewById(R.id.rv_sort_single);
        recyclerView.setLayoutManager(new FixLinearLayoutManager(getContext()));
        boolean isNightMode = isNightMode();
        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(getString(R.string.export_sort_text));
        ExportSortRvAdapter adapter = new ExportSortRvAdapter(getContext(), tempList);
        adapter.setDragStartListener(new ExportSortRvAdapter.OnDragStartListener() {
            @Override
            public void onDragStart(me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.ViewHolder viewHolder) {
                recyclerView.startDrag(viewHolder);
            }
        });
        recyclerView.setOnItemMoveListener(new OnItemMoveListener() {
            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                // Moves across view types or outside tempList are refused. An accepted move swaps
                // the two entries, so dragging row 2 onto row 1 swaps them and the exported order
                // follows what the screen shows.
                if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                    return false;
                }
                int fromPosition = srcHolder.getBindingAdapterPosition();
                int toPosition = targetHolder.getBindingAdapterPosition();
                if (fromPosition < 0 || fromPosition >= tempList.size() || toPosition < 0 || toPosition >= tempList.size()) {
                    return false;
                }
                Collections.swap(tempList, fromPosition, toPosition);
                adapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {

            }
        });
        recyclerView.setOnItemStateChangedListener(new ExportSortItemClickListener(this, recyclerView, adapter, tempList));
        recyclerView.setAdapter(adapter);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        TextView tvCancelBottom = view.findViewById(R.id.tv_cancel_bottom);
        TextView tvConfirmBottom = view.findViewById(R.id.tv_confirm_bottom);
        tvCancel.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.textPrimaryColor_night : R.color.textPrimaryColor));
        tvCancelBottom.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.textPrimaryColor_night : R.color.textPrimaryColor));
        tvTitle.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.textTitleColor_night : R.color.textTitleColor));
        tvConfirm.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.textTitleColor_night : R.color.textTitleColor));
        tvConfirmBottom.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.textTitleColor_night : R.color.textTitleColor));
        // The text is built on an executor from tempList in its current dragged order. Each entry
        // is an optional "[time]\n" line, then its content, then a blank line. The UI thread then
        // closes the progress dialog and opens the preview, with the second checkbox deciding
        // whether a confirm preview comes first.
        tvConfirm.setOnClickListener(view1 -> {
            boolean containTime = cbExportTime.isChecked();
            boolean combineAll = cbExportSort.isChecked();
            showDialog();
            AppExecutors.getExecutor().execute(() -> {
                StringBuilder stringBuilder = new StringBuilder();
                for (ExportSortEntity sortEntity : tempList) {
                    String content = sortEntity.getContent();
                    if (containTime) {
                        stringBuilder.append("[").append(sortEntity.getCreateTime()).append("]").append("\n");
                    }
                    stringBuilder.append(content).append("\n\n");
                }
                getZzBaseAct().runOnUiThread(() -> {
                    closeDialog();
                    previewExportTxt(stringBuilder.toString(), combineAll);
                });
            });
        });
        // Does the same as the top confirm button. The bottom pair of buttons is made visible only
        // when the top confirm button is still visible after the dialog shows.
        tvConfirmBottom.setOnClickListener(view12 -> {
            boolean containTime = cbExportTime.isChecked();
            boolean combineAll = cbExportSort.isChecked();
            showDialog();
            AppExecutors.getExecutor().execute(() -> {
                StringBuilder stringBuilder = new StringBuilder();
                for (ExportSortEntity sortEntity : tempList) {
                    String content = sortEntity.getContent();
                    if (containTime) {
                        stringBuilder.append("[").append(sortEntity.getCreateTime()).append("]").append("\n");
                    }
                    stringBuilder.append(content).append("\n\n");
                }
                getZzBaseAct().runOnUiThread(() -> {
                    closeDialog();
                    previewExportTxt(stringBuilder.toString(), combineAll);
                });
            });
        });
        tvCancel.setOnClickListener(v -> DialogUtils.dismissViewDialog());
        tvCancelBottom.setOnClickListener(v -> DialogUtils.dismissViewDialog());
        if (getZzBaseAct().isActVisible()) {
            // Once the dialog is shown, a visible top confirm button brings in the bottom button
            // pair as well.
            DialogUtils.showViewDialog(getContext(), view, true, dialog -> {
                if (MediaUtils.isViewVisible(tvConfirm)) {
                    tvConfirmBottom.setVisibility(View.VISIBLE);
                    tvCancelBottom.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Shows the first-visit guide on the note tab until it has been dismissed once; removal stores
     * the flag and posts CheckRestoreEvent. While the dir tab is selected and the flag is still
     * set, nothing happens. Once the guide has been seen, each call posts BackupEvent instead,
     * unless the dir tab is set to open by default.
     */
    final void hintFirstEnterHomePage() {
        if (PreferenceUtils.getBoolean2("sp_key_of_is_fist_enter_home_page", true)) {
            if (!((MainViewPagerActivity) getZzBaseAct()).isDirTabSelected()) {
                mHighLight = new HighlightGuide(getContext())
                        .autoRemove(false)
                        .intercept(true)
                        .enableNext()
                        .setOnRemoveCallback(new GuideConfig.OnGuideDismissListener() {
                            @Override
                            public void onRemove() {
                                PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_home_page", false);
                                EventBus.getDefault().post(new CheckRestoreEvent());
                            }
                        })
                        .setClickCallback(new GuideConfig.OnGuideTapListener() {
                            @Override
                            public void onClick() {
                                // A tap advances while more steps remain and removes the guide on
                                // the last step.
                                if (mHighLight.isShowing() && mHighLight.isNext()) {
                                    mHighLight.next();
                                } else {
                                    mHighLight.remove();
                                }
                            }
                        });
                // Steps are added in display order and only for buttons that are enabled, so the
                // sequence is shorter when the backup or scan button is turned off.
                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_upload_btn", true)) {
                    mHighLight.addHighLight(btnBackup, R.layout.guide_top_right_arrow, new GuidePositionCalculator() {
                        @Override
                        public void getPosition(float x, float y, RectF rectF, HighlightGuide.GuidePosition position) {
                            // The arrow is placed 20 dp to the left of the backup button's left
                            // edge, and above the button by its height plus offset.
                            position.leftMargin = rectF.left - UiUtils.dpToPxInt(20);
                            position.bottomMargin = y + rectF.height() + offset;
                        }
                    }, new GuideShowAnimator());
                }
                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_scan_btn", true)) {
                    mHighLight.addHighLight(findViewById(R.id.btn_scan), R.layout.guide_note_list_scan, new GuidePositionCalculator() {
                        @Override
                        public void getPosition(float x, float y, RectF rectF, HighlightGuide.GuidePosition position) {
                            // Kept at the anchor's right edge and raised above it by its height
                            // plus offset.
                            position.rightMargin = x;
                            position.bottomMargin = y + rectF.height() + offset;
                        }
                    }, new GuideShowAnimator());
                }
                mHighLight.addHighLight(btnAdd, R.layout.guide_note_list_add, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float x, float y, RectF rectF, HighlightGuide.GuidePosition position) {
                        position.rightMargin = x;
                        position.bottomMargin = y + rectF.height() + offset;
                    }
                }, new GuideShowAnimator());
                mHighLight.addHighLight(mIvMsg, R.layout.guide_note_list_msg, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float x, float y, RectF rectF, HighlightGuide.GuidePosition position) {
                        // These steps anchor below the target: its top plus its height plus
                        // offset.
                        position.rightMargin = x;
                        position.topMargin = rectF.top + rectF.height() + offset;
                    }
                }, new GuideShowAnimator());
                mHighLight.addHighLight(ivShowMode, R.layout.guide_note_list_show_mode, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float x, float y, RectF rectF, HighlightGuide.GuidePosition position) {
                        position.rightMargin = x;
                        position.topMargin = rectF.top + rectF.height() + offset;
                    }
                }, new GuideShowAnimator());
                mHighLight.addHighLight(ivSearch, R.layout.guide_note_list_search, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float x, float y, RectF rectF, HighlightGuide.GuidePosition position) {
                        position.rightMargin = x;
                        position.topMargin = rectF.top + rectF.height() + offset;
                    }
                }, new GuideShowAnimator());
                // The first-row step applies only in show mode 0 with at least one row.
                // findViewByPosition returns null when row 0 is not laid out.
                if (PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0) == 0) {
                    RecyclerView.LayoutManager manager = rvNote.getLayoutManager();
                    if (manager != null) {
                        if (noteRvAdapter != null && noteRvAdapter.getItemCount() > 0) {
                            View sort = manager.findViewByPosition(0);
                            mHighLight.addHighLight(sort, R.layout.guide_part_arrow, new GuideArrowStyle(), new GuideHideAnimator());
                        }
                    }
                }
                mHighLight.show();
            }
        } else {
            if (!PreferenceUtils.getBoolean2("SP_KEY_OF_IS_ENABLE_DIR_DEF_OPEN", false)) {
                EventBus.getDefault().post(new BackupEvent());
            }
        }
    }

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static NoteListFragment newInstance() {

        Bundle args = new Bundle();

        NoteListFragment fragment = new NoteListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 首次长按列表时显示功能引导
     */
    private void hintFirstLongPressNoteList(int pos) {
        // The guide runs only until it is dismissed once. The flag is cleared in onRemove, so a
        // guide removed before its last step also counts as seen.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_fist_long_press_home_page", true)) {
            // Taps move through the steps; each step is added below, in the order it is shown.
            mHighLight = new HighlightGuide(getContext()).autoRemove(false)
                    .intercept(true)
                    .enableNext()
                    .setOnRemoveCallback(new GuideConfig.OnGuideDismissListener() {
                        @Override
                        public void onRemove() {
                            PreferenceUtils.putBoolean2("sp_key_of_is_fist_long_press_home_page", false);
                        }
                    }).setClickCallback(new GuideConfig.OnGuideTapListener() {
                        @Override
                        public void onClick() {
                            // A tap moves to the next step while one follows; otherwise it
                            // removes the guide.
                            if (mHighLight.isShowing() && mHighLight.isNext()) {
                                mHighLight.next();
                            } else {
                                mHighLight.remove();
                            }
                        }
                    });


            // The pointer targets the long-pressed row when the adapter has that many rows, and
            // row 0 otherwise. Like the first-visit guide, this step is limited to show mode 0.
            if (PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0) == 0) {
                RecyclerView.LayoutManager layoutManager = rvNote.getLayoutManager();
                if (layoutManager != null && noteRvAdapter != null) {
                    if (noteRvAdapter.getItemCount() > pos) {
                        View title = layoutManager.findViewByPosition(pos);
                        mHighLight.addHighLight(title, R.layout.layout_guide_with_arrow, new GuideArrowStyle(), new GuideHideAnimator());
                    } else if (noteRvAdapter.getItemCount() > 0) {
                        View title = layoutManager.findViewByPosition(0);
                        mHighLight.addHighLight(title, R.layout.layout_guide_with_arrow, new GuideArrowStyle(), new GuideHideAnimator());
                    }
                }
            }

            // These three icons are looked up by id and skipped when the layout lacks them. The
            // steps after them are added without such checks.
            ImageView ivSearch = (ImageView) findViewById(R.id.ivSearch);
            if (ivSearch != null) {
                // The guide is placed at the icon's right edge, just below its bounds. The
                // remaining right-arrow steps use the same placement.
                mHighLight.addHighLight(ivSearch, R.layout.layout_guide_with_right_arrow, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float anchorLeft, float anchorTop, RectF rectF, HighlightGuide.GuidePosition guidePosition) {
                        guidePosition.rightMargin = anchorLeft;
                        guidePosition.topMargin = rectF.top + rectF.height() + offset;
                    }
                }, new GuideShowAnimator());
            }

            ImageView ivWrite = (ImageView) findViewById(R.id.ivWrite);
            if (ivWrite != null) {
                mHighLight.addHighLight(ivWrite, R.layout.layout_guide_with_right_arrow2, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float anchorLeft, float anchorTop, RectF rectF, HighlightGuide.GuidePosition guidePosition) {
                        guidePosition.rightMargin = anchorLeft;
                        guidePosition.topMargin = rectF.top + rectF.height() + offset;
                    }
                }, new GuideShowAnimator());
            }

            ImageView ivSort = (ImageView) findViewById(R.id.ivSort);
            if (ivSort != null) {
                mHighLight.addHighLight(ivSort, R.layout.layout_guide_with_right_arrow3, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float anchorLeft, float anchorTop, RectF rectF, HighlightGuide.GuidePosition guidePosition) {
                        guidePosition.rightMargin = anchorLeft;
                        guidePosition.topMargin = rectF.top + rectF.height() + offset;
                    }
                }, new GuideShowAnimator());
            }



            // These steps sit above the selection toolbar icons: 20 dp left of the icon's left
            // edge and raised by its height plus offset.
            mHighLight.addHighLight(ivChangeDir, R.layout.layout_guide_with_top_arrow, new GuidePositionCalculator() {
                @Override
                public void getPosition(float anchorLeft, float anchorTop, RectF rectF, HighlightGuide.GuidePosition guidePosition) {
                    guidePosition.leftMargin = rectF.left - UiUtils.dpToPxInt(20);
                    guidePosition.bottomMargin = anchorTop + rectF.height() + offset;
                }
            }, new GuideShowAnimator());


            mHighLight.addHighLight(mIvExportTxt, R.layout.layout_guide_with_top_arrow3, new GuidePositionCalculator() {
                @Override
                public void getPosition(float anchorLeft, float anchorTop, RectF rectF, HighlightGuide.GuidePosition guidePosition) {
                    guidePosition.leftMargin = rectF.left - UiUtils.dpToPxInt(20);
                    guidePosition.bottomMargin = anchorTop + rectF.height() + offset;
                }
            }, new GuideShowAnimator());


            ColorImageView ivColor = (ColorImageView) findViewById(R.id.ivColor);
            mHighLight.addHighLight(ivColor, R.layout.layout_guide_with_top_arrow4, new GuidePositionCalculator() {
                @Override
                public void getPosition(float anchorLeft, float anchorTop, RectF rectF, HighlightGuide.GuidePosition guidePosition) {
                    guidePosition.leftMargin = rectF.left - UiUtils.dpToPxInt(20);
                    guidePosition.bottomMargin = anchorTop + rectF.height() + offset;
                }
            }, new GuideShowAnimator());


            // The bottom-arrow guides keep the anchor's right edge and sit just above it.
            mHighLight.addHighLight(ivCopyTxt, R.layout.layout_guide_with_bottom_arrow, new GuidePositionCalculator() {
                @Override
                public void getPosition(float anchorLeft, float anchorTop, RectF rectF, HighlightGuide.GuidePosition guidePosition) {
                    guidePosition.rightMargin = anchorLeft;
                    guidePosition.bottomMargin = anchorTop + rectF.height() + offset;
                }
            }, new GuideShowAnimator());


            mHighLight.addHighLight(ivRecycle, R.layout.layout_guide_with_bottom_arrow3, new GuidePositionCalculator() {
                @Override
                public void getPosition(float anchorLeft, float anchorTop, RectF rectF, HighlightGuide.GuidePosition guidePosition) {
                    guidePosition.rightMargin = anchorLeft;
                    guidePosition.bottomMargin = anchorTop + rectF.height() + offset;
                }
            }, new GuideShowAnimator());

            mHighLight.show();
        }
    }

    /**
     * Folds all selected notes into the first selected one. Titles and contents are joined with
     * blank lines, and the text-style, table and map-table rows of each note are re-pointed to the
     * first note's id. The other notes are then deleted. At least two rows must be selected, which
     * setSelectionHeBing checks before its confirm dialog.
     */
    private void justHeBing() {
        List<NoteSortBean> delNotes = new ArrayList<>();
        for (NoteSortBean noteSortBean : sortNotes) {
            if (noteSortBean.isSelected()) {
                delNotes.add(noteSortBean);
            }
        }

        long noteId = delNotes.get(0).getId();
        StringBuilder titleBuilder = new StringBuilder();
        StringBuilder contentBuilder = new StringBuilder();

        int total = 0;
        for (int i = 0; i < delNotes.size(); i++) {
            final NoteSortBean noteSortBean = delNotes.get(i);
            Note note = NoteRepository.getNote(getRealm(), noteSortBean.getId());
            if (note != null) {
                List<NoteTextStyle> styles = LitePal.where("noteId = ?", noteSortBean.getId() + "").find(NoteTextStyle.class);
                if (!CollectionUtils.isEmpty(styles)) {
                    for (NoteTextStyle style : styles) {
                        // Spans are shifted by the length of the content joined so far plus two
                        // per separator. For example, a first content of 10 characters makes total
                        // 12, so a span 0-5 of the second note becomes 12-17 in the joined text.
                        int start = style.getSpanStart();
                        int end = style.getSpanEnd();
                        style.setSpanStart(start + total);
                        style.setSpanEnd(end + total);
                        style.setNoteId(noteId);
                    }
                    LitePal.saveAll(styles);
                }
                List<NoteTable> tables = LitePal.where("noteId = ?", noteSortBean.getId() + "").find(NoteTable.class);
                if (!CollectionUtils.isEmpty(tables)) {
                    for (NoteTable table : tables) {
                        table.setNoteId(noteId);
                    }
                    LitePal.saveAll(tables);
                }
                List<NoteMapTable> mapTables = LitePal.where("noteId = ?", noteSortBean.getId() + "").find(NoteMapTable.class);
                if (!CollectionUtils.isEmpty(mapTables)) {
                    for (NoteMapTable mapTable : mapTables) {
                        mapTable.setNoteId(noteId);
                    }
                    LitePal.saveAll(mapTables);
                }
                // A note missing from Realm adds nothing to total or to the builders, so later
                // offsets still match the joined text.
                total += note.getContent().length() + 2;
                titleBuilder.append(note.getTitle()).append("\n\n");
                contentBuilder.append(note.getContent()).append("\n\n");
            }
        }

        try {
            Realm realm = getRealm();

            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();

            // The joined text replaces both the title and the content of the kept note, each
            // ending with the blank line added after the last note.
            Note n = NoteRepository.getNote(realm, noteId);
            if (n != null) {
                n.setTitle(titleBuilder.toString());
                n.setContent(contentBuilder.toString());
            }

            // Index 0 is the kept note, so deletion starts at 1.
            for (int i = 1; i < delNotes.size(); i++) {
                final NoteSortBean noteSortBean = delNotes.get(i);
                Note note = NoteRepository.getNote(realm, noteSortBean.getId());
                if (note != null) {
                    note.deleteFromRealm();
                }
            }
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Widgets showing dirs are refreshed after the rows are rebuilt.
        getNotes();
        NoteWidgetHelper.updateAllDirWidgets();
    }

    /**
     * Routes to the line-count picker for the active adapter type. The one-line adapter matches
     * none of the checks and gets a toast instead.
     */
    private void onChooseLines() {
        if (noteRvAdapter instanceof SortNoteRvDefAdapter) {
            chooseListLines();
            return;
        }
        if (noteRvAdapter instanceof SortNoteRvGridAdapter) {
            chooseGridLines();
            return;
        }
        if (noteRvAdapter instanceof SortNoteRvStaggerAdapter) {
            chooseToolLines();
            return;
        }
        if (noteRvAdapter instanceof SortNoteRvImgAdapter) {
            chooseImgTextLines();
            return;
        }
        if (noteRvAdapter instanceof SortNoteRvTimeLineAdapter) {
            chooseTimeLines();
            return;
        }
        ToastHelper.showShortToast("单行布局不支持调整行数哦～");

    }

    /**
     * Opens the manage menu built from the manage_cate array. onDirNameClickWithPosition maps the
     * tapped index to an action.
     */
    private void onDirNameClick() {
        final int position = PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
        String[] resourceStringArray = ResourceUtils.getResourceStringArray(R.array.manage_cate);
        getZzBaseAct().showListDialog(getString(R.string.manage_cate_title), false, false, resourceStringArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onDirNameClickWithPosition(which, position);


            }
        });
    }

    /**
     * 0 is the global sort style, 1 the time type, 2 the time format, 3 the line count, 4 the
     * settings screen opened with fromHome, and 5 the home theme screen. Any other index does
     * nothing.
     */
    private void onDirNameClickWithPosition(int which, int position) {
        switch (which) {
            case 0: {
                chooseSortStyle(true);
                break;
            }
            case 1: {
                chooseListTimeType();
                break;
            }
            case 2: {
                chooseListTimeFormat();
                break;
            }
            case 3: {
                onChooseLines();
                break;
            }
            case 4: {
                startActivity(new Intent(getZzBaseAct(), SettingActivity.class)
                        .putExtra("fromHome", true));
                break;
            }
            case 5: {
                startActivity(new Intent(getZzBaseAct(), SettingHomeThemeActivity.class));
                break;
            }
        }
    }

    /**
     * Offers the layout list. global decides whether the choice applies to all dirs (long press on
     * the mode icon) or only to the current dir (tap).
     */
    private void onShowModeClick(final boolean global) {

        String[] resourceStringArray = ResourceUtils.getResourceStringArray(R.array.layout_mode_list);
        getZzBaseAct().showListDialog(getString(R.string.list_display_title), false, false, resourceStringArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onShowModeOptionsClickWithPosition(which, global);


            }
        });
    }

    /**
     * Stores the choice in two encodings. The global show mode is the menu position (0 to 5),
     * while the per-dir mode and sp_key_of_selected_layout_mode store the position plus one,
     * leaving 0 to mean unset. updateLayoutMode subtracts the one again, so position 2 stores 3
     * and shows mode 2.
     */
    private void onShowModeOptionsClickWithPosition(int position, boolean global) {
        switch (position) {
            case 0: {
                if (global) {
                    PreferenceUtils.putInt2("sp_key_of_note_show_mode", 0);
                } else {
                    NoteRepository.setDirLayoutMode(getRealm(), dirId, 1);
                }
                PreferenceUtils.putInt2("sp_key_of_selected_layout_mode", 1);
                break;
            }
            case 1: {
                if (global) {
                    PreferenceUtils.putInt2("sp_key_of_note_show_mode", 1);
                } else {
                    NoteRepository.setDirLayoutMode(getRealm(), dirId, 2);
                }
                PreferenceUtils.putInt2("sp_key_of_selected_layout_mode", 2);
                break;
            }
            case 2: {
                if (global) {
                    PreferenceUtils.putInt2("sp_key_of_note_show_mode", 2);
                } else {
                    NoteRepository.setDirLayoutMode(getRealm(), dirId, 3);
                }
                PreferenceUtils.putInt2("sp_key_of_selected_layout_mode", 3);
                break;
            }
            case 3: {
                if (global) {
                    PreferenceUtils.putInt2("sp_key_of_note_show_mode", 3);
                } else {
                    NoteRepository.setDirLayoutMode(getRealm(), dirId, 4);
                }
                PreferenceUtils.putInt2("sp_key_of_selected_layout_mode", 4);
                break;
            }
            case 4: {
                if (global) {
                    PreferenceUtils.putInt2("sp_key_of_note_show_mode", 4);
                } else {
                    NoteRepository.setDirLayoutMode(getRealm(), dirId, 5);
                }
                PreferenceUtils.putInt2("sp_key_of_selected_layout_mode", 5);
                break;
            }
            case 5: {
                if (global) {
                    PreferenceUtils.putInt2("sp_key_of_note_show_mode", 5);
                } else {
                    NoteRepository.setDirLayoutMode(getRealm(), dirId, 6);
                }
                PreferenceUtils.putInt2("sp_key_of_selected_layout_mode", 6);
                break;
            }
            default:
                break;
        }

        if (global) {
            // 重置单独设置的布局
            NoteRepository.resetDirLayoutModes(getRealm());
        }
        updateLayoutMode();
    }

    /**
     * Switches the list to dirId, for example from a search result. The dir must exist, because
     * its record is used without a null check. The id, name and password are saved before getNotes
     * because getNotes takes the dir from preferences. The selected flags on the dir records are
     * updated asynchronously and are not waited for.
     */
    final void openDirSearching(long dirId, boolean isFromSelect) {
        if (mSearchView != null) {
            mSearchView.dismiss();
        }

        NoteDir dir = NoteRepository.findDirById(getRealm(), dirId);
        this.dirId = dir.getId();
        String dirPwd = dir.getPassword();
        String dirName = dir.getName();

        tvDirName.setText(dirName == null ? "" : dirName.trim());
        PreferenceUtils.putString2("sp_key_of_selected_dir_pwd", dirPwd);
        PreferenceUtils.putString2("sp_key_of_selected_dir_name", this.tvDirName.getText().toString());
        PreferenceUtils.putLong2("sp_key_of_selected_dir_id_new", this.dirId);

        getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<NoteDir> dirs = realm.where(NoteDir.class).sort("sortNum", Sort.ASCENDING).findAll();
                if (dirs != null) {
                    for (int i = 0; i < dirs.size(); i++) {
                        NoteDir noteDir = dirs.get(i);
                        if (noteDir != null) {
                            noteDir.setSelected(noteDir.getId() == NoteListFragment.this.dirId);
                        }
                    }
                }
            }
        });
        getNotes();
    }

    /**
     * Opens the note at position in the markdown viewer (new or old by preference) or in the rich
     * text viewer. With needDoubleCheck, a second tap on the same row within 500 ms only updates
     * the timestamp and is dropped, so a quick double tap opens one screen. onActivityResult
     * passes false so stepping to neighbours skips that check. Nothing opens while a restore is
     * running.
     */
    private void performNoteItemClick(int position, boolean needDoubleCheck) {

        if (needDoubleCheck) {
            if (lastClickPosition == position) {
                long t2 = System.currentTimeMillis();
                long offset = t2 - lastClickTime;
                long oneSecond = 500;
                if (offset < oneSecond) {
                    lastClickTime = t2;
                    lastClickPosition = position;
                    return;
                }
            }
        }

        if (MyApplication.isIsRestoring()) {
            ToastHelper.showShortToast(getString(R.string.server_restoring));
            return;
        }

        LogUtils2.logDebug("initView 0");
        // position must be within sortNotes; every caller in this class checks the bounds before
        // calling.
        NoteSortBean noteSortDef = sortNotes.get(position);
        Intent intent;
        if(noteSortDef.isMarkdown()){
            boolean useNewVersion = PreferenceUtils.getBoolean2("sp_key_of_new_version_markdown", true);
            intent = new Intent(getContext(), useNewVersion ? MarkdownDetailPlusImmersiveActivity.class : MarkdownDetailImmersiveActivity.class);
        }else {
            intent = new Intent(getContext(), SpanPicWordDetailImmersiveActivity.class);
        }
        intent.putExtra("noteId", noteSortDef.getId());
        intent.putExtra("dirName", tvDirName.getText().toString().trim());
        lastClickTime = System.currentTimeMillis();
        lastClickPosition = position;
        startActivityForResult(intent, 1);
    }

    /**
     * Saves mdText as a .txt file with a name the user types. When pwd is true, the text is first
     * shown in a confirm dialog; otherwise the name prompt opens at once. Empty names and names
     * FileUtils rejects stop with a toast. The saved path is shown when the write finishes.
     */
    private void previewExportTxt(final String mdText, boolean pwd) {
        if (pwd) {
            new AlertDialog.Builder(getContext())
                    .setTitle(getString(R.string.make_sure_export_this_txt))
                    .setMessage(mdText)
                    .setPositiveButton(getString(R.string.determine), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            DialogUtils.dismissViewDialog();
                            DialogUtils.showEditDialog(getContext(), isNightMode(), getString(R.string.input_file_name_hint), getString(R.string.input_file_name_title), null, false, new DialogUtils.TextInputListener() {
                                @Override
                                public void onConfirm(final String text) {

                                    if (text == null || text.length() == 0) {
                                        ToastHelper.showShortToast(getString(R.string.input_file_name_not_empty));
                                        return;
                                    }

                                    if (!FileUtils.isValidFileName(text)) {
                                        ToastHelper.showShortToast(getString(R.string.file_name_can_not_have_special_char));
                                        return;
                                    }

                                    showDialog();
                                    Observable.just(mdText).map(new Function<String, String>() {
                                        @Override
                                        public String apply(String md) throws IOException {
                                            // The write runs inside map, so an IOException reaches
                                            // the error consumer, which shows the message and
                                            // closes the progress dialog.
                                            return FileUtils.writeStringToDir(md, FileUtils.getTxtDir(), text + ".txt");
                                        }
                                    }).compose(AsyncUtils.<String>applySchedulers())
                                            .to(AutoDispose.<String>autoDisposable(AndroidLifecycleScopeProvider.from(getActivity())))
                                            .subscribe(new Consumer<String>() {
                                                @Override
                                                public void accept(String path) {
                                                    closeDialog();
                                                    getZzBaseAct().showHintDialog(getString(R.string.txt_save_to) + path + getString(R.string.use_txt_app_open));
                                                }
                                            }, new Consumer<Throwable>() {
                                                @Override
                                                public void accept(Throwable throwable) {
                                                    ToastHelper.showShortToast(getString(R.string.export_failed) + throwable.getMessage());
                                                    closeDialog();
                                                }
                                            });
                                }

                                @Override
                                public void onCancel() {
                                }
                            }, null);
                        }
                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        } else {
            DialogUtils.dismissViewDialog();
            DialogUtils.showEditDialog(getContext(), isNightMode(), getString(R.string.input_file_name_hint), getString(R.string.input_file_name_title), null, false, new DialogUtils.TextInputListener() {
                @Override
                public void onConfirm(final String text) {

                    if (text == null || text.length() == 0) {
                        ToastHelper.showShortToast(getString(R.string.input_file_name_not_empty));
                        return;
                    }

                    if (!FileUtils.isValidFileName(text)) {
                        ToastHelper.showShortToast(getString(R.string.file_name_can_not_have_special_char));
                        return;
                    }

                    showDialog();
                    // Same write path as the preview branch, without the confirm dialog in front
                    // of it.
                    Observable.just(mdText).map(new Function<String, String>() {
                        @Override
                        public String apply(String md) throws IOException {
                            return FileUtils.writeStringToDir(md, FileUtils.getTxtDir(), text + ".txt");
                        }
                    }).compose(AsyncUtils.<String>applySchedulers())
                            .to(AutoDispose.<String>autoDisposable(AndroidLifecycleScopeProvider.from(getActivity())))
                            .subscribe(new Consumer<String>() {
                                @Override
                                public void accept(String path) {
                                    closeDialog();
                                    getZzBaseAct().showHintDialog(getString(R.string.txt_save_to) + path + getString(R.string.use_txt_app_open));
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) {
                                    ToastHelper.showShortToast(getString(R.string.export_failed) + throwable.getMessage());
                                    closeDialog();
                                }
                            });

                }

                @Override
                public void onCancel() {
                }
            }, null);
        }
    }

    /**
     * Marks each selected note as deleted, then rebuilds the rows, leaves selection mode, records
     * the edit time for sync and updates the widgets.
     */
    private void recycleSelectedAll() {
        for (NoteSortBean sortNote : sortNotes) {
            if (sortNote.isSelected()) {
                NoteRepository.markNoteDeleted(getRealm(), sortNote.getId());
            }
        }
        getNotes();
        cancelSelect();
        VipSyncUtils.updateLastEditTime();
        NoteWidgetHelper.updateAllDirWidgets();
    }

    /**
     * Empties and hides both banner containers. Either may still be null, and a null container is
     * skipped.
     */
    private void releaseBannerAd() {
        if (mContainerTop != null) {
            mContainerTop.removeAllViews();
            mContainerTop.setVisibility(View.GONE);
        }
        if (mContainerBottom != null) {
            mContainerBottom.removeAllViews();
            mContainerBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Confirm opens the backup settings. Cancel turns the hint preference off and recomputes the
     * banner's visibility; with the flag now false the expression gives GONE whatever the backup
     * state is.
     */
    private void removeCloudHint() {
        DialogUtils.showHtmlMessageDialog(getZzBaseAct(),
                isNightMode(),
                getString(R.string.cloud_backup_hint_title),
                getString(R.string.cloud_backup_hint_msg),
                getString(R.string.confirm_go_settings),
                getString(R.string.go_settings),
                true,
                true,
                new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String content) {
                        startActivity(new Intent(getZzBaseAct(), SettingBackupActivity.class));
                    }

                    @Override
                    public void onCancel() {
                        PreferenceUtils.putBoolean2("sp_key_of_cloud_backup_hint", false);
                        if (mLlCloudHint != null) {
                            mLlCloudHint.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_cloud_backup_hint", true) ? (VipSyncUtils.isCloudBackupEnabled() ? View.GONE : View.VISIBLE) : View.GONE);
                        }
                    }
                },
                null
        );
    }

    /**
     * Saves the dragged order. Each row's index becomes its note's level, so the third row gets 2.
     * Each note is written in its own short transaction, its selection flags are cleared, and the
     * list is then reloaded from the database.
     */
    private void saveSortedNotes() {
        List<NoteSortBean> noteSortBeans = noteRvAdapter.getData();
        Realm realm = getRealm();
        if (realm.isInTransaction()) {
            realm.cancelTransaction();
        }
        for (int i = 0; i < noteSortBeans.size(); i++) {
            NoteSortBean sortBean = noteSortBeans.get(i);
            long id = sortBean.getId();
            Note note = NoteRepository.getNote(getRealm(), id);
            if (note != null) {
                try {
                    realm.beginTransaction();
                    note.setLevel(i);
                    note.setShowCb(false);
                    note.setSelected(false);
                    realm.commitTransaction();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        getNotes();
    }

    /**
     * Sets checkbox visibility and selection on every row, then pushes the list to the adapter.
     * cancelSelect passes (false, false), a long press passes (true, false), and the select-all
     * toggle passes (true, true) or (true, false).
     */
    private void selectAll(boolean isShow, boolean isSelected) {
        if (sortNotes != null) {
            for (NoteSortBean sortNote : sortNotes) {
                sortNote.setShowCb(isShow);
                sortNote.setSelected(isSelected);
            }
        }
        noteRvAdapter.updateAll(sortNotes);
    }

    /**
     * Toggles one row's selection and shows its checkbox. An out-of-range position only refreshes
     * the adapter.
     */
    private void selectAt(int position) {
        if (sortNotes != null && position >= 0 && position < sortNotes.size()) {
            NoteSortBean s = sortNotes.get(position);
            s.setShowCb(true);
            s.setSelected(!s.isSelected());
        }
        noteRvAdapter.updateAll(sortNotes);
    }

    /**
     * Shows the saved dir name, or the all-notes text when none is saved. It does nothing before
     * tvDirName is bound.
     */
    private void setDefDirName() {
        if (tvDirName != null) {
            String name = PreferenceUtils.getStringOrDefault("sp_key_of_selected_dir_name", me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.all_notes_dir));
            tvDirName.setText(name.trim());
        }
    }

    /**
     * Needs two or more selected rows. With one or none it shows a toast and stops before the
     * confirm dialog.
     */
    private void setSelectionHeBing() {
        if (sortNotes == null) {
            return;
        }
        int selectCount = 0;
        for (NoteSortBean sortNote : sortNotes) {
            if (sortNote.isSelected()) {
                selectCount++;
            }
        }
        if (selectCount <= 1) {
            ToastHelper.showShortToast(getString(R.string.please_select_two_notes));
            return;
        }


        DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(),
                getString(R.string.merge_notes_title),
                getString(R.string.merge_notes_msg),
                true,
                new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String content) {
                        justHeBing();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Pins or unpins every selected note in one transaction, then records the edit for sync and
     * reloads. When nothing is selected it shows a toast and writes nothing.
     */
    private void setSelectionTop(boolean isTop) {
        if (sortNotes == null) {
            return;
        }
        int selectCount = 0;
        for (NoteSortBean sortNote : sortNotes) {
            if (sortNote.isSelected()) {
                selectCount++;
            }
        }
        if (selectCount == 0) {
            ToastHelper.showShortToast(getString(R.string.please_select_notes));
            return;
        }

        try {
            Realm realm = getRealm();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();

            for (NoteSortBean s : sortNotes) {
                if (s.isSelected()) {
                    Note note = NoteRepository.getNote(getRealm(), s.getId());
                    if (note != null) {
                        note.setTop(isTop);
                    }
                }
            }

            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }

        VipSyncUtils.updateLastEditTime();

        getNotes();
    }

    /**
     * Dialog for choosing the target dir of a move, showing the tree from mChooseDirs under an
     * add-dir header. Either confirm button applies the move directly when the current dir has no
     * password, when the target has one, or when password protection is off. In the remaining case
     * PwdVerifyActivity must succeed first. isSearching decides between moving selectIds and
     * moving the selected rows.
     */
    private void showChangeDirDialog(boolean isSearching, long... selectIds) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_choose_dir_tree, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        MaxHeightRecyclerView rv = view.findViewById(R.id.recycler_view);
        rv.setLayoutManager(new FixLinearLayoutManager(getContext()));
        boolean isNightMode = isNightMode();

        view.findViewById(R.id.id_81f).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.line_night_dark : R.color.line_day_light));
        view.findViewById(R.id.id_81e).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.line_night_dark : R.color.line_day_light));
        view.findViewById(R.id.div_add).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.line_night_dark : R.color.line_day_light));

        ChooseNoteDirTreeRvAdapter dirAdapter = new ChooseNoteDirTreeRvAdapter();
        dirAdapter.setNewInstance(NoteRepository.copyListSafely(mChooseDirs));
        dirAdapter.setOnItemClickListener(new com.chad.library.adapter.base.listener.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // A tap on a node with children toggles its expansion. A tap on a leaf makes it
                // the single chosen dir by clearing the flag on every node first.
                if (position >= 0 && position < dirAdapter.getItemCount()) {
                    BaseNode baseNode = dirAdapter.getData().get(position);
                    if (baseNode instanceof ChooseNoteDir) {
                        ChooseNoteDir topD = (ChooseNoteDir) baseNode;
                        if (topD.hasSubItem()) {
                            if (topD.isExpanded()) {
                                dirAdapter.collapse(position, false);
                            } else {
                                dirAdapter.expand(position, false);
                            }
                        } else {
                            // Nodes that are neither top-level nor second-level are cast to the
                            // third-level type, so the tree may hold only these three kinds.
                            for (BaseNode node : dirAdapter.getData()) {
                                if (node instanceof ChooseNoteDir) {
                                    ((ChooseNoteDir) node).setChoosed(false);
                                } else if (node instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                    ((ChooseNoteDir.ChooseNoteChildDir) node).setChoosed(false);
                                } else {
                                    ((ChooseNoteDir.ChooseNoteChildChildDir) node).setChoosed(false);
                                }
                            }
                            ((ChooseNoteDir) baseNode).setChoosed(true);
                        }
                    } else if (baseNode instanceof ChooseNoteDir.ChooseNoteChildDir) {
                        ChooseNoteDir.ChooseNoteChildDir childDir = (ChooseNoteDir.ChooseNoteChildDir) baseNode;
                        if (childDir.hasSubItem()) {
                            if (childDir.isExpanded()) {
                                dirAdapter.collapse(position, false);
                            } else {
                                dirAdapter.expand(position, false);
                            }
                        } else {
                            for (BaseNode node : dirAdapter.getData()) {
                                if (node instanceof ChooseNoteDir) {
                                    ((ChooseNoteDir) node).setChoosed(false);
                                } else if (node instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                    ((ChooseNoteDir.ChooseNoteChildDir) node).setChoosed(false);
                                } else {
                                    ((ChooseNoteDir.ChooseNoteChildChildDir) node).setChoosed(false);
                                }
                            }
                            ((ChooseNoteDir.ChooseNoteChildDir) baseNode).setChoosed(true);
                        }
                    } else {
                        // Third-level nodes are treated as leaves and are always chosen on tap.
                        ChooseNoteDir.ChooseNoteChildChildDir childChildDir = (ChooseNoteDir.ChooseNoteChildChildDir) baseNode;
                        for (BaseNode node : dirAdapter.getData()) {
                            if (node instanceof ChooseNoteDir) {
                                ((ChooseNoteDir) node).setChoosed(false);
                            } else if (node instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                ((ChooseNoteDir.ChooseNoteChildDir) node).setChoosed(false);
                            } else {
                                ((ChooseNoteDir.ChooseNoteChildChildDir) node).setChoosed(false);
                            }
                        }
                        childChildDir.setChoosed(true);
                    }
                    dirAdapter.notifyDataSetChanged();
                }
            }
        });

        View header = LayoutInflater.from(getContext()).inflate(R.layout.layout_add_dir_footer, rv, false);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(header);
        header.findViewById(R.id.div_add).setVisibility(View.GONE);
        DrawableUtils.setImageTint((ImageView) header.findViewById(R.id.iv_add_2), ResourceUtils.getResourceInt(isNightMode ? R.color.text_main_night : R.color.text_main_day));
        // Header clicks are throttled to one per second and disposed at ON_DESTROY.
        ObservableSubscribeProxy<kotlin.Unit> observable = ViewClicks.clicks(header).throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(
                        AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)));

        final boolean nightMode = isNightMode;

        // clicking the header creates a new top-level dir and selects it
        observable.subscribe(new Consumer<kotlin.Unit>() {
            @Override
            public void accept(kotlin.Unit unit) {
                handleClick(unit);
            }

            private void handleClick(kotlin.Unit unit) {
                DialogUtils.showColorPickDialog(getContext(), nightMode, null, 0, false, new DialogUtils.ColorPickListener() {
                    @Override
                    public void onConfirm(String content, int color) {
                        // The new dir's sort number is the item count minus one, counted before
                        // the dir is added. It is created top-level with pid 0 and an id from
                        // System.nanoTime().
                        final int sortNum = dirAdapter.getItemCount() - 1;
                        final ChooseNoteDir dir = new ChooseNoteDir();
                        getRealm().executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                NoteDir d = new NoteDir();
                                d.setId(System.nanoTime());
                                d.setName(content);
                                d.setBgColor(color);
                                d.setNumber(0);
                                d.setSelected(false);
                                d.setSortNum(sortNum);
                                d.setPid(0);
                                d.setDirCount(0);
                                realm.insert(d);

                                // The ChooseNoteDir is filled inside the background transaction
                                // but added to the adapter only in onSuccess, on the main thread.
                                dir.setId(d.getId());
                                dir.setName(d.getName());
                                dir.setChoosed(true);
                                dir.setLocked(d.getPassword() != null);
                                dir.setPassword(d.getPassword());

                                dir.setBgColor(d.getBgColor());
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                VipSyncUtils.updateLastEditTime();
                                // Clears the chosen flag on every node so the new dir becomes the
                                // only chosen one.
                                for (BaseNode node : dirAdapter.getData()) {
                                    if (node instanceof ChooseNoteDir) {
                                        ((ChooseNoteDir) node).setChoosed(false);
                                    } else if (node instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                        ((ChooseNoteDir.ChooseNoteChildDir) node).setChoosed(false);
                                    } else if (node instanceof ChooseNoteDir.ChooseNoteChildChildDir) {
                                        ((ChooseNoteDir.ChooseNoteChildChildDir) node).setChoosed(false);
                                    }
                                }

                                // The new dir is appended at the end of the list and becomes the
                                // only chosen row; the adapter is refreshed right after.
                                dirAdapter.getData().add(dirAdapter.getItemCount(), dir);
                                dirAdapter.notifyDataSetChanged();
                                EventBus.getDefault().post(new GetAllDirEvent());
                            }
                        });
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                handleError(throwable);
            }

            private void handleError(Throwable throwable) {
                throwable.printStackTrace();
            }
        });


        rv.addHeaderView(header);

        rv.setAdapter(dirAdapter);

        List<BaseNode> data = dirAdapter.getData();
        List<Integer> expandIndex = new ArrayList<>();
        // The indices of expanded top-level dirs are collected first and then expanded from last
        // to first. Expanding inserts child rows after a node, which shifts later indices but not
        // earlier ones, so working backwards keeps each stored index valid.
        for (int i = 0; i < dirAdapter.getItemCount(); i++) {
            BaseNode node = data.get(i);
            if (node instanceof ChooseNoteDir) {
                ChooseNoteDir topD = (ChooseNoteDir) node;
                if (topD.hasSubItem()) {
                    if (topD.isExpand()) {
                        expandIndex.add(i);
                    }
                }
            }
        }

        for (int i = expandIndex.size() - 1; i >= 0; i--) {
            dirAdapter.expand(expandIndex.get(i), false, false);
        }

        dirAdapter.notifyDataSetChanged();


        TextView tvTitle = view.findViewById(R.id.tv_title);
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvConfirm = view.findViewById(R.id.done_2);
        TextView tvForget = view.findViewById(R.id.tv_cancel);
        TextView tvAltConfirm = view.findViewById(R.id.tv_confirm);

        tvCancel.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        tvForget.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        tvTitle.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.text_main_night : R.color.text_main_day));
        tvConfirm.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.text_main_night : R.color.text_main_day));
        tvAltConfirm.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.text_main_night : R.color.text_main_day));

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: the current dir (this.dirId) has no password, then the
                // target has a password, then the global password switch is on. Only the last case
                // defers the move to PwdVerifyActivity, with code 11 for search moves and code 7
                // for selection moves.
                DialogUtils.dismissSecureViewDialog();
                long newDirId = dirAdapter.getChoosedDirId();
                String password = dirAdapter.getChoosedDirPassword();
                NoteDir d = NoteRepository.findDirById(getRealm(), NoteListFragment.this.dirId);
                if (d != null && d.isLoaded()) {
                    String dirPwd = d.getPassword();
                    if (dirPwd == null) {
                        if (isSearching) {
                            changeDirSearching(newDirId, password, selectIds);
                        } else {
                            changeDirSelectAll(newDirId, password);
                        }
                        getNotes();
                        VipSyncUtils.updateLastEditTime();
                        NoteWidgetHelper.updateAllDirWidgets();
                    } else {
                        if (password != null) {
                            if (isSearching) {
                                changeDirSearching(newDirId, password, selectIds);
                            } else {
                                changeDirSelectAll(newDirId, password);
                            }
                            getNotes();
                            VipSyncUtils.updateLastEditTime();
                            NoteWidgetHelper.updateAllDirWidgets();
                        } else {
                            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                                if (isSearching) {
                                    // While searching, the target dir id and the note ids are
                                    // parked; the move resumes after PwdVerifyActivity returns
                                    // with request code 11.
                                    changeDirTempId = newDirId;
                                    changeDirTempIds = selectIds;
                                    Intent intent = new Intent(getContext(), PwdVerifyActivity.class);
                                    startActivityForResult(intent, 11);
                                } else {
                                    // The selected ids are captured as "id#id" now, before
                                    // cancelSelect at the end of this handler clears every
                                    // selection, so onActivityResult can still move them after
                                    // verification.
                                    changeDirTempId = newDirId;
                                    sbVerifyTemp = new StringBuilder();
                                    boolean s = false;
                                    for (NoteSortBean sortNote : sortNotes) {
                                        if (sortNote.isSelected()) {
                                            sbVerifyTemp.append(sortNote.getId()).append("#");
                                            s = true;
                                        }
                                    }
                                    if (s) {
                                        sbVerifyTemp.deleteCharAt(sbVerifyTemp.length() - 1);
                                    }
                                    Intent intent = new Intent(getContext(), PwdVerifyActivity.class);
                                    startActivityForResult(intent, 7);
                                }
                            } else {
                                if (isSearching) {
                                    changeDirSearching(newDirId, password, selectIds);
                                } else {
                                    changeDirSelectAll(newDirId, password);
                                }
                                getNotes();
                                VipSyncUtils.updateLastEditTime();
                                NoteWidgetHelper.updateAllDirWidgets();
                            }
                        }
                    }
                }
                // Selection mode ends even when the move is waiting for verification.
                NoteListFragment.this.cancelSelect();
            }
        });

        tvAltConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same checks and moves as the first confirm button, but without the
                // sync-time and widget updates that the first button does.
                DialogUtils.dismissSecureViewDialog();
                DialogUtils.dismissSecureViewDialog();
                long newDirId = dirAdapter.getChoosedDirId();
                String password = dirAdapter.getChoosedDirPassword();
                NoteDir d = NoteRepository.findDirById(getRealm(), NoteListFragment.this.dirId);
                if (d != null && d.isLoaded()) {
                    String dirPwd = d.getPassword();
                    if (dirPwd == null) {
                        if (isSearching) {
                            changeDirSearching(newDirId, password, selectIds);
                        } else {
                            changeDirSelectAll(newDirId, password);
                        }
                        getNotes();
                    } else {
                        if (password != null) {
                            if (isSearching) {
                                changeDirSearching(newDirId, password, selectIds);
                            } else {
                                changeDirSelectAll(newDirId, password);
                            }
                            getNotes();
                        } else {
                            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                                if (isSearching) {
                                    // Same parking of ids for verification as the first confirm
                                    // button, with the same request codes.
                                    changeDirTempId = newDirId;
                                    changeDirTempIds = selectIds;
                                    Intent intent = new Intent(getContext(), PwdVerifyActivity.class);
                                    startActivityForResult(intent, 11);
                                } else {
                                    changeDirTempId = newDirId;
                                    sbVerifyTemp = new StringBuilder();
                                    boolean s = false;
                                    for (NoteSortBean sortNote : sortNotes) {
                                        if (sortNote.isSelected()) {
                                            sbVerifyTemp.append(sortNote.getId()).append("#");
                                            s = true;
                                        }
                                    }
                                    if (s) {
                                        sbVerifyTemp.deleteCharAt(sbVerifyTemp.length() - 1);
                                    }
                                    Intent intent = new Intent(getContext(), PwdVerifyActivity.class);
                                    startActivityForResult(intent, 7);
                                }
                            } else {
                                if (isSearching) {
                                    changeDirSearching(newDirId, password, selectIds);
                                } else {
                                    changeDirSelectAll(newDirId, password);
                                }
                                getNotes();
                            }
                        }
                    }
                }
                NoteListFragment.this.cancelSelect();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissSecureViewDialog();
            }
        });

        tvForget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissSecureViewDialog();
            }
        });

        if (getZzBaseAct().isActVisible()) {
            // Shows the dialog in its secure variant. When the top confirm button is visible, the
            // alternate buttons are shown as well.
            DialogUtils.showSecureViewDialog(getContext(), view, true, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (MediaUtils.isViewVisible(tvConfirm)) {
                        tvForget.setVisibility(View.VISIBLE);
                        tvAltConfirm.setVisibility(View.VISIBLE);
                    }
                }
            }, null);
        }
    }

    /**
     * Installs the one-line adapter with the same selection wiring as the other modes, but with no
     * list padding.
     */
    private void showOneLineMode() {
        noteRvAdapter = new SortNoteRvOneLineAdapter(getContext(), sortNotes);
        int sort = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        // A per-dir sort style overrides the global default of 1 and is passed to the adapter
        // through setStaggerMode.
        sort = NoteRepository.getSortStyle(getRealm(), dirId, sort);
        noteRvAdapter.setStaggerMode(sort);
        // Touching a row closes any swipe menu open on it.
        noteRvAdapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.ViewHolder holder, int position) {
                rvNote.closeMenu(holder);
            }
        });
        // A long press enters selection mode. Pager swiping, pull-to-refresh and swipe menus are
        // turned off, and the select toolbar replaces the title bar. Every row shows an empty
        // checkbox, the long-press guide is queued, and the pressed row is then toggled on.
        noteRvAdapter.setOnItemLongClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    selecting = true;
                    if (getActivity() != null) {
                        ((MainViewPagerActivity) getActivity()).setViewPagerScroll(!selecting);
                    }
                    mRefreshLayout.setEnableRefresh(false);
                    rvNote.setSwipeItemMenuEnabled(!selecting);
                    rlSelectNoteTitle.setVisibility(View.VISIBLE);
                    rlNoteTitle.setVisibility(View.GONE);
                    llDelete.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                    btnBackup.setVisibility(View.GONE);
                    findViewById(R.id.main_fab_note).setVisibility(View.GONE);
                    selectAll(true, false);
                    showHintLongPress(position);
                    selectAt(position);
                }
                return true;
            }
        });
        // In selection mode a tap toggles the row; otherwise it opens the note with the repeat-tap
        // guard.
        noteRvAdapter.setOnItemClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    if (selecting) {
                        selectAt(position);
                    } else {
                        performNoteItemClick(position, true);
                    }
                }
            }
        });
        rvNote.setPadding(0, 0, 0, 0);
        rvNote.setAdapter(noteRvAdapter);
    }

    /**
     * Grid adapter with 4 dp padding. Its sort style and listener wiring match the other modes.
     */
    private void showGridMode() {
        noteRvAdapter = new SortNoteRvGridAdapter(getContext(), sortNotes);
        int sort = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        sort = NoteRepository.getSortStyle(getRealm(), dirId, sort);
        noteRvAdapter.setStaggerMode(sort);
        noteRvAdapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.ViewHolder holder, int position) {
                rvNote.closeMenu(holder);
            }
        });
        noteRvAdapter.setOnItemLongClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    selecting = true;
                    if (getActivity() != null) {
                        ((MainViewPagerActivity) getActivity()).setViewPagerScroll(!selecting);
                    }
                    mRefreshLayout.setEnableRefresh(false);
                    rvNote.setSwipeItemMenuEnabled(!selecting);
                    rlSelectNoteTitle.setVisibility(View.VISIBLE);
                    rlNoteTitle.setVisibility(View.GONE);
                    llDelete.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                    btnBackup.setVisibility(View.GONE);
                    findViewById(R.id.main_fab_note).setVisibility(View.GONE);
                    selectAll(true, false);
                    showHintLongPress(position);
                    selectAt(position);
                }
                return true;
            }
        });
        noteRvAdapter.setOnItemClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    if (selecting) {
                        selectAt(position);
                    } else {
                        performNoteItemClick(position, true);
                    }
                }
            }
        });
        int padding = UiUtils.dpToPxInt(4);
        rvNote.setPadding(padding, padding, padding, padding);
        rvNote.setAdapter(noteRvAdapter);
    }

    /**
     * Default list adapter with 4 dp padding and the shared selection wiring. It is also used for
     * any unknown show mode.
     */
    private void showDefMode() {
        noteRvAdapter = new SortNoteRvDefAdapter(getContext(), sortNotes);
        int sort = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        sort = NoteRepository.getSortStyle(getRealm(), dirId, sort);
        noteRvAdapter.setStaggerMode(sort);
        noteRvAdapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.ViewHolder holder, int position) {
                rvNote.closeMenu(holder);
            }
        });
        noteRvAdapter.setOnItemLongClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    selecting = true;
                    if (getActivity() != null) {
                        ((MainViewPagerActivity) getActivity()).setViewPagerScroll(!selecting);
                    }
                    mRefreshLayout.setEnableRefresh(false);
                    rvNote.setSwipeItemMenuEnabled(!selecting);
                    rlSelectNoteTitle.setVisibility(View.VISIBLE);
                    rlNoteTitle.setVisibility(View.GONE);
                    llDelete.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                    btnBackup.setVisibility(View.GONE);
                    findViewById(R.id.main_fab_note).setVisibility(View.GONE);
                    selectAll(true, false);
                    showHintLongPress(position);
                    selectAt(position);
                }
                return true;
            }
        });
        noteRvAdapter.setOnItemClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    if (selecting) {
                        selectAt(position);
                    } else {
                        performNoteItemClick(position, true);
                    }
                }
            }
        });
        int padding = UiUtils.dpToPxInt(4);
        rvNote.setPadding(padding, padding, padding, padding);
        rvNote.setAdapter(noteRvAdapter);
    }

    /**
     * Posts the long-press guide to the list's queue so it runs after the current layout pass,
     * when rows can be found by position. If building the guide throws, the flag is turned off so
     * the guide is not tried again.
     */
    private void showHintLongPress(int position) {
        rvNote.post(new Runnable() {
            @Override
            public void run() {
                try {
                    hintFirstLongPressNoteList(position);
                } catch (Throwable e) {
                    e.printStackTrace();
                    // skip the first-long-press hint from now on if it cannot be shown
                    PreferenceUtils.putBoolean("sp_key_of_is_fist_long_press_home_page", false);
                }
            }
        });
    }

    /**
     * Image-and-text adapter with 4 dp padding and the shared selection wiring.
     */
    private void showImgMode() {
        noteRvAdapter = new SortNoteRvImgAdapter(getContext(), sortNotes);
        int sort = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        sort = NoteRepository.getSortStyle(getRealm(), dirId, sort);
        noteRvAdapter.setStaggerMode(sort);
        noteRvAdapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.ViewHolder holder, int position) {
                rvNote.closeMenu(holder);
            }
        });
        noteRvAdapter.setOnItemLongClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    selecting = true;
                    if (getActivity() != null) {
                        ((MainViewPagerActivity) getActivity()).setViewPagerScroll(!selecting);
                    }
                    mRefreshLayout.setEnableRefresh(false);
                    rvNote.setSwipeItemMenuEnabled(!selecting);
                    rlSelectNoteTitle.setVisibility(View.VISIBLE);
                    rlNoteTitle.setVisibility(View.GONE);
                    llDelete.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                    btnBackup.setVisibility(View.GONE);
                    findViewById(R.id.main_fab_note).setVisibility(View.GONE);
                    selectAll(true, false);
                    showHintLongPress(position);
                    selectAt(position);
                }
                return true;
            }
        });
        noteRvAdapter.setOnItemClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    if (selecting) {
                        selectAt(position);
                    } else {
                        performNoteItemClick(position, true);
                    }
                }
            }
        });
        int padding = UiUtils.dpToPxInt(4);
        rvNote.setPadding(padding, padding, padding, padding);
        rvNote.setAdapter(noteRvAdapter);
    }

    /**
     * Stagger adapter with 4 dp padding and the shared selection wiring.
     */
    private void showStaggerMode() {
        noteRvAdapter = new SortNoteRvStaggerAdapter(getContext(), sortNotes);
        int sort = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        sort = NoteRepository.getSortStyle(getRealm(), dirId, sort);
        noteRvAdapter.setStaggerMode(sort);
        noteRvAdapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.ViewHolder holder, int position) {
                rvNote.closeMenu(holder);
            }
        });
        noteRvAdapter.setOnItemLongClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    selecting = true;
                    if (getActivity() != null) {
                        ((MainViewPagerActivity) getActivity()).setViewPagerScroll(!selecting);
                    }
                    mRefreshLayout.setEnableRefresh(false);
                    rvNote.setSwipeItemMenuEnabled(!selecting);
                    rlSelectNoteTitle.setVisibility(View.VISIBLE);
                    rlNoteTitle.setVisibility(View.GONE);
                    llDelete.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                    btnBackup.setVisibility(View.GONE);
                    findViewById(R.id.main_fab_note).setVisibility(View.GONE);
                    selectAll(true, false);
                    showHintLongPress(position);
                    selectAt(position);
                }
                return true;
            }
        });
        noteRvAdapter.setOnItemClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    if (selecting) {
                        selectAt(position);
                    } else {
                        performNoteItemClick(position, true);
                    }
                }
            }
        });
        int padding = UiUtils.dpToPxInt(4);
        rvNote.setPadding(padding, padding, padding, padding);
        rvNote.setAdapter(noteRvAdapter);
    }

    /**
     * Time line adapter with 4 dp padding. Its long press reaches the activity through
     * getZzBaseAct and skips the null check the other modes make.
     */
    private void showTimeLineMode() {
        noteRvAdapter = new SortNoteRvTimeLineAdapter(getContext(), sortNotes);
        int sort = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        sort = NoteRepository.getSortStyle(getRealm(), dirId, sort);
        noteRvAdapter.setStaggerMode(sort);
        noteRvAdapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.ViewHolder holder, int position) {
                rvNote.closeMenu(holder);
            }
        });
        noteRvAdapter.setOnItemLongClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    selecting = true;
                    ((MainViewPagerActivity) getZzBaseAct()).setViewPagerScroll(!selecting);
                    mRefreshLayout.setEnableRefresh(false);
                    rvNote.setSwipeItemMenuEnabled(!selecting);
                    rlSelectNoteTitle.setVisibility(View.VISIBLE);
                    rlNoteTitle.setVisibility(View.GONE);
                    llDelete.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.GONE);
                    btnBackup.setVisibility(View.GONE);
                    findViewById(R.id.main_fab_note).setVisibility(View.GONE);
                    selectAll(true, false);
                    showHintLongPress(position);
                    selectAt(position);
                }
                return true;
            }
        });
        noteRvAdapter.setOnItemClickListener(new me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position >= 0 && sortNotes != null && position < sortNotes.size()) {
                    if (selecting) {
                        selectAt(position);
                    } else {
                        performNoteItemClick(position, true);
                    }
                }
            }
        });
        int padding = UiUtils.dpToPxInt(4);
        rvNote.setPadding(padding, padding, padding, padding);
        rvNote.setAdapter(noteRvAdapter);
    }

    /**
     * Takes the layout from sp_key_of_selected_layout_mode, stored as mode plus one, and falls
     * back to the global show mode when it is 0; a stored 4 gives mode 3, the image rows. It
     * returns early when that mode is already applied and a layout manager exists, so the repeated
     * calls from onVisible and events cost little.
     */
    private void updateLayoutMode() {
        int layoutMode = PreferenceUtils.getIntOrDefault("sp_key_of_selected_layout_mode", 0);
        int noteShowMode = PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
        int showMode = layoutMode != 0 ? layoutMode - 1 : noteShowMode;

        if (mCurLayoutMode != showMode || rvNote.getLayoutManager() == null) {
            mCurLayoutMode = showMode;
        } else {
            return;
        }

        if (showMode == 0) {
            ivShowMode.setImageResource(R.drawable.ic_cover_default);
            rvNote.setLayoutManager(new FixLinearLayoutManager(getContext()));
            showDefMode();
        } else if (showMode == 1) {
            ivShowMode.setImageResource(R.drawable.ic_cover_grid);
            // Grid and stagger keep an existing manager of their own type and then skip rebuilding
            // the adapter. The linear modes always get a new manager and a new adapter.
            if (!(rvNote.getLayoutManager() instanceof FixGridLayoutManager)) {
                rvNote.setLayoutManager(new FixGridLayoutManager(getContext(), 2));
                showGridMode();
            }
        } else if (showMode == 2) {
            ivShowMode.setImageResource(R.drawable.ic_cover_stagger);
            if (!(rvNote.getLayoutManager() instanceof FixStaggerLayoutManager)) {
                // Stagger layout with two spans.
                rvNote.setLayoutManager(new FixStaggerLayoutManager(2, 1));
                showStaggerMode();
            }
        } else if (showMode == 3) {
            ivShowMode.setImageResource(R.drawable.ic_cover_img);
            rvNote.setLayoutManager(new FixLinearLayoutManager(getContext()));
            showImgMode();
        } else if (showMode == 4) {
            ivShowMode.setImageResource(R.drawable.ic_cover_time_line);
            rvNote.setLayoutManager(new FixLinearLayoutManager(getContext()));
            showTimeLineMode();
        } else if (showMode == 5) {
            ivShowMode.setImageResource(R.drawable.ic_cover_one_line);
            rvNote.setLayoutManager(new FixLinearLayoutManager(getContext()));
            showOneLineMode();
        } else {
            // 其他默认成列表样式
            ivShowMode.setImageResource(R.drawable.ic_cover_one_line);
            rvNote.setLayoutManager(new FixLinearLayoutManager(getContext()));
            showDefMode();
        }
    }

    /**
     * Binds the views and wires the listeners: toolbar, swipe menus, dragging and footer. It then
     * applies the layout mode, loads the notes and applies the theme. Pull-to-refresh starts
     * disabled; onVisible and the end of a fast scroll turn it on again.
     */
    @Override
    public void initData() {
        mRefreshLayout = findViewById(R.id.refresh_layout);
        mRefreshLayout.setEnableRefresh(false);
        mContainerBottom = findViewById(R.id.container_bottom);
        mContainerTop = findViewById(R.id.container_top);
        rlMain = findViewById(R.id.rl_main);
        tvDirName = findViewById(R.id.tv_dir_name);
        ImageView ivMore = findViewById(R.id.iv_more);
        ivShowMode = findViewById(R.id.iv_show_mode);
        ivSearch = findViewById(R.id.iv_search);
        mIvMsg = findViewById(R.id.iv_msg);
        mMarkView = findViewById(R.id.mark_view);


        NoteListFragment fragment = this;


        mLlCloudHint = findViewById(R.id.ll_cloud_hint);
        mLlBackupProgress = findViewById(R.id.ll_backup_progress);
        mTvBackupProgress = findViewById(R.id.tv_backup_progress);
        TextView tvHint = findViewById(R.id.tv_hint);
        tvHint.post(new Runnable() {
            @Override
            public void run() {
                tvHint.setSelected(true);
            }
        });
        AppCompatImageView ivClose = findViewById(R.id.iv_close);
        TextView tvConfirm = findViewById(R.id.tv_confirm);
        tvHint.setOnClickListener(v -> fragment.startActivity(new Intent(getZzBaseAct(), SettingBackupActivity.class)));
        ivClose.setOnClickListener(v -> fragment.removeCloudHint());
        tvConfirm.setOnClickListener(v -> fragment.startActivity(new Intent(getZzBaseAct(), SettingBackupActivity.class)));

        findViewById(R.id.btn_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainViewPagerActivity) getZzBaseAct()).requestCameraAndScan();
            }
        });

        findViewById(R.id.btn_main).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((MainViewPagerActivity) getZzBaseAct()).toggleConnectPc();
                return true;
            }
        });

        findViewById(R.id.btn_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainViewPagerActivity) getZzBaseAct()).backupSelectedNotes(noteRvAdapter.getData());
            }
        });

        // For the 123L view any saved dir password is removed.
        dirId = PreferenceUtils.getLongOrDefault("sp_key_of_selected_dir_id_new", 123L);
        if (dirId == 123L) {
            PreferenceUtils.remove2("sp_key_of_selected_dir_pwd");
        }

        mIvMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), NoticeRecordActivity.class);
                startActivity(intent);
            }
        });

        View rlDirName = findViewById(R.id.rl_dir_name);
        // Taps on the dir name are throttled to one per 500 ms and open the manage menu. Long
        // presses, at most one per second, edit the sort style for this dir only.
        ViewClicks.clicks(rlDirName)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        // 切换目录
                        onDirNameClick();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {

                    }
                });

        ViewClicks.longClicks(rlDirName)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        // 选择排序方式
                        chooseSortStyle(false);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });


        btnAdd = findViewById(R.id.btn_add);
        btnBackup = findViewById(R.id.btn_backup);
        View mainBtn = findViewById(R.id.btn_main);
        FontThemeUtils.applyIconTheme(btnAdd, btnBackup, mainBtn);

        //设置布局管理器
        rvNote = findViewById(R.id.rv);
        rvNote.setLayoutManager(new FixLinearLayoutManager(getContext()));
        // Long-press drag is off because a long press on a row enters selection mode.
        rvNote.setLongPressDragEnabled(false);

        // Pull-to-refresh is disabled while the fast scroller is dragged. Afterwards it is turned
        // back on only outside selection mode and when the preference allows.
        rvNote.setOnFastScrollLister(new FastSwipeRecyclerView.OnFastScrollListener() {
            @Override
            public void onStart() {
                if (mRefreshLayout != null) {
                    mRefreshLayout.setEnableRefresh(false);
                }
            }

            @Override
            public void onStop() {
                if (mRefreshLayout != null) {
                    mRefreshLayout.setEnableRefresh(!selecting && PreferenceUtils.getBoolean2("sp_key_of_is_enable_pull_restore_data", true));
                }
            }
        });

        rvNote.setOnItemMoveListener(new OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {

            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                int fromPosition = srcHolder.getBindingAdapterPosition();
                int toPosition = targetHolder.getBindingAdapterPosition();
                if (fromPosition < 0 || toPosition < 0 || fromPosition >= sortNotes.size() || toPosition >= sortNotes.size()) {
                    return false;
                }
                // In modes 1 and 2 the dragged row moves through adjacent swaps: from 1 to 4 swaps
                // (1,2), (2,3) and (3,4), shifting rows 2 to 4 up by one. Other modes swap the two
                // rows directly. The mode is read from the global show-mode key.
                int mode = PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
                if (mode == 1 || mode == 2) {
                    if (fromPosition < toPosition) {
                        for (int i = fromPosition; i < toPosition; i++) {
                            Collections.swap(sortNotes, i, i + 1);
                        }
                    } else {
                        for (int i = fromPosition; i > toPosition; i--) {
                            Collections.swap(sortNotes, i, i - 1);
                        }
                    }
                } else {

                    if (fromPosition >= sortNotes.size()) {
                        return false;
                    }
                    if (toPosition >= sortNotes.size()) {
                        return false;
                    }
                    Collections.swap(sortNotes, fromPosition, toPosition);
                }

                noteRvAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }
        });
        rvNote.setOnItemStateChangedListener(new OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder srcHolder, int actionState) {
                // Action state 0 is ItemTouchHelper's idle state, reached when the drag ends. The
                // save is posted to run after this callback returns, and any failure in it is
                // printed.
                if (actionState == 0) {
                    rvNote.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                saveSortedNotes();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

        SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {

            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType) {
                // Each item is a sixth of the screen width, capped at 60 dp. With 1440 px / 6 =
                // 240 px against 60 dp = 180 px at density 3, the width is 180 px. Height -1 is
                // MATCH_PARENT, so the items fill the row's height.
                int width = com.qmuiteam.qmui.util.QMUIDisplayHelper.getScreenWidth(getContext()) / 6;
                int width2 = UiUtils.dpToPxInt(60);
                int textSize = UiUtils.dpToPxInt(14);
                width = Math.min(width2, width);

                SwipeMenuItem item1 = new SwipeMenuItem(getZzBaseAct().getApplicationContext());
                item1.setBackground(new ColorDrawable(Color.rgb(198, 199, 205)));
                item1.setWidth(width);
                item1.setTextTypeface(MyApplication.getFont());
                item1.setHeight(-1);
                item1.setTextColorResource(R.color.tips_text_compact);
                item1.setTextSize(textSize);

                SwipeMenuItem item2 = new SwipeMenuItem(getZzBaseAct().getApplicationContext());
                item2.setBackground(new ColorDrawable(Color.rgb(18, 150, 219)));
                item2.setWidth(width);
                item2.setTextTypeface(MyApplication.getFont());
                item2.setHeight(-1);
                item2.setTextColorResource(R.color.tips_text_compact);
                item2.setTextSize(textSize);

                if (noteRvAdapter != null) {
                    List<NoteSortBean> list = noteRvAdapter.getData();
                    // viewType is used as an index into the adapter data to label the pin and
                    // reminder items. When it is out of range the two items keep no text.
                    if (list != null && viewType >= 0 && viewType < list.size()) {
                        if (list.get(viewType).isTop()) {
                            item1.setText(getString(R.string.tip_fix_note_title_2));
                        } else {
                            item1.setText(getString(R.string.tip_fix_note_title));
                        }

                        NoteSortBean bean = list.get(viewType);
                        if (bean.isHint()) {
                            item2.setText(getString(R.string.tip_edit_alarm));
                        } else {
                            item2.setText(getString(R.string.tip_add_alarm));
                        }
                    }
                }

                SwipeMenuItem item3 = new SwipeMenuItem(getZzBaseAct().getApplicationContext());
                item3.setBackground(new ColorDrawable(Color.rgb(245, 179, 65)));
                item3.setWidth(width);
                item3.setHeight(-1);
                item3.setImage(R.drawable.ic_menu_delete_white);

                rightMenu.addMenuItem(item1);
                rightMenu.addMenuItem(item2);
                rightMenu.addMenuItem(item3);
            }
        };
        rvNote.setSwipeMenuCreator(swipeMenuCreator);
        rvNote.setOnItemMenuClickListener(new OnItemMenuClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, int position) {
                menuBridge.closeMenu();
                // getPosition is the menu item index (0 pin, 1 reminder, 2 recycle), while
                // position is the row.
                int menuPosition = menuBridge.getPosition();
                if (position < 0 || position >= sortNotes.size()) {
                    return;
                }
                if (menuPosition == 0) {
                    //置顶
                    NoteSortBean bean = sortNotes.get(position);
                    if (bean.isTop()) {
                        NoteRepository.unsetNoteTop(getRealm(), bean.getId());
                    } else {
                        NoteRepository.setNoteTop(getRealm(), bean.getId());
                    }
                    getNotes();
                    NoteWidgetHelper.updateAllDirWidgets();

                    VipSyncUtils.updateLastEditTime();
                } else if (menuPosition == 1) {
                    //提醒
                    final NoteSortBean bean = sortNotes.get(position);
                    // A note that already has a reminder asks before cancelling it. Otherwise
                    // addAlarmHint starts a new reminder with the row title as its content.
                    if (bean.isHint()) {
                        DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(),
                                getString(R.string.tip_delete_hint_title), getString(R.string.tip_delete_hint_content),
                                true, new DialogUtils.TextInputListener() {
                                    @Override
                                    public void onConfirm(String content) {
                                        cancelAlarmHint(bean.getId());
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                    } else {
                        addAlarmHint(bean.getId(), bean.getTitle());
                    }
                } else if (menuPosition == 2) {
                    //回收站
                    if (PreferenceUtils.getBoolean2("sp_key_of_is_recycle_confirm_hint", true)) {
                        DialogUtils.dismissMessageDialog();
                        DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(),
                                getString(R.string.add_to_recycle),
                                "确定将该便签加入回收站么？\n（回收站入口在便签夹下方）",
                                false, new DialogUtils.TextInputListener() {
                                    @Override
                                    public void onConfirm(String content) {

                                        if (position >= sortNotes.size()) {
                                            return;
                                        }
                                        NoteSortBean bean = sortNotes.get(position);
                                        NoteRepository.markNoteDeleted(getRealm(), bean.getId());
                                        getNotes();
                                        VipSyncUtils.updateLastEditTime();
                                        NoteWidgetHelper.updateAllDirWidgets();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                    } else {
                        if (position >= sortNotes.size()) {
                            return;
                        }
                        NoteSortBean bean = sortNotes.get(position);
                        NoteRepository.markNoteDeleted(getRealm(), bean.getId());
                        getNotes();
                        VipSyncUtils.updateLastEditTime();
                        NoteWidgetHelper.updateAllDirWidgets();
                    }
                }
            }
        });


        // sortNotes is created here before the first getNotes. The footer is added once, and its
        // inner view is kept for theming in switchDayNightMode.
        sortNotes = new ArrayList<>();
        View footerView = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_no_more_view, rvNote, false);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(footerView);
        viewFooter = footerView.findViewById(R.id.view_footer);
        rvNote.addFooterView(footerView);


        rlNoteTitle = findViewById(R.id.rl_note_title);
        rlSelectNoteTitle = findViewById(R.id.rl_select_title);
        llDelete = findViewById(R.id.ll_delete);
        ivRecycle = findViewById(R.id.iv_recycle);
        mIvExportTxt = findViewById(R.id.iv_export_txt);
        ivCopyTxt = findViewById(R.id.iv_copy_txt);
        ivChangeDir = findViewById(R.id.iv_change_dir);
        llNoResult = findViewById(R.id.ll_no_result);
        ImageView ivCancelSelect = findViewById(R.id.iv_close_2);
        tvSelectAll = findViewById(R.id.tv_select_all);
        ImageView ivMerge = findViewById(R.id.iv_he_bing);
        ImageView ivFix = findViewById(R.id.iv_fix);
        ImageView ivUnFix = findViewById(R.id.iv_un_fix);


        ivFix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectionTop(true);
            }
        });

        ivMerge.setOnClickListener(v -> fragment.setSelectionHeBing());

        ivUnFix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectionTop(false);
            }
        });

        //防止穿透
        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ivCancelSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelSelect();
            }
        });

        tvSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own label holds the select-all state: the select_all text means the
                // next tap selects every row.
                if (tvSelectAll.getText().equals(getString(R.string.select_all))) {
                    tvSelectAll.setText(getString(R.string.unselect_all));
                    selectAll(true, true);
                } else {
                    tvSelectAll.setText(getString(R.string.select_all));
                    selectAll(true, false);
                }
            }
        });

        // A long press opens the other editor kind from addNewNote: rich text when markdown is the
        // default, and markdown otherwise.
        ViewClickBinder.bindLongClick(this, btnAdd, new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) {

                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_def_markdown", false)) {
                    Intent intent = new Intent(getContext(), SpanPicWordAddImmersiveActivity.class);
                    intent.putExtra("dirId", dirId);
                    intent.putExtra("dirName", tvDirName.getText().toString().trim());
                    startActivityForResult(intent, 1);
                } else {
                    boolean useNewVersionMarkdown = PreferenceUtils.getBoolean2("sp_key_of_new_version_markdown", true);
                    Intent intent = new Intent(getContext(), useNewVersionMarkdown ? MarkdownAddPlusImmersiveActivity.class : MarkdownAddImmersiveActivity.class);
                    intent.putExtra("dirId", dirId);
                    intent.putExtra("dirName", tvDirName.getText().toString().trim());
                    startActivityForResult(intent, 1);
                }
            }
        });

        ViewClickBinder.bindClick(this, btnAdd, new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) {
                addNewNote();
            }
        });

        ViewClickBinder.bindClick(this, btnBackup, new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) {
                // Backup runs at once when storage permission is held. Without it, a hint leads to
                // the manage-file permission request, and backup runs only in onGranted.
                boolean hasPermission = getZzBaseAct().hasStoragePermission();
                if (!hasPermission) {
                    getZzBaseAct().showHintDialog(null, getString(R.string.grant_permission_backup_hint),
                            getString(R.string.ok), false, true, new BaseActivity.OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    getZzBaseAct().requestManageFilePermissionNoConfirm(new BaseActivity.ManageFileCallback() {
                                        @Override
                                        public void onGranted() {
                                            BackupUtils.backup(getZzBaseAct(), true);
                                        }

                                        @Override
                                        public void onDenied() {

                                        }
                                    });
                                }
                            });
                } else {
                    BackupUtils.backup(getZzBaseAct(),true);
                }
            }
        });

        ViewClickBinder.bindLongClick(this, btnBackup, new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) {
                startActivity(new Intent(getZzBaseAct(), SettingBackupActivity.class));
            }
        });

        mIvExportTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 exports each selected note as a .txt file, 1 builds one combined text,
                // and 2 exports .md files. A long press exports .txt files using each note's full
                // content.
                getZzBaseAct().showListDialog(getString(R.string.export), false, false, new String[]{
                        getString(R.string.export_1),
                        getString(R.string.export_2),
                        getString(R.string.export_3),
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                exportTxtMulti(false);
                                break;
                            case 1:
                                exportTxtSingle();
                                break;
                            case 2:
                                exportTxtMulti(true);
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });
        mIvExportTxt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                exportTxtMulti(false, true);
                return true;
            }
        });

        ivCopyTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy to a new note is offered only when exactly one row is selected; with more
                // rows the list has two items.
                int count = getSelectCount();
                if (count == 0) {
                    ToastHelper.show(getString(R.string.tip_please_select_at_least_one_note));
                    return;
                }
                getZzBaseAct().showListDialog(getString(R.string.copy), false, false, count == 1 ? new String[]{
                        getString(R.string.copy_1),
                        getString(R.string.copy_2),
                        getString(R.string.copy_3),
                } : new String[]{
                        getString(R.string.copy_1),
                        getString(R.string.copy_2)
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                copyContentWithFormat(false);
                                break;
                            case 1:
                                copyContentWithFormat(true);
                                break;
                            case 2:
                                copyToNewNote();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });

        ViewClickBinder.bindClick(this, ivChangeDir, new Consumer<Unit>() {
            @Override
            public void accept(Unit unit) {
                // With isSearching false the passed id 123L takes no part in the move; the
                // selected rows are moved instead.
                changeDirToOther(false, 123L);
            }
        });

        ivRecycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirm dialog whose label ends with the selected count, so five rows give the
                // recycle text followed by "( 5 )".
                if (DialogUtils.isViewDialogShowing()) {
                    return;
                }
                View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_delete_dialog, null);
                me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
                boolean nightMode = isNightMode();
                view.findViewById(R.id.ll_dialog).setBackgroundColor(ResourceUtils.getColor(nightMode ? R.color.colorThemeNight : R.color.colorTheme));
                TextView tvSure = view.findViewById(R.id.tv_delete);
                tvSure.setText(getString(R.string.add_to_recycle) + "( " + getSelectCount() + " )");
                TextView tvCancel = view.findViewById(R.id.tv_cancel);
                tvCancel.setTextColor(ResourceUtils.getColor(nightMode ? R.color.color_333333 : R.color.colorGray));
                tvSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.dismissViewDialog();
                        recycleSelectedAll();
                    }
                });
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.dismissViewDialog();
                    }
                });

                if (getZzBaseAct().isActVisible()) {
                    DialogUtils.showViewDialog(getContext(), view, true, null);
                }
            }
        });

        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainViewPagerActivity) getZzBaseAct()).selectFirstTab();
            }
        });

        ViewClickBinder.bindClick(this, ivSearch, new SearchOpenConsumer(fragment));
        // The layout is applied before the first getNotes, so an adapter exists when the rows are
        // pushed to it.
        updateLayoutMode();

        ivShowMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowModeClick(false);
            }
        });

        // A tap changes the layout for this dir, and a long press changes it for all dirs.
        ivShowMode.setOnLongClickListener(v -> {
            fragment.onShowModeClick(true);
            return true;
        });

        //获取笔记
        getNotes();

        try {
            // Theme errors are printed so that setup can still finish.
            switchDayNightMode();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the list background view to follow actBgColor. switchDayNightMode later switches
     * the holder between the day and night styles.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        mColorful = new DisposableHolder.Builder(this)
                .backgroundColor(R.id.v_list_bg_color, R.attr.actBgColor)
                .create();
    }

    /**
     * Pull-to-refresh restores from the cloud backup after several checks. Nothing runs while a
     * restore is in progress, and without cloud backup the user is sent to the backup settings.
     * After confirmation, the permission request and then the restore each start after a 150 ms
     * delay. Cancelling ends the refresh animation as failed.
     */
    @Override
    public void initEvent() {
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if (MyApplication.isIsRestoring()) {
                    ToastHelper.show(getString(R.string.tip_backup_or_restore_too_frequently));
                    mRefreshLayout.finishRefresh();
                    return;
                }
                if (!VipSyncUtils.isCloudBackupEnabled()) {
                    mRefreshLayout.finishRefresh();
                    startActivity(new Intent(getZzBaseAct(), SettingBackupActivity.class));
                    ToastHelper.show(getString(R.string.tip_unlock_need_backup));
                    return;
                }
                DialogUtils.showSimpleMessageDialog(getZzBaseAct(), isNightMode(), getString(R.string.restore_dialog_title),
                        getString(R.string.restore_dialog_msg), false, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String content) {
                                AsyncUtils.delay(150L, TimeUnit.MILLISECONDS, new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) throws Throwable {
                                        getZzBaseAct().requestManageFilePermission(new BaseActivity.PermissionCallback() {
                                            @Override
                                            public void onAllowed() {
                                                AsyncUtils.delay(150L, TimeUnit.MILLISECONDS, new Consumer<Long>() {
                                                    @Override
                                                    public void accept(Long aLong) throws Throwable {
                                                        BackupRestorer.restoreFromCloud(getZzBaseAct(), mRefreshLayout);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                mRefreshLayout.finishRefresh(false);
                            }
                        });
            }
        });
    }

    /**
     * Only RESULT_OK is handled: code 1 comes from a note opened in the list, 2 from a note opened
     * in search, and 7 and 11 from password verification before a move.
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
                        if (action == null) {
                            getNotes();
                            return;
                        }
                        if ("next".equals(action)) {
                            // "next" and "last" open the neighbouring row without the repeat-tap
                            // check; if that row is out of range, nothing more happens. Any other
                            // action, or a missing action or data, reloads the list.
                            int nextPos = lastClickPosition + 1;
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
                            getNotes();
                        }
                    } else {
                        getNotes();
                    }
                    break;
                // a note opened from the search results
                case 2:
                    // Results opened from search step or refresh through mSearchView. When it is
                    // null, nothing happens.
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
                    // Moves the ids kept in sbVerifyTemp with a null password, then reloads and
                    // updates the sync time and the widgets.
                    changeDirSelectAllVerify(changeDirTempId, null);
                    getNotes();
                    ToastHelper.show("验证成功，已移动到对应便签夹~");
                    VipSyncUtils.updateLastEditTime();
                    NoteWidgetHelper.updateAllDirWidgets();
                    break;
                // lock verified before moving the notes found by search
                case 11:
                    // No parked ids means no search note is pending, so no move is made.
                    if (changeDirTempIds != null) {
                        changeDirSearching(changeDirTempId, null, changeDirTempIds);
                    }
                    break;
            }
        }
    }

    /**
     * Back first steps through or closes a showing guide, then leaves selection mode, then
     * switches tabs toward the default one chosen in settings. Only when none of these applies
     * does the base handling run.
     */
    @Override
    public boolean onBackPressed() {
        if (mHighLight != null) {
            if (mHighLight.isShowing() && mHighLight.isNext()) {
                mHighLight.next();
                return true;
            } else if (mHighLight.isShowing()) {
                mHighLight.remove();
                return true;
            }
        }
        if (selecting) {
            cancelSelect();
            return true;
        }
        boolean dirSelect = ((MainViewPagerActivity) getZzBaseAct()).isDirTabSelected();
        if (PreferenceUtils.getBoolean("SP_KEY_OF_IS_ENABLE_DIR_DEF_OPEN", false)) {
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

    /**
     * Re-applies the row colours and tints the menu icon and the dir name with the custom font
     * colour for the current mode. The colour defaults to the black colour resources.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onColorChangeEvent(ColorChangeEvent event) {
        if (noteRvAdapter != null) {
            noteRvAdapter.applyColors();
            noteRvAdapter.notifyDataSetChanged();
        }
        ImageView ivMenu = (ImageView) findViewById(R.id.iv_menu);
        int defColor;
        if (isNightMode()) {
            defColor = PreferenceUtils.getInt("sp_key_of_note_custom_font_color_night", ResourceUtils.getColor(R.color.colorBlackNight));
        } else {
            defColor = PreferenceUtils.getInt("sp_key_of_note_custom_font_color", ResourceUtils.getColor(R.color.colorBlack));
        }
        DrawableUtils.setImageTint(ivMenu, defColor);
        if (tvDirName != null) {
            tvDirName.setTextColor(defColor);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewNoteEvent(NewNoteEvent newNoteEvent) {
        addNewNote();
    }

    /**
     * Starts only the refresh animation, not the refresh listener, and only when no restore is
     * already running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRestoreEvent(RestoreEvent restoreEvent) {
        if (!MyApplication.isIsRestoring()) {
            mRefreshLayout.autoRefreshAnimationOnly();
            BackupRestorer.restoreFromCloud(getZzBaseAct(), mRefreshLayout);
        }
    }

    /**
     * Maps backup stages to the progress banner. prepare shows it, text and media update its text
     * (media with index/count, such as 3/20), and complete hides and clears it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackupProgressEvent(BackupProgressEvent backupProgressEvent) {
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

    /**
     * Same banner handling for restore stages, with separate download and save texts.
     */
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

    /**
     * After a restore, the 123L dir is shown with its stored name or a fallback text, and the
     * layout and rows are rebuilt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataRestoreOkEvent(DataRestoreOkEvent dataRestoreOkEvent) {
        dirId = 123L;
        NoteDir dir = NoteRepository.findDirById(getRealm(), dirId);
        if (dir != null) {
            tvDirName.setText(dir.getName());
        } else {
            tvDirName.setText(getString(R.string.tip_def_dir_name));
        }
        updateLayoutMode();
        getNotes();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLayoutModeChangeEvent(LayoutModeChangeEvent layoutModeChangeEvent) {
        updateLayoutMode();
    }

    /**
     * Reloads the adapter's layout config and sizes the dir name. The font size defaults to 16
     * when unset.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListFontSizeChangeEvent(ListFontSizeChangeEvent event) {
        if (noteRvAdapter != null) {
            noteRvAdapter.loadLayoutConfig();
        }
        UiUtils.setTextSizeDp(PreferenceUtils.getInt("sp_key_of_note_list_font_size", 16), tvDirName);
    }

    /**
     * With a background picture, the toolbars, list and selection card switch to their picture
     * styles and the plain colour view becomes INVISIBLE, keeping its space. The event is not
     * read, so switchDayNightMode calls this with null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateListBg(ListBgChangeEvent bgChangeEvent) {
        if (noteRvAdapter != null) {
            noteRvAdapter.reloadConfig();
        }
        BgPicEntity p = FontThemeUtils.getListBgPic();
        ImageView ivListBg = (ImageView) findViewById(R.id.iv_list_bg);
        ivListBg.setImageURI(p.uri);
        FontThemeUtils.setToolbarBackground(p.hasPic, rlMain, rlNoteTitle, rlSelectNoteTitle);
        FontThemeUtils.setListBackground(p.hasPic, findViewById(R.id.rv));
        FontThemeUtils.setCardBackgroundByNight(p.hasPic, llDelete);
        findViewById(R.id.v_list_bg_color).setVisibility(p.hasPic ? View.INVISIBLE : View.VISIBLE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListLineHeightChangeEvent(ListLineHeightChangeEvent event) {
        // Each lines or height event reloads config only when the active adapter is the matching
        // type, since each setting belongs to one layout.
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

    /**
     * The event is not read, so switchDayNightMode calls this with null to re-tint the icons.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIconColorChangeEvent(IconColorChangeEvent event) {
        View btnScan = findViewById(R.id.btn_scan);
        FontThemeUtils.applyIconTheme((ColorImageView) findViewById(R.id.ic_back),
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

    /**
     * Checks for messages and re-applies the button and banner visibility from preferences each
     * time the screen resumes. The backup button stays hidden in selection mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        getMessage();
        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_upload_btn", true) && !selecting) {
            btnBackup.setVisibility(View.VISIBLE);
        } else {
            btnBackup.setVisibility(View.GONE);
        }
        if (mLlCloudHint != null) {
            mLlCloudHint.setVisibility(PreferenceUtils.getBoolean("sp_key_of_cloud_backup_hint", true) && !VipSyncUtils.isCloudBackupEnabled() ? View.VISIBLE : View.GONE);
        }
        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_scan_btn", true)) {
            findViewById(R.id.btn_scan).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.btn_scan).setVisibility(View.GONE);
        }
    }

    /**
     * Leaving the screen ends selection mode, except while the guide is showing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (selecting && !getZzBaseAct().highlightIsShowing(mHighLight)) {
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
        // Cancels a pending dir-list build so its callback cannot open the move dialog after the
        // screen has stopped.
        cancelRealmAsyncTask(mRealmAsyncTask2);

    }

    /**
     * Each time the page becomes visible, it re-applies the theme, dir name and layout mode, and
     * turns pull-to-refresh on or off by selection mode and preference.
     */
    @Override
    protected void onVisible() {
        super.onVisible();
        try {
            switchDayNightMode();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        setDefDirName();
        updateLayoutMode();

        if (mRefreshLayout != null) {
            mRefreshLayout.setEnableRefresh(!selecting && PreferenceUtils.getBoolean2("sp_key_of_is_enable_pull_restore_data", true));
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_note_list;
    }

    /**
     * Applies day or night colours to the dir name, edit icon, footer, adapter, icons and
     * background, then records the mode. The full pass is skipped when the mode matches the last
     * one applied.
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();

        boolean isNightMode = isNightMode();
        // Nothing to do if the mode has not changed since the last switch
        if (lastNightMode != null && lastNightMode == isNightMode) {
            return;
        }

        ImageView ivEdit = (ImageView) findViewById(R.id.ivEdit);
        int fontColor;
        if (isNightMode) {
            fontColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night", ResourceUtils.getResourceInt(R.color.note_font_default_night));
        } else {
            fontColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color", ResourceUtils.getResourceInt(R.color.note_font_default_day));
        }
        DrawableUtils.setImageTint(ivEdit, fontColor);

        if (tvDirName != null) {
            tvDirName.setTextColor(fontColor);
        }

        if (isNightMode()) {
            mColorful.setTheme(R.style.NightTheme);
        } else {
            mColorful.setTheme(R.style.DayTheme);
        }
        UiUtils.setTextSizeDp(PreferenceUtils.getIntOrDefault("sp_key_of_note_list_font_size", 16), tvDirName);
        if (viewFooter != null) {
            viewFooter.setBackgroundResource(2131099860);
        }

        if (noteRvAdapter != null) {
            noteRvAdapter.reloadConfig();
        }

        onIconColorChangeEvent(null);
        onUpdateListBg(null);

        lastNightMode = isNightMode;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateNoteListEvent(UpdateNoteListEvent event) {
        getNotes();
    }

    /**
     * Writes each selected note to its own file under the markdown or txt dir. The user chooses
     * between unique names from the note text and a shared prefix with a counter, and can add
     * subfolders built from the note's dir path. Files are written off the main thread and
     * selection mode ends on success.
     */
    private void exportTxtMulti(boolean isMd, boolean useTitle) {
        DialogUtils.showCheckDialog(getContext(), isNightMode(), isMd, getString(isMd ? R.string.batch_export_md : R.string.batch_export_txt), null, true, new DialogUtils.CheckInputListener() {
            @Override
            public void onConfirm(boolean isUnique, boolean isSubPrefix, String s) {
                // A prefix is required unless unique names are chosen.
                if (!isUnique && (s == null || s.length() == 0)) {
                    ToastHelper.showShortToast(getString(R.string.file_prefix_empty));
                    return;
                }

                if (!FileUtils.isValidFileName(s)) {
                    ToastHelper.showShortToast(getString(R.string.file_name_invalid));
                    return;
                }

                if (noteRvAdapter != null) {
                    List<NoteSortBean> list = noteRvAdapter.getData();
                    if (list != null) {
                        showDialog();
                        final String defDir;
                        String baseDir;
                        if (useTitle) {
                            // With useTitle, each row's title is replaced by the full note content
                            // before writing, and those beans keep the replaced text.
                            for (NoteSortBean noteSortBean : list) {
                                noteSortBean.setTitle(NoteRepository.getNoteContent(getRealm(), noteSortBean.getId()));
                            }
                        }
                        if (isMd) {
                            defDir = FileUtils.getMarkdownDir();
                        } else {
                            defDir = FileUtils.getTxtDir();
                        }
                        baseDir = defDir;

                        Observable.just(list)
                                .map(new Function<List<NoteSortBean>, List<String>>() {
                                    @Override
                                    public List<String> apply(List<NoteSortBean> noteBeans) {
                                        List<String> strList = new ArrayList<>();
                                        List<String> dirList = new ArrayList<>();
                                        List<String> stringList = new ArrayList<>();
                                        String ext = isMd ? ".md" : ".txt";
                                        // Only selected rows are collected. strList and dirList
                                        // stay aligned by index, with one entry per selected row.
                                        for (NoteSortBean noteBean : noteBeans) {
                                            if (noteBean.isSelected()) {
                                                strList.add(useTitle ? noteBean.getTitle() : EditTextHelper.formatOrderedLabels(noteBean.getTitle()));
                                                if (isSubPrefix) {
                                                    List<String> dirPath = new ArrayList<>();
                                                    NoteRepository.collectDirPath(null, noteBean.getDirId(), dirPath);
                                                    StringBuilder stringBuilders = new StringBuilder();
                                                    // The path names are reversed and joined with the
                                                    // separator, so [B, A] becomes "A/B/". The result is
                                                    // appended to the base dir.
                                                    Collections.reverse(dirPath);
                                                    for (String s : dirPath) {
                                                        stringBuilders.append(s).append(File.separator);
                                                    }
                                                    dirList.add(stringBuilders.toString());
                                                } else {
                                                    dirList.add("");
                                                }
                                            }
                                        }

                                        for (int i = 0; i < strList.size(); i++) {
                                            String filename = strList.get(i);
                                            try {
                                                // Unique mode asks EditTextHelper for a name within
                                                // the dir and skips the note when the name is empty.
                                                // Otherwise files are named with the prefix, a space
                                                // and a 4-digit counter, so prefix "note" gives
                                                // "note 0001.txt" and then "note 0002.txt" in
                                                // selection order.
                                                if (isUnique) {
                                                    String dirFilename = dirList.get(i);
                                                    String fileFullName = EditTextHelper.generateFileNameInDir(filename, isMd, dirFilename);
                                                    if (!MagpieStrings.isEmpty(fileFullName)) {
                                                        stringList.add(
                                                                FileUtils.writeStringToDir(filename, baseDir + dirFilename, fileFullName + ext)
                                                        );
                                                    }
                                                } else {
                                                    String dirFilename = dirList.get(i);
                                                    stringList.add(FileUtils.writeStringToDir(filename, baseDir + dirFilename, s + " " + String.format(Locale.getDefault(), "%04d", (i + 1)) + ext));
                                                }
                                            } catch (Throwable e) {
                                                // A failed write is printed and that file is
                                                // skipped, and the remaining files are still
                                                // written.
                                                e.printStackTrace();
                                            }
                                        }

                                        return stringList;
                                    }
                                })
                                .compose(AsyncUtils.applySchedulers())
                                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(NoteListFragment.this)))
                                .subscribe(new Consumer<List<String>>() {
                                    @Override
                                    public void accept(List<String> strings) {
                                        // Success leaves selection mode and shows the base export
                                        // directory, not each file path.
                                        cancelSelect();
                                        closeDialog();
                                        getZzBaseAct().showHintDialog(getString(R.string.has_exported_to) + " " + defDir + getString(R.string.go_check_exported));
                                    }
                                }, new Consumer<Throwable>() {
                                    @Override
                                    public void accept(Throwable throwable) {
                                        throwable.printStackTrace();
                                        ToastHelper.showShortToast(getString(R.string.save_failed_2) + throwable.getMessage());
                                        closeDialog();
                                    }
                                });
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        }, null);
    }
}
