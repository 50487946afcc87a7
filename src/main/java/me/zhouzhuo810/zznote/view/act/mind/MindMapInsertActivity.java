/*
 * Creates a new mind map for a note and hands the user to its editor. createMindMap saves a
 * NoteMapTable row and its root NoteMapNodeTable inside an Rx chain, stores the new id in tableId
 * and starts MindMapEditActivity for a result. onActivityResult then either forwards the editor's
 * result to this activity's caller or deletes both rows, and finishes in either case. tableId
 * survives recreation through the saved instance state, so the cleanup can still find the map.
 */
package me.zhouzhuo810.zznote.view.act.mind;

import theme.DisposableHolder;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.rxjava3.core.Observable;

import org.litepal.LitePal;

import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.NoteMapNodeTable;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

/**
 * New mind map for the note "noteId": the user names the centre topic, the map and its root node
 * are stored (NoteMapTable / NoteMapNodeTable), and MindMapEditActivity edits it. Its result
 * ("filePath" of the preview picture, "tableId" of the map) is handed back to the editor that
 * asked (request 128). A map left without saving is deleted again.
 */
public class MindMapInsertActivity extends BaseActivity {

    /**
     * Request code for the editor; onActivityResult ignores results that carry any other code.
     */
    private static final int REQ_EDIT = 1;

    private DisposableHolder skinManager;
    private EditText rootEdit;
    /**
     * Owning note id read from the intent; it is 0 when the extra is missing, and that 0 is still
     * stored on the map and the root.
     */
    private long noteId;
    /**
     * Id of the map created here, 0 until createMindMap succeeds; onActivityResult deletes rows by
     * this id.
     */
    private long tableId;

    @Override
    public int getLayoutId() {
        return R.layout.activity_mind_map_insert;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        noteId = getIntent().getLongExtra("noteId", 0);
        // Restoring tableId lets a recreated activity still clean up the map the editor was opened
        // for.
        if (savedInstanceState != null) {
            tableId = savedInstanceState.getLong("tableId");
        }
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(R.string.scr_title_mind_map_insert);
        findViewById(R.id.ll_back).setOnClickListener(v -> onBackPressed());
        rootEdit = findViewById(R.id.et_root);
        // The default topic is prefilled with the cursor at its end, so typing appends to it.
        rootEdit.setText(R.string.mind_map_def_node_text);
        rootEdit.setSelection(rootEdit.length());
        findViewById(R.id.tv_confirm).setOnClickListener(v -> createMindMap());

        // Binds theme attributes to views, so switchDayNightMode can recolour them by changing
        // skinManager's theme.
        skinManager = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, R.attr.themeTitleTextColor)
                .backgroundColor(R.id.ll_back, R.attr.custom_titlebar_btn_selector)
                .backgroundColor(R.id.rl_title_bar, R.attr.themeMainBg)
                .backgroundColor(R.id.ll_root, R.attr.themePageBg)
                .textColor(R.id.et_root, R.attr.themeTextColor)
                .textColor(R.id.tv_confirm, R.attr.themeTitleTextColor)
                .create();
        // A failure while applying the theme is only printed, so the screen still opens.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    /**
     * Stores the map and its root node off the main thread, then opens the editor on it.
     */
    private void createMindMap() {
        String topic = rootEdit.getText().toString().trim();
        // Blank or whitespace-only input falls back to the default topic, so the root never gets
        // empty text.
        if (TextUtils.isEmpty(topic)) {
            topic = getString(R.string.mind_map_def_node_text);
        }
        // The progress dialog is closed in both the success and the error callbacks below.
        showDialog();
        Observable.just(topic)
                .map(content -> {
                    long now = System.currentTimeMillis();
                    NoteMapTable noteMapTable = new NoteMapTable();
                    noteMapTable.setNoteId(noteId);
                    noteMapTable.setCreateTime(now);
                    noteMapTable.setUpdateTime(now);
                    // A failed map save throws, which sends the chain to the error callback and
                    // skips creating the root node.
                    if (!noteMapTable.save()) {
                        throw new IllegalStateException("mind map not saved");
                    }
                    // The root is the node with pid 0; the editor finds the map through it.
                    NoteMapNodeTable root = new NoteMapNodeTable();
                    root.setTableId(noteMapTable.getId());
                    root.setPid(0);
                    root.setNoteId(noteId);
                    root.setPosition(0);
                    root.setContent(content);
                    // Example: the root starts at text size 18 and position 0, and each colour
                    // falls back to a resource colour when its preference is unset.
                    root.setTextSize(18);
                    // The colours a new node gets are the defaults of SettingMindMapActivity.
                    root.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_text_color", getResources().getColor(R.color.tips_text_compact)));
                    root.setBgColor(PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_bg_color", getResources().getColor(R.color.mind_map_default_color)));
                    root.setBorderColor(PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_border_color", getResources().getColor(R.color.mind_map_default_color)));
                    root.setLineColor(PreferenceUtils.getIntOrDefault("sp_key_of_mind_map_def_line_color", getResources().getColor(R.color.mind_map_default_color)));
                    root.setCreateTime(now);
                    root.setUpdateTime(now);
                    root.save();
                    // The id is assigned by save(), so it is read only after the save above.
                    return noteMapTable.getId();
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(id -> {
                    closeDialog();
                    // tableId is set before the editor starts, so onActivityResult and
                    // onSaveInstanceState see the new id.
                    tableId = id;
                    startActivityForResult(new Intent(this, MindMapEditActivity.class).putExtra("tableId", id), REQ_EDIT);
                    overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
                }, throwable -> {
                    closeDialog();
                    // The error dialog shows the throwable's toString, for example the
                    // IllegalStateException text from a failed map save.
                    showHintDialog(throwable.toString());
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_EDIT) {
            return;
        }
        if (resultCode == RESULT_OK && data != null) {
            // Only RESULT_OK with non-null data is forwarded, and the editor's intent is passed
            // back unchanged.
            setResult(RESULT_OK, data);
        } else {
            // Left without saving: the new map is not kept.
            LitePal.deleteAll(NoteMapNodeTable.class, "tableId = ?", String.valueOf(tableId));
            LitePal.delete(NoteMapTable.class, tableId);
        }
        // Either way this screen finishes once the editor returns, so it serves exactly one map.
        finish();
        overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so the restore in initView can recover the id after recreation.
        outState.putLong("tableId", tableId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back finishes with no result set, so the caller receives RESULT_CANCELED.
        finish();
        overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_no_anim);
    }

    @Override
    protected void onSwipeBack() {

    }

    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        // The status bar is adjusted before the skin theme is switched, and the theme choice
        // follows isNightMode().
        transBar(this);
        skinManager.setTheme(isNightMode() ? R.style.nightTheme : R.style.dayTheme);
    }
}
