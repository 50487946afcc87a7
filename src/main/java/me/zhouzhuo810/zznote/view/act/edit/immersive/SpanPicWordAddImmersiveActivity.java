package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.RecyclerView;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseCharEntity;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.ColorResHelper;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.NoteHelper;
import me.zhouzhuo810.zznote.utils.PdfExport;
import me.zhouzhuo810.zznote.utils.PinyinUtils;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.ToolHelper;
import me.zhouzhuo810.zznote.utils.WidgetHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingColorCodeActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseCharRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.SearchEditText;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import me.zhouzhuo810.zznote.widget.theme.LineView;

import picker.DatePickerHelper;

import tip.DialogUtils2;

import audio.AudioRecordPlayer;

import holder.DisposableHolder;

/**
 * Note editing screen. It keeps saved and modified as separate flags: paragraph edits clear saved
 * and, except for moving a paragraph to the top or bottom, also set modified.
 */
public class SpanPicWordAddImmersiveActivity extends BaseActivity {

    private ImageView playImage;
    private AppCompatSeekBar audioSeekBar;
    private Disposable audioTimerDisposable;
    private ImageView audioCloseImage;
    private RecyclerView functionToolRecyclerView;
    private RecyclerView fastWordsRecyclerView;
    private FunctionToolAdapter functionToolAdapter;
    private int keyboardHeight;
    private int contentHeight;
    private long audioDuration;
    private long audioPosition;
    private Disposable recordTimerDisposable;
    private AudioRecordPlayer audioRecordPlayer;
    private FastWordsRvAdapter fastWordsAdapter;
    DatePickerHelper datePicker;
    private long lastSaveTime;
    private TextView creationTimeView;
    private TextView festivalLabel;
    private boolean fromExternalIntent;
    private String bgFilePath;
    TextView countView;
    FixSelectionEditTextPlus contentEditText;
    private long noteId;
    private DoubleClickNestedScrollView nestedScrollView;
    ZzImageBox imageBox;
    private ImageView bgImage;
    private NoteHelper noteHelper;
    TextView infoText;
    TextView labelView;
    TextView dateHeaderView;
    private ImageView moreImage;
    private long timeMillis;
    private SearchEditText searchEditText;
    private int cursorPosition;
    private Disposable autoSaveDisposable;
    View colorBar;
    private int noteType;
    private boolean isEditing;
    String audioPath;
    private FilePickerHelper imagePicker;
    private DisposableHolder disposableHolder;
    ToolHelper toolHelper;
    private int fontSize;
    private boolean isPreview;
    WidgetHelper widgetHelper;
    private String noteTitle;
    private int noteColor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private MediaPlayer mediaPlayer;
    boolean saved = false;
    private boolean loaded = false;
    private boolean modified = false;
    int cameraMode = 0;
    int startLine = 0;
    int endLine = 0;
    private int recordSeconds = 0;
    private long lastClickTime = 0L;
    boolean isPlaying = false;
    private boolean isRecording = false;
    private boolean isPaused = false;
    private boolean deleted = false;
    private int editPosition = -1;
    private int searchIndex = 0;
    private int pageIndex = 1;

    private void pickAudioFile() {
        // Mode 20 marks the next picker result as an audio pick. The picker is created lazily and
        // reused on later calls.
        cameraMode = 20;
        if (imagePicker == null) {
            imagePicker = new FilePickerHelper(this);
        }
        imagePicker.pickFile("audio/*", getString(2131886475), false, true);
        ToastHelper.showShortToast(getString(2131886504));
    }

