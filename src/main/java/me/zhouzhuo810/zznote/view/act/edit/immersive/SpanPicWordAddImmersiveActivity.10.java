package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.event.EditBgChangeEvent;
import me.zhouzhuo810.zznote.utils.DateFormatUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.NoteDbUtils;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.AudioRecorder;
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

import org.greenrobot.eventbus.EventBus;

import swipeback.SpanPicHelper;

import theme.DisposableHolder;

/**
 * Note editor screen over a background picture. initView wires every control, then either restores
 * a note saved before recreation or starts a new note from the launching intent.
 */
public class SpanPicWordAddImmersiveActivity extends BaseActivity {

    FixSelectionEditTextPlus contentEditText;
    private DoubleClickNestedScrollView scrollView;
    boolean isEditing = false;
    private boolean deleted = false;
    private boolean isContentChanged = false;
    int colorIndex2 = 0;

    int cameraMode = 0;
    private PermissionHelper activityResultManager;

    private long tempNoteId = 0;
    private long dirId;

    private DisposableHolder lazyLoader;

    private Disposable imageDisposable;

    private SearchEditText searchEditText;

    private TextView addNoteHintView;

    View colorBar;

    private int customColor;

    private FilePickerHelper imagePicker;

    private boolean isRecording = false;
    private MediaPlayer mediaPlayer;
    private int fontSize;

    private boolean fromExternalIntent;

    private int appWidgetId;

    private String audioPath;

    private TextView countView;

    private ImageView attachButton;

    private ImageView closeImage;

    private ImageView actionButton;

    private AppCompatSeekBar audioSeekBar;

    private TextView bottomLabel;

    private TextView currentTimeView;

    private ImageView playImage;
    AudioRecorder audioPlayer;

    String bgFilePath;

    private FastWordsRvAdapter fastWordsAdapter;
    ZzImageBox imageBox;

