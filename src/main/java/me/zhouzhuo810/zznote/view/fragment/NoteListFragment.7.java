package me.zhouzhuo810.zznote.view.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;

import io.reactivex.rxjava3.functions.Consumer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.utils.BackupUtils;
import me.zhouzhuo810.zznote.utils.ColorUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DimenUtils;
import me.zhouzhuo810.zznote.utils.EditTimeHelper;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.ViewClickBinder;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.MainViewPagerActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownAddImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownAddPlusImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordAddImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.other.NoticeRecordActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingBackupActivity;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;
import me.zhouzhuo810.zznote.widget.FastSwipeRecyclerView;
import me.zhouzhuo810.zznote.widget.MarkView;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;

import viewevents.ViewEvents;

public class NoteListFragment extends BaseFragment {
    //添加备忘录
    private View btnAdd;
    private View btnBackup;
    private FrameLayout mContainerBottom;
    private FrameLayout mContainerTop;
    //当前目录ID  默认为123
    long dirId = 123;
    /**
     * 是否在笔记选择模式
     */
    private boolean selecting;
    private View viewFooter;
    FastSwipeRecyclerView rvNote;
    private RelativeLayout rlNoteTitle;
    private RelativeLayout rlSelectNoteTitle;
    private ViewGroup llDelete;
    private ImageView ivRecycle;
    private ImageView mIvExportTxt;
    private ImageView ivCopyTxt;
    private ImageView ivChangeDir;
    private TextView tvSelectAll;
    RvBaseAdapter<NoteSortBean> noteRvAdapter;
    private List<NoteSortBean> sortNotes;
    private SmartRefreshLayout mRefreshLayout;
    private RelativeLayout rlMain;
    TextView tvDirName;
    private ImageView ivShowMode;
    private ImageView mIvMsg;
    private MarkView mMarkView;
    private ImageView ivSearch;
    private LinearLayout mLlCloudHint;
    private LinearLayout mLlBackupProgress;
    private TextView mTvBackupProgress;
    private LinearLayout llNoResult;

    @Override
    public void initData() {
        mRefreshLayout = findViewById(R.id.refresh_layout);
        // Pull-to-refresh starts off here; the fast-scroll stop listener is what turns it back on.
        mRefreshLayout.C(false);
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
        // Selection is set after layout; a selected TextView is what lets a marquee-style hint
        // scroll.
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

        // The saved folder ID defaults to 123, which is also this field's starting value. When the
        // folder is 123, the stored folder password is cleared.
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
        // Clicks on the folder name are throttled to one per 500ms, and long clicks below to one
        // per second. Both streams are disposed at ON_DESTROY so they do not outlive the view.
        ViewEvents.clicks(rlDirName)
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<Unit>() {
                    @Override
                    public void accept(Unit unit) {
                        // 切换目录
                        onDirNameClick();
                    }
                }, new Consumer<Throwable>() {
                    // Errors from the click stream are ignored here, while the long-click stream
                    // below logs them.
                    @Override
                    public void accept(Throwable throwable) {

                    }
                });

        ViewEvents.longClicks(rlDirName)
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
        FontThemeUtils.styleButtons(btnAdd, btnBackup, mainBtn);

        //设置布局管理器
        rvNote = findViewById(com.qmuiteam.qmui.R.id.rv);
        rvNote.setLayoutManager(new FixLinearLayoutManager(getContext()));
        rvNote.setLongPressDragEnabled(false);

        rvNote.setOnFastScrollLister(new FastSwipeRecyclerView.OnFastScrollListener() {
            @Override
            public void onStart() {
                if (mRefreshLayout != null) {
                    mRefreshLayout.C(false);
                }
            }

            @Override
            public void onStop() {
                if (mRefreshLayout != null) {
                    // Pull-to-refresh comes back after a fast scroll only when not in selection
                    // mode and when the pull-restore setting is on (default true). onStart always
                    // turns it off so the two gestures cannot start together.
                    mRefreshLayout.C(!selecting && PreferenceUtils.getBoolean2("sp_key_of_is_enable_pull_restore_data", true));
                }
            }
        });

