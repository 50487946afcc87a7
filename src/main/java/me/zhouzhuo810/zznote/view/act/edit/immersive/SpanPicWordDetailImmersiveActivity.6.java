package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import com.qmuiteam.qmui.util.QMUIColorHelper;
import disposable.DisposableHolder;
import io.reactivex.rxjava3.core.Observable;
import java.util.List;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.utils.AlarmHelper;
import me.zhouzhuo810.zznote.utils.AudioRecorder;
import me.zhouzhuo810.zznote.utils.ColorDialogUtils;
import me.zhouzhuo810.zznote.utils.DateFormatUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.PdfExport;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.mind.MindMapInsertActivity;
import me.zhouzhuo810.zznote.view.act.other.RandomNameActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingEditActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingFunctionToolActivity;
import me.zhouzhuo810.zznote.view.act.table.TableInsertActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseColorRvAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.theme.LineView;

public class SpanPicWordDetailImmersiveActivity extends BaseActivity {

    private DisposableHolder attachedSource;
    AudioRecorder recorder;
    private String audioPath;
    private int voiceDuration;
    private TextView currentTimeText;
    private ImageView playIcon;
    private AppCompatSeekBar audioSeekBar;
    private int fontSize;
    long createTimeMills;
    FixSelectionEditTextPlus editText;
    private String pendingTitle;
    private TextView titleView;
    ZzImageBox imageBox;
    private ImageView backIcon;
    private long noteId;
    private int savedColorCode;
    private ImageView audioPlayButton;
    //用户自定义标注颜色
    private int customColor;
    String bgFilePath;
    View contentBgView;
    DoubleClickNestedScrollView scrollView;
    boolean isSaved = false;
    private boolean delete = false;
    private boolean colorChanged = false;
    private boolean bgChanged = false;
    private int colorCode = 0;
    private int appWidgetId = -1;
    private long dirId = 123L;
    private boolean dirChanged = false;
    private int pendingSelection = 0;

