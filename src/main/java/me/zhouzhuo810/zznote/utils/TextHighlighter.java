/*
 * Sets a TextView's text as spans. With a keyword it highlights matches and draws checkbox images
 * over "[×]" and "[√]". Without a keyword it bolds or enlarges either the first line (for titles)
 * or the first "# " line or first line (for bodies), and bodies also get checkbox images. Titles
 * without a keyword never get checkbox images. Every setSpan that can fail is wrapped so a bad
 * index only prints a trace and the text is still set.
 */
package me.zhouzhuo810.zznote.utils;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import app.jalvovia.CheckBoxImageSpan;

import me.zhouzhuo810.zznote.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextHighlighter {
    /**
     * keyword and text must be non-null because their methods are called without checks. A null
     * textView makes the call do nothing.
     */
    public static void applyTextStyle(TextView textView, String keyword, String text,
                                      int color, int bgColor,
                                      boolean isBold, boolean isBigFont,
                                      boolean forTitle, boolean checked) {
        if (textView != null) {
            if (keyword.length() > 0) {
                SpannableStringBuilder highlighted = new SpannableStringBuilder(text);
                // A keyword with only "&" or only "|" is split into parts; a keyword with both or
                // neither is searched as one literal string. Each part's first occurrence is
                // highlighted on its own, so the "&" form does not require every part to appear.
                // "foo&bar" over "Bar foo" highlights "Bar" at 0 and "foo" at 4.
                if (keyword.contains("&") && !keyword.contains("|")) {
                    //逻辑与
                    String[] parts = keyword.split("&");
                    for (String part : parts) {
                        // Matching is case-insensitive by lowercasing both sides, and only the
                        // first occurrence of a part is marked.
                        int index = text.toLowerCase().indexOf(part.toLowerCase());
                        if (index > -1) {
                            highlighted.setSpan(new ForegroundColorSpan(color), index, index + part.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            highlighted.setSpan(new BackgroundColorSpan(bgColor), index, index + part.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                } else if (!keyword.contains("&") && keyword.contains("|")) {
                    //逻辑或
                    String[] parts = keyword.split("\\|");
                    // The split pattern escapes "|", which would otherwise be regex alternation
                    // and split between every character.
                    for (String part : parts) {
                        int index = text.toLowerCase().indexOf(part.toLowerCase());
                        if (index > -1) {
                            highlighted.setSpan(new ForegroundColorSpan(color), index, index + part.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            highlighted.setSpan(new BackgroundColorSpan(bgColor), index, index + part.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                } else {
                    //简单查找
                    int index = text.toLowerCase().indexOf(keyword.toLowerCase());
                    if (index > -1) {
                        highlighted.setSpan(new ForegroundColorSpan(color), index, index + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        highlighted.setSpan(new BackgroundColorSpan(bgColor), index, index + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }


                boolean hasCheck = text.contains("[×]");
                if (hasCheck) {
                    // A reluctant ".*?" with nothing after it matches zero characters, so each
                    // find is exactly the three characters "[×]". That is why the span covers
                    // start to start + 3.
                    Pattern pattern = Pattern.compile("\\[×].*?");
                    Matcher matcher = pattern.matcher(text);
                    while (matcher.find()) {
                        String part = matcher.group();
                        if (part != null) {
                            try {
                                int start = matcher.start();
                                // "[×]" gets the unchecked drawable, and "[√]" gets cb_checked.
                                // Both pass the same checked flag.
                                int filledCbResId = R.drawable.cb_normal;
                                highlighted.setSpan(new CheckBoxImageSpan(filledCbResId, 2,
                                        checked), start, start + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                boolean hasCheckedCheck = text.contains("[√]");
                if (hasCheckedCheck) {
                    Pattern pattern = Pattern.compile("\\[√].*?");
                    Matcher matcher = pattern.matcher(text);
                    while (matcher.find()) {
                        String part = matcher.group();
                        if (part != null) {
                            try {
                                int start = matcher.start();
                                int filledCbResId = R.drawable.cb_checked;
                                highlighted.setSpan(new CheckBoxImageSpan(filledCbResId, 2,
                                        checked), start, start + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                textView.setText(highlighted);
            } else {
                // For titles the span runs from 0 to endIndex + 1 with a 1.2 size. Nothing is
                // styled when findLineEndInString returns 0 or less.
                if (forTitle) {
                    if (isBold || isBigFont) {
                        //找第一行结束的位置
                        int endIndex = EditTextHelper.findLineEndInString(text, 0);
                        SpannableStringBuilder highlighted = new SpannableStringBuilder(text);
                        if (endIndex > 0) {
                            try {
                                if (isBold) {
                                    highlighted.setSpan(new StyleSpan(Typeface.BOLD), 0, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                if (isBigFont) {
                                    highlighted.setSpan(new RelativeSizeSpan(1.2f), 0, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        textView.setText(highlighted);
                    } else {
                        textView.setText(text);
                    }
                } else {
                    // For bodies the first "# " anywhere in the text is always bolded, whatever
                    // isBold says, and scaled 1.15 when isBigFont is set. In "a\n# Head\nx" the
                    // heading starts at 2.
                    int startIndex = text.toLowerCase().indexOf("# ".toLowerCase());
                    SpannableStringBuilder highlighted = new SpannableStringBuilder(text);
                    if (startIndex >= 0) {
                        int endIndex = EditTextHelper.findLineEndInString(text, startIndex);
                        if (endIndex > startIndex) {
                            try {
                                highlighted.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                if (isBigFont) {
                                    highlighted.setSpan(new RelativeSizeSpan(1.15f), startIndex, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // With no "# " heading, the first line gets the same treatment as a title
                        // but at a 1.15 scale.
                        if (isBold || isBigFont) {
                            int endIndex = EditTextHelper.findLineEndInString(text, 0);
                            if (endIndex > 0) {
                                try {
                                    if (isBold) {
                                        highlighted.setSpan(new StyleSpan(Typeface.BOLD), 0, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    if (isBigFont) {
                                        highlighted.setSpan(new RelativeSizeSpan(1.15f), 0, endIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    // Unlike titles, body text always gets checkbox images after any heading
                    // styling.
                    boolean hasCheck = text.contains("[×]");
                    if (hasCheck) {
                        Pattern pattern = Pattern.compile("\\[×].*?");
                        Matcher matcher = pattern.matcher(text);
                        while (matcher.find()) {
                            String part = matcher.group();
                            if (part != null) {
                                try {
                                    int start = matcher.start();
                                    int filledCbResId = R.drawable.cb_normal;
                                    highlighted.setSpan(new CheckBoxImageSpan(filledCbResId, 2,
                                            checked), start, start + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    boolean hasCheckedCheck = text.contains("[√]");
                    if (hasCheckedCheck) {
                        Pattern pattern = Pattern.compile("\\[√].*?");
                        Matcher matcher = pattern.matcher(text);
                        while (matcher.find()) {
                            String part = matcher.group();
                            if (part != null) {
                                try {
                                    int start = matcher.start();
                                    int filledCbResId = R.drawable.cb_checked;
                                    highlighted.setSpan(new CheckBoxImageSpan(filledCbResId, 2,
                                            checked), start, start + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    textView.setText(highlighted);
                }
            }
        }
    }
}
