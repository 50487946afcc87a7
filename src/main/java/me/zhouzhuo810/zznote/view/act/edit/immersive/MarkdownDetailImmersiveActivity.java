/*
 * Edits and previews one markdown note: the raw text lives in a MarkdownEditText, and a
 * MarkdownWebView renders it by calling the page's loadMarkdown script function. The screen
 * switches between read mode, where the web view is shown and the editor is disabled, and edit
 * mode, where the editor and a tool bar are shown. initView loads the note from Realm by id
 * through loadNote. Saving happens through saveNote, saveNoteToDb and saveNoteSilently, triggered
 * by tool actions, a 60-second timer started in onResume, and onPause. These share the change
 * flags, colorCode/savedColorCode, customColor and bgFilePath, which isNoteChanged reads and each
 * successful save resets.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import theme.DisposableHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.qmuiteam.qmui.util.QMUIColorHelper;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.yalantis.ucrop.UCrop;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.Filter;
import com.yanzhenjie.album.api.widget.Widget;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.zxy.tiny.callback.FileWithBitmapCallback;
import jsbridge.MarkdownJsBridge;
import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.common.bean.ChooseColorEntity;
import me.zhouzhuo810.zznote.common.bean.FunctionMarkdownEntity;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.entity.NoteFastWord;
import me.zhouzhuo810.zznote.event.DesktopRedoEvent;
import me.zhouzhuo810.zznote.event.DesktopSaveEvent;
import me.zhouzhuo810.zznote.event.DesktopSelectionEvent;
import me.zhouzhuo810.zznote.event.DesktopUndoEvent;
import me.zhouzhuo810.zznote.event.DesktopUpdateEvent;
import me.zhouzhuo810.zznote.event.DoubleClickEvent;
import me.zhouzhuo810.zznote.event.EditBgChangeEvent;
import me.zhouzhuo810.zznote.event.FontChangeEvent;
import me.zhouzhuo810.zznote.event.KeyboardHideOrShowEvent;
import me.zhouzhuo810.zznote.event.OpenWebViewUrlEvent;
import me.zhouzhuo810.zznote.event.PaddingChangeEvent;
import me.zhouzhuo810.zznote.event.PreviewEditBgChangeEvent;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.AttachmentUtils;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.BrowserUtils;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.FunctionMarkdownUtils;
import me.zhouzhuo810.zznote.utils.ImageCropper;
import me.zhouzhuo810.zznote.utils.JsEscapeUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.LocationFetcher;
import me.zhouzhuo810.zznote.utils.MarkdownUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PdfExport;
import me.zhouzhuo810.zznote.utils.PermissionHelper2;
import me.zhouzhuo810.zznote.utils.PinyinUtils2;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ShortcutUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingColorCodeActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingEditActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingEditMarkdownActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingFunctionToolMarkdownActivity;
import me.zhouzhuo810.zznote.view.act.toolbar.FunctionOrderMarkdownActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseColorMarkdownRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FlexibleDividerDecoration;
import me.zhouzhuo810.zznote.view.adapter.FunctionMarkdownToolAdapter;
import me.zhouzhuo810.zznote.view.adapter.VerticalDividerItemDecoration;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import me.zhouzhuo810.zznote.widget.mardown.MarkdownEditText;
import me.zhouzhuo810.zznote.widget.mardown.MarkdownWebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

import pickerlistener.OnTimeSelectChangeListener;
import pickerlistener.OnTimeSelectListener;

import pickerview.TimePickerView;

import analytics.DialogUtils2;
import swipeback.SwipeBackSupport;

/**
 * Implements OnTouchListener so that onTouch can stop a parent from intercepting drags while the
 * editor can still scroll its own text.
 */
public class MarkdownDetailImmersiveActivity extends BaseActivity implements View.OnTouchListener {

    /**
     * Shows the note's last-modified time, or its creation time when the preference
     * sp_key_of_time_type_edit is 1. Tapping it opens the creation-time picker, and a long press
     * opens the edit settings.
     */
    private TextView timeView;
    /**
     * The date and day-tag views are read only behind null checks, in showTimePicker and
     * updateDateViews.
     */
    TextView dateView;
    TextView todayTagView;
    TextView yesterdayTagView;
    TextView tomorrowTagView;

    /**
     * Created on first use in requestLocationInsert and stopped through releaseTextInsertHelper
     * when the activity is destroyed.
     */
    LocationFetcher locationFetcher;
    /**
     * The top and bottom tool rows share the single toolAdapter. toggleReadMode and a preference
     * decide which of the two containers is visible.
     */
    private RecyclerView topToolRecycler;
    private RecyclerView bottomToolRecycler;
    /**
     * Holds the markdown-only quick snippets. It starts with no data, and loadFastWords fills it
     * on every onResume.
     */
    private FastWordsRvAdapter fastWordsAdapter;
    private FunctionMarkdownToolAdapter toolAdapter;
    /**
     * Guards the location tool (function code 23). Its granted callback retries
     * requestLocationInsert.
     */
    private PermissionHelper2 permissionHelper;

    /**
     * Built once on the first showTimePicker call and reused afterwards. Each show resets its
     * date.
     */
    TimePickerView timePicker;

    MarkdownWebView webView;
    MarkdownEditText editor;
    NestedScrollView scrollView;

    private TextView charCountView;
    /**
     * True only while onDesktopUpdateEvent replaces the editor text, so a selection event arriving
     * in that window does not move the cursor.
     */
    private boolean isUpdatingText;

    /**
     * Set in onPageFinished. Before that, updateWordCount skips pushing markdown to the page, and
     * onPageFinished itself pushes the current content once loading ends.
     */
    private boolean isPageLoaded;

    /**
     * 笔记id
     */
    private long noteId;

    /**
     * Gates deleteEmptyNoteIfNeeded. It is set false when the activity is restored from saved
     * state.
     */
    boolean isNewNote;

    /**
     * 是否是阅读模式
     */
    boolean isReadMode = true;

    /**
     * Taken from the launching intent only on a fresh start. Opening from a folder hides the
     * floating read-mode button, and saveNoteToDb then also refreshes the widget and the note
     * list.
     */
    private boolean fromDir;

    private boolean fromWidget;

    /**
     * 是否是从回收站进来的便签
     */
    private boolean fromTrash;

    /**
     * The markdown font size in effect when the view was built. onResume compares it with the
     * current preference to decide whether to resize the editor.
     */
    private int fontSize;

    /**
     * 是否已经保存
     */
    private boolean isSaved = false;

    /**
     * 是否请求删除
     */
    private boolean isDeleteRequested = false;

    /**
     * The id stored by onSaveInstanceState and read back in initView when the activity is
     * recreated.
     */
    private long tempNoteId = 0;

    /**
     * 颜色值
     */
    private int colorCode = 0;
    /**
     * Set only when the custom-colour picker returns a colour different from customColor. It
     * forces isNoteChanged to report a change.
     */
    private boolean isColorChanged = false;
    /**
     * 是否改变背景
     */
    private boolean isBgChanged = false;
    /**
     * Tells onActivityResult how to treat a file-picker result: 0 sends the picked image to the
     * crop flow, 20 imports audio, and 21 imports video. The menu handlers also store other values
     * here.
     */
    private int pendingAction = 0;
    /**
     * 背景图片
     */
    String bgFilePath;

    /**
     * The repeating auto-save subscription. It is created by startAutoSave and disposed by
     * stopAutoSave.
     */
    private Disposable autoSaveDisposable;
    /**
     * 是否改变
     */
    boolean hasChanged = false;
    /**
     * Built in initView with two view-to-attribute background mappings. switchDayNightMode hands
     * it the dialog theme for the current mode.
     */
    private DisposableHolder guideView;

    private boolean isDirty = false;
    /**
     * The target folder id. It defaults to 123L from the intent extra, is then replaced by the
     * note's stored folder, and is changed by moveToFolder. Every save maps 0 to 123L.
     */
    private long dirId;
    private boolean isDirChanged = false;
    /**
     * Set by the time picker and cleared after a save. Only while it is set does a save overwrite
     * the note's creation time.
     */
    private boolean isCreateTimeEdited = false;
    /**
     * The creation time in epoch milliseconds. 0 means unknown, so both the picker and the save
     * fall back to the current time.
     */
    long createTimeMills;
    /**
     * The colour code as last written to the database. A difference from colorCode counts as an
     * unsaved change.
     */
    private int savedColorCode;

    private int dirIdDefault = -1;

    /**
     * WebView.enableSlowWholeDocumentDraw makes the web view draw the whole page rather than just
     * the visible part, which whole-page capture needs. The platform requires it to be called
     * before any WebView is created, so getLayoutId calls it before the layout is inflated.
     */
    private void enableWebViewSlowDraw() {
        WebView.enableSlowWholeDocumentDraw();
    }

    /**
     * Opens a simple colour picker keyed to the stored sign colour. The result becomes customColor
     * and is also applied to the editor text. The background is that colour blended from white by
     * a factor of 0.1, then passed through computeBgColor: pure red 0xFFFF0000 gives roughly (255,
     * 230, 230), a pale pink. The adapter is told the new selection when one is given.
     */
    private void showSignColorDialog(int selectedColor, ChooseColorMarkdownRvAdapter adapter) {
        ColorPickerUtils.showColorPickerSimple(MarkdownDetailImmersiveActivity.this, null,
                "sp_key_of_note_sign_color", ResourceUtils.getResourceInt(2131100906), new ColorPickerUtils.OnColorResultListener() {
                    @Override
                    public void onResult(int color) {
                        // This is computed before customColor is overwritten, so picking the
                        // colour already in use does not mark the note as changed.
                        isColorChanged = customColor != color;
                        customColor = color;
                        int lightColor = QMUIColorHelper.computeColor(Color.WHITE, color, .1f);
                        int bgColor = computeBgColor(lightColor);
                        findViewById(2131298008).setBackgroundColor(bgColor);
                        webView.setBackgroundColor(bgColor);
                        editor.setTextColor(color);
                        if (adapter != null) {
                            adapter.setSelectedColor(color);
                        }
                    }
                });
    }

    private int customColor;

