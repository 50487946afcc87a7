package me.zhouzhuo810.zznote.view.act.edit.immersive;

import analytics.DialogUtils2;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;

import java.io.File;
import java.util.List;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

public class SpanPicWordDetailImmersiveActivity extends BaseActivity {

    DoubleClickNestedScrollView scrollView;
    FixSelectionEditTextPlus editText;
    private FunctionToolAdapter functionToolAdapter;

    boolean isSaved = false;
    private boolean delete = false;
    private boolean autoSaveEnabled = false;
    private boolean isStyleChanged = false;
    int editMode = 0;
    private boolean isReadMode = false;
    private int appWidgetId = -1;
    boolean isEdited = false;

    private PermissionHelper dialogHelper;

    private int customColor;

    private String audioPath; // 音频文件路径
    private AppCompatSeekBar audioSeekBar; // 音频播放进度条
    private ImageView playButton;
    private boolean hasAudio;
    private int voiceDuration; // 语音时长

    private TextView currentTimeText, currentTimeText2;

    private boolean isEditMode;

    /**
     * 执行工具栏功能
     *
     * @param position 功能位置
     */
    private void executeFunction(int position) {
        // Maps the tapped toolbar item to its action by function code, not by position, so
        // reordering the toolbar does not change what a code does. A null list, an out-of-range
        // position, a null entry or an unknown code does nothing.
        List<FunctionEntity> list = (List<FunctionEntity>) functionToolAdapter.getItems();
        // The position comes from the adapter and may be stale after the list changes, so it is
        // checked against the current size before use.
        if (list != null && position >= 0 && position < list.size()) {
            FunctionEntity function = list.get(position);
            if (function != null) {
                switch (function.getFunctionCode()) {
                    case 19: // 加粗
                        try {
                            editText.setBoldSelection();
                            isStyleChanged = true;
                            isSaved = false;
                            DialogUtils2.onEvent(this, "加粗");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 38: // 格式化
                        EditTextHelper.showEditorActionDialog(editText, this);
                        DialogUtils2.onEvent(this, "格式化");
                        break;
                    case 6: // 复制
                        // The full text is captured here, when the toolbar is tapped. The "copy
                        // all" choice in the dialog copies this snapshot, not the text as it is
                        // when the dialog is answered.
                        String allContent = editText.getText().toString();
                        try {
                            String selectionText = editText.getSelectionText();
                            // A null selection means nothing is selected. The user then picks from
                            // a dialog: index 0 copies the current line, and any other index
                            // copies the whole snapshot.
                            if (selectionText != null) {
                                // Ordered-list labels are run through replaceOrderedListLabels
                                // before copying, so the clipboard gets them in their converted
                                // form rather than as raw editor text.
                                ClipboardUtils.copyToClipboard(this.getString(com.qq.e.R.string.app_name), EditTextHelper.replaceOrderedListLabels(selectionText, false));
                                ToastHelper.showShortToast(getString(R.string.copy_success));
                            } else {
                                // The editor state is reset before the dialog opens, so the dialog
                                // does not appear on top of an active editor state.
                                resetEditorState();
                                showListDialog(getString(R.string.text_title), ResourceUtils.getStringArray(R.array.text_view_item_select_array), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i == 0) {
                                            String curLineText = editText.getCurLineText();
                                            ClipboardUtils.copyToClipboard(getString(com.qq.e.R.string.app_name), EditTextHelper.replaceOrderedListLabels(curLineText, false));
                                            ToastHelper.showShortToast(getString(R.string.copy_success));
                                        } else {
                                            ClipboardUtils.copyToClipboard(getString(com.qq.e.R.string.app_name), EditTextHelper.replaceOrderedListLabels(allContent, false));
                                            ToastHelper.showShortToast(getString(R.string.copy_success));
                                        }
                                    }
                                });
                            }
                            // This event is logged when the dialog opens, not when a copy actually
                            // happens from it.
                            DialogUtils2.onEvent(this, "复制");
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_copy_fail));
                        }
                        break;
                    case 44: // 上一篇
                        returnToLast();
                        DialogUtils2.onEvent(this, "上一篇");
                        break;
                    case 45: // 下一篇
                        returnToNext();
                        DialogUtils2.onEvent(this, "下一篇");
                        break;
                    case 40: // 缩退
                        try {
                            undoEdit();
                            DialogUtils2.onEvent(this, "缩退");
                        } catch (Throwable e) {
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 41: // 粘贴
                        try {
                            redoEdit();
                            DialogUtils2.onEvent(this, "粘贴");
                        } catch (Exception e) {
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 17: // 朗读
                        // Speech runs only when every permission the helper tracks is granted.
                        // Otherwise it asks for them and reads nothing this time, and the user has
                        // to tap again.
                        if (dialogHelper.hasAllPermissions()) {
                            int start = editText.getSelectionStart();
                            int end = editText.getSelectionEnd();
                            String content = editText.getText().toString();
                            // Selection start and end can arrive in either order, for example 10
                            // and 4 when the user dragged backwards. Both orders read the same
                            // span: substring(4, 10).
                            if (start != end) {
                                // 情况1：有选中文本，直接朗读选中部分
                                if (start < end) {
                                    try {
                                        String selectedText = content.substring(start, end);
                                        editText.speak(EditTextHelper.toDisplayText(selectedText));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        String selectedText = content.substring(end, start);
                                        editText.speak(EditTextHelper.toDisplayText(selectedText));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // 情况2：没有选中文本
                                // 光标在开头或末尾时朗读全文，否则从光标处朗读
                                try {
                                    // With no selection, a cursor at 0 or at the very end reads
                                    // the whole text. A cursor anywhere else reads from the cursor
                                    // to the end. For example, with the cursor at 5 in "hello
                                    // world", the text read is " world".
                                    if (start == editText.length() || start == 0) {
                                        editText.speak(EditTextHelper.toDisplayText(content));
                                    } else {
                                        String subContent = content.substring(start);
                                        editText.speak(EditTextHelper.toDisplayText(subContent));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            dialogHelper.requestPermissions();
                        }
                        // This event is logged on every tap, including taps that only request
                        // permissions.
                        DialogUtils2.onEvent(this, getString(R.string.read));
                        break;
                    case 15: // 字体颜色
                        applySpanColor(false, false);
                        DialogUtils2.onEvent(this, "字体颜色");
                        break;
                    case 22: // 文字背景色
                        applySpanColor(true, false);
                        DialogUtils2.onEvent(this, "文字背景色");
                        break;
                    case 46: // 搜索
                        searchText(true);
                        DialogUtils2.onEvent(this, "搜索");
                        break;
                    case 12: // 时间
                        EditTextHelper.insertTimeText(editText, false);
                        DialogUtils2.onEvent(this, "输入时间");
                        break;
                    case 13: // 地址
                        // The address is inserted only after the location permission callback
                        // runs.
                        requestLocationPermission(() -> insertAddress());
                        DialogUtils2.onEvent(this, "输入地址");
                        break;
                    case 48:
                        openRandomName();
                        break;
                    case 49:
                        showTextStyleDialog();
                        DialogUtils2.onEvent(this, getString(R.string.text_style));
                        break;
                    case 30:
                        // editMode is set before the symbol panel is built, so the panel is
                        // created with the new mode already in place.
                        editMode = 13;
                        initSymbolPanel();
                        DialogUtils2.onEvent(this, getString(R.string.symbol));
                        break;
                    case 18: // 缩进
                        try {
                            editText.addIndent();
                            DialogUtils2.onEvent(this, "缩进");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 33: // 图片转文字
                        // The OCR hint keeps appearing until the user confirms it once. Confirming
                        // clears the preference, so later taps go straight to
                        // openRandomNameOrPanel.
                        if (PreferenceUtils.getBoolean2("sp_key_of_is_ocr_hint", true)) {
                            showHintDialog(getString(R.string.notice_dialog_title), "由于OCR服务需要使用<font color='red'>第三方API付费接口</font>，需要<font color='red'>开发者自掏腰包</font>，因此VIP用户可选择百度接口(精度高)或华为离线识别(速度快)，普通用户只可使用华为离线识别(精度低)，请大家理解。", "我知道了", true, true, true, new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    PreferenceUtils.putBoolean2("sp_key_of_is_ocr_hint", false);
                                    openRandomNameOrPanel();
                                }
                            });
                        } else {
                            openRandomNameOrPanel();
                        }
                        // This event is logged whether or not the hint dialog was shown or
                        // confirmed.
                        DialogUtils2.onEvent(this, "图片转文字");
                        break;
                    case 20: // 表格
                        openTableInsert();
                        DialogUtils2.onEvent(this, "插入表格");
                        break;
                    case 14: // 插入图片
                        showSecondaryDialog();
                        DialogUtils2.onEvent(this, "插入图片");
                        break;
                    case 28: // 段落上移
                        try {
                            editText.mergeWithPreviousItem();
                            isSaved = false;
                            DialogUtils2.onEvent(this, "段落上移");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 29: // 段落下移
                        try {
                            editText.moveParagraphDown();
                            isSaved = false;
                            DialogUtils2.onEvent(this, "段落下移");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 23: // 思维导图
                        openMindMapInsert();
                        DialogUtils2.onEvent(this, "思维导图");
                        break;
                    case 2: // 列表
                        try {
                            // The selection is captured when the toolbar is tapped. The dialog
                            // applies bullets to this captured range even if the selection changes
                            // while the dialog is open.
                            int start = editText.getSelectionStart();
                            int end = editText.getSelectionEnd();
                            // With a range selected, the user chooses whether to apply or remove
                            // the style on that range. With no range, the style is toggled on the
                            // current item.
                            if (start != end) {
                                showListDialog(getString(R.string.text_title), ResourceUtils.getStringArray(R.array.ordered_list_options), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog callback runs after this method has returned,
                                        // outside the outer try. It therefore needs its own
                                        // handler, and errors inside it are dropped.
                                        try {
                                            switch (which) {
                                                case 0: // 转列表
                                                    editText.toggleBulletRange(start, end, true);
                                                    break;
                                                case 1: // 取消列表
                                                    editText.toggleBulletRange(start, end, false);
                                                    break;
                                            }
                                        } catch (Exception e) {
                                            // 忽略异常
                                        }
                                    }
                                });
                            } else {
                                editText.toggleBulletList();
                            }
                            DialogUtils2.onEvent(this, "列表");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1: // 有序列表
                        try {
                            // The range is captured at tap time, as for bullet lists. The dialog
                            // acts on start..end as they were when the toolbar was tapped.
                            int start = editText.getSelectionStart();
                            int end = editText.getSelectionEnd();
                            if (start != end) {
                                showListDialog(getString(R.string.text_title), ResourceUtils.getStringArray(R.array.ordered_list_options2), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            switch (which) {
                                                case 0: // 有序列表
                                                    editText.toggleOrderedListRange(start, end, true);
                                                    break;
                                                case 1: // 取消有序列表
                                                    editText.toggleOrderedListRange(start, end, false);
                                                    break;
                                            }
                                        } catch (Exception e) {
                                            // 忽略异常
                                        }
                                    }
                                });
                            } else {
                                editText.toggleOrderedList();
                            }
                            DialogUtils2.onEvent(this, "有序列表");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 0: // 待办
                        try {
                            int start = editText.getSelectionStart();
                            int end = editText.getSelectionEnd();
                            // For to-do items the callback has no handler of its own. The outer
                            // try has finished by the time the callback runs, so it does not cover
                            // exceptions thrown there.
                            if (start != end) {
                                showListDialog(getString(R.string.text_title), ResourceUtils.getStringArray(R.array.ordered_list_options1), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0: // 待办
                                                editText.toggleTodoRange(start, end, true);
                                                break;
                                            case 1: // 取消待办
                                                editText.toggleTodoRange(start, end, false);
                                                break;
                                        }
                                    }
                                });
                            } else {
                                editText.toggleTodo();
                            }
                            DialogUtils2.onEvent(this, "待办");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 47: // 选中段落
                        try {
                            editText.selectCurrentItem(false);
                            DialogUtils2.onEvent(this, "选中段落");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 9: // 颜色标记
                        showColorPickerDialog();
                        DialogUtils2.onEvent(this, "颜色标记");
                        break;
                    case 7: // 删除段落
                        try {
                            editText.clearLineStyles();
                            DialogUtils2.onEvent(this, "删除段落");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 10: // 顶部
                        try {
                            // The scroll is posted instead of run directly, so it happens after
                            // work already queued on the UI thread, such as a pending layout. A
                            // direct call could scroll to a stale extent.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                                }
                            });
                            DialogUtils2.onEvent(this, "滑到顶部");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 11: // 底部
                        try {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                            DialogUtils2.onEvent(this, "滑到底部");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            // The style-changed flag is set before the toggle runs. It stays set
                            // even if toggleTitleStyle throws.
                            isStyleChanged = true;
                            editText.toggleTitleStyle();
                            DialogUtils2.onEvent(this, "标题");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 8:
                        saveNote(false);
                        DialogUtils2.onEvent(this, "立即保存");
                        break;
                    case 34: // 所选文字提醒
                        searchSelection();
                        DialogUtils2.onEvent(this, "所选文字提醒");
                        break;
                    case 32:
                        refreshEditorStyle();
                        DialogUtils2.onEvent(this, getString(R.string.theme_auto_switch));
                        break;
                    case 31: // 背景图片
                        // editMode is set before the dialog opens, so the mode is already in place
                        // while the dialog is showing.
                        editMode = 14;
                        showBackgroundDialog();
                        DialogUtils2.onEvent(this, "背景图片");
                        break;
                    case 5: // 反撤回
                        try {
                            editText.undo();
                            DialogUtils2.onEvent(this, "反撤回");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4: // 撤回
                        try {
                            editText.undo2();
                            DialogUtils2.onEvent(this, "撤回");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 43: // 分割线
                        try {
                            showLineColorDialog();
                            DialogUtils2.onEvent(this, "分割线");
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 42: // 插入符号
                        try {
                            showCharPicker();
                            DialogUtils2.onEvent(this, "插入符号");
                        } catch (Exception e) {
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 27: // 下划线
                        try {
                            editText.underlineSelection();
                            isStyleChanged = true;
                            isSaved = false;
                            DialogUtils2.onEvent(this, "下划线");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 24: // 段落左对齐
                        applyLeftAlign();
                        DialogUtils2.onEvent(this, "段落左对齐");
                        break;
                    case 25: // 段落居中对齐
                        applyCenterAlign();
                        DialogUtils2.onEvent(this, "段落居中");
                        break;
                    case 26: // 段落右对齐
                        applyRightAlign();
                        DialogUtils2.onEvent(this, "段落右对齐");
                        break;
                    case 37: // 删除线
                        try {
                            editText.toggleUnderlineSelection();
                            isStyleChanged = true;
                            isSaved = false;
                            DialogUtils2.onEvent(this, "所选文字删除线");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 36: // 文字倾斜
                        try {
                            editText.toggleItalicSelection();
                            isStyleChanged = true;
                            isSaved = false;
                            DialogUtils2.onEvent(this, "文字倾斜");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 21: // 所选文字大小
                        showFontSizeDialog();
                        DialogUtils2.onEvent(this, "所选文字大小");
                        break;
                    case 39:
                        //  移动到便签夹
                        chooseDirectory();
                        DialogUtils2.onEvent(this, "移动到便签夹");
                        break;
                }
            }
        }
    }

    /**
     * 打开功能面板
     */
    private void openFunctionPanel() {
        enterEditMode(true);
    }


    /**
     * 删除音频录音
     */
    private void deleteAudioRecord() {
        // With no recorded path there is no file to remove. The audio UI is reset to the "no
        // recording" state at once, with no confirmation dialog.
        if (MagpieStrings.isEmpty(audioPath)) {
            hasAudio = true;
            audioPath = null;
            voiceDuration = 0;
            currentTimeText.setText("00:00");
            currentTimeText2.setText("00:00");
            findViewById(R.id.btnRecordAudio).setVisibility(View.VISIBLE);
            findViewById(R.id.btnLoad).setVisibility(View.VISIBLE);
            findViewById(R.id.btnPlayAudio).setVisibility(View.GONE);
            findViewById(R.id.btnPauseAudio).setVisibility(View.GONE);
            findViewById(R.id.btnStopAudio).setVisibility(View.GONE);
            playButton.setImageResource(R.drawable.ic_play_arrow);
            audioSeekBar.setProgress(0);
            audioSeekBar.setEnabled(false);
            return;
        }
        // Deleting an existing recording first asks for confirmation. Cancelling leaves the file
        // and all state untouched.
        DialogUtils.showSimpleMessageDialog(this, isNightMode(), getString(2131886751), getString(R.string.delete_record_audio_confirm), false, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String content) {
                try {
                    // stop playback
                    stopPlayback();

                    File file = new File(audioPath);
                    // A path whose file is already gone counts as a successful delete. The state
                    // and UI are cleared exactly as after a real delete, and the note is marked
                    // unsaved.
                    if (!file.exists()) {
                        hasAudio = true;
                        audioPath = null;
                        voiceDuration = 0;
                        isSaved = false;
                        ToastHelper.showShortToast(getString(R.string.toast_delete_success));
                        currentTimeText.setText("00:00");
                        currentTimeText2.setText("00:00");
                        findViewById(R.id.btnRecordAudio).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnLoad).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnPlayAudio).setVisibility(View.GONE);
                        findViewById(R.id.btnPauseAudio).setVisibility(View.GONE);
                        findViewById(R.id.btnStopAudio).setVisibility(View.GONE);
                        audioSeekBar.setProgress(0);
                        audioSeekBar.setEnabled(false);
                        return;
                    }
                    // If delete returns false, nothing is reset and no message is shown. The path
                    // stays set, so the user can try again.
                    boolean deleted = file.delete();
                    if (deleted) {
                        hasAudio = true;
                        audioPath = null;
                        isSaved = false;
                        voiceDuration = 0;
                        ToastHelper.showShortToast(getString(R.string.toast_delete_success));
                        currentTimeText.setText("00:00");
                        currentTimeText2.setText("00:00");
                        findViewById(R.id.btnRecordAudio).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnLoad).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnPlayAudio).setVisibility(View.GONE);
                        findViewById(R.id.btnPauseAudio).setVisibility(View.GONE);
                        findViewById(R.id.btnStopAudio).setVisibility(View.GONE);
                        audioSeekBar.setProgress(0);
                        audioSeekBar.setEnabled(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception during stop or delete only shows the failure message. State
                    // already changed before the exception is not rolled back.
                    ToastHelper.showShortToast(getString(R.string.toast_delete_fail));
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

}