    /**
     * Order matters here: contentEditText is looked up before the listeners that use it are set,
     * and countView is looked up only near the end, so the typeface block earlier still sees it as
     * null and skips it.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        // Slide-to-close is turned off only when the preference is set. Otherwise the helper's own
        // default applies.
        if (PreferenceUtils.getBoolean("sp_key_of_is_disable_slide_close_edit", false)) {
            SpanPicHelper.get(this).setSlideCloseEnabled(false);
        }
        transBar(this);
        // A failure to start the OCR service is logged and ignored, so the rest of the screen
        // still comes up without it.
        try {
            initOcrService();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The default is 18 when the preference was never set. The same key and default are read
        // again when the text size is applied further down.
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18);

        // 初始化ActivityResultManager
        activityResultManager = new PermissionHelper(SpanPicWordAddImmersiveActivity.this);

        // 获取结果回调
        activityResultManager.setCallback(new PermissionHelper.Callback() {
            // Runs only when every requested permission was granted, and then speaks a piece of
            // the note text.
            @Override
            public void onGranted() {
                if (activityResultManager.hasAllPermissions()) {
                    // The callback may arrive before the edit text is looked up, so it returns
                    // early rather than throwing.
                    if (contentEditText == null) {
                        return;
                    }
                    int selectionStart = contentEditText.getSelectionStart();
                    int selectionEnd = contentEditText.getSelectionEnd();
                    Editable editable = contentEditText.getText();
                    if (editable == null) {
                        return;
                    }
                    String text = editable.toString();
                    // The selection can run backwards, with start after end, so the two indexes
                    // are ordered before calling substring.
                    if (selectionStart != selectionEnd) {
                        if (selectionStart < selectionEnd) {
                            try {
                                contentEditText.speak(EditTextHelper.toDisplayText(text.substring(selectionStart, selectionEnd)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                contentEditText.speak(EditTextHelper.toDisplayText(text.substring(selectionEnd, selectionStart)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            // With no selection, a caret at either end of the text speaks the
                            // whole note. A caret inside the text speaks from the caret to the
                            // end.
                            if (selectionStart == text.length() || selectionStart == 0) {
                                contentEditText.speak(EditTextHelper.toDisplayText(text));
                            } else {
                                contentEditText.speak(EditTextHelper.toDisplayText(text.substring(selectionStart)));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });


        contentEditText = findViewById(R.id.et_content);

        final ImageView imageView = findViewById(R.id.iv_pic_bg);
        // Posted so the image has been measured. Before layout the width is 0, and the ratio would
        // divide by zero.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                int w = imageView.getMeasuredWidth();
                int h = imageView.getMeasuredHeight();
                if (w > 0) {
                    // The ratio is height over width as a double, for example 1600 / 800 = 2.0.
                    contentEditText.setBgPicRatio((h * 1.0 / w));
                }
            }
        });
        scrollView = findViewById(R.id.scroll_view);
        scrollView.setEditTextPlus(contentEditText);


        // Setting the classifier to null only exists on API 26 and up, so older devices skip the
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            contentEditText.setTextClassifier(null);
        }


        LinearLayout bottomBar = findViewById(R.id.ll_format_bar);
        scrollView.setBottomBar(bottomBar);

        VerticalSliderBar sliderBar = findViewById(R.id.slider_bar);
        sliderBar.bindScrollView(scrollView);

        colorBar = findViewById(R.id.color_bar);

        // Both lists are set up before the click handlers below, which may use them.
        initRecyclerViews2();
        initRecyclerViews();


        final ImageView imageViewBack = findViewById(com.qmuiteam.qmui.R.id.iv_back);
        imageViewBack.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With auto-save on, a long press on back just shows a hint. The
                // confirm-to-discard dialog below is reached only when auto-save is off.
                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_auto_save", true)) {
                    ToastHelper.showShortToast(getString(2131888158));
                    return true;
                }
                DialogUtils.showSimpleMessageDialog(SpanPicWordAddImmersiveActivity.this,
                        isNightMode(),
                        getString(2131886883),
                        getString(2131886624),
                        true,
                        new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String inputText) {
                                DialogUtils.dismissMessageDialog();
                                //退出
                                isEditing = true;
                                finish();
                                overridePendingTransition(2130772076, 2130772076);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                return true;
            }
        });
        final ImageView imageViewMenu = findViewById(R.id.iv_menu);
        final ImageView imageViewSetting = findViewById(R.id.iv_setting);
        imageViewSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current size of the background image is stored so the settings screen can
                // use the same dimensions.
                final ImageView imageView = findViewById(R.id.iv_pic_bg);
                int width = imageView.getMeasuredWidth();
                int height = imageView.getMeasuredHeight();
                PreferenceUtils.putInt("sp_key_of_edit_bg_pic_width", width);
                PreferenceUtils.putInt("sp_key_of_edit_bg_pic_height", height);

                Intent intent = new Intent(SpanPicWordAddImmersiveActivity.this, SettingEditActivity.class);
                startActivity(intent);
            }
        });
        imageViewSetting.setOnLongClickListener(v -> {
            startActivity(new Intent(
                    SpanPicWordAddImmersiveActivity.this,
                    SettingActivity.class
            ));
            return true;
        });
        ColorImageView imageViewPrev = findViewById(R.id.iv_prev);
        ColorImageView imageViewNext = findViewById(R.id.iv_next);
        ColorImageView imageViewSearch = findViewById(R.id.iv_search);
        imageViewSearch.setOnClickListener(v -> switchToEditMode());
        imageViewPrev.setOnClickListener(v -> goToPrevMatch());
        imageViewNext.setOnClickListener(v -> goToNextMatch());

        searchEditText = findViewById(R.id.et_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshSearchBar(false);
            }
        });


        // The padding preference is in dp with a default of 16. It is turned into pixels and
        // applied to all four sides.
        int editPadding = PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16);
        int pxPadding = UiUtils.dpToPxInt(editPadding);
        contentEditText.setPadding(pxPadding, pxPadding, pxPadding, pxPadding);

        setupDigitButtons();


        addNoteHintView = findViewById(R.id.tv_add_note_hint);
        imageBox = findViewById(R.id.iv_box);
        int tc = DrawableUtils.getThemeIconColor();
        imageBox.setIconColor(tc);
        addNoteHintView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openSettingEditSearch(getString(2131888155));
                return true;
            }
        });
        addNoteHintView.setOnClickListener(view -> showDatePicker());

        contentEditText.setMovementMethod(ClickableMovementMethod.getInstance());

        // If the custom font cannot be loaded, every view falls back to the default typeface and a
        // toast is shown.
        try {
            contentEditText.setTypeface(MyApplication.getFont());
            if (addNoteHintView != null) {
                addNoteHintView.setTypeface(MyApplication.getFont());
            }
            // countView is still null at this point, so this branch is never taken here.
            if (countView != null) {
                countView.setTypeface(MyApplication.getFont());
            }
        } catch (Exception e) {
            ToastHelper.showShortToast(getString(2131886996));
            contentEditText.setTypeface(Typeface.DEFAULT);
            if (addNoteHintView != null) {
                addNoteHintView.setTypeface(Typeface.DEFAULT);
            }
            if (countView != null) {
                countView.setTypeface(Typeface.DEFAULT);
            }
        }
        UiUtils.setTextSizeDp(PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18), contentEditText);

        final View playView = findViewById(R.id.iv_play_voice);
        playView.setVisibility(View.GONE);

        final ImageView resetImage = findViewById(R.id.iv_reset);
        resetImage.setVisibility(View.GONE);
        final ImageView shareImage = findViewById(R.id.iv_share_audio);
        shareImage.setVisibility(View.GONE);


        audioSeekBar = findViewById(R.id.seek_bar_play);
        setSeekBarIconColor(audioSeekBar);
        // The seek bar stays disabled until there is audio to play.
        audioSeekBar.setEnabled(false);
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seeks are applied only while playback is running and only for user drags.
                // Progress is counted in seconds, so 12 becomes 12000 ms. A position at or past
                // the duration is ignored.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    if (fromUser) {
                        int dp = progress * 1000;
                        if (dp < mediaPlayer.getDuration()) {
                            mediaPlayer.seekTo(dp);
                        }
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
        bottomLabel = findViewById(R.id.tv_label_bottom);
        currentTimeView = findViewById(R.id.tv_current_time);
        int toolTextColor = FontThemeUtils.getCustomToolTextColor();
        bottomLabel.setTextColor(toolTextColor);
        currentTimeView.setTextColor(toolTextColor);

        actionButton = findViewById(R.id.iv_pic_voice);
        actionButton.setOnClickListener(v -> requestStoragePermission());


        attachButton = findViewById(R.id.iv_voice);
        closeImage = findViewById(R.id.iv_recording_close);
        closeImage.setOnClickListener(v -> {
            // The close button stops recognition while recording and stops playback otherwise. It
            // does nothing when there is no player.
            if (audioPlayer != null) {
                if (audioPlayer.isRecording()) {
                    stopVoiceRecognition();
                } else {
                    stopVoice();
                }
            }

        });
        attachButton.setOnClickListener(new AudioRecordClickListener(this));

        playImage = findViewById(R.id.iv_play_voice);
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A playback error shows the message and puts back the idle play icon.
                try {
                    togglePlayback();
                } catch (Exception e) {
                    ToastHelper.showShortToast("录音文件播放异常：" + e.getMessage());
                    playImage.setImageResource(2131231489);
                }
            }
        });
        ImageView resetButton = findViewById(R.id.iv_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    resetAudio();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ImageView shareImageView = findViewById(R.id.iv_share_audio);
        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped first, in its own try, so a failure there does not block
                // sharing the file.
                if (audioPath != null) {
                    try {
                        stopPlayback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        ShareUtils.shareFile(SpanPicWordAddImmersiveActivity.this, getString(2131887958), new File(audioPath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        ImageView iconView = findViewById(R.id.iv_tool_1_setting);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpanPicWordAddImmersiveActivity.this, SettingFunctionToolActivity.class);
                startActivity(intent);
            }
        });
        iconView.setOnLongClickListener(v -> {
            startActivity(new Intent(
                    SpanPicWordAddImmersiveActivity.this,
                    FunctionOrderActivity.class
            ));
            return true;
        });
        ImageView toolIcon = findViewById(R.id.iv_tool_setting);
        toolIcon.setVisibility(PreferenceUtils.getBoolean("sp_key_of_is_show_tool_setting_btn", true) ? View.VISIBLE : View.GONE);
        toolIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpanPicWordAddImmersiveActivity.this, SettingFunctionToolActivity.class);
                startActivity(intent);
            }
        });
        toolIcon.setOnLongClickListener(v -> {
            startActivity(new Intent(
                    SpanPicWordAddImmersiveActivity.this,
                    FunctionOrderActivity.class
            ));
            return true;
        });

        imageViewMenu.setOnLongClickListener(v -> {
            openSettingEditSearch(getString(2131887963));
            return true;
        });
        imageViewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu index maps to the string array order. Reordering that array changes
                // which action each row runs.
                applyImmersiveMode();
                final String[] items = getResources().getStringArray(2130903080);
                showListDialog(getString(2131886508), false, true, items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Editable editable;
                        switch (which) {
                            case 0:
                                //分享
                                editable = contentEditText.getText();
                                if (editable != null) {
                                    try {
                                        ShareUtils.shareTextContent(SpanPicWordAddImmersiveActivity.this,
                                                EditTextHelper.replaceOrderedListLabels(editable.toString(), false));
                                    } catch (Exception e) {

                                    }
                                }
                                break;
                            case 1:
                                //分享为文件
                                editable = contentEditText.getText();
                                if (editable != null) {
                                    try {
                                        ShareUtils.shareTextFile(SpanPicWordAddImmersiveActivity.this,
                                                EditTextHelper.replaceOrderedListLabels(editable.toString(), false));
                                    } catch (Exception e) {

                                    }
                                }
                                break;
                            case 2:
                                //分享为...
                                editable = contentEditText.getText();
                                if (editable != null) {
                                    final Editable shareEditable = editable;
                                    String[] items = ResourceUtils.getStringArray(2130903101);
                                    showListDialog(getString(2131886514), items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog1, int which1) {
                                            switch (which1) {
                                                case 0:
                                                    //HTML
                                                    try {
                                                        ShareUtils.shareHtmlContent(SpanPicWordAddImmersiveActivity.this,
                                                                EditTextHelper.replaceOrderedListLabels(shareEditable.toString(), false));
                                                    } catch (Exception e) {

                                                    }
                                                    break;
                                                case 1:
                                                    //图片
                                                    ShareUtils.shareAsImage(SpanPicWordAddImmersiveActivity.this,
                                                            EditTextHelper.replaceOrderedListLabels(shareEditable.toString(), false));
                                                    break;
                                            }
                                        }
                                    });

                                }
                                break;
                            case 3:
                                //通过邮件分享
                                editable = contentEditText.getText();
                                if (editable != null) {
                                    try {
                                        ShareUtils.shareByEmail(SpanPicWordAddImmersiveActivity.this,
                                                EditTextHelper.replaceOrderedListLabels(editable.toString(), false));
                                    } catch (Exception e) {

                                    }
                                }
                                break;
                            case 4:
                                // Each case records a menu code in colorIndex2 before running the
                                // action. The codes do not follow the row index.
                                colorIndex2 = 1;
                                try {
                                    judgeEditForBgChoose();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 5:
                                colorIndex2 = 3;
                                try {
                                    judgeEditForPicChoose();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 6:
                                colorIndex2 = 2;
                                try {
                                    showInsertMenu2();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 7:
                                colorIndex2 = 4;
                                try {
                                    judgeEditThenLeave();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 8:
                                colorIndex2 = 7;
                                shareNoteFiles();
                                break;
                            case 9:
                                colorIndex2 = 6;
                                try {
                                    judgeEditThenExit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 10:
                                colorIndex2 = 11;
                                showFileNameDialog();
                                break;
                            case 11:
                                //导入
                                colorIndex2 = 17;
                                importFileWithPermission(false);
                                break;
                            case 12:
                                //导入图片文字
                                colorIndex2 = 16;
                                importFileWithPermission(true);
                                break;
                            // Recycle is the only action that does not set colorIndex2.
                            case 13:
                                //移入回收站
                                confirmMoveToRecycle();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });

        imageBox.setListener(new ImageBoxListener(this));

        // After recreation, the id saved in the instance state is reloaded from the database. A
        // missing note leaves the editor empty.
        if (savedInstanceState != null) {

            if (isFormatBarVisible()) {
                switchToEditMode();
            }
            tempNoteId = savedInstanceState.getLong("tempNoteId");
            Note note = NoteDbUtils.findNoteById(getRealm(), tempNoteId);
            ToastHelper.showShortToast(getString(2131888056));
            if (note != null) {
                try {
                    bindNote(note);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131888305) + e.getMessage());
                }
            }

        } else {

            // The creation time in milliseconds doubles as a temporary id for the new note.
            tempNoteId = System.currentTimeMillis();
            contentEditText.setNoteId(tempNoteId);
            addNoteHintView.setText(DateFormatUtils.formatDate(System.currentTimeMillis()));
            //判断是否从插件添加笔记进入
            appWidgetId = getIntent().getIntExtra("appWidgetId", -1);
            // Despite its name, isRecording here holds the "fromDir" extra. When it is set, the
            // folder comes from the widget's stored preference. In both paths the default folder
            // id is 123.
            isRecording = getIntent().getBooleanExtra("fromDir", false);
            if (isRecording) {
                dirId = PreferenceUtils.getLongOrDefault(appWidgetId + "_WIDGET_DIR_ID", 123L);
            } else {
                dirId = getIntent().getLongExtra("dirId", 123L);
            }

            fromExternalIntent = getIntent().getBooleanExtra("fromQuickSetting", false);

            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action)) {
                MyApplication.setIsSharing(true);
                // Plain-text shares go to handleSharedFile and image shares to handleSharedText.
                // Both calls are kept as written.
                if ("text/plain".equals(type) || "text/*".equals(type)) {
                    handleSharedFile(intent);
                } else if (type != null && type.startsWith("image/")) {
                    handleSharedText(intent);
                } else if (type != null && type.startsWith("audio/")) {
                    // 处理单个音频文件
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    String filePath = NoteFileUtils.resolveFilePath(getContext(), uri, true);
                    // The MIME type reported by the resolver decides whether the audio is mp3. An
                    // unknown type shows a toast and nothing is loaded.
                    String type1 = getContentResolver().getType(uri);
                    if (type1 != null) {
                        boolean isMp3 = type1.toLowerCase().contains("mp3");
                        loadVoiceFile(filePath != null ? new File(filePath) : null, uri, isMp3);
                    } else {
                        ToastHelper.showShortToast(getString(2131887565));
                    }
                } else if (type != null && type.startsWith("*/*")) {
                    ToastHelper.showShortToast(getString(2131887565));
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                MyApplication.setIsSharing(true);
                if (type != null && type.startsWith("image/")) {
                    handleSharedStreams(intent);
                } else if (type != null && type.startsWith("*/*")) {
                    ToastHelper.showShortToast(getString(2131887565));
                }
            } else if (Intent.ACTION_PROCESS_TEXT.equals(action)) {
                MyApplication.setIsSharing(true);
                handleProcessText(intent);
            } else if (Intent.ACTION_VIEW.equals(action)) {
                MyApplication.setIsSharing(true);
                loadTextFromIntent(intent);
            } else {
                // A plain new note gets a leading indent only when the preference is on. An error
                // there is only reported.
                boolean enableTab = PreferenceUtils.getBoolean("sp_key_of_is_enable_new_note_tab", false);
                if (enableTab) {
                    try {
                        contentEditText.addIndent();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887619));
                    }
                }
            }

            // Focus is requested after layout, and only once the first-visit guide has already
            // been shown.
            if (!PreferenceUtils.getBoolean("sp_key_of_is_fist_add_note_page", true)) {
                contentEditText.post(() -> contentEditText.requestFocus());
            }
        }


        // Added after any shared or restored content is loaded. Each edit clears isEditing and
        // refreshes the word count. Errors from the edit text helpers are swallowed so typing is
        // never interrupted.
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                try {
                    contentEditText.handleBeforeTextChanged(s, start, count, after);
                } catch (Exception e) {
                    // 不处理异常
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isEditing = false;
                String text = s.toString();
                updateWordCountText(text);
                try {
                    contentEditText.handleAfterTextChanged(s);
                } catch (Exception e) {
                    // 不处理异常
                }
            }
        });
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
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
                KeyboardUtils2.hideSoftInput(SpanPicWordAddImmersiveActivity.this);
                return super.onSingleTapConfirmed(e);
            }
        });
        View rootView = findViewById(R.id.root_view);
        // The root view consumes every touch and passes it to the detector. A double tap scrolls
        // to the top, and a single tap hides the keyboard.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (detector != null) {
                    detector.onTouchEvent(event);
                }
                return true;
            }
        });


        countView = findViewById(R.id.tv_count);
        // Returns false so the count view's long press still fires after the detector has seen the
        // event.
        countView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (detector != null) {
                    detector.onTouchEvent(event);
                }
                return false;
            }
        });
        countView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openSettingEditSearch(getString(2131887902));
                return true;
            }
        });

        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before leaving, recording is resumed or finalized, the text is copied, and an
                // empty note is handled, and only then is RESULT_OK returned.
                resumeRecording();
                copyTextOnExit();
                handleEmptyNote();
                //完成编辑页面，回传数据
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();

                overridePendingTransition(2130772076, 2130772076);
            }
        });

        lazyLoader = new DisposableHolder.Builder(this)
                .addTarget(R.id.iv_pic, 2130970806)
                .build();

        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posted so the background event and the guide overlays run after layout. If the guide
        // fails, it is marked as seen so it is not tried again.
        final View animatorEdit = findViewById(R.id.ll_edit);
        animatorEdit.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
                try {
                    showGuideOverlays();
                } catch (Exception e) {
                    e.printStackTrace();
                    PreferenceUtils.putBoolean("sp_key_of_is_fist_add_note_page", false);
                }
            }
        });

    }
}
