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
import colorful.DisposableHolder;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import highlight.HighlightGuide;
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
import me.zhouzhuo810.zznote.utils.DateFormatUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.NotificationPermissionUtils;
import me.zhouzhuo810.zznote.utils.AndroidVersionUtils;
import me.zhouzhuo810.zznote.utils.CalendarPermissionHelper;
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

import q.d;
import q.e_2;

import s.b_2;

/**
 * 备忘录 Fragment
 */
public class NoteListFragment extends BaseFragment {

    private ViewGroup llDelete;
    int mCurLayoutMode = -1;

    RvBaseAdapter<NoteSortBean> noteRvAdapter;
    private List<NoteSortBean> sortNotes;

    private long hintNoteId;

    private b_2 pvTime;
    private AppCompatSpinner mSpDays;
    private AppCompatSpinner mSpUnits;
    private CheckBox mCbRepeat;
    private TextView mTvTargetTime;

    private boolean selecting = false;
    private TextView tvSelectAll;
    private ImageView mIvMsg;

    private long changeDirTempId;
    private StringBuilder sbVerifyTemp;

    private View btnAdd;
    private View btnBackup;
    private FrameLayout mContainerTop;
    private FrameLayout mContainerBottom;
    private MarkView mMarkView;

    private Boolean lastNightMode = null;

    private DisposableHolder mColorful;

    /**
     * The title built here, the zznote string plus the id, is also used to find and delete the
     * calendar events later, so both places must build it the same way.
     */
    final void addAlarmHint(long noteId, String content) {
        hintNoteId = noteId;
        hintTitle = getString(R.string.zznote) + noteId;
        hintContent = content;

        String[] items = new String[]{
                getString(R.string.add_to_my_mobile_calendar),
                getString(R.string.add_as_status_notification)
        };
        getZzBaseAct().showListDialog(getString(R.string.choose_one), false, false, items, new ReminderClickListener(this));
    }

    private String hintTitle;
    private String hintContent;
    private long selectedHintTime;
    private View viewFooter;
    private CalendarPermissionHelper mCalendarPermissionHelper;
    SearchView mSearchView;
    private ImageView mIvExportTxt;
    private ImageView ivShowMode;
    private ImageView ivChangeDir;
    private ImageView ivCopyTxt;
    private ImageView ivRecycle;
    private ImageView ivSearch;
    private LinearLayout llNoResult;
    long locationNoteId;
    HighlightGuide mHighLight;
    private LinearLayout mLlBackupProgress;
    private LinearLayout mLlCloudHint;
    private RealmAsyncTask mRealmAsyncTask2;
    private SmartRefreshLayout mRefreshLayout;
    private TextView mTvBackupProgress;
    private RelativeLayout rlMain;
    private RelativeLayout rlNoteTitle;
    private RelativeLayout rlSelectNoteTitle;
    FastSwipeRecyclerView rvNote;
    long searchNoteId;
    TextView tvDirName;
    /**
     * The initial directory id is 123.
     */
    long dirId = 123L;
    long lastClickTime = 0L;
    int lastClickPosition = -1;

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

