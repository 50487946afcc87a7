package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import autodispose2.AutoDispose;
import autodispose2.ObservableSubscribeProxy;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import com.qmuiteam.qmui.util.QMUIColorHelper;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.DateFormatUtils;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.AlarmHelper;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.AudioRecorder;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.mind.MindMapInsertActivity;
import me.zhouzhuo810.zznote.view.act.other.RandomNameActivity;
import me.zhouzhuo810.zznote.view.act.table.TableInsertActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseColorRvAdapter;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

/**
 * 图文便签编辑（沉浸式）
 */
public class SpanPicWordAddImmersiveActivity extends BaseActivity {

    private long noteId;
    private int appWidgetId;
    private String audioPath;
    private ImageView playImage;
    private ImageView closeImage;
    private AppCompatSeekBar audioSeekBar;
    private TextView currentTimeView;
    ZzImageBox imageBox;
    private TextView countView;
    private int voiceDuration;

    FixSelectionEditTextPlus contentEditText;
    private TextView addNoteHintView;
    private ImageView actionButton;
    private ImageView attachButton;
    private long dirId;
    String bgFilePath;
    boolean isEditing = false;
    private boolean deleted = false;
    private boolean isContentChanged = false;
    int colorIndex2 = 0;
    private int colorCode = 0;
    private int customColor;
    private boolean fromExternalIntent;
    private Disposable autoSaveDisposable;
    AudioRecorder audioPlayer;
    private long tempNoteId = 0L;
    private PermissionHelper activityResultManager;
    private boolean hasChanged;
    private String lastText;
    TextView infoText;
    private int pendingCount = 0;
    View colorBar;

    private void bindNote(Note note) {
        noteId = note.getId();
        appWidgetId = note.getAppWidgetId();
        audioPath = note.getVoiceFilePath();
        voiceDuration = note.getVoiceDuration();
        bgFilePath = note.getBgFilePath();

        contentEditText.setNoteId(note.getId());

        // A note with a voice file hides the attach and action buttons, so only one recording is
        // kept per note.
        if (audioPath != null) {
            findViewById(R.id.ll_audio).setVisibility(View.VISIBLE);
            findViewById(R.id.play_image).setVisibility(View.VISIBLE);
            findViewById(R.id.fl_seek_bar).setVisibility(View.VISIBLE);
            attachButton.setVisibility(View.GONE);
            closeImage.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);

            // Duration is in seconds: 125 becomes "02:05"; the seek bar max uses the same unit.
            int minutes = voiceDuration / 60;
            int seconds = voiceDuration % 60;
            currentTimeView.setText(String.format("%02d:%02d", minutes, seconds));

            audioSeekBar.setMax(voiceDuration);
            audioSeekBar.setEnabled(true);
        } else {
            findViewById(R.id.ll_audio).setVisibility(View.GONE);
            findViewById(R.id.play_image).setVisibility(View.GONE);
            findViewById(R.id.fl_seek_bar).setVisibility(View.GONE);
            attachButton.setVisibility(View.VISIBLE);
            closeImage.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
            audioSeekBar.setEnabled(false);
        }

        customColor = note.getCustomColor();
        colorCode = note.getColorCode();
        // Preference 0 shows the last-modified time, any other value the creation time.
        if (PrefsUtils.getInt("sp_key_of_time_type_edit", 0) == 0) {
            addNoteHintView.setText(DateFormatUtils.formatTime(note.getTimeMills()));
        } else {
            addNoteHintView.setText(DateFormatUtils.formatTime(note.getCreateTimeMills()));
        }

        final String content = note.getContent();
        int fontSize = PrefsUtils.getInt("sp_key_of_note_font_size", 18);
        UiUtils.setFontSize(fontSize, contentEditText);

        String picPath = note.getPicFilePath();
        if (!TextUtils.isEmpty(picPath)) {
            // A '#'-joined list is split into one box entry per path; joinPicPaths builds the same
            // format, so a path containing '#' would not survive the round trip.
            if (picPath.contains("#")) {
                String[] paths = picPath.split("#");
                for (String path : paths) {
                    imageBox.addImage(path);
                }
            } else {
                imageBox.addImage(picPath);
            }
        }