        rvNote.setOnItemMoveListener(new OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {

            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                // Positions come from the binding adapter; a holder no longer bound reports a
                // negative index, so the range check below rejects the move instead of letting
                // swap throw.
                int fromPosition = srcHolder.getBindingAdapterPosition();
                int toPosition = targetHolder.getBindingAdapterPosition();
                // Indices outside sortNotes mean the holder is the footer or stale, so the move is
                // refused.
                if (fromPosition < 0 || toPosition < 0 || fromPosition >= sortNotes.size() || toPosition >= sortNotes.size()) {
                    return false;
                }
                int mode = PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
                // In show modes 1 and 2 the dragged note shifts step by step so the notes between
                // keep their order. Moving 1 to 4 swaps (1,2), (2,3), (3,4): the note from 1 ends
                // at 4 and 2..4 each move up one.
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

                    // These checks repeat the range test above and cannot fail once it has passed.
                    if (fromPosition >= sortNotes.size()) {
                        return false;
                    }
                    if (toPosition >= sortNotes.size()) {
                        return false;
                    }
                    Collections.swap(sortNotes, fromPosition, toPosition);
                }

                // sortNotes is reordered before the adapter is told, so the rebound rows read the
                // new order.
                noteRvAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }
        });
        rvNote.setOnItemStateChangedListener(new OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder srcHolder, int actionState) {
                // Action state 0 means the drag was released. Saving is posted to the next frame
                // so it runs after the last move, and any failure is only logged so the list stays
                // usable.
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
                // Each menu button is a sixth of the screen width, capped at 60dp. On a 1080px
                // screen that gives 180px, so at 3px per dp the 180px cap of 60dp applies either
                // way; on a 300px-wide screen it would be 50px.
                int width = DimenUtils.getScreenWidth(getContext()) / 6;
                int width2 = UiUtils.dpToPxInt(60);
                int textSize = UiUtils.dpToPxInt(14);
                width = Math.min(width2, width);

                SwipeMenuItem item1 = new SwipeMenuItem(getZzBaseAct().getApplicationContext());
                item1.k(new ColorDrawable(Color.rgb(198, 199, 205)));
                item1.u(width);
                item1.t(MyApplication.getFont());
                item1.l(Color.WHITE);
                item1.r(2131100876);
                item1.s(textSize);

                SwipeMenuItem item2 = new SwipeMenuItem(getZzBaseAct().getApplicationContext());
                item2.k(new ColorDrawable(Color.rgb(18, 150, 219)));
                item2.u(width);
                item2.t(MyApplication.getFont());
                item2.l(Color.WHITE);
                item2.r(2131100876);
                item2.s(textSize);

                if (noteRvAdapter != null) {
                    List<NoteSortBean> list = noteRvAdapter.getData();
                    // viewType is used here as an index into the adapter data. The title checks
                    // run only when it falls inside the list; otherwise item1 and item2 keep no
                    // text.
                    if (list != null && viewType >= 0 && viewType < list.size()) {
                        if (list.get(viewType).isTop()) {
                            item1.p(getString(R.string.tip_fix_note_title_2));
                        } else {
                            item1.p(getString(R.string.tip_fix_note_title));
                        }

                        NoteSortBean bean = list.get(viewType);
                        if (bean.isHint()) {
                            item2.p(getString(R.string.tip_edit_alarm));
                        } else {
                            item2.p(getString(R.string.tip_add_alarm));
                        }
                    }
                }

                SwipeMenuItem item3 = new SwipeMenuItem(getZzBaseAct().getApplicationContext());
                item3.k(new ColorDrawable(Color.rgb(245, 179, 65)));
                item3.u(width);
                item3.l(Color.WHITE);
                item3.m(R.drawable.ic_menu_delete_white);

                rightMenu.a(item1);
                rightMenu.a(item2);
                rightMenu.a(item3);
            }
        };
        rvNote.setSwipeMenuCreator(swipeMenuCreator);
        rvNote.setOnItemMenuClickListener(new OnItemMenuClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, int position) {
                // The swipe menu is closed before anything else, so it does not stay open over a
                // list that getNotes() is about to reload.
                menuBridge.a();
                int menuPosition = menuBridge.c();
                // The position is checked against sortNotes, not the adapter, because every action
                // below reads the note from sortNotes.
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
                    // The list is reloaded after the pin change so pinned notes move to their new
                    // place. Widgets and the last-edit time are then updated to match.
                    getNotes();
                    NoteWidgetHelper.updateAllDirWidgets();

                    EditTimeHelper.updateLastEditTime();
                } else if (menuPosition == 1) {
                    //提醒
                    final NoteSortBean bean = sortNotes.get(position);
                    if (bean.isHint()) {
                        DialogUtils.showConfirmDialog(getContext(), isNightMode(),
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
                        // Any open dialog is closed first, so only one confirm dialog is ever
                        // shown.
                        DialogUtils.closeDialog();
                        DialogUtils.showConfirmDialog(getContext(), isNightMode(),
                                getString(R.string.add_to_recycle),
                                "确定将该便签加入回收站么？\n（回收站入口在便签夹下方）",
                                false, new DialogUtils.TextInputListener() {
                                    @Override
                                    public void onConfirm(String content) {

                                        // The dialog may confirm after the list has shrunk, so the
                                        // position is checked again here. Note that it names
                                        // whatever note is at that index when confirm is pressed.
                                        if (position >= sortNotes.size()) {
                                            return;
                                        }
                                        NoteSortBean bean = sortNotes.get(position);
                                        NoteRepository.markNoteDeleted(getRealm(), bean.getId());
                                        getNotes();
                                        EditTimeHelper.updateLastEditTime();
                                        NoteWidgetHelper.updateAllDirWidgets();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                    } else {
                        // Same bound check as in the dialog branch, for when the confirm hint is
                        // turned off.
                        if (position >= sortNotes.size()) {
                            return;
                        }
                        NoteSortBean bean = sortNotes.get(position);
                        NoteRepository.markNoteDeleted(getRealm(), bean.getId());
                        getNotes();
                        EditTimeHelper.updateLastEditTime();
                        NoteWidgetHelper.updateAllDirWidgets();
                    }
                }
            }
        });


        // The list starts empty before the footer is attached and the first getNotes() call fills
        // it.
        sortNotes = new ArrayList<>();
        View footerView = LayoutInflater.from(getContext())
                .inflate(R.layout.layout_no_more_view, rvNote, false);
        ResourceUtils.scaleView(footerView);
        viewFooter = footerView.findViewById(R.id.view_footer);
        // The "no more" footer is added once. It is inflated with the list as parent but not
        // attached, so the list's layout params apply.
        rvNote.b(footerView);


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
                // Which label is showing decides the action: when "select all" is shown,
                // everything is selected and the label flips to "unselect all".
                if (tvSelectAll.getText().equals(getString(R.string.select_all))) {
                    tvSelectAll.setText(getString(R.string.unselect_all));
                    selectAll(true, true);
                } else {
                    tvSelectAll.setText(getString(R.string.select_all));
                    selectAll(true, false);
                }
            }
        });

        // Long-pressing add opens an editor directly. When the def-markdown setting is on it opens
        // the span editor; otherwise it picks the new or old markdown editor by setting, new by
        // default. Either way the result comes back on request code 1.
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
                // Without storage permission the user sees a hint first and backup runs only once
                // file access is granted. A denial does nothing.
                boolean hasPermission = hasStoragePermission();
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
                int count = getSelectCount();
                // Copying needs at least one selected note.
                if (count == 0) {
                    ToastHelper.show(getString(R.string.tip_please_select_at_least_one_note));
                    return;
                }
                // The third copy choice, copy to a new note, is offered only when exactly one note
                // is selected. With several selected, which can only be 0 or 1.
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
                // Moving selected notes starts from folder 123.
                changeDirToOther(false, 123L);
            }
        });

        ivRecycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This returns early if a bottom dialog is already open, so a second one cannot
                // stack on top.
                if (DialogUtils.isBottomDialogShowing()) {
                    return;
                }
                View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_delete_dialog, null);
                ResourceUtils.scaleView(view);
                boolean nightMode = isNightMode();
                view.findViewById(R.id.ll_dialog).setBackgroundColor(ColorUtils.getColor(nightMode ? R.color.colorThemeNight : R.color.colorTheme));
                TextView tvSure = view.findViewById(R.id.tv_delete);
                // The button label shows the selected count, for example "( 3 )".
                tvSure.setText(getString(R.string.add_to_recycle) + "( " + getSelectCount() + " )");
                TextView tvCancel = view.findViewById(com.qmuiteam.qmui.R.id.tv_cancel);
                tvCancel.setTextColor(ColorUtils.getColor(nightMode ? R.color.color_333333 : R.color.colorGray));
                tvSure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.dismissBottomDialog();
                        recycleSelectedAll();
                    }
                });
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.dismissBottomDialog();
                    }
                });

                // The bottom dialog is shown only while the activity is visible.
                if (getZzBaseAct().isActVisible()) {
                    DialogUtils.showBottomDialog(getContext(), view, true, null);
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
        // The layout mode is applied before the first load so rows bind in the current show mode.
        updateLayoutMode();

        ivShowMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShowModeClick(false);
            }
        });

        ivShowMode.setOnLongClickListener(v -> {
            fragment.onShowModeClick(true);
            return true;
        });

        //获取笔记
        getNotes();

        // Any failure while applying day or night colours is only logged, so the list still opens.
        try {
            switchDayNightMode();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
