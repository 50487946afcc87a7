/*
 * A dialog-style activity for quickly writing a note from a list widget, a directory widget or a
 * quick-settings tile. initView works out the launch source and target directory from intent
 * extras, a per-widget preference or the tile preference, or restores them after recreation, and
 * initData checks that the directory still exists and shows its name. Unsaved text is kept as a
 * shared-preference draft: the posted runnable loads it, closing or going back writes it, and it
 * is removed only after a successful insert. Saving builds a Note with derived title, preview,
 * password and first letter, inserts it, refreshes the launching widget and posts
 * UpdateNoteListEvent.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;
import android.widget.TextView;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PinyinUtils2;
import me.zhouzhuo810.zznote.utils.MarkdownUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.ClickableMovementMethod;

import org.greenrobot.eventbus.EventBus;

import statusbar.StatusBarHelper;

import analytics.DialogUtils2;

public class AddNoteDialogActivity extends BaseActivity{

    private FixSelectionEditTextPlus editText;
    private TextView dirNameView;
    private ImageView undoButton;
    private ImageView redoButton;
    private ImageView saveButton;
    private ImageView formatButton;

    /**
     * Target directory of the new note; 123L is the fallback used when no valid directory is
     * known.
     */
    private long dirId;
    /**
     * -1 means the launch carried no widget id, and then no widget is refreshed after saving.
     */
    private int appWidgetId;
    /**
     * Launch source flags: fromDir for the directory widget, fromQuickSetting for the tile; when
     * neither is set, dirId comes from the intent's dirId extra.
     */
    private boolean fromDir;
    private boolean fromQuickSetting;

    private void showFormatDialog() {
        try {
            // The selection bounds are captured before the dialog opens, so the chosen action
            // applies to the range selected at that moment even if the cursor moves later.
            final int selStart = editText.getSelectionStart();
            final int selEnd = editText.getSelectionEnd();
            if (selStart != selEnd) {
                // Option 0 calls toggleTodoInRange with true and option 1 with false; any other
                // index is ignored.
                showListDialog(getString(R.string.choose_operation), ResourceUtils.getStringArray(R.array.format_list2),
                        (dialog, which) -> {
                            switch (which) {
                                case 0:
                                    try {
                                        editText.toggleTodoInRange(selStart, selEnd, true);
                                    } catch (Exception e) {
                                    }
                                    break;
                                case 1:
                                    try {
                                        editText.toggleTodoInRange(selStart, selEnd, false);
                                    } catch (Exception e) {
                                    }
                                    break;
                                default:
                                    break;
                            }
                        });
            } else {
                // With no selection, toggleTodo acts at the cursor instead of on a range.
                editText.toggleTodo();
            }
            // The analytics event is logged as soon as the dialog is shown or the toggle is done,
            // before any list choice is made.
            DialogUtils2.onEvent(this, "待办");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 首字符不是合法的XML字符时返回true
     */
    private boolean isFirstCharInvalid() {
        final CharSequence editable = editText.getText();
        if (editable != null && editable.length() > 0) {
            // codePointAt joins a surrogate pair, so emoji and other characters above U+FFFF reach
            // the last range as a single value; a lone surrogate such as U+D800 matches no range
            // and counts as invalid.
            final int firstChar = Character.codePointAt(editable, 0);
            return !(firstChar == 0
                    || firstChar == '\t'
                    || firstChar == '\n'
                    || firstChar == '\r'
                    || (firstChar >= ' ' && firstChar <= '\uD7FF')
                    || (firstChar >= '\uE000' && firstChar <= '\uFFFD')
                    || (firstChar >= 65536 && firstChar <= 1114111));
        }
        // Null or empty text is treated as valid, so no space is added.
        return false;
    }

    private void onConfirm() {
        // The first outside tap while typing only hides the keyboard and drops focus; a second
        // tap, with the editor unfocused, stores the draft and closes.
        if (editText.isFocused()) {
            KeyboardUtils2.hideSoftInputForView(editText);
            editText.clearFocus();
            return;
        }
        String content = editText.getText().toString();
        // The tile's remembered directory is updated only when there is text, so closing an empty
        // dialog keeps the previous choice.
        if (fromQuickSetting && !MagpieStrings.isEmpty(content)) {
            PreferenceUtils.putLong2("sp_key_control_center_dir_id", dirId);
        }
        // Closing stores the text as a draft instead of creating a note; the posted runnable in
        // initEvent reloads it on the next open.
        PreferenceUtils.putString2("sp_key_of_add_note_widget_data", content);
        finish();
    }

    private void showDirPicker() {
        NoteDirUtils.showChooseDirDialog(this, new NoteDirUtils.OnChooseDirListener() {
            @Override
            public void onDirSelected(long dirId, String dirName, String dirPwd) {
                // Only the field and label change here; the choice is written to preferences for
                // the tile only when the dialog is saved or closed.
                AddNoteDialogActivity.this.dirId = dirId;
                dirNameView.setText(dirName);
            }
        });
    }

    private void saveNote() {
        String content = editText.getText().toString();
        if (MagpieStrings.isEmpty(content)) {
            ToastHelper.showShortToast(getString(R.string.note_content_can_not_be_null));
            return;
        }
        int pos = editText.getSelectionStart();
        Note note = new Note();
        // The note id comes from System.nanoTime() rather than from the database.
        note.setId(System.nanoTime());
        if (dirId != 0) {
            note.setDirId(dirId);
        } else {
            note.setDirId(123L);
        }
        note.setLastSelection(pos);
        if (fromQuickSetting) {
            PreferenceUtils.putLong2("sp_key_control_center_dir_id", note.getDirId());
        }
        // The leading space makes the stored content start with a character that passes the check,
        // and it also flows into the title and preview derived below.
        if (isFirstCharInvalid()) {
            content = " " + content;
        }
        note.setContent(content);
        try {
            // Title and preview are derived with fallbacks: if stripping special blocks fails the
            // raw content becomes the title, and if list numbering fails the title becomes the
            // preview.
            note.setTitle(NoteRepository.stripSpecialBlocks(content, true));
        } catch (Exception e) {
            e.printStackTrace();
            note.setTitle(content);
        }
        try {
            note.setPreviewContent(MarkdownUtils.numberOrderedList(note.getTitle()));
        } catch (Exception e) {
            e.printStackTrace();
            note.setPreviewContent(note.getTitle());
        }
        // Password source: none for 123L, otherwise the directory's own password, otherwise the
        // stored selected-directory password when no directory row is found.
        if (dirId == 123L) {
            note.setPassword(null);
        } else {
            final NoteDir dir = NoteRepository.findDirById(getRealm(), dirId);
            if (dir != null) {
                note.setPassword(dir.getPassword());
            } else {
                note.setPassword(PreferenceUtils.getString2("sp_key_of_selected_dir_pwd"));
            }
        }
        note.setDate(DateTimeUtils.getCurrentDate());
        note.setTime(DateTimeUtils.getCurrentAmPmTime());
        // appWidgetId is stored on the note unless the launch came from the directory widget; for
        // a plain launch the stored value is -1.
        if (!fromDir) {
            note.setAppWidgetId(appWidgetId);
        }
        note.setTimeMills(System.currentTimeMillis());
        note.setCreateTimeMills(System.currentTimeMillis());
        try {
            // Markdown prefixes are stripped before taking the pinyin first letter; a failure
            // leaves the field unset but the note is still saved.
            String tmp = NoteRepository.stripMarkdownPrefix(content);
            note.setFirstLetter(PinyinUtils2.getFirstLetter(tmp));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            NoteRepository.insertNote(getRealm(), note);
            // The widget refresh, event and draft removal run only after insertNote returns,
            // because any exception from it jumps straight to the catch.
            if (appWidgetId != -1) {
                if (!fromDir) {
                    //更新列表桌面插件
                    NoteWidgetHelper.updateListWidget(appWidgetId);
                } else {
                    //更新目录桌面插件
                    NoteWidgetHelper.updateDirWidget(appWidgetId);
                }
            }
            VipSyncUtils.updateLastEditTime();

            EventBus.getDefault().post(new UpdateNoteListEvent());

            //判断是否需要弹出提示告诉用户本地存储成功了
            if (PreferenceUtils.getBoolean2("sp_key_of_is_save_ok_hint", false)) {
                ToastHelper.showShortToast(getString(R.string.has_save_to_local));
            }

            // The draft is cleared only on success, so a failed insert keeps the content for the
            // next open.
            PreferenceUtils.remove2("sp_key_of_add_note_widget_data");
            finish();
        } catch (Throwable e) {
            e.printStackTrace();
            // On any Throwable the content, including a possible added leading space, is kept as
            // the draft and the dialog stays open.
            PreferenceUtils.putString2("sp_key_of_add_note_widget_data", content);
            ToastHelper.showShortToast("保存失败，为了防止您的内容丢失，已将内容暂存");
        }
    }

    @Override
    public void initData() {
        // A directory id that is not present in the database is replaced with 123L before its name
        // is looked up and shown.
        if (!NoteRepository.isDirPresent(getRealm(), dirId)) {
            dirId = 123L;
        }
        String dirName = NoteRepository.getDirName(getRealm(), dirId);
        dirNameView.setText(dirName);

        FontThemeUtils.applyTextCursorColor(editText);
    }

    @Override
    public void initEvent() {
        //点击空白外部
        findViewById(R.id.root).setOnClickListener(v -> {

        });
        //点击空白部分，保存并退出
        findViewById(R.id.inRoot).setOnClickListener(v -> {
            onConfirm();
        });
        //切换笔记目录
        findViewById(R.id.ll_dir).setOnClickListener(v -> showDirPicker());
        //撤销
        undoButton.setOnClickListener(v -> editText.undo2());
        //恢复
        redoButton.setOnClickListener(v -> editText.undo());
        //保存到本地数据库
        saveButton.setOnClickListener(v -> saveNote());
        //待办
        formatButton.setOnClickListener(v -> showFormatDialog());

        // The watcher passes every change to the editor before and after it happens for its undo
        // tracking; exceptions are swallowed so a failure there never interrupts typing.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                try {
                    editText.onTextChangedRecord(charSequence, start, count, after);
                } catch (Exception e) {

                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    editText.onEditableChanged(editable);
                } catch (Exception e) {

                }
            }
        });

        //加载笔记内容
        editText.post(new Runnable() {
            @Override
            public void run() {
                String content = PreferenceUtils.getString2("sp_key_of_add_note_widget_data");
                if (!MagpieStrings.isEmpty(content)) {
                    editText.setText(content);
                    editText.loadFormattedText(content);
                    editText.applyMarkupTags(editText.getText().toString());
                    editText.restoreStyles();
                    editText.clearUndoStacks();
                    // The cursor is placed at the end of the restored text.
                    editText.setSelection(editText.length());
                }
                editText.requestFocus();
            }
        });
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        StatusBarHelper.with(this).setLightStatusBar(false);

        transBar(this);

        editText = findViewById(R.id.et_content);
        dirNameView = findViewById(R.id.tv_dir_name);
        undoButton = findViewById(R.id.v_undo);
        redoButton = findViewById(R.id.v_redo);
        saveButton = findViewById(R.id.v_done);
        formatButton = findViewById(R.id.v_format);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Turns off the platform text classifier, available from Android 8.0, so selections
            // get no smart-selection handling.
            editText.setTextClassifier(null);
        }

        // Launch extras are read only on a fresh start. After recreation, these fields come back
        // from the saved state, so a directory picked meanwhile is kept.
        if (savedInstanceState == null) {
            appWidgetId = getIntent().getIntExtra("appWidgetId", -1);
            fromDir = getIntent().getBooleanExtra("fromDir", false);
            fromQuickSetting = getIntent().getBooleanExtra("fromQuickSetting", false);
            if (fromDir) {//是否是目录插件直接跳转这里的
                // Each directory widget keeps its directory under a key built from its own id, for
                // example widget 42 reads 42_WIDGET_DIR_ID, with 123L when none is stored.
                dirId = PreferenceUtils.getLongOrDefault(appWidgetId + "_WIDGET_DIR_ID", 123L);
            } else {
                if (fromQuickSetting) {//来自磁贴
                    dirId = PreferenceUtils.getLongOrDefault("sp_key_control_center_dir_id", 123L);
                } else {
                    dirId = getIntent().getLongExtra("dirId", 123L);
                }
            }
        } else {
            appWidgetId = savedInstanceState.getInt("appWidgetId", -1);
            fromDir = savedInstanceState.getBoolean("fromDir");
            fromQuickSetting = savedInstanceState.getBoolean("fromQuickSetting");
            dirId = savedInstanceState.getLong("dirId", 123L);
        }

        editText.setTypeface(MyApplication.getFont());

        editText.setMovementMethod(ClickableMovementMethod.getInstance());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("appWidgetId", appWidgetId);
        outState.putBoolean("fromDir", fromDir);
        outState.putBoolean("fromQuickSetting", fromQuickSetting);
        outState.putLong("dirId", dirId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSwipeBack() {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_noteplus_dialog;
    }

    @Override
    public void onBackPressed() {
        // Back behaves like an outside tap on an unfocused editor: the text is kept as a draft
        // and, for the tile, the directory is remembered when there is text.
        String content = editText.getText().toString();
        if (fromQuickSetting && !MagpieStrings.isEmpty(content)) {
            PreferenceUtils.putLong2("sp_key_control_center_dir_id", dirId);
        }
        PreferenceUtils.putString2("sp_key_of_add_note_widget_data", content);
        finish();
    }
}