    private void runFunctionItem(int index) {
        List<FunctionEntity> data = functionToolAdapter.getData();
        // The index comes from the tool list position. An out-of-range index, a null data list or
        // a null item does nothing. Codes that no branch below handles are ignored the same way.
        if (data == null || index < 0 || index >= data.size()) {
            return;
        }
        FunctionEntity item = data.get(index);
        if (item == null) {
            return;
        }
        int code = item.getFunctionCode();
        // Code 0 maps dialog choice 0 to applyOption(false) and choice 1 to applyOption(true). Any
        // other choice does nothing.
        if (code == 0) {
            showListDialog(getString(2131886508), ResourceUtils.getStringArray(2130903066),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    contentEditText.applyOption(false);
                                    break;
                                case 1:
                                    contentEditText.applyOption(true);
                                    break;
                            }
                        }
                    });
        } else if (code == 1) {
            // 数字序号
            try {
                int curWindowStartPos = contentEditText.getSelectionStart();
                int curWindowEndPos = contentEditText.getSelectionEnd();
                // When nothing is selected, start equals end and only the numbered item at the
                // cursor is toggled, using the label saved in preferences or "、" by default. A
                // real selection instead opens the dialog to add or remove numbering across the
                // range.
                if (curWindowStartPos == curWindowEndPos) {
                    String ulistLabel = PrefsUtils.getStringOrDefault("sp_key_of_tool_ul_label", "、");
                    contentEditText.toggleNumberedItem(ulistLabel, curWindowStartPos);
                } else {
                    // The selection bounds are captured before the dialog opens. This way the
                    // range applied is the one that was selected when the tool was tapped, even if
                    // the cursor moves while the dialog is up.
                    showListDialog(getString(2131886508), ResourceUtils.getStringArray(2130903071),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            contentEditText.addNumberedList(curWindowStartPos, curWindowEndPos, true);
                                            saved = false;
                                            modified = true;
                                            DialogUtils2.showTip(SpanPicWordAddImmersiveActivity.this, "添加数字序号");
                                            break;
                                        case 1:
                                            contentEditText.addNumberedList(curWindowStartPos, curWindowEndPos, false);
                                            saved = false;
                                            modified = true;
                                            DialogUtils2.showTip(SpanPicWordAddImmersiveActivity.this, "取消数字序号");
                                            break;
                                    }
                                }
                            });
                }
                // The return sits inside the try block. If an exception is thrown, execution falls
                // out of the catch and reaches the end of the method, which has nothing after it,
                // so the failure is silent.
                return;
            } catch (Throwable ignored) {
            }
        } else if (code == 3) {
            showTitleMenuDialog();
        } else if (code == 6) {
            // 复制选中内容、当前段落或全部内容
            CharSequence text = contentEditText.getText();
            try {
                CharSequence cur = contentEditText.getSelectionSeq();
                // When there is a selection, it is copied straight away with no dialog. A null
                // result means there is no selection, and the user is then asked to choose between
                // copying the current line or the whole text.
                if (cur != null) {
                    ClipboardUtils.copyToClipboardEx(getString(R.string.app_name), cur);
                    ToastHelper.showShortToast(getString(2131887568));
                    return;
                }
                // Immersive mode is applied again before the copy dialog, because opening a dialog
                // can bring the system bars back.
                applyImmersiveMode();
                showListDialog(getString(2131886508), ResourceUtils.getStringArray(2130903053),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    CharSequence seq = contentEditText.getCurLineText();
                                    ClipboardUtils.copyToClipboardEx(getString(R.string.app_name), seq);
                                } else {
                                    ClipboardUtils.copyToClipboardEx(getString(R.string.app_name), text);
                                }
                                ToastHelper.showShortToast(getString(2131887568));
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(2131886659));
            }
            return;
        } else if (code == 9) {
            startActivity(new Intent(this, SettingColorCodeActivity.class));
            return;
        } else if (code == 12) {
            // 插入
            EditTextHelper.showInsertDialog(this, contentEditText, false);
            return;
        } else if (code == 17) {
            openSettingToolSearch(getString(2131888276));
            return;
        } else if (code == 32) {
            openSettingToolSearch(getString(2131887903));
            return;
        } else if (code == 43) {
            // 打段落标记
            try {
                int start = contentEditText.getSelectionStart();
                contentEditText.insertBlockSpan(start, contentEditText.getCurrentTextColor());
            } catch (Exception e) {
                ToastHelper.showShortToast(getString(2131887619));
            }
            return;
        } else if (code == 47) {
            // 选中段落
            try {
                contentEditText.selectCurrentItem(true);
                DialogUtils2.showTip(SpanPicWordAddImmersiveActivity.this, "选中段落2");
            } catch (Throwable e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(2131887619));
            }
            return;
        } else if (code == 14) {
            openSettingEditSearch(getString(2131887904));
            return;
        } else if (code == 15) {
            // 字颜色
            applyFontColor(false, true);
            return;
        } else if (code == 19) {
            // 段落加粗
            try {
                contentEditText.applyBoldToCurrentLine();
                saved = false;
                modified = true;
                DialogUtils2.showTip(SpanPicWordAddImmersiveActivity.this, "段落加粗");
            } catch (Throwable ignored) {
            }
            return;
        } else if (code == 20) {
            showTableListDialog();
            // Immersive mode is re-applied after the table list dialog opens. The mind map dialog
            // below does the same.
            applyImmersiveMode();
            return;
        } else if (code == 21) {
            // 段落文字大小
            try {
                contentEditText.changeCurrentParagraphTextSize();
                saved = false;
                modified = true;
                DialogUtils2.showTip(SpanPicWordAddImmersiveActivity.this, "段落文字大小");
            } catch (Throwable ignored) {
            }
            return;
        } else if (code == 22) {
            // 段背景颜色
            applyFontColor(true, true);
            return;
        } else if (code == 23) {
            showMindMapListDialog();
            applyImmersiveMode();
            return;
        } else if (code == 27) {
            // 段落下划线
            try {
                contentEditText.selectCurrentLine();
                saved = false;
                modified = true;
                DialogUtils2.showTip(SpanPicWordAddImmersiveActivity.this, "段落下划线");
            } catch (Throwable ignored) {
            }
            return;
        } else if (code == 28) {
            // 段落置顶
            try {
                // Moving a paragraph clears saved but does not set modified, unlike the style
                // changes in the branches around it.
                contentEditText.moveCurrentParagraphToTop();
                saved = false;
                DialogUtils2.showTip(SpanPicWordAddImmersiveActivity.this, "段落置顶");
            } catch (Throwable e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(2131887619));
            }
            return;
        } else if (code == 29) {
            // 段落置底
            try {
                contentEditText.moveCurrentParagraphToBottom();
                saved = false;
                DialogUtils2.showTip(SpanPicWordAddImmersiveActivity.this, "段落置底");
            } catch (Throwable e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(2131887619));
            }
            return;
        } else if (code == 36) {
            // 段落倾斜
            try {
                contentEditText.italicCurrentParagraph();
                saved = false;
                modified = true;
                DialogUtils2.showTip(SpanPicWordAddImmersiveActivity.this, "段落倾斜");
            } catch (Throwable ignored) {
            }
            return;
        } else if (code == 37) {
            //段落删除线
            try {
                contentEditText.strikeCurrentParagraph();
                saved = false;
                modified = true;
                DialogUtils2.showTip(SpanPicWordAddImmersiveActivity.this, "段落删除线");
            } catch (Throwable ignored) {
            }
            return;
        } else if (code == 38) {
            // 格式化
            try {
                // Reformatting changes neither saved nor modified.
                contentEditText.refreshStyles();
                DialogUtils2.showTip(SpanPicWordAddImmersiveActivity.this, "格式化");
            } catch (Throwable ignored) {
            }
            return;
        }
    }

    private void applyToolBackground(ImageView ivBg, Uri bgUrl, boolean isNightMode) {
        ivBg.setImageURI(bgUrl);
        int color = 0;
        if (isNightMode) {
            color = PrefsUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_night", ColorResHelper.getColor(2131099858));
        } else {
            color = PrefsUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_day", ColorResHelper.getColor(2131099857));
        }
        // When there is no background image, the stored tool color and the plain divider colors
        // are applied as they are. The branch below fades them so the image can show through.
        if (bgUrl == null) {
            if (isNightMode) {
                findViewById(R.id.bottom_view1).setBackgroundColor(color);
                findViewById(R.id.bottom_view_2).setBackgroundColor(color);
                findViewById(R.id.iv_settings).setBackgroundColor(color);
                findViewById(R.id.start_ll).setBackgroundColor(color);
                findViewById(R.id.start_ll1).setBackgroundColor(color);
                findViewById(R.id.end_ll).setBackgroundColor(color);
                findViewById(R.id.end_ll1).setBackgroundColor(color);
                int colorLine = ColorResHelper.getColor(2131099787);
                findViewById(R.id.line101).setBackgroundColor(colorLine);
                findViewById(R.id.line102).setBackgroundColor(colorLine);
                findViewById(R.id.line103).setBackgroundColor(colorLine);
                findViewById(R.id.line104).setBackgroundColor(colorLine);
                findViewById(R.id.line105).setBackgroundColor(colorLine);
                findViewById(R.id.line106).setBackgroundColor(colorLine);
                findViewById(R.id.line107).setBackgroundColor(colorLine);
                LinearLayout topLl = findViewById(R.id.top_ll);
                // Only LineView children of top_ll are recolored, so the buttons in the same row
                // keep their own backgrounds.
                for (int i = 0; i < topLl.getChildCount(); i++) {
                    View v = topLl.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
                LinearLayout topLl2 = findViewById(R.id.top_ll2);
                for (int i = 0; i < topLl2.getChildCount(); i++) {
                    View v = topLl2.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
            } else {
                View view = findViewById(R.id.bottom_view1);
                view.setBackgroundColor(color);
                findViewById(R.id.bottom_view_2).setBackgroundColor(color);
                findViewById(R.id.iv_settings).setBackgroundColor(color);
                findViewById(R.id.start_ll).setBackgroundColor(color);
                findViewById(R.id.start_ll1).setBackgroundColor(color);
                findViewById(R.id.end_ll).setBackgroundColor(color);
                findViewById(R.id.end_ll1).setBackgroundColor(color);
                int colorLine = ColorResHelper.getColor(2131099784);
                findViewById(R.id.line101).setBackgroundColor(colorLine);
                findViewById(R.id.line102).setBackgroundColor(colorLine);
                findViewById(R.id.line103).setBackgroundColor(colorLine);
                findViewById(R.id.line104).setBackgroundColor(colorLine);
                findViewById(R.id.line105).setBackgroundColor(colorLine);
                findViewById(R.id.line106).setBackgroundColor(colorLine);
                findViewById(R.id.line107).setBackgroundColor(colorLine);
                LinearLayout topLl = findViewById(R.id.top_ll);
                for (int i = 0; i < topLl.getChildCount(); i++) {
                    View v = topLl.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
                LinearLayout topLl2 = findViewById(R.id.top_ll2);
                for (int i = 0; i < topLl2.getChildCount(); i++) {
                    View v = topLl2.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
            }
        } else {
            // 有背景图时，默认工具栏颜色改为半透明
            if ((color == ColorResHelper.getColor(2131099858)
                    || color == ColorResHelper.getColor(2131099857))) {
                // Color.alpha gives a value from 0 to 255. For example, an opaque default of
                // 0xFFxxxxxx has alpha 255, which is over 50, so it gets faded. A color already at
                // alpha 50 or below is left as it is.
                int alpha = Color.alpha(color);
                if (alpha > 50) {
                    // The shared toolbar color is faded only when it still equals one of the two
                    // default tool colors and its alpha is above 50. A custom color chosen in
                    // settings keeps its own alpha.
                    color = alpha50(color);
                }
            }
            if (isNightMode) {
                findViewById(R.id.bottom_view1).setBackgroundColor(color);
                findViewById(R.id.bottom_view_2).setBackgroundColor(color);
                findViewById(R.id.iv_settings).setBackgroundColor(color);
                findViewById(R.id.start_ll).setBackgroundColor(color);
                findViewById(R.id.start_ll1).setBackgroundColor(color);
                findViewById(R.id.end_ll).setBackgroundColor(color);
                findViewById(R.id.end_ll1).setBackgroundColor(color);
                // When there is a background image, the divider color goes through alpha90 while
                // the toolbar color only goes through alpha50 when it is a default. This means a
                // custom toolbar color can stay opaque while its dividers are faded.
                int colorLine = alpha90(ColorResHelper.getColor(2131099787));
                findViewById(R.id.line101).setBackgroundColor(colorLine);
                findViewById(R.id.line102).setBackgroundColor(colorLine);
                findViewById(R.id.line103).setBackgroundColor(colorLine);
                findViewById(R.id.line104).setBackgroundColor(colorLine);
                findViewById(R.id.line105).setBackgroundColor(colorLine);
                findViewById(R.id.line106).setBackgroundColor(colorLine);
                findViewById(R.id.line107).setBackgroundColor(colorLine);
                LinearLayout topLl = findViewById(R.id.top_ll);
                for (int i = 0; i < topLl.getChildCount(); i++) {
                    View v = topLl.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
                LinearLayout topLl2 = findViewById(R.id.top_ll2);
                for (int i = 0; i < topLl2.getChildCount(); i++) {
                    View v = topLl2.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
            } else {
                View view = findViewById(R.id.bottom_view1);
                view.setBackgroundColor(color);
                findViewById(R.id.bottom_view_2).setBackgroundColor(color);
                findViewById(R.id.iv_settings).setBackgroundColor(color);
                findViewById(R.id.start_ll).setBackgroundColor(color);
                findViewById(R.id.start_ll1).setBackgroundColor(color);
                findViewById(R.id.end_ll).setBackgroundColor(color);
                findViewById(R.id.end_ll1).setBackgroundColor(color);
                int colorLine = alpha90(ColorResHelper.getColor(2131099784));
                findViewById(R.id.line101).setBackgroundColor(colorLine);
                findViewById(R.id.line102).setBackgroundColor(colorLine);
                findViewById(R.id.line103).setBackgroundColor(colorLine);
                findViewById(R.id.line104).setBackgroundColor(colorLine);
                findViewById(R.id.line105).setBackgroundColor(colorLine);
                findViewById(R.id.line106).setBackgroundColor(colorLine);
                findViewById(R.id.line107).setBackgroundColor(colorLine);
                LinearLayout topLl = findViewById(R.id.top_ll);
                for (int i = 0; i < topLl.getChildCount(); i++) {
                    View v = topLl.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
                LinearLayout topLl2 = findViewById(R.id.top_ll2);
                for (int i = 0; i < topLl2.getChildCount(); i++) {
                    View v = topLl2.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
            }
        }
    }

    private void showMoreDialog() {
        showListDialog(getString(2131886508), ResourceUtils.getStringArray(2130903074), new ImageSourceDialogListener(this));
    }

    private void importFileWithPermission(boolean isMd) {
        SpanPicWordAddImmersiveActivity that = this;
        // The export starts only through the permission request callback, so nothing is written
        // until manage-file permission has been handled.
        requestManageFilePermission(() -> {
            PdfExport.exportEditText(that.contentEditText, that, new ExportResultCallback(that, isMd));
        });
    }

    private void showCharPicker() {
        try {
            // The keyboard is hidden first so the character dialog is not covered by it. A failure
            // here is only logged, and the dialog still opens.
            KeyboardUtils2.hideSoftInputForView(contentEditText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only one secure view dialog is shown at a time, so repeated taps while it is open return
        // early.
        if (DialogUtils.isSecureViewDialogShowing()) {
            return;
        }
        View viewRoot = LayoutInflater.from(this).inflate(2131493255, null);
        ResourceUtils.scaleView(viewRoot);
        RecyclerView rv = viewRoot.findViewById(R.id.recycle_view);
        rv.setLayoutManager(new FixGridLayoutManager(this, 6, RecyclerView.VERTICAL, false));
        boolean isDark = isNightMode();
        viewRoot.findViewById(R.id.header_background).setBackgroundColor(ColorResHelper.getColor(isDark ? 2131099779 : 2131099778));

        String[] charArray = ColorResHelper.getStringArray(2130903050);
        String[] charNameArray = ColorResHelper.getStringArray(2130903049);

        List<ChooseCharEntity> chars = new ArrayList<>();
        // The name array is indexed with the same i as the character array, so it must have at
        // least as many entries as the character array. PinyinUtils.toInt turns each name into the
        // cursor offset used after insertion, with 1 as the fallback.
        for (int i = 0; i < charArray.length; i++) {
            chars.add(new ChooseCharEntity(PinyinUtils.toInt(charNameArray[i], 1), charArray[i]));
        }

        ChooseCharRvAdapter adapter = new ChooseCharRvAdapter(this, chars);
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The bounds check guards against stale clicks. The dialog is dismissed even when
                // the position is out of range.
                if (position >= 0 && position < adapter.getItemCount()) {
                    ChooseCharEntity entity = adapter.getData().get(position);
                    int index = entity.getIndex();
                    String text = entity.getName();
                    int start = contentEditText.getSelectionStart();
                    Editable edit = contentEditText.getText();
                    if (edit != null) {
                        // The character is inserted at the selection start. The cursor is then
                        // placed index characters past that point. For example, if start is 10 and
                        // index is 1, the cursor lands at 11. A position past the end of the text
                        // throws, and the exception is swallowed.
                        edit.insert(start, text);
                        try {
                            contentEditText.setSelection(start + index);
                        } catch (Exception ignored) {

                        }
                    }
                }

                DialogUtils.dismissSecureViewDialog();
            }
        });
        rv.setAdapter(adapter);

        // The dialog is shown only while the activity is visible. Otherwise the built view is
        // discarded.
        if (isActVisible()) {
            DialogUtils.showSecureViewDialog(this, viewRoot, true, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                }
            }, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // After the dialog closes, the 150 ms delay gives the dismissal time to finish
                    // before the soft keyboard is toggled back.
                    AsyncUtils.delay(150L, TimeUnit.MILLISECONDS, new Consumer<Long>() {
                        @Override
                        public void accept(Long value) {
                            KeyboardUtils2.toggleSoftInput2();
                        }
                    });
                }
            });
        }
    }
}
