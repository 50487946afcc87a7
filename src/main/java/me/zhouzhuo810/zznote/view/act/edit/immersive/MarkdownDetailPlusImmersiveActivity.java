/*
 * Runs a full-screen Markdown note screen that opens in a rendered, read-only preview
 * (markdownView inside scrollView) and toggles into an editable MarkdownEditText inside
 * nestedScrollView. A note is loaded from Realm through NoteRepository using the "noteId" extra.
 * Every text change goes to updateContentViews, which counts characters and renders Markdown with
 * Markwon on an io thread, and edits go back through saveNote, saveNoteContent or saveScrollState.
 * Writes happen on demand, on a 60-second timer that runs between onResume and onPause, and in
 * onPause; isSaved and the dirty flags colorChanged, bgChanged, dirChanged and createTimeChanged
 * decide whether content is rewritten. Quick phrases are kept in LitePal, and EventBus subscribers
 * apply background, font, padding, keyboard and Desktop* events. While the screen is attached,
 * MyApplication's static editing fields mirror the open note's id, text and character count.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import analytics.DialogUtils2;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.qmuiteam.qmui.util.QMUIColorHelper;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.yalantis.ucrop.UCrop;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.album.Filter;
import com.yanzhenjie.album.api.widget.Widget;
import com.yanzhenjie.recyclerview.OnItemLongClickListener;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.ext.latex.JLatexMathPlugin;
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin;
import io.noties.markwon.ext.tables.TablePlugin;
import io.noties.markwon.ext.tables.TableTheme;
import io.noties.markwon.ext.tasklist.TaskListPlugin;
import io.noties.markwon.html.HtmlPlugin;
import io.noties.markwon.image.AsyncDrawableScheduler;
import io.noties.markwon.image.ImagesPlugin;
import io.noties.markwon.image.data.DataUriSchemeHandler;
import io.noties.markwon.image.file.FileSchemeHandler;
import io.noties.markwon.image.gif.GifMediaDecoder;
import io.noties.markwon.image.network.OkHttpNetworkSchemeHandler;
import io.noties.markwon.image.picasso.PicassoImagesPlugin;
import io.noties.markwon.image.svg.SvgPictureMediaDecoder;
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin;
import io.noties.markwon.syntax.Prism4jThemeDarkula;
import io.noties.markwon.syntax.Prism4jThemeDefault;
import io.noties.markwon.syntax.SyntaxHighlightPlugin;
import io.noties.prism4j.Prism4j;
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

import markdown.tags.AlignmentTagHandler;
import markdown.tags.FontTagHandler;
import markdown.tags.UrlLinkResolver;
import markdown.tags.VideoTagHandler;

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
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.FunctionMarkdownUtils;
import me.zhouzhuo810.zznote.utils.ImageCropper;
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
import me.zhouzhuo810.zznote.utils.ShortcutUtils;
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
import me.zhouzhuo810.zznote.widget.MyScrollView;
import me.zhouzhuo810.zznote.widget.SyntaxGrammar;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import me.zhouzhuo810.zznote.widget.mardown.MarkdownEditText;
import me.zhouzhuo810.zznote.widget.mardown.MarkdownTextView;

import movement.LinkMovementHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;

import pickerlistener.OnTimeSelectChangeListener;
import pickerlistener.OnTimeSelectListener;

import pickerview.TimePickerView;

import swipeback.SwipeBackSupport;

import theme.DisposableHolder;

/**
 * 沉浸式 Markdown 编辑页面
 */
public class MarkdownDetailPlusImmersiveActivity extends BaseActivity {

    /**
     * 创建时间
     */
    long createTimeMillis;
    /**
     * 时间
     */
    private TextView timeText;
    /**
     * 时间选择器顶部日期
     */
    TextView dateText;
    /**
     * Markdown预览
     */
    private MarkdownTextView markdownView;
    /**
     * Markdown解析器
     */
    private Markwon markwon;
    /**
     * 预览滚动
     */
    MyScrollView scrollView;
    /**
     * 字符数统计
     */
    private TextView charCountText;
    /**
     * 编辑区滚动
     */
    NestedScrollView nestedScrollView;
    /**
     * 今天
     */
    TextView todayView;
    /**
     * 昨天
     */
    TextView yesterdayView;
    /**
     * 前天
     */
    TextView dayBeforeYesterdayView;
    /**
     * 是否是新建笔记
     */
    boolean isNewNote;
    /**
     * 自动保存任务
     */
    private Disposable autoSaveDisposable;
    /**
     * 是否从便签夹打开
     */
    private boolean fromDir;
    /**
     * 是否是从桌面小部件打开
     */
    private boolean fromWidget;
    /**
     * 是否从回收站打开
     */
    private boolean fromTrash;
    /**
     * 背景
     */
    View backgroundView;
    /**
     * 定位获取器
     */
    LocationFetcher locationFetcher;
    /**
     * 编辑框
     */
    MarkdownEditText editText;
    /**
     * 笔记ID
     */
    private long noteId;
    /**
     * 便签夹ID
     */
    private long dirId;
    /**
     * 背景图片本地路径
     */
    String bgPicPath;
    /**
     * 自定义笔记颜色
     */
    private int customColor;
    /**
     * 保存的颜色编号
     */
    private int savedColorCode;
    /**
     * Maps two view ids to theme colour attributes for day/night switching. It is built in
     * initView before the first switchDayNightMode call, which calls setTheme on it, so that order
     * has to be kept.
     */
    private DisposableHolder dayNightHolder;
    /**
     * 顶部工具栏
     */
    private RecyclerView topToolRecycler;
    /**
     * 底部工具栏
     */
    private RecyclerView bottomToolRecycler;
    /**
     * 工具适配器
     */
    private FunctionMarkdownToolAdapter toolAdapter;
    /**
     * 字体大小
     */
    private int fontSize;
    /**
     * 定位权限助手
     */
    private PermissionHelper2 permissionHelper;
    /**
     * 文件选择器
     */
    private FilePickerHelper imagePicker;
    /**
     * 快捷词适配器
     */
    private FastWordsRvAdapter fastWordsAdapter;
    /**
     * 选择日期
     */
    TimePickerView timePicker;
    /**
     * 预览模式
     */
    boolean isReadMode = true;
    /**
     * 是否保存了
     */
    private boolean isSaved = false;
    /**
     * 是否删除
     */
    private boolean isDeleted = false;
    /**
     * 临时笔记ID，用于保存状态
     */
    private long tempNoteId = 0L;
    /**
     * 笔记的颜色编号
     */
    private int colorCode = 0;
    /**
     * 颜色是否变化
     */
    private boolean colorChanged = false;
    /**
     * 背景图片是否变化
     */
    private boolean bgChanged = false;
    /**
     * 待执行的操作
     */
    private int pendingAction = 0;
    boolean unusedFlag = false;
    private boolean unusedFlag2 = false;
    /**
     * 创建时间是否有修改
     */
    private boolean createTimeChanged = false;
    private int unusedIndex = -1;
    /**
     * 是否移动到的目录和原来的目录不同
     */
    private boolean dirChanged = false;
    /**
     * 是否正在同步桌面端内容
     */
    private boolean isSyncing = false;

