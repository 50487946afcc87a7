package me.zhouzhuo810.zznote.view.fragment;

import adapterlistener.ItemClickListener;
import adapternode.BaseNode;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.lifecycle.Lifecycle;

import autodispose2.AutoDispose;
import autodispose2.ObservableSubscribeProxy;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.chad.library.adapter.base.BaseQuickAdapter;
import io.reactivex.rxjava3.functions.Consumer;
import io.realm.Realm;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.event.GetAllDirEvent;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.other.PwdVerifyActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingBackupActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseNoteDirTreeRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import me.zhouzhuo810.zznote.widget.maxheight.MaxHeightRecyclerView;

import org.greenrobot.eventbus.EventBus;

import viewclicks.ViewClicks;

public class NoteListFragment extends BaseFragment {

    /**
     * Target dir id parked while PwdVerifyActivity runs, so the move can finish when its result
     * returns.
     */
    private long changeDirTempId;

    private FrameLayout mContainerTop;
    private FrameLayout mContainerBottom;
    private LinearLayout mLlCloudHint;
    TextView tvDirName;

    /**
     * Used by the move dialog to look up the current dir and read its password.
     */
    long dirId = 123L;

    RvBaseAdapter<NoteSortBean> noteRvAdapter;

    private List<NoteSortBean> sortNotes;

    // ids of the selected notes joined by '#', kept while the password is verified
    private StringBuilder sbVerifyTemp;

    /**
     * Deleted notes are only marked in the database; the list is reloaded before selection mode
     * ends.
     */
    private void recycleSelectedAll() {
        for (NoteSortBean sortNote : sortNotes) {
            if (sortNote.isSelected()) {
                NoteDbUtils.markNoteDeleted(getRealm(), sortNote.getId());
            }
        }
        getNotes();
        cancelSelect();
        VipSyncUtils.updateLastEditTime();
        NoteWidgetHelper.updateAllDirWidgets();
    }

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


