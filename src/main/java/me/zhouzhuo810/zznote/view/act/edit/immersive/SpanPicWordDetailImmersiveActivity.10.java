package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.api.widget.Widget;
import io.realm.Realm;
import java.util.ArrayList;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.AttachmentUtils;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.MarkdownUtils;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.PinyinUtils2;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.ShortcutUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

import org.greenrobot.eventbus.EventBus;

import slideback.SpanPicHelper;

public class SpanPicWordDetailImmersiveActivity extends BaseActivity {

    private String audioPath;
    private int voiceDuration;
    private RecyclerView recyclerView;
    private int noteType;
    private int savedColorCode;
    private int customColor;
    DoubleClickNestedScrollView scrollView;
    private boolean delete = false;
    int undoIndex = 0;
    int redoIndex = 0;
    int historySize = 0;
    private int colorCode = 0;

    FixSelectionEditTextPlus editText;
    ZzImageBox imageBox;
    long createTimeMills;
    boolean isSaved = false;

    private PermissionHelper dialogHelper;
    private long noteId;

    private boolean autoSaveEnabled = false;

    private boolean isStyleChanged = false;
    private boolean alignChanged = false;
    private boolean bgChanged = false;
    private boolean isCreateTimePending = false;

    private long dirId = 123L; // 笔记文件夹id
    private boolean dirChanged = false;

    // 自定义底色文件路径
    String bgFilePath = null;

    private boolean changeBg = false;

    private void checkEditBeforeExit() {
        requestManageFilePermission(() -> judgeEditListener(hasCustomBg(),
            new ShareTimeOneListener(SpanPicWordDetailImmersiveActivity.this)));
    }

    private FilePickerHelper imagePicker;

