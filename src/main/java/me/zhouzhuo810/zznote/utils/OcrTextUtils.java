/*
 * Runs OCR on an image file and reflows the recognized text into paragraphs. recognize shows a
 * progress dialog and checks VIP status. A VIP user picks between the TextRecognizer widget and
 * the Huawei on-device text analyzer; other users go straight to the Huawei analyzer. Each path
 * closes the dialog and reports through OcrCallback, passing successful text through formatText.
 * The Huawei analyzer is created lazily in a static field and shared across calls until releaseOcr
 * stops it; releaseOcr also releases the Baidu OCR instance.
 */
package me.zhouzhuo810.zznote.utils;

import android.net.Uri;

import com.baidu.ocr.sdk.OCR;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hms.mlsdk.MLAnalyzerFactory;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.text.MLLocalTextSetting;
import com.huawei.hms.mlsdk.text.MLText;
import com.huawei.hms.mlsdk.text.MLTextAnalyzer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.widget.TextRecognizer;

public abstract class OcrTextUtils {

    /**
     * Mutable holder so formatText can strip indents and add prefixes in place while iterating.
     */
    public static class TextLine {
        public String text;

        public TextLine(String text) {
            this.text = text;
        }

    }

    public interface OcrCallback {
        void onResult(String result);
        void onError(String errorMsg);
    }


    /**
     * Built on the first Huawei recognition and reused. releaseOcr stops it and resets it to null,
     * so the next call builds a fresh one.
     */
    private static MLTextAnalyzer analyzer = null;

    /**
     * Reflows OCR text in two passes. The first pass drops blank lines, strips each line's leading
     * indent and joins the lines, keeping a break only after a line that ends a paragraph, so
     * wrapped lines of one paragraph merge. The second pass splits again and indents each
     * paragraph-ending line and the last line with two full-width spaces. It also spaces Chinese
     * apart from Latin letters and digits, and separates paragraphs with a blank line. text must
     * be non-null.
     */
    public static String formatText(String text) {
        List<TextLine> textLines = new ArrayList<>();
        String[] lines = text.split("\n");
        for (String line : lines) {
            // A line holding only full-width spaces or ordinary whitespace counts as blank, but
            // the line that is kept is the untrimmed original.
            String del = line.replace("　", "").trim();
            if (!del.isEmpty()) {
                textLines.add(new TextLine(line));
            }
        }

        for (TextLine textLine : textLines) {
            CharSequence leadingIndent = EditTextHelper.getLeadingIndent(textLine.text, 0, textLine.text.length());
            if (leadingIndent.length() > 0) {
                textLine.text = textLine.text.substring(leadingIndent.length());
            }
        }

        StringBuilder newText0 = new StringBuilder();
        for (int i = 0; i < textLines.size(); i++) {
            TextLine textLine = textLines.get(i);
            boolean paragraphEnd = isParagraphEnd(textLine.text);
            newText0.append(textLine.text);
            // Lines "abc" and "def!" become "abcdef!" because only "def!" ends a paragraph. No
            // break is appended after the final line.
            if (i != textLines.size() - 1) {
                if (paragraphEnd) {
                    newText0.append("\n");
                }
            }
        }


        String[] lines1 = newText0.toString().split("\n");
        List<TextLine> textLines1 = new ArrayList<>();
        for (String line : lines1) {
            String del = line.replace("　", "").trim();
            if (!del.isEmpty()) {
                textLines1.add(new TextLine(line));
            }
        }

        StringBuilder newText = new StringBuilder();
        for (int i = 0; i < textLines1.size(); i++) {
            TextLine textLine = textLines1.get(i);
            boolean paragraphEnd = isParagraphEnd(textLine.text);
            // The last line is indented even when it has no paragraph ending.
            if (paragraphEnd || i == textLines1.size() - 1) {
                textLine.text = "　　" + textLine.text;
            }
            // 中文与字母数字之间加空格
            textLine.text = textLine.text.replaceAll("([\\u4e00-\\u9fa5]+)([\\da-zA-Z]+)", "$1 $2")
                    .replaceAll("([\\da-zA-Z]+)([\\u4e00-\\u9fa5]+)", "$1 $2");
            newText.append(textLine.text);
            if (i != textLines1.size() - 1) {
                if (paragraphEnd) {
                    newText.append("\n");
                    newText.append("\n");
                }
            }
        }

        return newText.toString();
    }

    /**
     * True when the last character is one of the listed exclamation, full-stop, tilde or question
     * marks in full- or half-width form, or when the text ends with one of seven fixed
     * two-character words. A half-width '.' does not end a paragraph. Null or empty text gives
     * false.
     */
    private static boolean isParagraphEnd(String text) {
        if (MagpieStrings.isEmpty(text)) {
            return false;
        }
        String str = text.substring(text.length() - 1);
        Pattern p = Pattern.compile("！|。|!|~|～|\\?|？");
        Matcher m = p.matcher(str);
        return m.find() || text.endsWith("提示") || text.endsWith("公告") || text.endsWith("说明") || text.endsWith("通知") || text.endsWith("协议") || text.endsWith("政策") || text.endsWith("条款");
    }


