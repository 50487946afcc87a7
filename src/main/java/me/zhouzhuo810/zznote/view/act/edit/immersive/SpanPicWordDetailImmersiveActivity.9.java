package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.AttachmentUtils;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.ImageCropper;
import me.zhouzhuo810.zznote.utils.MarkdownUtils;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.PinyinUtils2;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

import org.greenrobot.eventbus.EventBus;

public class SpanPicWordDetailImmersiveActivity extends BaseActivity {

    private boolean hasAudio;
    private String audioPath;
    private int voiceDuration;
    private RecyclerView recyclerView;
    private FunctionToolAdapter functionToolAdapter;
    private boolean fromWidget;
    private boolean fromNoteList;
    long createTimeMills;
    FixSelectionEditTextPlus editText;
    ZzImageBox imageBox;
    private PermissionHelper dialogHelper;
    private long noteId;
    private int savedColorCode;
    private int customColor;
    String bgFilePath;
    private boolean fromStar;
    DoubleClickNestedScrollView scrollView;
    boolean isSaved = false;
    private boolean delete = false;
    private boolean autoSaveEnabled = false;
    private boolean isStyleChanged = false;
    private boolean alignChanged = false;
    private boolean bgChanged = false;
    // 为 15 时图片以文件方式插入
    int editMode = 0;
    int cropIndex = 0;
    private int colorCode = 0;
    private int appWidgetId = -1;
    private boolean isCreateTimePending = false;
    // 123 为默认目录
    private long dirId = 123L;
    private boolean dirChanged = false;

