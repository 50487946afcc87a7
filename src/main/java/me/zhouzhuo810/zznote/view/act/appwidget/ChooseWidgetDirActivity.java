/*
 * Lets the user pick a note directory for the home-screen widget named by the "appWidgetId" extra.
 * The directory tree is built in a Realm async transaction and shown in an expandable tree
 * adapter. Tapping a node with children expands or collapses it, and tapping a leaf selects it.
 * When the directory has a password and password protection is enabled, PwdVerifyActivity runs
 * first. With the "fromDir" extra set, the choice is stored per widget and the directory widget is
 * refreshed; otherwise ChooseWidgetNoteActivity opens for that directory, and onActivityResult
 * binds the note it returns to the widget.
 */
package me.zhouzhuo810.zznote.view.act.appwidget;

import theme.DisposableHolder;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import me.zhouzhuo810.zznote.R;

import com.chad.library.adapter.base.entity.node.BaseNode;

import com.chad.library.adapter.base.listener.OnItemClickListener;

import io.realm.Realm;
import io.realm.RealmAsyncTask;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.other.PwdVerifyActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseWidgetDirTreeRvAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;

public class ChooseWidgetDirActivity extends BaseActivity {

    /**
     * -1 is the fallback when the launching intent has no "appWidgetId" extra; it is then used as
     * is in preference keys and widget calls.
     */
    private int appWidgetId = -1;
    /**
     * Holds the last chosen directory in a field so it survives the password-verification round
     * trip before finishWithWidget reads it; the initial 123 is the value ChooseWidgetNoteActivity
     * treats as all notes.
     */
    private long dirId = 123;
    private RecyclerView recyclerView;
    private ChooseWidgetDirTreeRvAdapter dirAdapter;
    /**
     * Handle of the pending tree-building transaction, kept so a new load or onStop can cancel it.
     */
    private RealmAsyncTask dirTask;
    private DisposableHolder skinApplier;
    private String dirName;
    /**
     * Read from the "fromDir" extra; decides which branch finishWithWidget takes.
     */
    private boolean fromDir;