    /**
     * The widget runs only when isVip is true. recognize passes its supportWidget argument into
     * that slot, so with supportWidget false this fails at once with the generic parse-failure
     * message. The source file is deleted only after a successful result with deleteAfterOcr set,
     * and a failed delete is printed and ignored.
     */
    private static void recognizeByWidget(BaseActivity activity, File file, boolean deleteAfterOcr, boolean isVip, OcrCallback ocrCallback) {
        if (isVip) {
            try {
                TextRecognizer.recognize(activity, file.getAbsolutePath(), new TextRecognizer.Callback() {
                    @Override
                    public void onResult(String s) {
                        try {
                            if (deleteAfterOcr) {
                                file.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (ocrCallback != null) {
                            ocrCallback.onResult(formatText(s));
                        }
                        activity.closeDialog();
                    }

                    @Override
                    public void onError(String s) {
                        activity.closeDialog();
                        if (ocrCallback != null) {
                            ocrCallback.onError(s);
                        }
                    }
                });
            } catch (Exception e) {
                activity.closeDialog();
                if (ocrCallback != null) {
                    ocrCallback.onError(activity.getString(R.string.failed_to_parse));
                }
            }
        } else {
            activity.closeDialog();
            if (ocrCallback != null) {
                ocrCallback.onError(activity.getString(R.string.failed_to_parse));
            }
        }
    }

    private static void recognizeWithHuawei(BaseActivity activity, File file, boolean deleteAfterOcr, OcrCallback ocrCallback) {
        // Built once with the fixed settings shown, then shared by every later call.
        if (analyzer == null) {
            MLLocalTextSetting setting = new MLLocalTextSetting.Factory()
                    .setOCRMode(1)
                    .setLanguage("zh")
                    .create();
            analyzer = MLAnalyzerFactory.getInstance().getLocalTextAnalyzer(setting);
        }

        Uri fileUri;
        try {
            fileUri = Uri.fromFile(file);
        } catch (Exception e) {
            fileUri = Uri.parse("file://" + file.getAbsolutePath());
        }

        try {
            // A failure to read the image raises IOException and is reported as the generic parse
            // failure. Analysis is asynchronous, so this method returns before either listener
            // runs.
            MLFrame frame1 = MLFrame.fromFilePath(activity, fileUri);
            analyzer.asyncAnalyseFrame(frame1)
                    .addOnSuccessListener(new OnSuccessListener<MLText>() {
                        @Override
                        public void onSuccess(MLText mlText) {
                            try {
                                if (deleteAfterOcr) {
                                    file.delete();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            String text = mlText.getStringValue();
                            if (ocrCallback != null) {
                                ocrCallback.onResult(formatText(text));
                            }
                            activity.closeDialog();
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            activity.closeDialog();
                            if (ocrCallback != null) {
                                ocrCallback.onError(e.getLocalizedMessage());
                            }
                        }
                    });
        } catch (IOException e) {
            e.printStackTrace();
            activity.closeDialog();
            if (ocrCallback != null) {
                ocrCallback.onError(activity.getString(R.string.failed_to_parse));
            }
        }
    }


    /**
     * Stops and clears the shared Huawei analyzer, then releases the Baidu OCR instance; failures
     * in either are printed and ignored. On a repeat call the analyzer step is skipped because the
     * field is already null.
     */
    public static void releaseOcr(BaseActivity activity) {
        if (analyzer != null) {
            try {
                analyzer.stop();
            } catch (IOException e) {
                e.printStackTrace();
            }
            analyzer = null;
        }
        try {
            OCR.getInstance(activity).release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog is shown before the VIP check. For a VIP it is closed while the engine
     * list is up and reopened once an engine is picked: choice 0 uses the widget, any other choice
     * uses Huawei. Non-VIP users always go to the Huawei analyzer.
     */
    public static void recognize(BaseActivity activity, File file, boolean deleteAfterOcr, boolean supportWidget, OcrCallback ocrCallback) {
        activity.showDialog();
        activity.checkVip((isVip, forever, vipVersionCode, isBuyVip, isSteam, isAppstore, isUp, vipExpired, buyVersionCodes, buyType, orderNo, buyTime) -> {
            if (isVip) {
                activity.closeDialog();
                activity.showListDialog(activity.getString(R.string.choose_ocr_engine), new CharSequence[]{activity.getString(R.string.ocr_local), activity.getString(R.string.ocr_huawei)}, (dialog, which) -> {
                    activity.showDialog();
                    if (which == 0) {
                        recognizeByWidget(activity, file, deleteAfterOcr, supportWidget, ocrCallback);
                    } else {
                        recognizeWithHuawei(activity, file, deleteAfterOcr, ocrCallback);
                    }
                });
            } else {
                recognizeWithHuawei(activity, file, deleteAfterOcr, ocrCallback);
            }
        });
    }
}
