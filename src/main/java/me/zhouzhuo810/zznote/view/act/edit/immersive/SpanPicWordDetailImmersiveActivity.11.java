package me.zhouzhuo810.zznote.view.act.edit.immersive;

import skin.DisposableHolder;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import logging.DialogUtils2;
import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.utils.AudioRecorder;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingEditActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingFunctionToolActivity;
import me.zhouzhuo810.zznote.view.act.toolbar.FunctionOrderActivity;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.widget.ClickableMovementMethod;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.SearchEditText;
import me.zhouzhuo810.zznote.widget.VerticalSliderBar;
import me.zhouzhuo810.zznote.widget.theme.ColorImageView;

public class SpanPicWordDetailImmersiveActivity extends BaseActivity {

    private DisposableHolder attachedSource;
    AudioRecorder recorder;
    private boolean audioPrepared;
    private String audioPath;
    private TextView currentTimeText;
    private TextView currentTimeText2;
    private MediaPlayer mediaPlayer;
    private ImageView playIcon;
    private AppCompatSeekBar audioSeekBar;
    private ImageView playButton;
    private RecyclerView drawerList;
    private boolean fromWidget;
    private boolean fromDir;
    private int fontSize;
    private FastWordsRvAdapter fastWordsAdapter;
    FixSelectionEditTextPlus editText;
    private TextView titleView;
    ZzImageBox imageBox;
    private PermissionHelper dialogHelper;
    private ImageView backIcon;
    private long noteId;
    private int lastCursorIndex;
    private ImageView audioPlayButton;
    private int searchResultIndex;
    private SearchEditText searchEditText;
    boolean isLoaded;
    private TextView charCountView;
    View bottomView;
    String searchContent;
    private boolean fromTrash;
    DoubleClickNestedScrollView scrollView;
    boolean isSaved = false;
    private boolean hasChanges = false;
    private boolean isSearching = false;
    private boolean isRecordingAudio = false;
    private boolean imagesChanged = false;
    int editMode = 0;
    int lastEditMode = 0;
    private int searchResultCount = 0;
    private boolean isReadMode = false;