    private void loadDirs() {
        // Cancels any earlier load first, so two transactions can't both deliver results to the
        // adapter.
        cancelRealmAsyncTask(dirTask);
        dirTask = getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                NoteDirUtils.buildChooseDirTree(realm, ChooseWidgetDirActivity.this);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if (dirAdapter != null) {
                    dirAdapter.setNewData(NoteRepository.copyListSafely(mChooseDirs));
                }
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                if (dirAdapter != null) {
                    // The error path also shows a copy of mChooseDirs, so a failed build still
                    // displays whatever that list holds instead of leaving the view untouched.
                    dirAdapter.setNewData(NoteRepository.copyListSafely(mChooseDirs));
                }
            }
        });

    }

    /**
     * Id and name are stored before the password branch returns early, because finishWithWidget
     * then runs only later, from onActivityResult. Verification is needed only when the password
     * is non-empty and the enable-password preference is true; an empty password or a false
     * preference goes straight to finishWithWidget.
     */
    private void onDirChosen(final long dirId, String dirPwd, String name) {
        this.dirId = dirId;
        this.dirName = name;
        if (!TextUtils.isEmpty(dirPwd)) {
            boolean isEnablePwd = PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false);
            if (isEnablePwd) {
                // request code 3: password verification
                startActivityForResult(new Intent(this, PwdVerifyActivity.class), 3);
                return;
            }
        }
        finishWithWidget();
    }

    private void finishWithWidget() {
        // Preferences are keyed by widget id: widget 7 stores "7_WIDGET_DIR_NAME" and
        // "7_WIDGET_DIR_ID", so several directory widgets keep separate choices.
        if (fromDir) {
            PreferenceUtils.putString2(appWidgetId + "_WIDGET_DIR_NAME", dirName);
            PreferenceUtils.putLong2(appWidgetId + "_WIDGET_DIR_ID", dirId);
            NoteWidgetHelper.updateDirWidget(AppContextHolder.getContext(), appWidgetId);
            // Sends the whole task to the background before finishing, so the user does not land
            // on another activity of this task.
            moveTaskToBack(true);
            finish();
        } else {
            Intent intent = new Intent(this, ChooseWidgetNoteActivity.class);
            // The note screen reads "dir_id", and its result comes back to onActivityResult under
            // request code 4.
            intent.putExtra("dir_id", dirId);
            // request code 4: choose a note of the directory
            startActivityForResult(intent, 4);
        }
    }

    @Override
    public void initData() {
        // Binds theme attributes to views so that setTheme in switchDayNightMode can recolor them;
        // it must exist before switchDayNightMode runs, because that method dereferences it.
        skinApplier = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .backgroundColor(2131297594, 2130970806)
                .backgroundColor(2131297894, 2130970792)
                .create();
        // A theme failure is only logged, so the directory list still loads.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadDirs();
    }

    @Override
    public void initEvent() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });
        // dirAdapter must already exist here, as created in initView.
        dirAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Ignores stale positions, such as a click at position 5 that arrives after the
                // list has shrunk to 4 items.
                if (position < 0 || position >= dirAdapter.getItemCount()) {
                    return;
                }
                BaseNode node = (BaseNode) dirAdapter.getData().get(position);
                if (node instanceof ChooseNoteDir) {
                    ChooseNoteDir dir = (ChooseNoteDir) node;
                    // A directory with children acts only as an expand/collapse toggle and is
                    // never selected itself; only leaves reach onDirChosen.
                    if (dir.hasSubItem()) {
                        if (dir.isExpanded()) {
                            dirAdapter.collapse(position, false);
                        } else {
                            dirAdapter.expand(position, false);
                        }
                    } else {
                        long dirId = dir.getId();
                        String name = dir.getName();
                        String dirPwd = dir.getPassword();
                        onDirChosen(dirId, dirPwd, name);
                    }
                } else if (node instanceof ChooseNoteDir.ChooseNoteChildDir) {
                    ChooseNoteDir.ChooseNoteChildDir dir = (ChooseNoteDir.ChooseNoteChildDir) node;
                    if (dir.hasSubItem()) {
                        if (dir.isExpanded()) {
                            dirAdapter.collapse(position, false);
                        } else {
                            dirAdapter.expand(position, false);
                        }
                    } else {
                        long dirId = dir.getId();
                        String name = dir.getName();
                        String dirPwd = dir.getPassword();
                        onDirChosen(dirId, dirPwd, name);
                    }
                } else {
                    // Any node that is neither of the first two types is cast to the third level
                    // and always selected, with no check for children.
                    ChooseNoteDir.ChooseNoteChildChildDir dir = (ChooseNoteDir.ChooseNoteChildChildDir) node;
                    long dirId = dir.getId();
                    String password = dir.getPassword();
                    String name = dir.getName();
                    onDirChosen(dirId, password, name);
                }
            }
        });
        try {
            // A failure refreshing the widget menu is only logged, so the screen stays usable.
            NoteWidgetHelper.refreshDirWidgetMenu(AppContextHolder.getContext(), appWidgetId, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        appWidgetId = getIntent().getIntExtra("appWidgetId", -1);
        fromDir = getIntent().getBooleanExtra("fromDir", false);
        dirAdapter = new ChooseWidgetDirTreeRvAdapter();
        recyclerView = findViewById(2131297894);
        recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
        recyclerView.setAdapter(dirAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or non-OK result is ignored, which leaves the user on the directory list.
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case 3: {
                    // Password verified, so the flow continues with the directory stored by
                    // onDirChosen.
                    finishWithWidget();
                }
                break;
                case 4: {
                    long id = data.getLongExtra("noteId", 0);
                    // A non-positive id, including the default 0 when the extra is absent, closes
                    // the screen without touching any widget binding.
                    if (id <= 0) {
                        finish();
                        return;
                    }
                    // Bindings for this widget id are cleared before the note lookup, so a note
                    // that is no longer found still leaves the widget unbound.
                    NoteRepository.unbindAllNoteWidgets(appWidgetId);
                    Note note = NoteRepository.getNote(getRealm(), id);
                    if (note != null) {
                        try {
                            Realm realm = getRealm();
                            // Realm throws when beginTransaction is called while a transaction is
                            // open, so any open transaction is discarded first.
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            realm.beginTransaction();
                            note.setAppWidgetId(appWidgetId);
                            realm.commitTransaction();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            NoteWidgetHelper.updateListWidget(appWidgetId);
                            ToastHelper.showShortToast(getString(2131886309));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Runs whether or not the note was found.
                    moveTaskToBack(true);
                    finish();
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the pending directory load when the screen stops; in this class loadDirs is
        // called only from initData.
        cancelRealmAsyncTask(dirTask);
    }

    @Override
    protected void onSwipeBack() {

    }

    /**
     * Applies the night or day theme to the bound views, then asks the adapter to refresh; the
     * null check covers calls made before initView has created the adapter.
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this, true);
        if (isNightMode()) {
            skinApplier.setTheme(2131952037);
        } else {
            skinApplier.setTheme(2131951969);
        }
        if (dirAdapter != null) {
            dirAdapter.refreshTheme();
        }
    }

    @Override
    public int getLayoutId() {
        return 2131492902;
    }
}
