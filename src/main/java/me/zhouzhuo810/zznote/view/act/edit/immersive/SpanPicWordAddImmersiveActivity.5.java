package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.RecyclerView;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.andserver.util.IOUtils;
import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import com.zxy.tiny.core.m_2;
import compress.BitmapCallback;
import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.AttachmentUtils;
import me.zhouzhuo810.zznote.utils.AudioRecorder;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.LocationFetcher;
import me.zhouzhuo810.zznote.utils.MarkdownUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PinyinUtils2;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.StatusBarUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.FlexibleDividerDecoration;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.view.adapter.VerticalDividerItemDecoration;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;

import org.greenrobot.eventbus.EventBus;

import panel.SpanPicHelper;

import audio.AudioRecordPlayer;

public class SpanPicWordAddImmersiveActivity extends BaseActivity {

    private long dirId;
    private int colorCode = 0;
    private int appWidgetId;
    FixSelectionEditTextPlus contentEditText;
    private long noteId;
    private AudioRecordPlayer editorState;
    private boolean deleted = false;
    private boolean isContentChanged = false;
    LocationFetcher audioRecorder;
    private RecyclerView fastWordsRecyclerView;
    private FunctionToolAdapter functionToolAdapter;
    private RecyclerView functionToolRecyclerView;
    private boolean isRecording;
    private long tempNoteId = 0;
    private int voiceDuration;
    private AppCompatSeekBar audioSeekBar;
    private String audioPath;
    private long timeMillis;
    private int customColor;
    private TextView currentTimeView;
    private boolean isCreateTimeSet = false;
    ZzImageBox imageBox;
    String bgFilePath;
    private ImageView attachButton;
    private ImageView playImage;
    boolean isEditing = false;
    int colorIndex2 = 0;
    int cameraMode = 0;
    int cropIndex = 0;
    private boolean contentModified = false;

    /**
     * Both tool lists share one adapter and the same row count, read from the tool-bar-lines
     * setting (default 2), and scroll horizontally.
     */
    private void initRecyclerViews2() {
        functionToolRecyclerView = findViewById(R.id.rvFunctionTool);
        fastWordsRecyclerView = findViewById(R.id.rvFastWords);

        int spanCount = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2);

        functionToolRecyclerView.setLayoutManager(new FixGridLayoutManager(this, spanCount, RecyclerView.HORIZONTAL, false));

        fastWordsRecyclerView.setLayoutManager(new FixGridLayoutManager(this, spanCount, RecyclerView.HORIZONTAL, false));