    /**
     * Shows a year-to-minute picker for the note's creation time. Choosing a value only updates
     * createTimeMills and the edited flag, and the database is written on the next save. The
     * timeView label changes only when it is set to show creation time; otherwise a toast explains
     * that the label still shows the modification time.
     */
    private void showTimePicker() {
        if (timePicker == null) {
            Calendar selectedDate = Calendar.getInstance();
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            // startDate is moved a year ahead and endDate a hundred years back to the first of the
            // month. They are passed to setRangDate as (endDate, startDate), so the selectable
            // range runs from the past bound to the future one.
            startDate.add(Calendar.YEAR, 1);
            endDate.add(Calendar.YEAR, -100);
            endDate.set(Calendar.DAY_OF_MONTH, 1);
            timePicker = new pickerbuilder.TimePickerBuilder(this, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    createTimeMills = date.getTime();
                    isCreateTimeEdited = true;
                    if (PreferenceUtils.getIntOrDefault("sp_key_of_time_type_edit", 0) == 1) {
                        timeView.setText(DateTimeUtils.formatMonthDay(createTimeMills) + " "
                                + DateTimeUtils.formatWeek(createTimeMills)
                                + " " + DateTimeUtils.formatAmPmTimeMillis(createTimeMills));
                        ToastHelper.showShortToast("创建时间已修改，当前显示的是创建时间");
                    } else {
                        ToastHelper.showShortToast("创建时间已修改，当前显示的是最近修改时间");
                    }
                }
            }).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                @Override
                public void onTimeSelectChanged(Date date) {
                    updateDateViews(date);
                }
            }).setLayoutRes(2131493252, new DateViewsInitializer(this))
                    .setType(new boolean[]{true, true, true, true, true, false})
                    .setContentTextSize(18)
                    .setTitleSize(20)
                    .setTitleText("Title")
                    .setOutSideCancelable(true)
                    .isCyclic(true)
                    .setTitleColor(Color.BLACK)
                    .setDividerColor(DrawableUtils.getThemeColor())
                    .setTextColorCenter(DrawableUtils.getThemeColor())
                    .setTextColorOut(ResourceUtils.getResourceInt(isNightMode() ? 2131099837 : 2131100906))
                    .setSubmitColor(Color.BLUE)
                    .setCancelColor(Color.BLUE)
                    .setTitleBgColor(0xFF666666)
                    .setBgColor(0)
                    .setDate(selectedDate)
                    .setRangDate(endDate, startDate)
                    .setLabel(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131888588),
                            me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887379),
                            me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131886725),
                            me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887111),
                            me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887377),
                            me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887910))
                    .isCenterLabel(false)
                    .isDialog(false)
                    .setItemVisibleCount(5)
                    .build();
        }
        Calendar cal = Calendar.getInstance();
        // Each opening starts at the stored creation time, or at the current time when the note
        // has none (0).
        cal.setTimeInMillis(createTimeMills == 0 ? System.currentTimeMillis() : createTimeMills);
        timePicker.setDate(cal);
        timePicker.show();
        if (dateView != null) {
            dateView.setText(DateTimeUtils.formatDateTimeOfDate(cal.getTime()) + " (" + DateTimeUtils.formatWeek(cal.getTime()) + ")");
        }
        // The date label and day tags are refreshed here as well, because the change listener
        // fires only when the wheels move.
        updateDateViews(cal.getTime());
        try {
            // 隐藏键盘
            KeyboardUtils2.hideSoftInput(MarkdownDetailImmersiveActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves a scheme background colour against the activity's current night-mode state.
     */
    private int computeBgColor(int rawBgColor) {
        return resolveBgColor(rawBgColor, isNightMode());
    }

    /**
     * The FilePickerHelper is created lazily and shared with pickAudio and pickVideo.
     * onActivityResult hands it results only when it exists, and pendingAction decides what the
     * result means.
     */
    private void pickImage() {
        if (fileChooser == null) {
            fileChooser = new FilePickerHelper(this);
        }
        fileChooser.pickFile("image/*", getString(2131886511), false, true);
    }

    /**
     * When a background image is active, the colour keeps its RGB and takes the stored alpha
     * (default 153 of 255, about 60% opaque) so the image shows through. For example, white
     * 0xFFFFFFFF becomes 0x99FFFFFF. In night mode a fixed night colour replaces the RGB. Without
     * an image, night mode returns a fixed opaque colour and day mode returns the input unchanged.
     */
    private int resolveBgColor(int rawBgColor, boolean isNightMode) {
        if (hasEditBackground()) {
            int alpha = PreferenceUtils.getIntOrDefault("sp_key_of_note_edit_bg_alpha", 153);
            if (isNightMode) {
                int color = ResourceUtils.getResourceInt(2131099772);
                return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
            }
            return Color.argb(alpha, Color.red(rawBgColor), Color.green(rawBgColor), Color.blue(rawBgColor));
        } else {
            if (isNightMode) {
                return ResourceUtils.getResourceInt(2131099771);
            } else {
                return rawBgColor;
            }
        }
    }

    /**
     * Turns "" into null before the content is handed to PinyinUtils2.getFirstLetter.
     */
    private String nullIfEmpty(String content) {
        return TextUtils.isEmpty(content) ? null : content;
    }

    private void pickAudio() {
        if (fileChooser == null) {
            fileChooser = new FilePickerHelper(this);
        }
        fileChooser.pickFile("audio/*", getString(2131886475), false, true);
        ToastHelper.showShortToast(getString(2131886504));
    }

    private void pickVideo() {
        if (fileChooser == null) {
            fileChooser = new FilePickerHelper(this);
        }
        fileChooser.pickFile("video/*", getString(2131886528), false, true);
        ToastHelper.showShortToast("建议使用系统自带的文件管理来选择视频哦～");
    }

    /**
     * Loads only snippets whose markdown column is "1". They are ordered by sortIndex ascending,
     * and ties are broken by newest createTime first, which reproduces the order saveFastWordOrder
     * writes.
     */
    private void loadFastWords() {
        List<NoteFastWord> fastWords = LitePal.where("markdown = ?", "1").order("sortIndex, createTime desc").find(NoteFastWord.class);
        if (fastWordsAdapter != null) {
            fastWordsAdapter.updateAll(fastWords);
        }
    }

    /**
     * Finishes with RESULT_OK. After a delete request, finishing leads to onPause, and
     * autoSaveOnPause writes the trash flag then.
     */
    private void closeWithResult() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    /**
     * Applies the same dp padding, default 16, to all four sides of the editor. It is rerun
     * whenever a PaddingChangeEvent arrives.
     */
    private void applyEditPadding() {
        int margin = UiUtils.dpToPxInt(PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16));
        editor.setPadding(margin, margin, margin, margin);
    }

    /**
     * Produces the text whose length is shown as the character count. After trimContent it removes
     * spaces, tabs, NUL characters, ideographic spaces (U+3000) and newlines. For example, "a
     * b\n\tc" counts as 3.
     */
    private String stripWhitespace(String content) {
        return NoteRepository.trimContent(content, true)
                .replace(" ", "")
                .replace("\t", "")
                .replace("\0", "")
                .replace("\u3000", "")
                .replace("\n", "");
    }

    /**
     * Shows or hides both tool-setting icons from one preference and reloads the function list
     * into the shared tool adapter. It runs on every onResume, so changes made in the tool
     * settings screens take effect on return.
     */
    private void refreshToolButtons() {
        ImageView imageView = findViewById(2131296773);
        ImageView imageView2 = findViewById(2131296774);
        imageView.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_show_tool_setting_btn", true) ? View.VISIBLE : View.GONE);
        imageView2.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_show_tool_setting_btn", true) ? View.VISIBLE : View.GONE);
        if (toolAdapter != null) {
            List<FunctionMarkdownEntity> entities = FunctionMarkdownUtils.loadFunctionList(false);
            toolAdapter.updateAll(entities);
        }
    }

    /**
     * Deletes the note from Realm only when all three hold: the note is new, the auto-delete
     * preference is on, and the editor is empty. It runs on the back button, system back and
     * swipe-back.
     */
    private void deleteEmptyNoteIfNeeded() {
        if (isNewNote) {
            String content = editor.getText().toString();
            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_delete", false)
                    && isNewNote && content.length() == 0) {
                NoteRepository.deleteNote(getRealm(), noteId);
            }
        }
    }

    /**
     * Preference value 0 lays the time/count bar out horizontally and centred vertically; any
     * other value stacks it vertically at the start. The orientation is changed only when it
     * differs, so a resume with no change causes no relayout.
     */
    private void updateToolOrientation() {
        if (PreferenceUtils.getIntOrDefault("sp_key_of_time_qty_orientation", 1) == 0) {
            LinearLayout ll = findViewById(2131297600);
            if (ll.getOrientation() != LinearLayout.HORIZONTAL) {
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setGravity(Gravity.CENTER_VERTICAL);
            }
        } else {
            LinearLayout ll = findViewById(2131297600);
            if (ll.getOrientation() != LinearLayout.VERTICAL) {
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setGravity(Gravity.START);
            }
        }
    }

    private void releaseTextInsertHelper() {
        if (locationFetcher != null) {
            locationFetcher.stopUpdates();
        }
    }

    /**
     * Called when a drag ends. It writes sortIndex 1..n in the adapter's current order, one
     * database save per snippet, so the next loadFastWords returns the same order. For example,
     * after dragging the third of three to the front, its sortIndex becomes 1.
     */
    private void saveFastWordOrder() {
        fastWordsAdapter.notifyDataSetChanged();
        List<NoteFastWord> list = fastWordsAdapter.getData();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                NoteFastWord word = list.get(i);
                word.setSortIndex(i + 1);
                word.save();
            }
        }
    }

    /**
     * Sets the background image (a null uri clears it) and colours the fast-word bar and both tool
     * bars. The colour comes from the day or night tool-bar preference. With an image present, a
     * colour still equal to the default resource and with alpha above 50 is replaced by alpha50's
     * result. Custom colours are used unchanged.
     */
    private void applyEditBackground(ImageView ivEditBg, Uri uri, boolean isNightMode) {
        ivEditBg.setImageURI(uri);
        int toolBarBgColor;
        if (isNightMode) {
            toolBarBgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_night", ResourceUtils.getResourceInt(2131099858));
        } else {
            toolBarBgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_day", ResourceUtils.getResourceInt(2131099857));
        }
        if (uri == null) {
            findViewById(2131297564).setBackgroundColor(toolBarBgColor);
            findViewById(2131297605).setBackgroundColor(toolBarBgColor);
            findViewById(2131297606).setBackgroundColor(toolBarBgColor);
        } else {
            if ((toolBarBgColor == ResourceUtils.getResourceInt(2131099858)
                    || toolBarBgColor == ResourceUtils.getResourceInt(2131099857))
                    && Color.alpha(toolBarBgColor) > 50) {
                toolBarBgColor = alpha50(toolBarBgColor);
            }
            findViewById(2131297564).setBackgroundColor(toolBarBgColor);
            findViewById(2131297605).setBackgroundColor(toolBarBgColor);
            findViewById(2131297606).setBackgroundColor(toolBarBgColor);
        }
    }

    /**
     * Runs from onPause. If nothing is unsaved it only records positions. If the note exists and
     * isNoteChanged reports a change, it does a full save without finishing. If the note is
     * missing or unchanged, it falls back to the position-only save.
     */
    private void autoSaveOnPause() {
        if (isSaved) {
            saveNoteSilently();
            return;
        }
        Note note = NoteRepository.getNote(getRealm(), noteId);
        if (note != null) {
            String content = editor.getText().toString();
            if (isNoteChanged(content, note)) {
                saveNoteToDb(note, content, false);
            } else {
                saveNoteSilently();
            }
        } else {
            saveNoteSilently();
        }
    }

    /**
     * After file permission is granted, it renders the web view to a PDF. isLastPage is passed
     * through to the export callback.
     */
    private void exportPage(boolean isLastPage) {
        requestManageFilePermission(() -> PdfExport.exportWebView(webView, this,
                new ExportPdfCallback(this, isLastPage)));
    }

    /**
     * Persists only the editor scroll offset, cursor position, web-view scroll offset, and any
     * pending trash request. It returns early when the scroll container cannot be found. An open
     * transaction is cancelled first because Realm does not allow beginTransaction inside a
     * transaction. Moving a note into the trash also stamps the modified time.
     */
    private void saveNoteSilently() {
        View scrollView = findViewById(2131298008);
        if (scrollView == null) {
            return;
        }
        Note note = NoteRepository.getNote(getRealm(), noteId);
        if (note != null) {
            int lastScrollY = scrollView.getScrollY();
            int lastSelection = editor.getSelectionStart();
            Realm realm = getRealm();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            note.setLastScrollY(lastScrollY);
            note.setLastSelection(lastSelection);
            if (webView != null) {
                note.setLastWebScrollY(webView.getScrollY());
            }
            // A note already in the trash is never restored here. The flag only goes from false to
            // true.
            if (!note.isDelete()) {
                note.setDelete(isDeleteRequested);
                if (isDeleteRequested) {
                    note.setTimeMills(System.currentTimeMillis());
                    VipSyncUtils.updateLastEditTime();
                }
            }
            realm.commitTransaction();
            if (!realm.isClosed()) {
                realm.close();
            }

            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * Copies the stored note into activity state: folder, colour code, background, custom colour
     * and creation time. savedColorCode starts equal to colorCode, so the note does not look
     * changed. The text is published to MyApplication and set into the editor, which also triggers
     * the word count and preview.
     */
    private void loadNote() {
        Note note = NoteRepository.getNote(getRealm(), noteId);
        if (note != null) {
            dirId = note.getDirId();
            colorCode = note.getColorCode();
            bgFilePath = FileUtils.normalizePath(note.getBgFilePath());
            customColor = note.getCustomColor();
            savedColorCode = note.getColorCode();
            createTimeMills = note.getCreateTimeMills();
            if (PreferenceUtils.getIntOrDefault("sp_key_of_time_type_edit", 0) == 0) {
                timeView.setText(DateTimeUtils.formatFriendlyTime(note.getTimeMills()));
            } else {
                timeView.setText(DateTimeUtils.formatFriendlyTime(note.getCreateTimeMills()));
            }
            int lastSelection = note.getLastSelection();
            int lastScrollY = note.getLastScrollY();
            int lastWebScrollY = note.getLastWebScrollY();
            String text = note.getContent();
            MyApplication.setEditingText(text);
            MyApplication.setEditingIsMarkdown(true);
            MyApplication.setEditingNoteId(noteId);
            MyApplication.setEditingCreateTime(createTimeMills);
            if (editor != null) {
                editor.setText(text);
                updateWordCount(text);
                // Restoring the cursor and scroll is posted so it runs after the editor has laid
                // out the new text; otherwise the offsets would apply to an empty layout.
                editor.post(new RestoreScrollRunnable(this, lastSelection, lastScrollY, lastWebScrollY));
            }
        }
    }

    /**
     * The save used by the auto-save timer (isFinishing true, no toast) and by the save tool and
     * desktop save event (false, with a toast). It writes only when isNoteChanged reports a
     * change. Unlike saveNoteToDb, it sets no activity result, does not refresh widgets and makes
     * no retry. A failed title trim falls back to the raw content.
     */
    private void saveNote(boolean isFinishing) {
        Note note = NoteRepository.getNote(getRealm(), noteId);
        if (note != null) {
            String content = editor.getText().toString();
            if (isNoteChanged(content, note)) {
                try {
                    Realm realm = getRealm();
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.beginTransaction();
                    note.setContent(content);
                    try {
                        note.setTitle(NoteRepository.trimContent(content, true));
                    } catch (Exception e) {
                        e.printStackTrace();
                        note.setTitle(content);
                    }
                    try {
                        note.setFirstImgPath(AttachmentUtils.extractFirstMarkdownImage(content));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        note.setPreviewContent(MarkdownUtils.stripMarkdown(note.getTitle()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        note.setPreviewContent(note.getTitle());
                    }
                    // Folder changes are applied only here. 0 is mapped to 123L, and 123L clears
                    // the password. Any other folder copies its own password, or the stored
                    // selected-folder password when the folder is not found in Realm.
                    if (isDirChanged) {
                        if (dirId == 0) {
                            dirId = 123L;
                        }
                        note.setDirId(dirId);
                        String dirPwd = PreferenceUtils.getString2("sp_key_of_selected_dir_pwd");
                        if (dirId == 123L) {
                            note.setPassword(null);
                        } else {
                            NoteDir dir = NoteRepository.findDirById(getRealm(), dirId);
                            if (dir != null) {
                                note.setPassword(dir.getPassword());
                            } else {
                                note.setPassword(dirPwd);
                            }
                        }
                    }
                    // Every save stamps the current date, time and epoch milliseconds as the
                    // modification time, even when only the colour or folder changed.
                    note.setDate(DateTimeUtils.getCurrentDate());
                    note.setTime(DateTimeUtils.getCurrentAmPmTime());
                    note.setTimeMills(System.currentTimeMillis());
                    note.setCustomColor(customColor);
                    note.setBgFilePath(bgFilePath);
                    note.setColorCode(colorCode);
                    if (isCreateTimeEdited) {
                        note.setCreateTimeMills(createTimeMills == 0 ? System.currentTimeMillis() : createTimeMills);
                    }
                    try {
                        note.setFirstLetter(PinyinUtils2.getFirstLetter(nullIfEmpty(content)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!note.isDelete()) {
                        note.setDelete(isDeleteRequested);
                    }
                    realm.commitTransaction();

                    // These resets happen after the commit, so a failed save keeps every flag and
                    // the next attempt still sees the changes.
                    savedColorCode = colorCode;
                    isSaved = true;
                    isCreateTimeEdited = false;
                    isDirChanged = false;
                    isColorChanged = false;
                    isBgChanged = false;

                    if (!isFinishing) {
                        ToastHelper.showShortToast(getString(2131887863));
                    }
                    VipSyncUtils.updateLastEditTime();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failure kind is detected from the exception text, so an
                    // IllegalArgumentException gets a specific message while others show the raw
                    // message.
                    if (e.toString().contains("IllegalArgumentException")) {
                        ToastHelper.showShortToast(getString(2131886918));
                    } else {
                        ToastHelper.showShortToast(getString(2131887861) + e.getMessage());
                    }
                }
            } else {
                if (!isFinishing) {
                    ToastHelper.showShortToast(getString(2131886642));
                }
            }
        }
    }

    /**
     * Returns a minimum height for the background image. The usable height is the screen height
     * minus 70dp. If the content fits above the keyboard, the last stored height is reused when it
     * was taller than the space above the keyboard; otherwise the full usable height is used.
     * Example: usable 1790px and keyboard 800px give 990px; content 900px with a stored 1500px
     * yields 1500px, and with nothing stored it yields 1790px.
     */
    private int computeEditBgHeight() {
        View scrollView = findViewById(2131297862);
        int scrollViewHeight = scrollView.getMeasuredHeight();
        int lastHeight = PreferenceUtils.getIntOrDefault("sp_key_of_last_edit_bg_height_markdown", 0);

        int screenHeight = QMUIDisplayHelper.getScreenHeight(this) - UiUtils.dpToPxInt(70);
        if (scrollViewHeight <= screenHeight - editor.getKeyboardHeight()) {
            if (lastHeight > screenHeight - editor.getKeyboardHeight()
                    && scrollViewHeight < screenHeight - editor.getKeyboardHeight()) {
                // 上一次高度超过可用高度而本次没有超过时，沿用上一次的高度
                scrollViewHeight = lastHeight;
            } else {
                scrollViewHeight = screenHeight;
            }
        }
        // The stored height only grows, so the largest height seen is kept for later openings.
        if (scrollViewHeight > lastHeight) {
            PreferenceUtils.putInt2("sp_key_of_last_edit_bg_height_markdown", scrollViewHeight);
        }
        return scrollViewHeight;
    }

    /**
     * Once file permission is granted, it passes whether a background is active, plus a callback
     * bound to this activity, to judgeEditListener.
     */
    private void runEditBgAction() {
        requestManageFilePermission(() ->
                judgeEditListener(hasEditBackground(), new ShareTypeFiveCallback(MarkdownDetailImmersiveActivity.this)));
    }

    /**
     * Used as the suggested shortcut name: the trimmed title cut to at most five characters. For
     * example, "Shopping list" becomes "Shopp".
     */
    private String getShortTitle() {
        String title = NoteRepository.trimContent(editor.getText().toString(), true);
        if (title.length() > 5) {
            title = title.substring(0, 5);
        }
        return title;
    }

    /**
     * The editor content is read only when permission is granted, and that snapshot is both the
     * default file name source and what the save callback writes.
     */
    private void showExportFileNameDialog() {
        requestManageFilePermission(() -> {
            String content = MarkdownDetailImmersiveActivity.this.editor.getText().toString();
            DialogUtils.showSimpleInputDialog(MarkdownDetailImmersiveActivity.this,
                    isNightMode(),
                    "文件名(不用带.md)",
                    EditTextHelper.generateFileName(content, true), true,
                    new SaveMarkdownFileCallback(MarkdownDetailImmersiveActivity.this, content), null);
        });
    }

    /**
     * Returns an intent whose action is "last" so the caller can open the neighbouring note.
     * goToNextNote does the same with "next".
     */
    private void goToLastNote() {
        Intent intent = new Intent("last");
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    private void runInsertBgAction() {
        requestManageFilePermission(() -> judgeEditListener(hasEditBackground(), new ShareTypeFourCallback(MarkdownDetailImmersiveActivity.this)));
    }

    private void goToNextNote() {
        Intent intent = new Intent("next");
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    private void runPickAudioAction() {
        requestManageFilePermission(() ->
                judgeEditListener(hasEditBackground(), new ShareTypeZeroCallback(MarkdownDetailImmersiveActivity.this)));
    }

    /**
     * Hides the keyboard, ignoring failures, so the share menu can open even if the call throws.
     */
    private void hideSoftInput() {
        try {
            KeyboardUtils2.hideSoftInput(MarkdownDetailImmersiveActivity.this);
        } catch (Exception ignored) {
        }
    }

    private FilePickerHelper fileChooser;

    private void runPickVideoAction() {
        requestManageFilePermission(() ->
                judgeEditListener(hasEditBackground(), new ShareTypeOneCallback(MarkdownDetailImmersiveActivity.this)));
    }

    /**
     * Inserts the address text at the cursor. When the editor has no selection (a negative start),
     * the text is appended at the end instead.
     */
    private void requestLocationInsert() {
        if (locationFetcher == null) {
            locationFetcher = new LocationFetcher(this);
        }
        locationFetcher.requestLocation(text -> {
            int selectionStart = editor.getSelectionStart();
            if (selectionStart < 0) {
                editor.append(text);
                return;
            }
            Editable editable = editor.getText();
            if (editable != null) {
                editable.insert(selectionStart, text);
            }
        });
    }

    /**
     * Once file permission is granted, it shows the string-array menu handled by
     * ShareTypeMenuListener.
     */
    private void showInsertFromListDialog() {
        requestManageFilePermission(() ->
                MarkdownDetailImmersiveActivity.this.showListDialog(getString(2131886514),
                        me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903101), new ShareTypeMenuListener(MarkdownDetailImmersiveActivity.this)));
    }

    /**
     * Opens the album picker for up to 100 images in three columns, with no camera. Both branches
     * use the dark builder and differ only in bar colours for night and day mode. The chosen files
     * are inserted one after another, starting at index 0.
     */
    final void pickAlbumImages() {
        Widget widget = isNightMode()
                ? Widget.newDarkBuilder(MarkdownDetailImmersiveActivity.this)
                .title(getString(2131886511))
                .statusBarColor(ResourceUtils.getResourceInt(2131099834))
                .toolBarColor(ResourceUtils.getResourceInt(2131099835))
                .navigationBarColor(ResourceUtils.getResourceInt(2131099835))
                .mediaItemCheckSelector(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7), ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))
                .bucketItemCheckSelector(Color.RED, Color.YELLOW)
                .buttonStyle(Widget.ButtonStyle.newLightBuilder(MarkdownDetailImmersiveActivity.this)
                        .setButtonSelector(Color.WHITE, Color.WHITE)
                        .build())
                .build()
                : Widget.newDarkBuilder(MarkdownDetailImmersiveActivity.this)
                .title(getString(2131886511))
                .statusBarColor(ResourceUtils.getResourceInt(2131099744))
                .toolBarColor(ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))
                .navigationBarColor(ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))
                .mediaItemCheckSelector(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7), ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))
                .bucketItemCheckSelector(Color.RED, Color.YELLOW)
                .buttonStyle(Widget.ButtonStyle.newLightBuilder(MarkdownDetailImmersiveActivity.this)
                        .setButtonSelector(Color.WHITE, Color.WHITE)
                        .build())
                .build();
        Album.image(this)
                .multipleChoice()
                .widget(widget)
                .filterMimeType(new Filter<String>() {
                    @Override
                    public boolean filter(String mimeType) {
                        if (mimeType == null) {
                            return true;
                        }
                        return mimeType.startsWith("video/") || "image/webp".equals(mimeType);
                    }
                })
                .afterFilterVisibility(false)
                .columnCount(3)
                .selectCount(100)
                .camera(false)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(ArrayList<AlbumFile> list) {
                        if (CollectionUtils.isEmpty(list)) {
                            return;
                        }
                        insertImagesSequentially(list, 0);
                    }
                })
                .start();
    }

    /**
     * Shows the six colour schemes as a horizontal list; preset names come from preferences with
     * string-resource defaults. Tapping an entry sets colorCode to the tapped position. That works
     * because the entries are added in code order 0 to 5. It then re-marks the chosen entry and
     * applies the scheme, which opens the colour picker for code 5. It does nothing if another
     * view dialog is already showing.
     */
    private void showColorCodeDialog() {
        if (DialogUtils.isViewDialogShowing()) {
            return;
        }
        View guideView = LayoutInflater.from(MarkdownDetailImmersiveActivity.this).inflate(2131493256, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(guideView);
        boolean isNightMode = isNightMode();
        guideView.findViewById(2131297594).setBackgroundResource(isNightMode ? 2131230885 : 2131230884);
        RecyclerView recyclerView = guideView.findViewById(2131297891);
        recyclerView.setLayoutManager(new FixLinearLayoutManager(MarkdownDetailImmersiveActivity.this, LinearLayoutManager.HORIZONTAL, false));
        List<ChooseColorEntity> entities = new ArrayList<>();
        entities.add(new ChooseColorEntity("标准", 0, colorCode == 0));

        entities.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_yellow_text", getString(2131888589)),
                1, colorCode == 1));
        entities.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_blue_text", getString(2131886407)),
                2, colorCode == 2));
        entities.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_green_text", getString(2131887033)),
                3, colorCode == 3));
        entities.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_red_text", getString(2131887785)),
                4, colorCode == 4));
        entities.add(new ChooseColorEntity(getString(2131886708), 5, colorCode == 5));
        ChooseColorMarkdownRvAdapter adapter = new ChooseColorMarkdownRvAdapter(MarkdownDetailImmersiveActivity.this, entities);
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                colorCode = position;
                List<ChooseColorEntity> list = adapter.getData();
                for (ChooseColorEntity entity : list) {
                    entity.setChoose(entity.getColorCode() == colorCode);
                }
                adapter.notifyDataSetChanged();
                applyColorScheme(true, adapter);
            }
        });
        recyclerView.setAdapter(adapter);
        if (isActVisible()) {
            DialogUtils.showViewDialog(MarkdownDetailImmersiveActivity.this, guideView, true, null);
        }
    }

    /**
     * Inserts album images strictly in order. Each file is copied into the compressor's directory
     * under a timestamp name, off the main thread. On the main thread the image is inserted, and
     * only then does the method recurse with i + 1. A failed copy or an error shows a toast and
     * still moves on, so one bad file does not stop the rest. For three files the chain runs 0, 1,
     * 2, then stops at 3.
     */
    private void insertImagesSequentially(ArrayList list, int i) {
        if (i >= list.size()) {
            return;
        }
        final AlbumFile albumFile = (AlbumFile) list.get(i);
        Observable.just(albumFile.getPath())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) {
                        String path = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath()
                                + File.separator + System.currentTimeMillis() + FileUtils.getFileExtension(s);
                        if (FileUtils.copyUriToFile(AppContextHolder.getContext(), FileUtils.getFileUri(albumFile.getPath()), new File(path))) {
                            return path;
                        } else {
                            return null;
                        }
                    }
                }).compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MarkdownDetailImmersiveActivity.this)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String path) throws Throwable {
                        if (editor != null && path != null) {
                            editor.insertImage(path, getString(2131887904));
                        } else {
                            ToastHelper.showShortToast(getString(2131887176) + "可能是该图片没有访问权限");
                        }
                        insertImagesSequentially(list, i + 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Throwable {
                        ToastHelper.showShortToast("插入图片出错了~" + throwable.getMessage());
                        insertImagesSequentially(list, i + 1);
                    }
                });
    }

    /**
     * Any previous timer is stopped first, so repeated onResume calls never stack timers. The
     * first tick comes 60 seconds after start and then every 60 seconds, each calling
     * saveNote(true), which writes only if something changed and shows no toast.
     */
    private void startAutoSave() {
        stopAutoSave();
        autoSaveDisposable = AsyncUtils.interval(60, 60, TimeUnit.SECONDS, new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Throwable {
                saveNote(true);
            }
        });
    }

    /**
     * Reports a change when the folder, text, colour, custom colour, background or creation time
     * differs from what was saved. Empty text always counts as a change, so an emptied note is
     * still written even if the stored content is also empty.
     */
    private boolean isNoteChanged(String newContent, Note note) {
        return isDirChanged
                || !newContent.equals(note.getContent())
                || newContent.length() == 0
                || savedColorCode != colorCode
                || isColorChanged
                || isBgChanged
                || isCreateTimeEdited;
    }

    /**
     * The field is cleared only after a live subscription is disposed.
     */
    private void stopAutoSave() {
        if (autoSaveDisposable != null) {
            if (!autoSaveDisposable.isDisposed()) {
                autoSaveDisposable.dispose();
                autoSaveDisposable = null;
            }
        }
    }

    /**
     * A background is active when the note has its own image path, or when the day or night
     * background preference for the current mode is enabled and its path is non-empty.
     */
    final boolean hasEditBackground() {
        boolean isNightMode = isNightMode();
        boolean isEnable = PreferenceUtils.getBoolean2(isNightMode ? "sp_key_of_is_enable_edit_bg_night" : "sp_key_of_is_enable_edit_bg", false);
        String picPath = PreferenceUtils.getString2(isNightMode ? "sp_key_of_note_edit_pic_path_night" : "sp_key_of_note_edit_pic_path");
        return (isEnable && !TextUtils.isEmpty(picPath)) || bgFilePath != null;
    }

    /**
     * After layout, this limits the swipe-back gesture to the band between the top bars and the
     * bottom of the visible area. The top bound is the bar heights plus the status bar. The bottom
     * bound is the screen height minus the navigation bar, the keyboard height and the container
     * height. For example, 2000 − 100 − 800 − 900 = 200. A null event counts as a zero keyboard
     * height. When the keyboard is shown, the scroll view follows the cursor.
     */
    private void adjustEditorForKeyboard(KeyboardHideOrShowEvent event) {
        final View svFc = findViewById(2131297547);
        final View flTb = findViewById(2131298346);
        final View functionToolbar2 = findViewById(2131297605);
        int statusBarHeight = QMUIDisplayHelper.getStatusBarHeight(MarkdownDetailImmersiveActivity.this);

        if (svFc != null) {
            // Posted so the measured heights reflect the layout after the keyboard change, not
            // before it.
            svFc.post(new Runnable() {
                @Override
                public void run() {
                    int topMargin = flTb.getMeasuredHeight() + functionToolbar2.getMeasuredHeight() + statusBarHeight;
                    int height = svFc.getMeasuredHeight();
                    int navBarHeight = QMUIDisplayHelper.getNavMenuHeight(getContext());
                    int maxViewBottom = QMUIDisplayHelper.getScreenHeight(getContext()) - navBarHeight;
                    int bottomMargin = maxViewBottom - (event == null ? 0 : event.getHeight()) - height;
                    try {
                        SwipeBackSupport.getPage(getContext()).setTouchRange(topMargin, bottomMargin);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (event != null && event.isShow()) {
                        EditTextHelper.scrollToCursor(editor, scrollView, 0, 0);
                    }
                }
            });
        }
    }

    private void pickImageWithPermission() {
        requestManageFilePermission(() -> {
            try {
                pickImage();
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(2131888598));
            }
        });
    }

    private void insertImageUri(String imgPath) {
        final int selectionStart = editor.getSelectionStart();
        final int selectionEnd = editor.getSelectionEnd();
        String newPath = "file://" + imgPath;
        editor.insertAudio(selectionStart, selectionEnd,
                newPath);
    }

    private void insertCompressedImage(String imgPath) {
        final int selectionStart = editor.getSelectionStart();
        final int selectionEnd = editor.getSelectionEnd();
        Bitmap bitmap = null;
        try {
            bitmap = FileUtils.getVideoThumbnail(new File(imgPath));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        String compressImg = ShareImageUtils.saveCacheImage(this, bitmap, null);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        String newPath = "file://" + compressImg;
        String sourceImgPath = "file://" + imgPath;
        editor.insertVideo(selectionStart, selectionEnd,
                newPath, sourceImgPath);
    }

    /**
     * The full save used when leaving the screen. Besides what saveNote writes, it records the
     * cursor position, refreshes widgets and the note list when needed, sets RESULT_OK, and
     * finishes when asked. If Realm rejects the content with an IllegalArgumentException, it
     * retries once through saveNoteRetry with a leading space. Any other failure still sets the
     * result and finishes when asked, so the user is not trapped on the screen.
     */
    private void saveNoteToDb(Note note, String newContent, boolean isFinishing) {
        int lastSelection = editor.getSelectionStart();

        try {
            Realm realm = getRealm();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            note.setLastSelection(lastSelection);
            note.setContent(newContent);
            try {
                note.setTitle(NoteRepository.trimContent(newContent, true));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                note.setFirstImgPath(AttachmentUtils.extractFirstMarkdownImage(newContent));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                note.setPreviewContent(MarkdownUtils.stripMarkdown(note.getTitle()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isDirChanged) {
                if (dirId == 0) {
                    dirId = 123L;
                }
                note.setDirId(dirId);
                if (dirId == 123L) {
                    note.setPassword(null);
                } else {
                    NoteDir dir = NoteRepository.findDirById(getRealm(), dirId);
                    if (dir != null) {
                        note.setPassword(dir.getPassword());
                    } else {
                        note.setPassword(PreferenceUtils.getString2("sp_key_of_selected_dir_pwd"));
                    }
                }
            }
            note.setDate(DateTimeUtils.getCurrentDate());
            note.setTime(DateTimeUtils.getCurrentAmPmTime());
            note.setTimeMills(System.currentTimeMillis());
            note.setCustomColor(customColor);
            note.setBgFilePath(bgFilePath);
            note.setColorCode(colorCode);
            if (isCreateTimeEdited) {
                note.setCreateTimeMills(createTimeMills == 0 ? System.currentTimeMillis() : createTimeMills);
            }
            try {
                note.setFirstLetter(PinyinUtils2.getFirstLetter(nullIfEmpty(newContent)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!note.isDelete()) {
                note.setDelete(isDeleteRequested);
            }
            realm.commitTransaction();

            isDirChanged = false;
            isColorChanged = false;
            isBgChanged = false;

            // A non-negative widget id, or having opened from a folder, triggers a widget refresh
            // and an UpdateNoteListEvent so those lists show the new content.
            if (note.getAppWidgetId() >= 0 || fromDir) {
                NoteWidgetHelper.updateListWidget(note.getAppWidgetId());
                EventBus.getDefault().post(new UpdateNoteListEvent());
            }

            savedColorCode = colorCode;
            isSaved = true;
            isCreateTimeEdited = false;

            // A success toast appears here only when the save-hint preference is on; this path is
            // usually reached while leaving the screen.
            if (PreferenceUtils.getBoolean2("sp_key_of_is_save_ok_hint", false)) {
                ToastHelper.showShortToast(getString(2131887863));
            }
            VipSyncUtils.updateLastEditTime();

            //返回结果
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            if (isFinishing) {
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // isSaved is set false on failure, so a later onPause tries a full save again.
            isSaved = false;
            if (e.toString().contains("IllegalArgumentException")) {
                ToastHelper.showShortToast("您输入的内容可能以特殊字符或特殊表情开头，无法保存，已尝试在开头插入文字保存~");
                // The retry is a different method that does not retry again, so there is at most
                // one extra attempt.
                saveNoteRetry(note, " " + newContent, isFinishing);
            } else {
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                if (isFinishing) {
                    finish();
                    overridePendingTransition(2130772076, 2130772076);
                }
            }
        }

    }

    /**
     * The same write as saveNoteToDb, minus the cursor position and with no further retry. If this
     * attempt also fails with an IllegalArgumentException, it only shows the toast and neither
     * sets a result nor finishes. Other failures set RESULT_OK and finish when asked.
     */
    private void saveNoteRetry(Note note, String newContent, boolean isFinishing) {
        try {
            Realm realm = getRealm();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            note.setContent(newContent);
            try {
                note.setTitle(NoteRepository.trimContent(newContent, true));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                note.setFirstImgPath(AttachmentUtils.extractFirstMarkdownImage(newContent));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                note.setPreviewContent(MarkdownUtils.stripMarkdown(note.getTitle()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isDirChanged) {
                if (dirId == 0) {
                    dirId = 123L;
                }
                note.setDirId(dirId);
                if (dirId == 123L) {
                    note.setPassword(null);
                } else {
                    NoteDir dir = NoteRepository.findDirById(getRealm(), dirId);
                    if (dir != null) {
                        note.setPassword(dir.getPassword());
                    } else {
                        note.setPassword(PreferenceUtils.getString2("sp_key_of_selected_dir_pwd"));
                    }
                }
            }
            note.setDate(DateTimeUtils.getCurrentDate());
            note.setTime(DateTimeUtils.getCurrentAmPmTime());
            note.setTimeMills(System.currentTimeMillis());
            note.setCustomColor(customColor);
            note.setBgFilePath(bgFilePath);
            note.setColorCode(colorCode);
            if (isCreateTimeEdited) {
                note.setCreateTimeMills(createTimeMills == 0 ? System.currentTimeMillis() : createTimeMills);
            }
            try {
                note.setFirstLetter(PinyinUtils2.getFirstLetter(nullIfEmpty(newContent)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!note.isDelete()) {
                note.setDelete(isDeleteRequested);
            }
            realm.commitTransaction();
            isDirChanged = false;
            isColorChanged = false;
            isBgChanged = false;

            if (note.getAppWidgetId() >= 0 || fromDir) {
                NoteWidgetHelper.updateListWidget(note.getAppWidgetId());
                EventBus.getDefault().post(new UpdateNoteListEvent());
            }

            savedColorCode = colorCode;
            isSaved = true;
            isCreateTimeEdited = false;

            if (PreferenceUtils.getBoolean2("sp_key_of_is_save_ok_hint", false)) {
                ToastHelper.showShortToast(getString(2131887863));
            }
            VipSyncUtils.updateLastEditTime();

            //返回结果
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            if (isFinishing) {
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSaved = false;
            if (e.toString().contains("IllegalArgumentException")) {
                ToastHelper.showShortToast("您输入的内容可能以特殊字符或特殊表情开头，无法保存，已尝试在开头插入文字保存~");
            } else {

                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                if (isFinishing) {
                    finish();
                    overridePendingTransition(2130772076, 2130772076);
                }
            }
        }
    }

    /**
     * Unless the confirmation preference is off, it asks before moving the note to the trash.
     * Confirming only raises the flag and closes; the trash flag is written during the save that
     * follows finishing.
     */
    private void confirmDeleteNote() {
        if (PreferenceUtils.getBoolean2("sp_key_of_is_recycle_confirm_hint", true)) {
            DialogUtils.dismissMessageDialog();
            DialogUtils.showSimpleMessageDialog(getContext(),
                    isNightMode(),
                    getString(2131886136),
                    "确定将该便签加入回收站么？\n（回收站入口在便签夹下方）",
                    false,
                    new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String text) {
                            isDeleteRequested = true;
                            closeWithResult();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        } else {
            isDeleteRequested = true;
            closeWithResult();
        }
    }

    /**
     * Despite its name, this opens a two-field dialog titled for an online image and passes both
     * inputs to editor.insertImage.
     */
    final void showInsertLinkDialog() {
        DialogUtils.showReplaceDialog(MarkdownDetailImmersiveActivity.this, isNightMode(), "插入在线图片", null, null, null,
                null, 0, true, new DialogUtils.ReplaceTextListener() {
            @Override
            public void onReplace(String originInput, String newInput, int tag) {
                editor.insertImage(originInput, newInput);
            }

            @Override
            public void onCancel() {

            }
        }, null);
    }

    /**
     * Despite its name, this is the link tool (function code 7). Both dialog inputs go to
     * editor.insertLink.
     */
    private void showInsertImageUrlDialog() {
        DialogUtils.showReplaceDialog(MarkdownDetailImmersiveActivity.this, isNightMode(), null, null, null, null,
                null, 0, true, new DialogUtils.ReplaceTextListener() {
            @Override
            public void onReplace(String originInput, String newInput, int tag) {
                editor.insertLink(originInput, newInput);
            }

            @Override
            public void onCancel() {

            }
        }, null);
    }

    private void centerText() {
        if (editor != null) {
            editor.insertCenterAlign();
        }
    }

    /**
     * Writes the date and weekday into dateView and highlights whichever day tag matches. The
     * third tag is lit for the day before yesterday. A match gets the theme colour as text and a
     * half-transparent theme background; otherwise the text is white and the background
     * near-black. mutate() ensures a tag's background change does not leak into other views
     * sharing the same drawable resource.
     */
    final void updateDateViews(Date date) {
        if (dateView != null) {
            dateView.setText(DateTimeUtils.formatDateTime(date.getTime()) + " (" + DateTimeUtils.formatWeek(date.getTime()) + ")");
        }
        if (todayTagView != null) {
            boolean today = DateTimeUtils.isToday(date);
            todayTagView.setTextColor(today ? DrawableUtils.getThemeColor() : ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.white));
            GradientDrawable d = (GradientDrawable) todayTagView.getBackground().mutate();
            d.setColor(today ? QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), .5f)
                    : ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
        }

        if (yesterdayTagView != null) {
            boolean yesterday = DateTimeUtils.isYesterday(date);
            yesterdayTagView.setTextColor(yesterday ? DrawableUtils.getThemeColor() : ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.white));
            GradientDrawable d1 = (GradientDrawable) yesterdayTagView.getBackground().mutate();
            d1.setColor(yesterday ? QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), .5f)
                    : ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
        }

        if (tomorrowTagView != null) {
            boolean dayBeforeYesterday = DateTimeUtils.isDayBeforeYesterday(date);
            tomorrowTagView.setTextColor(dayBeforeYesterday ? DrawableUtils.getThemeColor() : ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.white));
            GradientDrawable d1 = (GradientDrawable) tomorrowTagView.getBackground().mutate();
            d1.setColor(dayBeforeYesterday ? QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), .5f)
                    : ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
        }
    }

    /**
     * With no note background it goes straight to the picker. Otherwise option 0 removes the
     * background and refreshes the view through EditBgChangeEvent, and option 1 picks a
     * replacement. Removal only marks isBgChanged; it is written on the next save.
     */
    private void showBgOptions() {
        if (TextUtils.isEmpty(bgFilePath)) {
            pickImageWithPermission();
        } else {
            MarkdownDetailImmersiveActivity.this.showListDialog(MarkdownDetailImmersiveActivity.this.getString(2131886508),
                    me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903047), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    bgFilePath = null;
                                    isBgChanged = true;
                                    EventBus.getDefault().post(new EditBgChangeEvent());
                                    break;
                                case 1:
                                    pickImageWithPermission();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
        }
    }

    /**
     * Removes a snippet from the list only after the database delete reports at least one row, so
     * the list and table stay in step. Out-of-range or missing data is ignored.
     */
    private void deleteFastWord(int pos) {
        List<NoteFastWord> list = fastWordsAdapter.getData();
        if (list == null) {
            return;
        }
        int id = pos;
        if (id >= 0 && id < list.size()) {
            NoteFastWord word = list.get(id);
            if (word.delete() > 0) {
                list.remove(id);
                fastWordsAdapter.notifyItemRemoved(id);
            }
        }
    }

    /**
     * Inserts the snippet at the cursor, or replaces the selection, after putting the selection
     * ends in ascending order. It then moves the cursor by the snippet's stored index. For
     * example, with the cursor at 10 and content "[]()" with index 1, the cursor ends at 11,
     * inside the brackets. An out-of-range offset is ignored.
     */
    private void insertFastWord(int pos) {
        List<NoteFastWord> list = fastWordsAdapter.getData();
        if (list == null) {
            return;
        }
        int id = pos;
        if (id >= 0 && id < list.size()) {
            NoteFastWord word = list.get(id);
            int position = word.getIndex();
            String insertContent = word.getContent();

            int selectionStart = editor.getSelectionStart();
            int selectionEnd = editor.getSelectionEnd();
            if (selectionStart > selectionEnd) {
                int temp = selectionStart;
                selectionStart = selectionEnd;
                selectionEnd = temp;
            }
            Editable editable = editor.getText();
            if (editable != null) {
                if (selectionStart == selectionEnd) {
                    editable.insert(selectionStart, insertContent);
                } else {
                    editable.replace(selectionStart, selectionEnd, insertContent);
                }
                try {
                    editor.setSelection(selectionStart + position);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Opens the edit dialog for a snippet. Its replace action saves a new title, content and
     * cursor index, with an empty title falling back to the content. Its find action is used here
     * to delete the snippet. Empty content is rejected with a toast.
     */
    private void editFastWord(View v, int pos) {
        List<NoteFastWord> fastWords = fastWordsAdapter.getData();
        if (fastWords == null) {
            return;
        }
        int id = pos;
        if (id >= 0 && id < fastWords.size()) {
            NoteFastWord word = fastWords.get(id);
            DialogUtils.showFindDialog(this, isNightMode(),
                    getString(2131886910),
                    word.getTitle(),
                    word.getContent(),
                    word.getIndex(),
                    true,
                    true,
                    new DialogUtils.FindReplaceListener() {
                        @Override
                        public void onReplace(String newTitle, String originInput, int newInput) {
                            if (TextUtils.isEmpty(originInput)) {
                                ToastHelper.showShortToast(getString(2131887977));
                                return;
                            }
                            if (TextUtils.isEmpty(newTitle)) {
                                newTitle = originInput;
                            }
                            word.setTitle(newTitle);
                            word.setContent(originInput);
                            word.setIndex(newInput);
                            if (word.save()) {
                                fastWordsAdapter.notifyItemChanged(id);
                            }
                        }

                        @Override
                        public void onFind(String find, String replace) {
                            deleteFastWord(id);
                        }

                        @Override
                        public void onCancel() {

                        }
                    },
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                        }
                    });
        }
    }

    /**
     * Creates a markdown snippet from the dialog. An empty title falls back to the content. Its
     * sortIndex is the current markdown snippet count plus one, which places it last in
     * loadFastWords order. For example, with 4 existing snippets it gets 5, matching its append
     * position in the list.
     */
    private void addFastWord() {
        DialogUtils.showFindReplaceDialog(MarkdownDetailImmersiveActivity.this, isNightMode(),
                getString(2131886123), getString(2131886956),
                null, null, 0, false, true,
                new DialogUtils.FindReplaceListener() {
                    @Override
                    public void onReplace(String newTitle, String originInput, int newInput) {
                        if (TextUtils.isEmpty(originInput)) {
                            ToastHelper.showShortToast(getString(2131887977));
                            return;
                        }
                        if (TextUtils.isEmpty(newTitle)) {
                            newTitle = originInput;
                        }

                        NoteFastWord word = new NoteFastWord();
                        word.setCreateTime(System.currentTimeMillis());
                        word.setTitle(newTitle);
                        word.setContent(originInput);
                        word.setMarkdown(true);
                        word.setSortIndex((int) LitePal.where("markdown = ?", "1").count(NoteFastWord.class) + 1);
                        word.setIndex(newInput);
                        if (word.save()) {
                            List<NoteFastWord> fastWords = fastWordsAdapter.getData();
                            if (fastWords != null) {
                                fastWords.add(word);
                                // After the add, the new row is the last one in the list.
                                fastWordsAdapter.notifyItemInserted(fastWords.size() - 1);
                            }
                        }
                    }

                    @Override
                    public void onFind(String find, String replace) {

                    }

                    @Override
                    public void onCancel() {

                    }
                },
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
    }

    /**
     * Opens the find dialog over the editor and its scroll view.
     */
    private void showInsertMenu() {
        TextSearchUtils.showSearchDialog(this, editor, editor, scrollView, null);
    }

    /**
     * Dispatches on the entry's function code rather than its position, so tool-bar reordering
     * does not change what a button does. Each action logs an analytics event and then runs.
     * Failures show a generic toast instead of crashing. Codes with no case, such as 30, do
     * nothing.
     */
    private void onToolItemClick(int pos) {
        List<FunctionMarkdownEntity> list = toolAdapter.getData();
        if (list == null) {
            return;
        }
        int id = pos;
        if (id >= 0 && id < list.size()) {
            FunctionMarkdownEntity entity = list.get(id);
            if (entity == null) {
                return;
            }
            switch (entity.getFunctionCode()) {
                case 0:
                    try {
                        DialogUtils2.onEvent(this, "标题");
                        editor.toggleHeading();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 1:
                    try {
                        DialogUtils2.onEvent(this, "有序列表");
                        editor.toggleOrderedList();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 2:
                    try {
                        DialogUtils2.onEvent(this, "无序列表");
                        editor.toggleUnorderedList();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 3:
                    try {
                        DialogUtils2.onEvent(this, "撤回");
                        editor.undo();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 4:
                    try {
                        DialogUtils2.onEvent(this, "反撤回");
                        editor.redo();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 5:
                    try {
                        DialogUtils2.onEvent(this, "待办");
                        editor.toggleTaskTodo();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 6:
                    try {
                        DialogUtils2.onEvent(this, "已办");
                        editor.toggleTaskDone();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 7:
                    try {
                        DialogUtils2.onEvent(this, "插入链接");
                        showInsertImageUrlDialog();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 8:
                    // The image tool offers local images or a custom link, handled by
                    // InsertImageListener.
                    showListDialog(getString(2131886508),
                            new String[]{"本地图片", "自定义链接"},
                            new InsertImageListener(this));
                    break;
                case 9:
                    try {
                        DialogUtils2.onEvent(this, "加粗");
                        editor.toggleBold();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 10:
                    try {
                        DialogUtils2.onEvent(this, "倾斜");
                        editor.toggleItalic();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 11:
                    try {
                        DialogUtils2.onEvent(this, "引用");
                        editor.toggleQuote();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 12:
                    try {
                        DialogUtils2.onEvent(this, "行内代码");
                        editor.toggleInlineCode();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 13:
                    try {
                        DialogUtils2.onEvent(this, "代码块");
                        editor.insertCodeBlock();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 14:
                    try {
                        DialogUtils2.onEvent(this, "删除线");
                        editor.insertStrikethrough();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 15:
                    try {
                        DialogUtils2.onEvent(this, "分割线");
                        editor.insertHorizontalRule();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 16:
                    DialogUtils2.onEvent(this, "表格");
                    insertTable();
                    break;
                case 17:
                    DialogUtils2.onEvent(this, "颜色标记");
                    showColorCodeDialog();
                    break;
                case 18:
                    try {
                        DialogUtils2.onEvent(this, "删除段落");
                        editor.deleteChar();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 19:
                    try {
                        DialogUtils2.onEvent(this, "保存");
                        // Passing false makes saveNote show a toast, either saved or nothing to
                        // save.
                        saveNote(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case 20:
                    try {
                        DialogUtils2.onEvent(this, "滑到顶部");
                        // Focus is requested first so the cursor move also scrolls the editor.
                        if (!editor.hasFocus()) {
                            editor.requestFocus();
                        }
                        editor.setSelection(0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 21:
                    try {
                        DialogUtils2.onEvent(this, "滑到底部");
                        if (!editor.hasFocus()) {
                            editor.requestFocus();
                        }
                        editor.setSelection(editor.length());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 22:
                    DialogUtils2.onEvent(this, "输入时间");
                    EditTextHelper.insertTimeText(editor, true);
                    break;
                case 23:
                    // The location tool needs its permissions. Without them it only requests them,
                    // and the granted callback in initView performs the insert.
                    if (permissionHelper.hasAllPermissions()) {
                        DialogUtils2.onEvent(this, "输入地址");
                        requestLocationInsert();
                    } else {
                        permissionHelper.requestPermissions();
                    }
                    break;
                case 24:
                    try {
                        DialogUtils2.onEvent(this, "复制");
                        // Copies the selection if there is one, otherwise the whole note, under
                        // the app name as clip label.
                        final String copy = editor.getSelectionText();
                        if (copy != null) {
                            ClipboardUtils.copyToClipboard(getString(me.zhouzhuo810.zznote.R.string.app_name), copy);
                            ToastHelper.showShortToast(getString(2131887925));
                        } else {
                            String allText = editor.getText().toString();
                            ClipboardUtils.copyToClipboard(getString(me.zhouzhuo810.zznote.R.string.app_name), allText);
                            ToastHelper.showShortToast(getString(2131887925));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 25:
                    try {
                        DialogUtils2.onEvent(this, "快速缩进");
                        editor.addIndent();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 26:
                    try {
                        DialogUtils2.onEvent(this, "上移");
                        editor.moveLineUp();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 27:
                    try {
                        DialogUtils2.onEvent(this, "下移");
                        editor.moveLineDown();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 28:
                    DialogUtils2.onEvent(this, "背景图片");
                    // pendingAction 0 makes onActivityResult send the picked image into the
                    // compress-and-crop flow for the note background.
                    pendingAction = 0;
                    showBgOptions();
                    break;
                case 29:
                    DialogUtils2.onEvent(this, getString(2131886973));
                    showInsertMenu();
                    break;
                case 31:
                    try {
                        DialogUtils2.onEvent(this, "视频");
                        showInsertVideoDialog();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 32:
                    try {
                        DialogUtils2.onEvent(this, "音频");
                        showInsertAudioDialog();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 33:
                    try {
                        DialogUtils2.onEvent(this, "字体颜色");
                        toggleFontColor();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 34:
                    try {
                        DialogUtils2.onEvent(this, "居中");
                        centerText();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 35:
                    try {
                        DialogUtils2.onEvent(this, "公式");
                        insertFormula();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 36:
                    try {
                        DialogUtils2.onEvent(this, "移动便签夹");
                        moveToFolder();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 37:
                    try {
                        DialogUtils2.onEvent(this, "缩退");
                        zoomOutEditor();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 38:
                    try {
                        DialogUtils2.onEvent(this, "文字大小");
                        showFontSizeDialog();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                    break;
                case 39:
                    try {
                        // The analytics event is logged only after the paste succeeds. A failure
                        // shows a different toast from the other tools.
                        editor.pasteFromClipboard();
                        DialogUtils2.onEvent(this, "粘贴");
                    } catch (Exception ex) {
                        ToastHelper.showShortToast(getString(2131887619));
                    }
                    break;
                case 40:
                    try {
                        editor.selectCurrentLine(false);
                        DialogUtils2.onEvent(this, "选中段落2");
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887619));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Long-press actions exist only for the colour tool (opens its settings), the time tool (opens
     * the insert dialog) and the select-paragraph tool, which calls selectCurrentLine with true
     * instead of false.
     */
    private void onToolItemLongClick(int pos) {
        List<FunctionMarkdownEntity> list = toolAdapter.getData();
        if (list == null) {
            return;
        }
        int id = pos;
        if (id >= 0 && id < list.size()) {
            FunctionMarkdownEntity entity = list.get(id);
            if (entity == null) {
                return;
            }
            switch (entity.getFunctionCode()) {
                case 17:
                    Intent intent = new Intent(this, SettingColorCodeActivity.class);
                    startActivity(intent);
                    break;
                case 22:
                    EditTextHelper.showInsertDialog(this, editor, true);
                    break;
                case 40:
                    try {
                        editor.selectCurrentLine(true);
                        DialogUtils2.onEvent(this, "选中段落2");
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887619));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The selection is captured before the dialog opens, so the insert goes where the cursor was
     * even if focus moves. The second option's handling lives in InsertAudioListener.
     */
    private void showInsertAudioDialog() {
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        MarkdownDetailImmersiveActivity.this.showListDialog("插入音频", new String[]{"本地音频", "在线音频"},
                new InsertAudioListener(MarkdownDetailImmersiveActivity.this, start, end));
    }

    private void toggleFontColor() {
        if (editor != null) {
            editor.insertRedText();
        }
    }

    private void insertFormula() {
        if (editor != null) {
            editor.insertMathBlock();
        }
    }

    /**
     * pendingAction is set before the picker opens, so onActivityResult treats the result as audio
     * (20); requestVideoPick uses 21.
     */
    final void requestAudioPick() {
        requestManageFilePermission(() -> {
            pendingAction = 20;
            pickAudio();
        });
    }

    final void requestVideoPick() {
        requestManageFilePermission(() -> {
            pendingAction = 21;
            pickVideo();
        });
    }

    private void showInsertVideoDialog() {
        int start = editor.getSelectionStart();
        int end = editor.getSelectionEnd();
        MarkdownDetailImmersiveActivity.this.showListDialog("插入视频", new String[]{"本地视频", "在线视频"},
                new InsertLinkListener(MarkdownDetailImmersiveActivity.this, start, end));
    }

    /**
     * Hides the keyboard and lets the user choose a folder. The choice is only recorded; saveNote
     * or saveNoteToDb writes it, along with the folder's password. Clearing isSaved makes onPause
     * run a full save.
     */
    private void moveToFolder() {
        try {
            KeyboardUtils2.hideSoftInputForView(editor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        NoteDirUtils.showChooseDirDialog(MarkdownDetailImmersiveActivity.this, new NoteDirUtils.OnChooseDirListener() {
            @Override
            public void onDirSelected(long selectDirId, String dirName, String pwd) {
                dirId = selectDirId;
                isDirChanged = true;
                isSaved = false;
            }
        });
    }

    /**
     * Asks for a shortcut name, suggesting getShortTitle. Names equal to the app name are refused,
     * and shortcut errors are only logged.
     */
    private void showRenameDialog() {
        DialogUtils.showInputDialog(MarkdownDetailImmersiveActivity.this,
                isNightMode(),
                getString(2131886120),
                getString(2131886774),
                getShortTitle(),
                true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String text) {
                        if (text.equals(getString(me.zhouzhuo810.zznote.R.string.app_name))) {
                            ToastHelper.showShortToast("快捷方式名称不要与App名称一致，容易导致误卸载");
                            return;
                        }
                        try {
                            ShortcutUtils.addMarkdownShortcut(MarkdownDetailImmersiveActivity.this, noteId, text);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }

    private void zoomOutEditor() {
        editor.removeIndent();
    }

    /**
     * Captures the cursor before the dialog and inserts a table there. Either count that does not
     * parse as an integer keeps its default of 2. For example, inputs "3" and "x" produce 3 rows
     * and 2 columns. Empty inputs are rejected with a toast.
     */
    private void insertTable() {
        final int start = editor.getSelectionStart();
        DialogUtils.showNumberInputDialog(MarkdownDetailImmersiveActivity.this, "插入表格", "行数", "列数",
                true, new DialogUtils.NumberInputListener() {
                    @Override
                    public void onConfirm(String inputRow, String inputCol) {
                        if (TextUtils.isEmpty(inputRow)) {
                            ToastHelper.showShortToast("请输入行数");
                            return;
                        }
                        if (TextUtils.isEmpty(inputCol)) {
                            ToastHelper.showShortToast("请输入列数");
                            return;
                        }

                        int row = 2;
                        int col = 2;
                        try {
                            row = Integer.valueOf(inputRow);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            col = Integer.valueOf(inputCol);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            editor.insertTable(row, col, start);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }

    /**
     * Applies a font size to the selection captured before the dialog. It does not change the
     * preference. The seek bar maps progress 0–100 to sizes 8–50 with size = 8 + floor(42 ×
     * progress / 100). For example, progress 50 gives 29 and progress 100 gives 50. The starting
     * progress is the inverse of the default preference size. Confirming marks the note unsaved.
     */
    private void showFontSizeDialog() {
        if (DialogUtils.isViewDialogShowing()) {
            return;
        }
        final int start = editor.getSelectionStart();
        final int end = editor.getSelectionEnd();
        int currentSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size_markdown", 18);
        View guideView = LayoutInflater.from(MarkdownDetailImmersiveActivity.this).inflate(2131493267, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(guideView);
        boolean isNightMode = isNightMode();
        guideView.findViewById(2131297594).setBackgroundResource(isNightMode ? 2131230885 : 2131230884);
        ((TextView) guideView.findViewById(me.zhouzhuo810.zznote.R.id.tv_title)).setText(getString(2131886997));
        TextView tvSize = guideView.findViewById(2131298195);
        UiUtils.setTextSizeDp(currentSize, tvSize);
        tvSize.setText(String.format(getString(2131886998), currentSize));
        AppCompatSeekBar seekBar = guideView.findViewById(2131297938);
        setSeekBarIconColor(seekBar);
        // For the default size 18, (18 − 8) × 100 / 42 is about 23.8, truncated to progress 23.
        seekBar.setProgress((int) (((currentSize - 8) * 100f) / 42));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int currentSize = 8 + (int) (42 * progress * 1.0f / 100);
                    UiUtils.setTextSizeDp(currentSize, tvSize);
                    tvSize.setText(String.format(getString(2131886998), currentSize));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        View tvCancel = guideView.findViewById(2131298161);
        View tvOk = guideView.findViewById(2131298251);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
            }
        });
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
                int fontSize = 8 + (int) (42 * seekBar.getProgress() * 1.0f / 100);
                try {
                    editor.insertFontSize(start, end, fontSize);
                    isSaved = false;
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887619));
                }
            }
        });
        if (isActVisible()) {
            DialogUtils.showViewDialog(MarkdownDetailImmersiveActivity.this, guideView, true, null);
        }
    }

    /**
     * Colours the editor container, web view and editor text for colorCode. Codes 1–4 read day
     * background and text colours from preferences and pass the background through computeBgColor.
     * Code 5 resets customColor from the stored sign colour, derives a pale background from it,
     * and opens the picker when asked. Code 0 works out night mode itself from the auto or manual
     * preference and uses the markdown custom colours.
     */
    private void applyColorScheme(boolean shouldShowDialog, ChooseColorMarkdownRvAdapter adapter) {
        if (colorCode != 0) {
            switch (colorCode) {
                case 1: {
                    int bgColor = computeBgColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_bg", ResourceUtils.getResourceInt(2131099881)));
                    findViewById(2131298008).setBackgroundColor(bgColor);
                    webView.setBackgroundColor(bgColor);
                    editor.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow", ResourceUtils.getResourceInt(2131100908)));
                    break;
                }
                case 2: {
                    int bgColor = computeBgColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_bg", ResourceUtils.getResourceInt(2131099763)));
                    findViewById(2131298008).setBackgroundColor(bgColor);
                    webView.setBackgroundColor(bgColor);
                    editor.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue", ResourceUtils.getResourceInt(2131100903)));
                    break;
                }
                case 3: {
                    int bgColor = computeBgColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_bg", ResourceUtils.getResourceInt(2131099800)));
                    findViewById(2131298008).setBackgroundColor(bgColor);
                    webView.setBackgroundColor(bgColor);
                    editor.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green", ResourceUtils.getResourceInt(2131100904)));
                    break;
                }
                case 4: {
                    int bgColor = computeBgColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_bg", ResourceUtils.getResourceInt(2131099826)));
                    findViewById(2131298008).setBackgroundColor(bgColor);
                    webView.setBackgroundColor(bgColor);
                    editor.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red", ResourceUtils.getResourceInt(2131100905)));
                    break;
                }
                case 5: {
                    int color = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", ResourceUtils.getResourceInt(2131100906));
                    customColor = color;
                    int lightColor = QMUIColorHelper.computeColor(Color.WHITE, color, .1f);
                    int bgColor = computeBgColor(lightColor);
                    findViewById(2131298008).setBackgroundColor(bgColor);
                    webView.setBackgroundColor(bgColor);
                    editor.setTextColor(color);
                    if (shouldShowDialog) {
                        showSignColorDialog(color, adapter);
                    }
                    break;
                }

            }
        } else {
            // The standard scheme decides night mode from the automatic time-based or manual
            // preference here, not from isNightMode().
            boolean isNightMode = PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_auto", true) ?
                    DateTimeUtils.isNightTime() : PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_hand", false);
            if (isNightMode) {
                int fontColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night_markdown",
                        ResourceUtils.getResourceInt(2131100907));
                int bgColor = resolveBgColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color_markdown",
                        ResourceUtils.getResourceInt(2131099832)), true);

                findViewById(2131298008).setBackgroundColor(bgColor);
                webView.setBackgroundColor(bgColor);
                editor.setTextColor(fontColor);
            } else {
                int fontColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_markdown",
                        ResourceUtils.getResourceInt(2131100906));
                int bgColor = resolveBgColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color_markdown",
                        ResourceUtils.getResourceInt(2131099832)), false);
                findViewById(2131298008).setBackgroundColor(bgColor);
                webView.setBackgroundColor(bgColor);
                editor.setTextColor(fontColor);
            }
        }
    }

    /**
     * Moves the web view down by one visible height: new offset = current offset + visible rect
     * height. For example, 400 + 1200 = 1600. The volume-down key calls it in read mode.
     */
    private void scrollPageUp() {
        int wvScrollY = webView.getScrollY();
        Rect rect = new Rect();
        webView.getLocalVisibleRect(rect);
        int scrollY = wvScrollY + rect.height();
        if (scrollY < 0) {
            scrollY = 0;
        }
        final int finalScrollY = scrollY;
        webView.post(() -> webView.scrollTo(0, finalScrollY));
    }

    /**
     * Returns whether the editor's text is taller than its inner height. range = layout height −
     * (view height − top and bottom padding). For example, 3000 − (1000 − 40) = 2040. A range of 0
     * means the text fits, so nothing scrolls.
     */
    private boolean canScrollEditor(EditText view) {
        int offset = view.getScrollY();
        int range = view.getLayout().getHeight() - (view.getHeight() - view.getCompoundPaddingTop()
                - view.getCompoundPaddingBottom());
        if (range == 0) {
            return false;
        }
        return offset > 0 || offset < range - 1;
    }

    /**
     * Moves the web view up by one visible height, clamped at 0. For example, 800 − 1200 becomes
     * 0. The volume-up key calls it in read mode.
     */
    private void scrollPageDown() {
        int wvScrollY = webView.getScrollY();
        Rect rect = new Rect();
        webView.getLocalVisibleRect(rect);
        int scrollY = wvScrollY - rect.height();
        if (scrollY < 0) {
            scrollY = 0;
        }
        final int finalScrollY = scrollY;
        webView.post(() -> webView.scrollTo(0, finalScrollY));
    }

    /**
     * Pushes the text into the preview and refreshes the character count. Single quotes are
     * escaped again because the text is embedded in a single-quoted JavaScript string. The count
     * is computed on an I/O thread and shown on the main thread. The subscription is disposed on
     * ON_STOP.
     */
    private void updateWordCount(String content) {
        String md = JsEscapeUtils.escape(content).replace("'", "\\'");
        if (isPageLoaded) {
            webView.loadUrl("javascript:loadMarkdown('" + md + "')");
        }
        // 字数统计在后台线程计算
        Observable.just(content)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String s) {
                        return stripWhitespace(s);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Throwable {
                        int length = s.length();
                        charCountView.setText("(" + length + getString(2131886462) + ")");
                        MyApplication.setEditingCharCount("" + length);
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Refuses to open a note that MyApplication already records as being edited: it clears that
     * record, shows a toast, finishes, and returns layout 0. Otherwise it makes the window
     * translucent, optionally keeps the screen on, enables whole-document web drawing before any
     * WebView exists, and returns the layout.
     */
    @Override
    public int getLayoutId() {
        long noteId = getIntent().getLongExtra("noteId", -1);
        long editingNoteId = MyApplication.getEditingNoteId();
        if (editingNoteId == noteId) {
            MyApplication.setEditingNoteId(0);
            ToastHelper.showShortToast(getString(2131887808));
            finish();
            return 0;
        }

        try {
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_screen_light_markdown", true)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            enableWebViewSlowDraw();
        } catch (Exception e) {
            e.printStackTrace();
        }
        transBar(this);
        return 2131492906;
    }

    /**
     * The floating button shows only when its preference is on and the note was opened from
     * neither a widget nor a folder. toggleReadMode repeats this rule on entering read mode.
     */
    @Override
    public void initData() {
        if (PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_show_float_button", true)) {
            if (fromWidget || fromDir) {
                findViewById(2131297868).setVisibility(View.GONE);
            } else {
                findViewById(2131297868).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(2131297868).setVisibility(View.GONE);
        }
    }

    @Override
    public void initEvent() {
        // The first button returns the "last" result and the second the "next" result, for the
        // caller to step between notes.
        ImageView ivLast = findViewById(2131296780);
        ImageView ivClose = findViewById(2131296786);
        ivLast.setOnClickListener(v -> goToLastNote());
        ivClose.setOnClickListener(v -> goToNextNote());
    }

    /**
     * Builds the screen in a fixed order. The editor, guide holder and web view are assigned
     * before switchDayNightMode, because that method and applyColorScheme use all three. The page
     * template starts loading before loadNote, and onPageFinished pushes whatever text is present.
     * The background event is posted last, after layout, when heights can be measured.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        if (PreferenceUtils.getBoolean2("sp_key_of_is_disable_slide_close_edit_markdown", false)) {
            SwipeBackSupport.getPage(this).setEnabled(false);
        }

        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size_markdown", 18);

        charCountView = findViewById(2131298164);
        findViewById(me.zhouzhuo810.zznote.R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button finishes without saving here. The save happens in onPause, which
                // runs as the activity finishes.
                deleteEmptyNoteIfNeeded();

                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });

        findViewById(me.zhouzhuo810.zznote.R.id.iv_back).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogUtils.showSimpleMessageDialog(MarkdownDetailImmersiveActivity.this, isNightMode(),
                        getString(2131886883),
                        "是否放弃本次编辑不保存?",
                        true, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String text) {
                                DialogUtils.dismissMessageDialog();
                                // Setting isSaved makes autoSaveOnPause store only scroll and
                                // cursor positions, so edits since the last save are dropped.
                                isSaved = true;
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

        final SwipeRecyclerView fastWordsList = findViewById(2131297895);
        if (fastWordsList.getItemAnimator() != null) {
            ((SimpleItemAnimator) fastWordsList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        fastWordsList.setLongPressDragEnabled(false);
        fastWordsList.setLayoutManager(new FixLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Swaps items in memory only, and only between items of the same view type with valid
        // positions. The order reaches the database once the drag goes idle.
        fastWordsList.setOnItemMoveListener(new OnItemMoveListener() {
            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                    return false;
                }
                int fromPosition = srcHolder.getBindingAdapterPosition();
                int toPosition = targetHolder.getBindingAdapterPosition();
                if (fromPosition < 0 || toPosition < 0) {
                    return false;
                }
                Collections.swap(fastWordsAdapter.getData(), fromPosition, toPosition);
                fastWordsAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {

            }
        });
        fastWordsList.setOnItemLongClickListener(new com.yanzhenjie.recyclerview.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                editFastWord(view, position);
            }
        });
        fastWordsList.setOnItemStateChangedListener(new OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                switch (actionState) {
                    case ItemTouchHelper.ACTION_STATE_DRAG:

                        break;
                    case ItemTouchHelper.ACTION_STATE_SWIPE:

                        break;
                    case ItemTouchHelper.ACTION_STATE_IDLE:
                        try {
                            // Drag end (idle state) is the single point where the new order is
                            // persisted.
                            saveFastWordOrder();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        fastWordsList.setAdapter(fastWordsAdapter = new FastWordsRvAdapter(MarkdownDetailImmersiveActivity.this, null));
        fastWordsAdapter.setItemTouchListener(new me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(RvBaseAdapter.ViewHolder vh, int id) {
                fastWordsList.startDrag(vh);
            }
        });
        fastWordsAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                insertFastWord(position);
            }
        });

        ImageView ivAddFastWord = findViewById(2131296747);

        ivAddFastWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFastWord();
            }
        });

        ivAddFastWord.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the add button flips the sort preference, which defaults to on,
                // and tells the adapter.
                PreferenceUtils.putBoolean2("sp_key_of_is_enable_fast_word_sort",
                        !PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_sort", true));
                if (fastWordsAdapter != null) {
                    fastWordsAdapter.updateSortEnabled();
                }
                return true;
            }
        });

        ImageView ivToolBarSetting = findViewById(2131296773);
        ivToolBarSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MarkdownDetailImmersiveActivity.this, SettingFunctionToolMarkdownActivity.class);
                startActivity(intent);
            }
        });
        ivToolBarSetting.setOnLongClickListener(v -> {
            startActivity(new Intent(MarkdownDetailImmersiveActivity.this, FunctionOrderMarkdownActivity.class));
            return true;
        });

        ImageView ivToolBarSetting2 = findViewById(2131296774);
        ivToolBarSetting2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MarkdownDetailImmersiveActivity.this, SettingFunctionToolMarkdownActivity.class);
                startActivity(intent);
            }
        });
        ivToolBarSetting2.setOnLongClickListener(v -> {
            startActivity(new Intent(MarkdownDetailImmersiveActivity.this, FunctionOrderMarkdownActivity.class));
            return true;
        });

        final ImageView shareImageView = findViewById(2131296784);
        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftInput();
                // The trash variant uses a different menu array, but the same index switch below
                // handles both.
                String[] shareTypes = getResources().getStringArray(fromTrash ? me.zhouzhuo810.zznote.R.array.markdown_detail_more_menu_trash : me.zhouzhuo810.zznote.R.array.markdown_detail_more_menu);
                MarkdownDetailImmersiveActivity.this.showListDialog(getString(2131886508), false, true, shareTypes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                Editable editable = editor.getText();
                                if (editable != null) {
                                    try {
                                        ShareUtils.shareText(MarkdownDetailImmersiveActivity.this, editable.toString());
                                    } catch (Exception ex) {
                                    }
                                }
                                break;
                            }
                            case 1: {
                                Editable editable = editor.getText();
                                if (editable != null) {
                                    try {
                                        ShareUtils.shareAsMarkdownFile(MarkdownDetailImmersiveActivity.this, editable.toString());
                                    } catch (Exception ex) {
                                    }
                                }
                                break;
                            }
                            case 2: {
                                Editable editable = editor.getText();
                                if (editable != null) {
                                    showListDialog(getString(2131886514), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(me.zhouzhuo810.zznote.R.array.share_text_image_types), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    try {
                                                        ShareUtils.shareAsImage(MarkdownDetailImmersiveActivity.this, editable.toString());
                                                    } catch (Exception e) {
                                                    }
                                                    break;
                                                case 1:
                                                    ShareUtils.saveAsImage(MarkdownDetailImmersiveActivity.this, editable.toString());
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    });
                                }
                                break;
                            }
                            case 3: {
                                Editable editable = editor.getText();
                                if (editable != null) {
                                    try {
                                        ShareUtils.shareAsHtml(MarkdownDetailImmersiveActivity.this, editable.toString());
                                    } catch (Exception ex) {
                                    }
                                }
                                break;
                            }
                            case 4:
                                // Each menu choice stores a pendingAction code before starting its
                                // flow. onActivityResult reads only 0, 20 and 21.
                                pendingAction = 1;
                                try {
                                    runPickAudioAction();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 5:
                                pendingAction = 3;
                                try {
                                    runPickVideoAction();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 6:
                                pendingAction = 2;
                                try {
                                    showInsertFromListDialog();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 7:
                                pendingAction = 4;
                                try {
                                    runInsertBgAction();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 8:
                                pendingAction = 6;
                                try {
                                    runEditBgAction();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 9:
                                pendingAction = 11;
                                showExportFileNameDialog();
                                break;
                            case 10:
                                pendingAction = 17;
                                exportPage(false);
                                break;
                            case 11:
                                showRenameDialog();
                                break;
                            case 12:
                                pendingAction = 16;
                                exportPage(true);
                                break;
                            case 13:
                                confirmDeleteNote();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });

        timeView = findViewById(2131298293);
        timeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(MarkdownDetailImmersiveActivity.this, SettingEditActivity.class);
                intent.putExtra("searchContent", getString(2131888155));
                startActivity(intent);
                return true;
            }
        });
        timeView.setOnClickListener(v -> showTimePicker());

        // Folder id 123L is the default when the intent has none, and saves treat it as the folder
        // without a password.
        dirId = getIntent().getLongExtra("dirId", 123L);

        topToolRecycler = findViewById(2131297909);
        bottomToolRecycler = findViewById(2131297910);

        int lines = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines_markdown", 1);
        // The number of grid rows per tool bar comes from a preference. onResume re-applies it if
        // it has changed.
        topToolRecycler.setLayoutManager(new FixGridLayoutManager(this, lines, RecyclerView.HORIZONTAL, false));
        bottomToolRecycler.setLayoutManager(new FixGridLayoutManager(this, lines, RecyclerView.HORIZONTAL, false));
        topToolRecycler.addItemDecoration(new VerticalDividerItemDecoration.Builder(this)
                .sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int getDividerSize(int position, RecyclerView parent) {
                        return FontThemeUtils.getDividerSize(bgFilePath);
                    }
                })
                .build());
        bottomToolRecycler.addItemDecoration(new VerticalDividerItemDecoration.Builder(this)
                .sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int getDividerSize(int position, RecyclerView parent) {
                        return FontThemeUtils.getDividerSize(bgFilePath);
                    }
                })
                .build());

        // A single adapter serves both tool bars; only one of them is visible at a time.
        toolAdapter = new FunctionMarkdownToolAdapter(MarkdownDetailImmersiveActivity.this, null);
        topToolRecycler.setAdapter(toolAdapter);
        bottomToolRecycler.setAdapter(toolAdapter);

        final View flTb = findViewById(2131298346);
        final View functionToolbar2 = findViewById(2131297605);
        int statusBarHeight = QMUIDisplayHelper.getStatusBarHeight(this);
        // Posted so the tool bar heights are measured before the swipe-back touch range is set
        // from them.
        bottomToolRecycler.post(new Runnable() {
            @Override
            public void run() {
                int topMargin = flTb.getMeasuredHeight() + functionToolbar2.getMeasuredHeight() + statusBarHeight;
                int height = bottomToolRecycler.getMeasuredHeight();
                int maxViewBottom = QMUIDisplayHelper.getScreenHeight(MarkdownDetailImmersiveActivity.this) - height;
                int bottomMargin = maxViewBottom;
                try {
                    SwipeBackSupport.getPage(MarkdownDetailImmersiveActivity.this).setTouchRange(topMargin, bottomMargin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        toolAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                onToolItemClick(position);
            }
        });

        toolAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View v, int position) {
                onToolItemLongClick(position);
                return true;
            }
        });

        // Both tool bars start hidden because the screen opens in read mode.
        findViewById(2131297605).setVisibility(View.GONE);
        findViewById(2131297606).setVisibility(View.GONE);
        final ImageView ivFc = findViewById(2131296814);
        FunctionMarkdownUtils.initToolBarToggle(ivFc, getDelegate());

        final ImageView ivSetting = findViewById(2131296810);
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MarkdownDetailImmersiveActivity.this, SettingEditMarkdownActivity.class));
            }
        });
        ivSetting.setOnLongClickListener(v -> {
            startActivity(new Intent(MarkdownDetailImmersiveActivity.this, SettingActivity.class));
            return true;
        });
        ImageView ivRead = findViewById(2131296800);
        ivRead.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleReadMode();
            }
        });

        if (PreferenceUtils.getBoolean2("sp_key_of_is_hide_bg_pic_markdown", false)) {
            findViewById(2131296756).setVisibility(View.INVISIBLE);
        } else {
            findViewById(2131296756).setVisibility(View.VISIBLE);
        }

        editor = findViewById(2131296629);
        UiUtils.setTextSizeDp(fontSize, editor);
        applyEditPadding();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Setting the text classifier to null on Android O and later turns off smart text
            // selection in the editor.
            editor.setTextClassifier(null);
        }
        try {
            editor.setTypeface(MyApplication.getFont());
            if (timeView != null) {
                timeView.setTypeface(MyApplication.getFont());
            }
            if (charCountView != null) {
                charCountView.setTypeface(MyApplication.getFont());
            }
        } catch (Exception e) {
            ToastHelper.showShortToast(getString(2131886996));
            editor.setTypeface(Typeface.DEFAULT);
            if (timeView != null) {
                timeView.setTypeface(Typeface.DEFAULT);
            }
            if (charCountView != null) {
                charCountView.setTypeface(Typeface.DEFAULT);
            }
        }
        // Content changes go through this subscription to updateWordCount, which also refreshes
        // the preview.
        EditTextHelper.subscribeTextChanges(MarkdownDetailImmersiveActivity.this, editor, new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence chars) throws Throwable {
                String text = chars.toString();
                updateWordCount(text);
            }
        });
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The editor records each change before it happens to keep its own undo history,
                // and clears redo after a new edit.
                editor.recordBeforeChange(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit marks the note unsaved and publishes the latest text to MyApplication.
                isSaved = false;
                MyApplication.setEditingText(s.toString());
                editor.clearRedoOnEdit(s);
            }
        });

        permissionHelper = new PermissionHelper2(this);
        permissionHelper.setCallback(new PermissionHelper2.PermissionCallback() {
            @Override
            public void onGranted() {
                if (permissionHelper.hasAllPermissions()) {
                    requestLocationInsert();
                }
            }
        });

        guideView = new DisposableHolder.Builder(this)
                .backgroundColor(2131297594, 2130970806)
                .backgroundColor(2131297511, 2130970797)
                .create();

        webView = findViewById(2131298362);
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The bridge is exposed to page scripts under the name "zznote".
        webView.addJavascriptInterface(new MarkdownJsBridge(this), "zznote");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A loading dialog runs from onPageStarted until the page finishes. After that the
                // current text is pushed, posted so the editor's content is in place first.
                closeDialog();
                isPageLoaded = true;
                editor.post(new Runnable() {
                    @Override
                    public void run() {
                        String content = editor.getText().toString();
                        if (content.length() > 0) {
                            String md = JsEscapeUtils.escape(content);
                            md = md.replace("'", "\\'");
                            webView.loadUrl("javascript:loadMarkdown('"+ md +"')");
                        }
                    }
                });
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showDialog();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url == null || url.toLowerCase().contains(".jpg")
                        || url.toLowerCase().contains(".png")
                        || url.toLowerCase().contains(".gif")) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                Uri parsedUri = Uri.parse(url);
                if (TextUtils.isEmpty(parsedUri.getScheme())) {
                    parsedUri = parsedUri.buildUpon().scheme("https").build();
                }
                final Uri newUri = parsedUri;
                final Context context = view.getContext();
                try {
                    Intent modifiedIntent = new Intent("android.intent.action.VIEW", newUri);
                    modifiedIntent.putExtra("com.android.browser.application_id", context.getPackageName());
                    new AlertDialog.Builder(context)
                            .setItems(new String[]{"复制网址", "用便签打开网址", "用浏览器打开网址"}, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            ClipboardUtils.copyToClipboard("网址", url);
                                            ToastHelper.showShortToast("已复制");
                                            break;
                                        case 1:
                                            EventBus.getDefault().post(new OpenWebViewUrlEvent(url));
                                            break;
                                        case 2:
                                            try {
                                                Intent msg = Intent.createChooser(modifiedIntent, "选择");
                                                context.startActivity(msg);
                                            } catch (ActivityNotFoundException e) {
                                                ToastHelper.showShortToast("您好像未安装浏览器~");
                                                Log.w("URLSpan", "Actvity was not found for intent, " + modifiedIntent.toString());
                                            }
                                            break;
                                    }
                                }
                            })
                            .show();
                } catch (Exception ex) {
                    ToastHelper.showShortToast("此连接不支持打开");
                    Log.w("LinkResolverDef", "Actvity was not found for the link: '" + url + "'");
                }
                return true;
            }
        });
        scrollView = findViewById(2131298008);
        // The template matches the current day or night mode.
        if (isNightMode()) {
            webView.loadUrl("file:////android_asset/md/md_template_night.html");
        } else {
            webView.loadUrl("file:////android_asset/md/md_template_day.html");
        }

        // After recreation only the note id is restored. The origin flags keep their false
        // defaults, and isNewNote is false.
        if (savedInstanceState != null) {
            isNewNote = false;
            tempNoteId = savedInstanceState.getLong("tempNoteId");
            noteId = tempNoteId;
            loadNote();
        } else {
            fromDir = getIntent().getBooleanExtra("fromDir", false);
            fromWidget = getIntent().getBooleanExtra("fromWidget", false);
            fromTrash = getIntent().getBooleanExtra("fromTrash", false);
            noteId = getIntent().getLongExtra("noteId", -1);
            // -1 means no note id was passed, so nothing is loaded.
            if (noteId != -1) {
                loadNote();
            }
        }

        findViewById(2131297862).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
    }

    /**
     * File-picker results are handled only when a picker exists, and their meaning comes from
     * pendingAction. 0 compresses the first file and opens the cropper. 20 imports audio. 21
     * imports a video with a thumbnail. Separately, successful crops from either crop library
     * become the note background, and request 153 reopens the rename dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (permissionHelper != null) {
            permissionHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (fileChooser != null) {
            if (pendingAction == 0) {
                if (fileChooser.handleResult(requestCode, resultCode, data)) {
                    File[] files = fileChooser.getFiles();
                    if (files.length > 0) {
                        File file = files[0];
                        if (!file.exists()) {
                            ToastHelper.showShortToast(getString(2131887153));
                        } else {
                            BitmapUtils.compressPicture(file, new FileWithBitmapCallback() {
                                @Override
                                public void callback(boolean success, Bitmap bitmap, String fileName, Throwable throwable) {
                                    // closeDialog runs on every compression callback, success or
                                    // not, before the cropper opens.
                                    closeDialog();
                                    ImageCropper.startCropWithView(MarkdownDetailImmersiveActivity.this, bitmap, fileName, true, true);
                                }
                            });
                        }
                    }
                }
            } else if (pendingAction == 20) {
                if (fileChooser.handleResult(requestCode, resultCode, data)) {
                    File[] files = fileChooser.getFiles();
                    if (files.length > 0) {
                        String imgPath = FileUtils.importAudioFile(files[0]);
                        if (imgPath != null) {
                            insertImageUri(imgPath);
                        } else {
                            ToastHelper.showShortToast("插入失败～");
                        }
                    }
                }
            } else if (pendingAction == 21) {
                if (fileChooser.handleResult(requestCode, resultCode, data)) {
                    File[] files = fileChooser.getFiles();
                    if (files.length > 0) {
                        String imgPath = FileUtils.importVideoFile(files[0]);
                        if (imgPath != null) {
                            insertCompressedImage(imgPath);
                        } else {
                            ToastHelper.showShortToast("插入失败～");
                        }
                    }
                }
            }
        }

        if (resultCode == RESULT_OK) {
            if (requestCode == UCrop.REQUEST_CROP) {
                if (data != null) {
                    String bgImgPath = FileUtils.resolveFilePath(UCrop.getOutput(data));
                    if (bgImgPath != null) {
                        // A crop result sets the note background and marks it changed; it is
                        // written on the next save. The refresh event redraws the background at
                        // once.
                        bgFilePath = bgImgPath;
                        isBgChanged = true;
                        EventBus.getDefault().post(new EditBgChangeEvent());
                        ToastHelper.showShortToast(getString(2131887155));
                    }
                }
            } else if (requestCode == 153) {
                showRenameDialog();
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                Uri resultUri = CropImage.getActivityResult(data).getUri();
                String bgImgPath = FileUtils.resolveFilePath(resultUri);
                if (bgImgPath != null) {
                    bgFilePath = bgImgPath;
                    isBgChanged = true;
                    EventBus.getDefault().post(new EditBgChangeEvent());
                    ToastHelper.showShortToast(getString(2131887155));
                }
            }
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (result != null && result.getError() != null) {
                ToastHelper.showShortToast(result.getError().getMessage());
            }
        }

    }

    /**
     * Behaves like the back button: optional empty-note delete, RESULT_OK, finish. Saving is left
     * to onPause.
     */
    @Override
    public void onBackPressed() {
        deleteEmptyNoteIfNeeded();

        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    /**
     * Desktop-sync undo, redo and save events act on the editor directly. Their failures are
     * silently ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopRedoEvent(DesktopRedoEvent event) {
        try {
            editor.redo();
        } catch (Exception ex) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopSaveEvent(DesktopSaveEvent event) {
        try {
            saveNote(false);
        } catch (Exception ex) {
        }
    }

    /**
     * Applies a selection from the desktop only to this note. An out-of-range start or end puts
     * the cursor at the end. For example, start 5 and end 50 on 20 characters select nothing and
     * move the cursor to 20. Selections are skipped while onDesktopUpdateEvent is replacing text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopSelectionEvent(DesktopSelectionEvent event) {
        if (event.getNoteId() != noteId) {
            return;
        }
        if (!editor.isFocused()) {
            editor.requestFocus();
        }
        if (!isUpdatingText) {
            int length = editor.length();
            if (event.getStart() < 0 || event.getStart() > length || event.getEnd() > length) {
                editor.setSelection(length);
            } else {
                editor.setSelection(event.getStart(), event.getEnd());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopUndoEvent(DesktopUndoEvent event) {
        try {
            editor.undo();
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the text with desktop content for this note. The cursor is kept when it still fits,
     * so a cursor at 30 after the text shrinks to 10 characters is not restored. The flag around
     * setText holds off selection events during the replacement.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopUpdateEvent(DesktopUpdateEvent event) {
        if (event.getContent() == null) {
            return;
        }
        if (event.getNoteId() == noteId) {
            isUpdatingText = true;
            int selectionStart = editor.getSelectionStart();
            editor.setText(event.getContent());
            if (selectionStart <= editor.length()) {
                editor.setSelection(selectionStart);
            }
            isUpdatingText = false;
        }
    }

    /**
     * Stops and destroys the web view, stops location updates, and clears the global editing id,
     * so getLayoutId will again allow this note to open.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.stopLoading();
            try {
                webView.clearCache(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            webView.destroy();
        }
        try {
            releaseTextInsertHelper();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        MyApplication.setEditingNoteId(0);
    }

    /**
     * Clears the global editing id, text and count, and stops auto-save, so another screen does
     * not see stale editing state.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MyApplication.setEditingNoteId(0);
        MyApplication.setEditingText(null);
        MyApplication.setEditingCharCount("");
        stopAutoSave();
    }

    /**
     * A double tap leaves read mode only; it never enters it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoubleClickEvent(DoubleClickEvent event) {
        if (isReadMode) {
            toggleReadMode();
            ToastHelper.showShortToast(getString(2131886904));
        }
    }

    /**
     * Reloads the app font and applies it to the editor, time and count labels. On failure all
     * three fall back to the default typeface.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontChangeEvent(FontChangeEvent event) {
        MyApplication.updateFont();
        try {
            editor.setTypeface(MyApplication.getFont());
            if (timeView != null) {
                timeView.setTypeface(MyApplication.getFont());
            }
            if (charCountView != null) {
                charCountView.setTypeface(MyApplication.getFont());
            }
        } catch (Exception e) {
            ToastHelper.showShortToast(getString(2131886996));
            editor.setTypeface(Typeface.DEFAULT);
            if (timeView != null) {
                timeView.setTypeface(Typeface.DEFAULT);
            }
            if (charCountView != null) {
                charCountView.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    /**
     * In read mode, and when the preference allows it, volume up moves the preview up one screen
     * and volume down moves it down. The key is consumed, so the system volume does not change.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isReadMode && PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_voice_key", true)) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                scrollPageDown();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                scrollPageUp();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * In multi-window mode both adapters are rebound and the fast-word bar stays hidden. Otherwise
     * the bar, when enabled, follows the keyboard's visibility. The swipe-back range is then
     * recomputed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardHideOrShowEvent(KeyboardHideOrShowEvent event) {
        try {
            boolean isInMultiWindow = Build.VERSION.SDK_INT >= 24
                    && isInMultiWindowMode();
            if (isInMultiWindow) {
                if (toolAdapter != null) {
                    toolAdapter.notifyDataSetChanged();
                }
                if (fastWordsAdapter != null) {
                    fastWordsAdapter.notifyDataSetChanged();
                }
            }
            View flFastWords = findViewById(2131297564);
            if (flFastWords != null && PreferenceUtils.getBoolean2("sp_key_of_is_fast_words_enable_markdown", true)) {
                if (isInMultiWindow) {
                    flFastWords.setVisibility(View.GONE);
                } else {
                    flFastWords.setVisibility(event.isShow() ? View.VISIBLE : View.GONE);
                }
            }
            adjustEditorForKeyboard(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenWebViewUrlEvent(OpenWebViewUrlEvent event) {
        BrowserUtils.openUrl(MarkdownDetailImmersiveActivity.this, event.getUrl());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaddingChangeEvent(PaddingChangeEvent event) {
        applyEditPadding();
    }

    /**
     * The web view pauses first, then the note is saved while the editor is still intact, and then
     * the timer stops so it cannot save again while the screen is in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
        try {
            autoSaveOnPause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        stopAutoSave();
    }

    /**
     * The preview-background preference affects the image only in read mode; edit mode always
     * shows it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreviewEditBgChangeEvent(PreviewEditBgChangeEvent event) {
        if (isReadMode) {
            if (PreferenceUtils.getBoolean2("sp_key_of_is_hide_bg_pic_markdown", false)) {
                findViewById(2131296756).setVisibility(View.INVISIBLE);
            } else {
                findViewById(2131296756).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Re-applies settings that the settings screens may have changed: font size, line spacing,
     * letter spacing, tool-bar rows, tool buttons and snippets. Each is changed only when it
     * differs. Letter spacing is stored in hundredths of an em, so 5 becomes 0.05. Auto-save
     * restarts if enabled, and the global editing id is set to this note.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        MyApplication.setEditingNoteId(noteId);
        updateToolOrientation();
        loadFastWords();

        int currentSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size_markdown", 18);
        if (fontSize != currentSize) {
            UiUtils.setTextSizeDp(currentSize, editor);
        }
        int currentLineSpace = PreferenceUtils.getIntOrDefault("sp_key_of_line_spacing_markdown", 6);
        int oriLineSpace = (int) editor.getLineSpacingExtra();
        if (oriLineSpace != UiUtils.dpToPxInt(currentLineSpace)) {
            try {
                editor.setLineSpacing(UiUtils.dpToPxInt(currentLineSpace), 1.0f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int currentCharSpacing = PreferenceUtils.getIntOrDefault("sp_key_of_char_spacing_markdown", 0);
        int oriCharSpacing = (int) (editor.getLetterSpacing() * 100);
        if (oriCharSpacing != currentCharSpacing) {
            editor.setLetterSpacing(currentCharSpacing / 100f);
        }
        RecyclerView.LayoutManager layoutManager = topToolRecycler.getLayoutManager();
        if (layoutManager instanceof FixGridLayoutManager) {
            FixGridLayoutManager layout = (FixGridLayoutManager) layoutManager;
            int spanCount = layout.getSpanCount();
            int newSpanCount = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines_markdown", 1);
            if (newSpanCount != spanCount) {
                layout.setSpanCount(newSpanCount);
            }
        }
        RecyclerView.LayoutManager layoutManager1 = bottomToolRecycler.getLayoutManager();
        if (layoutManager1 instanceof FixGridLayoutManager) {
            FixGridLayoutManager layout = (FixGridLayoutManager) layoutManager1;
            int spanCount = layout.getSpanCount();
            int newSpanCount = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines_markdown", 1);
            if (newSpanCount != spanCount) {
                layout.setSpanCount(newSpanCount);
            }
        }

        try {
            FunctionMarkdownUtils.updateToolBarToggle(isReadMode, getDelegate());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //重新加载工具栏
        try {
            refreshToolButtons();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_save", true)) {
            startAutoSave();
        }
    }

    /**
     * Saves the note id for recreation. Errors while saving state are swallowed. The Realm
     * instance is then closed through NoteRepository.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putLong("tempNoteId", noteId);
            super.onSaveInstanceState(outState);
        } catch (Exception ex) {
        }
        try {
            NoteRepository.closeRealm(getRealm());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Exception e) {
        }
    }

    /**
     * Does the same optional delete and RESULT_OK as back, but does not call finish itself.
     */
    @Override
    protected void onSwipeBack() {
        deleteEmptyNoteIfNeeded();

        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * While the touched view with this id belongs to a scrollable editor, the parent is told not
     * to intercept during the gesture and released on ACTION_UP. It returns false so the view
     * still handles the event.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == 2131296620) {
            if (canScrollEditor(editor)) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        return false;
    }

    /**
     * Re-applies colours for the current mode: bar colours, label colours, the guide theme,
     * tool-bar and fast-word bar backgrounds, hint colour and both adapters' config. It ends by
     * reapplying the note colour scheme and cursor colour. It needs the editor, guideView and
     * webView already assigned, as initView arranges.
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        boolean isNightMode = isNightMode();
        FontThemeUtils.applyEditTextColors(timeView, charCountView, isNightMode);

        findViewById(2131297568).setBackgroundResource(isNightMode
                ? 2131231570
                : 2131231571);
        guideView.setTheme(FontThemeUtils.getDialogThemeRes(isNightMode));
        int toolBarBgColor;
        if (isNightMode) {
            toolBarBgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_night", ResourceUtils.getResourceInt(2131099858));
        } else {
            toolBarBgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_day", ResourceUtils.getResourceInt(2131099857));
        }
        findViewById(2131297564).setBackgroundColor(toolBarBgColor);
        findViewById(2131297605).setBackgroundColor(toolBarBgColor);
        findViewById(2131297606).setBackgroundColor(toolBarBgColor);
        if (isNightMode) {
            if (editor != null) {
                editor.setHintTextColor(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_25_white));
            }
            if (toolAdapter != null) {
                toolAdapter.reloadConfig();
            }
            if (fastWordsAdapter != null) {
                fastWordsAdapter.reloadConfig();
            }
        } else {
            if (editor != null) {
                editor.setHintTextColor(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_25_pure_black));
            }
            if (toolAdapter != null) {
                toolAdapter.reloadConfig();
            }
            if (fastWordsAdapter != null) {
                fastWordsAdapter.reloadConfig();
            }
        }
        applyColorScheme(false, null);
        FontThemeUtils.applyTextCursorColor(editor);
    }

    /**
     * Flips between read and edit mode. Read mode shows the web view over a hidden editor, hides
     * all tool bars, disables the editor and hides the keyboard. Edit mode shows the editor and
     * the tool bar chosen by preference (0 for top). Either way the swipe range is recomputed with
     * no keyboard, and a background refresh is posted for after layout.
     */
    private void toggleReadMode() {
        isReadMode = !isReadMode;
        if (isReadMode) {
            if (PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_show_float_button", true)) {
                if (fromWidget || fromDir) {
                    findViewById(2131297868).setVisibility(View.GONE);
                } else {
                    findViewById(2131297868).setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(2131297868).setVisibility(View.GONE);
            }

            if (PreferenceUtils.getBoolean2("sp_key_of_is_hide_bg_pic_markdown", false)) {
                findViewById(2131296756).setVisibility(View.INVISIBLE);
            } else {
                findViewById(2131296756).setVisibility(View.VISIBLE);
            }

            findViewById(2131297564).setVisibility(View.GONE);
            findViewById(2131297605).setVisibility(View.GONE);
            findViewById(2131297606).setVisibility(View.GONE);

            webView.setVisibility(View.VISIBLE);
            findViewById(2131298008).setVisibility(View.INVISIBLE);

            final ImageView ivReadEnter = findViewById(2131296800);
            ivReadEnter.setImageResource(2131231552);

            editor.setEnabled(false);

            try {
                KeyboardUtils2.hideSoftInput(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            ToastHelper.showShortToast(getString(2131887703));
        } else {
            findViewById(2131297868).setVisibility(View.GONE);
            findViewById(2131296756).setVisibility(View.VISIBLE);
            if (PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_position_markdown", 0) == 0) {
                findViewById(2131297605).setVisibility(View.VISIBLE);
                findViewById(2131297606).setVisibility(View.GONE);
            } else {
                findViewById(2131297605).setVisibility(View.GONE);
                findViewById(2131297606).setVisibility(View.VISIBLE);
            }
            webView.setVisibility(View.GONE);
            findViewById(2131298008).setVisibility(View.VISIBLE);
            final ImageView ivReadEnter = findViewById(2131296800);
            ivReadEnter.setImageResource(2131231825);

            editor.setEnabled(true);

            ToastHelper.showShortToast(getString(2131886904));
        }
        adjustEditorForKeyboard(null);
        findViewById(2131297862).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateEditBg(EditBgChangeEvent event) {
        final ImageView ivEditBg = findViewById(2131296756);
        ivEditBg.setMinimumHeight(computeEditBgHeight());

        if (!TextUtils.isEmpty(bgFilePath)) {
            Uri uri;
            try {
                File f = new File(bgFilePath);
                if (!f.exists()) {
                    ToastHelper.showToast(getString(2131886887));
                    bgFilePath = null;
                    applyEditBackground(ivEditBg, null, isNightMode());
                    return;
                }
                uri = Uri.fromFile(f);
            } catch (Exception e) {
                uri = Uri.parse("file://" + bgFilePath);
            }
            applyEditBackground(ivEditBg, uri, isNightMode());
        } else {
            if (isNightMode()) {
                boolean isEnable = PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg_night", false);
                String filePath = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path_night");
                if (isEnable && !TextUtils.isEmpty(filePath)) {
                    Uri uri;
                    try {
                        File file = new File(filePath);
                        if (!file.exists()) {
                            ToastHelper.showToast(getString(2131886885));
                            PreferenceUtils.remove2("sp_key_of_note_edit_pic_path_night");
                            applyEditBackground(ivEditBg, null, true);
                            return;
                        }
                        uri = Uri.fromFile(file);
                    } catch (Exception e) {
                        uri = Uri.parse("file://" + filePath);
                    }
                    applyEditBackground(ivEditBg, uri, true);
                } else {
                    applyEditBackground(ivEditBg, null, true);
                }
            } else {
                boolean isEnable = PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg", false);
                String filePath = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path");
                if (isEnable && !TextUtils.isEmpty(filePath)) {
                    Uri uri;
                    try {
                        File file = new File(filePath);
                        if (!file.exists()) {
                            ToastHelper.showToast(getString(2131886885));
                            PreferenceUtils.remove2("sp_key_of_note_edit_pic_path");
                            applyEditBackground(ivEditBg, null, false);
                            return;
                        }
                        uri = Uri.fromFile(file);
                    } catch (Exception e) {
                        uri = Uri.parse("file://" + filePath);
                    }
                    applyEditBackground(ivEditBg, uri, false);
                } else {
                    applyEditBackground(ivEditBg, null, false);
                }
            }
        }
        applyColorScheme(false, null);
    }

}