    final void addNotification() {
        if (!NotificationPermissionUtils.isNotificationEnabled(getContext())) {
            ToastHelper.showShortToast(getString(R.string.please_open_notification_permission));
            NotificationPermissionUtils.openNotificationSettings(getContext());
            return;
        }
        if (hintNoteId > 0) {
            Note note = NoteRepository.findNoteById(getRealm(), hintNoteId);
            if (note != null) {
                String content = note.getPreviewContent();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(AppContextHolder.getContext(), "ZzNote")
                        .setTicker(getString(R.string.your_note_reminder))
                        .setContentTitle(getString(R.string.note_reminder))
                        .setContentText(content)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(true)
                        .setOngoing(true)// 设置常驻不可被清除
                        .setSmallIcon(com.baidu.ocr.sdk.R.mipmap.ic_launcher)
                        .setDefaults(Notification.DEFAULT_SOUND);

                Intent intent = new Intent();
                intent.setClass(AppContextHolder.getContext(), SpanPicWordDetailImmersiveActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("noteId", hintNoteId);
                // The note id doubles as the PendingIntent request code and, below, the
                // notification id, so each note gets its own intent and notification; ids above
                // Integer.MAX_VALUE are truncated by the int cast and can collide. FLAG_IMMUTABLE
                // is added only on Android 12 and later, where a mutability flag is required.
                PendingIntent pendingIntent = PendingIntent.getActivity(AppContextHolder.getContext(), (int) hintNoteId, intent, AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);

                NotificationManagerCompat manager = NotificationManagerCompat.from(AppContextHolder.getContext());
                // The same (int) hintNoteId is passed to cancel in cancelNotification, so the two
                // casts must stay identical or the status notification cannot be removed.
                manager.notify((int) hintNoteId, builder.build());
                try {
                    try {
                        Realm realm = getRealm();
                        // Any transaction left open on this Realm is rolled back first, because
                        // beginTransaction cannot nest; uncommitted changes from elsewhere are
                        // discarded.
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        realm.beginTransaction();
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
                // The list is reloaded so the note's hint flag and new timestamp show at once.
                getNotes();
            }
        }
    }

    final void cancelAlarmHint(long noteId) {
        hintNoteId = noteId;
        hintTitle = getString(R.string.zznote) + noteId;
        // The status notification is cancelled before the calendar permission request, so it goes
        // away even when the permission is refused.
        cancelNotification();
        getZzBaseAct().requestCalendarReadPermission(() -> {
            try {
                // Calendar events are matched by title, so the title must be built exactly as in
                // addAlarmHint: the zznote string followed by the note id.
                CalendarUtils.deleteEventsByTitle(getContext(), hintTitle);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            ToastHelper.showShortToast(getString(R.string.cancel_reminder_success));
            try {
                Note note = NoteRepository.findNoteById(getRealm(), noteId);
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

    private void cancelNotification() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(AppContextHolder.getContext());
        try {
            manager.cancel((int) hintNoteId);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void cancelSelect() {
        tvSelectAll.setText(getString(R.string.select_all));
        selecting = false;
        // Pull-to-restore is enabled again according to its preference when selection mode ends.
        mRefreshLayout.C(PreferenceUtils.getBoolean("sp_key_of_is_enable_pull_restore_data", true));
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
        // Every item is deselected once the title bars and buttons have been restored.
        selectAll(false, false);
    }

    private void changeDirSearching(long dirId, String password, long... selectedId) {
        // With no ids given nothing is moved and no toast appears; otherwise the edit time is
        // updated and the toast is shown once, after all notes are processed.
        if (selectedId != null) {
            for (long noteId : selectedId) {
                Note note = NoteRepository.findNoteById(getRealm(), noteId);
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

    private void changeDirSelectAll(long dirId, String pwd) {
        try {
            Realm realm = getRealm();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            // Unlike the per-note variants, every selected note is changed inside one transaction,
            // so a failure rolls back the whole batch.
            for (NoteSortBean bean : sortNotes) {
                if (bean.isSelected()) {
                    Note note = NoteRepository.findNoteById(getRealm(), bean.getId());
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

    private void changeDirSelectAllVerify(long dirId, String pwd) {
        // sbVerifyTemp holds note ids joined by '#', for example "12#40#7"; a single id has no
        // '#'. An empty builder changes nothing, and an id that is not a number makes parseLong
        // throw, which nothing here catches.
        String selectId = sbVerifyTemp.toString();
        if (selectId.length() > 0) {
            if (selectId.contains("#")) {
                String[] selectIds = selectId.split("#");
                for (String ids : selectIds) {
                    long id = Long.parseLong(ids);
                    Note note = NoteRepository.findNoteById(getRealm(), id);
                    // isLoaded is checked as well as null before the note is written.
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
                Note note = NoteRepository.findNoteById(getRealm(), Long.parseLong(selectId));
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

    final void changeDirToOther(boolean tempDir, long... tempId) {
        // Any earlier directory-count task is cancelled first, so only one runs and only its
        // callback opens the dialog.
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
                // The dialog is opened on error too, so the move can go on even if counting the
                // directories failed.
                showChangeDirDialog(tempDir, tempId);
            }
        });
    }

    private void chooseGridLines() {
        String[] items = new String[]{
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"
        };
        getZzBaseAct().showListDialog(getString(R.string.choose_lines), false, true, items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list shows 1 to 12, so the stored grid line count is the index plus one.
                PreferenceUtils.putInt("sp_key_of_grid_lines", which + 1);
                EventBus.getDefault().post(new GridLinesChangeEvent());
            }
        });
    }

    final void chooseHintTime() {
        // The picker is built once and reused; later calls only reset its date and show it again.
        if (pvTime == null) {
            Calendar selectedDate = Calendar.getInstance();//系统当前时间
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            // The picker range runs from the first of the current month up to one year from now.
            endDate.add(Calendar.YEAR, 1);//结束时间增加一年
            startDate.set(Calendar.DATE, 1);//设置月初一号

            pvTime = new o.a_2(getContext(), new e_2() {

                @Override
                public void a(Date date, View v) {
                    selectedHintTime = date.getTime();
                    // A reminder time before now is refused, but selectedHintTime has already been
                    // overwritten by this point.
                    if (date.getTime() < System.currentTimeMillis()) {
                        ToastHelper.showShortToast(getString(R.string.reminder_time_error));
                        return;
                    }

                    // The interval comes from the spinner index plus one, so index 0 means every 1
                    // unit. Unit positions 0 to 3 map to daily, weekly, monthly and yearly; any
                    // other position leaves the rule null.
                    int intervalCount = mSpDays.getSelectedItemPosition() + 1;
                    int selectedItemPosition = mSpUnits.getSelectedItemPosition();
                    String rRule = null;
                    switch (selectedItemPosition) {
                        case 0:
                            rRule = "FREQ=DAILY;INTERVAL=" + intervalCount;
                            // Example: interval index 1 with the weekly unit gives
                            // "FREQ=WEEKLY;INTERVAL=2", an RFC 5545 recurrence rule meaning every
                            // two weeks.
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
                        success = CalendarUtils.addCalendarEvent(getContext(), hintTitle, hintContent
                                , selectedHintTime, mCbRepeat.isChecked(), rRule, 0);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    if (success) {
                        // The note is marked only after the calendar event was added, so a failed
                        // insert leaves the hint flag unchanged.
                        Note note = NoteRepository.findNoteById(getRealm(), hintNoteId);
                        if (note != null) {
                            try {
                                Realm realm = getRealm();
                                if (realm.isInTransaction()) {
                                    realm.cancelTransaction();
                                }
                                realm.beginTransaction();
                                note.setHint(true);
                                // The stored hint time is the chosen date, while timeMills records
                                // when the note was edited.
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
            }).r(new d() {
                @Override
                public void a(Date date) {
                    if (mTvTargetTime != null) {
                        mTvTargetTime.setText(DateTimeUtils.formatDateTime(date.getTime()) + " (" + DateFormatUtils.getDayDesc(date.getTime()) + ")");
                    }
                }
            }).l(R.layout.layout_hint_repeat, new q.a_2() {
                @Override
                public void a(View v) {
                    v.findViewById(R.id.cl_date).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    mSpDays = v.findViewById(R.id.sp_days);
                    mSpUnits = v.findViewById(R.id.sp_time_units);
                    mCbRepeat = v.findViewById(R.id.cb_repeat);
                    mCbRepeat.setBackground(DrawableUtils.createCheckableDrawable(getContext(),
                            com.qmuiteam.qmui.R.drawable.cb_normal,
                            com.qmuiteam.qmui.R.drawable.cb_checked,
                            DrawableUtils.getThemeIconColor()
                    ));
                    mTvTargetTime = v.findViewById(R.id.tv_target_time);

                    TextView tvScrollToNow = v.findViewById(R.id.tv_scroll_to_now);
                    tvScrollToNow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pvTime.f();
                        }
                    });
                    TextView tvSetNotify = v.findViewById(R.id.tv_set_notify);
                    tvSetNotify.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pvTime.A();
                            pvTime.f();
                        }
                    });
                }
            }).w(new boolean[]{true, true, true, true, true, false}).g(18).u(20).v("Title").m(true)
                    .c(true).t(Color.BLACK).i(DrawableUtils.getThemeIconColor()).p(DrawableUtils.getThemeIconColor())
                    .q(ResourceUtils.getResourceInt(R.color.colorPrimary)).o(Color.BLUE).f(Color.BLUE).s(0xFF666666)
                    .e(Color.WHITE).h(selectedDate).n(startDate, endDate).k(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.year_str), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.month_str)
                            , me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.day_str), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.hours_str), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.minutes_str), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.seconds_str))
                    .b(false).d(false).j(5).a();
        }
        // Each time it opens, the default is one minute ahead with seconds cleared, for example
        // 10:15:42 becomes 10:16:00, so the first suggestion is already in the future.
        Calendar selectedDate = Calendar.getInstance();
        selectedDate.set(Calendar.SECOND, 0);
        selectedDate.add(Calendar.MINUTE, 1);
        pvTime.B(selectedDate);
        pvTime.u();
        // mTvTargetTime is set only after the custom layout has been inflated, so it can still be
        // null on the first call.
        if (mTvTargetTime != null) {
            mTvTargetTime.setText(DateTimeUtils.formatDateTimeOfDate(selectedDate.getTime()) + " (" + DateFormatUtils.getDayDescOfDate(selectedDate.getTime()) + ")");
        }
    }

    private void chooseImgTextLines() {
        String[] items = new String[]{
                "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"
        };
        getZzBaseAct().showListDialog(getString(R.string.choose_lines), false, true, items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choices begin at 3, so the stored line count is the index plus three: index
                // 0 stores 3 and index 9 stores 12.
                PreferenceUtils.putInt("sp_key_of_img_text_lines", which + 3);
                EventBus.getDefault().post(new ImgTextLinesChangeEvent());
            }
        });
    }

    private void chooseListLines() {
        String[] items = new String[]{
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"
        };
        getZzBaseAct().showListDialog(getString(R.string.choose_lines), false, true, items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The stored default list line count is the index plus one, in the range 1 to 12.
                PreferenceUtils.putInt("sp_key_of_def_lines", which + 1);
                EventBus.getDefault().post(new ListLinesChangeEvent());
            }
        });
    }

}