        // Posted so the text is set after the view is attached and laid out; the formatting passes
        // below depend on the plain text already being in place.
        contentEditText.post(new Runnable() {
            @Override
            public void run() {
                contentEditText.setText(content);
                try {
                    contentEditText.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                contentEditText.loadFormattedText(content);
                contentEditText.applyMarkupTags(contentEditText.getText().toString());
                contentEditText.restoreStyles();
                // Without this, the first undo would revert the loaded note to the empty editor.
                contentEditText.clearUndoStacks();
                try {
                    // Re-setting the text after markup, styles and undo clearing re-applies the
                    // resulting spans; clearing undo first keeps loading the note from becoming an
                    // undoable step.
                    contentEditText.setText(contentEditText.getText());
                    contentEditText.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The count is the length of the final text including span placeholders, e.g.
                // "(42字)" for 42 chars.
                countView.setText("(" + contentEditText.getText().length() + "字)");
            }
        });
    }

    private void showInsertMenu() {
        showListDialog(getString(R.string.insert_image), ResourceUtils.getStringArray(R.array.img_source), new ImageSourceMenuListener(this));
    }

    /**
     * 根据文字生成二维码图片并插入到指定位置
     */
    private void insertPicAt(final int position, final String picName) {
        showDialog();
        final SpanPicWordAddImmersiveActivity activity = this;
        ((ObservableSubscribeProxy) Observable.just(picName).map(qrText -> createQrBitmap(qrText)).compose(AsyncUtils.applySchedulers())
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this))))
            .subscribe((Consumer<Bitmap>) bitmap -> {
                // A null bitmap only closes the progress dialog; nothing is inserted and no toast
                // is shown.
                if (bitmap != null) {
                    final String path = ShareImageUtils.saveBitmapToFile(activity, bitmap, null);
                    if (path != null) {
                        // Resetting isEditing after a programmatic insert appears throughout this
                        // class wherever content changes without typing.
                        isEditing = false;
                        contentEditText.insertPhotoAt(position, path, bitmap);
                    } else {
                        ToastHelper.show(getString(R.string.save_failed));
                    }
                }
                closeDialog();
            }, (Consumer<Throwable>) throwable -> {
                closeDialog();
            });
    }

    private void openMindMapInsert() {
        final SpanPicWordAddImmersiveActivity activity = this;
        // Request code 128 marks mind-map results and 120 table results; both pass tempNoteId so
        // the inserted content links to this note.
        requestManageFilePermission(() -> activity.startActivityForResult(new android.content.Intent(activity, MindMapInsertActivity.class).putExtra("noteId", tempNoteId), 128));
    }

    /**
     * Joins images as "a#b#c" with the trailing '#' removed; returns null when the box is absent
     * or empty, never "".
     */
    private String joinPicPaths() {
        if (imageBox == null) return null;
        List<String> list = imageBox.getAllImages();
        if (!CollectionUtils.isEmpty(list)) {
            StringBuilder builder = new StringBuilder();
            boolean hasReplace = false;
            for (String pic : list) {
                builder.append(pic).append("#");
                hasReplace = true;
            }
            if (hasReplace) {
                // Removes only the final separator, so a single image gives "a" with no '#'.
                builder.deleteCharAt(builder.length() - 1);
            }
            return builder.toString();
        }
        return null;
    }

    private void exportAsPic() {
        requestManageFilePermission(() -> {
            try {
                showTextInputDialog();
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.show(getString(R.string.export_fail));
            }
        });
    }

    private void openTableInsert() {
        final SpanPicWordAddImmersiveActivity activity = this;
        requestManageFilePermission(() -> activity.startActivityForResult(new android.content.Intent(activity, TableInsertActivity.class).putExtra("noteId", tempNoteId), 120));
    }

    /**
     * The "last" and "next" result actions tell the caller which neighbouring note to open; the
     * empty animations keep the switch from flashing.
     */
    private void finishToPrevious() {
        setResult(RESULT_OK, new android.content.Intent("last"));
        finish();
        overridePendingTransition(R.anim.no, R.anim.no);
    }

    private void selectTemplate() {
        try {
            KeyboardUtils2.hideSoftInputForView(contentEditText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NoteDirUtils.showChooseDirDialog(this, (id, name, path) -> {
            dirId = id;
            isEditing = false;
        });
    }

    private void finishToNext() {
        setResult(RESULT_OK, new android.content.Intent("next"));
        finish();
        overridePendingTransition(R.anim.no, R.anim.no);
    }

    private void undo() {
        contentEditText.undo();
    }

    private void openRandomName() {
        showDialog();
        final SpanPicWordAddImmersiveActivity activity = this;
        checkVip((cancelListener, proListener, chooseTemplateListener, changeDirListener, setPwdListener, autoArrangementChangedListener, alarmListener, shortcutOrWidgetListener, dataListener, themeChangeListener, randomNameListener, mindMapListener) -> {
            closeDialog();
            activity.startActivity(new android.content.Intent(activity, RandomNameActivity.class));
        });
    }

    private void redo() {
        contentEditText.redo();
    }

    private void handleProcessText(Intent intent) {
        fromExternalIntent = true;
        // EXTRA_PROCESS_TEXT exists from API 23 only; on older devices the intent is still flagged
        // as external but its text is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (text != null) {
                contentEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        contentEditText.setText(text);
                        contentEditText.setSelection(contentEditText.getText().length());
                    }
                });
            }
        }
    }

    private void copySelectedText() {
        // The selection is kept in lastText so it is still available after the copy call.
        lastText = contentEditText.getSelectionText();
        if (TextUtils.isEmpty(lastText)) {
            ToastHelper.show(getString(R.string.msg_not_select_copy_text));
            return;
        }
        AlarmHelper.copyText(this, contentEditText, lastText);
    }

    /**
     * Text, if any, replaces the content first and an attached stream is then inserted after it,
     * in the same posted run so the cursor is already at the end.
     */
    private void handleSharedText(Intent intent) {
        fromExternalIntent = true;
        final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            contentEditText.post(new Runnable() {
                @Override
                public void run() {
                    contentEditText.setText(text);
                    contentEditText.setSelection(contentEditText.getText().length());
                    final Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (imageUri != null) {
                        isEditing = false;
                        String path = NoteFileUtils.getPathFromUri(getContext(), imageUri, true);
                        contentEditText.insertPhoto(path, imageUri);
                    }
                }
            });
        } else {
            contentEditText.post(new Runnable() {
                @Override
                public void run() {
                    final Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (imageUri != null) {
                        isEditing = false;
                        String path = NoteFileUtils.getPathFromUri(getContext(), imageUri, true);
                        contentEditText.insertPhoto(path, imageUri);
                    }
                }
            });
        }
    }

    private void stopVoice() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
            closeImage.setImageResource(R.drawable.ic_speaker_2);
            ToastHelper.show(getString(R.string.voice_play_end));
        }
    }

    /**
     * Each stream is routed by MIME type: audio loads as the voice file, image is inserted, a null
     * type is treated as an image and other types are skipped.
     */
    private void handleSharedStreams(Intent intent) {
        fromExternalIntent = true;
        final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            contentEditText.post(new Runnable() {
                @Override
                public void run() {
                    contentEditText.setText(text);
                    contentEditText.setSelection(contentEditText.getText().length());
                    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (imageUris != null) {
                        for (Uri imageUri : imageUris) {
                            if (imageUri != null) {
                                isEditing = false;
                                String type = getContentResolver().getType(imageUri);
                                if (type == null) {
                                    contentEditText.insertPhoto(NoteFileUtils.getPathFromUri(getContext(), imageUri, true), imageUri);
                                } else {
                                    if (type.toLowerCase().contains("audio")) {
                                        String path = NoteFileUtils.getPathFromUri(getContext(), imageUri, true);
                                        // The mp3 flag comes only from the MIME type string, so
                                        // any other audio type is loaded as non-mp3.
                                        boolean isMp3 = type.toLowerCase().contains("mp3");
                                        loadVoiceFile(path == null ? null : new File(path), imageUri, isMp3);
                                    } else if (type.contains("image")) {
                                        contentEditText.insertPhoto(NoteFileUtils.getPathFromUri(getContext(), imageUri, true), imageUri);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        } else {
            contentEditText.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (imageUris != null) {
                        for (Uri imageUri : imageUris) {
                            if (imageUri != null) {
                                isEditing = false;
                                String type = getContentResolver().getType(imageUri);
                                if (type == null) {
                                    contentEditText.insertPhoto(NoteFileUtils.getPathFromUri(getContext(), imageUri, true), imageUri);
                                } else {
                                    if (type.toLowerCase().contains("audio")) {
                                        String path = NoteFileUtils.getPathFromUri(getContext(), imageUri, true);
                                        boolean isMp3 = type.toLowerCase().contains("mp3");
                                        loadVoiceFile(path == null ? null : new File(path), imageUri, isMp3);
                                    } else if (type.contains("image")) {
                                        contentEditText.insertPhoto(NoteFileUtils.getPathFromUri(getContext(), imageUri, true), imageUri);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    private void pickSignColor(int selectedColor, final ChooseColorRvAdapter adapter) {
        applyImmersiveMode();
        ColorPickerUtils.showColorPicker(this, null, "sp_key_of_note_sign_color", selectedColor, NoteDbUtils.getHistoryColors(3), new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                NoteDbUtils.saveHistoryColor(color, 3);
                customColor = color;
                // Blends 10% of the chosen colour into white for the bar background, while the
                // text gets the full colour.
                int alphaColor = QMUIColorHelper.computeColor(Color.WHITE, color, 0.1f);
                int colorWithOpacity = getBackgroundColor(alphaColor);
                colorBar.setBackgroundColor(colorWithOpacity);
                contentEditText.setTextColor(color);
                if (adapter != null) {
                    adapter.setSelectedColor(color);
                }
            }
        });
    }

    private void handleSharedFile(Intent intent) {
        fromExternalIntent = true;
        final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            contentEditText.post(new Runnable() {
                @Override
                public void run() {
                    contentEditText.setText(text);
                    contentEditText.setSelection(contentEditText.getText().length());
                    final Uri attItem = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (attItem != null) {
                        isEditing = false;
                        final String path = NoteFileUtils.getPathFromUri(getContext(), attItem, true);
                        if (path != null) {
                            // A .txt attachment replaces the whole content, including any shared
                            // text set just before; the temp directory is cleared only after a
                            // successful read.
                            if (path.toLowerCase().endsWith(".txt")) {
                                File file = new File(path);
                                if (file.exists()) {
                                    String textContent = NoteFileUtils.readFileText(file);
                                    if (textContent != null) {
                                        contentEditText.setText(textContent);
                                        NoteFileUtils.deleteFile(NoteFileUtils.getTempDir().getAbsolutePath());
                                    }
                                }
                            } else {
                                contentEditText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        isEditing = false;
                                        // Only the .mp3 and .wav extensions count as audio; every
                                        // other non-txt path is inserted as a photo.
                                        if (path.toLowerCase().endsWith(".mp3") || path.toLowerCase().endsWith(".wav")) {
                                            boolean isMp3 = path.toLowerCase().endsWith("mp3");
                                            loadVoiceFile(new File(path), attItem, isMp3);
                                        } else {
                                            contentEditText.insertPhoto(NoteFileUtils.getPathFromUri(getContext(), attItem, true), attItem);
                                        }
                                    }
                                });
                            }
                        } else {
                            ToastHelper.show(getString(R.string.msg_obtain_path_failed));
                        }
                    }
                }
            });
        } else {
            // Without shared text the .txt read runs immediately rather than posted, so it may
            // happen before the editor is laid out.
            final Uri attItem = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (attItem != null) {
                final String path = NoteFileUtils.getPathFromUri(getContext(), attItem, true);
                if (path != null) {
                    if (path.toLowerCase().endsWith(".txt")) {
                        File file = new File(path);
                        if (file.exists()) {
                            String textContent = NoteFileUtils.readFileText(file);
                            if (textContent != null) {
                                contentEditText.setText(textContent);
                                NoteFileUtils.deleteFile(NoteFileUtils.getTempDir().getAbsolutePath());
                            }
                        }
                    } else {
                        contentEditText.post(new Runnable() {
                            @Override
                            public void run() {
                                isEditing = false;
                                if (path.toLowerCase().endsWith(".mp3") || path.toLowerCase().endsWith(".wav")) {
                                    boolean isMp3 = path.toLowerCase().endsWith("mp3");
                                    loadVoiceFile(new File(path), attItem, isMp3);
                                } else {
                                    contentEditText.insertPhoto(NoteFileUtils.getPathFromUri(getContext(), attItem, true), attItem);
                                }
                            }
                        });
                    }
                } else {
                    ToastHelper.show(getString(R.string.msg_obtain_path_failed));
                }
            }
        }
    }

    private void applyFontColor(final boolean isBgColor, boolean isHolder) {
        // Start and end are captured now because the picker below is asynchronous and the
        // selection may move before a colour is chosen.
        final int start = contentEditText.getSelectionStart();
        final int end = contentEditText.getSelectionEnd();
        // With no selection the edit applies to the span under the cursor; a false return means
        // there is no such span, so a hint is shown and nothing is marked changed.
        if (start == end) {
            if (isBgColor) {
                if (contentEditText.changeBgColorAtCursor()) {
                    isContentChanged = true;
                    isEditing = false;
                } else {
                    ToastHelper.show("请选择要修改背景色的文字");
                }
            } else {
                if (contentEditText.changeTextColorAtCursor()) {
                    isContentChanged = true;
                    isEditing = false;
                } else {
                    ToastHelper.show("请选择要修改颜色的文字");
                }
            }
            return;
        }
        final int sourceColor = PrefsUtils.getInt(
                isBgColor ? "sp_key_of_note_font_bg_color" : "sp_key_of_note_font_color",
                isBgColor ? Color.parseColor("#80d76c00") : Color.RED);
        boolean tempJustModify = PrefsUtils.getBoolean(isBgColor ? "sp_key_of_tool_bg_just_last_color" : "sp_key_of_tool_text_just_last_color",
                false);
        // 设置项与本次操作二者恰有其一要求时直接套用上次颜色，否则弹出取色器
        if ((tempJustModify && !isHolder) || (!tempJustModify && isHolder)) {
            try {
                if (isBgColor) {
                    contentEditText.setBgColorSpan(start, end, sourceColor, 0L, true);
                } else {
                    contentEditText.setTextColorSpan(start, end, sourceColor, 0L, true);
                }
            } catch (Exception ignored) {
            }
            isContentChanged = true;
            isEditing = false;
        } else {
            applyImmersiveMode();
            ColorPickerUtils.showColorPicker(this, null, isBgColor ? "sp_key_of_note_font_bg_color" : "sp_key_of_note_font_color", isBgColor ? Color.parseColor("#80d76c00") : Color.RED,
                    NoteDbUtils.getHistoryColors(isBgColor ? 1 : 0), new ColorPickerUtils.OnColorResultListener() {
                        @Override
                        public void onResult(int color) {
                            // Group 1 holds background history, 0 text colour history and 3 sign
                            // colour history; each picker reads and writes its own group.
                            NoteDbUtils.saveHistoryColor(color, isBgColor ? 1 : 0);
                            try {
                                if (isBgColor) {
                                    contentEditText.setBgColorSpan(start, end, color, 0L, true);
                                } else {
                                    contentEditText.setTextColorSpan(start, end, color, 0L, true);
                                }
                                isContentChanged = true;
                                isEditing = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

}