    // With a background image the tool bars are drawn semi-transparent
    private void applyBackground(ImageView iv, Uri uri, boolean night) {
        iv.setImageURI(uri);
        String bgColorKey;
        int defaultColor;
        if (night) {
            bgColorKey = "sp_key_of_note_custom_tool_bg_color_night";
            defaultColor = ResourceUtils.getResourceInt(R.color.note_tool_bg_color_night);
        } else {
            bgColorKey = "sp_key_of_note_custom_tool_bg_color_day";
            defaultColor = ResourceUtils.getResourceInt(R.color.note_tool_bg_color_day);
        }
        int bgColor = PreferenceUtils.getIntOrDefault(bgColorKey, defaultColor);
        if (uri == null) {
            if (night) {
                findViewById(R.id.line1).setBackgroundColor(bgColor);
                findViewById(R.id.row_group).setBackgroundColor(bgColor);
                findViewById(R.id.bottom).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part1).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part3).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part2).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part4).setBackgroundColor(bgColor);
                int bgColorNight = ResourceUtils.getResourceInt(R.color.dark_tool_icon_color);
                findViewById(R.id.tool_group_1).setBackgroundColor(bgColorNight);
                findViewById(R.id.tool_group_2).setBackgroundColor(bgColorNight);
                findViewById(R.id.tool_group_4).setBackgroundColor(bgColorNight);
                findViewById(R.id.tool_group_5).setBackgroundColor(bgColorNight);
                findViewById(R.id.tool_group_6).setBackgroundColor(bgColorNight);
                findViewById(R.id.tool_group_3).setBackgroundColor(bgColorNight);
                findViewById(R.id.tool_group_7).setBackgroundColor(bgColorNight);
                // Only LineView children of these two rows are recolored; other children keep
                // their own backgrounds.
                LinearLayout ll = findViewById(R.id.layout_bottom3);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(bgColorNight);
                    }
                }
                ll = findViewById(R.id.layout_bottom2);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(bgColorNight);
                    }
                }
            } else {
                findViewById(R.id.line1).setBackgroundColor(bgColor);
                findViewById(R.id.row_group).setBackgroundColor(bgColor);
                findViewById(R.id.bottom).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part1).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part3).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part2).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part4).setBackgroundColor(bgColor);
                int bgColorDay = ResourceUtils.getResourceInt(R.color.tool_icon_color);
                findViewById(R.id.tool_group_1).setBackgroundColor(bgColorDay);
                findViewById(R.id.tool_group_2).setBackgroundColor(bgColorDay);
                findViewById(R.id.tool_group_4).setBackgroundColor(bgColorDay);
                findViewById(R.id.tool_group_5).setBackgroundColor(bgColorDay);
                findViewById(R.id.tool_group_6).setBackgroundColor(bgColorDay);
                findViewById(R.id.tool_group_3).setBackgroundColor(bgColorDay);
                findViewById(R.id.tool_group_7).setBackgroundColor(bgColorDay);
                LinearLayout ll = findViewById(R.id.layout_bottom3);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(bgColorDay);
                    }
                }
                ll = findViewById(R.id.layout_bottom2);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(bgColorDay);
                    }
                }
            }
        } else {
            // A custom bar color the user picked is kept as it is; only the two default colors,
            // and only while their alpha is above 50, are changed.
            if ((bgColor == ResourceUtils.getResourceInt(R.color.note_tool_bg_color_night)
                    || bgColor == ResourceUtils.getResourceInt(R.color.note_tool_bg_color_day))
                    && Color.alpha(bgColor) > 50) {
                bgColor = alpha50(bgColor);
            }
            if (night) {
                findViewById(R.id.line1).setBackgroundColor(bgColor);
                findViewById(R.id.row_group).setBackgroundColor(bgColor);
                findViewById(R.id.bottom).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part1).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part3).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part2).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part4).setBackgroundColor(bgColor);
                int colorTheme = ResourceUtils.getResourceInt(R.color.dark_tool_icon_color);
                int colorTheme2 = alpha90(colorTheme);
                findViewById(R.id.tool_group_1).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_2).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_4).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_5).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_6).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_3).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_7).setBackgroundColor(colorTheme2);
                LinearLayout ll = findViewById(R.id.layout_bottom3);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(colorTheme2);
                    }
                }
                ll = findViewById(R.id.layout_bottom2);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(colorTheme2);
                    }
                }
            } else {
                findViewById(R.id.line1).setBackgroundColor(bgColor);
                findViewById(R.id.row_group).setBackgroundColor(bgColor);
                findViewById(R.id.bottom).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part1).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part3).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part2).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part4).setBackgroundColor(bgColor);

                int colorTheme = ResourceUtils.getResourceInt(R.color.tool_icon_color);
                int colorTheme2 = alpha90(colorTheme);
                findViewById(R.id.tool_group_1).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_2).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_4).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_5).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_6).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_3).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_7).setBackgroundColor(colorTheme2);
                LinearLayout ll = findViewById(R.id.layout_bottom3);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(colorTheme2);
                    }
                }
                ll = findViewById(R.id.layout_bottom2);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(colorTheme2);
                    }
                }
            }
        }
    }

    private void openMindMapInsert() {
        // Request code 128 must match the one checked when the mind map result comes back; the
        // note id is passed so the inserted map can be tied to this note.
        requestManageFilePermission(() -> startActivityForResult(new Intent(SpanPicWordDetailImmersiveActivity.this, MindMapInsertActivity.class)
                .putExtra("noteId", noteId), 128));
    }

    private void insertPictureSpan(boolean isInsertLand) {
        // PDF export of the edit text runs only after the file permission is granted; the flag is
        // handed on unchanged to the callback.
        requestManageFilePermission(() -> PdfExport.exportEditText(editText, SpanPicWordDetailImmersiveActivity.this,
                new PdfExportCallback(SpanPicWordDetailImmersiveActivity.this, isInsertLand)));
    }

    private void exportWordDetail() {
        requestManageFilePermission(() -> {
            try {
                // Any failure while opening the dialog is caught here so the permission callback
                // never throws; the user sees the share-failed toast instead.
                this.showInputDialog();
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(R.string.open_share_failed));
            }
        });
    }

    /**
     * Fills the editor from a stored note. editText, imageBox, titleView, the audio views and the
     * seek bar must already be bound, because only editText is null-checked, and only for the
     * night-mode call.
     */
    private void loadNote(Note note, Bundle savedInstanceState) {
        if (editText != null) {
            editText.setNightMode(isNightMode());
        }
        appWidgetId = note.getAppWidgetId();
        // Stored paths go through resolvePath before use, and the same is done for each picture
        // path below.
        audioPath = NoteFileUtils.resolvePath(note.getVoiceFilePath());
        voiceDuration = note.getVoiceDuration();
        bgFilePath = NoteFileUtils.resolvePath(note.getBgFilePath());
        dirId = note.getDirId();
        createTimeMills = note.getCreateTimeMills();
        editText.setNoteId(note.getId());
        if (!MagpieStrings.isEmpty(audioPath)) {
            findViewById(R.id.flAudioView).setVisibility(View.VISIBLE);
            findViewById(2131296768).setVisibility(View.VISIBLE);
            findViewById(2131296812).setVisibility(View.VISIBLE);
            audioPlayButton.setVisibility(View.GONE);
            playIcon.setVisibility(View.GONE);
            backIcon.setVisibility(View.GONE);
            // voiceDuration is split into minutes and seconds, so 125 is shown as "02:05"; the
            // seek bar max uses the same unit so the thumb reaches the end at the full duration.
            int minutes = voiceDuration / 60;
            int seconds = voiceDuration % 60;
            currentTimeText.setText(String.format("%02d:%02d", minutes, seconds));
            audioSeekBar.setMax(voiceDuration);
            audioSeekBar.setEnabled(true);
        } else {
            // Without a voice file the player views are hidden and the seek bar is disabled so it
            // cannot be dragged with nothing to play.
            findViewById(R.id.flAudioView).setVisibility(View.GONE);
            findViewById(2131296768).setVisibility(View.GONE);
            findViewById(2131296812).setVisibility(View.GONE);
            audioPlayButton.setVisibility(View.GONE);
            playIcon.setVisibility(View.VISIBLE);
            backIcon.setVisibility(View.VISIBLE);
            audioSeekBar.setEnabled(false);
        }
        customColor = note.getCustomColor();
        colorCode = note.getColorCode();
        // savedColorCode keeps the value loaded from the note, while colorCode may change during
        // editing, so the two can be compared later.
        savedColorCode = note.getColorCode();
        //头部显示时间
        int timeType = PreferenceUtils.getIntOrDefault("sp_key_of_time_type_edit", 0);
        // A time type of 0 shows getTimeMills; any other value shows the creation time.
        if (timeType == 0) {
            titleView.setText(DateFormatUtils.formatDateTime(note.getTimeMills()));
        } else {
            titleView.setText(DateFormatUtils.formatDateTime(note.getCreateTimeMills()));
        }
        final int pos = note.getLastSelection();
        final int scroll = note.getLastScrollY();
        // 强制根据用户选择重新设定字体大小
        UiUtils.setTextSizeDp(PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18), editText);
        String picFilePath = note.getPicFilePath();
        if (!TextUtils.isEmpty(picFilePath)) {
            // Several pictures are stored as one string joined by "#", the format joinImagePaths
            // writes; a string without "#" is a single path.
            if (picFilePath.contains("#")) {
                String[] picArr = picFilePath.split("#");
                for (String s : picArr) {
                    imageBox.addImage(NoteFileUtils.resolvePath(s));
                }
            } else {
                imageBox.addImage(NoteFileUtils.resolvePath(picFilePath));
            }
        }
        final String content = note.getContent();
        // The application-wide editing state is set before the text is shown, and marks this note
        // as not Markdown.
        MyApplication.setEditingText(content);
        MyApplication.setEditingIsMarkdown(false);
        MyApplication.setEditingNoteId(noteId);
        MyApplication.setEditingCreateTime(createTimeMills);
        // Posting to editText delays filling the text and restoring selection and scroll until the
        // view has been laid out, when line positions are known.
        editText.post(new InitViewRunnable(this, content, savedInstanceState, pos, scroll));
    }

    private void openTableInsert() {
        requestManageFilePermission(() -> startActivityForResult(new Intent(SpanPicWordDetailImmersiveActivity.this, TableInsertActivity.class)
                .putExtra("noteId", noteId), 120));
    }

    private void insertPicFromText(final int position, final String disc) {
        showDialog();
        // The code is built off the main thread through the shared schedulers, and the
        // subscription is tied to this activity's lifecycle so it ends with the activity.
        Observable.just(disc).map(this::createQrCode).compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(bitmap -> {
                    // A null bitmap inserts nothing and shows no toast; the dialog is closed on
                    // every path, including errors.
                    if (bitmap != null) {
                        String savePath = ShareImageUtils.saveCacheImage(this, bitmap, null);
                        if (savePath != null) {
                            // Clearing isSaved marks the note as changed, so the inserted picture
                            // is included in the next save.
                            isSaved = false;
                            editText.insertPhotoAt(position, savePath, bitmap);
                        } else {
                            ToastHelper.showShortToast(getString(R.string.operation_failed_tip));
                        }
                    }
                    closeDialog();
                }, throwable -> closeDialog());
    }

    private void chooseDirectory() {
        try {
            KeyboardUtils2.hideSoftInputForView(editText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NoteDirUtils.showChooseDirDialog(this, new NoteDirUtils.OnChooseDirListener() {
            @Override
            public void onDirSelected(long dirId, String dirName, String pathName) {
                // The chosen directory only replaces the field here; dirChanged and isSaved tell
                // the save step that the directory must be written.
                SpanPicWordDetailImmersiveActivity.this.dirId = dirId;
                dirChanged = true;
                isSaved = false;
            }
        });
    }

    /**
     * Returns the box's image paths joined by "#", for example "a.jpg#b.jpg", with no trailing
     * separator; returns null when there is no box or it has no images.
     */
    private String joinImagePaths() {
        if (imageBox == null) {
            return null;
        }
        List<String> images = imageBox.getAllImages();
        if (!CollectionUtils.isEmpty(images)) {
            StringBuilder picPaths = new StringBuilder();
            boolean add = false;
            for (String path : images) {
                picPaths.append(path).append("#");
                add = true;
            }
            if (add) {
                // Each path appends a "#", so the last one is dropped; "add" is always true here
                // because the list is not empty.
                picPaths.deleteCharAt(picPaths.length() - 1);
            }
            return picPaths.toString();
        }
        return null;
    }

    private void undoEdit() {
        editText.undo();
    }

    private String getShortTitle() {
        // The text goes through stripSpecialBlocks before it is cut, and at most the first 5
        // characters are kept; shorter text is returned whole.
        String content = NoteDbUtils.stripSpecialBlocks(editText.getText().toString(), true);
        if (content.length() > 5) {
            return content.substring(0, 5);
        } else {
            return content;
        }
    }

    private void redoEdit() {
        editText.redo();
    }

    private void returnToLast() {
        // The result intent's action, "last" or "next", tells the caller which neighbouring note
        // to open.
        setResult(RESULT_OK, new Intent("last"));
        finish();
        // The transition override comes right after finish so the closing animation uses the
        // default animation resource.
        overridePendingTransition(R.anim.activity_anim_default, R.anim.activity_anim_default);
    }

    private void searchSelection() {
        pendingTitle = editText.getSelectionText();
        if (TextUtils.isEmpty(pendingTitle)) {
            ToastHelper.showShortToast(getString(R.string.please_select_based_txt));
            return;
        }
        AlarmHelper.showAlarmOptions(this, editText, pendingTitle);
    }

    private void returnToNext() {
        setResult(RESULT_OK, new Intent("next"));
        finish();
        overridePendingTransition(R.anim.activity_anim_default, R.anim.activity_anim_default);
    }

    /**
     * Target is the current scroll plus the visible height of the editor, that is one page down.
     * With a scroll of 1000, a visible height of 800 and a line height of 50, the first line whose
     * top lies strictly between 1750 and 1850 is used, so the page starts cleanly on a line.
     */
    private void scrollToNextLine() {
        final Layout layout = editText.getLayout();
        int lineCount = layout.getLineCount();
        int scrollY = scrollView.getScrollY();
        int height = editText.getLineHeight();

        Rect rect = new Rect();
        editText.getLocalVisibleRect(rect);
        int visibleRectHeight = rect.height();
        scrollY = scrollY + visibleRectHeight;

        // Lines are checked from the top, so the first one within one line height of the target
        // wins.
        for (int i = 0; i < lineCount; i++) {
            int top = layout.getLineTop(i);
            if (Math.abs(top - scrollY) < height) {
                final int finalTop = top;
                // The scroll is posted so it runs after any pending layout pass.
                scrollView.post(() -> scrollView.smoothScrollTo(0, finalTop));
                return;
            }
        }
        // No line top near the target, scroll by one page
        final int targetY = scrollY;
        scrollView.post(() -> scrollView.smoothScrollTo(0, targetY));
    }

    private void openRandomName() {
        showDialog();
        // The VIP check result is not used; the random name screen opens once the check calls
        // back, and the progress dialog is closed first.
        checkVip((annualVip, vip, remainLen, expand, vipEnable, annualVipEnable, vipChannel, vipRemindTime, praise, source, orderId, token) -> {
            closeDialog();
            startActivity(new Intent(SpanPicWordDetailImmersiveActivity.this, RandomNameActivity.class));
        });
    }

    /**
     * Same search as scrolling down, but one page up and clamped at 0. Unlike the downward case,
     * if no line top lies within one line height of the target, the view does not scroll at all.
     */
    private void scrollToPrevLine() {
        final Layout layout = editText.getLayout();
        int lineCount = layout.getLineCount();
        int scrollY = scrollView.getScrollY();
        int height = editText.getLineHeight();

        Rect rect = new Rect();
        editText.getLocalVisibleRect(rect);
        int visibleRectHeight = rect.height();
        scrollY = scrollY - visibleRectHeight;
        if (scrollY < 0) {
            scrollY = 0;
        }
        for (int i = 0; i < lineCount; i++) {
            int top = layout.getLineTop(i);
            if (Math.abs(top - scrollY) < height) {
                final int finalTop = top;
                scrollView.post(() -> scrollView.smoothScrollTo(0, finalTop));
                break;
            }
        }
    }

    private void searchSettings(String searchContent) {
        Intent intent = new Intent(this, SettingEditActivity.class);
        intent.putExtra("searchContent", searchContent);
        startActivity(intent);
    }

    private void stopVoicePlayback() {
        // Only acts while something is playing, so calling it when stopped shows no toast and does
        // not reset the icon.
        if (recorder != null && recorder.isPlaying()) {
            recorder.stopPlay();
            audioPlayButton.setImageResource(R.drawable.play_arrow_black);
            ToastHelper.showShortToast(getString(R.string.playing_stop));
        }
    }

    private void searchFunctionTools(String searchContent) {
        Intent intent = new Intent(this, SettingFunctionToolActivity.class);
        intent.putExtra("searchContent", searchContent);
        startActivity(intent);
    }

    private void chooseSignColor(int color, ChooseColorRvAdapter adapter) {
        resetEditorState();
        // Keeps the 3 most recent colors: they are offered in the picker and each picked color is
        // saved back with the same limit.
        ColorDialogUtils.showColorPicker(this, null, "sp_key_of_note_sign_color", color,
                NoteDbUtils.getRecentColors(3), new ColorDialogUtils.OnColorPickListener() {
            @Override
            public void onResult(int newColor) {
                NoteDbUtils.saveRecentColor(newColor, 3);
                // colorChanged must be worked out before customColor is overwritten; picking the
                // same color again leaves it false.
                colorChanged = customColor != newColor;
                customColor = newColor;
                // The background is white (-1) blended 10% toward the chosen color, so it stays a
                // light tint behind text drawn in the full color.
                int computeColor = QMUIColorHelper.computeColor(-1, newColor, 0.1F);
                int bgColor = resolveBgColor(computeColor);
                contentBgView.setBackgroundColor(bgColor);
                editText.setTextColor(newColor);
                // The adapter may be null when the picker is opened without a color list; only the
                // list selection is skipped then.
                if (adapter != null) {
                    adapter.setSelectedColor(newColor);
                }
            }
        });
    }

    private void resetEditorState() {
        try {
            // Hiding the keyboard may throw; the error is ignored so the color picker still opens.
            KeyboardUtils2.hideSoftInputForView(editText);
        } catch (Exception ignored) {

        }
    }

}