        functionToolRecyclerView.addItemDecoration(new VerticalDividerItemDecoration.Builder(this)
                .setMarginProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int getDividerSize(int position, RecyclerView parent) {
                        return FontThemeUtils.getEditBgColor(bgFilePath);
                    }
                })
                .build());

        fastWordsRecyclerView.addItemDecoration(new VerticalDividerItemDecoration.Builder(this)
                .setMarginProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int getDividerSize(int position, RecyclerView parent) {
                        return FontThemeUtils.getEditBgColor(bgFilePath);
                    }
                })
                .build());
        functionToolAdapter = new FunctionToolAdapter(this, null);
        functionToolRecyclerView.setAdapter(functionToolAdapter);
        fastWordsRecyclerView.setAdapter(functionToolAdapter);

        final View topBar = findViewById(R.id.topBar);
        final View bottomBar = findViewById(R.id.bottomBar);
        final int statusBarHeight = StatusBarUtils.getStatusBarHeight(this);
        // This is posted so the bars and panel have been measured before their heights are read.
        // The panel bounds run from below the top bar, bottom bar and status bar to the real
        // screen height minus the panel height.
        fastWordsRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                int contentTop = topBar.getMeasuredHeight() + bottomBar.getMeasuredHeight() + statusBarHeight;
                int panelHeight = fastWordsRecyclerView.getMeasuredHeight();
                int realScreenHeight = MediaUtils.getRealScreenHeight(SpanPicWordAddImmersiveActivity.this);
                int contentBottom = realScreenHeight - panelHeight;
                try {
                    SpanPicHelper.getInstance(SpanPicWordAddImmersiveActivity.this).setPanelBounds(contentTop, contentBottom);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        functionToolAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                runFunctionItem(pos);
            }
        });
        functionToolAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int pos) {
                // A long press runs executeFunction, while a tap runs runFunctionItem.
                executeFunction(pos);
                return true;
            }
        });
    }

    /**
     * Saves the editor state as a note. With noteId 0 a new row is inserted under tempNoteId,
     * otherwise the stored note is updated in place. When silent is true, only the success and "no
     * change" toasts are suppressed; failure toasts still show.
     */
    private void saveNote(boolean silent) {
        Note note;
        // noteId 0 means nothing has been stored yet for this editor, so this branch inserts.
        if (noteId == 0) {
            Editable editableText = contentEditText.getText();
            if (editableText != null) {
                if (isFirstCharValid()) {
                    ToastHelper.showShortToast(getString(R.string.please_input_title_when_body_starts_with));
                    // The space is inserted before the text is read below, so the stored content
                    // includes it.
                    editableText.insert(0, " ");
                }
                String content = editableText.toString();
                String imgPath = joinPicPaths();
                // An empty body with no pictures is not stored at all, and noteId stays 0.
                if (content.isEmpty() && TextUtils.isEmpty(imgPath)) {
                    return;
                }
                int selection = contentEditText.getSelectionStart();
                note = new Note();
                note.setId(tempNoteId);
                // noteId is set before the insert so later saves take the update branch. The catch
                // below resets it to 0 so a failed insert is tried again next time.
                noteId = tempNoteId;
                if (dirId != 0L) {
                    note.setDirId(dirId);
                } else {
                    // A dirId of 0 is stored as directory 123.
                    note.setDirId(123);
                }

                note.setContent(content);
                note.setPicFilePath(imgPath);
                try {
                    note.setTitle(NoteDbUtils.stripSpecialBlocks(content, true));
                } catch (Exception e) {
                    e.printStackTrace();
                    note.setTitle(content);
                }
                try {
                    note.setFirstImgPath(AttachmentUtils.getCoverImagePath(content, imageBox));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String numTitle = MarkdownUtils.numberOrderedList(note.getTitle());
                    note.setPreviewContent(numTitle);
                } catch (Exception e) {
                    e.printStackTrace();
                    note.setPreviewContent(note.getTitle());
                }
                // Only directory 123 gets no password. Any other directory takes the password
                // stored on that directory, or the saved selected-directory password when no such
                // directory is found.
                if (dirId == 123) {
                    note.setPassword(null);
                } else {
                    NoteDir dir = NoteDbUtils.findDirById(getRealm(), dirId);
                    if (dir != null) {
                        note.setPassword(dir.getPassword());
                    } else {
                        String selectPwd = PreferenceUtils.getString2("sp_key_of_selected_dir_pwd");
                        note.setPassword(selectPwd);
                    }
                }
                note.setDate(DateTimeUtils.getCurrentDate());
                note.setTime(DateTimeUtils.getCurrentAmPmTime());
                // While isRecording is true the widget id on the note is left unchanged.
                if (!isRecording) {
                    note.setAppWidgetId(appWidgetId);
                }
                note.setLastSelection(selection);
                note.setVoiceFilePath(audioPath);
                note.setVoiceDuration(voiceDuration);
                // A timeMillis of 0 means no time was chosen, so the current time is used. Both
                // the modified and created times use the same rule.
                note.setTimeMills(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
                note.setCustomColor(customColor);
                note.setBgFilePath(bgFilePath);
                note.setColorCode(colorCode);
                note.setCreateTimeMills(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
                try {
                    note.setFirstLetter(PinyinUtils2.getFirstLetter(NoteDbUtils.stripMarkdownPrefix(content)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                note.setDelete(deleted);
                try {
                    NoteDbUtils.insertNote(getRealm(), note);
                    // An appWidgetId of -1 means no widget is bound, so no widget refresh and no
                    // list event are sent.
                    if (appWidgetId != -1) {
                        if (!isRecording) {
                            NoteWidgetHelper.updateListWidget(appWidgetId);
                        } else {
                            NoteWidgetHelper.updateDirWidget(appWidgetId);
                        }
                        EventBus.getDefault().post(new UpdateNoteListEvent());
                    }
                    contentModified = false;
                    if (!silent) {
                        ToastHelper.showShortToast(getString(R.string.common_save_success));
                    }
                } catch (Throwable e) {
                    noteId = 0L;
                    e.printStackTrace();
                    // The exception is matched by its string form, so any throwable whose text
                    // contains IllegalArgumentException gets the id-not-found message.
                    if (e.toString().contains("IllegalArgumentException")) {
                        ToastHelper.showShortToast(getString(R.string.can_not_find_id));
                    } else {
                        ToastHelper.showShortToast(getString(R.string.common_save_failed) + e.getMessage());
                    }
                }
            }
        } else {
            // If the stored note no longer exists, nothing is saved and no toast is shown.
            Note oldNote = NoteDbUtils.getNoteById(getRealm(), noteId);
            if (oldNote != null) {
                String imgPath = joinPicPaths();
                Editable editableText = contentEditText.getText();
                if (editableText != null) {
                    String content = editableText.toString();
                    // Here content was read before the space is inserted, so the stored text does
                    // not contain the space.
                    if (isFirstCharValid()) {
                        ToastHelper.showShortToast(getString(R.string.please_input_title_when_body_starts_with));
                        editableText.insert(0, " ");
                    }

                    // The write and its toasts happen only when hasUnsavedChanges reports a
                    // difference from the stored note.
                    if (hasUnsavedChanges(content, oldNote, imgPath)) {
                        int selection = contentEditText.getSelectionStart();
                        try {
                            Realm realm = getRealm();
                            // An open transaction is cancelled first because beginTransaction
                            // cannot be called while one is already open on the same Realm.
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            realm.beginTransaction();
                            oldNote.setContent(content);
                            try {
                                oldNote.setTitle(NoteDbUtils.stripSpecialBlocks(content, true));
                            } catch (Exception e) {
                                e.printStackTrace();
                                oldNote.setTitle(content);
                            }
                            try {
                                oldNote.setFirstImgPath(AttachmentUtils.getCoverImagePath(content, imageBox));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                String numTitle = MarkdownUtils.numberOrderedList(oldNote.getTitle());
                                oldNote.setPreviewContent(numTitle);
                            } catch (Exception e) {
                                e.printStackTrace();
                                oldNote.setPreviewContent(oldNote.getTitle());
                            }
                            oldNote.setLastSelection(selection);
                            oldNote.setDate(DateTimeUtils.getCurrentDate());
                            oldNote.setTime(DateTimeUtils.getCurrentAmPmTime());
                            oldNote.setPicFilePath(imgPath);
                            if (!isRecording) {
                                oldNote.setAppWidgetId(appWidgetId);
                            }
                            // The deleted flag can only go from false to true here. A note that is
                            // already deleted stays deleted.
                            if (!oldNote.isDelete()) {
                                oldNote.setDelete(deleted);
                            }
                            oldNote.setVoiceFilePath(audioPath);
                            oldNote.setVoiceDuration(voiceDuration);
                            oldNote.setTimeMills(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
                            oldNote.setCustomColor(customColor);
                            oldNote.setBgFilePath(bgFilePath);
                            oldNote.setColorCode(colorCode);
                            // The creation time is rewritten only when isCreateTimeSet is true.
                            // Otherwise the original creation time is kept.
                            if (isCreateTimeSet) {
                                oldNote.setCreateTimeMills(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
                            }
                            try {
                                oldNote.setFirstLetter(PinyinUtils2.getFirstLetter(NoteDbUtils.stripMarkdownPrefix(content)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            realm.commitTransaction();
                            if (appWidgetId != -1) {
                                if (!isRecording) {
                                    NoteWidgetHelper.updateListWidget(appWidgetId);
                                } else {
                                    NoteWidgetHelper.updateDirWidget(appWidgetId);
                                }
                                EventBus.getDefault().post(new UpdateNoteListEvent());
                            }
                            contentModified = false;
                            if (!silent) {
                                ToastHelper.showShortToast(getString(R.string.common_save_success));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (e.toString().contains("IllegalArgumentException")) {
                                ToastHelper.showShortToast(getString(R.string.can_not_find_id));
                            } else {
                                ToastHelper.showShortToast(getString(R.string.common_save_failed) + e.getMessage());
                            }
                        }
                    } else {
                        if (!silent) {
                            ToastHelper.showShortToast(getString(R.string.content_no_changed));
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks LocationFetcher for a location string and inserts it at the cursor. If there is no
     * selection (index below 0), it is appended to the end instead.
     */
    private void initTextInsert() {
        if (audioRecorder == null) {
            audioRecorder = new LocationFetcher(this);
        }
        audioRecorder.requestLocation(new LocationFetcher.LocationCallback() {
            @Override
            public void onLocationReady(String locationString) {
                int index = contentEditText.getSelectionStart();
                if (index < 0) {
                    contentEditText.append(locationString);
                } else {
                    Editable editable = contentEditText.getText();
                    if (editable != null) {
                        editable.insert(index, locationString);
                    }
                }
            }
        });
    }

    private void judgeEditThenExit() {
        requestManageFilePermission(() -> judgeEditListener(isEditBgEnabled(),
                new SaveTypeFiveCallback(SpanPicWordAddImmersiveActivity.this)));
    }

    /**
     * Copies the chosen audio into the folder from m_2.g() under a timestamp file name and shows
     * the player controls. A uri is used only when file is null; otherwise file must exist.
     */
    private void loadVoiceFile(File file, Uri uri, boolean isRecord) {
        if (file == null && uri != null) {
            // Non-recorded audio always gets ".wav". Recorded audio gets ".wav" only when the uri
            // text contains ".wav", and ".mp3" otherwise.
            String suffix = !isRecord || uri.toString().contains(".wav") ? ".wav" : ".mp3";
            audioSeekBar.setEnabled(true);
            attachButton.setImageResource(R.drawable.ic_delete);
            String destPath = m_2.g().getAbsolutePath()
                    + File.separator + DateTimeUtils.getCurrentTimestampForFileName() + suffix;
            File destFile = new File(destPath);
            boolean isSuccess = NoteFileUtils.copyUriToFile(this, uri, destFile);
            // On a failed copy, audioPath is unchanged and the player views stay hidden. The seek
            // bar and delete icon have already been switched above.
            if (isSuccess) {
                audioPath = destPath;
                voiceDuration = AudioRecorder.getDurationSeconds(audioPath);
                // The duration is shown as mm:ss. For example, 125 seconds gives minutes 2 and
                // seconds 5, shown as "02:05".
                long seconds = voiceDuration % 60;
                long minutes = voiceDuration / 60;
                currentTimeView.setText(String.format("%02d:%02d", minutes, seconds));
                findViewById(R.id.ivRecordMic).setVisibility(View.GONE);
                findViewById(R.id.ivAudioFile).setVisibility(View.GONE);
                findViewById(R.id.llAudio).setVisibility(View.VISIBLE);
                findViewById(R.id.ivPlayPause).setVisibility(View.VISIBLE);
                findViewById(R.id.ivRestart).setVisibility(View.VISIBLE);
            }
        } else {
            if (file != null && file.exists()) {
                audioSeekBar.setEnabled(true);
                attachButton.setImageResource(R.drawable.ic_delete);
                try {
                    String distFileName = m_2.g().getAbsolutePath() + File.separator + DateTimeUtils.getCurrentTimestampForFileName() + ".mp3";
                    FileInputStream inputStream = new FileInputStream(file);
                    FileOutputStream fileOutputStream = new FileOutputStream(distFileName);
                    try {
                        // Only a copy that wrote more than zero bytes is accepted as the new
                        // audio.
                        if (NoteFileUtils.copyStream(inputStream, fileOutputStream) > 0) {
                            audioPath = distFileName;
                            voiceDuration = AudioRecorder.getDurationSeconds(audioPath);
                            long seconds = voiceDuration % 60;
                            long minutes = voiceDuration / 60;
                            currentTimeView.setText(String.format("%02d:%02d", minutes, seconds));
                            findViewById(R.id.ivRecordMic).setVisibility(View.GONE);
                            findViewById(R.id.ivAudioFile).setVisibility(View.GONE);
                            findViewById(R.id.llAudio).setVisibility(View.VISIBLE);
                            findViewById(R.id.ivPlayPause).setVisibility(View.VISIBLE);
                            findViewById(R.id.ivRestart).setVisibility(View.VISIBLE);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Both streams are closed whether or not the copy succeeded.
                        IOUtils.closeQuietly(inputStream);
                        IOUtils.closeQuietly(fileOutputStream);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showFileNameDialog() {
        requestManageFilePermission(() -> {
            String content = SpanPicWordAddImmersiveActivity.this.contentEditText.getText().toString();
            String defaultFileName = EditTextHelper.generateFileName(content, false);
            DialogUtils.showPlainEditDialog(SpanPicWordAddImmersiveActivity.this, isNightMode(), "文件名(不用带.txt)", defaultFileName,
                    true, new FileNameInputListener(SpanPicWordAddImmersiveActivity.this, content), null);
        });
    }

    /**
     * Handles the selected album items one at a time. The next index starts only from inside the
     * compression callback, so pictures are inserted in selection order. An empty list or an index
     * out of range ends the chain.
     */
    final void processAlbumFiles(final ArrayList<AlbumFile> albumFiles, final int index) {
        if (CollectionUtils.isEmpty(albumFiles) || index < 0 || index >= albumFiles.size()) {
            return;
        }
        AlbumFile albumFile = albumFiles.get(index);
        String path = albumFile.getPath();
        if (path == null) {
            // An item with no path is skipped and the chain continues.
            processAlbumFiles(albumFiles, index + 1);
            return;
        }
        File imgFile = new File(path);
        if (imgFile.exists()) {
            String name = NoteFileUtils.getFileBaseName(imgFile);
            BitmapUtils.compressPicture(imgFile, new BitmapCallback() {
                @Override
                public void onResult(boolean success, Bitmap bmp, String p, Throwable t) {
                    NoteFileUtils.clearTempFiles();
                    if (success) {
                        // Cropping is offered only when the setting is on and exactly one picture
                        // was picked. Multi-picture picks are always inserted directly.
                        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false)
                                && albumFiles.size() == 1) {
                            // cropIndex is 5 when colorIndex2 is 15, and 0 otherwise.
                            if (colorIndex2 == 15) {
                                cropIndex = 5;
                            } else {
                                cropIndex = 0;
                            }
                            saveBitmapFile(bmp, p, true);
                        } else {
                            // In the success branch the photo is inserted when either the bitmap
                            // or the path is present.
                            if (bmp != null || p != null) {
                                if (colorIndex2 == 15) {
                                    insertPictureFromFile(new File(p), true);
                                } else {
                                    isEditing = false;
                                    contentEditText.insertPhoto(p, bmp);
                                }
                            }
                        }
                    } else {
                        // If compression fails but a bitmap came back, it is written to the cache
                        // and that file is used instead. With no bitmap or no cache file, only an
                        // error toast is shown.
                        if (bmp != null) {
                            String cachePath = ShareImageUtils.saveCacheImage(SpanPicWordAddImmersiveActivity.this, bmp, name);
                            if (cachePath != null) {
                                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false)
                                        && albumFiles.size() == 1) {
                                    if (colorIndex2 == 15) {
                                        cropIndex = 5;
                                    } else {
                                        cropIndex = 0;
                                    }
                                    saveBitmapFile(bmp, cachePath, true);
                                } else {
                                    if (colorIndex2 == 15) {
                                        insertPictureFromFile(new File(cachePath), true);
                                    } else {
                                        isEditing = false;
                                        contentEditText.insertPhoto(cachePath, bmp);
                                    }
                                }
                            } else {
                                ToastHelper.showShortToast(getString(R.string.save_as_file_error));
                            }
                        } else {
                            ToastHelper.showShortToast(getString(R.string.save_as_file_error));
                        }
                    }
                    // This continues with the next picture whatever the outcome of the current
                    // one.
                    processAlbumFiles(albumFiles, index + 1);
                }
            });
        } else {
            // A missing file is reported, but the remaining pictures are still processed.
            processAlbumFiles(albumFiles, index + 1);
            ToastHelper.showShortToast(getString(R.string.file_not_found));
        }
    }

    private void judgeEditThenLeave() {
        requestManageFilePermission(() -> judgeEditListener(isEditBgEnabled(),
                new SaveTypeFourCallback(SpanPicWordAddImmersiveActivity.this)));
    }

    /**
     * Same sequential chain as processAlbumFiles, but for plain files.
     */
    private void processImageFiles(final File[] files, final int index) {

        if (files == null || files.length == 0 || index < 0 || index >= files.length) {
            return;
        }
        File file = files[index];
        String path = file.getAbsolutePath();
        if (path == null) {
            processImageFiles(files, index + 1);
            return;
        }
        File imgFile = new File(path);
        if (imgFile.exists()) {
            File finalImgFile = imgFile;
            String name = NoteFileUtils.getFileBaseName(finalImgFile);
            BitmapUtils.compressPicture(finalImgFile, new BitmapCallback() {
                @Override
                public void onResult(boolean success, Bitmap bmp, String p, Throwable t) {
                    NoteFileUtils.clearTempFiles();
                    if (success) {
                        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false)
                                && files.length == 1) {
                            if (colorIndex2 == 15) {
                                cropIndex = 5;
                            } else {
                                cropIndex = 0;
                            }
                            saveBitmapFile(bmp, p, true);
                        } else {
                            // Unlike the album path, this success branch requires a non-null
                            // bitmap before it inserts anything.
                            if (bmp != null) {
                                if (colorIndex2 == 15) {
                                    insertPictureFromFile(new File(p), true);
                                } else {
                                    isEditing = false;
                                    contentEditText.insertPhoto(p, bmp);
                                }
                            }
                        }
                    } else {
                        if (bmp != null) {
                            String cachePath = ShareImageUtils.saveCacheImage(SpanPicWordAddImmersiveActivity.this, bmp, name);
                            if (cachePath != null) {
                                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false)
                                        && files.length == 1) {
                                    if (colorIndex2 == 15) {
                                        cropIndex = 5;
                                    } else {
                                        cropIndex = 0;
                                    }
                                    saveBitmapFile(bmp, cachePath, true);
                                } else {
                                    if (colorIndex2 == 15) {
                                        insertPictureFromFile(new File(cachePath), true);
                                    } else {
                                        isEditing = false;
                                        contentEditText.insertPhoto(cachePath, bmp);
                                    }
                                }
                            } else {
                                ToastHelper.showShortToast(getString(R.string.save_as_file_error));
                            }
                        } else {
                            ToastHelper.showShortToast(getString(R.string.save_as_file_error));
                        }
                    }
                    // This continues with the next file after the current one finishes, whatever
                    // the outcome.
                    processImageFiles(files, index + 1);
                }
            });
        } else {
            processImageFiles(files, index + 1);
            ToastHelper.showShortToast(getString(R.string.file_not_found));
        }
    }

}
