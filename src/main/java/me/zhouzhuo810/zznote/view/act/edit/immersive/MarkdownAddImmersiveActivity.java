/*
 * Runs a Markdown note editor: each text change in a MarkdownEditText is escaped and pushed into a
 * WebView preview through javascript:loadMarkdown, while a count of non-blank characters is
 * computed off the main thread. A fast-word strip and a tool grid, both backed by adapters, feed
 * insertions and formatting into the editor, and activity results are routed by pendingAction. The
 * note lives in Realm. The first save inserts it under tempNoteId, later saves update it in a
 * transaction, and saves come from onPause, a 60-second timer and a save tool. Flags such as
 * isSaved, customColorChanged and bgChanged decide whether a save writes.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import theme.DisposableHolder;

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
import android.provider.Browser;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.qmuiteam.qmui.util.QMUIColorHelper;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.yalantis.ucrop.UCrop;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.Filter;
import com.yanzhenjie.album.api.widget.Widget;
import com.yanzhenjie.recyclerview.OnItemLongClickListener;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.FunctionMarkdownUtils;
import me.zhouzhuo810.zznote.utils.ImageCropper;
import me.zhouzhuo810.zznote.utils.JsEscapeUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.LocationFetcher;
import me.zhouzhuo810.zznote.utils.MarkdownUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PdfExport;
import me.zhouzhuo810.zznote.utils.PermissionHelper2;
import me.zhouzhuo810.zznote.utils.PinyinUtils2;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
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

import pickerlistener.OnTimeSelectListener;

import pickerview.TimePickerView;

public class MarkdownAddImmersiveActivity extends BaseActivity implements View.OnTouchListener {


    /**
     * Create time chosen in the date picker, in epoch milliseconds. A value of 0 means nothing was
     * picked, and saves then use System.currentTimeMillis() for timeMills and, where written,
     * createTimeMills.
     */
    private long pickedTimeMillis;
    /**
     * Set by handleSendText and handleProcessText. When it is true, each successful saveNote posts
     * UpdateNoteListEvent; saveNoteSilently does not look at it.
     */
    private boolean fromIntent;
    /**
     * Package-private date label. It, todayView, weekView and monthView are null-checked before
     * each use in refreshDateViews and showDatePicker, so both methods still run when they are
     * unset.
     */
    TextView dateTextView;
    /**
     * Shows the character count as an opening parenthesis, the number, a string resource and a
     * closing parenthesis, written by loadPreviewMarkdown from the length of countableText.
     */
    private TextView wordCountView;
    private TextView timeView;
    TextView todayView;
    TextView weekView;
    TextView monthView;
    /**
     * Scroll view around the editor. It is handed to the search dialog and to
     * EditTextHelper.scrollToCursor when the keyboard appears.
     */
    private NestedScrollView scrollContainer;
    /**
     * Handle of the auto-save timer. startAutoSave disposes any previous timer before creating a
     * new one, and stopAutoSave disposes and nulls it, so at most one timer is live.
     */
    private Disposable autoSaveDisposable;
    /**
     * Created lazily on the first location insert and stopped in onDestroy through
     * releaseSymbolPicker.
     */
    LocationFetcher locationFetcher;
    MarkdownWebView previewWebView;
    /**
     * Becomes true in onPageFinished. Until then loadPreviewMarkdown posts its loadMarkdown call
     * to the WebView's queue instead of running it at once, and onPageFinished pushes the editor
     * text one more time.
     */
    private boolean pageLoaded;
    /**
     * True while the WebView preview replaces the editor. In this state the volume keys scroll the
     * preview and a DoubleClickEvent leaves read mode.
     */
    boolean previewMode;
    MarkdownEditText editText;
    /**
     * Realm id of the stored note, or 0 while nothing has been inserted. The first successful
     * insert sets it to tempNoteId; a failed insert sets it back to 0 so the next save tries the
     * insert again.
     */
    private long noteId;
    /**
     * Target folder id. initView reads it from the dirId extra with 123 as the default, and
     * loadNote overwrites it from the stored note. Saves give folder 123 no password.
     */
    private long dirId;
    /**
     * Font size applied in initView. onResume compares the preference with this value to decide
     * whether to resize the editor text.
     */
    private int fontSize;
    /**
     * Path of this note's own background image, which is saved with the note; null means the note
     * has none. A non-null value makes hasEditBg true, which switches computeBgColor to
     * translucent colors. updateEditBg clears it when the file no longer exists.
     */
    String bgFilePath;
    /**
     * Drives the switch in applyColorCode and is stored with the note. showColorChooseDialog sets
     * it from the clicked row index, so the order of that list must follow these codes.
     */
    private int colorCode = 0;  // 0为标准，黄1蓝2绿3红4，自定义5
    /**
     * Id the note receives on its first insert. It is the current time in milliseconds for a fresh
     * page, or the value kept by onSaveInstanceState when the page is recreated, so a recreated
     * page writes to the same note instead of inserting a second one.
     */
    private long tempNoteId = 0;
    private int customColor;// 自定义颜色
    /**
     * Themed by switchDayNightMode, so initView builds it before it calls that method.
     */
    private DisposableHolder hintGuide;
    /**
     * The top and bottom tool lists share toolAdapter. Both therefore show the same functions and
     * send taps to runToolFunction.
     */
    private RecyclerView topToolList;          // 功能列表
    private RecyclerView bottomToolList;          // 功能列表
    private FunctionMarkdownToolAdapter toolAdapter;    // 功能列表适配
    /**
     * Permission helper for the location tool. Its callback inserts a location only after every
     * requested permission is granted, and onRequestPermissionsResult and onActivityResult forward
     * to it.
     */
    private PermissionHelper2 inputHelper;    // 权限辅助
    /**
     * Created lazily by the open*Chooser methods. onActivityResult reads picked files only once it
     * exists, and uses pendingAction to decide what the file is for.
     */
    private FilePickerHelper mediaPicker; // 图片音频视频选择辅助
    private FastWordsRvAdapter fastWordsAdapter;    // 快捷短语适配

    /**
     * saveNote returns at once when this is true. Any text change sets it back to false through
     * the TextWatcher set up in initView.
     */
    private boolean isSaved = false;//是否已保存
    /**
     * Written into the note's delete flag on the next save. An update applies it only when the
     * stored note is not already deleted.
     */
    private boolean movedToRecycle = false;//当前笔记是否已移动到回收站
    /**
     * Together with bgChanged and isCreateTimeChanged, this makes a save write even when the text
     * is unchanged.
     */
    private boolean customColorChanged = false;//自定义颜色是否已改变
    private boolean bgChanged = false;//背景是否已改变
    /**
     * Set before a picker or helper flow starts. onActivityResult checks it for 0 (crop the picked
     * image as background), 20 (import the file as audio) and 21 (import it as video). Other
     * values set by the more menu are not examined in this class.
     */
    private int pendingAction = 0;
    /**
     * Built on the first showDatePicker call and reused; later calls only reset its date.
     */
    TimePickerView timePicker;
    boolean touchLocked = false;
    private boolean isLocked = false;
    /**
     * Set when a date is confirmed. It makes updates rewrite createTimeMills and is cleared by a
     * successful saveNote.
     */
    private boolean isCreateTimeChanged = false;
    private int selectedPosition = -1;

    @Override
    public void initData() {

    }

    /**
     * Shows the background image, or none for a null uri, and paints three views with the stored
     * tool background color for the current mode. Over an image, a color equal to either the day
     * or the night default resource with alpha above 50 goes through alpha50 first. For example,
     * an opaque default with alpha 255 is adjusted, while a color the user picked is used
     * unchanged. Without an image, the stored color is used as is.
     */
    private void applyToolBgColor(ImageView mEditBgView, Uri uri, boolean isNightMode) {
        mEditBgView.setImageURI(uri);
        if (isNightMode) {
            int bg = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_night", ResourceUtils.getResourceInt(2131099858));
            if (uri == null) {
                findViewById(2131297564).setBackgroundColor(bg);
                findViewById(2131297605).setBackgroundColor(bg);
                findViewById(2131297606).setBackgroundColor(bg);
            } else {
                // Both the day and the night defaults are matched here, whichever mode is active.
                if ((bg == ResourceUtils.getResourceInt(2131099858) || bg == ResourceUtils.getResourceInt(2131099857)) && Color.alpha(bg) > 50) {
                    bg = alpha50(bg);
                }
                findViewById(2131297564).setBackgroundColor(bg);
                findViewById(2131297605).setBackgroundColor(bg);
                findViewById(2131297606).setBackgroundColor(bg);
            }
        } else {
            int bg = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_day", ResourceUtils.getResourceInt(2131099857));
            if (uri == null) {
                findViewById(2131297564).setBackgroundColor(bg);
                findViewById(2131297605).setBackgroundColor(bg);
                findViewById(2131297606).setBackgroundColor(bg);
            } else {
                if ((bg == ResourceUtils.getResourceInt(2131099858) || bg == ResourceUtils.getResourceInt(2131099857)) && Color.alpha(bg) > 50) {
                    bg = alpha50(bg);
                }
                findViewById(2131297564).setBackgroundColor(bg);
                findViewById(2131297605).setBackgroundColor(bg);
                findViewById(2131297606).setBackgroundColor(bg);
            }
        }
    }

    /**
     * Wires every view and listener, starts loading the preview template and then fills the
     * editor. The text comes from the Realm note whose id survived recreation, or from shared or
     * processed text on a fresh start. Order matters: hintGuide, previewWebView and editText must
     * exist before switchDayNightMode runs, because it themes the guide and calls applyColorCode,
     * which colors the WebView and the editor.
     */
    @Override
    public void initView(Bundle savedInstanceState) {

        // When this preference is on, the swipe-back gesture is turned off for this page.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_disable_slide_close_edit_markdown", false)) {
            swipeback.SwipeBackSupport.getPage(this).setEnabled(false);
        }

        // Editor text size in dp, default 18; onResume checks the same key again.
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size_markdown", 18);

        scrollContainer = findViewById(2131298008);
        wordCountView = findViewById(2131298164);
        // The back arrow does not save by itself: finishing leads to onPause, which calls
        // saveNote.
        findViewById(me.zhouzhuo810.zznote.R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                MarkdownAddImmersiveActivity.this.finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });

        // A long press offers to leave without saving. Confirming sets isSaved to true first, so
        // the saveNote call in onPause returns before writing anything.
        findViewById(me.zhouzhuo810.zznote.R.id.iv_back).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DialogUtils.showSimpleMessageDialog(MarkdownAddImmersiveActivity.this, isNightMode(),
                        getString(2131887022), getString(2131887021), true, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String textContent) {
                                DialogUtils.dismissMessageDialog();
                                isSaved = true;
                                MarkdownAddImmersiveActivity.this.finish();
                                overridePendingTransition(2130772076, 2130772076);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                return true;
            }
        });

        // Horizontal fast-word strip. Long-press drag is turned off, and drags start from the item
        // touch listener instead.
        SwipeRecyclerView mListView = findViewById(2131297895);
        if (mListView.getItemAnimator() != null) {
            ((SimpleItemAnimator) mListView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // 关闭长按拖拽。
        mListView.setLongPressDragEnabled(false);
        FixLinearLayoutManager mLinearLayoutManager1 = new FixLinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        mListView.setLayoutManager(mLinearLayoutManager1);
        // 监听拖拽，更新UI。
        mListView.setOnItemMoveListener(new OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder source) {
            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Moves between different view types are refused. Within one type the backing list
                // is swapped and the adapter is told; the new order is persisted only when the
                // drag ends.
                if (source.getItemViewType() != target.getItemViewType()) {
                    return false;
                }

                int fromPosition = source.getBindingAdapterPosition();
                int toPosition = target.getBindingAdapterPosition();
                // A binding position is -1 when the holder is not bound to this adapter, so such
                // moves are rejected.
                if (fromPosition >= 0 && toPosition >= 0) {
                    Collections.swap(fastWordsAdapter.getData(), fromPosition, toPosition);
                    fastWordsAdapter.notifyItemMoved(fromPosition, toPosition);
                    return true;
                }
                return false;
            }
        });
        mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int adapterPosition) {
                editFastWordDialog(view, adapterPosition);
            }
        });
        mListView.setOnItemStateChangedListener(new OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder source, int actionState) {
                switch (actionState) {
                    case OnItemStateChangedListener.ACTION_STATE_DRAG:

                        break;
                    case OnItemStateChangedListener.ACTION_STATE_SWIPE:

                        break;
                    // The idle state means the drag or swipe has ended, so every word is
                    // renumbered and saved in its current order.
                    case OnItemStateChangedListener.ACTION_STATE_IDLE:

                        try {
                            saveFastWordOrder();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                }
            }
        });
        // Created empty; refreshFastWords fills it from LitePal on every onResume.
        fastWordsAdapter = new FastWordsRvAdapter(this, null);
        // Touching an item's handle starts the drag directly, in place of the disabled long-press
        // drag.
        fastWordsAdapter.setItemTouchListener(new me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(RvBaseAdapter.ViewHolder holder, int index) {
                mListView.startDrag(holder);
            }
        });
        // A tap inserts that word at the caret or over the selection.
        fastWordsAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                insertFastWord(index);
            }
        });
        mListView.setAdapter(fastWordsAdapter);

        ImageView mIvAddFastWords = findViewById(2131296747);
        mIvAddFastWords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFastWordDialog();
            }
        });
        // A long press flips the fast-word sort preference (default true) and lets the adapter
        // refresh its sort state.
        mIvAddFastWords.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PreferenceUtils.putBoolean2("sp_key_of_is_enable_fast_word_sort", !PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_sort", true));
                if (fastWordsAdapter != null) {
                    fastWordsAdapter.updateSortEnabled();
                }
                return true;
            }
        });
        // The right and left settings buttons behave the same. A tap opens the tool settings and a
        // long press opens the tool order screen; refreshToolVisibility shows or hides both
        // together.
        ImageView mIvToolSetting = findViewById(2131296773);
        mIvToolSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MarkdownAddImmersiveActivity.this, SettingFunctionToolMarkdownActivity.class);
                startActivity(intent);
            }
        });
        mIvToolSetting.setOnLongClickListener(v -> {
            startActivity(new Intent(MarkdownAddImmersiveActivity.this, FunctionOrderMarkdownActivity.class));
            return true;
        });
        ImageView mIvToolSettingLeft = findViewById(2131296774);
        mIvToolSettingLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MarkdownAddImmersiveActivity.this, SettingFunctionToolMarkdownActivity.class);
                startActivity(intent);
            }
        });
        mIvToolSettingLeft.setOnLongClickListener(v -> {
            startActivity(new Intent(MarkdownAddImmersiveActivity.this, FunctionOrderMarkdownActivity.class));
            return true;
        });
        // The more menu builds its items from a string array and maps each index to an action in
        // the switch below, so the order of the array must match these cases.
        ImageView mIvMore = findViewById(2131296784);
        mIvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                String[] items = getResources().getStringArray(me.zhouzhuo810.zznote.R.array.markdown_add_more_menu_old);
                showListDialog(getString(2131886508), false, true, items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cases 0 to 3 share the editor text as plain text, a Markdown file, an
                        // image or HTML, and share failures are swallowed. Cases 4 to 11 set
                        // pendingAction before starting their flow, and case 12 moves the note to
                        // the recycle bin.
                        switch (which) {
                            case 0:
                                Editable e1 = editText.getText();
                                if (e1 != null) {
                                    try {
                                        ShareUtils.shareText(MarkdownAddImmersiveActivity.this, e1.toString());
                                    } catch (Exception ignored) {
                                    }
                                }
                                break;
                            case 1:
                                Editable e2 = editText.getText();
                                if (e2 != null) {
                                    try {
                                        ShareUtils.shareAsMarkdownFile(MarkdownAddImmersiveActivity.this, e2.toString());
                                    } catch (Exception ignored) {
                                    }
                                }
                                break;
                            // Image output asks a second question: choice 0 goes to
                            // ShareUtils.shareAsImage and choice 1 to ShareUtils.saveAsImage.
                            case 2:
                                Editable e4 = editText.getText();
                                if (e4 != null) {
                                    showListDialog(getString(2131886514), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(me.zhouzhuo810.zznote.R.array.share_text_image_types), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    try {
                                                        ShareUtils.shareAsImage(MarkdownAddImmersiveActivity.this, e4.toString());
                                                    } catch (Exception ignored) {
                                                    }
                                                    break;
                                                case 1:
                                                    ShareUtils.saveAsImage(MarkdownAddImmersiveActivity.this, e4.toString());
                                                    break;
                                            }
                                        }
                                    });
                                }
                                break;
                            case 3:
                                Editable e3 = editText.getText();
                                if (e3 != null) {
                                    try {
                                        ShareUtils.shareAsHtml(MarkdownAddImmersiveActivity.this, e3.toString());
                                    } catch (Exception ignored) {
                                    }
                                }
                                break;
                            // Cases 4, 5, 7 and 8 ask for file access and then hand hasEditBg()
                            // and a callback to judgeEditListener, each with a different callback
                            // class. Case 6 opens a permission-gated option list.
                            case 4:
                                pendingAction = 1;
                                try {
                                    pickBgFromCamera();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 5:
                                pendingAction = 3;
                                try {
                                    pickBgFromGallery();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 6:
                                pendingAction = 2;
                                try {
                                    showPicOptionsList();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 7:
                                pendingAction = 4;
                                try {
                                    toggleEditBgListener();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 8:
                                pendingAction = 6;
                                try {
                                    showPicturePicker();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            // Case 9 exports the note as a Markdown file after asking for a file
                            // name.
                            case 9:
                                pendingAction = 11;
                                showExportNameDialog();
                                break;
                            // Cases 10 and 11 both export the preview WebView through PdfExport.
                            // They differ only in the flag handed to ExportResultCallback.
                            case 10:
                                pendingAction = 17;
                                pickEditBackground(false);
                                break;
                            case 11:
                                pendingAction = 16;
                                pickEditBackground(true);
                                break;
                            // Case 12 may show a confirmation and then finishes the page so that
                            // saving writes the recycle state.
                            case 12:
                                confirmMoveToRecycle();
                                break;
                        }
                    }
                });
            }
        });

        // Until a date is picked, the label shows today's weekday and the current time; a
        // confirmed date replaces it.
        timeView = findViewById(2131298293);
        timeView.setText(DateTimeUtils.formatWeek(System.currentTimeMillis()) + " " + DateTimeUtils.getCurrentAmPmTime());

        // A long press opens the edit settings with a searchContent extra, and a tap opens the
        // date picker.
        timeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(MarkdownAddImmersiveActivity.this, SettingEditActivity.class);
                intent.putExtra("searchContent", getString(2131888155));
                startActivity(intent);
                return true;
            }
        });
        timeView.setOnClickListener(v -> showDatePicker());

        // 123 is the default folder when the caller passes none; saveNote also stores 123 when
        // dirId is 0.
        dirId = getIntent().getLongExtra("dirId", 123);

        topToolList = findViewById(2131297909);
        bottomToolList = findViewById(2131297910);
        // The tool rows preference, default 1, becomes the span count of both horizontal grids.
        // onResume updates the span count when the preference changes.
        int lines = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines_markdown", 1);
        topToolList.setLayoutManager(new FixGridLayoutManager(this, lines, RecyclerView.HORIZONTAL, false));
        bottomToolList.setLayoutManager(new FixGridLayoutManager(this, lines, RecyclerView.HORIZONTAL, false));
        // The divider size is requested during each layout from the current bgFilePath, so a
        // changed background shows on the next layout pass.
        topToolList.addItemDecoration(new VerticalDividerItemDecoration.Builder(this)
                .sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int getDividerSize(int position, RecyclerView parent) {
                        return FontThemeUtils.getDividerSize(bgFilePath);
                    }
                })
                .build());
        bottomToolList.addItemDecoration(new VerticalDividerItemDecoration.Builder(this)
                .sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int getDividerSize(int position, RecyclerView parent) {
                        return FontThemeUtils.getDividerSize(bgFilePath);
                    }
                })
                .build());
        // Created with no data; refreshToolVisibility loads the function list into it from
        // onResume.
        toolAdapter = new FunctionMarkdownToolAdapter(this, null);
        topToolList.setAdapter(toolAdapter);
        bottomToolList.setAdapter(toolAdapter);
        View rl_edit_set = findViewById(2131298346);
        View ll_function_tool = findViewById(2131297605);
        int statusBarHeight = QMUIDisplayHelper.getStatusBarHeight(this);
        // Posted so that the views have been measured. The swipe-back touch band runs from the
        // height of the top views plus the status bar down to the screen height minus the bottom
        // tool list. For example, 120 + 90 + 60 gives 270, and a 2400 px screen with a 100 px list
        // gives 2300.
        bottomToolList.post(new Runnable() {
            @Override
            public void run() {
                int height = rl_edit_set.getMeasuredHeight() + ll_function_tool.getMeasuredHeight() + statusBarHeight;
                int bottomToolHeight = bottomToolList.getMeasuredHeight();
                int realScreenHeight = MediaUtils.getRealScreenHeight(MarkdownAddImmersiveActivity.this);
                int theHeight = realScreenHeight - bottomToolHeight;
                try {
                    swipeback.SwipeBackSupport.getPage(MarkdownAddImmersiveActivity.this).setTouchRange(height, theHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // A tap runs the tool by its function code, and a long press runs its alternative action.
        toolAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int index) {
                runToolFunction(index);
            }
        });
        toolAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int index) {
                runToolLongFunction(index);
                return true;
            }
        });

        // FunctionMarkdownUtils sets up the tool bar toggle button; onResume refreshes it with the
        // current previewMode.
        FunctionMarkdownUtils.initToolBarToggle((ImageView) findViewById(2131296814), getDelegate());

        // A tap opens the Markdown edit settings, and a long press opens the general settings.
        ImageView ivEditSetting = findViewById(2131296810);
        ivEditSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MarkdownAddImmersiveActivity.this, SettingEditMarkdownActivity.class));
            }
        });
        ivEditSetting.setOnLongClickListener(v -> {
            startActivity(new Intent(MarkdownAddImmersiveActivity.this, SettingActivity.class));
            return true;
        });

        // 阅读模式
        ImageView mReadView = findViewById(2131296800);
        mReadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleReadMode();
            }
        });

        editText = findViewById(2131296629);
        // Applied in dp from the fontSize read above.
        UiUtils.setTextSizeDp(fontSize, editText);

        // Padding comes from a dp preference and is applied again on PaddingChangeEvent.
        applyEditPadding();

        // From Android O on, the text classifier is set to null, so the editor does no text
        // classification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            editText.setTextClassifier(null);
        }

        // If the app font cannot be applied, a toast is shown and the three views fall back to
        // Typeface.DEFAULT; onFontChangeEvent repeats this logic.
        try {
            editText.setTypeface(MyApplication.getFont());
            if (timeView != null) {
                timeView.setTypeface(MyApplication.getFont());
            }
            if (wordCountView != null) {
                wordCountView.setTypeface(MyApplication.getFont());
            }
        } catch (Exception e) {
            ToastHelper.showShortToast(getString(2131886996));
            editText.setTypeface(Typeface.DEFAULT);
            if (timeView != null) {
                timeView.setTypeface(Typeface.DEFAULT);
            }
            if (wordCountView != null) {
                wordCountView.setTypeface(Typeface.DEFAULT);
            }
        }

        // Each text the helper emits re-renders the preview and refreshes the character count
        // through loadPreviewMarkdown.
        EditTextHelper.subscribeTextChanges(this, this.editText, new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence text) {
                String content = text.toString();
                MarkdownAddImmersiveActivity.this.loadPreviewMarkdown(content);
            }
        });

        // beforeTextChanged hands the pending change to the editor's recordBeforeChange, and
        // afterTextChanged calls clearRedoOnEdit. afterTextChanged also resets isSaved, so the
        // next saveNote writes.
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                editText.recordBeforeChange(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                isSaved = false;
                editText.clearRedoOnEdit(s);
            }
        });

        // Location insertion waits for the permission callback and runs only when every requested
        // permission is held.
        inputHelper = new PermissionHelper2(this);
        inputHelper.setCallback(new PermissionHelper2.PermissionCallback() {
            @Override
            public void onGranted() {
                if (inputHelper.hasAllPermissions()) {
                    requestLocationInsert();
                }
            }
        });

        // Built before switchDayNightMode, which calls setTheme on it.
        hintGuide = new DisposableHolder.Builder(this)
                .backgroundColor(2131297594, 2130970806)
                .backgroundColor(2131297511, 2130970797)
                .create();

        // Looked up before switchDayNightMode, because applyColorCode, which that method calls,
        // sets this WebView's background.
        previewWebView = findViewById(2131298362);

        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Exposes the bridge to the preview page as the JavaScript object "zznote".
        previewWebView.addJavascriptInterface(new jsbridge.MarkdownJsBridge(this), "zznote");
        // The client tracks when the page has loaded and decides which clicked links leave the
        // preview.
        previewWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Marks the template ready, then posts a push of the current editor text. The text
                // is escaped with JsEscapeUtils, and single quotes get a backslash because the
                // text sits in a single-quoted JavaScript string, so it's arrives as it\'s. An
                // empty editor sends nothing.
                pageLoaded = true;
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        Editable et = editText.getText();
                        String content = et.toString();
                        if (content.length() > 0) {
                            content = JsEscapeUtils.escape(content).replace("'", "\\'");
                            previewWebView.loadUrl("javascript:loadMarkdown('" + content + "')");
                        }
                    }
                });
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A null URL goes to the default handling.
                if (url == null) {
                    return super.shouldOverrideUrlLoading(view, url);
                }

                // Links whose lowercased URL contains .jpg, .png or .gif get the default handling.
                // Every other link is caught, offered in a three-item dialog, and answered with
                // true so the preview does not navigate. For example, a URL ending in PHOTO.PNG
                // matches .png after lowercasing.
                if (!url.toLowerCase().contains(".jpg") && !url.toLowerCase().contains(".png") && !url.toLowerCase().contains(".gif")) {
                    Uri uri = Uri.parse(url);
                    // A link without a scheme gets https before it becomes the VIEW intent.
                    if (TextUtils.isEmpty(uri.getScheme())) {
                        uri = uri.buildUpon().scheme("https").build();
                    }
                    Context context = view.getContext();
                    String webUrl = url;
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // EXTRA_APPLICATION_ID tells the browser which app sent the link, so it
                        // can reuse one window for this app's links.
                        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        // Item 0 copies the URL and shows a toast. Item 1 posts
                        // OpenWebViewUrlEvent, which onOpenWebViewUrlEvent in this class opens
                        // with BrowserUtils.openUrl. Item 2 wraps the VIEW intent in a chooser and
                        // shows a toast when no activity can handle it.
                        builder.setItems(new String[]{"复制网址", "用便签打开网址", "用浏览器打开网址"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        ClipboardUtils.copyToClipboard("网址", webUrl);
                                        ToastHelper.showShortToast("已复制");
                                        break;
                                    case 1:
                                        EventBus.getDefault().post(new OpenWebViewUrlEvent(webUrl));
                                        break;
                                    case 2:
                                        try {
                                            Intent intent2 = Intent.createChooser(intent, "选择");
                                            context.startActivity(intent2);
                                        } catch (ActivityNotFoundException ex) {
                                            ToastHelper.showShortToast("您好像未安装浏览器~");
                                            Log.w("URLSpan", "Actvity was not found for intent, " + intent.toString());
                                        }
                                        break;
                                }
                            }
                        });
                        builder.show();
                    } catch (Exception e) {
                        ToastHelper.showShortToast("此连接不支持打开");
                        Log.w("LinkResolverDef", "Actvity was not found for the link: '" + webUrl + "'");
                    }
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        // The template for the current mode is loaded; the loadMarkdown calls in this class target
        // the page it loads.
        if (isNightMode()) {
            previewWebView.loadUrl("file:////android_asset/md/md_template_night.html");
        } else {
            previewWebView.loadUrl("file:////android_asset/md/md_template_day.html");
        }

        // Recreation path: tempNoteId comes back from the bundle, and noteId is set only if a note
        // with that id was already inserted. Otherwise noteId stays 0 and the next save inserts
        // under the same id.
        if (savedInstanceState != null) {
            tempNoteId = savedInstanceState.getLong("tempNoteId");
            noteId = NoteRepository.getNote(getRealm(), tempNoteId) != null ? tempNoteId : 0;
            loadNote();
        } else {
            // A fresh page reserves the current time as the id of the note it will insert.
            tempNoteId = System.currentTimeMillis();
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action)) {
                if ("text/plain".equals(type) || "text/*".equals(type)) { /* 分享的是文本 */
                    handleSendText(intent);
                } else if (type != null && type.startsWith("*/*")) { /* 分享的是文件 */
                    ToastHelper.showShortToast(getString(2131887565));
                }
            } else if (Intent.ACTION_PROCESS_TEXT.equals(action)) {
                if ("text/plain".equals(type) || "text/*".equals(type)) { /* 来自 Text Selection Action */
                    handleProcessText(intent);
                }
            }

            // The editor gets focus after layout unless the first-visit preference is still true.
            if (!PreferenceUtils.getBoolean2("sp_key_of_is_fist_add_note_page", true)) {
                editText.post(() -> editText.requestFocus());
            }
        }

        // Posted so the first background update runs after layout, when computeEditHeight can read
        // a measured height.
        findViewById(2131297862).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
    }

    /**
     * Moves the note to the recycle bin by leaving the page: movedToRecycle and isSaved = false
     * make the saveNote call in onPause write the delete flag. With the confirm preference on,
     * which is the default, a dialog asks first; otherwise this happens at once. A new note with
     * empty text and no changed color, background or time is not written at all, because
     * isContentChanged is false for it.
     */
    private void confirmMoveToRecycle() {
        if (PreferenceUtils.getBoolean2("sp_key_of_is_recycle_confirm_hint", true)) {
            DialogUtils.dismissMessageDialog();
            DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), getString(2131886136), "确定将该便签加入回收站么？\n（回收站入口在便签夹下方）", false, new DialogUtils.TextInputListener() {
                @Override
                public void onConfirm(String textContent) {
                    movedToRecycle = true;
                    isSaved = false;
                    finishWithResult();
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            movedToRecycle = true;
            isSaved = false;
            finishWithResult();
        }
    }

    /**
     * Opens the two-field replace dialog titled for online images and passes both entered strings
     * to editText.insertImage.
     */
    final void showInsertOnlineImageDialog() {
        boolean isNightMode = isNightMode();
        DialogUtils.showReplaceDialog(MarkdownAddImmersiveActivity.this, isNightMode, "插入在线图片",
                null, null, null, null,
                0, true, new DialogUtils.ReplaceTextListener() {
                    @Override
                    public void onReplace(String findText, String replaceWithText, int index) {
                        editText.insertImage(findText, replaceWithText);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }

    /**
     * The same dialog without a title; both entered strings go to editText.insertLink.
     */
    private void showInsertLinkDialog() {
        boolean isNightMode = isNightMode();
        DialogUtils.showReplaceDialog(MarkdownAddImmersiveActivity.this, isNightMode, null,
                null, null, null, null,
                0, true, new DialogUtils.ReplaceTextListener() {
                    @Override
                    public void onReplace(String findText, String replaceWithText, int index) {
                        editText.insertLink(findText, replaceWithText);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }

    /**
     * Reached from tool code 34; calls editText.insertCenterAlign when the editor exists.
     */
    private void redoEdit() {
        if (editText != null) {
            editText.insertCenterAlign();
        }
    }

    /**
     * Highlights the quick-pick labels: todayView when the date is today, weekView when it is
     * yesterday, and monthView when it is the day before yesterday. A matching label gets the
     * theme icon color as text and that color at half alpha as background; the others get white
     * text on a black-15 background. mutate() gives each background its own drawable state, so
     * recoloring one does not change other views that share the drawable.
     */
    final void refreshDateViews(Date date) {
        // The date label shows the formatted date and time followed by the weekday in parentheses.
        if (dateTextView != null) {
            String format2 = DateTimeUtils.formatDateTime(date.getTime());
            String week = DateTimeUtils.formatWeek(date.getTime());
            dateTextView.setText(format2 + " (" + week + ")");
        }

        if (todayView != null) {
            if (DateTimeUtils.isToday(date)) {
                todayView.setTextColor(DrawableUtils.getThemeIconColor());
                GradientDrawable drawable = (GradientDrawable) todayView.getBackground().mutate();
                drawable.setColor(QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeIconColor(), 0.5f));
            } else {
                todayView.setTextColor(ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.white));
                GradientDrawable drawable = (GradientDrawable) todayView.getBackground().mutate();
                drawable.setColor(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
            }
        }

        if (weekView != null) {
            if (DateTimeUtils.isYesterday(date)) {
                weekView.setTextColor(DrawableUtils.getThemeIconColor());
                GradientDrawable drawable = (GradientDrawable) weekView.getBackground().mutate();
                drawable.setColor(QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeIconColor(), 0.5f));
            } else {
                weekView.setTextColor(ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.white));
                GradientDrawable drawable = (GradientDrawable) weekView.getBackground().mutate();
                drawable.setColor(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
            }
        }

        if (monthView != null) {
            if (DateTimeUtils.isDayBeforeYesterday(date)) {
                monthView.setTextColor(DrawableUtils.getThemeIconColor());
                GradientDrawable drawable = (GradientDrawable) monthView.getBackground().mutate();
                drawable.setColor(QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeIconColor(), 0.5f));
            } else {
                monthView.setTextColor(ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.white));
                GradientDrawable drawable = (GradientDrawable) monthView.getBackground().mutate();
                drawable.setColor(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
            }
        }
    }

    /**
     * With no note background, the image picker opens directly. Otherwise a list lets option 0
     * remove the background, which clears bgFilePath, marks bgChanged and posts EditBgChangeEvent,
     * and option 1 pick a new one. Tool code 28 sets pendingAction to 0 beforehand, so the picked
     * file returns to onActivityResult as a background to crop.
     */
    private void showBgOptions() {
        if (TextUtils.isEmpty(bgFilePath)) {
            openImagePicker();
        } else {
            String[] cbOptions = me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903047);
            showListDialog(getString(2131886508), cbOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 1:
                            openImagePicker();
                            break;

                        case 0:
                            bgFilePath = null;
                            bgChanged = true;
                            EventBus.getDefault().post(new EditBgChangeEvent());
                            break;
                    }
                }
            });
        }
    }

    /**
     * Deletes the word from LitePal first and touches the list and adapter only when at least one
     * row was deleted, so a failed delete leaves the strip unchanged.
     */
    private void deleteFastWord(int position) {
        List<NoteFastWord> data = fastWordsAdapter.getData();
        if (data != null && position >= 0 && position < data.size()) {
            NoteFastWord word = data.get(position);
            if (word.delete() > 0) {
                data.remove(position);
                fastWordsAdapter.notifyItemRemoved(position);
            }
        }
    }

    /**
     * Inserts a fast word at the caret or over the selection and places the caret at the word's
     * stored offset, counted from the start of the inserted text. For example, replacing the
     * selection 10..15 with a word whose index is 6 leaves the caret at 16.
     */
    private void insertFastWord(int position) {
        List<NoteFastWord> data = fastWordsAdapter.getData();
        if (data != null && position >= 0 && position < data.size()) {
            NoteFastWord word = data.get(position);
            int cursorIndex = word.getIndex();
            String insertContent = word.getContent();

            // 获取当前选择范围
            int selectionStart = editText.getSelectionStart();
            int selectionEnd = editText.getSelectionEnd();

            // 确保 selectionStart <= selectionEnd
            if (selectionStart > selectionEnd) {
                int temp = selectionStart;
                selectionStart = selectionEnd;
                selectionEnd = temp;
            }

            Editable text = editText.getText();
            if (text != null) {
                // 替换选中范围的内容
                if (selectionStart == selectionEnd) {
                    // 如果没有选中文本，直接插入到光标位置
                    text.insert(selectionStart, insertContent);
                } else {
                    // 如果有选中文本，替换选中的内容
                    text.replace(selectionStart, selectionEnd, insertContent);
                }

                // 设置光标位置
                try {
                    // setSelection throws when the stored offset points past the end of the text.
                    // The exception is swallowed and the inserted text stays.
                    editText.setSelection(selectionStart + cursorIndex);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Edits the word at the given position in a dialog prefilled with its title, content and caret
     * index. The confirm callback rejects empty content, uses the content as the title when the
     * title is empty, saves through LitePal and refreshes only that row. The dialog's other action
     * deletes the word through deleteFastWord.
     */
    private void editFastWordDialog(View view, int adapterPosition) {
        List<NoteFastWord> data = fastWordsAdapter.getData();
        if (data != null && adapterPosition >= 0 && adapterPosition < data.size()) {
            final NoteFastWord word = data.get(adapterPosition);
            DialogUtils.showFindDialog(this, isNightMode(), getString(2131886910), word.getTitle(), word.getContent(), word.getIndex(), true, true, new DialogUtils.FindReplaceListener() {
                @Override
                public void onReplace(String lab, String content, int index) {
                    if (TextUtils.isEmpty(content)) {
                        ToastHelper.showShortToast(getString(2131887977));
                        return;
                    }
                    if (TextUtils.isEmpty(lab)) {
                        lab = content;
                    }
                    String newLab = lab;
                    word.setTitle(newLab);
                    word.setContent(content);
                    word.setIndex(index);
                    if (word.save()) {
                        fastWordsAdapter.notifyItemChanged(adapterPosition);
                    }
                }

                @Override
                public void onFind(String lab, String content) {
                    deleteFastWord(adapterPosition);
                }

                @Override
                public void onCancel() {

                }
            }, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                }
            });
        }
    }

    /**
     * Creates a Markdown fast word from the dialog. Empty content is rejected, and an empty title
     * falls back to the content.
     */
    private void addFastWordDialog() {
        boolean isNightMode = isNightMode();
        DialogUtils.showFindReplaceDialog(this, isNightMode, getString(2131886123), getString(2131886956), null,
                null, 0, false, true, new DialogUtils.FindReplaceListener() {
                    @Override
                    public void onReplace(String lab, String content, int index) {
                        if (TextUtils.isEmpty(content)) {
                            ToastHelper.showShortToast(getString(2131887977));
                            return;
                        }
                        if (TextUtils.isEmpty(lab)) {
                            lab = content;
                        }
                        String newLab = lab;
                        NoteFastWord word = new NoteFastWord();
                        word.setCreateTime(System.currentTimeMillis());
                        word.setTitle(newLab);
                        word.setContent(content);
                        word.setMarkdown(true);
                        // The new word's sortIndex is the count of existing Markdown words plus
                        // one, so with 4 stored words it gets 5 and sorts last in
                        // refreshFastWords.
                        word.setSortIndex(LitePal.where("markdown = ?", "1").count(NoteFastWord.class) + 1);
                        word.setIndex(index);
                        if (word.save()) {
                            List<NoteFastWord> data = fastWordsAdapter.getData();
                            if (data != null) {
                                data.add(word);
                                // The new item is the last one in the list.
                                fastWordsAdapter.notifyItemInserted(data.size() - 1);
                            }
                        }
                    }

                    @Override
                    public void onFind(String lab, String content) {

                    }

                    @Override
                    public void onCancel() {

                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
    }

    /**
     * Hands the editor and the scroll container to TextSearchUtils.showSearchDialog.
     */
    private void showFindDialog() {
        TextSearchUtils.showSearchDialog(this, editText, editText, scrollContainer, null);
    }

    /**
     * Runs the tool at the clicked position by its function code rather than its position, so
     * reordering the tools keeps their meaning. Codes without a case here, such as 30, do nothing.
     * Most editor operations are wrapped so that a thrown exception becomes a toast instead of a
     * crash.
     */
    private void runToolFunction(int position) {
        List<FunctionMarkdownEntity> data = toolAdapter.getData();
        if (data != null && position >= 0 && position < data.size()) {
            FunctionMarkdownEntity entity = data.get(position);
            if (entity != null) {
                switch (entity.getFunctionCode()) {
                    case 0:
                        try {
                            editText.toggleHeading();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 1:
                        try {
                            editText.toggleOrderedList();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 2:
                        try {
                            editText.toggleUnorderedList();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 3:
                        try {
                            editText.undo();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 4:
                        try {
                            editText.redo();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 5:
                        try {
                            editText.toggleTaskTodo();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 6:
                        try {
                            editText.toggleTaskDone();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 7:
                        try {
                            showInsertLinkDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 8:
                        // Code 8 shows a two-item list whose choices
                        // ManageFilePermissionClickListener handles.
                        showListDialog(getString(2131886508), new String[]{getString(2131887270), getString(2131886707)}, new ManageFilePermissionClickListener(this));
                        break;

                    case 9:
                        try {
                            editText.toggleBold();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 10:
                        try {
                            editText.toggleItalic();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 11:
                        try {
                            editText.toggleQuote();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 12:
                        try {
                            editText.toggleInlineCode();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 13:
                        try {
                            editText.insertCodeBlock();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 14:
                        try {
                            editText.insertStrikethrough();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 15:
                        try {
                            editText.insertHorizontalRule();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 16:
                        showInsertTableDialog();
                        break;

                    case 17:
                        showColorChooseDialog();
                        break;

                    case 18:
                        try {
                            editText.deleteChar();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    // Code 19 is a manual save: saveNoteSilently(false) shows the outcome in a
                    // toast and updates the sync edit time.
                    case 19:
                        try {
                            // 保存
                            saveNoteSilently(false);
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                        }
                        break;

                    case 20:
                        try {
                            // 光标移动到首行
                            if (!editText.hasFocus()) {
                                editText.requestFocus();
                            }
                            // Focus is requested first so the caret lands in a focused editor at
                            // offset 0.
                            editText.setSelection(0);
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 21:
                        try {
                            // 光标移动到末行
                            if (!editText.hasFocus()) {
                                editText.requestFocus();
                            }
                            // Code 21 puts the caret after the last character.
                            editText.setSelection(editText.length());
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 22:
                        // 插入时间
                        EditTextHelper.insertTimeText(editText, true);
                        break;

                    case 23:
                        // 有权限时插入，否则先申请权限
                        if (inputHelper.hasAllPermissions()) {
                            requestLocationInsert();
                        } else {
                            inputHelper.requestPermissions();
                        }
                        break;

                    case 24:
                        try {
                            // 复制选中内容，未选中则复制全部
                            String selectionText = editText.getSelectionText();
                            if (selectionText != null) {
                                ClipboardUtils.copyToClipboard(getString(me.zhouzhuo810.zznote.R.string.app_name), selectionText);
                                ToastHelper.showShortToast(getString(2131887925));
                            } else {
                                String content = editText.getText().toString();
                                ClipboardUtils.copyToClipboard(getString(me.zhouzhuo810.zznote.R.string.app_name), content);
                                ToastHelper.showShortToast(getString(2131887925));
                            }
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 25:
                        try {
                            editText.addIndent();
                        } catch (Throwable ignored) {
                            ignored.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 26:
                        try {
                            editText.moveLineUp();
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 27:
                        try {
                            editText.moveLineDown();
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    // Code 28 sets pendingAction to 0, so the image picked through showBgOptions
                    // is cropped as the note background.
                    case 28:
                        pendingAction = 0;
                        showBgOptions();
                        break;

                    case 29:
                        showFindDialog();
                        break;

                    case 31:
                        try {
                            showInsertVideoDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 32:
                        try {
                            showInsertAudioDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    // Codes 33, 34, 35 and 37 go through undoEdit, redoEdit, pasteText and
                    // runEditorAction. These call insertRedText, insertCenterAlign,
                    // insertMathBlock and removeIndent on the editor.
                    case 33:
                        try {
                            undoEdit();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 34:
                        try {
                            redoEdit();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 35:
                        try {
                            pasteText();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 36:
                        try {
                            // 选择文件夹
                            showNoteDirPicker();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 37:
                        try {
                            runEditorAction();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    case 38:
                        try {
                            // 字号
                            showFontSizeDialog();
                        } catch (Exception ignored) {
                            ignored.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887618));
                        }
                        break;

                    // Codes 39 and 40 also report an analytics event after the editor action, and
                    // their failure toast uses a different string resource from the other cases.
                    case 39:
                        try {
                            editText.pasteFromClipboard();
                            analytics.DialogUtils2.onEvent(this, "粘贴");
                        } catch (Exception ignored) {
                            ToastHelper.showShortToast(getString(2131887619));
                        }
                        break;

                    case 40:
                        try {
                            editText.selectCurrentLine(false);
                            analytics.DialogUtils2.onEvent(this, "选中段落2");
                        } catch (Throwable ignored) {
                            ignored.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887619));
                        }
                        break;

                }
            }
        }
    }

    /**
     * A long press has its own action only for codes 17, 22 and 40. Code 17 opens
     * SettingColorCodeActivity, code 22 opens the time insert dialog, and code 40 passes true to
     * selectCurrentLine where a tap passes false. Other codes do nothing.
     */
    private void runToolLongFunction(int position) {
        List<FunctionMarkdownEntity> data = toolAdapter.getData();
        if (data != null && position >= 0 && position < data.size()) {
            FunctionMarkdownEntity entity = data.get(position);
            if (entity != null) {
                switch (entity.getFunctionCode()) {
                    case 17:
                        startActivity(new Intent(this, SettingColorCodeActivity.class));
                        break;

                    case 22:
                        EditTextHelper.showInsertDialog(this, editText, true);
                        break;

                    case 40:
                        try {
                            editText.selectCurrentLine(true);
                            analytics.DialogUtils2.onEvent(this, "选中段落2");
                        } catch (Throwable ignored) {
                            ignored.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887619));
                        }
                        break;

                }
            }
        }
    }

    /**
     * The selection is read when the tool is tapped and handed to InsertAudioClickListener with
     * the two choices, so the later insert uses that range.
     */
    private void showInsertAudioDialog() {
        final int start = editText.getSelectionStart();
        final int end = editText.getSelectionEnd();
        showListDialog("插入音频", new String[]{"本地音频", "在线音频"}, new InsertAudioClickListener(this, start, end));
    }

    private void undoEdit() {
        if (editText != null) {
            editText.insertRedText();
        }
    }

    private void pasteText() {
        if (editText != null) {
            editText.insertMathBlock();
        }
    }

    /**
     * pendingAction is set to 20 inside the permission callback, just before the chooser opens, so
     * onActivityResult imports the picked file as audio and inserts it.
     */
    final void requestAudioPick() {
        requestManageFilePermission(() -> {
            pendingAction = 20;
            openAudioChooser();
        });
    }

    /**
     * Same as requestAudioPick with 21, so the picked file is imported as video and inserted with
     * a thumbnail.
     */
    final void requestVideoPick() {
        requestManageFilePermission(() -> {
            pendingAction = 21;
            openVideoChooser();
        });
    }

    /**
     * Uses the same selection capture, with InsertLinkClickListener handling the local and online
     * choices.
     */
    private void showInsertVideoDialog() {
        final int start = editText.getSelectionStart();
        final int end = editText.getSelectionEnd();
        showListDialog("插入视频", new String[]{"本地视频", "在线视频"}, new InsertLinkClickListener(this, start, end));
    }

    /**
     * Hides the keyboard and then lets the user choose a folder. The choice only updates dirId and
     * clears isSaved; saveNote moves the note when dirId differs from the stored one.
     */
    private void showNoteDirPicker() {
        try {
            KeyboardUtils2.hideSoftInputForView(editText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NoteDirUtils.showChooseDirDialog(MarkdownAddImmersiveActivity.this, new NoteDirUtils.OnChooseDirListener() {
            @Override
            public void onDirSelected(long selectedDirId, String selectedDirName, String pwd) {
                dirId = selectedDirId;
                isSaved = false;
            }
        });
    }

    private void runEditorAction() {
        editText.removeIndent();
    }

    /**
     * Font-size dialog for the selected text. A seek bar from 0 to 100 maps linearly onto sizes 8
     * to 50: the starting size 18 gives (18 - 8) * 100 / 42 = 23, and progress 50 gives 42 * 50 /
     * 100 = 21, plus 8 = 29. The sample line follows the bar while the user drags, and OK applies
     * the size to the selection captured when the dialog opened.
     */
    private void showFontSizeDialog() {
        // Returns at once while a view dialog is already showing, so a second tap does not stack
        // dialogs.
        if (!DialogUtils.isViewDialogShowing()) {
            final int start = editText.getSelectionStart();
            final int end = editText.getSelectionEnd();
            final int localFontText = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size_markdown", 18);

            View contentView = LayoutInflater.from(this).inflate(2131493267, null);
            me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(contentView);
            boolean isNight = isNightMode();
            contentView.findViewById(2131297594).setBackgroundResource(isNight ? 2131230885 : 2131230884);

            ((TextView) contentView.findViewById(me.zhouzhuo810.zznote.R.id.tv_title)).setText(getString(2131886997));
            final TextView verText = contentView.findViewById(2131298195);
            UiUtils.setTextSizeDp(localFontText, verText);
            String preText = String.format(getString(2131886998), localFontText);
            verText.setText(preText);
            AppCompatSeekBar sb = contentView.findViewById(2131297938);
            setSeekBarIconColor(sb);
            // 字号范围 8~50
            int totalSize = 50 - 8;
            int step = (int) ((localFontText - 8) * 100f / totalSize);
            sb.setProgress(step);
            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        int totalSize = 50 - 8;
                        int async = (int) (totalSize * progress * 1f / 100) + 8;
                        UiUtils.setTextSizeDp(async, verText);
                        String preText = String.format(getString(2131886998), async);
                        verText.setText(preText);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            TextView btnOk = contentView.findViewById(2131298251);
            TextView cancelTv = contentView.findViewById(2131298161);
            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.dismissViewDialog();
                }
            });
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.dismissViewDialog();
                    int totalSize = 50 - 8;
                    int async = (int) (totalSize * sb.getProgress() * 1f / 100) + 8;
                    try {
                        editText.insertFontSize(start, end, async);
                        isSaved = false;
                    } catch (Throwable ignored) {
                        ignored.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887619));
                    }
                }
            });
            // The dialog appears only while the activity is visible.
            if (isActVisible()) {
                DialogUtils.showViewDialog(this, contentView, true, null);
            }
        }

    }

    /**
     * Scrolls the preview one visible height further down. For scrollY 400 and a visible height of
     * 900, the target is 1300. onKeyDown calls this for volume down.
     */
    private void scrollPreviewUp() {
        int scrollY = previewWebView.getScrollY();
        Rect localRect = new Rect();
        previewWebView.getLocalVisibleRect(localRect);
        int height = localRect.height();
        int y = scrollY + height;
        if (y < 0) y = 0;
        int finalY = y;
        previewWebView.post(() -> previewWebView.scrollTo(0, finalY));
    }

    /**
     * Scrolls one visible height back up, clamped at 0. scrollY 400 with height 900 gives -500 and
     * therefore 0. onKeyDown calls this for volume up.
     */
    private void scrollPreviewDown() {
        int scrollY = previewWebView.getScrollY();
        Rect localRect = new Rect();
        previewWebView.getLocalVisibleRect(localRect);
        int height = localRect.height();
        int y = scrollY - height;
        if (y < 0) y = 0;
        int finalY = y;
        previewWebView.post(() -> previewWebView.scrollTo(0, finalY));
    }

    /**
     * Handles each editor change in two ways. The count runs countableText on a background
     * scheduler from AsyncUtils and writes the length into wordCountView, and AutoDispose drops
     * the result once the activity reaches ON_DESTROY. The preview gets the escaped text in a
     * javascript:loadMarkdown call, which runs at once when the page has loaded and is posted to
     * the WebView otherwise.
     */
    private void loadPreviewMarkdown(final String content) {
        Observable.just(content).map(new Function<String, String>() {
                    @Override
                    public String apply(String s) {
                        return countableText(s);
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(MarkdownAddImmersiveActivity.this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        if (wordCountView != null) {
                            wordCountView.setText("(" + s.length() + getString(2131886461) + ")");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });

        // Single quotes get a backslash because the call wraps the text in a single-quoted
        // JavaScript literal.
        String md1 = JsEscapeUtils.escape(content);
        md1 = md1.replace("'", "\\'");
        String finalMd1 = md1;
        if (pageLoaded) {
            previewWebView.loadUrl("javascript:loadMarkdown('" + finalMd1 + "')");
        } else {
            previewWebView.post(new Runnable() {
                @Override
                public void run() {
                    previewWebView.loadUrl("javascript:loadMarkdown('" + finalMd1 + "')");
                }
            });
        }
    }

    /**
     * Inserts a table at the caret position read when the tool was tapped. Empty row or column
     * fields stop with a toast. Text that is not a number keeps the default of 2, so rows abc and
     * columns 3 insert a 2 by 3 table.
     */
    private void showInsertTableDialog() {
        final int start = editText.getSelectionStart();
        DialogUtils.showNumberInputDialog(this, getString(2131887178), getString(2131887856), getString(2131886591), true, new DialogUtils.NumberInputListener() {
            @Override
            public void onConfirm(String rTxt, String cTxt) {
                if (TextUtils.isEmpty(rTxt)) {
                    ToastHelper.showShortToast(getString(2131887857));
                    return;
                }
                if (TextUtils.isEmpty(cTxt)) {
                    ToastHelper.showShortToast(getString(2131886592));
                    return;
                }
                int row = 2;
                int col = 2;
                try {
                    row = Integer.valueOf(rTxt);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    col = Integer.valueOf(cTxt);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                try {
                    editText.insertTable(row, col, start);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
            }

            @Override
            public void onCancel() {

            }
        }, null);
    }

    /**
     * Custom color picker. The chosen color becomes the text color, and the background is white
     * moved 10 percent toward it, then tinted for the mode and any background image by
     * applyNightTint. customColorChanged records whether the color actually changed, and the open
     * color list marks the new choice.
     */
    private void pickCustomSignColor(int defColor, ChooseColorMarkdownRvAdapter adapter) {
        hideKeyboard();
        ColorPickerUtils.showColorPickerSimple(this,
                null,
                "sp_key_of_note_sign_color", ResourceUtils.getResourceInt(2131100906),
                new ColorPickerUtils.OnColorResultListener() {
                    @Override
                    public void onResult(int color) {
                        customColorChanged = customColor != color;
                        customColor = color;
                        int bgColor = QMUIColorHelper.computeColor(Color.WHITE, color, 0.1f);
                        bgColor = applyNightTint(bgColor);
                        findViewById(2131298008).setBackgroundColor(bgColor);
                        previewWebView.setBackgroundColor(bgColor);
                        editText.setTextColor(color);
                        if (adapter != null) {
                            adapter.setSelectedColor(color);
                        }
                    }
                });
    }

    /**
     * Colors the scroll container, the preview and the editor text according to colorCode. Codes 1
     * to 4 read a background and a text color from their preferences, with resource defaults, and
     * tint the background through applyNightTint. Code 5 reloads customColor from the sign color
     * preference and opens the picker only when isEdit is true. Any other code leaves the colors
     * untouched.
     */
    private void applyColorCode(boolean isEdit, ChooseColorMarkdownRvAdapter adapter) {
        switch (colorCode) {
            case 1:
                int bgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_bg",
                        ResourceUtils.getResourceInt(2131099881));
                bgColor = applyNightTint(bgColor);
                findViewById(2131298008).setBackgroundColor(bgColor);
                previewWebView.setBackgroundColor(bgColor);
                int color = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow",
                        ResourceUtils.getResourceInt(2131100908));
                editText.setTextColor(color);
                break;

            case 2:
                bgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_bg",
                        ResourceUtils.getResourceInt(2131099763));
                bgColor = applyNightTint(bgColor);
                findViewById(2131298008).setBackgroundColor(bgColor);
                previewWebView.setBackgroundColor(bgColor);
                color = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue",
                        ResourceUtils.getResourceInt(2131100903));
                editText.setTextColor(color);
                break;

            case 3:
                bgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_bg",
                        ResourceUtils.getResourceInt(2131099800));
                bgColor = applyNightTint(bgColor);
                findViewById(2131298008).setBackgroundColor(bgColor);
                previewWebView.setBackgroundColor(bgColor);
                color = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green",
                        ResourceUtils.getResourceInt(2131100904));
                editText.setTextColor(color);
                break;

            case 4:
                bgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_bg",
                        ResourceUtils.getResourceInt(2131099826));
                bgColor = applyNightTint(bgColor);
                findViewById(2131298008).setBackgroundColor(bgColor);
                previewWebView.setBackgroundColor(bgColor);
                color = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red",
                        ResourceUtils.getResourceInt(2131100905));
                editText.setTextColor(color);
                break;

            case 5:
                int defColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", ResourceUtils.getResourceInt(2131100906));
                customColor = defColor;
                int bgColor2 = QMUIColorHelper.computeColor(Color.WHITE, defColor, 0.1f);
                bgColor2 = applyNightTint(bgColor2);
                previewWebView.setBackgroundColor(bgColor2);
                findViewById(2131298008).setBackgroundColor(bgColor2);
                editText.setTextColor(defColor);
                if (isEdit) {
                    pickCustomSignColor(defColor, adapter);
                }
                break;

            // Code 0 decides night from the auto and manual night preferences directly. With auto
            // on, which is the default, it follows DateTimeUtils.isNightTime; otherwise it uses
            // the manual flag.
            case 0:
                boolean isNight = false;
                if (PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_auto", true)) {
                    isNight = DateTimeUtils.isNightTime();
                } else {
                    isNight = PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_hand", false);
                }

                if (isNight) {
                    int defColorNight = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night_markdown", ResourceUtils.getResourceInt(2131100907));
                    int defBgColor = computeBgColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color_markdown",
                            ResourceUtils.getResourceInt(2131099832)), true);
                    findViewById(2131298008).setBackgroundColor(defBgColor);
                    previewWebView.setBackgroundColor(defBgColor);
                    editText.setTextColor(defColorNight);
                } else {
                    int defColorN = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_markdown", ResourceUtils.getResourceInt(2131100906));
                    int defBgColor = computeBgColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color_markdown",
                            ResourceUtils.getResourceInt(2131099832)), false);
                    findViewById(2131298008).setBackgroundColor(defBgColor);
                    previewWebView.setBackgroundColor(defBgColor);
                    editText.setTextColor(defColorN);
                }

                break;
        }
    }

    /**
     * Runs computeBgColor with the current night mode.
     */
    private int applyNightTint(int color) {
        return computeBgColor(color, isNightMode());
    }

    /**
     * Tells whether the editor can scroll its own text; the range is the layout height minus the
     * inner height. A 2000 px layout in a 1200 px view with 16 px top and bottom padding gives
     * 832, and scrollY 0 is below 831, so the result is true. Short text gives a negative range
     * that scrollY 0 is not below, so the result is false, and a range of exactly 0 returns false
     * at once.
     */
    private boolean isTextScrollable(EditText editText) {
        int scrollY = editText.getScrollY();
        int scrollRange = editText.getLayout().getHeight() - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom());

        if (scrollRange == 0) return false;
        return scrollY > 0 || scrollY < scrollRange - 1;
    }

    /**
     * Background color for the editor and the preview. With a background image, the RGB of a night
     * resource color (in night mode) or of colorId (in day mode) is combined with the alpha
     * preference, default 153. An opaque 0xFFFFEECC thus becomes 0x99FFEECC and the image shows
     * through. Without an image, night mode returns another resource color and day mode returns
     * colorId unchanged.
     */
    private int computeBgColor(int colorId, boolean isNight) {
        if (hasEditBg()) {
            int tempAlpha = PreferenceUtils.getIntOrDefault("sp_key_of_note_edit_bg_alpha", 153);
            int alpha = tempAlpha;
            if (isNight) {
                int nightColor = ResourceUtils.getResourceInt(2131099772);
                int r = Color.red(nightColor);
                int g = Color.green(nightColor);
                int b = Color.blue(nightColor);
                return android.graphics.Color.argb(alpha, r, g, b);
            } else {
                int r = Color.red(colorId);
                int g = Color.green(colorId);
                int b = Color.blue(colorId);
                return android.graphics.Color.argb(alpha, r, g, b);
            }
        } else {
            return isNight ? ResourceUtils.getResourceInt(2131099771) : colorId;
        }
    }

    /**
     * Switches read mode on or off. Entering hides the tool and edit views, shows the WebView and
     * makes the scroll container INVISIBLE so it keeps its layout space. It also disables the
     * editor, hides the keyboard, and shows the background image unless the hide preference is
     * set. Leaving shows the editor again plus one of two tool bar views, chosen by the tool bar
     * position preference. Either way, an EditBgChangeEvent is posted to redraw the background.
     */
    private void toggleReadMode() {
        previewMode = !previewMode;

        // 开启预览模式
        if (previewMode) {
            if (PreferenceUtils.getBoolean2("sp_key_of_is_hide_bg_pic_markdown", false)) {
                findViewById(2131296756).setVisibility(View.INVISIBLE);
            } else {
                findViewById(2131296756).setVisibility(View.VISIBLE);
            }
            findViewById(2131297564).setVisibility(View.GONE);
            findViewById(2131297605).setVisibility(View.GONE);
            findViewById(2131297606).setVisibility(View.GONE);
            findViewById(2131297511).setVisibility(View.GONE);
            previewWebView.setVisibility(View.VISIBLE);
            findViewById(2131298008).setVisibility(View.INVISIBLE);
            ImageView ivReadMode = findViewById(2131296800);
            ivReadMode.setImageResource(2131231552);
            editText.setEnabled(false);

            try {
                KeyboardUtils2.hideSoftInput(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ToastHelper.showShortToast(getString(2131887703));
        } else {
            findViewById(2131296756).setVisibility(View.VISIBLE);
            previewWebView.setVisibility(View.GONE);
            if (PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_position_markdown", 0) == 0) {
                findViewById(2131297605).setVisibility(View.VISIBLE);
                findViewById(2131297606).setVisibility(View.GONE);
            } else {
                findViewById(2131297606).setVisibility(View.VISIBLE);
                findViewById(2131297605).setVisibility(View.GONE);
            }
            findViewById(2131298008).setVisibility(View.VISIBLE);
            ImageView ivReadMode = findViewById(2131296800);
            ivReadMode.setImageResource(2131231825);
            editText.setEnabled(true);

            ToastHelper.showShortToast(getString(2131886904));
        }
        findViewById(2131297862).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
    }

    /**
     * Maps an empty string to null before it goes to PinyinUtils2.getFirstLetter.
     */
    private String nullIfEmpty(String content) {
        return TextUtils.isEmpty(content) ? null : content;
    }

    /**
     * WebView.enableSlowWholeDocumentDraw lets WebViews draw their whole document, not only the
     * visible part. It takes effect only when called before any WebView is created, and
     * getLayoutId calls it before returning the layout.
     */
    private void enableSlowWebDraw() {
        WebView.enableSlowWholeDocumentDraw();
    }

    /**
     * Loads Markdown fast words ordered by sortIndex, newest first among equal indexes, and
     * replaces the strip's data; onResume calls this each time.
     */
    private void refreshFastWords() {
        List<NoteFastWord> noteFastWords = LitePal.where("markdown = ?", "1").order("sortIndex, createTime desc").find(NoteFastWord.class);
        if (fastWordsAdapter != null) {
            fastWordsAdapter.updateAll(noteFastWords);
        }
    }

    /**
     * Builds the date picker once, ranging from 100 years back, moved to the 1st of that month, to
     * one year ahead. A confirmed choice sets pickedTimeMillis, marks the create time and the note
     * as changed, and updates timeView; turning the wheels only refreshes the date labels. Each
     * call then sets the wheels to the picked time, or to now when none was picked, and hides the
     * keyboard.
     */
    private void showDatePicker() {
        if (timePicker == null) {
            Calendar selectedDate = Calendar.getInstance();
            Calendar startDate = Calendar.getInstance();//起始时间
            Calendar endDate = Calendar.getInstance();//结束时间

            endDate.add(Calendar.YEAR, 1);//增加一年后时间

            startDate.add(Calendar.YEAR, -100);
            startDate.set(Calendar.DAY_OF_MONTH, 1);

            timePicker = new pickerbuilder.TimePickerBuilder(this, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    pickedTimeMillis = date.getTime();
                    isCreateTimeChanged = true;
                    isSaved = false;
                    TextView mTvTime = findViewById(2131298293);
                    mTvTime.setText(DateTimeUtils.formatWeek(pickedTimeMillis) + " " + DateTimeUtils.formatAmPmTime(date));
                }
            }).setTimeSelectChangeListener(new pickerlistener.OnTimeSelectChangeListener() {
                @Override
                public void onTimeSelectChanged(Date date) {
                    refreshDateViews(date);
                }
            })
                    .setLayoutRes(2131493252, new DateOptionsInitializer(this))
                    .setType(new boolean[]{true, true, true, true, true, false})
                    .setContentTextSize(18)
                    .setTitleSize(20)
                    .setTitleText("Title")
                    .setOutSideCancelable(true)
                    .isCyclic(true)
                    .setTitleColor(Color.BLACK)
                    .setDividerColor(DrawableUtils.getThemeIconColor())
                    .setTextColorCenter(DrawableUtils.getThemeIconColor())
                    .setTextColorOut(ResourceUtils.getResourceInt(isNightMode() ? 2131099837 : 2131100906))
                    .setSubmitColor(Color.BLUE)
                    .setCancelColor(Color.BLUE)
                    .setTitleBgColor(0xff666666)
                    .setBgColor(0)
                    .setDate(selectedDate)
                    .setRangDate(startDate, endDate)
                    .setLabel(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131888588),
                            me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887379),
                            me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131886725), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887111),
                            me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887377), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887910))
                    .isCenterLabel(false)
                    .isDialog(false)
                    .setItemVisibleCount(5)
                    .build();
        }

        Calendar startDate = Calendar.getInstance();
        startDate.setTimeInMillis(pickedTimeMillis == 0 ? System.currentTimeMillis() : pickedTimeMillis);
        timePicker.setDate(startDate);
        timePicker.show();

        if (dateTextView != null) {
            String format2 = DateTimeUtils.formatDateTimeOfDate(startDate.getTime());
            String week = DateTimeUtils.formatWeek(startDate.getTime());
            dateTextView.setText(format2 + " (" + week + ")");
        }

        refreshDateViews(startDate.getTime());

        try {
            KeyboardUtils2.hideOrToggleSoftInput(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the padding preference, default 16 dp, to pixels and applies it on all four sides.
     */
    private void applyEditPadding() {
        int padding = UiUtils.dpToPxInt(PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16));
        editText.setPadding(padding, padding, padding, padding);
    }

    /**
     * Creates the picker on first use and asks for an image file; the file comes back through
     * onActivityResult.
     */
    private void openImageChooser() {
        if (mediaPicker == null) {
            mediaPicker = new FilePickerHelper(this);
        }

        mediaPicker.pickFile("image/*", getString(2131886511), false, true);
    }

    /**
     * Shows or hides both settings buttons from one preference and reloads the tool list, so
     * changes made in the tool settings screens appear when the user returns.
     */
    private void refreshToolVisibility() {
        ImageView mIvToolSetting = findViewById(2131296773);
        ImageView mIvToolSettingLeft = findViewById(2131296774);
        mIvToolSetting.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_show_tool_setting_btn", true) ? View.VISIBLE : View.GONE);
        mIvToolSettingLeft.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_show_tool_setting_btn", true) ? View.VISIBLE : View.GONE);
        if (toolAdapter != null) {
            toolAdapter.updateAll(FunctionMarkdownUtils.loadFunctionList(false));
        }
    }

    private void openAudioChooser() {
        if (mediaPicker == null) {
            mediaPicker = new FilePickerHelper(this);
        }
        mediaPicker.pickFile("audio/*", getString(2131886475), false, true);
        ToastHelper.showShortToast(getString(2131886504));
    }

    /**
     * Lays out the time and count row horizontally and centered when the preference is 0, and
     * vertically from the start otherwise. The orientation is reset only when it differs from the
     * current one.
     */
    private void updateToolOrientation() {
        if (PreferenceUtils.getIntOrDefault("sp_key_of_time_qty_orientation", 1) == 0) {
            LinearLayout llRoot = findViewById(2131297600);
            if (llRoot.getOrientation() != LinearLayout.HORIZONTAL) {
                llRoot.setOrientation(LinearLayout.HORIZONTAL);
                llRoot.setGravity(Gravity.CENTER_VERTICAL);
            }
        } else {
            LinearLayout llRoot = findViewById(2131297600);
            if (llRoot.getOrientation() != LinearLayout.VERTICAL) {
                llRoot.setOrientation(LinearLayout.VERTICAL);
                llRoot.setGravity(Gravity.START);
            }
        }
    }

    private void openVideoChooser() {
        if (mediaPicker == null) {
            mediaPicker = new FilePickerHelper(this);
        }
        mediaPicker.pickFile("video/*", getString(2131886528), false, true);
        ToastHelper.showShortToast("建议使用系统自带的文件管理来选择视频哦～");
    }

    /**
     * Refreshes the strip, then gives each word sortIndex i + 1 in list order and saves it, so the
     * first item gets 1; refreshFastWords sorts by this value.
     */
    private void saveFastWordOrder() {
        fastWordsAdapter.notifyDataSetChanged();
        List<NoteFastWord> data = fastWordsAdapter.getData();
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                NoteFastWord keysBean = data.get(i);
                keysBean.setSortIndex(i + 1);
                keysBean.save();
            }
        }
    }

    /**
     * Ends with RESULT_OK and the same exit animation as the back button; saving happens in
     * onPause.
     */
    private void finishWithResult() {
        setResult(RESULT_OK, new Intent());
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    /**
     * Saves when the page is left, and does nothing when isSaved is true. A new note (noteId 0) is
     * inserted only if isContentChanged reports text or a flag. An existing note is updated only
     * if its text, color, background, create time, recycle state or folder differ. Title, first
     * image and preview are derived from the text, and each falls back when its helper throws.
     */
    private void saveNote() {
        if (!isSaved) {
            if (noteId == 0) {  //新便签
                String content = editText.getText().toString();
                int lastSelection = editText.getSelectionStart();
                if (!isContentChanged(content, null)) {
                    return;
                }
                Note note = new Note();
                // The assignment inside setId also fills noteId, so later saves from this page
                // take the update branch.
                note.setId(noteId = tempNoteId);
                // A folder id of 0 is stored as 123, the default folder.
                note.setDirId(dirId != 0 ? dirId : 123);
                note.setLastSelection(lastSelection);
                note.setContent(content);
                try {
                    // The title comes from trimContent, or from the full text if that throws. The
                    // preview is the title stripped of Markdown, or the title itself.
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
                // The default folder 123 gets no password. Any other folder passes on its own
                // password, or the stored selected-folder password when the folder is not found.
                if (dirId == 123) {
                    //不设置密码
                    note.setPassword(null);
                } else {
                    NoteDir dir = NoteRepository.findDirById(getRealm(), dirId);
                    if (dir != null) {
                        note.setPassword(dir.getPassword());
                    } else {
                        String pwd = PreferenceUtils.getString2("sp_key_of_selected_dir_pwd");
                        note.setPassword(pwd);
                    }
                }
                note.setDate(DateTimeUtils.getCurrentDate());
                note.setTime(DateTimeUtils.getCurrentAmPmTime());
                // Both timestamps use the picked time when one exists, and the current time
                // otherwise.
                note.setTimeMills(pickedTimeMillis == 0 ? System.currentTimeMillis() : pickedTimeMillis);
                note.setCustomColor(customColor);
                note.setBgFilePath(bgFilePath);
                note.setMarkdown(true);
                note.setColorCode(colorCode);
                note.setCreateTimeMills(pickedTimeMillis == 0 ? System.currentTimeMillis() : pickedTimeMillis);
                try {
                    note.setFirstLetter(PinyinUtils2.getFirstLetter(nullIfEmpty(content)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                note.setDelete(movedToRecycle);
                try {
                    // On success the note counts as saved and the create-time change is cleared.
                    // On any failure noteId goes back to 0 so the next save retries the insert,
                    // and an IllegalArgumentException gets its own toast.
                    NoteRepository.insertNote(getRealm(), note);
                    isSaved = true;
                    if (fromIntent) {
                        EventBus.getDefault().post(new UpdateNoteListEvent());
                    }
                    isCreateTimeChanged = false;
                    if (PreferenceUtils.getBoolean2("sp_key_of_is_save_ok_hint", false)) {
                        ToastHelper.showShortToast(getString(2131887863));
                    }
                    // After an insert, the sync edit time is updated and all folder widgets are
                    // refreshed; the update branch below does not refresh widgets.
                    VipSyncUtils.updateLastEditTime();
                    NoteWidgetHelper.updateAllDirWidgets();
                    setResult(RESULT_OK, new Intent());
                } catch (Throwable throwable) {
                    noteId = 0;
                    isSaved = false;
                    throwable.printStackTrace();
                    if (throwable.toString().contains("IllegalArgumentException")) {
                        ToastHelper.showShortToast(getString(2131886918));
                    }
                }
            } else {
                Note note = NoteRepository.getNote(getRealm(), noteId);
                if (note != null) {
                    String content = editText.getText().toString();
                    int lastSelection = editText.getSelectionStart();
                    // A folder change counts only when dirId is non-zero. Since && binds tighter
                    // than ||, the last test reads dirId != 0 && dirId != note.getDirId().
                    if (!content.equals(note.getContent()) || customColorChanged || bgChanged || isCreateTimeChanged || movedToRecycle
                            || dirId != 0 && dirId != note.getDirId()) {
                        Realm realm = null;
                        try {
                            realm = getRealm();
                            // Any transaction left open is cancelled first, because beginning a
                            // Realm transaction while one is open throws.
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            // Realm objects may be changed only inside a transaction, so every
                            // field below is set between beginTransaction and commitTransaction.
                            realm.beginTransaction();
                            note.setLastSelection(lastSelection);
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
                            note.setDate(DateTimeUtils.getCurrentDate());
                            note.setTime(DateTimeUtils.getCurrentAmPmTime());
                            note.setTimeMills(pickedTimeMillis == 0 ? System.currentTimeMillis() : pickedTimeMillis);
                            note.setMarkdown(true);
                            if (dirId != 0) {
                                note.setDirId(dirId);
                            }
                            note.setCustomColor(customColor);
                            note.setBgFilePath(bgFilePath);
                            note.setColorCode(colorCode);
                            // createTimeMills is rewritten only after the user confirmed a date.
                            if (isCreateTimeChanged) {
                                note.setCreateTimeMills(pickedTimeMillis == 0 ? System.currentTimeMillis() : pickedTimeMillis);
                            }
                            try {
                                note.setFirstLetter(PinyinUtils2.getFirstLetter(nullIfEmpty(content)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // 已被标记删除的便签保持删除状态
                            boolean preDelete = note.isDelete();
                            if (!preDelete) {
                                // 之前没删除，则以这次的删除状态为准
                                note.setDelete(movedToRecycle);
                            }
                            realm.commitTransaction();
                            isSaved = true;
                            if (fromIntent) {
                                EventBus.getDefault().post(new UpdateNoteListEvent());
                            }
                            isCreateTimeChanged = false;
                            if (PreferenceUtils.getBoolean2("sp_key_of_is_save_ok_hint", false)) {
                                ToastHelper.showShortToast(getString(2131887863));
                            }
                            VipSyncUtils.updateLastEditTime();
                            setResult(RESULT_OK, new Intent());
                        } catch (Exception e) {
                            e.printStackTrace();
                            isSaved = false;
                            if (e.toString().contains("IllegalArgumentException")) {
                                ToastHelper.showShortToast(getString(2131886918));
                            }
                        } finally {
                            // The finally block closes the Realm instance returned by getRealm,
                            // whether or not the update succeeded.
                            if (realm != null && !realm.isClosed()) {
                                realm.close();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Text used for the character count: the trimmed content with spaces, tabs, NUL characters,
     * ideographic spaces (U+3000) and newlines removed. For example, a and b separated by a space
     * and a newline count as 2.
     */
    private String countableText(String content) {
        return NoteRepository.trimContent(content, true)
                .replace(" ", "")
                .replace("\t", "")
                .replace("\0", "")
                .replace("\u3000", "")
                .replace("\n", "");
    }

    /**
     * Save used by the auto-save timer (isAuto true) and by the save tool (false). Only a manual
     * save shows a success toast and updates the sync edit time; an automatic save stays silent
     * except for failure toasts. isSaved is not changed here, so onPause still runs saveNote,
     * which finds the stored note and writes only if something differs.
     */
    private void saveNoteSilently(boolean isAuto) {
        if (noteId == 0L) {
            // 新建
            String content = editText.getText().toString();
            // Unlike saveNote, a new note is inserted only for non-empty text; a changed color,
            // background or time alone does not create it.
            if (content.length() > 0) {
                Note note = new Note();
                note.setId(noteId = tempNoteId);
                note.setDirId(dirId != 0 ? dirId : 123);
                // 不写入 lastSelection
                note.setContent(content);

                // 生成标题
                try {
                    note.setTitle(NoteRepository.trimContent(content, true));
                } catch (Exception e) {
                    e.printStackTrace();
                    note.setTitle(content);
                }

                // 提取第一个图片链接
                try {
                    note.setFirstImgPath(AttachmentUtils.extractFirstMarkdownImage(content));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // 生成预览内容
                try {
                    note.setPreviewContent(MarkdownUtils.stripMarkdown(note.getTitle()));
                } catch (Exception e) {
                    e.printStackTrace();
                    note.setPreviewContent(note.getTitle());
                }

                if (dirId == 123) {
                    // 默认文件夹不设置密码
                    note.setPassword(null);
                } else {
                    NoteDir dir = NoteRepository.findDirById(getRealm(), dirId);
                    if (dir != null) {
                        note.setPassword(dir.getPassword());
                    } else {
                        String pwd = PreferenceUtils.getString2("sp_key_of_selected_dir_pwd");
                        note.setPassword(pwd);
                    }
                }

                note.setDate(DateTimeUtils.getCurrentDate());
                note.setTime(DateTimeUtils.getCurrentAmPmTime());
                note.setTimeMills(pickedTimeMillis == 0 ? System.currentTimeMillis() : pickedTimeMillis);
                note.setCustomColor(customColor);
                note.setMarkdown(true);
                note.setBgFilePath(bgFilePath);
                note.setColorCode(colorCode);
                note.setCreateTimeMills(pickedTimeMillis == 0 ? System.currentTimeMillis() : pickedTimeMillis);

                try {
                    note.setFirstLetter(PinyinUtils2.getFirstLetter(nullIfEmpty(content)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                note.setDelete(movedToRecycle);
                try {
                    // A failed insert resets noteId to 0 so the next save inserts again. The error
                    // message is appended to the failure toast unless it is an
                    // IllegalArgumentException.
                    NoteRepository.insertNote(getRealm(), note);

                    if (!isAuto) {
                        ToastHelper.showShortToast(getString(2131887863));
                        VipSyncUtils.updateLastEditTime();
                    }
                } catch (Throwable throwable) {
                    noteId = 0;
                    throwable.printStackTrace();
                    if (throwable.toString().contains("IllegalArgumentException")) {
                        ToastHelper.showShortToast(getString(2131886918));
                    } else {
                        ToastHelper.showShortToast(getString(2131887861) + throwable.getMessage());
                    }
                }
            }
        } else {
            Note note = NoteRepository.getNote(getRealm(), noteId);
            if (note != null) {
                String content = editText.getText().toString();
                // An unchanged note returns early, with a toast only for a manual save.
                if (!isContentChanged(content, note)) {
                    if (!isAuto) {
                        ToastHelper.showShortToast(getString(2131886642));
                    }
                    return;
                }

                try {
                    Realm realm = getRealm();
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.beginTransaction();

                    // This update writes content, derived fields, timestamps, colors and
                    // background, but leaves dirId, lastSelection and the markdown flag as stored.
                    note.setContent(content);

                    // 生成标题
                    try {
                        note.setTitle(NoteRepository.trimContent(content, true));
                    } catch (Exception e) {
                        e.printStackTrace();
                        note.setTitle(content);
                    }

                    // 提取第一个图片链接
                    try {
                        note.setFirstImgPath(AttachmentUtils.extractFirstMarkdownImage(content));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 生成预览内容
                    try {
                        note.setPreviewContent(MarkdownUtils.stripMarkdown(note.getTitle()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        note.setPreviewContent(note.getTitle());
                    }

                    note.setDate(DateTimeUtils.getCurrentDate());
                    note.setTime(DateTimeUtils.getCurrentAmPmTime());
                    note.setTimeMills(pickedTimeMillis == 0 ? System.currentTimeMillis() : pickedTimeMillis);
                    note.setCustomColor(customColor);
                    note.setBgFilePath(bgFilePath);
                    note.setColorCode(colorCode);

                    if (isCreateTimeChanged) {
                        note.setCreateTimeMills(pickedTimeMillis == 0 ? System.currentTimeMillis() : pickedTimeMillis);
                    }

                    try {
                        note.setFirstLetter(PinyinUtils2.getFirstLetter(nullIfEmpty(content)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    boolean preDelete = note.isDelete();
                    if (!preDelete) {
                        note.setDelete(movedToRecycle);
                    }

                    realm.commitTransaction();

                    if (!isAuto) {
                        ToastHelper.showShortToast(getString(2131887863));
                        VipSyncUtils.updateLastEditTime();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (e.toString().contains("IllegalArgumentException")) {
                        ToastHelper.showShortToast(getString(2131886918));
                    } else {
                        ToastHelper.showShortToast(getString(2131887861) + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Copies the folder, color code, background path and custom color from the stored note into
     * the fields, then sets the editor text. setText fires the TextWatcher, which clears isSaved.
     */
    private void loadNote() {
        Note note = NoteRepository.getNote(getRealm(), noteId);
        if (note != null) {
            dirId = note.getDirId();
            colorCode = note.getColorCode();
            bgFilePath = note.getBgFilePath();
            customColor = note.getCustomColor();

            String content = note.getContent();

            if (editText != null) {
                editText.setText(content);
            }
        }
    }

    /**
     * Asks for file access, then hands hasEditBg() and a SaveModeZeroCallback to
     * judgeEditListener. pickBgFromGallery, showPicturePicker and toggleEditBgListener follow the
     * same pattern with other callbacks.
     */
    private void pickBgFromCamera() {
        requestManageFilePermission(() ->
                judgeEditListener(hasEditBg(), new SaveModeZeroCallback(MarkdownAddImmersiveActivity.this)));
    }

    /**
     * Height for the background image. When the measured container fits within the screen height
     * minus 70 dp minus the keyboard, the method uses a larger remembered height if the container
     * is strictly smaller than that limit, and the screen height minus 70 dp otherwise. Example:
     * with 2190 and an 800 px keyboard the limit is 1390, so measured 1300 and remembered 2000
     * give 2000, and nothing remembered gives 2190. The result is stored whenever it exceeds the
     * remembered value.
     */
    private int computeEditHeight() {
        int originHeight = ((RelativeLayout) findViewById(2131297862)).getMeasuredHeight();

        int lastHeight = PreferenceUtils.getIntOrDefault("sp_key_of_last_edit_bg_height_markdown", 0);
        int lastHeight2 = MediaUtils.getRealScreenHeight(this) - UiUtils.dpToPxInt(70);
        if (originHeight <= lastHeight2 - editText.getKeyboardHeight()) {
            if (lastHeight > lastHeight2 - editText.getKeyboardHeight() && originHeight < lastHeight2 - editText.getKeyboardHeight()) {
                originHeight = lastHeight;
            } else {
                originHeight = lastHeight2;
            }
        }

        if (originHeight > lastHeight) {
            PreferenceUtils.putInt2("sp_key_of_last_edit_bg_height_markdown", originHeight);
        }
        return originHeight;
    }

    private void pickBgFromGallery() {
        requestManageFilePermission(() ->
                judgeEditListener(hasEditBg(), new SaveModeOneCallback(MarkdownAddImmersiveActivity.this)));
    }

    /**
     * On Android M and later, reads EXTRA_PROCESS_TEXT, sets it after a post and moves the caret
     * to the end, ignoring any selection failure.
     */
    private void handleProcessText(Intent intent) {
        fromIntent = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CharSequence processTextMessage = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (processTextMessage != null) {
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        editText.setText(processTextMessage);
                        try {
                            editText.setSelection(editText.getText().length());
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        }
    }

    /**
     * After file access is granted, lists the save options from a string array and lets
     * SaveOptionsClickListener handle the choice.
     */
    private void showPicOptionsList() {
        requestManageFilePermission(() -> {
            String[] cbOptions = me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903101);
            showListDialog(getString(2131886514), cbOptions, new SaveOptionsClickListener(this));
        });
    }

    /**
     * Prefills the editor with EXTRA_TEXT from a share, posted to the editor's queue, and puts the
     * caret at the end. A missing extra leaves the editor empty.
     */
    private void handleSendText(Intent intent) {
        fromIntent = true;
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.setText(sharedText);
                    try {
                        editText.setSelection(editText.getText().length());
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    /**
     * Color list dialog with six entries whose row index equals their color code: 0 is standard, 1
     * to 4 take their labels from preferences, and 5 is custom. Clicking a different code marks
     * the color as changed and the note as unsaved. The chosen row is then re-marked, and the code
     * is applied with isEdit true, which opens the custom picker for code 5.
     */
    private void showColorChooseDialog() {
        if (!DialogUtils.isViewDialogShowing()) {
            View contentView = LayoutInflater.from(this).inflate(2131493256, null);
            me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(contentView);
            boolean isNight = isNightMode();
            contentView.findViewById(2131297594).setBackgroundResource(isNight ? 2131230885 : 2131230884);
            RecyclerView rv = contentView.findViewById(2131297891);
            rv.setLayoutManager(new FixLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            List<ChooseColorEntity> colors = new ArrayList<>();
            colors.add(new ChooseColorEntity("标准", 0, colorCode == 0));
            colors.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_yellow_text", getString(2131888589)), 1, colorCode == 1));
            colors.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_blue_text", getString(2131886407)), 2, colorCode == 2));
            colors.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_green_text", getString(2131887033)), 3, colorCode == 3));
            colors.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_red_text", getString(2131887785)), 4, colorCode == 4));
            colors.add(new ChooseColorEntity(getString(2131886708), 5, colorCode == 5));
            ChooseColorMarkdownRvAdapter adapter = new ChooseColorMarkdownRvAdapter(this, colors);
            adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int index) {
                    if (colorCode != index) {
                        customColorChanged = true;
                        isSaved = false;
                    }
                    colorCode = index;
                    List<ChooseColorEntity> list = adapter.getData();
                    // Each entry is re-marked by comparing its code with colorCode, so only the
                    // clicked row ends up chosen.
                    for (int i = 0, size = list.size(); i < size; i++) {
                        ChooseColorEntity entityC = list.get(i);
                        entityC.setChoose(entityC.getColorCode() == colorCode);
                    }
                    adapter.notifyDataSetChanged();
                    applyColorCode(true, adapter);
                }
            });
            rv.setAdapter(adapter);
            if (isActVisible()) {
                DialogUtils.showViewDialog(this, contentView, true, null);
            }
        }
    }

    private void hideKeyboard() {
        try {
            KeyboardUtils2.hideOrToggleSoftInput(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Restarts the timer. The first silent save comes after 60 seconds and then one every 60
     * seconds until stopAutoSave; onResume starts it when auto save is enabled, which is the
     * default.
     */
    private void startAutoSave() {
        stopAutoSave();
        autoSaveDisposable = AsyncUtils.interval(60L, 60L, TimeUnit.SECONDS, new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                saveNoteSilently(true);
            }
        });
    }

    /**
     * Inserts the fetched location text at the caret, or appends it when getSelectionStart returns
     * -1 because there is no caret.
     */
    private void requestLocationInsert() {
        if (locationFetcher == null) {
            locationFetcher = new LocationFetcher(this);
        }
        locationFetcher.requestLocation(text -> {
            int start = editText.getSelectionStart();
            if (start < 0) {
                editText.append(text);
            } else {
                Editable edt = editText.getText();
                if (edt != null) {
                    edt.insert(start, text);
                }
            }
        });
    }

    private void stopAutoSave() {
        if (autoSaveDisposable != null && !autoSaveDisposable.isDisposed()) {
            autoSaveDisposable.dispose();
            autoSaveDisposable = null;
        }
    }

    /**
     * The timer also stops when the window detaches.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoSave();
    }

    /**
     * Opens the multi-select album picker, themed for night or day. The mime filter returns true
     * for a null type, any video/ type and image/webp, and afterFilterVisibility(false) keeps
     * those matches out of the grid. Up to 100 images can be picked, in 3 columns, without the
     * camera. A non-empty result goes to insertAlbumImages from index 0.
     */
    final void showAlbumPicker() {
        Widget widget = isNightMode() ? Widget.newDarkBuilder(this)
                .title(getString(2131886497)).statusBarColor(ResourceUtils.getResourceInt(2131099834))
                .toolBarColor(ResourceUtils.getResourceInt(2131099835))
                .navigationBarColor(ResourceUtils.getResourceInt(2131099835))
                .mediaItemCheckSelector(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7), ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))
                .bucketItemCheckSelector(Color.RED, Color.YELLOW)
                .buttonStyle(Widget.ButtonStyle.newLightBuilder(this)
                        .setButtonSelector(Color.WHITE, Color.WHITE).build()).build() :
                Widget.newDarkBuilder(this)
                        .title(getString(2131886497))
                        .statusBarColor(ResourceUtils.getResourceInt(2131099744))
                        .toolBarColor(ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))
                        .navigationBarColor(ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))
                        .mediaItemCheckSelector(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7), ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))
                        .bucketItemCheckSelector(Color.RED, Color.YELLOW)
                        .buttonStyle(Widget.ButtonStyle.newLightBuilder(this)
                                .setButtonSelector(Color.WHITE, Color.WHITE).build()).build();

        Album.image(this)
                .multipleChoice()
                .widget(widget)
                .filterMimeType(new Filter() {
                    @Override
                    public boolean filter(Object item) {
                        return b((String) item);
                    }

                    public boolean b(String item) {
                        if (item == null) {
                            return true;
                        }
                        return item.startsWith("video/") || "image/webp".equals(item);
                    }
                })
                .afterFilterVisibility(false)
                .columnCount(3)
                .selectCount(100)
                .camera(false)
                .onResult(new com.yanzhenjie.album.Action() {
                    @Override
                    public void onAction(Object result) {
                        b((ArrayList) result);
                    }

                    public void b(ArrayList result) {
                        if (CollectionUtils.isEmpty(result)) {
                            return;
                        }
                        insertAlbumImages(result, 0);
                    }
                })
                .start();
    }

    /**
     * Inserts picked images one after another. Each is copied off the main thread into the
     * compression directory under a millisecond timestamp name with its extension, then inserted
     * as a local image. Success and failure both move on to index + 1, so a bad file does not stop
     * the rest; with 3 files it runs for 0, 1 and 2 and returns at 3.
     */
    private void insertAlbumImages(ArrayList result, int index) {
        if (index >= result.size()) {
            return;
        }
        AlbumFile file = (AlbumFile) result.get(index);

        Observable.just(file.getPath()).map(new Function<String, String>() {
            @Override
            public String apply(String path) {
                // A failed copy returns null. RxJava does not allow null values, so that case ends
                // in the error consumer, which shows a toast and moves on.
                String targetTempPath = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + System.currentTimeMillis() + FileUtils.getFileExtension(path);
                boolean success = FileUtils.copyUriToFile(AppContextHolder.getContext(), FileUtils.getFileUri(file.getPath()), new File(targetTempPath));
                return success ? targetTempPath : null;
            }
        }).compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        if (editText != null && s != null) {
                            editText.insertLocalImage(s, getString(2131887904));
                        } else {
                            ToastHelper.showShortToast(getString(2131887176) + "可能是该图片没有访问权限");
                        }
                        insertAlbumImages(result, index + 1);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        ToastHelper.showShortToast("插入图片出错了~" + throwable.getMessage());
                        insertAlbumImages(result, index + 1);
                    }
                });
    }

    /**
     * True for a new note with any text, for a stored note whose text differs, or when the color,
     * background or create time changed. A new empty note with bgChanged set therefore still
     * counts as changed.
     */
    private boolean isContentChanged(String content, Note note) {
        return (note == null && content.length() > 0) || (note != null && content != null && !content.equals(note.getContent())) || customColorChanged || bgChanged || isCreateTimeChanged;
    }

    /**
     * True when the global edit background for the current mode is enabled and has a path, or when
     * the note has its own bgFilePath.
     */
    final boolean hasEditBg() {
        boolean isNightMode = isNightMode();
        boolean isEnableEditBg = PreferenceUtils.getBoolean2(isNightMode ? "sp_key_of_is_enable_edit_bg_night" : "sp_key_of_is_enable_edit_bg", false);
        String editBg2 = PreferenceUtils.getString2(isNightMode ? "sp_key_of_note_edit_pic_path_night" : "sp_key_of_note_edit_pic_path");
        return (isEnableEditBg && !TextUtils.isEmpty(editBg2)) || bgFilePath != null;
    }

    /**
     * Asks for file access first; a failure to open the chooser shows a toast.
     */
    private void openImagePicker() {
        requestManageFilePermission(() -> {
            try {
                openImageChooser();
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(2131888598));
            }
        });
    }

    private void insertImagePath(String path) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        String fileText = "file://" + path;
        editText.insertAudio(start, end, fileText);
    }

    private void insertImageFromFile(String path) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        Bitmap bitmap = null;
        try {
            bitmap = FileUtils.getVideoThumbnail(new File(path));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        String imagePath = ShareImageUtils.saveCacheImage(this, bitmap, null);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        String fileText = "file://" + imagePath;
        String videoPath = "file://" + path;
        editText.insertVideo(start, end, fileText, videoPath);
    }

    /**
     * Stops location updates if the fetcher was ever created.
     */
    private void releaseSymbolPicker() {
        if (locationFetcher != null) {
            locationFetcher.stopUpdates();
        }
    }

    private void showPicturePicker() {
        requestManageFilePermission(() ->
                judgeEditListener(hasEditBg(), new SaveModeFiveCallback(MarkdownAddImmersiveActivity.this)));
    }

    private void toggleEditBgListener() {
        requestManageFilePermission(() ->
                judgeEditListener(hasEditBg(), new SaveModeFourCallback(MarkdownAddImmersiveActivity.this)));
    }

    /**
     * After file access is granted, asks for an export file name prefilled by
     * EditTextHelper.generateFileName from the note text; MarkdownSaveNameCallback gets the
     * answer.
     */
    private void showExportNameDialog() {
        requestManageFilePermission(() -> {
            String content = editText.getText().toString();
            DialogUtils.showSimpleInputDialog(this, isNightMode(), "文件名(不用带.md)",
                    EditTextHelper.generateFileName(content, true), true, new MarkdownSaveNameCallback(this), null);
        });
    }

    /**
     * After file access is granted, exports the preview WebView with PdfExport and reports through
     * an ExportResultCallback that carries the enable flag.
     */
    private void pickEditBackground(boolean enable) {
        requestManageFilePermission(() -> PdfExport.exportWebView(previewWebView, this,
                new ExportResultCallback(this, enable)));
    }

    /**
     * Window setup runs here, before the layout id is returned. It sets a translucent format,
     * keeps the screen on when the preference is on (default true), enables whole-document WebView
     * drawing and calls transBar.
     */
    @Override
    public int getLayoutId() {
        try {
            Window window = getWindow();
            window.setFormat(PixelFormat.TRANSLUCENT);
            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_screen_light_markdown", true)) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        try {
            enableSlowWebDraw();
        } catch (Exception e) {
            e.printStackTrace();
        }
        transBar(this);
        return 2131492893;
    }

    /**
     * Back leaves with RESULT_OK and the exit animation; onPause then saves.
     */
    @Override
    public void onBackPressed() {
        this.setResult(RESULT_OK);
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    @Override
    public void initEvent() {

    }

    /**
     * Keeps tempNoteId so a recreated page can find the note it may already have inserted, then
     * closes the Realm through NoteRepository. Failures in either step are swallowed.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putLong("tempNoteId", tempNoteId);
            super.onSaveInstanceState(outState);
        } catch (Exception ignored) {
        }
        try {
            NoteRepository.closeRealm(getRealm());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions thrown by the superclass onStop are swallowed.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Exception ignored) {
        }
    }

    /**
     * Stops the preview WebView, clears its cache and destroys it, then stops location updates.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (previewWebView != null) {
            previewWebView.stopLoading();
            try {
                previewWebView.clearCache(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            previewWebView.destroy();
        }

        try {
            releaseSymbolPicker();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies settings again that other screens may have changed: font size, line spacing, letter
     * spacing, tool grid rows, tool bar toggle and tool visibility. It also reloads fast words,
     * measures the background height once when none is stored yet, and starts auto save when it is
     * enabled.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (previewWebView != null) {
            previewWebView.onResume();
        }
        updateToolOrientation();
        refreshFastWords();
        int preFontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size_markdown", 18);
        if (fontSize != preFontSize) {
            UiUtils.setTextSizeDp(preFontSize, editText);
        }
        int preLineSpace = PreferenceUtils.getIntOrDefault("sp_key_of_line_spacing_markdown", 6);
        // Line spacing is stored in dp and compared in pixels; setLineSpacing adds it with a
        // multiplier of 1.
        if (((int) editText.getLineSpacingExtra()) != UiUtils.dpToPxInt(preLineSpace)) {
            try {
                editText.setLineSpacing(UiUtils.dpToPxInt(preLineSpace), 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int preLetterSpace = PreferenceUtils.getIntOrDefault("sp_key_of_char_spacing_markdown", 0);
        // Letter spacing is stored in hundredths of an em, so a preference of 5 becomes 0.05.
        if (((int) (editText.getLetterSpacing() * 100)) != preLetterSpace) {
            editText.setLetterSpacing(preLetterSpace / 100f);
        }

        RecyclerView.LayoutManager layoutManager = topToolList.getLayoutManager();
        if (layoutManager instanceof FixGridLayoutManager) {
            FixGridLayoutManager gridLayoutManager = (FixGridLayoutManager) layoutManager;
            int currentSpanCount = gridLayoutManager.getSpanCount();
            int newSpanCount = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines_markdown", 1);
            if (newSpanCount != currentSpanCount) {
                gridLayoutManager.setSpanCount(newSpanCount);
            }
        }
        RecyclerView.LayoutManager layoutManager2 = bottomToolList.getLayoutManager();
        if (layoutManager2 instanceof FixGridLayoutManager) {
            FixGridLayoutManager gridLayoutManager = (FixGridLayoutManager) layoutManager2;
            int currentSpanCount = gridLayoutManager.getSpanCount();
            int newSpanCount = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines_markdown", 1);
            if (newSpanCount != currentSpanCount) {
                gridLayoutManager.setSpanCount(newSpanCount);
            }
        }

        try {
            FunctionMarkdownUtils.updateToolBarToggle(previewMode, getDelegate());
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        try {
            refreshToolVisibility();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        if (PreferenceUtils.getIntOrDefault("sp_key_of_last_edit_bg_height_markdown", 0) == 0) {
            editText.post(new Runnable() {
                @Override
                public void run() {
                    computeEditHeight();
                }
            });
        }

        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_save", true)) {
            startAutoSave();
        }
    }

    /**
     * Hides the keyboard, pauses the WebView, saves with saveNote and then stops the timer, so
     * leaving the page writes pending edits once.
     */
    @Override
    protected void onPause() {
        hideKeyboard();
        super.onPause();
        if (previewWebView != null) {
            previewWebView.onPause();
        }
        try {
            saveNote();
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopAutoSave();
    }

    /**
     * A double click leaves read mode; outside read mode it does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoubleClickEvent(DoubleClickEvent event) {
        if (previewMode) {
            toggleReadMode();
        }
    }

    /**
     * Reloads the app font and applies it to the editor and both labels, with the same fallback as
     * initView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontChangeEvent(FontChangeEvent event) {
        MyApplication.updateFont();
        try {
            editText.setTypeface(MyApplication.getFont());
            if (timeView != null) {
                timeView.setTypeface(MyApplication.getFont());
            }
            if (wordCountView != null) {
                wordCountView.setTypeface(MyApplication.getFont());
            }
        } catch (Exception e) {
            ToastHelper.showShortToast(getString(2131886996));
            editText.setTypeface(Typeface.DEFAULT);
            if (timeView != null) {
                timeView.setTypeface(Typeface.DEFAULT);
            }
            if (wordCountView != null) {
                wordCountView.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    /**
     * In read mode with the volume-key preference on (default true), volume up scrolls the preview
     * up one screen and volume down scrolls it down. Returning true consumes the key, so the
     * volume does not change. Other keys, and every key outside read mode, go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (previewMode) {
            if (PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_voice_key", true)) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    scrollPreviewDown();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    scrollPreviewUp();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * In multi-window mode both adapters rebind and the fast-word bar is hidden. Otherwise, when
     * fast words are enabled, the bar shows only while the keyboard is up. The swipe-back band is
     * recomputed after layout and ends above the navigation bar, keyboard and anchor: a 2400 px
     * screen with a 130 px bar, a 900 px keyboard and a 120 px anchor ends at 1250. When the
     * keyboard opens, the editor scrolls to its caret.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardHideOrShowEvent(KeyboardHideOrShowEvent event) {
        try {
            boolean isMulti = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
                isMulti = true;
                if (toolAdapter != null) {
                    toolAdapter.notifyDataSetChanged();
                }
                if (fastWordsAdapter != null) {
                    fastWordsAdapter.notifyDataSetChanged();
                }
            }

            View fastWordsLayout = findViewById(2131297564);
            if (fastWordsLayout != null && PreferenceUtils.getBoolean2("sp_key_of_is_fast_words_enable_markdown", true)) {
                if (isMulti) {
                    fastWordsLayout.setVisibility(View.GONE);
                } else {
                    fastWordsLayout.setVisibility(event.isShow() ? View.VISIBLE : View.GONE);
                }
            }
            final View anchorView = findViewById(2131297547);
            View rl_edit_set = findViewById(2131298346);
            View ll_function_tool = findViewById(2131297605);
            int statusBarHeight = QMUIDisplayHelper.getStatusBarHeight(this);

            if (anchorView != null) {
                anchorView.post(new Runnable() {
                    @Override
                    public void run() {
                        int height = rl_edit_set.getMeasuredHeight() + ll_function_tool.getMeasuredHeight() + statusBarHeight;
                        int anchorHeight = anchorView.getMeasuredHeight();
                        int navBarHeight = MediaUtils.getNavigationBarHeight(getContext());
                        int realScreenHeight = MediaUtils.getRealScreenHeight(getContext());
                        // 减去键盘高度
                        int theHeight = realScreenHeight - navBarHeight - event.getHeight();
                        try {
                            swipeback.SwipeBackSupport.getPage(getContext()).setTouchRange(height, theHeight - anchorHeight);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (event.isShow()) {
                            EditTextHelper.scrollToCursor(editText, scrollContainer, 0, 0);
                        }
                    }
                });
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Opens the URL from the second option of the preview link dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenWebViewUrlEvent(OpenWebViewUrlEvent event) {
        BrowserUtils.openUrl(this, event.getUrl());
    }

    /**
     * Applies the editor padding from the preference again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaddingChangeEvent(PaddingChangeEvent event) {
        applyEditPadding();
    }

    /**
     * In read mode, shows or hides the background image according to the hide preference.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreviewEditBgChangeEvent(PreviewEditBgChangeEvent event) {
        if (previewMode) {
            boolean hide = PreferenceUtils.getBoolean2("sp_key_of_is_hide_bg_pic_markdown", false);
            if (hide) {
                findViewById(2131296756).setVisibility(View.INVISIBLE);
            } else {
                findViewById(2131296756).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Forwards permission results to inputHelper, whose callback inserts the location.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (inputHelper != null) {
            inputHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Applies everything tied to day or night again: status bar, label colors, dialog theme, hint
     * color, both adapters, color code and cursor color. applyColorCode uses editText and
     * previewWebView, so both must be set before this runs, as initView ensures.
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        boolean nightMode = isNightMode();
        FontThemeUtils.applyEditTextColors(timeView, wordCountView, nightMode);
        hintGuide.setTheme(FontThemeUtils.getDialogThemeRes(nightMode));
        if (nightMode) {
            if (editText != null) {
                editText.setHintTextColor(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_25_white));
            }
        } else {
            if (editText != null) {
                editText.setHintTextColor(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_25_pure_black));
            }
        }
        if (toolAdapter != null) {
            toolAdapter.reloadConfig();
        }
        if (fastWordsAdapter != null) {
            fastWordsAdapter.reloadConfig();
        }
        applyColorCode(false, null);
        FontThemeUtils.applyTextCursorColor(editText);
    }

    /**
     * Refreshes the background on EditBgChangeEvent. It sizes the image view from
     * computeEditHeight, then uses the note's own bgFilePath first, otherwise the enabled global
     * background for the current mode, otherwise none. A missing file shows a toast, clears that
     * path (the field or the preference) and applies colors with no image. When no file is
     * missing, applyColorCode then recomputes the translucent editor colors.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateEditBg(EditBgChangeEvent event) {
        ImageView mEditBgView = findViewById(2131296756);
        int editHeight = computeEditHeight();
        mEditBgView.setMinimumHeight(editHeight);

        if (!TextUtils.isEmpty(bgFilePath)) {
            Uri uri = null;
            try {
                File file = new File(bgFilePath);
                if (!file.exists()) {
                    ToastHelper.showToast(getString(2131886886));
                    bgFilePath = null;
                    applyToolBgColor(mEditBgView, uri, isNightMode());
                    return;
                } else {
                    uri = Uri.fromFile(file);
                }
            } catch (Exception e1) {
                uri = Uri.parse("file://" + bgFilePath);
            }
            applyToolBgColor(mEditBgView, uri, isNightMode());
        } else {
            if (isNightMode()) {
                boolean isEnableEditBg = PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg_night", false);
                String editBg = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path_night");
                if (isEnableEditBg && !TextUtils.isEmpty(editBg)) {
                    Uri uri = null;
                    try {
                        File file = new File(editBg);
                        if (!file.exists()) {
                            ToastHelper.showToast(getString(2131886886));
                            PreferenceUtils.remove2("sp_key_of_note_edit_pic_path_night");
                            applyToolBgColor(mEditBgView, uri, true);
                            return;
                        } else {
                            uri = Uri.fromFile(file);
                        }
                    } catch (Exception e1) {
                        uri = Uri.parse("file://" + editBg);
                    }
                    applyToolBgColor(mEditBgView, uri, true);
                } else {
                    applyToolBgColor(mEditBgView, null, true);
                }
            } else {
                boolean isEnableEditBg = PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg", false);
                String editBg = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path");
                if (isEnableEditBg && !TextUtils.isEmpty(editBg)) {
                    Uri uri = null;
                    try {
                        File file = new File(editBg);
                        if (!file.exists()) {
                            ToastHelper.showToast(getString(2131886886));
                            PreferenceUtils.remove2("sp_key_of_note_edit_pic_path");
                            applyToolBgColor(mEditBgView, uri, false);
                            return;
                        } else {
                            uri = Uri.fromFile(file);
                        }
                    } catch (Exception e1) {
                        uri = Uri.parse("file://" + editBg);
                    }
                    applyToolBgColor(mEditBgView, uri, false);
                } else {
                    applyToolBgColor(mEditBgView, null, false);
                }
            }
        }

        applyColorCode(false, null);
    }

    /**
     * A swipe-back exit reports RESULT_OK, like the back button.
     */
    @Override
    protected void onSwipeBack() {
        setResult(RESULT_OK);
    }

    /**
     * Forwards to inputHelper, then handles picker results by pendingAction. With 0 it compresses
     * the picked image and opens the cropper; with 20 it imports audio and inserts it through
     * insertImagePath; with 21 it imports video and inserts it through insertImageFromFile. A crop
     * result from UCrop, or from CropImage with request code 203, sets bgFilePath, marks bgChanged
     * and posts EditBgChangeEvent. Result code 204 on a CropImage result shows its error.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (inputHelper != null) {
            inputHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (mediaPicker != null) {
            if (0 == pendingAction) {
                if (mediaPicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = mediaPicker.getFiles();
                    // Only the first picked file is used; a missing file shows a toast.
                    if (files.length > 0) {
                        File file = files[0];
                        if (file.exists()) {
                            // The callback calls closeDialog and starts cropping with the
                            // compressed bitmap and path; the crop result comes back to this
                            // method.
                            BitmapUtils.compressPicture(file, new com.zxy.tiny.callback.FileWithBitmapCallback() {
                                @Override
                                public void callback(boolean success, Bitmap bitmap, String picPath, Throwable throwable) {
                                    closeDialog();
                                    ImageCropper.startCropWithView(MarkdownAddImmersiveActivity.this, bitmap, picPath, true, true);
                                }
                            });
                        } else {
                            ToastHelper.showShortToast(getString(2131887153));
                        }
                    }
                }
            } else if (20 == pendingAction) {
                if (mediaPicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = mediaPicker.getFiles();
                    if (files.length > 0) {
                        File file = files[0];
                        String audioPath = FileUtils.importAudioFile(file);
                        if (audioPath != null) {
                            insertImagePath(audioPath);
                        } else {
                            ToastHelper.showShortToast("插入失败～");
                        }
                    }
                }
            } else if (21 == pendingAction) {
                if (mediaPicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = mediaPicker.getFiles();
                    if (files.length > 0) {
                        File file = files[0];
                        String videoPath = FileUtils.importVideoFile(file);
                        if (videoPath != null) {
                            insertImageFromFile(videoPath);
                        } else {
                            ToastHelper.showShortToast("插入失败～");
                        }
                    }
                }
            }
        }
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            if (data != null) {
                Uri croppedImageFileUri = UCrop.getOutput(data);
                // FileUtils.resolveFilePath turns the cropped image URI into a path; a null path
                // leaves the background unchanged.
                String targetPath = FileUtils.resolveFilePath(croppedImageFileUri);
                if (targetPath != null) {
                    bgFilePath = targetPath;
                    bgChanged = true;
                    EventBus.getDefault().post(new EditBgChangeEvent());
                    ToastHelper.showShortToast(getString(2131887155));
                }
            }
        } else if (requestCode == 203) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK && result != null) {
                Uri uri = result.getUri();
                String targetPath = FileUtils.resolveFilePath(uri);
                if (targetPath != null) {
                    bgFilePath = targetPath;
                    bgChanged = true;
                    EventBus.getDefault().post(new EditBgChangeEvent());
                    ToastHelper.showShortToast(getString(2131887155));
                }
            } else if (resultCode == 204 && result != null) {
                Throwable error = result.getError();
                if (error != null) {
                    ToastHelper.showShortToast(error.getMessage());
                }
            }
        }
    }

    /**
     * For the view with this id, while the editor can scroll its own text, the parent is told not
     * to intercept touches until ACTION_UP. Returning false lets the view handle the touch itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == 2131296620) {
            if (isTextScrollable(editText)) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        return false;
    }
}