    //插入图片
    private void insertPicFiles(File[] files, int index) {
        // Recursion ends when the index runs past the array; a null or empty array does nothing,
        // so callers can pass whatever the picker returned.
        if (files == null || files.length == 0 || index < 0 || index >= files.length) {
            return;
        }
        String path = files[index].getAbsolutePath();
        if (path == null) {
            insertPicFiles(files, index + 1);
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            String cacheName = NoteFileUtils.buildCacheName(file);
            BitmapUtils.compressPicture(file, (result, bitmap, newPath, cause) -> {
                NoteFileUtils.releaseTempFiles();
                if (result) {
                    // Cropping is offered only for a single picture; with several files each is
                    // inserted directly.
                    if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false) && files.length == 1) {
                        // cropIndex records where the cropped result should go: 5 when pictures
                        // are inserted as files (editMode 15), 0 when they go inline into the
                        // text.
                        if (editMode == 15) {
                            cropIndex = 5;
                        } else {
                            cropIndex = 0;
                        }
                        ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, newPath, true, false);
                    } else {
                        if (bitmap != null) {
                            if (editMode == 15) {
                                insertImageFile(new File(newPath), true);
                            } else {
                                isSaved = false;
                                editText.insertPhoto(newPath, bitmap);
                            }
                        }
                    }
                } else {
                    // When compression fails but a bitmap still came back, it is written to the
                    // cache under the name built before compressing and that copy is used instead.
                    if (bitmap != null) {
                        String savePath = ShareImageUtils.saveCacheImage(this, bitmap, cacheName);
                        if (savePath != null) {
                            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false) && files.length == 1) {
                                if (editMode == 15) {
                                    cropIndex = 5;
                                } else {
                                    cropIndex = 0;
                                }
                                ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, savePath, true, false);
                            } else {
                                if (editMode == 15) {
                                    insertImageFile(new File(savePath), true);
                                } else {
                                    isSaved = false;
                                    editText.insertPhoto(savePath, bitmap);
                                }
                            }
                        } else {
                            ToastHelper.showShortToast(getString(2131887019));
                        }
                    } else {
                        ToastHelper.showShortToast(getString(2131887019));
                    }
                }
                // The next file is only started from inside the compression callback, so pictures
                // are inserted one at a time and keep the order of the array.
                insertPicFiles(files, index + 1);
            });
        } else {
            // A missing file is skipped, and the next one is started before the toast so one bad
            // entry does not stop the rest.
            insertPicFiles(files, index + 1);
            ToastHelper.showShortToast(getString(2131887153));
        }
    }

    //有改动时保存笔记，否则只保存笔记状态
    private void saveNoteIfChanged(boolean fromAuto) {
        // isSaved means nothing changed since the last save, so only scroll and selection are
        // stored.
        if (isSaved) {
            saveNoteState();
        } else {
            Note note = NoteDbUtils.getNoteById(getRealm(), noteId);
            if (note != null) {
                String picFilePath = joinImagePaths();
                Editable editable = editText.getText();
                // An empty note without audio is never written as content; at most its picture
                // paths are updated, and the selection is not stored because of the early return.
                if (TextUtils.isEmpty(editable) && !hasAudio) {
                    if (!TextUtils.isEmpty(picFilePath)) {
                        updatePicPath(note, picFilePath);
                    }
                    return;
                }
                String content = editable.toString();
                // An auto save writes even when nothing differs.
                if (fromAuto || isNoteChanged(content, note, picFilePath)) {
                    saveNoteContent(note, editable, content, picFilePath);
                } else {
                    saveNoteState();
                }
            } else {
                saveNoteState();
            }
        }
        // The cursor position is kept in preferences as well, so it survives even when the note
        // row is missing.
        PreferenceUtils.putInt2("sp_key_of_last_selection_start", editText.getSelectionStart());
    }

    //打开输入文本弹框
    private void showInputDialog() {
        // The cursor position is captured before the dialog opens, so the picture goes where the
        // cursor was even if focus moves.
        int start = editText.getSelectionStart();
        DialogUtils.showEditDialog(SpanPicWordDetailImmersiveActivity.this, isNightMode(),
                getString(2131888243), getString(2131887679),
                null, true,
                new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String text) {
                        if (TextUtils.isEmpty(text)) {
                            ToastHelper.showShortToast(getString(2131887732));
                            return;
                        }
                        // Text longer than 100 characters is refused before any picture is made
                        // from it.
                        if (text.length() > 100) {
                            ToastHelper.showShortToast(getString(2131887735));
                            return;
                        }
                        insertPicFromText(start, text);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }

    //保存笔记状态（滚动位置等）
    private void saveNoteState() {
        if (scrollView == null) {
            return;
        }
        Note note = NoteDbUtils.getNoteById(getRealm(), noteId);
        if (note == null) return;
        int lastScrollY = scrollView.getScrollY();
        int lastSelection = editText.getSelectionStart();
        Realm realm = null;
        try {
            realm = getRealm();
            // A transaction left open elsewhere is cancelled first, because Realm rejects a nested
            // beginTransaction.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            // A note already marked deleted is left as is, so its deletion time is not overwritten
            // on a later exit.
            if (!note.isDelete()) {
                note.setDelete(delete);
                if (delete) {
                    //记录删除时间
                    note.setTimeMills(System.currentTimeMillis());
                }
            }
            note.setLastSelection(lastSelection);
            note.setLastScrollY(lastScrollY);
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
        if (delete) {
            // 删除笔记也要重置最后修改时间
            VipSyncUtils.updateLastEditTime();
        }
    }

    //判断笔记有无改变
    private boolean isNoteChanged(String content, Note note, String picFilePath) {
        // Any pending flag forces a save, and an empty content always counts as changed.
        return hasAudio || dirChanged || !content.equals(note.getContent())
                || (picFilePath == null && !TextUtils.isEmpty(note.getPicFilePath()))
                || (picFilePath != null && !picFilePath.equals(note.getPicFilePath()))
                || content.length() == 0
                || colorCode != savedColorCode
                || autoSaveEnabled
                || alignChanged
                || isStyleChanged
                || isCreateTimePending
                || bgChanged;
    }

    //保存笔记（数据库操作）
    private void saveNote(boolean fromEnterSave) {
        Note note = NoteDbUtils.getNoteById(getRealm(), noteId);
        if (note == null) return;
        // 图片路径
        String picFilePath = joinImagePaths();
        // 保存文本内容
        Editable editable = editText.getText();
        if (editable == null) return;
        String content = editable.toString();
        // The content string is captured before the space is inserted, so this save writes the
        // text as it was; the padded text only reaches the database on a later save.
        if (hasInvalidFirstChar()) {
            ToastHelper.showShortToast(getString(2131886917));
            editable.insert(0, " ");
        }
        int lastSelection = editText.getSelectionStart();
        if (!isNoteChanged(content, note, picFilePath)) {
            if (!fromEnterSave) {
                ToastHelper.showShortToast(getString(2131886642));
            }
            return;
        }
        Realm realm = null;
        try {
            realm = getRealm();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            note.setContent(content);
            try {
                // Title, cover and preview are each derived in their own try block so one failure
                // does not abort the save; title and preview fall back to the raw content or
                // title.
                String stripped = NoteDbUtils.stripSpecialBlocks(content, true);
                note.setTitle(stripped);
            } catch (Exception ex) {
                ex.printStackTrace();
                note.setTitle(content);
            }
            try {
                String coverImg = AttachmentUtils.getCoverImagePath(content, imageBox);
                note.setFirstImgPath(coverImg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // The preview is built from the title, so it must be set after the title above.
                String previewContent = MarkdownUtils.numberOrderedList(note.getTitle());
                note.setPreviewContent(previewContent);
            } catch (Exception ex) {
                ex.printStackTrace();
                note.setPreviewContent(note.getTitle());
            }
            note.setLastSelection(lastSelection);
            if (dirChanged) {
                // A directory id of 0 is treated as the default directory 123.
                if (dirId == 0) {
                    dirId = 123L;
                }
                note.setDirId(dirId);
                // Notes in the default directory carry no password; otherwise the directory's
                // password is copied, falling back to the one held in preferences when the
                // directory row is not found.
                if (dirId == 123L) {
                    note.setPassword(null);
                } else {
                    NoteDir dir = NoteDbUtils.findDirById(getRealm(), dirId);
                    if (dir != null) {
                        note.setPassword(dir.getPassword());
                    } else {
                        note.setPassword(PreferenceUtils.getString2("sp_key_of_selected_dir_pwd"));
                    }
                }
            }
            // 更新时间
            String date = DateTimeUtils.getCurrentDate();
            note.setDate(date);
            String time = DateTimeUtils.getCurrentAmPmTime();
            note.setTime(time);
            note.setPicFilePath(picFilePath);
            note.setVoiceFilePath(audioPath);
            note.setVoiceDuration(voiceDuration);
            note.setTimeMills(System.currentTimeMillis());
            note.setCustomColor(customColor);
            note.setBgFilePath(bgFilePath);
            note.setColorCode(colorCode);
            if (isCreateTimePending) {
                // A pending create time of 0 means none was chosen, so the save time is used.
                long createTimeMillis = this.createTimeMills == 0 ? System.currentTimeMillis() : this.createTimeMills;
                note.setCreateTimeMills(createTimeMillis);
            }
            try {
                String firstLetter = PinyinUtils2.getFirstLetter(NoteDbUtils.stripMarkdownPrefix(content));
                note.setFirstLetter(firstLetter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            realm.commitTransaction();
            // The list widget and note list are refreshed only for notes opened from them, and not
            // on the quiet save triggered by Enter.
            if (fromWidget || fromNoteList) {
                if (!fromEnterSave) {
                    NoteWidgetHelper.updateListWidget(appWidgetId);
                    EventBus.getDefault().post(new UpdateNoteListEvent());
                }
            }
            // These flags are reset only after a successful commit, so a failed save keeps the
            // note marked as changed.
            savedColorCode = colorCode;
            alignChanged = false;
            // hasAudio forces isNoteChanged to true, so it is cleared here to stop every later
            // save from rewriting the note.
            hasAudio = false;
            editText.saveNoteStyles();
            isSaved = true;
            isCreateTimePending = false;
            if (!fromEnterSave) {
                ToastHelper.showShortToast(getString(2131887863));
            }
            VipSyncUtils.updateLastEditTime();
        } catch (Exception e) {
            e.printStackTrace();
            String exStr = e.toString();
            // IllegalArgumentException is detected by its class name in the text and gets its own
            // message; other errors show the exception message.
            if (exStr.contains("IllegalArgumentException")) {
                ToastHelper.showShortToast(getString(2131886918));
            } else {
                ToastHelper.showShortToast(getString(2131887861) + e.getMessage());
            }
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
    }

    //判断笔记第一个字符有无非法字符
    private boolean hasInvalidFirstChar() {
        boolean hasInvalidFirstChar = false;
        CharSequence text = editText.getText();
        if (text != null && text.length() > 0) {
            char firstChar = text.charAt(0);
            // Only the first character is checked; when it falls outside these ranges a leading
            // space is inserted into the editor, but the content string was read before the
            // insert, so the save stores the unpadded text.
            if (firstChar != 0x00 && firstChar != '\t' && firstChar != '\n' && firstChar != '\r'
                    && !(firstChar >= 0x20 && firstChar <= 0xD7FF)
                    && !(firstChar >= 0xE000 && firstChar <= 0xFFFD)
                    && !(firstChar >= 0x10000 && firstChar <= 0x10FFFF)) {
                hasInvalidFirstChar = true;
            }
        }
        return hasInvalidFirstChar;
    }

    private void requestJudgeEditNew() {
        requestManageFilePermission(() -> judgeEditListener(hasCustomBg(), new JudgeEditNewCallback(this)));
    }

    //判断是否有自定义背景
    //夜间模式/白天模式
    final boolean hasCustomBg() {
        boolean isNightMode = isNightMode();

        boolean isEnableEditBg = PreferenceUtils.getBoolean2(
                isNightMode ? "sp_key_of_is_enable_edit_bg_night" : "sp_key_of_is_enable_edit_bg", false);
        String picPath = PreferenceUtils.getString2(
                isNightMode ? "sp_key_of_note_edit_pic_path_night" : "sp_key_of_note_edit_pic_path");
        // A background file stored on the note counts as a custom background regardless of the day
        // or night preference.
        boolean hasCustomBg = (isEnableEditBg && !TextUtils.isEmpty(picPath)) || bgFilePath != null;
        return hasCustomBg;
    }

    private void showExportFileDialog() {
        requestManageFilePermission(() -> {
            String content = editText.getText().toString();
            String fileName = EditTextHelper.generateFileName(content, false);
            DialogUtils.showPlainEditDialog(SpanPicWordDetailImmersiveActivity.this, isNightMode(),
                    "\u6587\u4ef6\u540d(\u4e0d\u7528\u5e26.txt)",
                    fileName, true, new ExportFileNameListener(this, content), null);
        });
    }

    private boolean isLandscape() {
        Configuration configuration = getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void requestJudgeEditBack() {
        requestManageFilePermission(() -> judgeEditListener(hasCustomBg(), new JudgeEditBackCallback(this)));
    }

    private boolean isToolbarVisible() {
        return findViewById(R.id.ll_toolbar).getVisibility() == View.VISIBLE;
    }

    private void shareNoteWithImages() {
        requestManageFilePermission(() -> {
            // With the image box shown, its images are shared together with the files embedded in
            // the text; otherwise only the embedded files are used, and sharing is refused when
            // there are none.
            if (findViewById(R.id.fl_image_box).getVisibility() == View.VISIBLE) {
                if (imageBox.getAllImages().size() > 0) {
                    String content = editText.getText().toString();
                    // Ordered list labels are replaced in the shared text rather than in the note
                    // itself.
                    String newContent = EditTextHelper.replaceOrderedListLabels(content, false);
                    List<String> allImages = imageBox.getAllImages();
                    List<String> realFilePaths = editText.getRealFilePaths();
                    List<File> files = new ArrayList<>();
                    for (String s : allImages) {
                        files.add(new File(s));
                    }
                    for (String s : realFilePaths) {
                        files.add(new File(s));
                    }
                    try {
                        ShareUtils.shareFiles(this, newContent, files);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String content = editText.getText().toString();
                    String newContent = EditTextHelper.replaceOrderedListLabels(content, false);
                    List<File> files = new ArrayList<>();
                    List<String> realFilePaths = editText.getRealFilePaths();
                    for (String realFilePath : realFilePaths) {
                        files.add(new File(realFilePath));
                    }
                    if (files.size() == 0) {
                        ToastHelper.showShortToast(getString(2131888596));
                        return;
                    }
                    try {
                        ShareUtils.shareFiles(this, newContent, files);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                String content = editText.getText().toString();
                String newContent = EditTextHelper.replaceOrderedListLabels(content, false);
                List<File> files = new ArrayList<>();
                List<String> realFilePaths = editText.getRealFilePaths();
                for (String realFilePath : realFilePaths) {
                    files.add(new File(realFilePath));
                }
                if (files.size() == 0) {
                    ToastHelper.showShortToast(getString(2131888596));
                    return;
                }
                try {
                    ShareUtils.shareFiles(this, newContent, files);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void exportNote() {
        requestManageFilePermission(() -> {
            try {
                pickImage();
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(2131888598));
            }
        });
    }

    private void requestJudgeEditLeave() {
        requestManageFilePermission(() -> judgeEditListener(hasCustomBg(), new JudgeEditLeaveCallback(this)));
    }

    private void removeNoteFromList() {
        // When the widget for this id already exists only a message is shown; otherwise the
        // launcher is asked to pin a new list widget for this note.
        if (appWidgetId != -1 && NoteWidgetHelper.hasListWidget(appWidgetId)) {
            ToastHelper.showShortToast(getString(2131886931));
        } else {
            NoteWidgetHelper.requestPinListWidget(noteId);
        }
    }

}
