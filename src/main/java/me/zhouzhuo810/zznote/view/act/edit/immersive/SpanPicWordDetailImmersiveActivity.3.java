package me.zhouzhuo810.zznote.view.act.edit.immersive;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Selection;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.lifecycle.Lifecycle;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import bounds.ViewBoundsHelper;
import com.google.zxing.WriterException;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.nio.charset.Charset;
import java.util.List;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.entity.NoteFastWord;
import me.zhouzhuo810.zznote.event.EditBgChangeEvent;
import me.zhouzhuo810.zznote.event.FastWordShowEvent;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.FunctionSortUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.CharCountUtils;
import me.zhouzhuo810.zznote.utils.StatusBarUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

import org.greenrobot.eventbus.EventBus;
import org.litepal.LitePal;

/**
 * 功能描述:多图文详情，沉浸式背景
 */
public class SpanPicWordDetailImmersiveActivity extends BaseActivity {

    private boolean fromWidget;
    private boolean isLocked;
    private int customColor;
    long createTimeMills;
    boolean isSaved = false;
    private boolean autoSaveEnabled = false;
    private boolean isReadMode = false;
    private String audioPath;
    private int fontSize;
    private TextView titleView;
    ZzImageBox imageBox;
    private TextView charCountView;
    FixSelectionEditTextPlus editText;
    DoubleClickNestedScrollView scrollView;
    String searchContent;

    private FastWordsRvAdapter fastWordsAdapter;

