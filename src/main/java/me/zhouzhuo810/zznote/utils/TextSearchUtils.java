/*
 * Drives search in a note editor that also implements SearchController: highlightSearch asks the
 * controller to mark every match and records the word, then selectAndScroll selects the first mark
 * and, after a post, scrolls the enclosing view so it sits a third of the way down.
 * showSearchDialog feeds the same path from its find button and sends replace through a
 * case-insensitive quoted pattern unless regex mode is on. Marks are removed through clearSpans on
 * an empty search or on cancel. highlightMatch and hasSelected stand alone.
 */
package me.zhouzhuo810.zznote.utils;

import android.app.Activity;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.widget.span.SignBackgroundColorSpan;
import me.zhouzhuo810.zznote.widget.span.SignForegroundColorSpan;

/**
 * Find and replace in the note editors. The editors do the matching themselves through
 * SearchController; this class marks matches, scrolls to them and runs the find/replace dialog.
 */
public abstract class TextSearchUtils {

    /**
     * What an editor offers to searching: highlighting every match (findNext returns the count),
     * stepping to the next one (indexOfMatch), replacing all, and the state of the last search.
     */
    public interface SearchController {
        /**
         * Replaces every match of regex; flag is the regex mode the caller read from isRegular,
         * and showSearchDialog catches PatternSyntaxException from it.
         */
        boolean replaceRegexAll(String regex, String replacement, boolean flag);

        /**
         * Marks all matches and returns how many; highlightSearch treats zero as not found.
         */
        int findNext(String keyword, boolean useRegex);

        boolean isRegular();

        int clearSpans(Spannable spannable);

        int indexOfMatch(String text, boolean regex);

        /**
         * Start and end of the first marked match, or null when there is none, in which case
         * selectAndScroll falls back to a plain search.
         */
        int[] getFirstSearchSpanIndex();

        String getLastSearchWord();

        String getSearchSpanContent();

        String getSelectionText();

        void setLastSearchWord(String word);

        void setRegular(boolean regular);
    }