    /**
     * Writes the editor state into the note inside one Realm transaction. On any failure the
     * transaction is rolled back and the editable text is copied to the clipboard, so nothing
     * typed is lost. The Realm is always closed in the finally block.
     */
    private void saveNote(Note note, Editable editable, String content, String picFilePath) {
        int lastSelection = editText.getSelectionStart();

        Realm realm = null;
        try {
            realm = getRealm();
            // A transaction left open would make beginTransaction throw, so any pending one is
            // cancelled first and its uncommitted changes are dropped.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            // The content gets a leading space when hasInvalidFirstChar() holds, before the title,
            // preview and first letter are worked out from it, so all of them see the padded text.
            if (hasInvalidFirstChar()) {
                content = " " + content;
            }
            note.setContent(content);
            note.setLastSelection(lastSelection);
            // Title, first image, preview and first letter are each set in their own try block, so
            // a failure in one still lets the rest of the save commit.
            try {
                note.setTitle(NoteDbUtils.getNoteTitle(content, true));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                note.setFirstImgPath(AttachmentUtils.getFirstImgPath(content, imageBox));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                note.setPreviewContent(MarkdownUtils.numberOrderedList(note.getTitle()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A note already marked deleted stays deleted; the delete flag can only move from
            // false to true here.
            if (!note.isDelete()) {
                note.setDelete(delete);
            }
            String currentDate = DateTimeUtils.getCurrentDate();
            note.setDate(currentDate);
            String currentTime = DateTimeUtils.getCurrentAmPmTime();
            note.setTime(currentTime);

            note.setPicFilePath(picFilePath);
            // The folder and password change only when the folder was changed. A folder id of 0 is
            // treated as 123, and folder 123 takes no password.
            if (dirChanged) {
                if (dirId == 0) {
                    dirId = 123L;
                }
                note.setDirId(dirId);
                if (dirId == 123L) {
                    note.setPassword(null);
                } else {
                    // The folder's password is copied onto the note. When the folder row is
                    // missing, the password stored in preferences is used.
                    NoteDir noteDir = NoteDbUtils.getNoteDir(getRealm(), dirId);
                    if (noteDir != null) {
                        note.setPassword(noteDir.getPassword());
                    } else {
                        note.setPassword(PreferenceUtils.getString2("sp_key_of_selected_dir_pwd"));
                    }
                }
            }
            note.setVoiceFilePath(audioPath);
            note.setVoiceDuration(voiceDuration);
            long now1 = System.currentTimeMillis();
            note.setTimeMills(now1);
            note.setCustomColor(customColor);
            note.setBgFilePath(bgFilePath);
            note.setColorCode(colorCode);
            note.setAppWidgetId(appWidgetId);
            if (scrollView != null) {
                note.setLastScrollY(scrollView.getScrollY());
            }
            // The creation time is written only while still pending. A createTimeMills of 0 means
            // none was recorded, so the current time is used.
            if (isCreateTimePending) {
                note.setCreateTimeMills(
                    createTimeMills == 0 ? System.currentTimeMillis() : createTimeMills);
            }
            try {
                note.setFirstLetter(
                    PinyinUtils2.getFirstLetter(NoteDbUtils.getPureText(content)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            realm.commitTransaction();
            // Widgets and the note list are refreshed only when the note is bound to a widget (an
            // id of -1 means none) or a refresh was forced.
            if (note.getAppWidgetId() >= 0 || forceListRefresh) {
                NoteWidgetHelper.updateListWidget(note.getAppWidgetId());
                EventBus.getDefault().post(new UpdateNoteListEvent());
            }
            // The save baseline is updated only after the commit, so a failed save leaves isSaved
            // false and the old colour as the saved one.
            savedColorCode = colorCode;
            editText.saveNoteStyles();
            isSaved = true;
            isCreateTimePending = false;

            boolean is = PreferenceUtils.getBoolean2("sp_key_of_is_save_ok_hint", false);
            if (is) {
                ToastHelper.showShortToast(getString(2131887863));
            }
            VipSyncUtils.updateLastEditTime();
            Intent data = new Intent();
            // The caller is told whether the background changed, through the result extra
            // "changeBg".
            data.putExtra("changeBg", changeBg);
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            e.printStackTrace();
            isSaved = false;
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            try {
                // On a very large text the clipboard copy can fail too; that case gets its own
                // toast.
                ClipboardUtils.copyToClipboard("便签内容临时备份", editable);
                ToastHelper.showShortToast("保存失败，为了防止您的内容丢失，已将内容复制到剪切板");
            } catch (Exception exception) {
                ToastHelper.showShortToast("保存失败，尝试复制内容，但复制内容过多，已超过系统承受能力～");
            }
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
    }

    private void showRenameDialog() {
        DialogUtils.showEditDialog(
            this,
            isNightMode(),
            getString(2131886120),
            getString(2131886774),
            getShortTitle(),
            true,
            new DialogUtils.TextInputListener() {
                @Override
                public void onConfirm(String content) {
                    if (content.equals(getString(com.qq.e.R.string.app_name))) {
                        ToastHelper.showShortToast("快捷方式名称不要与App名称一致，容易导致误卸载");
                        return;
                    }
                    try {
                        ShortcutUtils.addNoteShortcut(
                            SpanPicWordDetailImmersiveActivity.this, noteId, content);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {
                }
            },
            null
        );
    }

    /**
     * Does a lighter save of the picture-related fields. It returns at once unless picFilePath is
     * non-null and equal to the path already on the note. The Realm is cancelled and closed the
     * same way as in saveNote.
     */
    private void updatePicPath(Note note, String picFilePath) {
        if (picFilePath == null || !picFilePath.equals(note.getPicFilePath())) {
            return;
        }
        Realm realm = null;
        try {
            realm = getRealm();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            try {
                // The first image path is worked out from empty content, so it comes from the
                // image box alone.
                note.setFirstImgPath(AttachmentUtils.getFirstImgPath("", imageBox));
            } catch (Exception e) {
                e.printStackTrace();
            }
            note.setPicFilePath(picFilePath);
            String currentDate = DateTimeUtils.getCurrentDate();
            note.setDate(currentDate);
            String currentTime = DateTimeUtils.getCurrentAmPmTime();
            note.setTime(currentTime);
            long now = System.currentTimeMillis();
            note.setTimeMills(now);
            if (scrollView != null) {
                note.setLastScrollY(scrollView.getScrollY());
            }
            if (isCreateTimePending) {
                note.setCreateTimeMills(
                    createTimeMills == 0 ? System.currentTimeMillis() : createTimeMills);
            }
            realm.commitTransaction();
            // Like saveNote, a successful commit clears the pending creation time, so it is
            // written only once.
            isSaved = true;
            isCreateTimePending = false;

            boolean is = PreferenceUtils.getBoolean2("sp_key_of_is_save_ok_hint", false);
            if (is) {
                ToastHelper.showShortToast(getString(2131887863));
            }
            VipSyncUtils.updateLastEditTime();
        } catch (Exception e) {
            e.printStackTrace();
            isSaved = false;
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
    }

    private void showChooseDialog() {
        requestManageFilePermission(() -> showListDialog(
            getString(2131886514),
            me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903101),
            new ShareChoiceDialogListener(SpanPicWordDetailImmersiveActivity.this)));
    }

    /**
     * Opens an image picker once file permission is granted. Style 0 in preferences uses the
     * system picker; any other value uses the Album gallery, themed for day or night.
     */
    public void pickPictures(boolean showCount) {
        requestManageFilePermission(() -> {
            int style = PreferenceUtils.getIntOrDefault("sp_key_of_note_choose_pic_style", 0);
            if (style == 0) {
                if (imagePicker == null) {
                    imagePicker = new FilePickerHelper(SpanPicWordDetailImmersiveActivity.this);
                }
                imagePicker.openPicker("image/*",
                    getString(2131886511),
                    showCount,
                    true
                );
            } else {
                Widget widget;
                if(isNightMode()){
                    widget = Widget.newDarkBuilder(SpanPicWordDetailImmersiveActivity.this)
                        .q(getString(2131886511))
                        .o(ResourceUtils.getResourceInt(2131099834))
                        .r(ResourceUtils.getResourceInt(R.color.colorPrimary))
                        .n(ResourceUtils.getResourceInt(R.color.colorPrimary))
                        .m(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7),
                            ResourceUtils.getResourceInt(com.baidu.ocr.sdk.R.color.colorAccent))
                        .j(Color.RED, Color.YELLOW)
                        .l(Widget.ButtonStyle.newLightBuilder(SpanPicWordDetailImmersiveActivity.this)
                            .e(Color.WHITE, Color.WHITE).d())
                        .k();
                }else{
                    widget = Widget.newDarkBuilder(SpanPicWordDetailImmersiveActivity.this)
                        .q(getString(2131886511))
                        .o(ResourceUtils.getResourceInt(2131099744))
                        .r(ResourceUtils.getResourceInt(com.baidu.ocr.sdk.R.color.colorAccent))
                        .n(ResourceUtils.getResourceInt(com.baidu.ocr.sdk.R.color.colorAccent))
                        .m(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7),
                            ResourceUtils.getResourceInt(com.baidu.ocr.sdk.R.color.colorAccent))
                        .j(Color.RED, Color.YELLOW)
                        .l(Widget.ButtonStyle.newLightBuilder(SpanPicWordDetailImmersiveActivity.this)
                            .e(Color.WHITE, Color.WHITE).d())
                        .k();
                }


                // With showCount the gallery allows up to 100 picks. Without it, picks go through
                // a compressing callback and the other filter.
                if (showCount) {
                    Album.a(SpanPicWordDetailImmersiveActivity.this)
                        .a()
                        .b(widget)
                        .f(new ImageTypeFilter(SpanPicWordDetailImmersiveActivity.this))
                        .c(false)
                        .e(3)
                        .g(100)
                        .d(false)
                        .a(new AlbumPicturesResultListener(SpanPicWordDetailImmersiveActivity.this))
                        .h();
                } else {
                    Album.a(SpanPicWordDetailImmersiveActivity.this)
                        .b()
                        .b(widget)
                        .f(new ImageTypeFilterCheck(SpanPicWordDetailImmersiveActivity.this))
                        .c(false)
                        .e(3)
                        .d(false)
                        .a(new AlbumPicturesCompressCallback(SpanPicWordDetailImmersiveActivity.this))
                        .g();
                }
            }
        });
    }

    /**
     * Same as pickPictures but without a permission request and with no count display. Through the
     * gallery, the number of picks is capped by the free slots in the image box.
     */
    public void pickPicturesSimple() {
        int style = PreferenceUtils.getIntOrDefault("sp_key_of_note_choose_pic_style", 0);
        if (style == 0) {
            if (imagePicker == null) {
                imagePicker = new FilePickerHelper(SpanPicWordDetailImmersiveActivity.this);
            }
            imagePicker.openPicker("image/*",
                getString(2131886511),
                false,
                true);
        } else {
            Widget widget;
            if(isNightMode()){
                widget = Widget.newDarkBuilder(SpanPicWordDetailImmersiveActivity.this)
                    .q(getString(2131886511))
                    .o(ResourceUtils.getResourceInt(2131099834))
                    .r(ResourceUtils.getResourceInt(R.color.colorPrimary))
                    .n(ResourceUtils.getResourceInt(R.color.colorPrimary))
                    .m(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7),
                        ResourceUtils.getResourceInt(com.baidu.ocr.sdk.R.color.colorAccent))
                    .j(Color.RED, Color.YELLOW)
                    .l(Widget.ButtonStyle.newLightBuilder(SpanPicWordDetailImmersiveActivity.this)
                        .e(Color.WHITE, Color.WHITE).d())
                    .k();
            }else{
                widget = Widget.newDarkBuilder(SpanPicWordDetailImmersiveActivity.this)
                    .q(getString(2131886511))
                    .o(ResourceUtils.getResourceInt(2131099744))
                    .r(ResourceUtils.getResourceInt(com.baidu.ocr.sdk.R.color.colorAccent))
                    .n(ResourceUtils.getResourceInt(com.baidu.ocr.sdk.R.color.colorAccent))
                    .m(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7),
                        ResourceUtils.getResourceInt(com.baidu.ocr.sdk.R.color.colorAccent))
                    .j(Color.RED, Color.YELLOW)
                    .l(Widget.ButtonStyle.newLightBuilder(SpanPicWordDetailImmersiveActivity.this)
                        .e(Color.WHITE, Color.WHITE).d())
                    .k();
            }

            Album.a(SpanPicWordDetailImmersiveActivity.this)
                .a()
                .b(widget)
                .f(new com.yanzhenjie.album.d() {
                    @Override
                    public boolean a(Object item) {
                        //noinspection UnnecessaryLocalVariable
                        String mimeType = (String) item;
                        // The filter returns true for items to hide, so a null MIME type, video,
                        // GIF and WebP are left out and only other images can be picked.
                        if (mimeType == null) {
                            return true;
                        }
                        return mimeType.startsWith("video/")
                            || "image/gif".equals(mimeType)
                            || "image/webp".equals(mimeType);
                    }
                })
                .c(false)
                .e(3)
                .g(5 - imageBox.getCount())
                .d(false)
                .a(new com.yanzhenjie.album.a_2() {
                    @Override
                    public void a(Object result) {
                        //noinspection UnnecessaryLocalVariable
                        ArrayList<Object> path = (ArrayList<Object>) result;
                        onPicturesSelected(path);
                    }

                    public void onPicturesSelected(ArrayList<Object> imagePaths) {
                        // A cancelled or empty pick imports nothing.
                        if (CollectionUtils.isEmpty(imagePaths)) return;
                        importPictures(imagePaths, 0);
                    }
                })
                .h();
        }
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Ctrl+Q exits the editor and Ctrl+F toggles search; with Shift held, both fall through to
        // the default handling.
        if (event.isCtrlPressed()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_Q: {
                    if (!event.isShiftPressed()) {
                        {
                            // Recording is stopped and an empty note auto-deleted before
                            // finishing, so no state is left behind; the exit itself runs without
                            // an animation.
                            stopRecording();
                            copyClipboardOnExit();
                            autoDeleteEmptyNote();
                            Intent data = new Intent();
                            setResult(RESULT_OK, data);
                            finish();
                            overridePendingTransition(R.anim.do_nothing, R.anim.do_nothing);
                        }
                        return true;
                    }
                }
                break;
                case KeyEvent.KEYCODE_F: {
                    if (!event.isShiftPressed()) {
                        // The visibility of the edit mask tells whether search is open, so the
                        // same key both opens and closes it.
                        if (findViewById(R.id.view_edit_mask).getVisibility() != View.VISIBLE) {
                            searchText(true);
                        } else {
                            resetSearchAndShowToolbar();
                        }
                        return true;
                    }
                }
                break;
            }
        }
        return super.dispatchKeyShortcutEvent(event);
    }

    private TextView titleView;

    /**
     * -1 means the note is not bound to a home-screen widget; saveNote treats any value of 0 or
     * more as bound.
     */
    private int appWidgetId = -1;

    private boolean forceListRefresh; // 为true时保存后刷新列表和小部件

    /**
     * Runs before the layout is set. When the requested note matches the editing note id, the
     * activity clears that id, shows a toast and finishes, returning 0 in place of a layout.
     */
    @Override
    public int getLayoutId() {
        long noteId = getIntent().getLongExtra("noteId", -1);
        if (MyApplication.getEditingNoteId() == noteId) {
            MyApplication.setEditingNoteId(0);
            ToastHelper.showShortToast(getString(2131887808));
            finish();
            return 0;
        }

        // The screen is kept on by default, unless turned off in preferences.
        boolean enable = PreferenceUtils.getBoolean2("sp_key_of_is_enable_screen_light",
            true);
        if (enable) {
            try {
                // 设置屏幕常亮
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Swipe-to-close is turned off here, before the layout is set, when the preference asks
        // for it.
        boolean is = PreferenceUtils.getBoolean2("sp_key_of_is_disable_slide_close_edit", false);
        if (is) {
            SpanPicHelper.get(this).setSlideCloseEnabled(false);
        }
        transBar(this);
        return R.layout.activity_span_pic_word_detail_immersive;
    }

    @Override
    public void initEvent() {

        ImageView iv_append_edit_return_last = findViewById(R.id.iv_append_edit_return_last);
        ImageView iv_append_edit_return_next = findViewById(R.id.iv_append_edit_return_next);

        // A long press on either floating return button opens settings searched for that button.
        iv_append_edit_return_last.setOnLongClickListener(v -> {
            searchSettings("悬浮按钮");
            return true;
        });
        iv_append_edit_return_next.setOnLongClickListener(v -> {
            searchSettings("悬浮按钮");
            return true;
        });

        iv_append_edit_return_last.setOnClickListener(v -> returnToLast());
        iv_append_edit_return_next.setOnClickListener(v -> returnToNext());
    }
}