    private void removeCloudHint() {
        DialogUtils.showHtmlMessageDialog(getZzBaseAct(),
                isNightMode(),
                getString(2131886568),
                getString(2131886569),
                getString(2131886617),
                getString(2131887030),
                true,
                true,
                new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String content) {
                        startActivity(new Intent(getZzBaseAct(), SettingBackupActivity.class));
                    }

                    @Override
                    public void onCancel() {
                        // Once this hint is dismissed it stays off, so the check below always
                        // hides the view.
                        PreferenceUtils.putBoolean2("sp_key_of_cloud_backup_hint", false);
                        if (mLlCloudHint != null) {
                            mLlCloudHint.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_cloud_backup_hint", true) ? (VipSyncUtils.isCloudBackupEnabled() ? View.GONE : View.VISIBLE) : View.GONE);
                        }
                    }
                },
                null
        );
    }


    private void saveSortedNotes() {
        List<NoteSortBean> noteSortBeans = noteRvAdapter.getData();
        Realm realm = getRealm();
        // A transaction left open elsewhere is cancelled first, because beginning a new one while
        // one is active fails.
        if (realm.isInTransaction()) {
            realm.cancelTransaction();
        }
        // Each note's level is set to its position in the adapter, so a list of 3 gets levels 0, 1
        // and 2. Every note is written in its own transaction, so one failure skips only that
        // note.
        for (int i = 0; i < noteSortBeans.size(); i++) {
            NoteSortBean sortBean = noteSortBeans.get(i);
            long id = sortBean.getId();
            Note note = NoteDbUtils.findNoteById(getRealm(), id);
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

        // Reloading the notes brings back the new order and the cleared checkboxes.
        getNotes();
    }

    private void selectAll(boolean isShow, boolean isSelected) {
        if (sortNotes != null) {
            for (NoteSortBean sortNote : sortNotes) {
                sortNote.setShowCb(isShow);
                sortNote.setSelected(isSelected);
            }
        }
        // Sets the checkbox state on every note, then refreshes the adapter even when the list is
        // null.
        noteRvAdapter.updateAll(sortNotes);
    }

    private void selectAt(int position) {
        // An out-of-range position changes nothing, but the adapter is still refreshed.
        if (sortNotes != null && position >= 0 && position < sortNotes.size()) {
            NoteSortBean s = sortNotes.get(position);
            s.setShowCb(true);
            s.setSelected(!s.isSelected());
        }
        noteRvAdapter.updateAll(sortNotes);
    }

    private void setDefDirName() {
        if (tvDirName != null) {
            String name = PreferenceUtils.getStringOrDefault("sp_key_of_selected_dir_name", me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131886267));
            // The stored name is trimmed before display; the default name is used when nothing is
            // stored.
            tvDirName.setText(name.trim());
        }
    }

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
        // Merging needs at least two selected notes; with zero or one a toast is shown and nothing
        // happens.
        if (selectCount <= 1) {
            ToastHelper.showShortToast(getString(2131887688));
            return;
        }


        DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(),
                getString(2131887459),
                getString(2131887460),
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
        // With nothing selected, a toast is shown and no transaction is opened.
        if (selectCount == 0) {
            ToastHelper.showShortToast(getString(2131887687));
            return;
        }

        try {
            Realm realm = getRealm();
            // A transaction left open is cancelled first, so the begin call below cannot fail on
            // it.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            // All selected notes change in one transaction; ids with no matching note are skipped.
            realm.beginTransaction();

            for (NoteSortBean s : sortNotes) {
                if (s.isSelected()) {
                    Note note = NoteDbUtils.findNoteById(getRealm(), s.getId());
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

    private void showChangeDirDialog(boolean isSearching, long... selectIds) {
        View view = LayoutInflater.from(getContext()).inflate(2131493253, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        MaxHeightRecyclerView rv = view.findViewById(R.id.rv);
        rv.setLayoutManager(new FixLinearLayoutManager(getContext()));
        boolean isNightMode = isNightMode();

        view.findViewById(R.id.v_divider1).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? 2131099787 : 2131099783));
        view.findViewById(R.id.v_divider2).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? 2131099787 : 2131099783));
        view.findViewById(R.id.v_divider3).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? 2131099787 : 2131099783));

        ChooseNoteDirTreeRvAdapter dirAdapter = new ChooseNoteDirTreeRvAdapter();
        // The adapter gets a copy of the cached dir list, so expanding or choosing rows in the
        // dialog leaves the cached list unchanged.
        dirAdapter.setDirs(NoteDbUtils.copyListSafely(mChooseDirs));
        dirAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (position >= 0 && position < dirAdapter.getItemCount()) {
                    BaseNode baseNode = dirAdapter.getData().get(position);
                    if (baseNode instanceof ChooseNoteDir) {
                        ChooseNoteDir topD = (ChooseNoteDir) baseNode;
                        // A top dir with sub-dirs only opens or closes on tap and can never be
                        // chosen itself.
                        if (topD.hasSubItem()) {
                            if (topD.isExpanded()) {
                                dirAdapter.t0(position, false);
                            } else {
                                dirAdapter.A0(position, false);
                            }
                        } else {
                            // Choosing a leaf dir first clears every row, so at most one dir is
                            // chosen at a time. A row that is neither a top nor a child dir is
                            // treated as a grandchild.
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
                                dirAdapter.t0(position, false);
                            } else {
                                dirAdapter.A0(position, false);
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

        View header = LayoutInflater.from(getContext()).inflate(2131493016, rv, false);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(header);
        header.findViewById(R.id.v_divider3).setVisibility(View.GONE);
        DrawableUtils.setImageTint((ImageView) header.findViewById(R.id.iv), ResourceUtils.getResourceInt(isNightMode ? 2131099837 : 2131099836));
        // A second click within one second is dropped, which keeps one tap from opening two color
        // dialogs; the subscription ends when the fragment is destroyed.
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
                        getRealm().executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                NoteDir d = new NoteDir();
                                // The nano-time clock supplies a fresh id without a database
                                // query.
                                d.setId(System.nanoTime());
                                d.setName(content);
                                d.setBgColor(color);
                                d.setNumber(0);
                                d.setSelected(false);
                                // Sort number is the current row count minus one, so the new dir
                                // sorts after those already shown; with 5 rows it gets 4.
                                d.setSortNum(dirAdapter.getItemCount() - 1);
                                d.setPid(0);
                                d.setDirCount(0);
                                realm.insert(d);

                                ChooseNoteDir dir = new ChooseNoteDir();
                                dir.setId(d.getId());
                                dir.setName(d.getName());
                                dir.setChoosed(true);
                                // A dir made here has no password set, so it always starts
                                // unlocked.
                                dir.setLocked(d.getPassword() != null);
                                dir.setPassword(d.getPassword());

                                dir.setBgColor(d.getBgColor());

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
                                // only chosen row; the adapter is refreshed in the success
                                // callback.
                                dirAdapter.getData().add(dirAdapter.getItemCount(), dir);
                            }
                        }, new Realm.Transaction.OnSuccess() {
                            @Override
                            public void onSuccess() {
                                VipSyncUtils.updateLastEditTime();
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


        rv.b(header);

        rv.setAdapter(dirAdapter);

        // Indices are collected first and acted on afterwards, so the list is never changed while
        // it is being walked.
        List<BaseNode> data = dirAdapter.getData();
        List<Integer> expandIndex = new ArrayList<>();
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

        // Goes from the highest index down so that acting on one parent does not shift the indices
        // of parents still waiting in the list.
        for (int i = expandIndex.size() - 1; i >= 0; i--) {
            dirAdapter.B0(expandIndex.get(i), false, false);
        }

        dirAdapter.notifyDataSetChanged();


        TextView tvTitle = view.findViewById(com.qmuiteam.qmui.R.id.tv_title);
        TextView tvCancel = view.findViewById(com.qmuiteam.qmui.R.id.tv_cancel);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        TextView tvForget = view.findViewById(R.id.tv_forget);
        TextView tvAltConfirm = view.findViewById(R.id.tv_alt_confirm);

        tvCancel.setTextColor(ResourceUtils.getResourceInt(isNightMode ? 2131099781 : 2131099780));
        tvForget.setTextColor(ResourceUtils.getResourceInt(isNightMode ? 2131099781 : 2131099780));
        tvTitle.setTextColor(ResourceUtils.getResourceInt(isNightMode ? 2131099837 : 2131099836));
        tvConfirm.setTextColor(ResourceUtils.getResourceInt(isNightMode ? 2131099837 : 2131099836));
        tvAltConfirm.setTextColor(ResourceUtils.getResourceInt(isNightMode ? 2131099837 : 2131099836));

        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissSecureViewDialog();
                long newDirId = dirAdapter.getChoosedDirId();
                String password = dirAdapter.getChoosedDirPassword();
                NoteDir d = NoteDbUtils.findDirById(getRealm(), NoteListFragment.this.dirId);
                // Nothing is moved when the current dir is not found or not loaded; the selection
                // is still cancelled below.
                if (d != null && d.isLoaded()) {
                    String dirPwd = d.getPassword();
                    // A source dir without a password lets the notes move at once to any target.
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
                        // A locked source dir with a locked target moves straight away, with no
                        // verification step.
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
                            // The source dir has a password and the chosen target has none; moving
                            // notes out then needs password verification, but only when the
                            // password feature is turned on in preferences.
                            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                                if (isSearching) {
                                    // While searching, only the target dir id is parked; the move
                                    // resumes after PwdVerifyActivity returns with request code
                                    // 11.
                                    changeDirTempId = newDirId;
                                    Intent intent = new Intent(getContext(), PwdVerifyActivity.class);
                                    startActivityForResult(intent, 11);
                                } else {
                                    // The target dir id and the selected note ids are parked in
                                    // fields because the move finishes only after
                                    // PwdVerifyActivity returns with request code 7.
                                    changeDirTempId = newDirId;
                                    sbVerifyTemp = new StringBuilder();
                                    boolean s = false;
                                    for (NoteSortBean sortNote : sortNotes) {
                                        if (sortNote.isSelected()) {
                                            // The id list is '#'-separated; the trailing separator
                                            // is trimmed only when at least one note was appended,
                                            // so an empty selection leaves an empty builder.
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
                // Runs on every path, including the one waiting for verification, so checkboxes
                // are cleared before the result comes back.
                NoteListFragment.this.cancelSelect();
            }
        });

        tvAltConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the confirm handler but skips updating the last edit time and the dir
                // widgets after the move.
                DialogUtils.dismissSecureViewDialog();
                DialogUtils.dismissSecureViewDialog();
                long newDirId = dirAdapter.getChoosedDirId();
                String password = dirAdapter.getChoosedDirPassword();
                NoteDir d = NoteDbUtils.findDirById(getRealm(), NoteListFragment.this.dirId);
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
                                    changeDirTempId = newDirId;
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

        // The dialog is shown only while the hosting activity is visible.
        if (getZzBaseAct().isActVisible()) {
            DialogUtils.showSecureViewDialog(getContext(), view, true, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // The extra buttons appear only when the confirm button is actually visible
                    // once the dialog is shown.
                    if (MediaUtils.isViewVisible(tvConfirm)) {
                        tvForget.setVisibility(View.VISIBLE);
                        tvAltConfirm.setVisibility(View.VISIBLE);
                    }
                }
            }, null);
        }
    }
}