    @Override
    public void initView(Bundle savedInstanceState) {

        // An OCR setup failure is only logged, so the rest of the screen still initialises.
        try {
            initOcr();
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialogHelper = new PermissionHelper(this);
        dialogHelper.setCallback(new PermissionHelper.Callback() {
            @Override
            public void onGranted() {
                // The callback can fire after a partial grant, so speech starts only once every
                // requested permission is held.
                if (dialogHelper.hasAllPermissions()) {
                    if (editText != null) {
                        int start = editText.getSelectionStart();
                        int end = editText.getSelectionEnd();
                        Editable editable = editText.getText();
                        if (editable != null) {
                            String content = editable.toString();
                            // A collapsed cursor at the very start or end reads the whole note. A
                            // cursor in the middle reads from the cursor to the end.
                            if (start == end) {
                                if (start == content.length() || start == 0) {
                                    try {
                                        editText.speak(EditTextHelper.toDisplayText(content));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        editText.speak(EditTextHelper.toDisplayText(content.substring(start)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (start < end) {
                                try {
                                    editText.speak(EditTextHelper.toDisplayText(content.substring(start, end)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The selection can run backwards, with start past end, so the
                                // bounds are swapped for substring.
                                try {
                                    editText.speak(EditTextHelper.toDisplayText(content.substring(end, start)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        });

        bindNumberKeys();

        initRecyclerViews();

        audioSeekBar = findViewById(R.id.seekBar);
        setSeekBarIconColor(audioSeekBar);
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mediaPlayer != null && mediaPlayer.isPlaying() && fromUser) {
                    // The seek bar's progress is in whole seconds and the player works in
                    // milliseconds, so progress 12 seeks to 12000 ms. Seeking happens only while
                    // playing and only for user drags, and any position at or past the duration is
                    // ignored.
                    int positionMs = progress * 1000;
                    if (positionMs < mediaPlayer.getDuration()) {
                        mediaPlayer.seekTo(positionMs);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        currentTimeText2 = findViewById(R.id.currentTime2);
        currentTimeText = findViewById(R.id.currentTime);
        int colorToolLabel = FontThemeUtils.getCustomToolTextColor();
        currentTimeText2.setTextColor(colorToolLabel);
        currentTimeText.setTextColor(colorToolLabel);

        backIcon = findViewById(2131296746);
        backIcon.setOnClickListener(v -> requestStoragePermission());
        playIcon = findViewById(R.id.playIcon);
        audioPlayButton = findViewById(R.id.iv_play);
        audioPlayButton.setOnClickListener(view -> {
            // Nothing happens until a recorder exists.
            if (recorder == null) {
                return;
            }

            // The same button stops an active recording, or otherwise stops voice playback.
            if (recorder.isRecording()) {
                stopRecording2();
            } else {
                stopVoicePlayback();
            }
        });


        playIcon.setOnClickListener(new PlayIconClickListener(this));

        playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A playback failure resets the button to the play icon, so it does not stay
                // showing a pause state.
                try {
                    toggleAudioPlayback();
                } catch (Exception e) {
                    ToastHelper.showShortToast("录音文件播放异常：" + e.getMessage());
                    playButton.setImageResource(R.drawable.ic_edit_play);
                }
            }
        });

        ImageView deleteButton = findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    deleteAudioRecord();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped before sharing the recording file. A failure to stop does
                // not prevent the share.
                if (audioPath != null) {
                    try {
                        stopPlayback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        ShareUtils.shareFile(SpanPicWordDetailImmersiveActivity.this, getString(R.string.share_to), new File(audioPath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The jump to the top is posted so it runs after the current touch handling
                // finishes.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_UP);
                    }
                });
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                KeyboardUtils2.hideSoftInput(SpanPicWordDetailImmersiveActivity.this);
                return super.onSingleTapConfirmed(e);
            }
        });

        // This returns true, so the top tip area consumes every touch and only the gesture
        // detector sees it.
        findViewById(R.id.ll_tip_top).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });

        ImageView backBtn = findViewById(com.qmuiteam.qmui.R.id.iv_back);
        backBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With auto save on, discarding is refused, since the edits are kept anyway.
                if (PrefsUtils.getBoolean2("sp_key_of_is_enable_auto_save", true)) {
                    ToastHelper.showShortToast(getString(R.string.enabled_auto_save_can_not_discard));
                    return true;
                }
                DialogUtils.showSimpleMessageDialog(SpanPicWordDetailImmersiveActivity.this, isNightMode(), getString(R.string.discard_saved_quit), "是否放弃本次编辑不保存?", true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String content) {
                        DialogUtils.dismissMessageDialog();

                        // The note is flagged as saved before finish(), so the exit path sees no
                        // pending changes to keep.
                        isSaved = true;
                        finish();
                        overridePendingTransition(R.anim.scale_keep, R.anim.scale_keep);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                return true;
            }
        });
        ImageView bgPicBtn = findViewById(2131296784);
        imageBox = findViewById(R.id.image_box);
        int colorIv = DrawableUtils.getThemeIconColor();
        imageBox.setIconColor(colorIv);
        ColorStateList colorStateList = ColorStateList.valueOf(colorIv);
        audioSeekBar.setProgressTintList(colorStateList);
        audioSeekBar.setThumbTintList(colorStateList);

        ImageView keySetting = findViewById(R.id.iv_key_setting);
        keySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View bgPicIV = findViewById(R.id.iv_bg_pic);
                // The background picture's measured size is stored before the settings page opens,
                // so that page can use the on-screen dimensions.
                int width = bgPicIV.getMeasuredWidth();
                int height = bgPicIV.getMeasuredHeight();
                PrefsUtils.putInt2("sp_key_of_edit_bg_pic_width", width);
                PrefsUtils.putInt2("sp_key_of_edit_bg_pic_height", height);

                Intent intent = new Intent(SpanPicWordDetailImmersiveActivity.this, SettingEditActivity.class);
                startActivity(intent);
            }
        });
        keySetting.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(SpanPicWordDetailImmersiveActivity.this, SettingActivity.class));
                return true;
            }
        });

        ImageView toolSettings = findViewById(R.id.iv_tool_setting);
        toolSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpanPicWordDetailImmersiveActivity.this, SettingFunctionToolActivity.class);
                startActivity(intent);
            }
        });
        toolSettings.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(SpanPicWordDetailImmersiveActivity.this, FunctionOrderActivity.class));
                return true;
            }
        });
        ImageView moreBtn = findViewById(R.id.iv_more);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpanPicWordDetailImmersiveActivity.this, SettingFunctionToolActivity.class);
                startActivity(intent);
            }
        });
        moreBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(SpanPicWordDetailImmersiveActivity.this, FunctionOrderActivity.class));
                return true;
            }
        });
        bgPicBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                searchSettings(getString(R.string.key_file));
                return true;
            }
        });
        bgPicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetEditorState();
                int labelsRes = R.array.edit_page_tool_menu_labels;
                if (fromTrash) {
                    labelsRes = R.array.edit_page_tool_menu_labels_from_trash;
                }
                String[] labels = getResources().getStringArray(labelsRes);
                showListDialog(getString(R.string.file_name_tool), false, true, labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each case index must match the position of its label in the chosen
                        // string array. The trash array is read through the same indices.
                        switch (which) {
                            case 0: {
                                Editable editable = editText.getText();
                                if (editable != null) {
                                    String content = editable.toString();
                                    try {
                                        ShareUtils.shareText(SpanPicWordDetailImmersiveActivity.this, EditTextHelper.toShareText(content, false));
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            }
                            case 1: {
                                Editable editable = editText.getText();
                                if (editable != null) {
                                    String content = editable.toString();
                                    try {
                                        ShareUtils.shareTextAsFile(SpanPicWordDetailImmersiveActivity.this, EditTextHelper.toShareText(content, false));
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            }
                            case 2: {
                                Editable editable = editText.getText();
                                if (editable != null) {
                                    String content = editable.toString();
                                    showListDialog(getString(R.string.share_image), ResourceUtils.getStringArray(R.array.share_image_labels), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0: {
                                                    try {
                                                        ShareUtils.shareTextToChat(SpanPicWordDetailImmersiveActivity.this, EditTextHelper.toShareText(content, false));
                                                    } catch (Exception e) {
                                                    }
                                                    break;
                                                }
                                                case 1: {
                                                    ShareUtils.shareTextToMoments(SpanPicWordDetailImmersiveActivity.this, EditTextHelper.toShareText(content, false));
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                }
                                break;
                            }
                            case 3: {
                                Editable editable = editText.getText();
                                if (editable != null) {
                                    String content = editable.toString();
                                    try {
                                        ShareUtils.shareTextAsImage(SpanPicWordDetailImmersiveActivity.this, EditTextHelper.toShareText(content, false));
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            }
                            // editMode records which action started the leave or save check. The
                            // checks that follow read it to decide what to do next.
                            case 4: {
                                try {
                                    editMode = 1;
                                    requestJudgeEditLeave();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(R.string.operation_exception));
                                }
                                break;
                            }
                            case 5: {
                                try {
                                    editMode = 3;
                                    checkEditBeforeExit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(R.string.operation_exception));
                                }
                                break;
                            }
                            case 6: {
                                try {
                                    editMode = 2;
                                    showChooseDialog();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(R.string.operation_exception));
                                }
                                break;
                            }
                            case 7: {
                                try {
                                    editMode = 4;
                                    requestJudgeEditBack();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(R.string.operation_exception));
                                }
                                break;
                            }
                            case 8: {
                                editMode = 7;
                                shareNoteWithImages();
                                break;
                            }
                            case 9: {
                                try {
                                    editMode = 6;
                                    requestJudgeEditNew();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case 10: {
                                editMode = 11;
                                showExportFileDialog();
                                break;
                            }
                            case 11: {
                                editMode = 17;
                                // Cases 11 and 14 both insert a picture span. They differ only in
                                // the flag passed and the editMode they set.
                                insertPictureSpan(false);
                                break;
                            }
                            case 12: {
                                showRenameDialog();
                                break;
                            }
                            case 13: {
                                removeNoteFromList();
                                break;
                            }
                            case 14: {
                                editMode = 16;
                                insertPictureSpan(true);
                                break;
                            }
                            case 15: {
                                showRecycleConfirmDialog();
                                break;
                            }
                        }
                    }
                });


            }
        });
        imageBox.setListener(new ImageBoxListener(this));
        initToolRecyclers();
        searchContent = getIntent().getStringExtra("searchContent");

        titleView = findViewById(R.id.tv_time);
        titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                searchSettings(getString(R.string.time));
                return true;
            }
        });
        titleView.setOnClickListener(v -> showTimePicker());

        charCountView = findViewById(R.id.tv_char_count);
        charCountView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
                // This returns false so the char count view still receives its long click after
                // the detector has seen the event.
                return false;
            }
        });
        charCountView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                searchSettings(getString(R.string.word_count));
                return true;
            }
        });
        editText = findViewById(R.id.et_content);

        scrollView = findViewById(R.id.sv_layout);
        scrollView.setEditTextPlus(editText);

        final ImageView bgPicImage = findViewById(R.id.iv_bg_pic);
        bgPicImage.post(new Runnable() {
            @Override
            public void run() {
                int picWidth = bgPicImage.getMeasuredWidth();
                int picHeight = bgPicImage.getMeasuredHeight();
                if (picWidth > 0) {
                    // Height over width of the background picture, for example 1920 / 1080 ≈ 1.78.
                    // This runs in post() so the view has been measured, and a zero width before
                    // layout is skipped to avoid dividing by zero.
                    double ratio = picHeight * 1D / picWidth;
                    editText.setBgPicRatio(ratio);
                }
            }
        });

        // setTextClassifier exists from API 26. Passing null turns off the smart text selection
        // suggestions on the editor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            editText.setTextClassifier(null);
        }

        LinearLayout llBottomToolBar = findViewById(R.id.ll_bottom_tool);
        scrollView.setBottomBar(llBottomToolBar);
        VerticalSliderBar sliderBar = findViewById(R.id.scroll_slider);
        sliderBar.bindScrollView(scrollView);

        bottomView = findViewById(R.id.search_bottom);
        ColorImageView closeBtn = findViewById(R.id.ll_close);
        ColorImageView nextBtn = findViewById(R.id.ll_next);
        ColorImageView previousBtn = findViewById(R.id.ll_previous);
        closeBtn.setOnClickListener(v -> resetSearchAndShowToolbar());
        nextBtn.setOnClickListener(v -> findNext());
        previousBtn.setOnClickListener(v -> findPrevious());
        searchEditText = findViewById(R.id.et_search);
        // The search field is prefilled before its watcher is attached, so setting this text does
        // not start a search.
        if (!TextUtils.isEmpty(searchContent)) {
            searchEditText.setText(searchContent);
            // The cursor goes to the end of the prefilled query so typing continues from there.
            searchEditText.setSelection(searchContent.length());
        }
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchText(false);
            }
        });

        // Padding is stored in dp, with 16 as the default. With the default, every side gets 16dp.
        int length = UiUtils.dpToPxInt(PrefsUtils.getIntOrDefault("sp_key_of_edit_padding", 16));
        // The extra 40dp bottom padding keeps the last lines clear of the floating button. It is
        // applied only when read mode and its floating button are both on.
        if (PrefsUtils.getBoolean2("sp_key_of_is_read_mode_show_float_button", true) && PrefsUtils.getBoolean2("sp_key_of_is_read_mode", false)) {
            editText.setPadding(length, length, length, UiUtils.dpToPxInt(40) + length);
        } else {
            editText.setPadding(length, length, length, length);
        }

        editText.setMovementMethod(ClickableMovementMethod.getInstance());
        // If the custom font fails to load, the editor, title and char count all fall back to the
        // system default together.
        try {
            editText.setTypeface(MyApplication.getFont());
            if (titleView != null) {
                titleView.setTypeface(MyApplication.getFont());
            }
            if (charCountView != null) {
                charCountView.setTypeface(MyApplication.getFont());
            }
        } catch (Exception e) {
            ToastHelper.showShortToast(getString(R.string.select_font_load_error_use_sys_font));
            editText.setTypeface(Typeface.DEFAULT);
            if (titleView != null) {
                titleView.setTypeface(Typeface.DEFAULT);
            }
            if (charCountView != null) {
                charCountView.setTypeface(Typeface.DEFAULT);
            }
        }

        // When restoring, only the note id and font size come from the bundle. fromTrash, fromDir
        // and fromWidget keep their false defaults, and isLoaded is reset so the note is loaded
        // again.
        if (savedInstanceState != null) {
            isLoaded = false;
            noteId = savedInstanceState.getLong("note_id");
            fontSize = savedInstanceState.getInt("font_size");
        } else {
            fromTrash = getIntent().getBooleanExtra("fromTrash", false);
            // -1 is used when the intent carries no id. If no note is found for the id, loadNote
            // is skipped and the editor stays empty.
            noteId = getIntent().getLongExtra("noteId", -1);
            fromDir = getIntent().getBooleanExtra("fromDir", false);
            fromWidget = getIntent().getBooleanExtra("fromWidget", false);
            fontSize = PrefsUtils.getIntOrDefault("sp_key_of_note_font_size", 18);
        }

        DialogUtils2.log(this, "noteId=" + noteId);
        // A failure while loading is shown as a toast rather than ending the activity, so the
        // screen still opens.
        Note note = NoteDbUtils.findNoteById(getRealm(), noteId);
        if (note != null) {
            try {
                loadNote(note, savedInstanceState);
            } catch (Exception e) {
                ToastHelper.showShortToast("数据异常:" + e.getMessage());
            }
        }

        // This watcher is added after loadNote, so the text set during loading does not clear
        // isSaved or update the editing text.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                try {
                    editText.handleBeforeTextChanged(s, start, count, after);
                } catch (Exception e) {
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit marks the note unsaved and mirrors the full text into the application.
                // The count is then refreshed from that same string.
                isSaved = false;
                String content = s.toString();
                MyApplication.setEditingText(content);
                updateCharCount(content);
                try {
                    editText.handleAfterTextChanged(s);
                } catch (Exception e) {
                }
            }
        });

        ImageView readModeBtn = findViewById(R.id.btn_read);
        readModeBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                searchSettings("阅读");
                return true;
            }
        });
        readModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts on the current isReadMode flag. The toast announces the mode
                // being entered.
                if (isReadMode) {
                    editText.refreshText();
                    switchToReadMode();
                    ToastHelper.showShortToast(getString(R.string.tip_read_mode));
                } else {
                    openFunctionPanel();
                    ToastHelper.showShortToast(getString(R.string.tip_edit_mode));
                }
            }
        });

        // The exit steps run in order: stop recording first, then copy to the clipboard, then
        // delete the note if it is empty, and finally return the result.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
                copyClipboardOnExit();
                autoDeleteEmptyNote();
                finishWithResult();
            }
        });

        attachedSource = new DisposableHolder.Builder(this)
                .bind(2131296355, 2130970806)
                .build();

        // A failure while switching day or night colours is only logged, so the editor still
        // opens.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The starting mode comes from the stored read mode preference, not from the intent.
        if (PrefsUtils.getBoolean2("sp_key_of_is_read_mode", false)) {
            switchToReadMode();
        } else {
            enterEditMode(false);
        }

        // The guide is posted until after layout. If showing it fails, the first-visit flag is
        // cleared so the guide is not tried again.
        drawerList.post(new Runnable() {
            @Override
            public void run() {
                try {
                    showEditGuide();
                } catch (Exception e) {
                    e.printStackTrace();
                    PrefsUtils.putBoolean2("sp_key_of_is_fist_edit_note_page", false);
                }
            }
        });
    }

}