    /**
     * Runs before the layout is inflated. It refuses to open a note whose id matches
     * MyApplication's editing id; otherwise it prepares the window and returns the layout
     * resource.
     */
    @Override
    public int getLayoutId() {
        long noteId = getIntent().getLongExtra("noteId", -1L);
        // 该笔记已在编辑中
        if (MyApplication.getEditingNoteId() == noteId) {
            MyApplication.setEditingNoteId(0L);
            ToastHelper.showShortToast(getString(2131887808));
            finish();
            return 0;
        } else {
            // 保持屏幕常亮
            try {
                // The translucent pixel format and the keep-screen-on flag share one try block, so
                // a failure in either is only logged and the screen still opens. Keep-screen-on
                // applies unless the Markdown screen-light preference (default true) is turned
                // off.
                getWindow().setFormat(PixelFormat.TRANSLUCENT);
                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_screen_light_markdown", true)) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // WebView.enableSlowWholeDocumentDraw is a process-wide switch that only takes
                // effect if called before any WebView is created, which is why it is attempted
                // here, ahead of inflation. It makes WebViews draw the whole document instead of
                // only the visible part; a failure is only logged.
                enableSlowDraw();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        transBar(this);
        return 2131492907;
    }

    /**
     * Applies one padding to all four sides of the editor, read in dp (default 16) and converted
     * to pixels. initView calls it once, and PaddingChangeEvent calls it again when the setting
     * changes.
     */
    private void applyEditPadding() {
        int padding = UiUtils.dpToPxInt(PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16));
        editText.setPadding(padding, padding, padding, padding);
    }

    /**
     * Recomputes the vertical band in which swipe-back gestures are accepted, so they do not start
     * on the panels above or in the area below the editor background. A null event means no
     * keyboard height is subtracted, which is how toggleReadMode calls it.
     */
    private void updateFloatingPosition(KeyboardHideOrShowEvent event) {
        final View editBgView = findViewById(2131297547);
        final View btnPanel = findViewById(2131298346);
        final View bottomPanel = findViewById(2131297605);
        final int statusBarHeight = QMUIDisplayHelper.getStatusBarHeight(this);
        if (editBgView != null) {
            // The work is posted so the heights below come from a finished layout pass, not the
            // zeros a view reports before it has been measured.
            editBgView.post(new Runnable() {
                @Override
                public void run() {
                    // Top edge of the band is the header panel plus the toolbar panel plus the
                    // status bar, e.g. 150 + 120 + 80 = 350 px.
                    int topHeight = btnPanel.getMeasuredHeight() + bottomPanel.getMeasuredHeight();
                    topHeight += statusBarHeight;
                    int viewBgHeight = editBgView.getMeasuredHeight();
                    int virtualBtnHeight = MediaUtils.getNavigationBarHeight(getContext());
                    int realScreenHeight = MediaUtils.getRealScreenHeight(getContext());
                    int screenHeight = realScreenHeight - virtualBtnHeight;
                    // Bottom limit is the usable screen (real height minus navigation bar) minus
                    // the keyboard minus the editor background height. With 2400 − 100 = 2300
                    // usable, a 900 px keyboard and a 1000 px background this gives 2300 − 900 −
                    // 1000 = 400.
                    int bottomHeight = screenHeight - (event == null ? 0 : event.getHeight()) - viewBgHeight;
                    try {
                        // SwipeBackSupport failures are logged and the previous band stays in
                        // effect.
                        SwipeBackSupport.getPage(getContext()).setTouchRange(topHeight, bottomHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 滑动到有光标的位置
                    if (event != null && event.isShow()) {
                        EditTextHelper.scrollToCursor(editText, nestedScrollView, 0, 0);
                    }
                }
            });
        }
    }

    /**
     * Loads only Markdown quick phrases (markdown column stored as "1"), ordered by sortIndex
     * ascending and newest first for equal indexes. onResume calls it, so phrases added on other
     * screens appear on return.
     */
    private void loadFastWords() {
        List<NoteFastWord> fastWords = LitePal.where("markdown = ?", "1")
                .order("sortIndex, createTime desc")
                .find(NoteFastWord.class);
        // The adapter is null-checked because it is created in initView.
        if (fastWordsAdapter != null) {
            fastWordsAdapter.updateAll(fastWords);
        }
    }

    /**
     * Both toolbar settings buttons follow one preference. The tool list is reloaded so changes
     * made in the toolbar settings screens show up when the user comes back.
     */
    private void refreshToolButtons() {
        ImageView ivToolSetting = findViewById(2131296773);
        ImageView ivToolSetting2 = findViewById(2131296774);
        ivToolSetting.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_show_tool_setting_btn", true) ? View.VISIBLE : View.GONE);
        ivToolSetting2.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_is_show_tool_setting_btn", true) ? View.VISIBLE : View.GONE);
        if (toolAdapter != null) {
            toolAdapter.updateAll(FunctionMarkdownUtils.loadFunctionList(false));
        }
    }

    /**
     * Deletes the note from Realm only when it is a new note, the auto-delete preference is on
     * (default off) and the editor text is exactly empty; any whitespace counts as content. The
     * back button, onBackPressed and onSwipeBack call it before setting the result.
     */
    private void deleteEmptyNewNote() {
        if (isNewNote) {
            String inputContent = editText.getText().toString();
            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_delete", false) && isNewNote
                    && inputContent.length() == 0) {
                NoteRepository.deleteNote(getRealm(), noteId);
            }
        }
    }

    /**
     * The floating read-mode button is hidden when its preference is off or when the screen was
     * opened from a widget or a folder. toggleReadMode applies the same rule when returning to
     * preview.
     */
    @Override
    public void initData() {
        if (PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_show_float_button", true)) {
            // 从小部件或便签夹打开时不显示
            if (fromWidget || fromDir) {
                findViewById(2131297868).setVisibility(View.GONE);
            } else {
                findViewById(2131297868).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(2131297868).setVisibility(View.GONE);
        }
    }

    /**
     * The previous and next buttons close the screen with an Intent whose action is "last" or
     * "next", leaving the caller to open the neighbouring note.
     */
    @Override
    public void initEvent() {
        ImageView ivReadPrev = findViewById(2131296780);
        ImageView ivReadNext = findViewById(2131296786);

        // 上一篇
        ivReadPrev.setOnClickListener(v -> finishWithLast());

        // 下一篇
        ivReadNext.setOnClickListener(v -> finishWithNext());
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // 是否禁止滑动关闭页面
        if (PreferenceUtils.getBoolean2("sp_key_of_is_disable_slide_close_edit_markdown", false)) {
            // The preference defaults to false, so swipe-to-close stays enabled unless the user
            // disables it for the Markdown editor.
            SwipeBackSupport.getPage(this)
                    .setEnabled(false);
        }
        // Cached so onResume can tell whether the Markdown font-size preference changed while
        // another screen was open; it is not updated afterwards.
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size_markdown", 18);
        /* ================== 标题栏 ================== */
        findViewById(me.zhouzhuo810.zznote.R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 自动删除空的新建笔记
                deleteEmptyNewNote();
                // An empty RESULT_OK Intent marks a plain close, unlike the "last" and "next"
                // actions used by the navigation buttons.
                Intent data = new Intent();
                setResult(Activity.RESULT_OK, data);
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });
        // Long-pressing back offers to discard edits only when auto-save is off. With auto-save on
        // (the default) only a toast is shown.
        findViewById(me.zhouzhuo810.zznote.R.id.iv_back).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_save", true)) {
                    ToastHelper.showShortToast(getString(2131888158));
                } else {
                    DialogUtils.showSimpleMessageDialog(MarkdownDetailPlusImmersiveActivity.this
                            , isNightMode(), getString(2131886883), "是否放弃本次编辑不保存?", true, new DialogUtils.TextInputListener() {
                                @Override
                                public void onConfirm(String text) {
                                    DialogUtils.dismissMessageDialog();
                                    // 不保存直接退出
                                    isSaved = true;
                                    // isSaved was set just before, so onPause's autoSaveOnPause
                                    // skips the content write and stores only scroll and cursor
                                    // state, dropping the unsaved edits.
                                    finish();
                                    overridePendingTransition(2130772076, 2130772076);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                }
                return true;
            }
        });

        // ===============================快捷词================================
        SwipeRecyclerView rvWords = findViewById(2131297895);
        // Change animations are turned off so notifyItemChanged, after editing a phrase, rebinds
        // the chip in place without a cross-fade.
        if (rvWords.getItemAnimator() != null) {
            ((SimpleItemAnimator) rvWords.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // Long-press is reserved for the edit dialog. Dragging starts only from the adapter's
        // touch callback, which calls startDrag.
        rvWords.setLongPressDragEnabled(false);
        rvWords.setLayoutManager(new FixLinearLayoutManager(this, LinearLayout.HORIZONTAL, false));
        rvWords.setOnItemMoveListener(new OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {

            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                // Items of different view types are never swapped, so a drag cannot mix them.
                if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                    return false;
                }

                // 得到当拖拽的viewHolder的Position
                int fromPosition = srcHolder.getBindingAdapterPosition();
                // 拿到当前拖拽到的item的viewHolder
                int toPosition = targetHolder.getBindingAdapterPosition();
                // A holder that is no longer bound to the adapter reports a negative position
                // (RecyclerView.NO_POSITION is -1), and such moves are refused.
                if (fromPosition < 0 || toPosition < 0) {
                    return false;
                }
                // While dragging, only the in-memory list is swapped step by step. The new order
                // is written to the database when the drag ends, in saveFastWordOrder.
                Collections.swap(fastWordsAdapter.getData(), fromPosition, toPosition);
                fastWordsAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

        });
        rvWords.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View itemView, int position) {
                editFastWord(itemView, position);
            }
        });
        rvWords.setOnItemStateChangedListener(new OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder srcHolder, int actionState) {
                // ACTION_STATE_IDLE is reported when a drag or swipe finishes, which is when the
                // final order is persisted. A failure is only logged and leaves the stored order
                // as it was.
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    try {
                        saveFastWordOrder();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The view whose background colour applyColorTheme and showSignColorPicker change for the
        // note colour.
        backgroundView = findViewById(2131298343);

        // The adapter starts with no data; loadFastWords fills it from onResume.
        rvWords.setAdapter(fastWordsAdapter = new FastWordsRvAdapter(this, null));
        fastWordsAdapter.setItemTouchListener(new me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(RvBaseAdapter.ViewHolder vh, int position) {
                rvWords.startDrag(vh);
            }
        });
        fastWordsAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // A tap inserts the phrase at the cursor or replaces the current selection.
                applyFastWord(position);
            }
        });
        ImageView ivAdd = findViewById(2131296747);
        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFastWord();
            }
        });
        ivAdd.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-pressing the add button flips the quick-phrase sort preference (default on)
                // and tells the adapter to refresh its sort handles.
                PreferenceUtils.putBoolean2("sp_key_of_is_enable_fast_word_sort",
                        !PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_sort", true));
                if (fastWordsAdapter != null) {
                    fastWordsAdapter.updateSortEnabled();
                }
                return true;
            }
        });

        //==============顶部编辑工具栏==============
        ImageView ivSetting = findViewById(2131296773);
        // A tap opens the Markdown toolbar function settings and a long press opens the function
        // order screen. The second toolbar's settings button below is wired the same way.
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MarkdownDetailPlusImmersiveActivity.this, SettingFunctionToolMarkdownActivity.class);
                startActivity(i);
            }
        });
        ivSetting.setOnLongClickListener(v -> {
            startActivity(new Intent(this, FunctionOrderMarkdownActivity.class));
            return true;
        });
        //==============底部编辑工具栏==============
        ImageView ivSetting2 = findViewById(2131296774);
        ivSetting2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MarkdownDetailPlusImmersiveActivity.this, SettingFunctionToolMarkdownActivity.class);
                startActivity(i);
            }
        });
        ivSetting2.setOnLongClickListener(v -> {
            startActivity(new Intent(this, FunctionOrderMarkdownActivity.class));
            return true;
        });
        /* ================== 顶部菜单栏 ================== */
        ImageView ivTopMenu = findViewById(2131296784);
        ivTopMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 隐藏键盘
                hideKeyboardQuietly();

                // 显示菜单
                String[] menus = getResources().getStringArray(fromTrash
                        ? 2130903082
                        : 2130903081);
                // The trash and normal menu arrays are dispatched by the same index switch, so the
                // item order in each array has to line up with the cases below. The keyboard is
                // hidden first so it does not cover the dialog.
                showListDialog(getString(2131886508), false, true, menus, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cases 0 to 3 share the editor text directly. From case 4 on,
                        // pendingAction is set first and the action goes through a
                        // storage-permission request. onActivityResult only branches on
                        // pendingAction 0, 20 and 21 for picker results, so the other values set
                        // here keep a later picker result out of those branches.
                        switch (which) {
                            case 0:
                                Editable text0 = editText.getText();
                                if (text0 != null) {
                                    try {
                                        ShareUtils.shareText(MarkdownDetailPlusImmersiveActivity.this, text0.toString());
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            case 1:
                                Editable text1 = editText.getText();
                                if (text1 != null) {
                                    try {
                                        ShareUtils.shareAsTextFile(MarkdownDetailPlusImmersiveActivity.this, text1.toString());
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            case 2: {
                                Editable text2 = editText.getText();
                                if (text2 != null) {
                                    // A second list chooses HTML (index 0) or PDF (index 1)
                                    // sharing of the same captured text.
                                    showListDialog(getString(2131886514), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(me.zhouzhuo810.zznote.R.array.share_html_pdf_types), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    try {
                                                        ShareUtils.shareAsHtml(MarkdownDetailPlusImmersiveActivity.this, text2.toString());
                                                    } catch (Exception e) {
                                                    }
                                                    break;
                                                case 1:
                                                    ShareUtils.shareAsPdf(MarkdownDetailPlusImmersiveActivity.this, text2.toString());
                                                    break;
                                            }
                                        }
                                    });
                                }
                            }
                            break;
                            case 3: {
                                Editable text3 = editText.getText();
                                if (text3 != null) {
                                    try {
                                        ShareUtils.shareAsMarkdownFile(MarkdownDetailPlusImmersiveActivity.this, text3.toString());
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            break;
                            case 4:
                                pendingAction = 1;
                                try {
                                    shareHtmlFile();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 5:
                                pendingAction = 3;
                                try {
                                    sharePdfFile();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 6:
                                pendingAction = 2;
                                try {
                                    shareMore();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 7:
                                pendingAction = 4;
                                try {
                                    shareTextFile();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 8:
                                pendingAction = 6;
                                try {
                                    shareMarkdownFile();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 9:
                                // Save-as asks for a file name once permission is granted; see
                                // showSaveAsDialog.
                                pendingAction = 11;
                                showSaveAsDialog();
                                break;
                            case 10:
                                pendingAction = 17;
                                // exportMarkdownFile(false) here and exportMarkdownFile(true) in
                                // case 12 differ only in the clearEditBg flag handed to the export
                                // callback.
                                exportMarkdownFile(false);
                                break;
                            case 11:
                                showShortcutDialog();
                                break;
                            case 12:
                                pendingAction = 16;
                                exportMarkdownFile(true);
                                break;
                            case 13:
                                // Moving to the recycle bin only sets isDeleted and finishes. The
                                // flag reaches the database through onPause's save path.
                                confirmRecycle();
                                break;
                        }
                    }
                });
            }
        });

        // 长按进入时间设置
        timeText = findViewById(2131298293);
        // Long-pressing the time label opens the edit settings screen pre-filled with a search
        // term; a tap opens the creation-time picker.
        timeText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(MarkdownDetailPlusImmersiveActivity.this, SettingEditActivity.class);
                intent.putExtra("searchContent", getString(2131888155));
                startActivity(intent);
                return true;
            }
        });
        timeText.setOnClickListener(v -> showTimePicker());

        // Folder id 123 is used when the extra is missing; loadNote replaces it with the stored
        // note's folder.
        dirId = getIntent().getLongExtra("dirId", 123L);

        //==============顶部工具栏==============
        topToolRecycler = findViewById(2131297909);
        //==============底部工具栏==============
        bottomToolRecycler = findViewById(2131297910);

        // The toolbars scroll horizontally, so this span count is the number of rows of tool
        // buttons. onResume updates it if the preference changes.
        int lines = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines_markdown", 1);
        topToolRecycler.setLayoutManager(new FixGridLayoutManager(this, lines, LinearLayout.HORIZONTAL, false));
        bottomToolRecycler.setLayoutManager(new FixGridLayoutManager(this, lines, LinearLayout.HORIZONTAL, false));
        //显示Divider
        topToolRecycler.addItemDecoration(new VerticalDividerItemDecoration.Builder(this)
                .sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int getDividerSize(int position, RecyclerView parent) {
                        // The divider size is queried on every layout, so it follows bgPicPath as
                        // it changes without rebuilding the decoration.
                        return FontThemeUtils.getDividerSize(bgPicPath);
                    }
                }).build());
        //显示Divider
        bottomToolRecycler.addItemDecoration(new VerticalDividerItemDecoration.Builder(this)
                .sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int getDividerSize(int position, RecyclerView parent) {
                        return FontThemeUtils.getDividerSize(bgPicPath);
                    }
                }).build());

        // One adapter instance serves both toolbars. toggleReadMode shows only one of the two
        // panels, chosen by the toolbar-position preference.
        toolAdapter = new FunctionMarkdownToolAdapter(this, null);
        topToolRecycler.setAdapter(toolAdapter);
        bottomToolRecycler.setAdapter(toolAdapter);

        final View btnPanel = findViewById(2131298346);
        final View bottomPanel = findViewById(2131297605);
        final int statusBarHeight = QMUIDisplayHelper.getStatusBarHeight(this);
        // 设置滑动区域的上下偏移
        bottomToolRecycler.post(new Runnable() {
            @Override
            public void run() {
                // This is the same band as in updateFloatingPosition, measured once the toolbar
                // exists. For example, a 150 px header, a 120 px panel and an 80 px status bar
                // give a 350 px top edge.
                int topHeight = btnPanel.getMeasuredHeight() + bottomPanel.getMeasuredHeight() + statusBarHeight;
                int bottomHeight = bottomToolRecycler.getMeasuredHeight();
                int screenHeight = MediaUtils.getRealScreenHeight(MarkdownDetailPlusImmersiveActivity.this);
                // The lower limit is the real screen height minus the bottom toolbar's height,
                // e.g. 2400 − 130 = 2270 px. The keyboard is not taken into account yet;
                // updateFloatingPosition does that later.
                int offsetEnd = screenHeight - bottomHeight;
                try {
                    SwipeBackSupport.getPage(MarkdownDetailPlusImmersiveActivity.this)
                            .setTouchRange(topHeight, offsetEnd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        toolAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // Clicks and long clicks go through onToolItemClick and onToolItemLongClick, which
                // pick the action by the item's function code, not by its position.
                onToolItemClick(position);
            }
        });

        toolAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View itemView, int position) {
                onToolItemLongClick(position);
                return true;
            }
        });

        // Both toolbar panels start hidden because isReadMode starts as true. toggleReadMode shows
        // one of them when editing begins.
        findViewById(2131297605).setVisibility(View.GONE);
        findViewById(2131297606).setVisibility(View.GONE);

        // 夜间模式图标
        FunctionMarkdownUtils.initToolBarToggle((ImageView) findViewById(2131296814), getDelegate());

        /* ================== 底部菜单栏 ================== */
        ImageView ivDetailMenu = findViewById(2131296810);
        ivDetailMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MarkdownDetailPlusImmersiveActivity.this, SettingEditMarkdownActivity.class));
            }
        });
        ivDetailMenu.setOnLongClickListener(v -> {
            startActivity(new Intent(MarkdownDetailPlusImmersiveActivity.this, SettingActivity.class));
            return true;
        });

        /* ================== 阅读/编辑切换 ================== */
        ImageView ivReadMode = findViewById(2131296800);
        ivReadMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleReadMode();
            }
        });

        // The background image is hidden with INVISIBLE rather than GONE, so it keeps its place in
        // the layout.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_hide_bg_pic_markdown", false)) {
            findViewById(2131296756).setVisibility(View.INVISIBLE);
        } else {
            findViewById(2131296756).setVisibility(View.VISIBLE);
        }

        editText = findViewById(2131296629);
        if (Build.VERSION.SDK_INT >= 26) {
            // Turns off the platform text classifier on API 26 and above, so selections in the
            // editor do not trigger smart-text suggestions.
            editText.setTextClassifier(null); // 禁用智能文本识别
        }
        scrollView = findViewById(2131297924);
        scrollView.setSmoothScrollingEnabled(true);
        // A double tap scrolls the preview back to the top in read mode. In edit mode it focuses
        // the editor and moves the cursor to offset 0.
        GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isReadMode) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_UP);
                        }
                    });
                } else {
                    if (!editText.hasFocus()) {
                        editText.requestFocus();
                    }
                    editText.setSelection(0);
                }
                return true;
            }
        });
        findViewById(2131298336).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on this view, so it reacts only through the
                // gesture detector.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        charCountText = findViewById(2131298164);
        charCountText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
                // Returning false lets the character-count label keep its normal touch handling
                // while still feeding the detector.
                return false;
            }
        });
        markdownView = findViewById(2131298227);
        // Links in the rendered preview are made clickable through LinkMovementHelper's shared
        // instance.
        markdownView.setMovementMethod(LinkMovementHelper.getInstance());
        applyEditPadding();
        // Editor and preview get the same dp size, so text keeps its scale when switching modes;
        // the default is 18.
        UiUtils.setTextSizeDp(PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size_markdown", 18), editText, markdownView);
        markdownView.setLinkTextColor(DrawableUtils.getThemeColor());

        // The Markwon instance is built once here and reused by updateContentViews and
        // onConfigurationChanged. The syntax-highlight theme is picked from isNightMode() at build
        // time, and switchDayNightMode does not rebuild it.
        markwon = Markwon.builder(this)
                .usePlugin(StrikethroughPlugin.create())
                .usePlugin(TaskListPlugin.create(this))
                .usePlugin(SyntaxHighlightPlugin.create(new Prism4j(new SyntaxGrammar()), isNightMode() ? Prism4jThemeDarkula.create() : Prism4jThemeDefault.create()))
                .usePlugin(HtmlPlugin.create(new HtmlPlugin.HtmlConfigure() {
                    @Override
                    public void configureHtml(@NonNull HtmlPlugin plugin) {
                        // Extra HTML tag handlers cover alignment, video and font tags embedded in
                        // the Markdown.
                        plugin.addHandler(new AlignmentTagHandler())
                                .addHandler(new VideoTagHandler())
                                .addHandler(new FontTagHandler());
                    }
                }))
                .usePlugin(TablePlugin.create(new TablePlugin.ThemeConfigure() {
                    @Override
                    public void configureTheme(TableTheme.Builder builder) {
                        boolean nightMode = isNightMode();
                        // Table rows alternate between two translucent tints, grey at night and
                        // blue by day. Even rows use alpha 0x4D (77/255, about 30%) and odd rows
                        // 0x2D (45/255, about 18%). Borders are 2 px and cell padding is 4 dp.
                        builder.tableBorderWidth(2)
                                .tableEvenRowBackgroundColor(Color.parseColor(nightMode ? "#4Dcccccc" : "#4D9EBCE2"))
                                .tableOddRowBackgroundColor(Color.parseColor(nightMode ? "#2Dcccccc" : "#2D9EBCE2"))
                                .tableCellPadding(UiUtils.dpToPxInt(4));
                    }
                }))
                .usePlugin(PicassoImagesPlugin.create(Picasso.get()))
                .usePlugin(ImagesPlugin.create(new ImagesPlugin.ImagesConfigure() {
                    @Override
                    public void configureImages(@NonNull ImagesPlugin plugin) {
                        // SVG and animated GIF decoders are added, and images may come from data:
                        // URIs, file: paths or the network through OkHttp.
                        plugin.addMediaDecoder(SvgPictureMediaDecoder.create());
                        plugin.addMediaDecoder(GifMediaDecoder.create(true));
                        plugin.addSchemeHandler(DataUriSchemeHandler.create());
                        plugin.addSchemeHandler(FileSchemeHandler.create());
                        plugin.addSchemeHandler(OkHttpNetworkSchemeHandler.create());
                    }
                }))
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void afterSetText(@NonNull TextView textView) {
                        super.afterSetText(textView);
                        // AsyncDrawableScheduler.schedule lets images that finish loading after
                        // the text was set redraw the TextView. unschedule in beforeSetText
                        // detaches the previous text's drawables first.
                        AsyncDrawableScheduler.schedule(textView);
                    }

                    @Override
                    public void beforeSetText(@NonNull TextView textView,
                                              @NonNull Spanned markdown) {
                        super.beforeSetText(textView, markdown);
                        AsyncDrawableScheduler.unschedule(textView);
                    }

                    @Override
                    public void configureConfiguration(MarkwonConfiguration.Builder builder) {
                        super.configureConfiguration(builder);
                        // UrlLinkResolver decides what happens when a link in the preview is
                        // tapped.
                        builder.linkResolver(new UrlLinkResolver());
                    }

                    @Override
                    public void configureTheme(MarkwonTheme.Builder builder) {
                        super.configureTheme(builder);
                        // Narrows the list-bullet width to 4 dp.
                        builder.bulletWidth(UiUtils.dpToPxInt(4));
                    }
                })
                .usePlugin(MarkwonInlineParserPlugin.create())
                // Latex嵌入
                .usePlugin(JLatexMathPlugin.create(editText.getTextSize(), new JLatexMathPlugin.BuilderConfigure() {
                    // The LaTeX text size is the editor's pixel text size at build time, so
                    // font-size changes applied later in onResume do not resize formulas. Inline
                    // formulas are enabled as well as block ones.
                    @Override
                    public void configureBuilder(@NonNull JLatexMathPlugin.Builder builder) {
                        builder.inlinesEnabled(true); // inline math
                    }
                }))
                .build();

        // 设置字体
        try {
            // If the custom font fails, all four views fall back to Typeface.DEFAULT with a toast.
            // onFontChangeEvent repeats the same logic.
            editText.setTypeface(MyApplication.getFont());
            markdownView.setTypeface(MyApplication.getFont());
            if (timeText != null) {
                timeText.setTypeface(MyApplication.getFont());
            }
            if (charCountText != null) {
                charCountText.setTypeface(MyApplication.getFont());
            }
        } catch (Exception e) {
            ToastHelper.showShortToast(getString(2131886996));
            editText.setTypeface(Typeface.DEFAULT);
            markdownView.setTypeface(Typeface.DEFAULT);
            if (timeText != null) {
                timeText.setTypeface(Typeface.DEFAULT);
            }
            if (charCountText != null) {
                charCountText.setTypeface(Typeface.DEFAULT);
            }
        }
        EditTextHelper.subscribeTextChanges(this, editText, new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence chars) {
                String text = chars.toString();
                // Every change re-renders the preview and recounts characters; see
                // updateContentViews.
                updateContentViews(text);
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The editor records the text about to be replaced so its undo history can restore
                // it.
                editText.recordBeforeChange(s, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit marks the note unsaved, including the setText calls from loadNote and
                // onDesktopUpdateEvent. This makes onPause compare the content against the stored
                // note.
                isSaved = false;
                // The live text is mirrored into MyApplication on every change.
                MyApplication.setEditingText(s.toString());
                // A new edit clears the redo history, so redo only works directly after undo.
                editText.clearRedoOnEdit(s);
            }
        });

        permissionHelper = new PermissionHelper2(this);
        permissionHelper.setCallback(new PermissionHelper2.PermissionCallback() {
            @Override
            public void onGranted() {
                // The location is requested only if every permission the helper asks for was
                // granted, not just the one that triggered the callback.
                if (permissionHelper.hasAllPermissions()) {
                    requestLocationInsert();
                }
            }
        });

        // Must be created before the switchDayNightMode call below, which calls setTheme on it.
        dayNightHolder = new DisposableHolder.Builder(this)
                .backgroundColor(2131297594, 2130970806)
                .backgroundColor(2131297511, 2130970797)
                .create();
        try {
            // Applies text colours, toolbar backgrounds and the note colour theme for the current
            // mode. backgroundView, editText and markdownView are already assigned at this point,
            // which applyColorTheme needs.
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        nestedScrollView = findViewById(2131298008);
        // After recreation the note id comes from "tempNoteId", which onSaveInstanceState writes.
        // isNewNote is forced to false, and the fromDir, fromWidget and fromTrash flags are not
        // read on this path.
        if (savedInstanceState != null) {
            isNewNote = false;
            noteId = tempNoteId = savedInstanceState.getLong("tempNoteId");
            loadNote();
        } else {
            fromDir = getIntent().getBooleanExtra("fromDir", false);
            fromWidget = getIntent().getBooleanExtra("fromWidget", false);
            fromTrash = getIntent().getBooleanExtra("fromTrash", false);

            noteId = getIntent().getLongExtra("noteId", -1L);
            // -1 means no note id was passed; in that case nothing is loaded and noteId stays -1.
            if (noteId != -1L) {
                // 编辑笔记
                loadNote();
            }
        }
        // Posted so the event is handled after layout, when updateEditBg's calcEditBgHeight can
        // read a measured height.
        findViewById(2131297862).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
    }

    private void enableSlowDraw() {
        // Process-wide WebView switch; getLayoutId calls this before inflation and logs a failure.
        WebView.enableSlowWholeDocumentDraw();
    }

    /**
     * Flips between preview and editing and rebuilds the visible panels for the new mode. It then
     * recomputes the swipe-back band and re-applies the background once layout has run.
     */
    private void toggleReadMode() {
        isReadMode = !isReadMode;

        if (isReadMode) {
            if (PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_show_float_button", true)) {
                // 从小部件或便签夹打开时不显示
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
            // Leaving edit mode hides the quick-phrase bar and both toolbar panels, shows the
            // preview, and makes the editor's scroll view INVISIBLE.
            findViewById(2131297564).setVisibility(View.GONE);
            findViewById(2131297605).setVisibility(View.GONE);
            findViewById(2131297606).setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            findViewById(2131298008).setVisibility(View.INVISIBLE);
            ((ImageView) findViewById(2131296800)).setImageResource(2131231552);
            // Disabling the editor stops it from taking input or raising the keyboard while the
            // preview is shown.
            editText.setEnabled(false);
            try {
                KeyboardUtils2.hideSoftInput(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ToastHelper.showShortToast(getString(2131887703));
        } else {
            findViewById(2131297868).setVisibility(View.GONE);
            // In edit mode the background image is shown regardless of the hide-in-preview
            // preference.
            findViewById(2131296756).setVisibility(View.VISIBLE);
            // Toolbar position 0 (the default) shows the first panel; any other value shows the
            // second.
            if (PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_position_markdown", 0) == 0) {
                findViewById(2131297605).setVisibility(View.VISIBLE);
                findViewById(2131297606).setVisibility(View.GONE);
            } else {
                findViewById(2131297605).setVisibility(View.GONE);
                findViewById(2131297606).setVisibility(View.VISIBLE);
            }
            scrollView.setVisibility(View.GONE);
            findViewById(2131298008).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(2131296800)).setImageResource(2131231825);
            editText.setEnabled(true);
            ToastHelper.showShortToast(getString(2131886904));
        }

        // Called with null, so no keyboard height is subtracted from the band.
        updateFloatingPosition(null);

        findViewById(2131297862).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
    }

    /**
     * 返回上一篇
     */
    private void finishWithLast() {
        // The Intent's action carries the navigation request, and the caller reads it from the
        // result.
        Intent i = new Intent("last");
        setResult(Activity.RESULT_OK, i);
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    /**
     * 返回下一篇
     */
    private void finishWithNext() {
        Intent i = new Intent("next");
        setResult(Activity.RESULT_OK, i);
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    /**
     * Does the same cleanup and sets the same result as onBackPressed, but does not call finish or
     * the transition here.
     */
    @Override
    protected void onSwipeBack() {
        // 自动删除空的新建笔记
        deleteEmptyNewNote();

        Intent data = new Intent();
        setResult(Activity.RESULT_OK, data);
    }

    @Override
    public void onBackPressed() {
        // 自动删除空的新建笔记
        deleteEmptyNewNote();

        Intent data = new Intent();
        setResult(Activity.RESULT_OK, data);
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    /**
     * Re-renders the preview from the editor text after any configuration change and rebinds the
     * toolbar items. Both orientation branches do the same work.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (markdownView != null && editText != null && markwon != null) {
                markwon.setMarkdown(markdownView, editText.getText().toString());
            }
        } else {
            if (markdownView != null && editText != null && markwon != null) {
                markwon.setMarkdown(markdownView, editText.getText().toString());
            }
        }
        if (toolAdapter != null) {
            toolAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sets the background image, or clears it when uri is null, and recolours the toolbars and two
     * panels. Without an image they get opaque colours; with one they are made partly transparent
     * so the image shows through.
     */
    private void applyEditBgImage(ImageView imageView, Uri uri, boolean isNight) {
        imageView.setImageURI(uri);

        int editToolBg;
        if (isNight) {
            editToolBg = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_night", ResourceUtils.getResourceInt(2131099858));
        } else {
            editToolBg = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_day", ResourceUtils.getResourceInt(2131099857));
        }

        // No image: the toolbar colour comes from preferences (day or night default), and the
        // panels use the opaque day or night colour.
        if (uri == null) {
            findViewById(2131297564).setBackgroundColor(editToolBg);
            findViewById(2131297605).setBackgroundColor(editToolBg);
            findViewById(2131297606).setBackgroundColor(editToolBg);
            int bgColor = ResourceUtils.getResourceInt(isNight ? 2131099787 : 2131099784);
            findViewById(2131297504).setBackgroundColor(bgColor);
            findViewById(2131297508).setBackgroundColor(bgColor);
        } else {
            // Only the two built-in default toolbar colours are faded, and only if their alpha is
            // above 50; a colour the user picked is left as chosen.
            if ((editToolBg == ResourceUtils.getResourceInt(2131099858) || editToolBg == ResourceUtils.getResourceInt(2131099857))
                    && Color.alpha(editToolBg) > 50) {
                // 默认工具栏颜色时降低透明度
                editToolBg = alpha50(editToolBg);
            }

            findViewById(2131297564).setBackgroundColor(editToolBg);
            findViewById(2131297605).setBackgroundColor(editToolBg);
            findViewById(2131297606).setBackgroundColor(editToolBg);
            // With an image, the panel colour is passed through alpha90 before being applied.
            int bgColor = alpha90(ResourceUtils.getResourceInt(isNight ? 2131099787 : 2131099784));
            findViewById(2131297504).setBackgroundColor(bgColor);
            findViewById(2131297508).setBackgroundColor(bgColor);
        }
    }

    /**
     * 背景图修改
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateEditBg(EditBgChangeEvent event) {
        // The background source is chosen in this order: the note's own bgPicPath; then, in night
        // mode, the global night image if enabled; otherwise the global day image if enabled. If
        // none applies, there is no image.
        ImageView ivBg = findViewById(2131296756);

        // The minimum height keeps the image view from shrinking when the keyboard opens; see
        // calcEditBgHeight.
        ivBg.setMinimumHeight(calcEditBgHeight());
        if (!TextUtils.isEmpty(bgPicPath)) {
            Uri imageUri;
            try {
                File file = new File(bgPicPath);
                if (file.exists()) {
                    imageUri = Uri.fromFile(file);
                } else {
                    // A missing note image is cleared only in memory. bgChanged is not set, so the
                    // stored path is replaced at the next write of the note. The early return
                    // skips the applyColorTheme call at the end.
                    ToastHelper.showToast(getString(2131886887));
                    bgPicPath = null;
                    applyEditBgImage(ivBg, null, isNightMode());
                    return;
                }
            } catch (Exception e) {
                imageUri = Uri.parse("file://" + bgPicPath);
            }
            applyEditBgImage(ivBg, imageUri, isNightMode());
        } else if (isNightMode()) {
            boolean enableNightBg = PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg_night", false);
            String picPath = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path_night");
            if (!enableNightBg || TextUtils.isEmpty(picPath)) {
                applyEditBgImage(ivBg, null, true);
            } else {
                Uri imageUri;
                try {
                    File file = new File(picPath);
                    if (file.exists()) {
                        imageUri = Uri.fromFile(file);
                    } else {
                        ToastHelper.showToast(getString(2131886885));
                        // A missing global image is removed from preferences, so the warning
                        // appears only once.
                        PreferenceUtils.remove2("sp_key_of_note_edit_pic_path_night");
                        applyEditBgImage(ivBg, null, true);
                        return;
                    }
                } catch (Exception e) {
                    imageUri = Uri.parse("file://" + picPath);
                }
                applyEditBgImage(ivBg, imageUri, true);
            }
        } else {
            boolean enableBg = PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg", false);
            String picPath = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path");
            if (!enableBg || TextUtils.isEmpty(picPath)) {
                applyEditBgImage(ivBg, null, false);
            } else {
                Uri imageUri;
                try {
                    File file = new File(picPath);
                    if (file.exists()) {
                        imageUri = Uri.fromFile(file);
                    } else {
                        ToastHelper.showToast(getString(2131886885));
                        PreferenceUtils.remove2("sp_key_of_note_edit_pic_path");
                        applyEditBgImage(ivBg, null, false);
                        return;
                    }
                } catch (Exception e) {
                    imageUri = Uri.parse("file://" + picPath);
                }
                applyEditBgImage(ivBg, imageUri, false);
            }
        }

        // Runs last because the background alpha depends on hasEditBg, which reads bgPicPath as
        // updated above.
        applyColorTheme(false, null);
    }

    /**
     * 启动自动保存
     */
    private void startAutoSave() {
        // Any running timer is stopped first, so repeated onResume calls keep only one timer.
        stopAutoSave();
        // The first save runs after 60 s and then every 60 s. saveNote(true) writes only if
        // isContentChanged reports a change, and shows no success toast.
        autoSaveDisposable = AsyncUtils.interval(
                60L,
                60L,
                TimeUnit.SECONDS,
                new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        saveNote(true);
                    }
                });
    }

    /**
     * 停止自动保存
     */
    private void stopAutoSave() {
        // Does nothing when no timer exists or it is already disposed. The field is cleared so the
        // next startAutoSave creates a fresh timer.
        if (autoSaveDisposable != null && !autoSaveDisposable.isDisposed()) {
            autoSaveDisposable.dispose();
            autoSaveDisposable = null;
        }
    }

    @Override
    public void switchDayNightMode() throws Exception {
        // transBar is re-applied after the base switch so the status bar matches the new mode.
        super.switchDayNightMode();
        transBar(this);
        boolean isNightMode = isNightMode();

        // The time and count labels get the mode's text colours, and the container background
        // drawable is picked by mode.
        FontThemeUtils.applyEditTextColors(timeText, charCountText, isNightMode);
        findViewById(2131297568).setBackgroundResource(isNightMode ? 2131231570 : 2131231571);

        // Retargets the holder's colour attributes to the dialog theme of the new mode.
        dayNightHolder.setTheme(FontThemeUtils.getDialogThemeRes(isNightMode));

        // 工具栏背景
        int editToolBg;
        if (isNightMode) {
            editToolBg = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_night", ResourceUtils.getResourceInt(2131099858));
        } else {
            editToolBg = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_day", ResourceUtils.getResourceInt(2131099857));
        }
        // Toolbar backgrounds are set opaque here. updateEditBg later makes them translucent when
        // a background image is active.
        findViewById(2131297564).setBackgroundColor(editToolBg);
        findViewById(2131297605).setBackgroundColor(editToolBg);
        findViewById(2131297606).setBackgroundColor(editToolBg);

        // Both branches do the same steps with day or night values. The adapters reload their
        // configuration so tool and phrase chips pick up the new mode's colours.
        if (isNightMode) {
            if (editText != null) {
                editText.setHintTextColor(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_25_white));
            }
            if (markdownView != null) {
                markdownView.setHighlightColor(ResourceUtils.getResourceInt(2131099803));
            }
            if (markdownView != null) {
                markdownView.setNightMode(true);
            }
            if (toolAdapter != null) {
                toolAdapter.reloadConfig();
            }
            if (fastWordsAdapter != null) {
                fastWordsAdapter.reloadConfig();
            }
        } else {
            if (editText != null) {
                editText.setHintTextColor(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_25_pure_black));
            }
            if (markdownView != null) {
                markdownView.setHighlightColor(ResourceUtils.getResourceInt(2131099802));
            }
            if (markdownView != null) {
                markdownView.setNightMode(false);
            }
            if (toolAdapter != null) {
                toolAdapter.reloadConfig();
            }
            if (fastWordsAdapter != null) {
                fastWordsAdapter.reloadConfig();
            }
        }

        // The note colour theme is re-applied because its code-0 colours and the background alpha
        // differ between day and night.
        applyColorTheme(false, null);

        // The cursor colour is set after the text colours above.
        FontThemeUtils.applyTextCursorColor(this.editText, markdownView);
    }

    /**
     * 加载笔记数据
     */
    private void loadNote() {
        // If no note matches noteId, the editor stays empty and only the Realm close at the end
        // runs.
        Note note = NoteRepository.getNote(getRealm(), noteId);
        if (note != null) {
            dirId = note.getDirId();
            colorCode = note.getColorCode();
            // The stored path is normalised before updateEditBg uses it.
            bgPicPath = FileUtils.normalizePath(note.getBgFilePath());
            customColor = note.getCustomColor();
            // savedColorCode is the baseline that isContentChanged compares colorCode against.
            savedColorCode = note.getColorCode();
            createTimeMillis = note.getCreateTimeMills();
            // Time display type 0 (default) shows the last modification time; type 1 shows the
            // creation time.
            if (PreferenceUtils.getIntOrDefault("sp_key_of_time_type_edit", 0) == 0) {
                timeText.setText(DateTimeUtils.formatFriendlyTime(note.getTimeMills()));
            } else {
                timeText.setText(DateTimeUtils.formatFriendlyTime(note.getCreateTimeMills()));
            }
            int scrollY = note.getLastScrollY();
            int scrollYForWeb = note.getLastWebScrollY();
            String content = note.getContent();

            // The global editing state is set before setText, so anything reading MyApplication
            // during the text change already sees this note.
            MyApplication.setEditingText(content);
            MyApplication.setEditingIsMarkdown(true);
            MyApplication.setEditingNoteId(noteId);
            MyApplication.setEditingCreateTime(createTimeMillis);

            if (editText != null) {
                // setText fires the TextWatcher, so isSaved is false after loading.
                // updateContentViews is also called directly so the preview and count are produced
                // from the loaded text.
                editText.setText(content);
                updateContentViews(content);
                // Scroll restore is posted so it runs after the new text has been laid out.
                editText.post(new MarkdownDetailPlusImmersiveActivity$RestoreScrollRunnable(this, scrollY, scrollYForWeb));
            }
        }
        NoteRepository.closeRealm(getRealm());
    }

    /**
     * Runs two independent io-thread pipelines on the same text and delivers both results on the
     * main thread. One counts characters for the label; the other parses Markdown into a Spanned
     * for the preview.
     */
    private void updateContentViews(String text) {
        // The count pipeline is disposed on ON_STOP, so a result arriving after the screen stops
        // is dropped.
        Observable.just(text)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String content) {
                        return stripForCount(content);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.<String>autoDisposable(
                        AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                .subscribe(new Consumer<String>() {
                               @Override
                               public void accept(String pureText) {
                                   int charCount = pureText.length();
                                   // For example, a stripped text of 5 characters produces "(5"
                                   // followed by the suffix string and ")".
                                   charCountText.setText("(" + charCount + getString(2131886462) + ")");
                                   // Stored as a string for other components that read
                                   // MyApplication.
                                   MyApplication.setEditingCharCount("" + charCount);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        });

        // This subscription uses AndroidLifecycleScopeProvider's default scope. That scope
        // disposes at the lifecycle event matching the one current at subscription, such as
        // ON_PAUSE when subscribed while resumed.
        Observable.just(text)
                .map(new Function<String, Spanned>() {
                    @Override
                    public Spanned apply(String content) {
                        // Parsing runs off the main thread; only setParsedMarkdown, which touches
                        // the view, runs on it.
                        return markwon.toMarkdown(content);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.<Spanned>autoDisposable(
                        AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<Spanned>() {
                               @Override
                               public void accept(Spanned spanned) {
                                   if (markwon != null
                                           && markdownView != null
                                           && spanned != null) {
                                       markwon.setParsedMarkdown(markdownView, spanned);
                                   }
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        });
    }

    /**
     * 是否内容有修改
     *
     * @param content
     * @param note
     * @return
     */
    private boolean isContentChanged(String content, Note note) {
        // True if anything differs from the stored note or the text is empty, so an empty note
        // counts as changed on every check. For example, identical text with colorCode 2 against a
        // savedColorCode of 0 counts as a change.
        return dirChanged ||
                !content.equals(note.getContent()) ||
                content.length() == 0 ||
                savedColorCode != colorCode ||
                colorChanged || bgChanged ||
                createTimeChanged;
    }

    private String stripForCount(String input) {
        String trimmed = NoteRepository.trimContent(input, true);
        return trimmed.replace(" ", "")
                .replace("\t", "")
                .replace("\0", "")
                .replace("\u3000", "")
                .replace("\n", "");
    }

    /**
     * 保存笔记数据
     *
     * @param isAuto 是否自动保存，如果自动保存就不提示保存成功
     */
    private void saveNote(boolean isAuto) {
        // Returns without feedback when the note no longer exists in Realm.
        Note note = NoteRepository.getNote(getRealm(), noteId);
        if (note != null) {
            String content = editText.getText().toString();
            if (isContentChanged(content, note)) {
                try {
                    Realm realm = getRealm();
                    // Realm does not allow a transaction to begin while another is open on the
                    // same instance. Any open transaction is therefore cancelled first, discarding
                    // its uncommitted changes.
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.beginTransaction();
                    note.setContent(content);
                    try {
                        // The title is derived from the trimmed content; if that throws, the raw
                        // content is used.
                        note.setTitle(NoteRepository.trimContent(content, true));
                    } catch (Exception e) {
                        e.printStackTrace();
                        note.setTitle(content);
                    }
                    try {
                        // The first image reference in the Markdown is stored separately. If
                        // extraction throws, the previous value stays.
                        note.setFirstImgPath(AttachmentUtils.extractFirstMarkdownImage(content));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The list preview is built from the title with Markdown syntax stripped,
                        // falling back to the title itself.
                        note.setPreviewContent(MarkdownUtils.stripMarkdown(note.getTitle()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        note.setPreviewContent(note.getTitle());
                    }
                    // The folder is written only after a folder change. A folder id of 0 is
                    // replaced by 123, and id 123 clears the password. Any other folder copies
                    // that folder's password or, if the folder is not found, the
                    // "sp_key_of_selected_dir_pwd" preference.
                    if (dirChanged) {
                        if (dirId == 0L) {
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
                    // The delete flag only moves from false to true here, so a note already in the
                    // recycle bin stays there when saved.
                    if (!note.isDelete()) {
                        note.setDelete(isDeleted);
                    }
                    // The display date, time and modification millis are refreshed on every write.
                    note.setDate(DateTimeUtils.getCurrentDate());
                    note.setTime(DateTimeUtils.getCurrentAmPmTime());
                    note.setTimeMills(System.currentTimeMillis());
                    note.setCustomColor(customColor);
                    note.setBgFilePath(bgPicPath);
                    note.setColorCode(colorCode);
                    if (createTimeChanged) {
                        // A creation time of 0 is replaced by the current time.
                        note.setCreateTimeMills(createTimeMillis == 0L ? System.currentTimeMillis() : createTimeMillis);
                    }
                    try {
                        // Empty content is turned into null before the first-letter lookup.
                        note.setFirstLetter(PinyinUtils2.getFirstLetter(emptyToNull(content)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // After commit the baselines and dirty flags are reset, so the next
                    // isContentChanged compares against what was just written.
                    realm.commitTransaction();
                    savedColorCode = colorCode;
                    isSaved = true;
                    createTimeChanged = false;
                    dirChanged = false;
                    colorChanged = false;
                    bgChanged = false;
                    if (!isAuto) {
                        ToastHelper.showShortToast(getString(2131887863));
                    }

                    // Recorded only after a successful commit. An exception thrown after
                    // beginTransaction skips the commit, and the next write cancels that open
                    // transaction before starting its own.
                    VipSyncUtils.updateLastEditTime();
                } catch (Exception e) {
                    e.printStackTrace();
                    String errMsg = e.toString();
                    // The exception is matched by class name in its text. IllegalArgumentException
                    // gets its own message; anything else shows a generic message followed by the
                    // exception message.
                    if (errMsg.contains("IllegalArgumentException")) {
                        ToastHelper.showShortToast(getString(2131886918));
                    } else {
                        ToastHelper.showShortToast(getString(2131887861) + e.getMessage());
                    }
                }
            } else {
                // A manual save with nothing to write reports that with a toast; the timer stays
                // silent.
                if (!isAuto) {
                    ToastHelper.showShortToast(getString(2131886642));
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoubleClickEvent(DoubleClickEvent event) {
        // Acts only in preview, switching to editing. This toast is shown in addition to the one
        // toggleReadMode already shows.
        if (isReadMode) {
            toggleReadMode();
            ToastHelper.showShortToast(getString(2131886904));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopSaveEvent(DesktopSaveEvent event) {
        // Desktop save requests use the manual path, so success or "nothing changed" toasts
        // appear; errors are ignored.
        try {
            saveNote(false);
        } catch (Exception e) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopUndoEvent(DesktopUndoEvent event) {
        try {
            // Undo and redo from Desktop* events drive the editor's own history, and errors are
            // ignored.
            editText.undo();
        } catch (Exception e) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopRedoEvent(DesktopRedoEvent event) {
        try {
            editText.redo();
        } catch (Exception e) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopUpdateEvent(DesktopUpdateEvent event) {
        String content = event.getContent();
        // Only content for the open note is applied. isSyncing brackets the setText so selection
        // events raised during it are skipped.
        if (content != null && event.getNoteId() == noteId) {
            isSyncing = true;
            if (!editText.isFocused()) {
                editText.requestFocus();
            }
            // The cursor offset is restored only if it still fits the new text. For example,
            // offset 40 is kept when the new text has 60 characters and is not applied when it has
            // 30.
            int cursor = editText.getSelectionStart();
            editText.setText(content);
            if (cursor <= editText.length()) {
                editText.setSelection(cursor);
            }
            isSyncing = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopSelectionEvent(DesktopSelectionEvent event) {
        // Events for other notes are ignored.
        if (event.getNoteId() != noteId) {
            return;
        }
        if (!editText.isFocused()) {
            editText.requestFocus();
        }
        // Focus is taken first; while onDesktopUpdateEvent is replacing the text, the selection
        // itself is left alone.
        if (isSyncing) {
            return;
        }
        int len = editText.length();
        // An out-of-range start or end moves the cursor to the end instead; for example, start 70
        // on a 50-character text places it at 50.
        if (event.getStart() < 0 || event.getStart() > len || event.getEnd() > len) {
            editText.setSelection(len);
            if (isReadMode) {
                // In preview mode both scroll views move to the y of the cursor's line, so the
                // position is also visible in the rendered text.
                int cursorScroll = EditTextHelper.getCursorScrollY(editText, len - 1, 0);
                nestedScrollView.scrollTo(0, cursorScroll);
                scrollView.scrollTo(0, cursorScroll);
            }
            return;
        }
        editText.setSelection(event.getStart(), event.getEnd());
        if (isReadMode) {
            int cursorScroll = EditTextHelper.getCursorScrollY(editText, event.getStart(), 0);
            nestedScrollView.scrollTo(0, cursorScroll);
            scrollView.scrollTo(0, cursorScroll);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenWebViewUrlEvent(OpenWebViewUrlEvent event) {
        // The URL comes straight from the event and is opened through BrowserUtils.
        BrowserUtils.openUrl(this, event.getUrl());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaddingChangeEvent(PaddingChangeEvent event) {
        applyEditPadding();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreviewEditBgChangeEvent(PreviewEditBgChangeEvent event) {
        // In preview mode the background image follows the hide preference; in edit mode it stays
        // visible, as toggleReadMode set it.
        if (isReadMode) {
            if (PreferenceUtils.getBoolean2("sp_key_of_is_hide_bg_pic_markdown", false)) {
                findViewById(2131296756).setVisibility(View.INVISIBLE);
                return;
            }
            findViewById(2131296756).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers the open note globally; onDetachedFromWindow and onDestroy reset it to 0.
        MyApplication.setEditingNoteId(noteId);

        // 日期方向
        applyTimeOrientation();

        // 加载快捷词
        loadFastWords();

        // The steps from here on re-apply settings that may have changed on other screens while
        // this one was paused.
        if (markdownView != null) {
            markdownView.loadPreferences();
        }
        int saveFontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size_markdown", 18);
        // fontSize keeps the value read in initView, so once the preference differs, the size is
        // re-applied on every later resume.
        if (fontSize != saveFontSize) {
            UiUtils.setTextSizeDp(saveFontSize, editText, markdownView);
        }
        // 编辑器行高、字间距
        int lineSpacing = PreferenceUtils.getIntOrDefault("sp_key_of_line_spacing_markdown", 6);
        // Spacing is compared in whole pixels against the dp preference (default 6) and applied to
        // both editor and preview.
        if ((int) editText.getLineSpacingExtra() != UiUtils.dpToPxInt(lineSpacing)) {
            try {
                editText.setLineSpacing(UiUtils.dpToPxInt(lineSpacing), 1.0F);
                // 预览的时候保持一致
                markdownView.setLineSpacing(UiUtils.dpToPxInt(lineSpacing), 1.0F);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int charSpacing = PreferenceUtils.getIntOrDefault("sp_key_of_char_spacing_markdown", 0);
        // The preference is in hundredths of an em, so 5 means setLetterSpacing(0.05f). The
        // comparison multiplies the current spacing by 100 and truncates it to an int.
        if ((int) (editText.getLetterSpacing() * 100) != charSpacing) {
            editText.setLetterSpacing(charSpacing / 100F);
            // 预览的时候保持一致
            markdownView.setLetterSpacing(charSpacing / 100F);
        }

        // 更新列数
        RecyclerView.LayoutManager manager = topToolRecycler.getLayoutManager();
        // Span counts are changed in place rather than replacing the layout managers.
        if (manager instanceof FixGridLayoutManager) {
            FixGridLayoutManager fixManager = (FixGridLayoutManager) manager;
            int oldSpanCount = fixManager.getSpanCount();
            int lines = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines_markdown", 1);
            if (lines != oldSpanCount) {
                fixManager.setSpanCount(lines);
            }
        }
        // 底部
        manager = bottomToolRecycler.getLayoutManager();
        if (manager instanceof FixGridLayoutManager) {
            FixGridLayoutManager fixManager = (FixGridLayoutManager) manager;
            int oldSpanCount = fixManager.getSpanCount();
            int lines = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines_markdown", 1);
            if (lines != oldSpanCount) {
                fixManager.setSpanCount(lines);
            }
        }

        // 预览模式
        try {
            // Syncs the toolbar toggle icon with the current mode; a failure is only logged.
            FunctionMarkdownUtils.updateToolBarToggle(isReadMode, getDelegate());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            refreshToolButtons();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_save", true)) {
            // The timer runs only while resumed, because onPause stops it.
            startAutoSave();
        }
    }

    private void applyTimeOrientation() {
        // Value 0 lays the time and count out in one row, centred vertically. Any other value
        // (default 1) stacks them, aligned to the start. Each orientation is set only if it
        // actually changes.
        int timeOrientation = PreferenceUtils.getIntOrDefault("sp_key_of_time_qty_orientation", 1);
        if (timeOrientation == 0) {
            LinearLayout timeLayout = findViewById(2131297600);
            if (timeLayout.getOrientation() != LinearLayout.HORIZONTAL) {
                timeLayout.setOrientation(LinearLayout.HORIZONTAL);
                timeLayout.setGravity(Gravity.CENTER_VERTICAL);
            }
        } else {
            LinearLayout timeLayout = findViewById(2131297600);
            if (timeLayout.getOrientation() != LinearLayout.VERTICAL) {
                timeLayout.setOrientation(LinearLayout.VERTICAL);
                timeLayout.setGravity(Gravity.START);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the global editing state and stops the timer when the window goes away.
        MyApplication.setEditingNoteId(0L);
        MyApplication.setEditingText(null);
        MyApplication.setEditingCharCount("");
        stopAutoSave();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // A failed save is only logged, and the timer is still stopped.
            autoSaveOnPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopAutoSave();
    }

    private void autoSaveOnPause() {
        // Decision order: if already saved, only scroll state is stored; if the note is gone,
        // saveScrollState runs and finds nothing to write; if content or flags changed, a full
        // save runs through saveNoteContent without finishing; otherwise only scroll state is
        // stored.
        if (!isSaved) {
            Note note = NoteRepository.getNote(getRealm(), noteId);
            if (note != null) {
                String content = editText.getText().toString();
                if (isContentChanged(content, note)) {
                    saveNoteContent(note, content, false);
                } else {
                    saveScrollState();
                }
            } else {
                saveScrollState();
            }
        } else {
            saveScrollState();
        }
    }

    /**
     * 保存滚动位置和光标位置
     */
    private void saveScrollState() {
        // Stores the editor scroll offset, cursor position, preview scroll offset and delete flag
        // in one transaction, then closes the Realm and sets RESULT_OK.
        View editScroll = findViewById(2131298008);
        if (editScroll != null) {
            Note note = NoteRepository.getNote(getRealm(), noteId);
            if (note != null) {
                int scrollY = editScroll.getScrollY();
                int cursorPos = editText.getSelectionStart();
                Realm realm = getRealm();
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                realm.beginTransaction();
                note.setLastScrollY(scrollY);
                note.setLastSelection(cursorPos);
                if (!note.isDelete()) {
                    note.setDelete(isDeleted);
                    // A note newly moved to the recycle bin also gets its modification time set to
                    // now.
                    if (isDeleted) {
                        note.setTimeMills(System.currentTimeMillis());
                    }
                }
                if (scrollView != null) {
                    note.setLastWebScrollY(scrollView.getScrollY());
                }
                realm.commitTransaction();
                // The Realm is closed after this write.
                if (!realm.isClosed()) {
                    realm.close();
                }
                if (isDeleted) {
                    VipSyncUtils.updateLastEditTime();
                }
                // RESULT_OK is set only when a note was actually written.
                setResult(Activity.RESULT_OK, new Intent());
            }
        }
    }

    @Override
    protected void onStop() {
        // Exceptions from the base onStop are swallowed.
        try {
            super.onStop();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Stores the open note's id under "tempNoteId", the value initView reads back on
            // recreation.
            outState.putLong("tempNoteId", noteId);
            // Failures while saving state are ignored, and the Realm is closed afterwards either
            // way.
            super.onSaveInstanceState(outState);
        } catch (Exception e) {

        }
        try {
            NoteRepository.closeRealm(getRealm());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Stops location updates before the activity goes away, then clears the global editing
            // id.
            releaseLocationFetcher();
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyApplication.setEditingNoteId(0L);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the permission helper before the picker and crop handling.
        if (permissionHelper != null) {
            permissionHelper.onActivityResult(requestCode, resultCode, data);
        }

        if (imagePicker != null) {
            // pendingAction decides what a file-picker result means: 0 is a background image, 20
            // an audio file and 21 a video file.
            if (pendingAction == 0) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = imagePicker.getFiles();
                    // Only the first picked file is used.
                    if (files.length > 0) {
                        File file = files[0];
                        if (file.exists()) {
                            // The image is compressed first. The callback then starts cropping on
                            // the compressed output, and the cropped file comes back to this
                            // method with a crop request code.
                            BitmapUtils.compressPicture(file, new com.zxy.tiny.callback.FileWithBitmapCallback() {
                                @Override
                                public void callback(boolean ok, Bitmap bitmap, String outputPath, Throwable error) {
                                    closeDialog();
                                    ImageCropper.startCropWithView(MarkdownDetailPlusImmersiveActivity.this, bitmap, outputPath, true, true);
                                }
                            });
                        } else {
                            ToastHelper.showShortToast(getString(2131887153));
                        }
                    }
                }
            } else if (pendingAction == 20) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = imagePicker.getFiles();
                    if (files.length > 0) {
                        // The audio is copied by FileUtils.importAudioFile; a null path means the
                        // import failed, and nothing is inserted.
                        String path = FileUtils.importAudioFile(files[0]);
                        if (path != null) {
                            insertAudioFile(path);
                        } else {
                            ToastHelper.showShortToast("插入失败～");
                        }
                    }
                }
            } else if (pendingAction == 21) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = imagePicker.getFiles();
                    if (files.length > 0) {
                        // Video follows the same steps through FileUtils.importVideoFile and
                        // insertVideoFile.
                        String path = FileUtils.importVideoFile(files[0]);
                        if (path != null) {
                            insertVideoFile(path);
                        } else {
                            ToastHelper.showShortToast("插入失败～");
                        }
                    }
                }
            }
        }

        if (resultCode == Activity.RESULT_OK) {
            // Both croppers end the same way: the cropped file becomes the note's background,
            // bgChanged marks it for the next save, and an EditBgChangeEvent redraws the
            // background.
            if (requestCode == UCrop.REQUEST_CROP) { //裁剪背景图
                if (data != null) {
                    final Uri resultUri = UCrop.getOutput(data);
                    String path = FileUtils.resolveFilePath(resultUri);
                    if (path != null) {
                        bgPicPath = path;
                        bgChanged = true;
                        EventBus.getDefault().post(new EditBgChangeEvent());
                        ToastHelper.showShortToast(getString(2131887155));
                    }
                }
            } else if (requestCode == 153) {
                // Request code 153 reopens the shortcut dialog.
                showShortcutDialog();
            } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) { //裁剪自定义图片
                // CropImage.getActivityResult extracts the crop output from the result Intent.
                CropImageView.CropResult result = CropImage.getActivityResult(data);
                String path = FileUtils.resolveFilePath(result.getUri());
                if (path != null) {
                    bgPicPath = path;
                    bgChanged = true;
                    EventBus.getDefault().post(new EditBgChangeEvent());
                    ToastHelper.showShortToast(getString(2131887155));
                }
            }
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
            // A crop error shows its message when one is available.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (result != null) {
                Throwable error = result.getError();
                if (error != null) {
                    ToastHelper.showShortToast(error.getMessage());
                }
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
     * 显示时间选择器
     */
    private void showTimePicker() {
        // The picker is built once and reused; later calls only reset its date.
        if (timePicker == null) {
            Calendar selectedDate = Calendar.getInstance();
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            // Selectable range runs from the first day of the current month 100 years ago to the
            // same moment one year ahead.
            endDate.add(Calendar.YEAR, 1);//明年
            startDate.add(Calendar.YEAR, -100);//前100年
            startDate.set(Calendar.DAY_OF_MONTH, 1);//设置为1号

            // The picker shows year, month, day, hour and minute wheels (seconds off, per the
            // setType flags), with cyclic wheels and five visible items.
            timePicker = new pickerbuilder.TimePickerBuilder(MarkdownDetailPlusImmersiveActivity.this, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // Only the in-memory creation time changes; createTimeChanged makes the next
                    // save write it.
                    createTimeMillis = date.getTime();
                    createTimeChanged = true;
                    // With time display type 1, the label switches to the new creation time. With
                    // type 0 it keeps the modification time, and a toast explains which time is
                    // shown.
                    if (PreferenceUtils.getIntOrDefault("sp_key_of_time_type_edit", 0) == 1) {
                        timeText.setText(DateTimeUtils.formatMonthDay(createTimeMillis) +
                                " " + DateTimeUtils.formatWeek(createTimeMillis) +
                                " " + DateTimeUtils.formatAmPmTimeMillis(createTimeMillis));
                        ToastHelper.showShortToast("创建时间已修改，当前显示的是创建时间");
                    } else {
                        ToastHelper.showShortToast("创建时间已修改，当前显示的是最近修改时间");
                    }
                }
            })
                    .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                        @Override
                        public void onTimeSelectChanged(Date date) {
                            updateDateLabels(date);
                        }
                    })
                    .setLayoutRes(2131493252, new MarkdownDetailPlusImmersiveActivity$PickerLayoutListener(this))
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
                    .setTitleBgColor(0xff666666)
                    .setBgColor(0x00000000)
                    .setDate(selectedDate)
                    .setRangDate(startDate, endDate)
                    .setLabel(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131888588), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887379), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131886725), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887111), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887377), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887910))
                    .isCenterLabel(false)
                    .isDialog(false)
                    .setItemVisibleCount(5)
                    .build();
        }

        Calendar cal = Calendar.getInstance();
        // Opens at the stored creation time, or at the current time when that is 0.
        cal.setTimeInMillis(createTimeMillis == 0L ? System.currentTimeMillis() : createTimeMillis);
        timePicker.setDate(cal);
        // 显示日期选择器
        timePicker.show();
        // dateText may be null, so the header is filled only when the view exists.
        if (dateText != null) {
            dateText.setText(DateTimeUtils.formatDateTimeOfDate(cal.getTime()) + " (" + DateTimeUtils.formatWeek(cal.getTime()) + ")");
        }
        // Highlights the today, yesterday or day-before chip for the date the picker opens at.
        updateDateLabels(cal.getTime());
        // The keyboard is hidden or toggled so it does not cover the picker.
        try {
            KeyboardUtils2.hideOrToggleSoftInput(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存快捷词排序
     */
    private void saveFastWordOrder() {
        // The list is rebound first; then every phrase gets its 1-based list position as sortIndex
        // and is saved one at a time. For example, dragging C to the front of A, B, C stores C=1,
        // A=2, B=3.
        fastWordsAdapter.notifyDataSetChanged();
        List<NoteFastWord> words = fastWordsAdapter.getData();
        if (words != null) {
            for (int i = 0; i < words.size(); i++) {
                NoteFastWord w = words.get(i);
                w.setSortIndex(i + 1);
                w.save();
            }
        }
    }

    /**
     * 选择的日期改变
     *
     * @param date
     */
    final void updateDateLabels(Date date) {
        if (dateText != null) {
            dateText.setText(DateTimeUtils.formatDateTime(date.getTime()) + " (" + DateTimeUtils.formatWeek(date.getTime()) + ")");
        }

        // Each chip is highlighted when the picked date falls on its day: theme-coloured text on a
        // 50% theme fill. Otherwise it gets white text on a light black fill.
        if (todayView != null) {
            boolean isToday = DateTimeUtils.isToday(date);
            todayView.setTextColor(isToday ? DrawableUtils.getThemeColor() : ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.white));
            // mutate() gives this view its own drawable state, so changing its fill does not
            // recolour other views sharing the same background resource.
            GradientDrawable range0 = (GradientDrawable) todayView.getBackground().mutate();
            range0.setColor(isToday ? QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), 0.5F)
                    : ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
        }
        if (yesterdayView != null) {
            boolean isYesterday = DateTimeUtils.isYesterday(date);
            yesterdayView.setTextColor(isYesterday ? DrawableUtils.getThemeColor() : ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.white));
            GradientDrawable range1 = (GradientDrawable) yesterdayView.getBackground().mutate();
            range1.setColor(isYesterday ? QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), 0.5F)
                    : ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
        }
        if (dayBeforeYesterdayView != null) {
            boolean isDayBeforeYesterday = DateTimeUtils.isDayBeforeYesterday(date);
            dayBeforeYesterdayView.setTextColor(isDayBeforeYesterday ? DrawableUtils.getThemeColor() : ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.white));
            GradientDrawable range2 = (GradientDrawable) dayBeforeYesterdayView.getBackground().mutate();
            range2.setColor(isDayBeforeYesterday ? QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), 0.5F)
                    : ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
        }
    }

    /**
     * 定位并插入地址
     */
    private void requestLocationInsert() {
        // The fetcher is created lazily and kept so onDestroy can call stopUpdates.
        if (locationFetcher == null) {
            locationFetcher = new LocationFetcher(this);
        }
        locationFetcher.requestLocation(locationText -> {
            // The location text is inserted at the selection start and does not replace a
            // selection; a negative start appends it to the end.
            int cursor = editText.getSelectionStart();
            if (cursor < 0) {
                editText.append(locationText);
                return;
            }
            Editable editable = editText.getText();
            if (editable != null) {
                editable.insert(cursor, locationText);
            }
        });
    }

    /**
     * 释放定位获取器
     */
    private void releaseLocationFetcher() {
        if (locationFetcher != null) {
            locationFetcher.stopUpdates();
        }
    }

    /**
     * 颜色标记
     */
    private void showColorTagDialog() {
        // Any open view dialog is dismissed before the colour dialog is built.
        DialogUtils.dismissViewDialog();
        View contentView = LayoutInflater.from(this).inflate(2131493256, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(contentView);

        boolean isNight = isNightMode();
        contentView.findViewById(2131297594)
                .setBackgroundResource(isNight ? 2131230885 : 2131230884);

        final RecyclerView rv = contentView.findViewById(2131297891);
        rv.setLayoutManager(new FixLinearLayoutManager(this, LinearLayout.HORIZONTAL, false));

        // Entries are added in colour-code order 0 to 5, each marked chosen if it matches the
        // current colorCode. Labels for codes 1 to 4 come from user-set preferences, with string
        // resources as defaults.
        List<ChooseColorEntity> list = new ArrayList<>();
        list.add(new ChooseColorEntity("标准", 0, colorCode == 0));
        list.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_yellow_text", getString(2131888589)), 1, colorCode == 1));
        list.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_blue_text", getString(2131886407)), 2, colorCode == 2));
        list.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_green_text", getString(2131887033)), 3, colorCode == 3));
        list.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_red_text", getString(2131887785)), 4, colorCode == 4));
        list.add(new ChooseColorEntity(getString(2131886708), 5, colorCode == 5));

        final ChooseColorMarkdownRvAdapter adapter = new ChooseColorMarkdownRvAdapter(this, list);
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                // The tapped position is used directly as colorCode, which relies on the list
                // order above matching codes 0 to 5.
                colorCode = position;
                for (ChooseColorEntity entity : adapter.getData()) {
                    entity.setChoose(entity.getColorCode() == colorCode);
                }
                adapter.notifyDataSetChanged();

                // changePrefs is true, so choosing code 5 immediately opens the custom colour
                // picker.
                applyColorTheme(true, adapter);
            }
        });
        rv.setAdapter(adapter);

        // The dialog is shown only while isActVisible() is true.
        if (isActVisible()) {
            DialogUtils.showViewDialog(this, contentView, true, null);
        }
    }

    /**
     * 显示自定义颜色选择器
     */
    private void showSignColorPicker(int initialColor, final ChooseColorMarkdownRvAdapter adapter) {
        // The picker is given "sp_key_of_note_sign_color" as its key and a default colour
        // resource, and returns the chosen colour through onResult.
        ColorPickerUtils.showColorPickerSimple(this, null, "sp_key_of_note_sign_color",
                ResourceUtils.getResourceInt(2131100906), new ColorPickerUtils.OnColorResultListener() {
                    @Override
                    public void onResult(int newColor) {
                        // colorChanged is set only when the colour actually differs, so picking
                        // the current colour again does not force a save.
                        colorChanged = customColor != newColor;
                        customColor = newColor;
                        // The background is a blend 10% of the way from white towards the chosen
                        // colour, then given the background alpha. Pure red, for example, gives
                        // roughly (255, 229, 229) before alpha.
                        int bgColor = applyBgAlpha(QMUIColorHelper.computeColor(Color.WHITE, newColor, 0.1f));
                        backgroundView.setBackgroundColor(bgColor);
                        editText.setTextColor(newColor);
                        markdownView.setTextColor(newColor);
                        if (adapter != null) {
                            adapter.setSelectedColor(newColor);
                        }
                    }
                });
    }

    private void applyColorTheme(boolean changePrefs, final ChooseColorMarkdownRvAdapter dialogAdapter) {
        // Sets the background view and both text colours for the current colorCode; a code outside
        // 0 to 5 leaves them unchanged.
        switch (colorCode) {
            case 0: {
                boolean isNight;
                // Code 0 works out night mode itself rather than calling isNightMode(): by time of
                // day when automatic night mode is on (default), otherwise from the manual
                // preference.
                if (PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_auto", true)) {
                    isNight = DateTimeUtils.isNightTime();
                } else {
                    isNight = PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_hand", false);
                }
                // Night and day read separate font-colour preferences but the same
                // background-colour preference, differing in how the alpha is applied.
                if (isNight) {
                    // 夜间字体
                    int textColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night_markdown", ResourceUtils.getResourceInt(2131100907));
                    // 夜间背景
                    int bgColor = applyBgAlphaForMode(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color_markdown", ResourceUtils.getResourceInt(2131099832)), true);
                    backgroundView.setBackgroundColor(bgColor);

                    editText.setTextColor(textColor);
                    markdownView.setTextColor(textColor);
                } else {
                    // 日间字体
                    int textColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_markdown", ResourceUtils.getResourceInt(2131100906));
                    // 日间背景
                    int bgColor = applyBgAlphaForMode(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color_markdown", ResourceUtils.getResourceInt(2131099832)), false);
                    backgroundView.setBackgroundColor(bgColor);

                    editText.setTextColor(textColor);
                    markdownView.setTextColor(textColor);
                }
                break;
            }
            case 1: {
                // 黄色标签背景
                int noteLabelBgColor = applyBgAlpha(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_bg",
                        ResourceUtils.getResourceInt(2131099881)));
                // 黄色标签
                int noteLabelTextColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow",
                        ResourceUtils.getResourceInt(2131100908));
                // Codes 1 to 4 use user-set label colours with resource defaults, and applyBgAlpha
                // decides day or night through isNightMode().
                backgroundView.setBackgroundColor(noteLabelBgColor);
                editText.setTextColor(noteLabelTextColor);
                markdownView.setTextColor(noteLabelTextColor);
                break;
            }
            case 2: {
                // 蓝色标签背景
                int noteLabelBgColor = applyBgAlpha(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_bg",
                        ResourceUtils.getResourceInt(2131099763)));
                // 蓝色标签
                int noteLabelTextColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue",
                        ResourceUtils.getResourceInt(2131100903));
                backgroundView.setBackgroundColor(noteLabelBgColor);
                editText.setTextColor(noteLabelTextColor);
                markdownView.setTextColor(noteLabelTextColor);
                break;
            }
            case 3: {
                // 绿色标签背景
                int noteLabelBgColor = applyBgAlpha(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_bg",
                        ResourceUtils.getResourceInt(2131099800)));
                // 绿色标签
                int noteLabelTextColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green",
                        ResourceUtils.getResourceInt(2131100904));
                backgroundView.setBackgroundColor(noteLabelBgColor);
                editText.setTextColor(noteLabelTextColor);
                markdownView.setTextColor(noteLabelTextColor);
                break;
            }
            case 4: {
                // 红色标签背景
                int noteLabelBgColor = applyBgAlpha(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_bg",
                        ResourceUtils.getResourceInt(2131099826)));
                // 红色标签
                int noteLabelTextColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red",
                        ResourceUtils.getResourceInt(2131100905));
                backgroundView.setBackgroundColor(noteLabelBgColor);
                editText.setTextColor(noteLabelTextColor);
                markdownView.setTextColor(noteLabelTextColor);
                break;
            }
            case 5: {
                int color = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color",
                        ResourceUtils.getResourceInt(2131100906));
                // customColor is reloaded from the preference on every call, so it tracks the last
                // colour stored under that key.
                customColor = color;
                int bgColor = applyBgAlpha(QMUIColorHelper.computeColor(Color.WHITE, color, 0.1f));
                backgroundView.setBackgroundColor(bgColor);
                editText.setTextColor(color);
                markdownView.setTextColor(color);
                // Only the colour dialog passes true, so re-applying the theme elsewhere never
                // opens the picker.
                if (changePrefs) {
                    // 自定义
                    showSignColorPicker(color, dialogAdapter);
                }
                break;
            }
        }
    }

    private void confirmRecycle() {
        // With the confirmation preference on (default), a dialog asks first; otherwise the note
        // is marked at once.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_recycle_confirm_hint", true)) {
            DialogUtils.dismissMessageDialog();

            DialogUtils.showSimpleMessageDialog(getContext(),
                    isNightMode(),
                    getString(2131886136),
                    "确定将该便签加入回收站么？\n（回收站入口在便签夹下方）", false, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String text) {
                            // isDeleted is written to the note by onPause's save path after
                            // finish.
                            isDeleted = true;
                            finishWithResult();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        } else {
            isDeleted = true;
            finishWithResult();
        }
    }

    private void finishWithResult() {
        Intent data = new Intent();
        setResult(Activity.RESULT_OK, data);
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontChangeEvent(FontChangeEvent event) {
        // The app-wide font is reloaded before being applied. If that fails, all four views fall
        // back to the default typeface.
        MyApplication.updateFont();
        try {
            editText.setTypeface(MyApplication.getFont());
            markdownView.setTypeface(MyApplication.getFont());
            if (timeText != null) {
                timeText.setTypeface(MyApplication.getFont());
            }
            if (charCountText != null) {
                charCountText.setTypeface(MyApplication.getFont());
            }
        } catch (Exception e) {
            ToastHelper.showShortToast(getString(2131886996));
            editText.setTypeface(Typeface.DEFAULT);
            markdownView.setTypeface(Typeface.DEFAULT);
            if (timeText != null) {
                timeText.setTypeface(Typeface.DEFAULT);
            }
            if (charCountText != null) {
                charCountText.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    /**
     * 键盘显示或隐藏
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardHideOrShowEvent(KeyboardHideOrShowEvent event) {
        try {
            boolean isMultiWindow = false;
            // 如果是多窗口下，直接隐藏
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // In multi-window mode (API 24 and above), the quick-phrase bar is hidden whatever
                // the keyboard does, and both adapters rebind.
                if (isInMultiWindowMode()) {
                    isMultiWindow = true;
                    if (toolAdapter != null) {
                        toolAdapter.notifyDataSetChanged();
                    }
                    if (fastWordsAdapter != null) {
                        fastWordsAdapter.notifyDataSetChanged();
                    }
                }
            }
            View view = findViewById(2131297564);
            // The quick-phrase bar follows the keyboard only when Markdown quick phrases are
            // enabled (default on); otherwise its visibility is not touched here.
            if (view != null && PreferenceUtils.getBoolean2("sp_key_of_is_fast_words_enable_markdown", true)) {
                if (isMultiWindow) {
                    view.setVisibility(View.GONE);
                } else {
                    int visible = event.isShow() ? View.VISIBLE : View.GONE;
                    view.setVisibility(visible);
                }
            }

            // 位置
            updateFloatingPosition(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 阅读模式音量键翻页
        if (isReadMode && PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_voice_key", true)) {
            // In preview with the volume-key preference on (default), volume up and down page the
            // preview and are consumed. Other keys, and all keys while editing, go to the base
            // handler.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                scrollToPrevLine();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                scrollToNextLine();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void scrollToNextLine() {
        // Pages forward by one visible height and snaps to the start of a nearby line, so a line
        // is not cut off at the top.
        int lineCount = markdownView.getLayout().getLineCount();
        int distanceY = scrollView.getScrollY();
        int lineHeight = markdownView.getLineHeight();

        Rect r = new Rect();
        markdownView.getLocalVisibleRect(r);
        // The target is the current scroll plus the preview's visible height, e.g. 1000 + 1600 =
        // 2600.
        int top = distanceY + r.height();

        for (int i = 0; i < lineCount; i++) {
            int lineTop = markdownView.getLayout().getLineTop(i);
            // The first line whose top lies within one line height of the target wins. With 60 px
            // lines, a line starting at 2580 (20 px away) is chosen.
            if (Math.abs(lineTop - top) < lineHeight) {
                // 对齐到行首
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, lineTop);
                    }
                });
                return;
            }
        }

        // No line was close enough, so the view scrolls to the raw target.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, top);
            }
        });
    }

    /**
     * Mirrors scrollToNextLine one page back, clamping the target at 0. If no line top lies within
     * one line height of the target, no scroll is posted.
     */
    private void scrollToPrevLine() {
        int lineCount = markdownView.getLayout().getLineCount();
        int distanceY = scrollView.getScrollY();
        int lineHeight = markdownView.getLineHeight();

        Rect r = new Rect();
        markdownView.getLocalVisibleRect(r);
        // For example, a scroll of 1000 with a 1600 px visible height gives −600, which is clamped
        // to 0.
        int top = distanceY - r.height();

        if (top < 0) {
            top = 0;
        }
        for (int i = 0; i < lineCount; i++) {
            int lineTop = markdownView.getLayout().getLineTop(i);
            if (Math.abs(lineTop - top) < lineHeight) {
                // 对齐到行首
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.smoothScrollTo(0, lineTop);
                    }
                });
                return;
            }
        }
    }

    private int applyBgAlpha(int baseColor) {
        // Uses the activity's current day/night state.
        return applyBgAlphaForMode(baseColor, isNightMode());
    }

    private int applyBgAlphaForMode(int baseColor, boolean isNight) {
        // Without a background image the colour stays as opaque as given: by day the input colour
        // is returned unchanged, at night a fixed night resource colour regardless of the input.
        if (!hasEditBg()) {
            if (isNight) {
                return ResourceUtils.getResourceInt(2131099771);
            }
            return baseColor;
        }
        // With an image, the alpha comes from the preference (default 153, 60% of 255). For
        // example, day colour 0xFFF5F5F5 becomes 0x99F5F5F5.
        int alpha = PreferenceUtils.getIntOrDefault("sp_key_of_note_edit_bg_alpha", 153);
        int r;
        int g;
        int b;
        // At night the RGB comes from a fixed night resource rather than from baseColor.
        if (isNight) {
            int nightColor = ResourceUtils.getResourceInt(2131099772);
            r = android.graphics.Color.red(nightColor);
            g = android.graphics.Color.green(nightColor);
            b = android.graphics.Color.blue(nightColor);
            return android.graphics.Color.argb(alpha, r, g, b);
        }
        r = android.graphics.Color.red(baseColor);
        g = android.graphics.Color.green(baseColor);
        b = android.graphics.Color.blue(baseColor);
        return android.graphics.Color.argb(alpha, r, g, b);
    }

    /**
     * 是否有编辑背景图（全局开启的背景图或笔记自己的背景图）
     */
    final boolean hasEditBg() {
        boolean isNight = isNightMode();
        boolean enableBg = PreferenceUtils.getBoolean2(isNight ? "sp_key_of_is_enable_edit_bg_night" : "sp_key_of_is_enable_edit_bg", false);
        String picPath = PreferenceUtils.getString2(isNight ? "sp_key_of_note_edit_pic_path_night" : "sp_key_of_note_edit_pic_path");
        // && binds tighter than ||, so the result is true when the global image for the current
        // mode is enabled with a non-empty path, or when the note's bgPicPath is non-null.
        return enableBg && !TextUtils.isEmpty(picPath) || bgPicPath != null;
    }

    /**
     * 计算编辑背景高度，并记录出现过的最大高度
     *
     * @return
     */
    private int calcEditBgHeight() {
        // Picks a minimum height for the background image so it does not shrink while the keyboard
        // is open, and remembers the largest height seen in a preference.
        RelativeLayout editBg = findViewById(2131297862);
        int measuredHeight = editBg.getMeasuredHeight();
        int lastSaved = PreferenceUtils.getIntOrDefault("sp_key_of_last_edit_bg_height_markdown", 0);
        int statusBarAndToolBarHeight = UiUtils.dpToPxInt(70);
        // Available height is the real screen height minus 70 dp; at 3x density that is 2400 − 210
        // = 2190.
        int maxAvail = MediaUtils.getRealScreenHeight(this) - statusBarAndToolBarHeight;

        // If the measured height fits above the keyboard (limit = available − keyboard, e.g. 2190
        // − 900 = 1290), a larger remembered height replaces it; otherwise the full available
        // height is used. For example, measured 1200 with a saved 2000 gives 2000, and with a
        // saved 1000 gives 2190.
        if (measuredHeight <= (maxAvail - editText.getKeyboardHeight())) {
            if (lastSaved > (maxAvail - editText.getKeyboardHeight()) && measuredHeight < (maxAvail - editText.getKeyboardHeight())) {
                measuredHeight = lastSaved;
            } else {
                measuredHeight = maxAvail;
            }
        }

        // Only increases are stored, so the remembered height never shrinks.
        if (measuredHeight > lastSaved) {
            PreferenceUtils.putInt2("sp_key_of_last_edit_bg_height_markdown", measuredHeight);
        }
        return measuredHeight;
    }

    private void hideKeyboardQuietly() {
        try {
            // Errors from the keyboard utility are ignored.
            KeyboardUtils2.hideOrToggleSoftInput(this);
        } catch (Exception e) {
        }
    }

    private void sharePdfFile() {
        // Each share or export action first obtains file-management permission and then runs.
        // judgeEditListener receives whether a background image is active, together with the
        // action object.
        requestManageFilePermission(
                () -> judgeEditListener(hasEditBg(), new MarkdownDetailPlusImmersiveActivity$SharePdfAction(MarkdownDetailPlusImmersiveActivity.this))
        );
    }

    private void shareTextFile() {
        requestManageFilePermission(() -> judgeEditListener(hasEditBg(),
                new MarkdownDetailPlusImmersiveActivity$ShareTextAction(MarkdownDetailPlusImmersiveActivity.this)));
    }

    private void exportMarkdownFile(boolean clearEditBg) {
        // The export renders from markdownView, so it uses the preview as last rendered; the
        // clearEditBg flag travels in PrintOrOpenCallback.
        requestManageFilePermission(() -> PdfExport.exportMarkdown(markdownView, this,
                new PrintOrOpenCallback(this, clearEditBg)));
    }

    private void shareMarkdownFile() {
        requestManageFilePermission(() -> judgeEditListener(hasEditBg(),
                new MarkdownDetailPlusImmersiveActivity$ShareMarkdownAction(MarkdownDetailPlusImmersiveActivity.this)));
    }

    private void shareHtmlFile() {
        requestManageFilePermission(() -> judgeEditListener(hasEditBg(),
                new MarkdownDetailPlusImmersiveActivity$ShareHtmlAction(MarkdownDetailPlusImmersiveActivity.this)));
    }

    private void shareMore() {
        // After permission is granted, a list of further share formats is shown, handled by
        // ShareMoreClickListener.
        requestManageFilePermission(() -> showListDialog(getString(2131886514),
                me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903101), new MarkdownDetailPlusImmersiveActivity$ShareMoreClickListener(MarkdownDetailPlusImmersiveActivity.this)));
    }

    private void showSaveAsDialog() {
        requestManageFilePermission(() -> {
            // The text is captured when the permission callback runs, and the default file name is
            // generated from it.
            final String content = editText.getText().toString();
            DialogUtils.showPlainEditDialog(MarkdownDetailPlusImmersiveActivity.this,
                    isNightMode(),
                    "文件名(不用带.md)",
                    EditTextHelper.generateFileName(content, true),
                    true,
                    new MarkdownDetailPlusImmersiveActivity$SaveAsListener(this, content),
                    null);
        });
    }

    private String getNoteTitleSnippet() {
        String content = editText.getText().toString();
        // Takes the first five characters of the trimmed content, or all of it when shorter;
        // "Shopping list" gives "Shopp". It is used as the default shortcut name.
        String trimmed = NoteRepository.trimContent(content, true);
        if (trimmed.length() > 5) {
            return trimmed.substring(0, 5);
        }
        return trimmed;
    }

    private void applyCenterAlign() {
        if (editText != null) {
            editText.insertCenterAlign();
        }
    }

    private void onToolItemClick(int position) {
        List<FunctionMarkdownEntity> items = toolAdapter.getData();
        // Out-of-range positions and null entries are ignored.
        if (items == null || position < 0 || position >= items.size()) return;
        FunctionMarkdownEntity entity = items.get(position);
        if (entity == null) return;
        // Dispatch is by function code, so reordering the toolbar does not change what a button
        // does. Codes with no case, such as 30, do nothing.
        switch (entity.getFunctionCode()) {
            case 0: {
                try {
                    // Most cases record an event name through DialogUtils2.onEvent and wrap the
                    // editor call, so a failure shows a toast instead of escaping.
                    DialogUtils2.onEvent(this, "标题");
                    editText.toggleHeading();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 1: {
                try {
                    DialogUtils2.onEvent(this, "有序列表");
                    editText.toggleOrderedList();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 2: {
                try {
                    DialogUtils2.onEvent(this, "无序列表");
                    editText.toggleUnorderedList();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 3: {
                try {
                    DialogUtils2.onEvent(this, "撤回");
                    editText.undo();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 4: {
                try {
                    DialogUtils2.onEvent(this, "反撤回");
                    editText.redo();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 5: {
                try {
                    DialogUtils2.onEvent(this, "待办");
                    editText.toggleTaskTodo();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 6: {
                try {
                    DialogUtils2.onEvent(this, "已办");
                    editText.toggleTaskDone();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 7: {
                try {
                    DialogUtils2.onEvent(this, "插入链接");
                    showInsertLinkDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 8: {
                // The image menu's two entries are handled by ImageMenuClickListener.
                showListDialog(getString(2131886508),
                        new String[]{getString(2131887270), getString(2131886707)},
                        new MarkdownDetailPlusImmersiveActivity$ImageMenuClickListener(this));
                break;
            }
            case 9: {
                try {
                    DialogUtils2.onEvent(this, "加粗");
                    editText.toggleBold();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 10: {
                try {
                    DialogUtils2.onEvent(this, "倾斜");
                    editText.toggleItalic();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 11: {
                try {
                    DialogUtils2.onEvent(this, "引用");
                    editText.toggleQuote();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 12: {
                try {
                    DialogUtils2.onEvent(this, "行内代码");
                    editText.toggleInlineCode();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 13: {
                try {
                    DialogUtils2.onEvent(this, "代码块");
                    editText.insertCodeBlock();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 14: {
                try {
                    DialogUtils2.onEvent(this, "删除线");
                    editText.insertStrikethrough();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 15: {
                try {
                    DialogUtils2.onEvent(this, "分割线");
                    editText.insertHorizontalRule();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 16: {
                DialogUtils2.onEvent(this, "表格");
                showTableDialog();
                break;
            }
            case 17: {
                DialogUtils2.onEvent(this, "颜色标记");
                showColorTagDialog();
                break;
            }
            case 18: {
                try {
                    DialogUtils2.onEvent(this, "删除段落");
                    editText.deleteChar();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 19: {
                try {
                    DialogUtils2.onEvent(this, "立即保存");
                    // The toolbar save is a manual save, so it shows the result toasts that the
                    // timer suppresses.
                    saveNote(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 20: {
                try {
                    DialogUtils2.onEvent(this, "滑到顶部");
                    if (!editText.hasFocus()) {
                        editText.requestFocus();
                    }
                    editText.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 21: {
                try {
                    DialogUtils2.onEvent(this, "滑到底部");
                    if (!editText.hasFocus()) {
                        editText.requestFocus();
                    }
                    editText.setSelection(editText.length());
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 22: {
                DialogUtils2.onEvent(this, "输入时间");
                EditTextHelper.insertTimeText(editText, true);
                break;
            }
            case 23: {
                DialogUtils2.onEvent(this, "输入地址");
                // The location is inserted directly if permissions are held. Otherwise the helper
                // requests them, and its onGranted callback inserts the location.
                if (permissionHelper.hasAllPermissions()) {
                    requestLocationInsert();
                } else {
                    permissionHelper.requestPermissions();
                }
                break;
            }
            case 24: {
                try {
                    DialogUtils2.onEvent(this, "复制");
                    // With a selection, the selected text is copied. Without one, a menu offers
                    // the current line (index 0) or the whole note.
                    String selectedText = editText.getSelectionText();
                    if (selectedText != null) {
                        ClipboardUtils.copyToClipboard(getString(me.zhouzhuo810.zznote.R.string.app_name), selectedText);
                        ToastHelper.showShortToast(getString(2131887925));
                    } else {
                        hideKeyboardQuietly();
                        showListDialog(getString(2131886508),
                                me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903053),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == 0) {
                                            String line = editText.getCurLineText();
                                            ClipboardUtils.copyToClipboard(getString(me.zhouzhuo810.zznote.R.string.app_name), line);
                                            ToastHelper.showShortToast(getString(2131887925));
                                        } else {
                                            String content = editText.getText().toString();
                                            ClipboardUtils.copyToClipboard(getString(me.zhouzhuo810.zznote.R.string.app_name), content);
                                            ToastHelper.showShortToast(getString(2131887925));
                                        }
                                    }
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 25: {
                try {
                    DialogUtils2.onEvent(this, "缩进");
                    editText.addIndent();
                } catch (Throwable t) {
                    t.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 26: {
                try {
                    DialogUtils2.onEvent(this, "上移");
                    editText.moveLineUp();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 27: {
                try {
                    DialogUtils2.onEvent(this, "下移");
                    editText.moveLineDown();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 28: {
                // pendingAction is reset to 0 so a picked image is treated as a background image
                // in onActivityResult.
                pendingAction = 0;
                showEditBgMenu();
                break;
            }
            case 29: {
                DialogUtils2.onEvent(this, getString(2131886973));
                openSearch();
                break;
            }
            case 31: {
                try {
                    DialogUtils2.onEvent(this, "插入在线视频");
                    showVideoInsertDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 32: {
                try {
                    DialogUtils2.onEvent(this, "插入在线音频");
                    showAudioInsertDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 33: {
                try {
                    DialogUtils2.onEvent(this, "字体颜色");
                    applyFontColor();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 34: {
                try {
                    DialogUtils2.onEvent(this, "居中");
                    applyCenterAlign();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 35: {
                try {
                    DialogUtils2.onEvent(this, "Latex公式");
                    insertLatex();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 36: {
                try {
                    DialogUtils2.onEvent(this, "移动到便签夹");
                    moveToNoteDir();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 37: {
                try {
                    DialogUtils2.onEvent(this, "缩退");
                    removeIndentAction();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 38: {
                try {
                    DialogUtils2.onEvent(this, "文字大小");
                    showFontSizeDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887618));
                }
                break;
            }
            case 39: {
                try {
                    // Here the event is recorded only after a successful paste, and a failure
                    // shows a different toast.
                    editText.pasteFromClipboard();
                    DialogUtils2.onEvent(this, "粘贴");
                } catch (Exception e) {
                    ToastHelper.showShortToast(getString(2131887619));
                }
                break;
            }
            case 40: {
                try {
                    // A tap passes false to selectCurrentLine; the long-press handler passes true.
                    editText.selectCurrentLine(false);
                    DialogUtils2.onEvent(this, "选中段落2");
                } catch (Throwable t) {
                    t.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887619));
                }
                break;
            }
        }
    }

    private void onToolItemLongClick(int position) {
        List<FunctionMarkdownEntity> items = toolAdapter.getData();
        if (items == null || position < 0 || position >= items.size()) return;
        FunctionMarkdownEntity entity = items.get(position);
        if (entity == null) return;
        // Long-press actions: 22 opens the insert dialog, 17 the colour label settings screen, and
        // 40 selects the current line with the true flag. Other codes do nothing.
        switch (entity.getFunctionCode()) {
            case 22: {
                EditTextHelper.showInsertDialog(this, editText, true);
                break;
            }
            case 17: {
                startActivity(new Intent(this, SettingColorCodeActivity.class));
                break;
            }
            case 40: {
                try {
                    editText.selectCurrentLine(true);
                    DialogUtils2.onEvent(this, "选中段落2");
                } catch (Throwable t) {
                    t.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887619));
                }
                break;
            }
        }
    }

    private void applyFontColor() {
        if (editText != null) {
            editText.insertRedText();
        }
    }

    private void removeIndentAction() {
        editText.removeIndent();
    }

    private void insertLatex() {
        if (editText != null) {
            editText.insertMathBlock();
        }
    }

    /**
     * 编辑背景图菜单
     */
    private void showEditBgMenu() {
        // With no note background the picker opens directly. Otherwise a menu offers clearing
        // (index 0) or replacing (index 1).
        if (TextUtils.isEmpty(bgPicPath)) {
            pickImageWithPermission();
            return;
        }
        showListDialog(getString(2131886508), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903047), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing sets bgChanged so the empty path is saved, and the event refreshes the
                // background.
                if (which == 0) {
                    // 清除背景图
                    bgPicPath = null;
                    bgChanged = true;
                    EventBus.getDefault().post(new EditBgChangeEvent());
                } else if (which == 1) {
                    pickImageWithPermission();
                }
            }
        });
    }

    private void deleteFastWord(int position) {
        List<NoteFastWord> words = fastWordsAdapter.getData();
        // The list entry is removed only after LitePal reports at least one deleted row, which
        // keeps the list and the database in step.
        if (words != null && position >= 0 && position < words.size() && words.get(position).delete() > 0) {
            words.remove(position);
            fastWordsAdapter.notifyItemRemoved(position);
        }
    }

    private void applyFastWord(int position) {
        List<NoteFastWord> words = fastWordsAdapter.getData();
        if (words != null && position >= 0 && position < words.size()) {
            NoteFastWord word = words.get(position);
            // index is the cursor offset inside the phrase. For example, content "****" with index
            // 2, inserted at offset 10, leaves the cursor at 12, between the asterisks.
            int index = word.getIndex();
            String content = word.getContent();
            int selectionStart = editText.getSelectionStart();
            int selectionEnd = editText.getSelectionEnd();
            // A backwards selection is swapped so the range runs from start to end.
            if (selectionStart > selectionEnd) {
                int tmp = selectionEnd;
                selectionEnd = selectionStart;
                selectionStart = tmp;
            }
            Editable text = editText.getText();
            if (text != null) {
                if (selectionStart == selectionEnd) {
                    text.insert(selectionStart, content);
                } else {
                    text.replace(selectionStart, selectionEnd, content);
                }
                try {
                    // An index that reaches past the text makes setSelection throw; that is
                    // ignored, and the cursor stays where the insert left it.
                    editText.setSelection(selectionStart + index);
                } catch (Exception e) {
                }
            }
        }
    }

    private void editFastWord(View itemView, int position) {
        List<NoteFastWord> words = fastWordsAdapter.getData();
        if (words != null && position >= 0 && position < words.size()) {
            NoteFastWord word = words.get(position);
            // The find dialog is reused as an editor: its replace action saves the edited phrase
            // and its find action deletes it.
            DialogUtils.showFindDialog(this, isNightMode(), getString(2131886910), word.getTitle(), word.getContent(), word.getIndex(), true,
                    true, new DialogUtils.FindReplaceListener() {
                        @Override
                        public void onReplace(String title, String content, int index) {
                            // Empty content is refused, and an empty title falls back to the
                            // content.
                            if (TextUtils.isEmpty(content)) {
                                ToastHelper.showShortToast(getString(2131887977));
                                return;
                            }
                            String realTitle = TextUtils.isEmpty(title) ? content : title;
                            word.setTitle(realTitle);
                            word.setContent(content);
                            word.setIndex(index);
                            // The chip is rebound only if LitePal saved the change.
                            if (word.save()) {
                                fastWordsAdapter.notifyItemChanged(position);
                            }
                        }

                        @Override
                        public void onFind(String title, String content) {
                            deleteFastWord(position);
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

    private void addFastWord() {
        DialogUtils.showFindReplaceDialog(this, isNightMode(), getString(2131886123), getString(2131886956), null, null, 0, false, true,
                new DialogUtils.FindReplaceListener() {
                    @Override
                    public void onReplace(String title, String content, int index) {
                        if (TextUtils.isEmpty(content)) {
                            ToastHelper.showShortToast(getString(2131887977));
                            return;
                        }
                        String realTitle = TextUtils.isEmpty(title) ? content : title;
                        NoteFastWord word = new NoteFastWord();
                        word.setCreateTime(System.currentTimeMillis());
                        word.setTitle(realTitle);
                        word.setContent(content);
                        word.setMarkdown(true);
                        // sortIndex is the number of Markdown phrases plus 1, placing the new
                        // phrase after all existing ones; with 4 stored it gets 5.
                        word.setSortIndex(LitePal.where("markdown = ?", "1").count(NoteFastWord.class) + 1);
                        word.setIndex(index);
                        if (word.save()) {
                            List<NoteFastWord> words = fastWordsAdapter.getData();
                            if (words != null) {
                                words.add(word);
                                // The word was already added, so it sits at the last position of
                                // the list.
                                fastWordsAdapter.notifyItemInserted(words.size() - 1);
                            }
                        }
                    }

                    @Override
                    public void onFind(String title, String content) {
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

    private void openSearch() {
        // Search runs on the editor text and scrolls nestedScrollView to matches.
        TextSearchUtils.showSearchDialog(this, editText, editText, nestedScrollView, null);
    }

    private void showFontSizeDialog() {
        // Does nothing if a view dialog is already showing.
        if (DialogUtils.isViewDialogShowing()) {
            return;
        }
        // The selection is captured now because the dialog takes focus; insertFontSize later wraps
        // this range.
        final int selectionStart = editText.getSelectionStart();
        final int selectionEnd = editText.getSelectionEnd();

        final int minSize = 8;
        final int maxSize = 50;
        final int range = maxSize - minSize;
        final int value = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size_markdown", 18);

        View contentView = LayoutInflater.from(this).inflate(2131493267, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(contentView);

        boolean isNight = isNightMode();
        contentView.findViewById(2131297594)
                .setBackgroundResource(isNight ? 2131230885 : 2131230884);

        TextView tvTitle = contentView.findViewById(me.zhouzhuo810.zznote.R.id.tv_title);
        tvTitle.setText(getString(2131886997));

        final TextView tvPreview = contentView.findViewById(2131298195);
        UiUtils.setTextSizeDp(value, tvPreview);
        tvPreview.setText(String.format(getString(2131886998), value));

        final AppCompatSeekBar sbSize = contentView.findViewById(2131297938);
        setSeekBarIconColor(sbSize);
        // Sizes 8 to 50 map linearly onto progress 0 to 100. The default 18 gives (18 − 8) × 100 /
        // 42 = 23.8, stored as 23.
        int progress = (int) ((value - minSize) * 100f / range);
        sbSize.setProgress(progress);
        sbSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Mapping back truncates: progress 50 gives 42 × 0.5 = 21, plus 8, which is
                    // 29.
                    int curV = (int) (range * progress * 1f / 100f) + minSize;
                    UiUtils.setTextSizeDp(curV, tvPreview);
                    tvPreview.setText(String.format(getString(2131886998), curV));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        TextView tvCancel = contentView.findViewById(2131298161);
        TextView tvConfirm = contentView.findViewById(2131298251);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
            }
        });
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
                int size = (int) (range * sbSize.getProgress() * 1f / 100f) + minSize;
                try {
                    editText.insertFontSize(selectionStart, selectionEnd, size);
                    // isSaved is cleared explicitly once the font-size markup is inserted.
                    isSaved = false;
                } catch (Throwable t) {
                    t.printStackTrace();
                    ToastHelper.showShortToast(getString(2131887619));
                }
            }
        });

        if (isActVisible()) {
            DialogUtils.showViewDialog(this, contentView, true, null);
        }
    }

    private void showTableDialog() {
        final int selectionStart = editText.getSelectionStart();

        DialogUtils.showNumberInputDialog(MarkdownDetailPlusImmersiveActivity.this,
                "插入表格",
                "行数",
                "列数",
                true, new DialogUtils.NumberInputListener() {
                    @Override
                    public void onConfirm(String value1, String value2) {
                        // Empty fields are refused. Text that does not parse as an integer falls
                        // back to 2 rows or 2 columns.
                        if (TextUtils.isEmpty(value1)) {
                            ToastHelper.showShortToast("请输入行数");
                            return;
                        }
                        if (TextUtils.isEmpty(value2)) {
                            ToastHelper.showShortToast("请输入列数");
                            return;
                        }
                        int rowCount = 2;
                        int columnCount = 2;
                        try {
                            rowCount = Integer.valueOf(value1);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        try {
                            columnCount = Integer.valueOf(value2);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        try {
                            // The table is inserted at the cursor position captured before the
                            // dialog opened.
                            editText.insertTable(rowCount, columnCount, selectionStart);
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

    private void insertVideoFile(String localPath) {
        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();
        Bitmap bitmap = null;
        try {
            bitmap = FileUtils.getVideoThumbnail(new File(localPath));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        String img = ShareImageUtils.saveCacheImage(this, bitmap, null);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        editText.insertVideo(selectionStart, selectionEnd, "file://" + img, "file://" + localPath);
    }

    private void pickVideo() {
        if (imagePicker == null) {
            imagePicker = new FilePickerHelper(this);
        }
        // The same FilePickerHelper serves images, audio and video; pendingAction tells
        // onActivityResult which kind came back.
        imagePicker.pickFile("video/*", getString(2131886528), false, true);
        ToastHelper.showShortToast("建议使用系统自带的文件管理来选择视频哦～");
    }

    private void insertAudioFile(String localPath) {
        int selectionStart = editText.getSelectionStart();
        int selectionEnd = editText.getSelectionEnd();
        editText.insertAudio(selectionStart, selectionEnd, "file://" + localPath);
    }

    private void pickAudio() {
        if (imagePicker == null) {
            imagePicker = new FilePickerHelper(this);
        }
        imagePicker.pickFile("audio/*", getString(2131886475), false, true);
        ToastHelper.showShortToast(getString(2131886504));
    }

    private void showAudioInsertDialog() {
        // The selection is captured before the choice dialog, so the insert lands where the cursor
        // was.
        final int selectionStart = editText.getSelectionStart();
        final int selectionEnd = editText.getSelectionEnd();

        showListDialog("插入音频",
                new String[]{"本地音频", "在线音频"}, new MarkdownDetailPlusImmersiveActivity$AudioChoiceListener(this, selectionStart, selectionEnd));
    }

    private void showVideoInsertDialog() {
        final int selectionStart = editText.getSelectionStart();
        final int selectionEnd = editText.getSelectionEnd();

        showListDialog("插入视频",
                new String[]{"本地视频", "在线视频"}, new MarkdownDetailPlusImmersiveActivity$VideoChoiceListener(this, selectionStart, selectionEnd));
    }

    private void moveToNoteDir() {
        try {
            KeyboardUtils2.hideSoftInputForView(editText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NoteDirUtils.showChooseDirDialog(this, new NoteDirUtils.OnChooseDirListener() {
            @Override
            public void onDirSelected(long dId, String dirName, String folderPassword) {
                // The folder choice is only recorded here. dirChanged, together with isSaved
                // false, makes the next save write the folder and its password.
                dirId = dId;
                dirChanged = true;
                isSaved = false;
            }
        });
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

    final void pickImage() {
        if (imagePicker == null) {
            imagePicker = new FilePickerHelper(this);
        }
        imagePicker.pickFile("image/*", getString(2131886511), false, true);
    }

    private void showShortcutDialog() {
        DialogUtils.showEditDialog(this, isNightMode(), getString(2131886120), getString(2131886774), getNoteTitleSnippet(), true,
                new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String text) {
                        // A name equal to the app name is refused; otherwise a shortcut is created
                        // for noteId.
                        if (text.equals(getString(me.zhouzhuo810.zznote.R.string.app_name))) {
                            ToastHelper.showShortToast("快捷方式名称不要与App名称一致，容易导致误卸载");
                            return;
                        }
                        try {
                            ShortcutUtils.addMarkdownShortcut(MarkdownDetailPlusImmersiveActivity.this, noteId, text);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                }, null);
    }

    /**
     * 保存笔记并记录光标位置
     *
     * @param note
     * @param newText
     * @param click
     */
    private void saveNoteContent(final Note note, String newText, boolean click) {
        // Performs the same writes as saveNote, plus the cursor position, but a failing title step
        // keeps the old title. On success it also refreshes widgets, sets RESULT_OK and finishes
        // when click is true.
        int cursorPos = editText.getSelectionStart();
        try {
            Realm realm = getRealm();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            note.setLastSelection(cursorPos);
            note.setContent(newText);
            try {
                note.setTitle(NoteRepository.trimContent(newText, true));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                note.setFirstImgPath(AttachmentUtils.extractFirstMarkdownImage(newText));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                note.setPreviewContent(MarkdownUtils.stripMarkdown(note.getTitle()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dirChanged) {
                if (dirId == 0L) {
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
            note.setBgFilePath(bgPicPath);
            note.setColorCode(colorCode);
            if (!note.isDelete()) {
                note.setDelete(isDeleted);
            }
            if (createTimeChanged) {
                note.setCreateTimeMills(createTimeMillis == 0L ? System.currentTimeMillis() : createTimeMillis);
            }
            try {
                note.setFirstLetter(PinyinUtils2.getFirstLetter(emptyToNull(newText)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            realm.commitTransaction();
            // Widgets and the note list are refreshed only for notes with a widget id of 0 or
            // more, or when the screen was opened from a folder.
            if (note.getAppWidgetId() >= 0 || fromDir) {
                NoteWidgetHelper.updateListWidget(note.getAppWidgetId());
                EventBus.getDefault().post(new UpdateNoteListEvent());
            }
            savedColorCode = colorCode;
            isSaved = true;
            createTimeChanged = false;
            dirChanged = false;
            colorChanged = false;
            bgChanged = false;
            // A success toast appears only when the save-hint preference is on (default off).
            if (PreferenceUtils.getBoolean2("sp_key_of_is_save_ok_hint", false)) {
                ToastHelper.showShortToast(getString(2131887863));
            }

            VipSyncUtils.updateLastEditTime();
            setResult(Activity.RESULT_OK, new Intent());
            if (click) {
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure isSaved stays false, and any open transaction is left for the next write
            // to cancel.
            isSaved = false;
            String errMsg = e.toString();
            // 内容以特殊字符开头时无法保存，尝试在开头插入空格后重新保存
            if (errMsg.contains("IllegalArgumentException")) {
                ToastHelper.showShortToast("您输入的内容可能以特殊字符或特殊表情开头，无法保存，已尝试在开头插入文字保存~");
                // The retry saves the text with a leading space, so "xyz" becomes " xyz". It does
                // not call back into this method.
                retrySaveWithPrefix(note, " " + newText, click);
            } else {
                setResult(Activity.RESULT_OK, new Intent());
                if (click) {
                    finish();
                    overridePendingTransition(2130772076, 2130772076);
                }
            }
        }
    }

    private void retrySaveWithPrefix(Note note, String searchContent, boolean click) {
        // Repeats saveNoteContent's steps with the already prefixed text. A second
        // IllegalArgumentException only shows a toast, so no further retry happens.
        try {
            Realm realm = getRealm();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            note.setContent(searchContent);
            try {
                note.setTitle(NoteRepository.trimContent(searchContent, true));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                note.setFirstImgPath(AttachmentUtils.extractFirstMarkdownImage(searchContent));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                note.setPreviewContent(MarkdownUtils.stripMarkdown(note.getTitle()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (dirChanged) {
                if (dirId == 0L) {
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
            if (!note.isDelete()) {
                note.setDelete(isDeleted);
            }
            note.setDate(DateTimeUtils.getCurrentDate());
            note.setTime(DateTimeUtils.getCurrentAmPmTime());
            note.setTimeMills(System.currentTimeMillis());
            note.setCustomColor(customColor);
            note.setBgFilePath(bgPicPath);
            note.setColorCode(colorCode);
            if (createTimeChanged) {
                note.setCreateTimeMills(createTimeMillis == 0L ? System.currentTimeMillis() : createTimeMillis);
            }
            try {
                note.setFirstLetter(PinyinUtils2.getFirstLetter(emptyToNull(searchContent)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            realm.commitTransaction();
            if (note.getAppWidgetId() >= 0 || fromDir) {
                NoteWidgetHelper.updateListWidget(note.getAppWidgetId());
                EventBus.getDefault().post(new UpdateNoteListEvent());
            }
            savedColorCode = colorCode;
            isSaved = true;
            createTimeChanged = false;
            dirChanged = false;
            colorChanged = false;
            bgChanged = false;
            if (PreferenceUtils.getBoolean2("sp_key_of_is_save_ok_hint", false)) {
                ToastHelper.showShortToast(getString(2131887863));
            }

            VipSyncUtils.updateLastEditTime();

            // 保存完毕
            setResult(Activity.RESULT_OK, new Intent());
            if (click) {
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSaved = false;
            String errMsg = e.toString();
            if (errMsg.contains("IllegalArgumentException")) {
                ToastHelper.showShortToast("您输入的内容可能以特殊字符或特殊表情开头，无法保存，已尝试在开头插入文字保存~");
            } else {
                setResult(Activity.RESULT_OK, new Intent());
                if (click) {
                    finish();
                    overridePendingTransition(2130772076, 2130772076);
                }
            }
        }
    }

    private String emptyToNull(String content) {
        // Maps both null and "" to null.
        return TextUtils.isEmpty(content) ? null : content;
    }

    private void showInsertLinkDialog() {
        DialogUtils.showReplaceDialog(MarkdownDetailPlusImmersiveActivity.this, isNightMode(),
                null, null, null, null, null, 0, true, new DialogUtils.ReplaceTextListener() {
                    @Override
                    public void onReplace(String title, String link, int selection) {
                        // The dialog's title and link fields are passed to the editor, which
                        // inserts them as a Markdown link.
                        editText.insertLink(title, link);
                    }

                    @Override
                    public void onCancel() {
                    }
                }, null);
    }

    /**
     * 插入在线图片
     */
    final void showInsertOnlineImageDialog() {
        DialogUtils.showReplaceDialog(MarkdownDetailPlusImmersiveActivity.this, isNightMode(),
                "插入在线图片", null, null, null, null, 0, true, new DialogUtils.ReplaceTextListener() {
                    @Override
                    public void onReplace(String title, String link, int selection) {
                        // Works like the link dialog but passes the fields to insertImage.
                        editText.insertImage(title, link);
                    }

                    @Override
                    public void onCancel() {
                    }
                }, null);
    }

    /**
     * 从相册选择图片插入
     */
    final void openAlbum() {
        Widget widget;
        // The night and day widgets differ only in status-bar, toolbar and navigation-bar colours.
        if (isNightMode()) {
            widget = Widget.newDarkBuilder(this)
                    .title(getString(2131886511))
                    .statusBarColor(ResourceUtils.getResourceInt(2131099834))
                    .toolBarColor(ResourceUtils.getResourceInt(2131099835))
                    .navigationBarColor(ResourceUtils.getResourceInt(2131099835))
                    .mediaItemCheckSelector(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7)
                            , ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))
                    .bucketItemCheckSelector(0xffff0000, 0xffffff00)
                    .buttonStyle(Widget.ButtonStyle.newLightBuilder(this)
                            .setButtonSelector(0xffffffff, 0xffffffff)
                            .build())
                    .build();
        } else {
            widget = Widget.newDarkBuilder(this)
                    .title(getString(2131886511))
                    .statusBarColor(ResourceUtils.getResourceInt(2131099744))
                    .toolBarColor(ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))
                    .navigationBarColor(ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))
                    .mediaItemCheckSelector(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7)
                            , ResourceUtils.getResourceInt(me.zhouzhuo810.zznote.R.color.colorAccent))
                    .bucketItemCheckSelector(0xffff0000, 0xffffff00)
                    .buttonStyle(Widget.ButtonStyle.newLightBuilder(this)
                            .setButtonSelector(0xffffffff, 0xffffffff)
                            .build())
                    .build();
        }
        Album.image(this)
                .multipleChoice()
                .widget(widget)
                .filterMimeType(new Filter<String>() {
                    // Album's filter returns true for items to exclude: null MIME types, any video
                    // and WebP images. afterFilterVisibility(false) hides them from the grid.
                    @Override
                    public boolean filter(String mimeType) {
                        // 过滤视频和webp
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
                    public void onAction(@NonNull ArrayList<AlbumFile> result) {
                        // Up to 100 images are inserted one after another, in selection order,
                        // starting at index 0.
                        if (CollectionUtils.isEmpty(result)) {
                            return;
                        }
                        insertImagesFrom(result, 0);
                    }
                })
                .start();
    }

    /**
     * 依次复制并插入选中的图片
     */
    final void insertImagesFrom(final ArrayList<AlbumFile> result, int index) {
        // Processes one image per call; an index past the end stops the chain.
        if (index >= result.size()) {
            return;
        }
        final AlbumFile albumFile = result.get(index);
        Observable.just(albumFile.getPath())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String path) {
                        // Each copy goes to the compression directory, named after the current
                        // millisecond time plus the source extension, and is copied through the
                        // file's URI. null marks a failed copy.
                        String dstPath = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath()
                                + File.separator + System.currentTimeMillis()
                                + FileUtils.getFileExtension(path);
                        if (FileUtils.copyUriToFile(AppContextHolder.getContext(),
                                FileUtils.getFileUri(albumFile.getPath()), new File(dstPath))) {
                            return dstPath;
                        }
                        return null;
                    }
                })
                .compose(AsyncUtils.<String>applySchedulers())
                .to(AutoDispose.<String>autoDisposable(
                        AndroidLifecycleScopeProvider.from(MarkdownDetailPlusImmersiveActivity.this)))
                .subscribe(new MarkdownDetailPlusImmersiveActivity$InsertImageConsumer(this, result, index),
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) {
                                // A failed image shows a toast, and the chain continues with the
                                // next one, so one error does not stop the rest.
                                ToastHelper.showShortToast("插入图片出错了~" + throwable.getMessage());
                                insertImagesFrom(result, index + 1);
                            }
                        });
    }

    final void pickAudioWithPermission() {
        requestManageFilePermission(() -> {
            // pendingAction is set inside the permission callback, just before the picker opens,
            // so onActivityResult routes the result to the audio import.
            pendingAction = 20;
            pickAudio();
        });
    }

    final void pickVideoWithPermission() {
        requestManageFilePermission(() -> {
            // Video uses the same steps with pendingAction 21.
            pendingAction = 21;
            pickVideo();
        });
    }

}
