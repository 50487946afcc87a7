package me.zhouzhuo810.zznote.utils;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Lifecycle;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.BackpressureStrategy;
import io.reactivex.rxjava3.functions.Consumer;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rxtext.TextChangeSource;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

public abstract class EditTextHelper {

    public static void insertTextAtCursor(EditText editText, String text) {
        if (editText == null) return;
        int selectionStart = editText.getSelectionStart();
        if (selectionStart < 0) {
            editText.append(text);
            return;
        }
        Editable editable = editText.getText();
        if (editable != null) {
            editable.insert(selectionStart, text);
        }
    }

    public static boolean isWhitespaceChar(char c) {
        return c == ' ' || c == '\t' || c == '\u3000';
    }

    /**
     * 对 EditText 的文本变化做消抖，并在生命周期 ON_DESTROY 时自动解除订阅。
     */
    public static void subscribeDebouncedText(androidx.lifecycle.LifecycleOwner lifecycleOwner,
                                              EditText editText,
                                              long debounceMillis,
                                              Consumer<CharSequence> onNext,
                                              Consumer<? super Throwable> onError) {
        TextChangeSource.textChanges(editText)
                .debounce(debounceMillis, java.util.concurrent.TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .toFlowable(BackpressureStrategy.BUFFER)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(lifecycleOwner,
                        Lifecycle.Event.ON_DESTROY)))
                .subscribe(onNext, onError);
    }

    public static void subscribeTextChanges(androidx.lifecycle.LifecycleOwner lifecycleOwner,
                                            EditText editText,
                                            Consumer<CharSequence> onNext) {
        subscribeDebouncedText(lifecycleOwner,
                editText,
                200L,
                onNext,
                ignored -> {});
    }

    public static void showEditorActionDialog(final FixSelectionEditTextPlus editTextLogic, BaseActivity mActivity) {
        mActivity.showListDialog(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.hint_choose_operation), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.arrays_note_operation), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        try {
                            editTextLogic.indentParagraphs(2);
                            return;
                        } catch (Throwable e) {
                            e.printStackTrace();
                            return;
                        }
                    case 1:
                        try {
                            editTextLogic.indentParagraphs(1);
                            return;
                        } catch (Throwable e) {
                            e.printStackTrace();
                            return;
                        }
                    case 2:
                        try {
                            editTextLogic.trimBlankLinesAll();
                            return;
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            return;
                        }
                    case 3:
                        try {
                            editTextLogic.addParagraphSpacing();
                            return;
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            return;
                        }
                    case 4:
                        try {
                            editTextLogic.removeEmptyLines();
                            return;
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            return;
                        }
                    case 5:
                        DialogUtils.showMessageDialog(mActivity, FontThemeUtils.isNightMode(), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.hint_tips), mActivity.getString(R.string.hint_sure_to_do), mActivity.getString(R.string.cancel), mActivity.getString(R.string.ok), true, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String content) {
                                try {
                                    editTextLogic.removeSpaces();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        }, null);
                        return;
                    case 6:
                        DialogUtils.showMessageDialog(mActivity, FontThemeUtils.isNightMode(), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.hint_tips), mActivity.getString(R.string.hint_sure_to_do), mActivity.getString(R.string.cancel), mActivity.getString(R.string.ok), true, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String content) {
                                try {
                                    editTextLogic.spaceOutChineseAndLatin();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        }, null);
                        return;
                    case 7:
                        DialogUtils.showMessageDialog(mActivity, FontThemeUtils.isNightMode(), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.hint_tips), mActivity.getString(R.string.hint_sure_to_do), mActivity.getString(R.string.cancel), mActivity.getString(R.string.ok), true, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String content) {
                                try {
                                    editTextLogic.sortLinesByLength();
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        }, null);
                        return;
                    case 8:
                        DialogUtils.showMessageDialog(mActivity, FontThemeUtils.isNightMode(), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.hint_tips), mActivity.getString(R.string.hint_sure_to_do), mActivity.getString(R.string.cancel), mActivity.getString(R.string.ok), true, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String content) {
                                try {
                                    editTextLogic.sortSelectedLines();
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        }, null);
                        return;
                    case 9:
                        DialogUtils.showMessageDialog(mActivity, FontThemeUtils.isNightMode(), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.hint_tips), mActivity.getString(R.string.hint_sure_to_do), mActivity.getString(R.string.cancel), mActivity.getString(R.string.ok), true, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String content) {
                                try {
                                    editTextLogic.convertSelectedText();
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        }, null);
                        return;
                    case 10:
                        DialogUtils.showMessageDialog(mActivity, FontThemeUtils.isNightMode(), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.hint_tips), mActivity.getString(R.string.hint_sure_to_do), mActivity.getString(R.string.cancel), mActivity.getString(R.string.ok), true, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String content) {
                                try {
                                    editTextLogic.convertTextAsync();
                                } catch (Throwable throwable) {
                                    throwable.printStackTrace();
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        }, null);
                        return;
                    default:

                }
            }
        });
    }

    public static void scrollToCursor(final EditText editText, final NestedScrollView scrollView, final int key, final int left) {
        editText.post(new Runnable() {
            @Override
            public void run() {
                int mOldScrollY = scrollView.getScrollY();
                Layout layout = editText.getLayout();
                if (layout == null) {
                    return;
                }
                int visibleHeight = getVisibleHeight(editText);
                int height = visibleHeight;
                if (SdkVersionUtils.isAndroid11OrLater()) {
                    height -= key + left;
                }
                int currentBottom = mOldScrollY + height; // 可视区域底部 + 键盘 相对与顶部的距离
                int cursorBottom = layout.getLineBottom(layout.getLineForOffset(editText.getSelectionStart())) + editText.getPaddingTop();
                if (cursorBottom > currentBottom) {
                    int lineSpace = (int) (editText.getLineSpacingExtra() / 8.0f);
                    scrollView.smoothScrollTo(0, mOldScrollY + (cursorBottom - currentBottom) + lineSpace);
                }
            }
        });
    }

    private static String findUniqueFileName(String baseName, String extension, boolean isMdAlgorithm, String subFolder, int num) {
        String result = baseName + (num == 0 ? "" : ("(" + num + ")"));
        String fileName = result + extension;
        String path = (isMdAlgorithm ? FileUtils.getMarkdownDir() : FileUtils.getTxtDir())
                + subFolder
                + fileName;
        File file = new File(path);
        if (file.exists()) {
            return findUniqueFileName(baseName, extension, isMdAlgorithm, subFolder, ++num);
        }
        return result;
    }

    // ===================== 光标所在行的公共处理 =====================
    public static String getCurrentLine(EditText editText) {
        String text = editText.getText().toString();
        if (text.length() == 0) return text;
        int lineStart = getLineStart(editText);
        int lineEnd = getLineEnd(editText);
        if (lineEnd > text.length() - 1) lineEnd = text.length() - 1;
        if (text.length() != lineStart) {
            return text.substring(lineStart, lineEnd + 1);
        } else {
            return "";
        }
    }

    public static CharSequence getCurrentLineSequence(EditText editText) {
        CharSequence text = editText.getText();
        if (text.length() == 0) return text;
        int lineStart = getLineStart(editText);
        int lineEnd = getLineEnd(editText);
        if (lineEnd > text.length() - 1) lineEnd = text.length() - 1;
        if (text.length() != lineStart) {
            return text.subSequence(lineStart, lineEnd + 1);
        } else {
            return text.subSequence(lineStart, lineStart);
        }
    }

    public static int getLineStart(EditText editText) {
        int sel = editText.getSelectionStart();
        if (sel < 0) sel = 0;
        return findLineStart(editText, sel);
    }

    public static int getLineEnd(EditText editText) {
        int sel = editText.getSelectionStart();
        if (sel < 0) sel = 0;
        return findLineEnd(editText, sel);
    }

    public static CharSequence getLineSequenceAt(EditText editText, int offset) {
        CharSequence text = editText.getText();
        if (text.length() == 0) return text;
        int lineStart = findLineStart(editText, offset);
        int lineEnd = findLineEnd(editText, offset);
        if (lineEnd > text.length() - 1) lineEnd = text.length() - 1;
        if (text.length() != lineStart) {
            return text.subSequence(lineStart, lineEnd + 1);
        } else {
            return text.subSequence(lineStart, lineStart);
        }
    }

    public static String getLineAt(EditText editText, int offset) {
        String text = editText.getText().toString();
        if (text.length() == 0) return text;
        int lineStart = findLineStart(editText, offset);
        int lineEnd = findLineEnd(editText, offset);
        if (lineEnd > text.length() - 1) lineEnd = text.length() - 1;
        if (text.length() != lineStart) {
            return text.substring(lineStart, lineEnd + 1);
        } else {
            return "";
        }
    }

    // 找到指定偏移所在行的起始位置
    public static int findLineStart(EditText editText, int selectionStart) {
        String text = editText.getText().toString();
        int lineStart = 0;
        if (selectionStart > 0) {
            for (int i = selectionStart - 1; i >= 0; i--) {
                if (text.length() > i && text.charAt(i) == '\n') {
                    lineStart = i + 1;
                    break;
                } else if (i == 0) {
                    return 0;
                }
            }
        }
        return lineStart;
    }

    // 找到指定偏移所在行的末尾位置
    public static int findLineEnd(EditText editText, int selectionStart) {
        String text = editText.getText().toString();
        int lineEnd = 0;
        if (selectionStart >= 0) {
            for (int i = selectionStart; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    lineEnd = i - 1;
                    break;
                } else if (i == text.length() - 1) {
                    lineEnd = i;
                    break;
                }
            }
            if (lineEnd == 0 && selectionStart > 0) {
                lineEnd = selectionStart - 1;
            }
        }
        return lineEnd;
    }

    // ===================== 根据内容首行生成不重名的文件名 =====================
    public static String generateFileName(String content, boolean isMdAlgorithm) {
        return generateFileNameInDir(content, isMdAlgorithm, "");
    }

    public static String generateFileNameInDir(String content, boolean isMdAlgorithm, String subFolder) {
        String initTitle = content.split("\n", -1)[0];
        initTitle = initTitle.replace("\u3000", "");
        initTitle = initTitle.replace("[×]", "");
        initTitle = initTitle.replace("[√]", "");
        initTitle = initTitle.replace("• ", "");
        initTitle = initTitle.replace("#", "");
        initTitle = initTitle.replace("- ", "");
        initTitle = initTitle.replace("\\", "");
        initTitle = initTitle.replace("/", "");
        initTitle = initTitle.replace("?", "");
        initTitle = initTitle.replace("*", "");
        initTitle = initTitle.replace("|", "");
        initTitle = initTitle.replace("<", "");
        initTitle = initTitle.replace(">", "");
        initTitle = initTitle.replace(":", "");
        initTitle = initTitle.replace("\n", "");
        initTitle = initTitle.replace("\u0000", "");
        initTitle = initTitle.trim(); // 去除首尾空白
        
        // 限制标题长度
        if (initTitle.length() > 25) {
            initTitle = initTitle.substring(0, 25);
        }
        
        String suffix = isMdAlgorithm ? ".md" : ".txt";
        return findUniqueFileName(initTitle, suffix, isMdAlgorithm, subFolder, 0);
    }

    public static CharSequence getLeadingIndent(CharSequence prefix, int rowStart, int rowEnd) {
        int pos = rowStart;
        int wsCount = 0;
        for (; pos < rowEnd; pos++) {
            char c = prefix.charAt(pos);
            if (isWhitespaceChar(c) || c == '·' || c == '•') {
                wsCount++;
            } else {
                break;
            }
        }
        if (wsCount == rowEnd - rowStart) {
            pos = rowEnd; // 这一行全是占位空白
        }
        return pos > rowStart ? prefix.subSequence(rowStart, pos) : "";
    }

    public static int getLineCount(EditText editText) {
        String text = editText.getText().toString();
        int lineCount;
        if (text.contains("\n")) {
            lineCount = text.split("\n").length;
        } else {
            lineCount = text.length() == 0 ? 0 : 1;
        }
        return lineCount;
    }

    public static int getCursorLineIndex(EditText editText) {
        String[] lines = editText.getText().toString().split("\n");
        int selectionStart = editText.getSelectionStart();
        int lineStart = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int lineEnd = line.length() + 1 + lineStart;
            if (selectionStart > lineStart && selectionStart < lineEnd) {
                return i;
            }
            if (selectionStart == lineEnd) {
                return i + 1;
            }
            lineStart = lineEnd;
        }
        return 0;
    }

    public static int getLineIndexAt(EditText editText, int offset) {
        String[] lines = editText.getText().toString().split("\n");
        int lineStart = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int lineEnd = line.length() + 1 + lineStart;
            if (offset > lineStart && offset < lineEnd) {
                return i;
            }
            if (offset == lineEnd) {
                return i + 1;
            }
            lineStart = lineEnd;
        }
        return 0;
    }

    public static String formatOrderedLabels(String text) {
        return replaceOrderedListLabels(text, false);
    }

    public static String replaceOrderedListLabels(String initContent, boolean keepOriginal) {
        if (initContent == null) {
            return "";
        }
        String ulLabelStyle = PreferenceUtils.getString("sp_key_of_tool_ul_label", "、");
        String pre = "ol" + "、" + " ";
        Pattern p = Pattern.compile(pre);
        Matcher m = p.matcher(initContent);
        int i = 0;
        while (m.find()) {
            i++;
            String newText = i + ulLabelStyle;
            initContent = initContent.replaceFirst(pre, newText);
        }
        return NoteRepository.stripSpecialBlocks(initContent, keepOriginal);
    }

    public static int getCursorScrollY(EditText editText, int start, int key) {
        Editable editable = editText.getText();
        if (editable == null) {
            return 0;
        }
        String contentByTrim = editable.toString();
        if (TextUtils.isEmpty(contentByTrim)) {
            return 0;
        }
        if (editText.getLayout() == null) {
            return 0;
        }
        int cursorY = editText.getLayout().getLineForOffset(start);
        try {
            cursorY = editText.getLayout().getLineTop(cursorY);
        } catch (Exception e) {
            cursorY *= editText.getLineHeight();
        }
        Rect visibleRect = new Rect();
        editText.getGlobalVisibleRect(visibleRect);
        return Math.max(0, cursorY - (visibleRect.height() / 2));
    }

    /**
     * 将有序列表标签与特殊标记显示为用户可读文本
     */
    public static String toDisplayText(String text) {
        String result = replaceOrderedListLabels(text, false);
        result = result.replace("[×]", me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.edit_todo_list_un_check_simple));
        result = result.replace("[√]", me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.edit_todo_list_check_simple));
        result = result.replace("\u0000", "");
        result = result.replace("\n", "，");
        return result;
    }

    /**
     * 在纯字符串中找到指定起始位置所在行的末尾位置。
     * 行末尾为下一个换行符 '\n' 的索引，若到达字符串末尾则为最后一个索引。
     */
    public static int findLineEndInString(String text, int from) {
        int lineEnd = 0;
        if (from >= 0) {
            for (int i = from; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    lineEnd = i;
                    break;
                } else if (i == text.length() - 1) {
                    lineEnd = i;
                    break;
                }
            }
            if (lineEnd == 0 && from > 0) {
                lineEnd = from - 1;
            }
        }
        return lineEnd;
    }

    public static int getVisibleHeight(EditText editText) {
        Rect r = new Rect();
        editText.getGlobalVisibleRect(r);
        return r.height();
    }

    public static void handleEnterKey(final FixSelectionEditTextPlus editTextLogic) {
        String curLineText = getCurrentLine(editTextLogic);
        final int lineStart = getLineStart(editTextLogic);
        CharSequence lineSequence = getCurrentLineSequence(editTextLogic);
        int selectionStart = editTextLogic.getSelectionStart();
        if (curLineText != null) {
            final String ulLabelStyle = PreferenceUtils.getString("sp_key_of_tool_ul_label", "、");
            if (curLineText.startsWith("[×]") || curLineText.startsWith("[√]")) {
                Editable editable = editTextLogic.getText();
                if (editable != null) {
                    editable.insert(selectionStart, "\n");
                }
                // 光标在行首时只插入换行
                if (lineStart == selectionStart) {
                    return;
                }
                try {
                    editTextLogic.setSelection(selectionStart + 1);
                    editTextLogic.toggleTodo();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (curLineText.startsWith("ol" + "、" + " ")) {
                Editable editable = editTextLogic.getText();
                if (editable != null) {
                    editable.insert(selectionStart, "\n");
                }
                if (lineStart == selectionStart) {
                    return;
                }
                try {
                    editTextLogic.setSelection(selectionStart + 1);
                    editTextLogic.toggleOrderedList();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else {
                if (editTextLogic.matchesOrderedPrefix(curLineText, ". ")) {
                    Editable editable = editTextLogic.getText();
                    if (editable != null) {
                        editable.insert(selectionStart, "\n");
                    }
                    try {
                        editTextLogic.setSelection(selectionStart + 1);
                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_auto_order_list", true)) {
                            editTextLogic.setCurLineUL(". ");
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if (editTextLogic.matchesOrderedPrefix(curLineText, "、")) {
                    Editable editable = editTextLogic.getText();
                    if (editable != null) {
                        editable.insert(selectionStart, "\n");
                    }
                    try {
                        editTextLogic.setSelection(selectionStart + 1);
                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_auto_order_list", true)) {
                            editTextLogic.setCurLineUL("、");
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if (editTextLogic.matchesOrderedPrefix(curLineText, ulLabelStyle)) {
                    Editable editable = editTextLogic.getText();
                    if (editable != null) {
                        editable.insert(selectionStart, "\n");
                    }
                    try {
                        editTextLogic.setSelection(selectionStart + 1);
                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_auto_order_list", true)) {
                            editTextLogic.setCurLineUL(ulLabelStyle);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if (curLineText.startsWith("• ")) {
                    Editable editable = editTextLogic.getText();
                    if (editable != null) {
                        editable.insert(selectionStart, "\n");
                    }
                    if (lineStart == selectionStart) {
                        return;
                    }
                    try {
                        editTextLogic.setSelection(selectionStart + 1);
                        editTextLogic.toggleBulletList();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    Layout.Alignment alignmentSpan = editTextLogic.getAlignment2((Spanned) lineSequence);
                    Editable editable = editTextLogic.getText();
                    if (alignmentSpan != null) {
                        if (editable != null) {
                            try {
                                editable.insert(selectionStart, "\n");
                            } catch (Exception e) {
                            }
                            SpannableString ss = new SpannableString("\u0000");
                            ss.setSpan(alignmentSpan, 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            try {
                                editable.insert(selectionStart + 1, ss);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        try {
                            if (editable != null) {
                                editable.insert(selectionStart, PreferenceUtils.getBoolean("sp_key_of_is_enable_auto_fast_tab", true) ? "\n" + getLeadingIndent(editable, lineStart, lineStart + lineSequence.length()) : "\n");
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } else {
            Editable editable = editTextLogic.getText();
            if (editable != null) {
                try {
                    editable.insert(selectionStart, PreferenceUtils.getBoolean("sp_key_of_is_enable_auto_fast_tab", true) ? "\n\u3000\u3000" : "\n");
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * 插入时间文本到 EditText
     */
    public static void insertTimeText(EditText editText, boolean endWithCursor) {
        String timeText = DateTimeUtils.getDefaultTimeText(endWithCursor);
        if (timeText == null) return;
        insertTextAtCursor(editText, timeText);
    }
    
    /**
     * 显示时间插入对话框
     */
    public static void showInsertDialog(BaseActivity activity, EditText editText, boolean endWithCursor) {
        String[] labels = DateTimeUtils.getTimeFormatLabels();
        activity.showListDialog(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.hint_select_data), labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String insertText = DateTimeUtils.getTimeText(endWithCursor, which);
                if (insertText != null) {
                    insertTextAtCursor(editText, insertText);
                }
            }
        });
    }
}
