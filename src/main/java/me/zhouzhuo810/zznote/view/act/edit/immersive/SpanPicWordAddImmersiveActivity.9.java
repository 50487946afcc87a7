package me.zhouzhuo810.zznote.view.act.edit.immersive;
import analytics.DialogUtils2;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import io.reactivex.rxjava3.disposables.Disposable;
import java.util.List;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.utils.AudioRecorder;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

/**
 * Editor screen for a note: a tool bar of function entries drives formatting, navigation and
 * insert actions on contentEditText.
 */
public class SpanPicWordAddImmersiveActivity extends BaseActivity {

    private RecyclerView functionToolRecyclerView;
    private FunctionToolAdapter functionToolAdapter;
    private Disposable autoSaveDisposable;
    private FastWordsRvAdapter fastWordsAdapter;
    private TextView countView;
    FixSelectionEditTextPlus contentEditText;
    private long dirId;
    private DoubleClickNestedScrollView scrollView;
    private PermissionHelper activityResultManager;
    private int appWidgetId;
    AudioRecorder audioPlayer;
    private TextView bottomLabel;
    boolean isEditing = false;
    private boolean deleted = false;
    private boolean isContentChanged = false;
    int colorIndex2 = 0;

    /**
     * functionCode is a position in the tool adapter's list, not a function id; the switch below
     * dispatches on entity.getFunctionCode(), so reordering the tool list never changes which
     * action a code runs. A null list, an out-of-range position or a null entry returns without
     * doing anything.
     */
    private void executeFunction(int functionCode) {
        List<FunctionEntity> entityList = functionToolAdapter.getData();
        if (entityList == null) {
            return;
        }
        if (functionCode < 0 || functionCode >= entityList.size()) {
            return;
        }
        FunctionEntity entity = entityList.get(functionCode);
        if (entity == null) {
            return;
        }
        switch (entity.getFunctionCode()) {
            case 0: {
                try {
                    // The selection is captured before the dialog opens because the click handler
                    // runs later, when the cursor may have moved; the final locals freeze the
                    // range the user saw.
                    final int selectionStart = contentEditText.getSelectionStart();
                    final int selectionEnd = contentEditText.getSelectionEnd();
                    // A collapsed cursor (start equals end) toggles only the current line; a real
                    // range asks first, with choice 0 passing true and choice 1 passing false to
                    // the range method.
                    boolean isSelectionRange = selectionStart != selectionEnd;
                    if (isSelectionRange) {
                        showListDialog(getString(R.string.all_choices_text), ResourceUtils.getStringArray(2130903072), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any other choice index, such as a cancel, falls through both
                                // branches and changes nothing.
                                try {
                                    if (which == 0) {
                                        contentEditText.toggleTodoRange(selectionStart, selectionEnd, true);
                                    } else if (which == 1) {
                                        contentEditText.toggleTodoRange(selectionStart, selectionEnd, false);
                                    }
                                } catch (Exception ignored) {
                                    // failures here are ignored
                                }
                            }
                        });
                    } else {
                        contentEditText.toggleTodo();
                    }
                    // The usage event is logged as soon as the dialog is shown, before the user
                    // picks anything, so it is counted even if the dialog is dismissed.
                    DialogUtils2.c(this, "待办");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 1: {
                try {
                    // Same capture-then-ask pattern as case 0, but the range choice runs
                    // deleteSelectedLines while a collapsed cursor runs toggleOrderedList.
                    final int selectionStart = contentEditText.getSelectionStart();
                    final int selectionEnd = contentEditText.getSelectionEnd();
                    boolean isSelectionRange = selectionStart != selectionEnd;
                    if (isSelectionRange) {
                        showListDialog(getString(R.string.all_choices_text), ResourceUtils.getStringArray(2130903073), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (which == 0) {
                                        contentEditText.deleteSelectedLines(selectionStart, selectionEnd, true);
                                    } else if (which == 1) {
                                        contentEditText.deleteSelectedLines(selectionStart, selectionEnd, false);
                                    }
                                } catch (Exception ignored) {
                                    // failures here are ignored
                                }
                            }
                        });
                    } else {
                        contentEditText.toggleOrderedList();
                    }
                    DialogUtils2.c(this, "有序列表");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 2: {
                try {
                    // Bullet lists follow the same rule: a range asks via the bulleted_opers
                    // choices, a collapsed cursor toggles the current line only.
                    final int start = contentEditText.getSelectionStart();
                    final int end = contentEditText.getSelectionEnd();
                    boolean hasSelection = start != end;
                    if (hasSelection) {
                        showListDialog(getString(R.string.all_choices_text), ResourceUtils.getStringArray(R.array.bulleted_opers), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    if (i == 0) {
                                        contentEditText.toggleBulletRange(start, end, true);
                                    } else if (i == 1) {
                                        contentEditText.toggleBulletRange(start, end, false);
                                    }
                                } catch (Exception ignored) {
                                    // failures here are ignored
                                }
                            }
                        });
                    } else {
                        contentEditText.toggleBulletList();
                    }
                    DialogUtils2.c(this, "列表");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 3:
                try {
                    // The changed flag is set before the toggle, so it stays true even if
                    // toggleTitleStyle throws.
                    isContentChanged = true;
                    contentEditText.toggleTitleStyle();
                    DialogUtils2.c(this, "标题");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    // Code 4 calls undo2 and code 5 calls undo; the logged labels, not the method
                    // names, tell which one the tool shows.
                    contentEditText.undo2();
                    DialogUtils2.c(this, "撤回");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    contentEditText.undo();
                    DialogUtils2.c(this, "反撤回");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6: {
                // The full text is read now, before the dialog, so the "copy all" choice copies
                // the content as it was when the tool was tapped.
                final String fullText = contentEditText.getText().toString();
                try {
                    String selectionText = contentEditText.getSelectionText();
                    // A non-null selection is copied at once; only a null selection opens the
                    // current-line or whole-text dialog, with choice 0 copying the line and every
                    // other index copying all.
                    if (selectionText != null) {
                        // Ordered-list labels are passed through replaceOrderedListLabels with
                        // false before copying, the same conversion that convertText applies.
                        ClipboardUtils.copyToClipboard(getString(R.string.app_name), EditTextHelper.replaceOrderedListLabels(selectionText, false));
                        ToastHelper.showShortToast(getString(R.string.copy_success_text));
                    } else {
                        hideKeyboard();
                        showListDialog(getString(R.string.all_choices_text), ResourceUtils.getStringArray(2130903053), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    String curLineText = contentEditText.getCurLineText();
                                    ClipboardUtils.copyToClipboard(getString(R.string.app_name), EditTextHelper.replaceOrderedListLabels(curLineText, false));
                                    ToastHelper.showShortToast(getString(R.string.copy_success_text));
                                } else {
                                    ClipboardUtils.copyToClipboard(getString(R.string.app_name), EditTextHelper.replaceOrderedListLabels(fullText, false));
                                    ToastHelper.showShortToast(getString(R.string.copy_success_text));
                                }
                            }
                        });
                    }
                    DialogUtils2.c(this, "复制");
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only failures raised while the dialog opens or during the direct copy reach
                    // this toast; exceptions inside the dialog's click handler are not caught
                    // here.
                    ToastHelper.showShortToast(getString(R.string.copy_error_tips));
                }
            }
            break;
            case 7: {
                try {
                    contentEditText.clearLineStyles();
                    DialogUtils2.c(this, "删除段落");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 8: {
                saveNote(false);
                DialogUtils2.c(this, "立即保存");
                break;
            }
            case 9: {
                showColorPickerDialog();
                DialogUtils2.c(this, "选择颜色");
            }
            break;
            case 10: {
                try {
                    // fullScroll is posted so it runs after pending layout, when the scroll range
                    // reflects the current content.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_UP);
                        }
                    });
                    DialogUtils2.c(this, "滑到顶部");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 11: {
                try {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                    // This branch logs both the top-scroll label and the bottom-scroll label on
                    // each use.
                    DialogUtils2.c(this, "滑到顶部");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    DialogUtils2.c(this, "滑到底部");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 12:
                EditTextHelper.insertTimeText(contentEditText, false);
                DialogUtils2.c(this, "快捷输入时间");
                break;
            case 13:
                requestLocationPermission(this::initTextInsert);
                DialogUtils2.c(this, "快捷输入地址");
                break;
            case 14:
                showInsertMenu();
                DialogUtils2.c(this, "插入图片");
                break;
            case 15:
                applyFontColor(false, false);
                DialogUtils2.c(this, "文字颜色");
                break;
            case 17: {
                // Reading aloud needs every permission the helper manages; without them it only
                // requests them, and the event below is logged either way.
                if (activityResultManager.hasAllPermissions()) {
                    final int selectionStart = contentEditText.getSelectionStart();
                    final int selectionEnd = contentEditText.getSelectionEnd();
                    final String content = contentEditText.getText().toString();

                    if (selectionStart == selectionEnd) {
                        try {
                            // With no selection, a cursor at either end reads the whole note, and
                            // anywhere else reads from the cursor to the end. For example, in
                            // "abcdef" with the cursor at 2, "cdef" is spoken.
                            if (selectionStart == contentEditText.length() || selectionStart == 0) {
                                contentEditText.speak(EditTextHelper.toDisplayText(content));
                            } else {
                                contentEditText.speak(EditTextHelper.toDisplayText(content.substring(selectionStart)));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Selection start can be greater than end when the user selects backwards,
                        // so the bounds are ordered before calling substring, which would
                        // otherwise throw.
                        if (selectionStart < selectionEnd) {
                            try {
                                contentEditText.speak(EditTextHelper.toDisplayText(content.substring(selectionStart, selectionEnd)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                contentEditText.speak(EditTextHelper.toDisplayText(content.substring(selectionEnd, selectionStart)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    activityResultManager.requestPermissions();
                }
                DialogUtils2.c(this, getString(R.string.convert_speech2text_text2));
            }
            break;
            case 18: {
                try {
                    contentEditText.addIndent();
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                DialogUtils2.c(this, "快速缩进");
            }
            break;
            case 19:
                try {
                    // After a span style is applied, isEditing is reset and the content is marked
                    // changed, so later saving logic sees the note as modified.
                    contentEditText.setBoldSelection();
                    isContentChanged = true;
                    isEditing = false;
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                DialogUtils2.c(this, "加粗");
                break;
            case 20:
                openTableInsert();
                DialogUtils2.c(this, "插入表格");
                break;
            case 21:
                showFontSizeDialog2();
                DialogUtils2.c(this, "字体大小");
                break;
            case 22: {
                applyFontColor(true, false);
                DialogUtils2.c(this, "文字背景色");
                break;
            }
            case 23:
                openMindMapInsert();
                DialogUtils2.c(this, "思维导图");
                break;
            case 24: {
                alignLeft();
                DialogUtils2.c(this, "左对齐");
                break;
            }
            case 25: {
                alignCenter();
                DialogUtils2.c(this, "居中");
                break;
            }
            case 26: {
                alignRight();
                DialogUtils2.c(this, "右对齐");
                break;
            }
            case 27:
                try {
                    contentEditText.underlineSelection();
                    isContentChanged = true;
                    isEditing = false;
                    DialogUtils2.c(this, "下划线");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                break;
            case 28: {
                try {
                    // Code 28, logged as moving up, calls mergeWithPreviousItem, while code 29
                    // calls moveLineDown.
                    contentEditText.mergeWithPreviousItem();
                    isEditing = false;
                    DialogUtils2.c(this, "上移");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
            }
            break;
            case 29: {
                try {
                    contentEditText.moveLineDown();
                    isEditing = false;
                    DialogUtils2.c(this, "下移");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
            }
            break;
            case 30: {
                // colorIndex2 records which picker opened the following flow: 13 for the template
                // and 14 for the background picture. The shown code does not reset it.
                colorIndex2 = 13;
                selectTemplate();
                DialogUtils2.c(this, getString(R.string.span_base_template_text));
            }
            break;
            case 31: {
                colorIndex2 = 14;
                showPicMenu();
                DialogUtils2.c(this, "背景图片");
            }
            break;
            case 32: {
                showTextSelectionMenu();
                DialogUtils2.c(this, getString(2131886973));
            }
            break;
            case 33: {
                // The OCR notice is shown only until the user confirms it once; the positive click
                // clears the flag and then continues to the same dialog that later taps open
                // directly.
                if (PreferenceUtils.getBoolean2("sp_key_of_is_ocr_hint", true)) {
                    showHintDialog(
                            getString(R.string.convert_pic_to_text),
                            "由于OCR服务需要使用<font color='red'>第三方API付费接口</font>，需要<font color='red'>开发者自掏腰包</font>，因此VIP用户可选择百度接口(精度高)或华为离线识别(速度快)，普通用户只可使用华为离线识别(精度低)，请大家理解。",
                            "我知道了", true, true, true,
                            new BaseActivity.OnHintDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                    PreferenceUtils.putBoolean2("sp_key_of_is_ocr_hint", false);
                                    showMoreDialog();
                                }
                            });
                } else {
                    showMoreDialog();
                }
                DialogUtils2.c(this, "图片转文字");
            }
            break;
            case 34:
                // Code 34 runs copySelectedText but is logged under the reminder label.
                copySelectedText();
                DialogUtils2.c(this, "设置提醒");
                break;
            case 36:
                try {
                    contentEditText.toggleItalicSelection();
                    isContentChanged = true;
                    isEditing = false;
                    DialogUtils2.c(this, "斜体");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                break;
            case 37: {
                try {
                    contentEditText.toggleUnderlineSelection();
                    isContentChanged = true;
                    isEditing = false;
                    DialogUtils2.c(this, "删除线");
                } catch (Throwable e) {
                    // Unlike most cases, the failure in code 37 is not printed; only the toast
                    // reports it.
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
            }
            break;
            case 38: {
                EditTextHelper.showEditorActionDialog(contentEditText, this);
                DialogUtils2.c(this, "格式化");
            }
            break;
            case 39: {
                // Codes 39 and 48 are the only handled codes that log no usage event. Codes 16 and
                // 35 are not handled and fall to the default branch.
                openRandomName();
            }
            break;
            case 40:
                try {
                    outdent();
                    DialogUtils2.c(this, "缩退");
                } catch (Throwable e) {
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                break;
            case 41:
                try {
                    pasteText();
                    DialogUtils2.c(this, "粘贴");
                } catch (Exception e) {
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                break;
            case 42:
                try {
                    showSymbolDialog();
                    DialogUtils2.c(this, "符号");
                } catch (Exception e) {
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                break;
            case 43:
                try {
                    insertDivider();
                    DialogUtils2.c(this, "分割线");
                } catch (Exception e) {
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                break;
            case 44: {
                finishToPrevious();
                DialogUtils2.c(this, "上一篇");
            }
            break;
            case 45: {
                finishToNext();
                DialogUtils2.c(this, "下一篇");
            }
            break;
            case 46: {
                refreshSearchBar(true);
                DialogUtils2.c(this, "搜索");
            }
            break;
            case 47: {
                try {
                    contentEditText.selectCurrentItem(false);
                    DialogUtils2.c(this, "选中段落");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
            }
            break;
            case 48: {
                switchToViewMode();
            }
            break;
            case 49: {
                exportAsPic();
                DialogUtils2.c(this, getString(2131888222));
            }
            break;
            default:
                break;
        }
    }

    /**
     * Returns the content with ordered-list labels converted by replaceOrderedListLabels with
     * false, the same conversion the copy actions use.
     */
    public String convertText(String content) {
        content = EditTextHelper.replaceOrderedListLabels(content, false);
        return content;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Only Ctrl shortcuts without Shift are handled here; anything else, including
        // Ctrl+Shift+F and Ctrl+Shift+Q, goes to the superclass.
        if (event.isCtrlPressed()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_F: {
                    if (!event.isShiftPressed()) {
                        //搜索
                        if (findViewById(R.id.normalSearchBar).getVisibility() != View.VISIBLE) {
                            refreshSearchBar(true);
                        } else {
                            switchToEditMode();
                        }
                        return true;
                    }
                }
                break;
                case KeyEvent.KEYCODE_Q: {
                    if (!event.isShiftPressed()) {
                        // Ctrl+Q runs the exit steps before finish(), returning RESULT_OK with an
                        // empty Intent, and then applies the same animation for both enter and
                        // exit.
                        resumeRecording();
                        copyTextOnExit();
                        handleEmptyNote();
                        setResult(RESULT_OK, new Intent());
                        finish();
                        overridePendingTransition(R.anim.ontop_bottom_out, R.anim.ontop_bottom_out);

                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public int getLayoutId() {
        // The keep-screen-on flag is added here, during layout lookup, so it applies to the window
        // from the start; it is on unless the preference has been turned off. A failure to set it
        // is printed and the layout is still returned.
        boolean isEnableLight = PreferenceUtils.getBoolean2("sp_key_of_is_enable_screen_light", true);
        if (isEnableLight) {
            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return R.layout.act_span_pic_text_add_immersive;
    }

}