    /**
     * Marks word at start in the search colours chosen in settings (the same the note list uses).
     */
    public static void highlightMatch(Spannable text, String word, int start) {
        if (text == null || word == null || start < 0) {
            return;
        }
        // The end is clamped to the text, so a word running past the end is marked only up to the
        // last character, and a start at or past the end marks nothing.
        int end = Math.min(text.length(), start + word.length());
        if (end <= start) {
            return;
        }
        // Both colours fall back to resource colours when the user has not chosen any.
        int color = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_search_word_color", ResourceUtils.getResourceInt(R.color.colorAccent));
        int bgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_search_word_bg_color", ResourceUtils.getResourceInt(R.color.colorRed));
        text.setSpan(new SignForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new SignBackgroundColorSpan(bgColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * True when at least one note of the list is selected.
     */
    public static boolean hasSelected(List<NoteSortBean> list) {
        if (list != null) {
            for (NoteSortBean bean : list) {
                // Null entries are skipped rather than failing the scan; an empty or null list
                // gives false.
                if (bean != null && bean.isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Selects the first marked match (or, when nothing is marked, the first case-insensitive
     * occurrence of keyword) and scrolls it into view.
     */
    public static void selectAndScroll(final EditText editText, String keyword, final View scrollView) {
        if (editText == null || editText.getText() == null || TextUtils.isEmpty(keyword)) {
            return;
        }
        // Editors that are not SearchControllers always use the plain fallback.
        int[] range = editText instanceof SearchController ? ((SearchController) editText).getFirstSearchSpanIndex() : null;
        if (range == null) {
            // The fallback lowers both sides, so keyword "Note" in "a note" gives index 2 and
            // range {2, 6}.
            int index = editText.getText().toString().toLowerCase().indexOf(keyword.toLowerCase());
            if (index < 0) {
                return;
            }
            range = new int[]{index, index + keyword.length()};
        }
        try {
            // Selection errors, such as a range outside the text, are ignored so scrolling still
            // happens.
            editText.setSelection(range[0], range[1]);
        } catch (Exception ignored) {
        }
        final int offset = range[0];
        // Posted so the scroll waits until queued layout work has run and getLayout can be read.
        editText.post(new Runnable() {
            @Override
            public void run() {
                scrollToOffset(editText, offset, scrollView);
            }
        });
    }

    private static void scrollToOffset(EditText editText, int offset, View scrollView) {
        Layout layout = editText.getLayout();
        if (layout == null || scrollView == null) {
            return;
        }
        // Pixel top of the line holding offset, measured from the editor's own top edge and
        // including its padding.
        int y = layout.getLineTop(layout.getLineForOffset(offset)) + editText.getTotalPaddingTop();
        // The editor's top inside the scroll view's content.
        View view = editText;
        // Adds each view's top up the parent chain until the scroll view is reached, giving the
        // line's position in the scroll view's content.
        while (view != null && view != scrollView) {
            y += view.getTop();
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        // Leaves a third of the visible height above the line: a line at 1020 in a 600-pixel view
        // scrolls to 820, and negative results are clamped to 0.
        scrollView.scrollTo(0, Math.max(0, y - scrollView.getHeight() / 3));
    }

    /**
     * Marks every match of word in the editor and brings the first into view; an empty word
     * clears the marks.
     */
    public static void highlightSearch(Activity activity, SearchController controller, EditText editText, View scrollView, String word) {
        if (TextUtils.isEmpty(word)) {
            // Returns before setLastSearchWord, so the last search word survives an empty search.
            controller.clearSpans(editText.getText());
            return;
        }
        int count = controller.findNext(word, controller.isRegular());
        // Recorded even when nothing matched, so the dialog can offer the word again.
        controller.setLastSearchWord(word);
        if (count > 0) {
            selectAndScroll(editText, word, scrollView);
        } else {
            ToastHelper.showShortToast(activity.getString(R.string.can_not_find_id));
        }
    }

    /**
     * The find and replace dialog: the first field holds what to find (word, else the selected
     * text, else the last search), the second what to put in its place. Find marks all matches;
     * replace changes them all, as a regular expression when the editor is in regex mode and
     * otherwise as plain text, ignoring case like the search.
     */
    public static void showSearchDialog(final Activity activity, final SearchController controller, final EditText editText,
                                        final View scrollView, String word) {
        String initial = word;
        if (TextUtils.isEmpty(initial)) {
            initial = controller.getSelectionText();
        }
        if (TextUtils.isEmpty(initial)) {
            initial = controller.getLastSearchWord();
        }
        // The returned view is the dialog's content, whose labels are changed right after for find
        // and replace.
        View dialog = DialogUtils.showFindReplaceDialog(activity, FontThemeUtils.isNightMode(), activity.getString(R.string.search_and_replace),
                null, initial, null, 0, true, true, new DialogUtils.FindReplaceListener() {
                    @Override
                    public void onReplace(String keyword, String replacement, int pos) {
                        if (TextUtils.isEmpty(keyword)) {
                            return;
                        }
                        boolean regex = controller.isRegular();
                        // Plain mode quotes the keyword and adds the case-insensitive flag, so
                        // "a.b" becomes "(?i)\Qa.b\E" and matches "A.B" but not "axb".
                        String pattern = regex ? keyword : "(?i)" + Pattern.quote(keyword);
                        try {
                            // A null replacement becomes empty, so matches are deleted.
                            controller.replaceRegexAll(pattern, replacement == null ? "" : replacement, regex);
                            // Only saved when the replace did not throw.
                            controller.setLastSearchWord(keyword);
                        } catch (PatternSyntaxException e) {
                            // An invalid pattern in regex mode is shown as the pattern's error
                            // instead of crashing.
                            ToastHelper.showShortToast(e.getDescription());
                        }
                    }

                    @Override
                    public void onFind(String keyword, String replacement) {
                        highlightSearch(activity, controller, editText, scrollView, keyword);
                    }

                    @Override
                    public void onCancel() {
                        controller.clearSpans(editText.getText());
                    }
                }, null);
        ((TextView) dialog.findViewById(R.id.tv_hint2)).setText(R.string.find);
        ((TextView) dialog.findViewById(R.id.tv_hint1)).setText(R.string.lbl_replace_with);
        ((TextView) dialog.findViewById(R.id.tv_delete)).setText(R.string.find);
        ((TextView) dialog.findViewById(R.id.done_2)).setText(R.string.lbl_replace);
    }
}