    private void adjustLayoutOffsets(FastWordShowEvent event) {
        View toolbarView = findViewById(R.id.toolbar);
        View titleBarView = findViewById(R.id.rl_title_bar);
        final int statusBarHeight = StatusBarUtils.getStatusBarHeight(this);
        final View bottomView = findViewById(R.id.ll_bottom_bar);
        if (bottomView != null) {
            // Measure once the bars are laid out, then pass the usable vertical range on.
            bottomView.post(new Runnable() {
                @Override
                public void run() {
                    // These are measured heights, so they are only meaningful inside the posted
                    // runnable after layout.
                    int toolbarHeight = toolbarView.getMeasuredHeight();
                    int titleBarHeight = titleBarView.getMeasuredHeight();
                    // The top bound is everything stacked above the editor: status bar, toolbar
                    // and title bar.
                    int topOffset = statusBarHeight + toolbarHeight + titleBarHeight;

                    int bottomHeight = bottomView.getMeasuredHeight();
                    int navigationHeight = MediaUtils.getNavigationBarHeight(SpanPicWordDetailImmersiveActivity.this);
                    int realHeight = MediaUtils.getRealScreenHeight(SpanPicWordDetailImmersiveActivity.this);
                    int screenHeight = realHeight - navigationHeight;
                    // Usable height is the real screen minus the navigation bar, minus the panel
                    // height when an event is given. For example, 2400 - 120 = 2280, and 2280 -
                    // 800 = 1480. A null event leaves the full 2280.
                    int dialogHeight = screenHeight - (event == null ? 0 : event.getHeight());
                    // The bottom bound sits above the bottom bar. For example, 1480 - 150 = 1330.
                    int bottomOffset = dialogHeight - bottomHeight;

                    // A failure to set the bounds is only logged, so the scroll to the cursor
                    // below still runs.
                    try {
                        ViewBoundsHelper.getInstance(SpanPicWordDetailImmersiveActivity.this).setVerticalBounds(topOffset, bottomOffset);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Scroll to the cursor only when the panel is being shown. Hiding it, or a
                    // null event, leaves the scroll position alone.
                    if (event != null && !event.isHide()) {
                        EditTextHelper.scrollToCursor(editText, scrollView, 0, 0);
                    }
                }
            });
        }
    }

    private void updateCharCount(String content) {
        Flowable.just(content)
                .map(new Function<String, Integer>() {
                    @Override
                    public Integer apply(String s) throws Exception {
                        // Text is cleaned before counting, so the count can differ from the raw
                        // editable length.
                        s = EditTextHelper.cleanText(s, true);
                        return CharCountUtils.countChars(s);
                    }
                })
                .onBackpressureLatest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) throws Exception {
                        charCountView.setText("(" + count + getString(R.string.label_chars) + ")");
                        MyApplication.setEditingCharCount(count + "");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    private void showAddFastWordDialog() {
        DialogUtils.showFindReplaceDialog(this, isNightMode(), getString(R.string.btn_add_fast_word), getString(R.string.hint_fast_word_new), null, null,
                0, false, true, new DialogUtils.FindReplaceListener() {
                    @Override
                    public void onFind(String findText, String action) {

                    }

                    @Override
                    public void onReplace(String findText, String replaceText, int index) {
                        // Empty content is rejected before anything is written to the database.
                        if (TextUtils.isEmpty(replaceText)) {
                            ToastHelper.showShortToast(getString(R.string.toast_cannot_be_empty));
                            return;
                        }
                        // A blank title falls back to the content itself, so every saved entry has
                        // a title.
                        if (TextUtils.isEmpty(findText)) {
                            findText = replaceText;
                        }
                        NoteFastWord fastWord = new NoteFastWord();
                        fastWord.setCreateTime(System.currentTimeMillis());
                        fastWord.setTitle(findText);
                        fastWord.setContent(replaceText);
                        fastWord.setMarkdown(false);
                        // New fast words go after all existing non-markdown ones. With 3 stored,
                        // the sort index is 4.
                        fastWord.setSortIndex(LitePal.where("markdown = ?", "0").count(NoteFastWord.class) + 1);
                        fastWord.setIndex(index);
                        boolean isSaved = fastWord.save();
                        // The list is only touched after a successful save, so the adapter never
                        // shows a row that is not stored.
                        if (isSaved) {
                            List<NoteFastWord> fastWords = fastWordsAdapter.getData();
                            if (fastWords != null) {
                                fastWords.add(fastWord);
                                fastWordsAdapter.notifyItemInserted(fastWordsAdapter.getItemCount());
                            }
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                    }
                });
    }

    private void updateFastWordToolbar() {
        View llFastWords = findViewById(R.id.ret_fast_words);
        boolean isBottomToolbar = PreferenceUtils.getInt2("sp_key_of_tool_bar_position") == 0;
        boolean fixFastWordsToolbar = PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_fix_toolbar", false);
        boolean enableFastWords = PreferenceUtils.getBoolean2("sp_key_of_is_fast_words_enable", true);
        // The fast word bar is visible only when all four hold: read mode, toolbar at the bottom
        // (position 0), fast words enabled and the fixed toolbar option on. In every other case it
        // is GONE.
        llFastWords.setVisibility(isReadMode ? (isBottomToolbar ? (enableFastWords ? (fixFastWordsToolbar ? View.VISIBLE : View.GONE) : View.GONE) : View.GONE) : View.GONE);
    }

    private void updateSelectionCharCount(FixSelectionEditTextPlus editTextPlus) {
        Flowable.just(editTextPlus)
                .map(new Function<FixSelectionEditTextPlus, Integer[]>() {
                    @Override
                    public Integer[] apply(FixSelectionEditTextPlus editTextPlus) throws Exception {
                        // Both texts are read inside map, which runs on the io scheduler.
                        String selectionContent = editTextPlus.getSelectionText();
                        String fullContent = editTextPlus.getText().toString();
                        selectionContent = EditTextHelper.cleanText(selectionContent, true);
                        fullContent = EditTextHelper.cleanText(fullContent, true);
                        int countSelection = CharCountUtils.countChars(selectionContent);
                        int countFull = CharCountUtils.countChars(fullContent);
                        return new Integer[]{countSelection, countFull};
                    }
                })
                .onBackpressureLatest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                .subscribe(new Consumer<Integer[]>() {
                    @Override
                    public void accept(Integer[] integers) throws Exception {
                        int countSelection = integers[0];
                        int countFull = integers[1];
                        // With no selection, only the total is shown, as "(N chars)". Otherwise it
                        // is shown as "(selected/total chars)".
                        if (countSelection == 0) {
                            charCountView.setText("(" + countFull + getString(R.string.label_chars) + ")");
                        } else {
                            charCountView.setText("(" + countSelection + "/" + countFull + getString(R.string.label_chars) + ")");
                        }
                        // The app-wide count is always the full text count, never the selection
                        // count.
                        MyApplication.setEditingCharCount(countFull + "");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    private void refreshEditorStyle() {
        // Highlighting uses the current searchContent.
        TextSearchUtils.highlightSearch(SpanPicWordDetailImmersiveActivity.this, editText, editText, scrollView, searchContent);
    }

    private void switchToReadMode() {
        // A failure to hide the keyboard is only logged, so the rest of the switch still runs.
        try {
            KeyboardUtils2.hideKeyboard(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clear the selection only when one exists, so no selection is left highlighted once
        // editing is turned off.
        if (editText.getSelectionStart() != editText.getSelectionEnd()) {
            Selection.removeSelection(editText.getEditableText());
        }
        editText.setCursorVisible(false);
        // Making the field non-focusable in both modes stops taps from reopening the keyboard.
        editText.setFocusable(false);
        editText.setFocusableInTouchMode(false);
        if (PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_show_float_button", true)) {
            // The float button stays hidden when opened from a widget or when the note is locked,
            // even if the preference allows it.
            if (fromWidget || isLocked) {
                findViewById(R.id.iv_fast_md_read).setVisibility(View.GONE);
            } else {
                findViewById(R.id.iv_fast_md_read).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.iv_fast_md_read).setVisibility(View.GONE);
        }
        imageBox.setDeletable(false);
        imageBox.setAddable(false);
        ImageView ivReadModeSwitch = findViewById(R.id.iv_read_mode_switch);
        ivReadModeSwitch.setImageResource(R.drawable.ic_read_mode);
        isReadMode = false;
        updateFastWordToolbar();
        FunctionSortUtils.updateEditorBarVisibility(isReadMode, editText, (ImageView) findViewById(R.id.iv_erase), findViewById(R.id.rl_title_bar),
                findViewById(R.id.ll_handle_top), findViewById(R.id.ll_insert), findViewById(R.id.ll_handle_bottom1), findViewById(R.id.ll_handle_bottom2),
                findViewById(R.id.ll_zoom_bar), findViewById(R.id.ll_zoom_bar_extra), findViewById(R.id.ll_handle_bottom5), imageBox,
                findViewById(R.id.ll_handle_regions), findViewById(R.id.ll_erase), isLandscape(), audioPath);
        // A null event recomputes the bounds without any panel height.
        adjustLayoutOffsets(null);
        // The background change event is posted after the bar's pending layout pass, so listeners
        // see the updated bars.
        findViewById(R.id.abl_bar).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
    }

    private Bitmap createQrCode(String content) throws WriterException {
        com.journeyapps.barcodescanner.b_2 qrCodeEncoder = new com.journeyapps.barcodescanner.b_2();
        // Re-decoding the UTF-8 bytes as ISO-8859-1 maps every byte to exactly one char of the
        // same value, so no byte is lost before encoding. For example, "é" is two UTF-8 bytes and
        // becomes a two-char string.
        String temp = new String(content.getBytes(Charset.forName("UTF-8")), Charset.forName("ISO-8859-1"));
        return qrCodeEncoder.c(temp, 500, 500);
    }

}
