/*
 * Edits one Markdown note: text typed into a MarkdownEditText is counted and rendered by Markwon
 * into a read-mode preview on each change, while a toolbar of function codes and a list of stored
 * snippets insert or restyle text. saveNote (from onPause) and saveNow (a 60-second timer or the
 * save tool) write the note through NoteRepository, inserting a row under tempNoteId while noteId
 * is 0 and updating that row afterwards. Flags such as isSaved, isColorChanged, isBgChanged,
 * isDateChanged and isDelete carry edits to those saves. Background changes travel as
 * EditBgChangeEvent to updateEditBg, and actionType tells onActivityResult which picker answered.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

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

import rxtext.TextChangeEvent;

import com.qmuiteam.qmui.util.QMUIColorHelper;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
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

import analytics.DialogUtils2;
import com.zxy.tiny.callback.FileWithBitmapCallback;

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

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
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
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.FunctionMarkdownUtils;
import me.zhouzhuo810.zznote.utils.ImageCropper;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.LocationFetcher;
import me.zhouzhuo810.zznote.utils.MarkdownUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PdfExport;
import me.zhouzhuo810.zznote.utils.PermissionHelper2;
import me.zhouzhuo810.zznote.utils.PinyinUtils2;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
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

import pickerbuilder.TimePickerBuilder;
import pickerlistener.OnTimeSelectChangeListener;
import pickerlistener.OnTimeSelectListener;
import pickerview.TimePickerView;

import swipeback.SwipeBackSupport;

import markdown.tags.AlignmentTagHandler;
import markdown.tags.FontTagHandler;
import markdown.tags.UrlLinkResolver;
import markdown.tags.VideoTagHandler;

import theme.DisposableHolder;

public class MarkdownAddPlusImmersiveActivity extends BaseActivity implements View.OnTouchListener {

    /**
     * Set to true by handleSendText and handleProcessText when the note starts from another app's
     * content. After a successful saveNote it makes the activity post UpdateNoteListEvent on
     * EventBus, so the list is refreshed even though this activity was not opened from it.
     */
    private boolean isFromOutside;//是否从外部分享进来
    /**
     * Package-visible and null-checked before each use in updateDateViews and showTimePicker,
     * where it shows the chosen date followed by the weekday in parentheses.
     */
    TextView pickerDateView;
    /**
     * Scroll container for the rendered preview; it is only visible in read mode, and pageUp and
     * pageDown move it by reading its scrollY and posting smoothScrollTo.
     */
    MyScrollView scrollView;
    /**
     * Rendered copy of etContent. Its text colour follows etContent in every branch of
     * applyColorCode and in showCustomColorPicker, and its typeface, size and spacing are kept in
     * step with etContent.
     */
    private MarkdownTextView previewView;
    /**
     * Built once in initView. updatePreview calls toMarkdown on it from an io thread and
     * setParsedMarkdown on the main thread, and onConfigurationChanged re-renders with it
     * directly.
     */
    private Markwon markwon;
    private TextView wordCountView;
    private TextView dateView;
    private NestedScrollView nestedScrollView;
    TextView todayView;
    TextView yesterdayView;
    TextView dayBeforeYesterdayView;
    /**
     * Handle of the auto-save interval. stopAutoSave disposes and nulls it, so at most one timer
     * runs at a time.
     */
    private Disposable autoSaveDisposable;
    View colorBgView;
    /**
     * Created on the first location request and reused afterwards; onDestroy stops its updates
     * through releaseLocationFetcher.
     */
    LocationFetcher locationFetcher;
    /**
     * Flipped only by toggleReadMode. While true, the volume keys page the preview, a double tap
     * scrolls the preview to the top, and a DoubleClickEvent switches back to editing.
     */
    boolean isReadMode;//是否是阅读模式
    MarkdownEditText etContent;
    /**
     * Zero means no database row exists yet, so the save methods take the insert path. The insert
     * path sets it to tempNoteId before inserting and resets it to 0 if the insert throws.
     */
    private long noteId;//当前编辑的便签
    /**
     * Read from the intent extra "dirId" with 123L when absent, changed by chooseDir. In the
     * update paths of saveNote a value of 0 means the note keeps its stored folder.
     */
    private long dirId;//所属分类
    /**
     * Font size preference captured in initView; onResume reapplies the text size to both text
     * views when the stored preference differs from this value.
     */
    private int fontSize;
    /**
     * Background image of this note only. Any non-null value makes hasEditBg true whatever the
     * global background settings are, and it also feeds the divider size of both tool lists.
     */
    String bgFilePath;//当前笔记背景图
    /**
     * Text colour stored with the note. showCustomColorPicker sets it from the picker and
     * applyColorCode overwrites it from preferences when colorCode is 5.
     */
    private int customColor;//当前颜色
    /**
     * Binds view ids to theme attributes for background colours; switchDayNightMode swaps its
     * theme so those views follow day or night mode.
     */
    private DisposableHolder themeHolder;
    private RecyclerView toolTopRv;
    private RecyclerView toolBottomRv;
    /**
     * One adapter shared by toolTopRv and toolBottomRv, so both bars always show the same function
     * list and dispatch through onToolClick and onToolLongClick.
     */
    private FunctionMarkdownToolAdapter toolAdapter;
    /**
     * Created in initView; tool code 23 asks it for permissions, and its onGranted callback starts
     * a location fetch only once every permission is held.
     */
    private PermissionHelper2 permissionHelper;
    /**
     * Created on first use by pickBgImage, startPickAudio or startPickVideo; onActivityResult
     * consults it only once it exists, and actionType decides which kind of file it is expected to
     * return.
     */
    private FilePickerHelper filePickerHelper;//插入本地图片、视频、音频
    private FastWordsRvAdapter fastWordsAdapter;
    /**
     * Built by the first call to showTimePicker and reused on later calls, which only reset its
     * date.
     */
    TimePickerView timePickerView;
    /**
     * Chosen date in epoch milliseconds. Zero means no date was picked, and every save then stamps
     * System.currentTimeMillis() instead.
     */
    private long modifyTime;//修改日期
    /**
     * While true, saveNote does nothing. Any text change, colour, folder, font size or date choice
     * clears it, and exiting without saving sets it to keep onPause from writing.
     */
    private boolean isSaved = false;//是否已保存
    /**
     * Set by moveToRecycle. Saves copy it into the note, but an existing note already marked
     * deleted is never set back to not deleted.
     */
    private boolean isDelete = false;//是否执行删除
    /**
     * Id reserved for a new note: the current time in initView, or the value stored by
     * onSaveInstanceState when the activity is recreated.
     */
    private long tempNoteId = 0L;//新建便签的id
    /**
     * Index of the colour style, 0 to 5, matching both the list in showColorStyleDialog and the
     * cases of applyColorCode.
     */
    private int colorCode = 0;//当前颜色编码
    /**
     * Forces a save even when the text is unchanged; set when the colour style or custom colour
     * differs from before.
     */
    private boolean isColorChanged = false;//是否修改颜色
    /**
     * Forces a save when the note's own background was picked or cleared.
     */
    private boolean isBgChanged = false;//是否修改背景图
    /**
     * onActivityResult branches only on 0 (background image), 20 (audio) and 21 (video); the other
     * values are set by the menu in initView before their actions run.
     */
    private int actionType = 0;//当前请求的操作类型
    boolean isSavingFile = false;
    boolean hasPendingChange = false;
    private boolean isAutoSaving = false;
    /**
     * Set when a date is picked in showTimePicker and cleared after a successful saveNote; while
     * true, update saves also overwrite the creation time.
     */
    private boolean isDateChanged = false;//日期是否修改过
    private int lastIndex = -1;

    /**
     * The note is not removed here. finish leads to onPause, where saveNote finds isSaved false
     * and isDelete true and writes the delete flag into the note.
     */
    private void exitAfterDelete() {
        setResult(RESULT_OK, new Intent());
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    /**
     * Runs from onPause. New notes are inserted only when hasChange sees content or a changed
     * colour, background or date; existing notes are updated when text, those flags, isDelete or
     * the folder differ. Success sets isSaved, so a second onPause without edits writes nothing.
     */
    private void saveNote() {
        if (!isSaved) {
            if (noteId == 0L) {//该笔记为新笔记便签
                int lastSelection = etContent.getSelectionStart();
                String content = etContent.getText().toString();
                if (hasChange(content, null)) {
                    Note note = new Note();
                    // noteId takes the reserved id before the insert so later saves update this
                    // row instead of inserting another; the catch block below puts it back to 0 if
                    // the insert fails.
                    note.setId(noteId = tempNoteId);
                    if (dirId != 0L) {
                        note.setDirId(dirId);//所属分类id
                    } else {
                        // With no folder id the note is filed under 123L, the same value the
                        // password rule below treats as needing no password.
                        note.setDirId(123L);
                    }
                    note.setLastSelection(lastSelection);//笔记光标位置
                    note.setContent(content);
                    //设置标题
                    try {
                        // If the title cannot be derived, the whole content becomes the title so
                        // the row is never saved without one.
                        note.setTitle(NoteRepository.trimContent(content, true));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        note.setTitle(content);
                    }
                    //设置首张图片
                    try {
                        note.setFirstImgPath(AttachmentUtils.extractFirstMarkdownImage(content));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    //设置预览文本
                    try {
                        // The preview text is derived from the title rather than from the full
                        // content, so it is only as long as the title.
                        note.setPreviewContent(MarkdownUtils.stripMarkdown(note.getTitle()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        note.setPreviewContent(note.getTitle());
                    }
                    //设置密码
                    if (dirId == 123L) {
                        note.setPassword(null);
                    } else {
                        NoteDir dir = NoteRepository.findDirById(getRealm(), dirId);
                        if (dir != null) {
                            note.setPassword(dir.getPassword());
                        } else {
                            note.setPassword(PreferenceUtils.getString("sp_key_of_selected_dir_pwd"));
                        }
                    }
                    //日期参数
                    note.setDate(DateTimeUtils.getCurrentDate());
                    note.setTime(DateTimeUtils.getCurrentAmPmTime());
                    // A date picked in showTimePicker wins over the current time for both the
                    // modification and the creation timestamps.
                    note.setTimeMills(modifyTime == 0L ? System.currentTimeMillis() : modifyTime);
                    note.setCustomColor(customColor);
                    note.setBgFilePath(bgFilePath);
                    note.setMarkdown(true);
                    note.setColorCode(colorCode);
                    note.setCreateTimeMills(modifyTime == 0L ? System.currentTimeMillis() : modifyTime);
                    //设置比较字母
                    try {
                        // Empty content is passed on as null rather than as an empty string.
                        note.setFirstLetter(PinyinUtils2.getFirstLetter(emptyToNull(content)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    note.setDelete(isDelete);
                    //存库
                    try {
                        // The success steps below run only if the insert returns without throwing.
                        NoteRepository.insertNote(getRealm(), note);
                        isSaved = true;
                        if (isFromOutside) {
                            EventBus.getDefault().post(new UpdateNoteListEvent());
                        }
                        isDateChanged = false;
                        if (PreferenceUtils.getBoolean("sp_key_of_is_save_ok_hint", false)) {
                            ToastHelper.show(getString(2131887863));
                        }
                        VipSyncUtils.updateLastEditTime();
                        NoteWidgetHelper.updateAllDirWidgets();
                        setResult(RESULT_OK, new Intent());
                    } catch (Throwable e) {
                        // Undo the id assignment so the next save tries the insert path again with
                        // the same tempNoteId.
                        noteId = 0L;
                        isSaved = false;
                        e.printStackTrace();
                        // Failures are told apart only by the text of the exception, so a specific
                        // toast appears just for IllegalArgumentException.
                        if (e.toString().contains("IllegalArgumentException")) {
                            ToastHelper.show(getString(2131886918));
                        }
                    }
                }
            } else {//该笔记为已存在笔记便签
                Note note = NoteRepository.getNote(getRealm(), noteId);
                if (note != null) {
                    int lastSelection = etContent.getSelectionStart();
                    String content = etContent.getText().toString();
                    // The folder counts as changed only when a non-zero dirId differs from the
                    // stored one; isDelete alone is enough to write the row.
                    if (!content.equals(note.getContent()) || isColorChanged || isBgChanged || isDateChanged || isDelete
                            || dirId != 0L && dirId != note.getDirId()) {
                        Realm realm = null;
                        try {
                            realm = getRealm();
                            // A transaction left open elsewhere is cancelled first, because Realm
                            // refuses to begin a transaction while one is already open on that
                            // instance.
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            realm.beginTransaction();
                            note.setContent(content);
                            //设置标题
                            try {
                                note.setTitle(NoteRepository.trimContent(content, true));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                note.setTitle(content);
                            }
                            //设置首张图片
                            try {
                                note.setFirstImgPath(AttachmentUtils.extractFirstMarkdownImage(content));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            note.setLastSelection(lastSelection);
                            //设置预览文本
                            try {
                                note.setPreviewContent(MarkdownUtils.stripMarkdown(note.getTitle()));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                note.setPreviewContent(note.getTitle());
                            }
                            //日期参数
                            note.setDate(DateTimeUtils.getCurrentDate());
                            note.setTime(DateTimeUtils.getCurrentAmPmTime());
                            note.setTimeMills(modifyTime == 0L ? System.currentTimeMillis() : modifyTime);
                            note.setMarkdown(true);
                            if (dirId != 0L) {
                                note.setDirId(dirId);//所属分类id
                            }
                            note.setCustomColor(customColor);
                            note.setBgFilePath(bgFilePath);
                            note.setColorCode(colorCode);
                            // The creation time is rewritten only when the user picked a date;
                            // otherwise an update keeps the original creation time.
                            if (isDateChanged) {
                                note.setCreateTimeMills(modifyTime == 0L ? System.currentTimeMillis() : modifyTime);
                            }
                            //设置比较字母
                            try {
                                note.setFirstLetter(PinyinUtils2.getFirstLetter(emptyToNull(content)));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Only the step to deleted is written, so once deleted a note stays
                            // deleted through later saves.
                            if (!note.isDelete()) {
                                note.setDelete(isDelete);
                            }
                            realm.commitTransaction();
                            isSaved = true;
                            if (isFromOutside) {
                                EventBus.getDefault().post(new UpdateNoteListEvent());
                            }
                            isDateChanged = false;
                            if (PreferenceUtils.getBoolean("sp_key_of_is_save_ok_hint", false)) {
                                ToastHelper.show(getString(2131887863));
                            }
                            VipSyncUtils.updateLastEditTime();
                            setResult(RESULT_OK, new Intent());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            isSaved = false;
                            if (ex.toString().contains("IllegalArgumentException")) {
                                ToastHelper.show(getString(2131886918));
                            }
                        } finally {
                            // The Realm instance obtained above is closed here on success and
                            // failure alike.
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
     * Used for the word count. After trimContent, spaces, tabs, NUL characters, ideographic spaces
     * and newlines are removed, so trimContent output "a b\tc\n" becomes "abc" and counts as 3.
     */
    private String getPureText(String s) {
        return NoteRepository.trimContent(s, true)
                .replace(" ", "")
                .replace("\t", "")
                .replace("\0", "")
                .replace("\u3000", "")
                .replace("\n", "");
    }

    /**
     * Used by the auto-save timer (isAuto true, silent) and by tool code 19 (isAuto false, with
     * toasts). Unlike saveNote it ignores isSaved and never sets it, so onPause still runs
     * saveNote afterwards.
     */
    private void saveNow(boolean isAuto) {
        if (noteId == 0L) {//该笔记为新笔记便签
            String content = etContent.getText().toString();
            int lastSelection = etContent.getSelectionStart();
            // A new note is inserted here only when it has text; changed colour or background
            // alone does not create it on this path.
            if (content.length() > 0) {
                Note note = new Note();
                note.setId(noteId = tempNoteId);
                if (dirId != 0L) {
                    note.setDirId(dirId);
                } else {
                    note.setDirId(123L);
                }
                note.setContent(content);
                note.setLastSelection(lastSelection);
                //设置标题
                try {
                    note.setTitle(NoteRepository.trimContent(content, true));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    note.setTitle(content);
                }
                //设置首张图片
                try {
                    note.setFirstImgPath(AttachmentUtils.extractFirstMarkdownImage(content));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                //设置预览文本
                try {
                    note.setPreviewContent(MarkdownUtils.stripMarkdown(note.getTitle()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    note.setPreviewContent(note.getTitle());
                }
                //设置密码
                if (dirId == 123L) {
                    note.setPassword(null);
                } else {
                    NoteDir dir = NoteRepository.findDirById(getRealm(), dirId);
                    if (dir != null) {
                        note.setPassword(dir.getPassword());
                    } else {
                        note.setPassword(PreferenceUtils.getString("sp_key_of_selected_dir_pwd"));
                    }
                }
                //日期参数
                note.setDate(DateTimeUtils.getCurrentDate());
                note.setTime(DateTimeUtils.getCurrentAmPmTime());
                note.setTimeMills(modifyTime == 0L ? System.currentTimeMillis() : modifyTime);
                note.setCustomColor(customColor);
                note.setMarkdown(true);
                note.setBgFilePath(bgFilePath);
                note.setColorCode(colorCode);
                note.setCreateTimeMills(modifyTime == 0L ? System.currentTimeMillis() : modifyTime);
                //设置比较字母
                try {
                    note.setFirstLetter(PinyinUtils2.getFirstLetter(emptyToNull(content)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                note.setDelete(isDelete);
                //存库
                try {
                    NoteRepository.insertNote(getRealm(), note);
                    if (!isAuto) {
                        ToastHelper.show(getString(2131887863));
                    }
                } catch (Throwable e) {
                    noteId = 0L;
                    e.printStackTrace();
                    if (e.toString().contains("IllegalArgumentException")) {
                        ToastHelper.show(getString(2131886918));
                    } else {
                        ToastHelper.show(getString(2131887861) + e.getMessage());
                    }
                }
            }
        } else {//该笔记为已存在笔记便签
            Note note = NoteRepository.getNote(getRealm(), noteId);
            if (note != null) {
                String content = etContent.getText().toString();
                // The update path uses hasChange, which looks at text, colour, background and
                // date, so a folder change or isDelete alone is left for saveNote.
                if (hasChange(content, note)) {
                    try {
                        Realm realm = getRealm();
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        realm.beginTransaction();
                        note.setContent(content);
                        //设置标题
                        try {
                            note.setTitle(NoteRepository.trimContent(content, true));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            note.setTitle(content);
                        }
                        //设置首张图片
                        try {
                            note.setFirstImgPath(AttachmentUtils.extractFirstMarkdownImage(content));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        //设置预览文本
                        try {
                            note.setPreviewContent(MarkdownUtils.stripMarkdown(note.getTitle()));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            note.setPreviewContent(note.getTitle());
                        }
                        //日期参数
                        note.setDate(DateTimeUtils.getCurrentDate());
                        note.setTime(DateTimeUtils.getCurrentAmPmTime());
                        note.setTimeMills(modifyTime == 0L ? System.currentTimeMillis() : modifyTime);
                        note.setCustomColor(customColor);
                        note.setBgFilePath(bgFilePath);
                        note.setColorCode(colorCode);
                        if (isDateChanged) {
                            note.setCreateTimeMills(modifyTime == 0L ? System.currentTimeMillis() : modifyTime);
                        }
                        //设置比较字母
                        try {
                            note.setFirstLetter(PinyinUtils2.getFirstLetter(emptyToNull(content)));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (!note.isDelete()) {
                            note.setDelete(isDelete);
                        }
                        realm.commitTransaction();
                        if (!isAuto) {
                            ToastHelper.show(getString(2131887863));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        if (ex.toString().contains("IllegalArgumentException")) {
                            ToastHelper.show(getString(2131886918));
                        } else {
                            ToastHelper.show(getString(2131887861) + ex.getMessage());
                        }
                    }
                } else if (!isAuto) {
                    ToastHelper.show(getString(2131886642));
                }
            }
        }
    }

    /**
     * Called from onDestroy; nothing happens when no location was ever requested.
     */
    private void releaseLocationFetcher() {
        if (locationFetcher != null) {
            locationFetcher.stopUpdates();
        }
    }

    /**
     * Asks for file access first, then passes whether a background is in effect, from hasEditBg,
     * to judgeEditListener together with the listener for this action.
     */
    private void saveAndShare() {
        requestManageFilePermission(() -> judgeEditListener(hasEditBg(), new SaveAndShareListener(this)));
    }

    /**
     * A null uri restores opaque defaults; with an image, the tool bar colours and the two normal
     * backgrounds are made see-through so the image shows behind them.
     */
    private void applyBgImage(ImageView ivBg, Uri uri, boolean isNight) {
        ivBg.setImageURI(uri);
        //默认背景色
        int defTb;
        if (isNight) {
            defTb = PreferenceUtils.getInt("sp_key_of_note_custom_tool_bg_color_night", ResourceUtils.getColor(2131099858));
        } else {
            defTb = PreferenceUtils.getInt("sp_key_of_note_custom_tool_bg_color_day", ResourceUtils.getColor(2131099857));
        }
        if (uri == null) {
            findViewById(2131297564).setBackgroundColor(defTb);
            findViewById(2131297605).setBackgroundColor(defTb);
            findViewById(2131297606).setBackgroundColor(defTb);
            int normalBg = ResourceUtils.getColor(isNight ? 2131099787 : 2131099784);
            findViewById(2131297504).setBackgroundColor(normalBg);
            findViewById(2131297508).setBackgroundColor(normalBg);
            return;
        }
        // alpha50 is applied only when the colour still equals one of the two built-in defaults
        // and its alpha exceeds 50, so a colour the user chose keeps its own transparency.
        if ((defTb == ResourceUtils.getColor(2131099858) || defTb == ResourceUtils.getColor(2131099857))
                && Color.alpha(defTb) > 50) {
            defTb = alpha50(defTb);
        }
        findViewById(2131297564).setBackgroundColor(defTb);
        findViewById(2131297605).setBackgroundColor(defTb);
        findViewById(2131297606).setBackgroundColor(defTb);
        //有背景图时半透明
        int normalBg = alpha90(ResourceUtils.getColor(isNight ? 2131099787 : 2131099784));
        findViewById(2131297504).setBackgroundColor(normalBg);
        findViewById(2131297508).setBackgroundColor(normalBg);
    }

    /**
     * The suggested file name is generated from the content, and SaveFileNameCallback gets the
     * content captured when the dialog opens, so typing after that moment is not written to the
     * file.
     */
    private void showSaveMdDialog() {
        requestManageFilePermission(() -> {
            String content = etContent.getText().toString();
            DialogUtils.showSimpleInputDialog(this, isNightMode(), "文件名(不用带.md)",
                    EditTextHelper.generateFileName(content, true), true, new SaveFileNameCallback(this, content), null);
        });
    }

    /**
     * The PDF is made from the rendered previewView, not from the raw Markdown text; isLongMode is
     * handed to the result listener.
     */
    private void exportToPdf(boolean isLongMode) {
        requestManageFilePermission(() -> PdfExport.exportMarkdown(previewView, this,
                new ExportResultListener(this, isLongMode)));
    }

    private void saveAndExport() {
        requestManageFilePermission(() -> judgeEditListener(hasEditBg(), new SaveAndExportListener(this)));
    }

    /**
     * Runs after recreation. It copies folder, colour code, background and custom colour from the
     * stored row; setting the text fires the text watcher, which clears isSaved.
     */
    private void restoreNote() {
        Note note = NoteRepository.getNote(getRealm(), noteId);
        if (note != null) {
            dirId = note.getDirId();//所属分类id
            colorCode = note.getColorCode();//当前笔记颜色编码
            bgFilePath = note.getBgFilePath();//当前笔记背景图
            customColor = note.getCustomColor();//当前笔记字体自定义颜色
            String content = note.getContent();
            if (etContent != null) {
                etContent.setText(content);
            }
        }
    }

    private void saveAndGoBack() {
        requestManageFilePermission(() -> judgeEditListener(hasEditBg(), new SaveAndGoBackListener(this)));
    }

    /**
     * Picks the background height and remembers the largest one seen. With bgHeight 1790 and a 800
     * px keyboard the limit is 990: a measured 900 becomes a stored 1500 if that is above 990,
     * else 1790; a measured 1200 is kept.
     */
    private int getBgHeight() {
        int height = ((RelativeLayout) findViewById(2131297862)).getMeasuredHeight();
        int lastHeight = PreferenceUtils.getInt("sp_key_of_last_edit_bg_height_markdown", 0);
        int bgHeight = QMUIDisplayHelper.getScreenHeight(this) - UiUtils.dpToPxInt(70);
        if (height <= bgHeight - etContent.getKeyboardHeight()) {
            if (lastHeight > bgHeight - etContent.getKeyboardHeight()
                    && height < bgHeight - etContent.getKeyboardHeight()) {
                height = lastHeight;
            } else {
                height = bgHeight;
            }
        }
        if (height > lastHeight) {
            PreferenceUtils.putInt("sp_key_of_last_edit_bg_height_markdown", height);
        }
        return height;
    }

    private void saveAndFinish() {
        requestManageFilePermission(() -> judgeEditListener(hasEditBg(), new SaveAndFinishListener(this)));
    }

    /**
     * 从外部的文本选择中分享进来
     */
    private void handleProcessText(Intent intent) {
        // The text is set in a post so it lands after etContent is laid out, and the cursor goes
        // to its end; a failing setSelection is ignored. On API levels below M nothing is read.
        isFromOutside = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (text != null) {
                etContent.post(new Runnable() {
                    @Override
                    public void run() {
                        etContent.setText(text);
                        try {
                            etContent.setSelection(etContent.getText().length());
                        } catch (Exception ex) {

                        }
                    }
                });
            }
        }
    }

    private void showShareDialog() {
        requestManageFilePermission(() -> showListDialog(getString(2131886514), ResourceUtils.getStringArray(2130903101),
                new SaveDialogClickListener(this)));
    }

    /**
     * 从外部应用分享进来
     */
    private void handleSendText(Intent intent) {
        // Plain text in EXTRA_TEXT wins. Otherwise the stream or data uri is copied into a
        // temporary file and read only when that file ends in .md or .txt, case-insensitive; every
        // other case shows the same error toast.
        isFromOutside = true;
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            etContent.post(new Runnable() {
                @Override
                public void run() {
                    etContent.setText(text);
                    try {
                        etContent.setSelection(etContent.getText().length());
                    } catch (Exception ex) {

                    }
                }
            });
            return;
        }
        Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            String path = FileUtils.copyUriToTempFile(this, uri, true);
            if (path == null) {
                ToastHelper.show(getString(2131887565));
                return;
            }
            if (!path.toLowerCase().endsWith(".md") && !path.toLowerCase().endsWith(".txt")) {
                ToastHelper.show(getString(2131887565));
                return;
            }
            File file = new File(path);
            if (file.exists()) {
                String content = FileUtils.readTextFile(file);
                if (content != null) {
                    etContent.setText(content);
                    // After a stream is read, the app's temporary text directory is deleted; the
                    // data-uri branch below leaves its copy in place.
                    FileUtils.deleteFile(FileUtils.getAppTempTxtDir().getAbsolutePath());
                }
            }
        } else {
            // With no stream, the data URI is read; the callers pass only the types they accept.
            Uri data = intent.getData();
            if (data == null) {
                ToastHelper.show(getString(2131887565));
                return;
            }
            String path = FileUtils.copyUriToTempFile(this, data, true);
            if (path == null) {
                ToastHelper.show(getString(2131887565));
                return;
            }
            if (!path.toLowerCase().endsWith(".md") && !path.toLowerCase().endsWith(".txt")) {
                ToastHelper.show(getString(2131887565));
                return;
            }
            File file = new File(path);
            if (file.exists()) {
                String content = FileUtils.readTextFile(file);
                etContent.setText(content);
            }
        }
    }

    /**
     * The six entries are added with codes 0 to 5 in order, and the click handler uses the list
     * position as the new colorCode, so the order here must stay in step with applyColorCode.
     */
    private void showColorStyleDialog() {
        if (DialogUtils.isViewDialogShowing()) {
            return;
        }
        View submitView = LayoutInflater.from(this).inflate(2131493256, null);
        ResourceUtils.scaleView(submitView);
        boolean isNightMode = isNightMode();
        submitView.findViewById(2131297594).setBackgroundResource(isNightMode ? 2131230885 : 2131230884);
        RecyclerView rv = (RecyclerView) submitView.findViewById(2131297891);
        rv.setLayoutManager(new FixLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        List<ChooseColorEntity> list = new ArrayList<>();
        list.add(new ChooseColorEntity("标准", 0, colorCode == 0));
        list.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_yellow_text", getString(2131888589)), 1, colorCode == 1));
        list.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_blue_text", getString(2131886407)), 2, colorCode == 2));
        list.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_green_text", getString(2131887033)), 3, colorCode == 3));
        list.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_red_text", getString(2131887785)), 4, colorCode == 4));
        list.add(new ChooseColorEntity(getString(2131886708), 5, colorCode == 5));

        ChooseColorMarkdownRvAdapter adapter = new ChooseColorMarkdownRvAdapter(this, list);

        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The change flags are set only when a different entry is clicked; choosing entry
                // 5 always opens the custom colour picker through applyColorCode(true, adapter).
                if (colorCode != position) {
                    isColorChanged = true;
                    isSaved = false;
                }
                colorCode = position;
                for (Object item : adapter.getData()) {
                    ChooseColorEntity bean = (ChooseColorEntity) item;
                    bean.setChoose(bean.getColorCode() == colorCode);
                }
                adapter.notifyDataSetChanged();

                applyColorCode(true, adapter);
            }
        });
        rv.setAdapter(adapter);

        if (isActVisible()) {
            DialogUtils.showViewDialog(this, submitView, true, null);
        }
    }

    /**
     * Hides the soft keyboard and swallows any exception, so it can be called from any dialog or
     * lifecycle callback.
     */
    private void hideKeyboard() {
        try {
            KeyboardUtils2.hideSoftInput(this);
        } catch (Exception ex) {

        }
    }

    /**
     * Any running timer is stopped first, so repeated onResume calls never stack timers. The first
     * silent saveNow runs 60 seconds after start and then every 60 seconds until stopAutoSave.
     */
    private void startAutoSave() {
        stopAutoSave();
        autoSaveDisposable = AsyncUtils.interval(60L, 60L, TimeUnit.SECONDS, new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                saveNow(true);
            }
        });
    }

    /**
     * The helper is reused across requests. The returned text goes in at the cursor, or is
     * appended when the cursor position is negative.
     */
    private void startLocationFetch() {
        if (locationFetcher == null) {
            locationFetcher = new LocationFetcher(this);
        }
        locationFetcher.requestLocation(text -> {
            int curPos = etContent.getSelectionStart();
            if (curPos < 0) {
                etContent.append(text);
                return;
            }
            Editable curEt = etContent.getText();
            if (curEt != null) {
                curEt.insert(curPos, text);
            }
        });
    }

    /**
     * Disposes and clears the timer handle; safe to call when no timer is running.
     */
    private void stopAutoSave() {
        if (autoSaveDisposable != null && !autoSaveDisposable.isDisposed()) {
            autoSaveDisposable.dispose();
            autoSaveDisposable = null;
        }
    }

    /**
     * Both branches build a dark-style album widget and differ only in status, tool and navigation
     * bar colours. Up to 100 images can be chosen in 3 columns with the camera off, and the result
     * feeds insertImages from index 0.
     */
    final void pickImages() {
        Widget widget = isNightMode() ? Widget.newDarkBuilder(this)
                .title(getString(2131886497))
                .statusBarColor(ResourceUtils.getColor(2131099834))
                .toolBarColor(ResourceUtils.getColor(2131099835))
                .navigationBarColor(ResourceUtils.getColor(2131099835))
                .mediaItemCheckSelector(ResourceUtils.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7),
                        ResourceUtils.getColor(me.zhouzhuo810.zznote.R.color.colorAccent))
                .bucketItemCheckSelector(Color.RED, Color.YELLOW)
                .buttonStyle(Widget.ButtonStyle.newLightBuilder(this)
                        .setButtonSelector(Color.WHITE, Color.WHITE)
                        .build())
                .build() : Widget.newDarkBuilder(this)
                .title(getString(2131886497))
                .statusBarColor(ResourceUtils.getColor(2131099744))
                .toolBarColor(ResourceUtils.getColor(me.zhouzhuo810.zznote.R.color.colorAccent))
                .navigationBarColor(ResourceUtils.getColor(me.zhouzhuo810.zznote.R.color.colorAccent))
                .mediaItemCheckSelector(ResourceUtils.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7),
                        ResourceUtils.getColor(me.zhouzhuo810.zznote.R.color.colorAccent))
                .bucketItemCheckSelector(Color.RED, Color.YELLOW)
                .buttonStyle(Widget.ButtonStyle.newLightBuilder(this)
                        .setButtonSelector(Color.WHITE, Color.WHITE)
                        .build())
                .build();

        Album.image(this)
                .multipleChoice()
                .selectCount(100)
                .widget(widget)
                .filterMimeType(new Filter<String>() {
                    @Override
                    public boolean filter(String mimeType) {
                        //过滤视频和webp图片
                        if (mimeType == null) {
                            // Returning true marks a file as filtered, so files without a mime
                            // type are filtered too; afterFilterVisibility(false) keeps filtered
                            // files out of the grid.
                            return true;
                        }
                        return mimeType.startsWith("video/") || "image/webp".equals(mimeType);
                    }
                })
                .afterFilterVisibility(false)
                .columnCount(3)
                .camera(false)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(ArrayList<AlbumFile> list) {
                        if (CollectionUtils.isEmpty(list)) {
                            return;
                        }
                        insertImages(list, 0);
                    }
                })
                .start();
    }

    /**
     * Inserts the chosen images one at a time: index selects the image, and both the success and
     * the error handler go on with later indexes, so one bad file does not stop the rest. An index
     * past the end ends the chain.
     */
    final void insertImages(ArrayList<AlbumFile> result, int index) {
        if (index >= result.size()) {
            return;
        }

        AlbumFile bean = result.get(index);

        Observable.just(bean.getPath())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String imgPath) {
                        // The copy is named with the current milliseconds plus the source
                        // extension inside the compression directory, so two copies made in the
                        // same millisecond with the same extension would share a name.
                        String targetPath = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + System.currentTimeMillis()
                                + FileUtils.getFileExtension(imgPath);
                        if (FileUtils.copyUriToFile(AppContextHolder.getContext(), FileUtils.getFileUri(bean.getPath()), new File(targetPath))) {
                            return targetPath;
                        }
                        // RxJava 3 does not allow map to return null, so a failed copy arrives at
                        // the error handler below as an exception.
                        return null;
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new ImagePathConsumer(this, result, index), new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        ToastHelper.show("插入图片出错了~" + throwable.getMessage());
                        // 开始下一个图片的插入
                        insertImages(result, index + 1);
                    }
                });
    }

    /**
     * Example: a new note (dbNote null) with "" is unchanged, but becomes changed once a colour is
     * picked; a stored note changes when the text differs. Folder and delete changes are not
     * considered here.
     */
    private boolean hasChange(String content, Note dbNote) {
        return dbNote == null && content.length() > 0
                || dbNote != null && content != null && !content.equals(dbNote.getContent())
                || isColorChanged || isBgChanged || isDateChanged;
    }

    /**
     * 是否存在背景图
     */
    final boolean hasEditBg() {
        if (isNightMode()) {
            boolean enable = PreferenceUtils.getBoolean("sp_key_of_is_enable_edit_bg_night", false);
            String path = PreferenceUtils.getString("sp_key_of_note_edit_pic_path_night");
            return enable && !TextUtils.isEmpty(path) || bgFilePath != null;
        }
        boolean enable = PreferenceUtils.getBoolean("sp_key_of_is_enable_edit_bg", false);
        String path = PreferenceUtils.getString("sp_key_of_note_edit_pic_path");
        return enable && !TextUtils.isEmpty(path) || bgFilePath != null;
    }

    /**
     * Requests file access before opening the image picker; a failure to start the picker shows a
     * toast instead of crashing.
     */
    private void pickCropImage() {
        requestManageFilePermission(() -> {
            try {
                pickBgImage();
            } catch (Exception ex) {
                ex.printStackTrace();
                ToastHelper.show(getString(2131888598));
            }
        });
    }

    private void insertLocalAudio(String path) {
        int start = etContent.getSelectionStart();
        int end = etContent.getSelectionEnd();
        etContent.insertAudio(start, end, "file://" + path);
    }

    /**
     * The video's first frame is saved as a cached image and used as the cover; when thumbnail
     * extraction fails, null is passed on to saveCacheImage. The bitmap is recycled once saved
     * because only the file is needed.
     */
    private void insertLocalVideo(String path) {
        int start = etContent.getSelectionStart();
        int end = etContent.getSelectionEnd();

        Bitmap bitmap;
        try {
            bitmap = FileUtils.getVideoThumbnail(new File(path));
        } catch (Throwable ex) {
            ex.printStackTrace();
            bitmap = null;
        }
        //视频封面
        String thumbPath = ShareImageUtils.saveCacheImage(this, bitmap, null);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        etContent.insertVideo(start, end, "file://" + thumbPath, "file://" + path);
    }

    /**
     * With the confirmation preference on (its default), deletion waits for the dialog; otherwise
     * the note is flagged and the activity closes at once.
     */
    private void moveToRecycle() {
        if (PreferenceUtils.getBoolean("sp_key_of_is_recycle_confirm_hint", true)) {
            DialogUtils.dismissMessageDialog();
            DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), getString(2131886136),
                    "确定将该便签加入回收站么？\n（回收站入口在便签夹下方）", false, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String s) {
                            isDelete = true;
                            isSaved = false;
                            exitAfterDelete();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
            return;
        }
        isDelete = true;
        isSaved = false;
        exitAfterDelete();
    }

    /**
     * The dialog's first text becomes the image title and the second its url; nothing is inserted
     * on cancel.
     */
    final void showOnlineImageDialog() {
        DialogUtils.showReplaceDialog(this, isNightMode(), "插入在线图片", null, null, null,
                null, 0, true, new DialogUtils.ReplaceTextListener() {
                    @Override
                    public void onReplace(String title, String url, int styleCheckedId) {
                        etContent.insertImage(title, url);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }

    /**
     * Same dialog as the online image, but the two texts become the link title and url.
     */
    private void showLinkDialog() {
        DialogUtils.showReplaceDialog(this, isNightMode(), null, null, null, null,
                null, 0, true, new DialogUtils.ReplaceTextListener() {
                    @Override
                    public void onReplace(String title, String url, int styleCheckedId) {
                        etContent.insertLink(title, url);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }

    /**
     * Tool code 34 lands here and inserts through etContent.insertCenterAlign.
     */
    private void applyCollapse() {
        if (etContent != null) {
            etContent.insertCenterAlign();
        }
    }

    /**
     * Shows the date and highlights whichever of the three quick-day buttons matches it:
     * theme-coloured text on a half-transparent theme background, others white text on a dark
     * background. mutate keeps the colour change from reaching other views that share the
     * drawable.
     */
    final void updateDateViews(Date date) {
        //获得对应日期文本
        if (pickerDateView != null) {
            pickerDateView.setText(DateTimeUtils.formatDateTime(date.getTime()) + " (" + DateTimeUtils.formatWeek(date.getTime()) + ")");
        }
        //更新今天昨天前天的文本框
        if (todayView != null) {
            boolean today = DateTimeUtils.isToday(date);
            todayView.setTextColor(today ? DrawableUtils.getThemeColor() : ResourceUtils.getColor(me.zhouzhuo810.zznote.R.color.white));
            ((GradientDrawable) todayView.getBackground().mutate()).setColor(!today
                    ? ResourceUtils.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black)
                    : QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), 0.5f));
        }
        if (yesterdayView != null) {
            boolean yesterday = DateTimeUtils.isYesterday(date);
            yesterdayView.setTextColor(yesterday ? DrawableUtils.getThemeColor() : ResourceUtils.getColor(me.zhouzhuo810.zznote.R.color.white));
            ((GradientDrawable) yesterdayView.getBackground().mutate()).setColor(!yesterday
                    ? ResourceUtils.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black)
                    : QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), 0.5f));
        }
        if (dayBeforeYesterdayView != null) {
            boolean byTheDay = DateTimeUtils.isDayBeforeYesterday(date);
            dayBeforeYesterdayView.setTextColor(byTheDay ? DrawableUtils.getThemeColor() : ResourceUtils.getColor(me.zhouzhuo810.zznote.R.color.white));
            ((GradientDrawable) dayBeforeYesterdayView.getBackground().mutate()).setColor(!byTheDay
                    ? ResourceUtils.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black)
                    : QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), 0.5f));
        }
    }

    /**
     * With no background of its own the note goes straight to the picker; otherwise a list offers
     * clearing (0) or picking a new image (1).
     */
    private void showBgImageDialog() {
        if (TextUtils.isEmpty(bgFilePath)) {
            pickCropImage();
            return;
        }
        showListDialog(getString(2131886508), ResourceUtils.getStringArray(2130903047), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case 0:
                        // Clearing marks the background as changed and redraws at once through
                        // EditBgChangeEvent.
                        bgFilePath = null;
                        isBgChanged = true;
                        EventBus.getDefault().post(new EditBgChangeEvent());
                        break;
                    case 1:
                        pickCropImage();
                        break;
                }
            }
        });
    }

    /**
     * The row is dropped from the list only when LitePal reports at least one deleted row, so the
     * list and the database stay in agreement.
     */
    private void deleteFastWord(int position) {
        List list = fastWordsAdapter.getData();
        if (list != null && position >= 0 && position < list.size() && ((NoteFastWord) list.get(position)).delete() > 0) {
            list.remove(position);
            fastWordsAdapter.notifyItemRemoved(position);
        }
    }

    /**
     * The stored index is a cursor offset inside the snippet. Inserting "**b**" with index 2 at
     * position 10 leaves the cursor at 12; a reversed selection is swapped first so start is never
     * above end.
     */
    private void insertFastWord(int position) {
        List list = fastWordsAdapter.getData();
        if (list != null && position >= 0 && position < list.size()) {
            NoteFastWord word = (NoteFastWord) list.get(position);
            int index = word.getIndex();
            String content = word.getContent();
            int start = etContent.getSelectionStart();
            int end = etContent.getSelectionEnd();
            if (start > end) {
                int mid = end;
                end = start;
                start = mid;
            }
            Editable text = etContent.getText();
            if (text != null) {
                if (start == end) {
                    text.insert(start, content);
                } else {
                    text.replace(start, end, content);
                }
                try {
                    //光标移动位置
                    etContent.setSelection(start + index);
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Reuses the find dialog: its replace button saves the edited title, content and cursor index,
     * and its find button deletes the snippet. An empty title falls back to the content.
     */
    private void editFastWord(View view, int position) {
        List list = fastWordsAdapter.getData();
        if (list != null && position >= 0 && position < list.size()) {
            NoteFastWord word = (NoteFastWord) list.get(position);
            DialogUtils.showFindDialog(this, isNightMode(), getString(2131886910), word.getTitle(), word.getContent(), word.getIndex(), true,
                    true, new DialogUtils.FindReplaceListener() {
                        @Override
                        public void onReplace(String title, String content, int styleCheckedId) {
                            if (TextUtils.isEmpty(content)) {
                                ToastHelper.show(getString(2131887977));
                                return;
                            }
                            String realTitle = TextUtils.isEmpty(title) ? content : title;
                            word.setTitle(realTitle);
                            word.setContent(content);
                            word.setIndex(styleCheckedId);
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

    /**
     * New snippets are appended after the existing Markdown ones; with 4 stored, the new sortIndex
     * is 5. Nothing is saved when the content is empty.
     */
    private void addFastWord() {
        DialogUtils.showFindReplaceDialog(this, isNightMode(), getString(2131886123), getString(2131886956),
                null, null, 0, false, true, new DialogUtils.FindReplaceListener() {
                    @Override
                    public void onReplace(String title, String content, int styleCheckedId) {
                        if (TextUtils.isEmpty(content)) {
                            ToastHelper.show(getString(2131887977));
                            return;
                        }
                        String realTitle = TextUtils.isEmpty(title) ? content : title;

                        NoteFastWord word = new NoteFastWord();
                        word.setCreateTime(System.currentTimeMillis());
                        word.setTitle(realTitle);
                        word.setContent(content);
                        word.setMarkdown(true);
                        word.setSortIndex(LitePal.where("markdown = ?", "1").count(NoteFastWord.class) + 1);
                        word.setIndex(styleCheckedId);//光标移动位置
                        if (word.save()) {
                            List list = fastWordsAdapter.getData();
                            if (list != null) {
                                list.add(word);
                                // The new word is the last one in the list.
                                fastWordsAdapter.notifyItemInserted(list.size() - 1);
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

    /**
     * Tool code 29 lands here and opens the text search dialog over etContent, scrolling
     * nestedScrollView.
     */
    private void insertColorCode() {
        TextSearchUtils.showSearchDialog(this, etContent, etContent, nestedScrollView, null);
    }

    /**
     * Dispatches on the entity's function code, not on its position, so reordering the tool bar
     * does not change what a button does. Codes without a case, such as 30, do nothing.
     */
    private void onToolClick(int position) {
        List list = toolAdapter.getData();
        if (list == null || position < 0 || position >= list.size()) {
            return;
        }
        FunctionMarkdownEntity entity = (FunctionMarkdownEntity) list.get(position);
        if (entity == null) {
            return;
        }
        switch (entity.getFunctionCode()) {
            case 0:
                try {
                    etContent.toggleHeading();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 1:
                try {
                    etContent.toggleOrderedList();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 2:
                try {
                    etContent.toggleUnorderedList();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 3:
                try {
                    etContent.undo();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 4:
                try {
                    etContent.redo();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 5:
                try {
                    etContent.toggleTaskTodo();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 6:
                try {
                    etContent.toggleTaskDone();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 7:
                try {
                    showLinkDialog();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 8:
                //本地图片或在线图片
                showListDialog(getString(2131886508),
                        new String[]{getString(2131887270), getString(2131886707)},
                        new SaveOrManageFileClickListener(this));
                break;
            case 9:
                try {
                    etContent.toggleBold();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 10:
                try {
                    etContent.toggleItalic();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 11:
                try {
                    etContent.toggleQuote();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 12:
                try {
                    etContent.toggleInlineCode();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 13:
                try {
                    etContent.insertCodeBlock();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 14:
                try {
                    etContent.insertStrikethrough();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 15:
                try {
                    etContent.insertHorizontalRule();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 16:
                showInsertTableDialog();
                break;
            case 17:
                showColorStyleDialog();
                break;
            case 18:
                try {
                    etContent.deleteChar();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 19:
                try {
                    // Code 19 is the manual save, which toasts its outcome because isAuto is
                    // false.
                    saveNow(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case 20:
                try {
                    //光标到顶端
                    if (!etContent.hasFocus()) {
                        etContent.requestFocus();
                    }
                    etContent.setSelection(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 21:
                try {
                    //光标到底端
                    if (!etContent.hasFocus()) {
                        etContent.requestFocus();
                    }
                    etContent.setSelection(etContent.length());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 22:
                // Code 22 inserts the current time; a long press on the same button opens the
                // insert dialog instead.
                EditTextHelper.insertTimeText(etContent, true);
                break;
            case 23:
                // Code 23 inserts the current location, asking for permissions first when any is
                // missing; the callback in initView then starts the fetch.
                if (permissionHelper.hasAllPermissions()) {
                    startLocationFetch();
                } else {
                    permissionHelper.requestPermissions();
                }
                break;
            case 24:
                try {
                    // With a selection, only it is copied. Without one, the list lets the user
                    // copy the current line (entry 0) or the whole text (any other entry).
                    String selectStr = etContent.getSelectionText();
                    if (selectStr != null) {
                        ClipboardUtils.copyToClipboard(getString(me.zhouzhuo810.zznote.R.string.app_name), selectStr);
                        ToastHelper.show(getString(2131887925));
                    } else {
                        hideKeyboard();
                        showListDialog(getString(2131886508), ResourceUtils.getStringArray(2130903053), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                if (which == 0) {
                                    String lineText = etContent.getCurLineText();
                                    ClipboardUtils.copyToClipboard(getString(me.zhouzhuo810.zznote.R.string.app_name), lineText);
                                    ToastHelper.show(getString(2131887925));
                                    return;
                                }
                                String all = etContent.getText().toString();
                                ClipboardUtils.copyToClipboard(getString(me.zhouzhuo810.zznote.R.string.app_name), all);
                                ToastHelper.show(getString(2131887925));
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 25:
                try {
                    etContent.addIndent();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 26:
                try {
                    etContent.moveLineUp();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 27:
                try {
                    etContent.moveLineDown();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 28:
                // actionType must be 0 before the picker opens so onActivityResult treats the
                // returned file as a background image.
                actionType = 0;
                showBgImageDialog();
                break;
            case 29:
                insertColorCode();
                break;
            case 31:
                try {
                    showInsertVideoDialog();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 32:
                try {
                    showInsertAudioDialog();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 33:
                try {
                    applyFootnote();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 34:
                try {
                    applyCollapse();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 35:
                try {
                    applyCenter();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 36:
                try {
                    chooseDir();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 37:
                try {
                    applyDateTime();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 38:
                try {
                    showFontSizeDialog();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887618));
                }
                break;
            case 39:
                try {
                    // Code 39 pastes the clipboard; codes 39 and 40 also report an event through
                    // DialogUtils2.onEvent.
                    etContent.pasteFromClipboard();
                    DialogUtils2.onEvent(this, "粘贴");
                } catch (Exception ex) {
                    ToastHelper.show(getString(2131887619));
                }
                break;
            case 40:
                try {
                    etContent.selectCurrentLine(false);
                    DialogUtils2.onEvent(this, "选中段落2");
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887619));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Long presses handle only codes 17, 22 and 40: colour settings, the time insert dialog, and
     * line selection with true.
     */
    private void onToolLongClick(int position) {
        List list = toolAdapter.getData();
        if (list != null && position >= 0 && position < list.size()) {
            FunctionMarkdownEntity entity = (FunctionMarkdownEntity) list.get(position);
            if (entity != null) {
                int functionCode = entity.getFunctionCode();
                if (functionCode == 17) {
                    startActivity(new Intent(this, SettingColorCodeActivity.class));
                } else if (functionCode == 22) {
                    EditTextHelper.showInsertDialog(this, etContent, true);
                } else if (functionCode == 40) {
                    try {
                        etContent.selectCurrentLine(true);
                        DialogUtils2.onEvent(this, "选中段落2");
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        ToastHelper.show(getString(2131887619));
                    }
                }
            }
        }
    }

    /**
     * The selection is read before the dialog opens and handed to the listener, so the insert goes
     * where the cursor was.
     */
    private void showInsertAudioDialog() {
        int start = etContent.getSelectionStart();
        int end = etContent.getSelectionEnd();
        showListDialog("插入音频", new String[]{"本地音频", "在线音频"},
                new InsertAudioMenuListener(this, start, end));
    }

    /**
     * Tool code 33 lands here and calls etContent.insertRedText.
     */
    private void applyFootnote() {
        if (etContent != null) {
            etContent.insertRedText();
        }
    }

    /**
     * Tool code 35 lands here and calls etContent.insertMathBlock.
     */
    private void applyCenter() {
        if (etContent != null) {
            etContent.insertMathBlock();
        }
    }

    /**
     * actionType is set inside the permission callback just before the picker starts, so
     * onActivityResult routes the result to the audio branch.
     */
    final void pickAudio() {
        requestManageFilePermission(() -> {
            actionType = 20;
            startPickAudio();
        });
    }

    /**
     * Same pattern as pickAudio, with actionType 21 for the video branch of onActivityResult.
     */
    final void pickVideo() {
        requestManageFilePermission(() -> {
            actionType = 21;
            startPickVideo();
        });
    }

    /**
     * Like showInsertAudioDialog, the selection is captured before the dialog takes focus.
     */
    private void showInsertVideoDialog() {
        int start = etContent.getSelectionStart();
        int end = etContent.getSelectionEnd();
        showListDialog("插入视频", new String[]{"本地视频", "在线视频"},
                new InsertMenuClickListener(this, start, end));
    }

    /**
     * Only dirId and isSaved change here; the note moves to the new folder at the next save.
     */
    private void chooseDir() {
        try {
            //关闭软键盘
            KeyboardUtils2.hideSoftInputForView(etContent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        NoteDirUtils.showChooseDirDialog(this, new NoteDirUtils.OnChooseDirListener() {
            @Override
            public void onDirSelected(long id, String pwd, String name) {
                dirId = id;
                isSaved = false;
            }
        });
    }

    /**
     * Tool code 37 lands here and calls etContent.removeIndent.
     */
    private void applyDateTime() {
        etContent.removeIndent();
    }

    /**
     * The dialog maps sizes 8 to 50 onto progress 0 to 100. Size 29 gives (29 - 8) * 100 / 42 =
     * 50, and progress 50 gives 42 * 50 / 100 + 8 = 29. The selection is captured first because
     * the chosen size applies to that range, not to the default size.
     */
    private void showFontSizeDialog() {
        if (DialogUtils.isViewDialogShowing()) {
            return;
        }
        int selStart = etContent.getSelectionStart();
        int selEnd = etContent.getSelectionEnd();
        int size = PreferenceUtils.getInt("sp_key_of_note_font_size_markdown", 18);
        View view = LayoutInflater.from(this).inflate(2131493267, null);
        ResourceUtils.scaleView(view);
        boolean isNightMode = isNightMode();
        view.findViewById(2131297594).setBackgroundResource(isNightMode ? 2131230885 : 2131230884);
        ((TextView) view.findViewById(me.zhouzhuo810.zznote.R.id.tv_title)).setText(getString(2131886997));
        TextView tvSize = (TextView) view.findViewById(2131298195);
        UiUtils.setTextSizeDp(size, tvSize);
        tvSize.setText(String.format(getString(2131886998), Integer.valueOf(size)));
        AppCompatSeekBar bar = (AppCompatSeekBar) view.findViewById(2131297938);
        setSeekBarIconColor(bar);
        //字号范围 8~50
        size -= 8;
        // Float division then truncation; sizes outside 8 to 50 would give progress outside the
        // seek bar's range.
        bar.setProgress((int) (size * 100.0F / 42));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    int newSize = (int) (42 * progress * 1.0F / 100.0F) + 8;
                    UiUtils.setTextSizeDp(newSize, tvSize);
                    tvSize.setText(String.format(getString(2131886998), Integer.valueOf(newSize)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        View btnOk = (TextView) view.findViewById(2131298251);
        ((TextView) view.findViewById(2131298161)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissViewDialog();
                int newSize = (int) (42 * bar.getProgress() * 1.0F / 100.0F) + 8;
                try {
                    etContent.insertFontSize(selStart, selEnd, newSize);
                    isSaved = false;
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    ToastHelper.show(getString(2131887619));
                }
            }
        });
        if (isActVisible()) {
            DialogUtils.showViewDialog(this, view, true, null);
        }
    }

    /**
     * Scrolls one visible height down, then snaps to the first line whose top lies within one line
     * height of that target. With scrollY 0, visible height 1000 and line height 60, a line at 980
     * is chosen so it starts at the top.
     */
    private void pageDown() {
        int lineCount = previewView.getLayout().getLineCount();
        int scrollY = scrollView.getScrollY();
        int lineHeight = previewView.getLineHeight();

        Rect visibleRect = new Rect();
        previewView.getLocalVisibleRect(visibleRect);
        int target = scrollY + visibleRect.height();

        for (int i = 0; i < lineCount; i++) {
            int top = previewView.getLayout().getLineTop(i);
            if (Math.abs(top - target) < lineHeight) {
                scrollView.post(() -> scrollView.smoothScrollTo(0, top));
                return;
            }
        }

        scrollView.post(() -> scrollView.smoothScrollTo(0, target));
    }

    /**
     * Same snapping as pageDown, one visible height up with the target clamped at 0; it scrolls
     * only when a line top lies near the target.
     */
    private void pageUp() {
        int lineCount = previewView.getLayout().getLineCount();
        int scrollY = scrollView.getScrollY();
        int lineHeight = previewView.getLineHeight();

        Rect visibleRect = new Rect();
        previewView.getLocalVisibleRect(visibleRect);
        int target = scrollY - visibleRect.height();

        if (target < 0) {
            target = 0;
        }

        for (int i = 0; i < lineCount; i++) {
            int top = previewView.getLayout().getLineTop(i);
            if (Math.abs(top - target) < lineHeight) {
                scrollView.post(() -> scrollView.smoothScrollTo(0, top));
                return;
            }
        }
    }

    /**
     * Runs on every text change. Word counting and Markdown parsing run on io threads with results
     * applied on the main thread; the count is disposed at ON_STOP, the preview by the default
     * lifecycle scope.
     */
    private void updatePreview(String s) {
        //字数统计
        Observable.just(s)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String text) {
                        return getPureText(text);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String text) {
                        wordCountView.setText("(" + text.length() + getString(2131886461) + ")");
                    }
                }, Throwable::printStackTrace);

        //预览
        Observable.just(s)
                .map(new Function<String, Spanned>() {
                    @Override
                    public Spanned apply(String markdown) {
                        return markwon.toMarkdown(markdown);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<Spanned>() {
                    @Override
                    public void accept(Spanned md) {
                        // The fields are checked again because the parse finishes later on another
                        // thread.
                        if (markwon != null && previewView != null && md != null) {
                            markwon.setParsedMarkdown(previewView, md);
                        }
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * The cursor is read before the dialog opens. Empty fields are refused with a toast, while
     * text that is not a number falls back to 2 rows or 2 columns.
     */
    private void showInsertTableDialog() {
        int curPos = etContent.getSelectionStart();
        DialogUtils.showNumberInputDialog(this, getString(2131887178), getString(2131887856), getString(2131886591), true,
                new DialogUtils.NumberInputListener() {
                    @Override
                    public void onConfirm(String rowText, String columnText) {
                        if (TextUtils.isEmpty(rowText)) {
                            ToastHelper.show(getString(2131887857));
                            return;
                        }
                        if (TextUtils.isEmpty(columnText)) {
                            ToastHelper.show(getString(2131886592));
                            return;
                        }
                        int columns = 2;
                        int rows;
                        try {
                            rows = Integer.valueOf(rowText);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                            rows = 2;
                        }
                        try {
                            columns = Integer.valueOf(columnText);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                        try {
                            etContent.insertTable(rows, columns, curPos);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ToastHelper.show(getString(2131887618));
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }

    /**
     * The picked colour becomes the note's text colour; the background is a blend of white and
     * that colour with factor 0.1, passed through getBgColor so background transparency and night
     * mode still apply.
     */
    private void showCustomColorPicker(int color, ChooseColorMarkdownRvAdapter adapter) {
        hideKeyboard();
        ColorPickerUtils.showColorPickerSimple(this, null, "sp_key_of_note_sign_color", ResourceUtils.getColor(2131100906), new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int colorInt) {
                isColorChanged = customColor != colorInt;
                //当前笔记颜色参数赋值
                customColor = colorInt;
                //不透明背景色
                int bgColor = QMUIColorHelper.computeColor(Color.WHITE, colorInt, 0.1f);
                bgColor = getBgColor(bgColor);
                colorBgView.setBackgroundColor(bgColor);
                //颜色应用
                etContent.setTextColor(colorInt);
                previewView.setTextColor(colorInt);

                if (adapter != null) {
                    adapter.setSelectedColor(colorInt);
                }
            }
        });
    }

    /**
     * Applies the style chosen by colorCode to the background view and both text views. Code 0
     * follows night mode, automatic by time or by the manual switch; codes 1 to 4 read their
     * stored colours; code 5 uses the stored custom colour and may open the picker.
     */
    private void applyColorCode(boolean isTryCustom, ChooseColorMarkdownRvAdapter adapter) {
        int code;
        int bgColor;
        switch (colorCode) {
            case 0:
                if (PreferenceUtils.getBoolean("sp_key_of_is_night_mode_auto", true)
                        ? DateTimeUtils.isNightTime()
                        : PreferenceUtils.getBoolean("sp_key_of_is_night_mode_hand", false)) {
                    code = PreferenceUtils.getInt("sp_key_of_note_custom_font_color_night_markdown", ResourceUtils.getColor(2131100907));
                    bgColor = computeBgColor(PreferenceUtils.getInt("sp_key_of_note_custom_bg_color_markdown", ResourceUtils.getColor(2131099832)), true);
                } else {
                    code = PreferenceUtils.getInt("sp_key_of_note_custom_font_color_markdown", ResourceUtils.getColor(2131100906));
                    bgColor = computeBgColor(PreferenceUtils.getInt("sp_key_of_note_custom_bg_color_markdown", ResourceUtils.getColor(2131099832)), false);
                }
                colorBgView.setBackgroundColor(bgColor);
                //颜色应用
                etContent.setTextColor(code);
                previewView.setTextColor(code);
                break;
            case 1://黄色
                bgColor = getBgColor(PreferenceUtils.getInt("sp_key_of_note_custom_color_code_yellow_bg", ResourceUtils.getColor(2131099881)));
                colorBgView.setBackgroundColor(bgColor);
                code = PreferenceUtils.getInt("sp_key_of_note_custom_color_code_yellow", ResourceUtils.getColor(2131100908));
                etContent.setTextColor(code);
                previewView.setTextColor(code);
                break;
            case 2://蓝色
                bgColor = getBgColor(PreferenceUtils.getInt("sp_key_of_note_custom_color_code_blue_bg", ResourceUtils.getColor(2131099763)));
                colorBgView.setBackgroundColor(bgColor);
                code = PreferenceUtils.getInt("sp_key_of_note_custom_color_code_blue", ResourceUtils.getColor(2131100903));
                etContent.setTextColor(code);
                previewView.setTextColor(code);
                break;
            case 3://绿色
                bgColor = getBgColor(PreferenceUtils.getInt("sp_key_of_note_custom_color_code_green_bg", ResourceUtils.getColor(2131099800)));
                colorBgView.setBackgroundColor(bgColor);
                code = PreferenceUtils.getInt("sp_key_of_note_custom_color_code_green", ResourceUtils.getColor(2131100904));
                etContent.setTextColor(code);
                previewView.setTextColor(code);
                break;
            case 4://红色
                bgColor = getBgColor(PreferenceUtils.getInt("sp_key_of_note_custom_color_code_red_bg", ResourceUtils.getColor(2131099826)));
                colorBgView.setBackgroundColor(bgColor);
                code = PreferenceUtils.getInt("sp_key_of_note_custom_color_code_red", ResourceUtils.getColor(2131100905));
                etContent.setTextColor(code);
                previewView.setTextColor(code);
                break;
            case 5://自定义颜色
                code = PreferenceUtils.getInt("sp_key_of_note_sign_color", ResourceUtils.getColor(2131100906));
                customColor = code;
                bgColor = getBgColor(QMUIColorHelper.computeColor(Color.WHITE, code, 0.1f));
                colorBgView.setBackgroundColor(bgColor);
                etContent.setTextColor(code);
                previewView.setTextColor(code);
                if (isTryCustom) {
                    showCustomColorPicker(code, adapter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the current day or night mode for computeBgColor.
     */
    private int getBgColor(int normalColor) {
        return computeBgColor(normalColor, isNightMode());
    }

    /**
     * The scroll range is layout height minus the inner height. With layout 1500, height 1000 and
     * paddings of 20 each, the range is 540. When content is shorter than the box the range is
     * negative, and at scrollY 0 the result is false.
     */
    private boolean canEditTextScroll(EditText editText) {
        int scrollY = editText.getScrollY();
        int scrollRange = editText.getLayout().getHeight()
                - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom());
        if (scrollRange == 0) {
            return false;
        }
        return scrollY > 0 || scrollY < scrollRange - 1;
    }

    /**
     * With a background image the colour gets the stored alpha (153 of 255 by default); at night a
     * fixed colour resource replaces normalColor's red, green and blue. Without an image, night
     * uses another fixed resource and day returns normalColor.
     */
    private int computeBgColor(int normalColor, boolean isNightMode) {
        if (hasEditBg()) {//存在背景图时使用透明背景
            int transparency = PreferenceUtils.getInt("sp_key_of_note_edit_bg_alpha", 153);//透明值(0-255)
            if (isNightMode) {
                int alphaColor = ResourceUtils.getColor(2131099772);
                return Color.argb(transparency, Color.red(alphaColor), Color.green(alphaColor), Color.blue(alphaColor));
            }
            return Color.argb(transparency, Color.red(normalColor), Color.green(normalColor), Color.blue(normalColor));
        }
        return isNightMode ? ResourceUtils.getColor(2131099771) : normalColor;
    }

    /**
     * Entering read mode hides the bars and editor, shows the preview, disables etContent and
     * hides the keyboard; leaving restores the tool bar at the position stored in preferences.
     * Both end by posting EditBgChangeEvent so the background height is measured for the new
     * layout.
     */
    private void toggleReadMode() {
        boolean wasReadMode = isReadMode;
        isReadMode = !wasReadMode;
        if (!wasReadMode) {
            if (PreferenceUtils.getBoolean("sp_key_of_is_hide_bg_pic_markdown", false)) {
                findViewById(2131296756).setVisibility(View.INVISIBLE);
            } else {
                findViewById(2131296756).setVisibility(View.VISIBLE);
            }
            findViewById(2131297564).setVisibility(View.GONE);
            findViewById(2131297605).setVisibility(View.GONE);
            findViewById(2131297606).setVisibility(View.GONE);
            findViewById(2131297511).setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);
            findViewById(2131298008).setVisibility(View.INVISIBLE);

            ((ImageView) findViewById(2131296800)).setImageResource(2131231552);

            etContent.setEnabled(false);

            try {
                KeyboardUtils2.hideSoftInput(this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            ToastHelper.show(getString(2131887703));
        } else {
            findViewById(2131296756).setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            if (PreferenceUtils.getInt("sp_key_of_tool_bar_position_markdown", 0) == 0) {
                findViewById(2131297605).setVisibility(View.VISIBLE);
                findViewById(2131297606).setVisibility(View.GONE);
            } else {
                findViewById(2131297606).setVisibility(View.VISIBLE);
                findViewById(2131297605).setVisibility(View.GONE);
            }
            findViewById(2131298008).setVisibility(View.VISIBLE);

            ((ImageView) findViewById(2131296800)).setImageResource(2131231825);

            etContent.setEnabled(true);

            ToastHelper.show(getString(2131886904));
        }

        findViewById(2131297862).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
    }

    /**
     * Lets callers pass empty text on as null.
     */
    private String emptyToNull(String s) {
        return TextUtils.isEmpty(s) ? null : s;
    }

    /**
     * Android requires this call before any WebView is created, which is why getLayoutId runs it
     * before the layout is inflated.
     */
    private void enableSlowDraw() {
        WebView.enableSlowWholeDocumentDraw();
    }

    /**
     * Loads only Markdown snippets, ordered by sortIndex ascending and, within equal indexes,
     * newest first.
     */
    private void loadFastWords() {
        List<NoteFastWord> list = LitePal.where("markdown = ?", "1").order("sortIndex, createTime desc").find(NoteFastWord.class);
        if (fastWordsAdapter != null) {
            fastWordsAdapter.updateAll(list);
        }
    }

    /**
     * The picker covers from 100 years back, from the first of that month, to one year ahead. Each
     * opening starts at the picked date or now, and a confirmed choice sets modifyTime,
     * isDateChanged and clears isSaved.
     */
    private void showTimePicker() {
        if (timePickerView == null) {
            //时间选择器
            Calendar selectedCalendar = Calendar.getInstance();
            Calendar startCalendar = Calendar.getInstance();
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.add(Calendar.YEAR, 1);//后一年
            startCalendar.add(Calendar.YEAR, -100);//前100年
            startCalendar.set(Calendar.DAY_OF_MONTH, 1);
            timePickerView = new TimePickerBuilder(this, new OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    modifyTime = date.getTime();
                    isDateChanged = true;
                    isSaved = false;
                    ((TextView) findViewById(2131298293))
                            .setText(DateTimeUtils.formatWeek(modifyTime) + " " + DateTimeUtils.formatAmPmTime(date));
                }
            }).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                @Override
                public void onTimeSelectChanged(Date date) {
                    updateDateViews(date);
                }
            }).setLayoutRes(2131493252, new DatePickerViewBinder(this))
                    .setType(new boolean[]{true, true, true, true, true, false})
                    .setContentTextSize(18)
                    .setTitleSize(20)
                    .setTitleText("Title")
                    .setOutSideCancelable(true)
                    .isCyclic(true)
                    .setTitleColor(Color.BLACK)
                    .setDividerColor(DrawableUtils.getThemeColor())
                    .setTextColorCenter(DrawableUtils.getThemeColor())
                    .setTextColorOut(ResourceUtils.getColor(isNightMode() ? 2131099837 : 2131100906))
                    .setSubmitColor(Color.BLUE)
                    .setCancelColor(Color.BLUE)
                    .setTitleBgColor(0xff666666)
                    .setBgColor(Color.TRANSPARENT)
                    .setDate(selectedCalendar)
                    .setRangDate(startCalendar, endCalendar)
                    .setLabel(ResourceUtils.getString(2131888588), ResourceUtils.getString(2131887379), ResourceUtils.getString(2131886725),
                            ResourceUtils.getString(2131887111), ResourceUtils.getString(2131887377), ResourceUtils.getString(2131887910))
                    .isCenterLabel(false)
                    .isDialog(false)
                    .setItemVisibleCount(5)
                    .build();
        }
        Calendar gc = Calendar.getInstance();
        gc.setTimeInMillis(modifyTime == 0L ? System.currentTimeMillis() : modifyTime);
        timePickerView.setDate(gc);
        timePickerView.show();
        if (pickerDateView != null) {
            pickerDateView.setText(DateTimeUtils.formatDateTimeOfDate(gc.getTime()) + " (" + DateTimeUtils.formatWeek(gc.getTime()) + ")");
        }
        updateDateViews(gc.getTime());

        try {
            KeyboardUtils2.hideSoftInput(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The stored padding is in dp, 16 by default, and is applied equally to all four sides of
     * etContent.
     */
    private void applyPadding() {
        int padding = UiUtils.dpToPxInt(PreferenceUtils.getInt("sp_key_of_edit_padding", 16));
        etContent.setPadding(padding, padding, padding, padding);
    }

    /**
     * The final two booleans are passed through to FilePickerHelper.pickFile; the returned image
     * goes through the actionType 0 branch of onActivityResult.
     */
    private void pickBgImage() {
        if (filePickerHelper == null) {
            filePickerHelper = new FilePickerHelper(this);
        }
        filePickerHelper.pickFile("image/*", getString(2131886511), false, true);
    }

    /**
     * Both setting buttons follow one preference, and the tool list is rebuilt so changes made in
     * the settings screens show up after onResume.
     */
    private void updateToolBar() {
        ImageView ivLeft = (ImageView) findViewById(2131296773);
        ImageView ivRight = (ImageView) findViewById(2131296774);

        ivLeft.setVisibility(PreferenceUtils.getBoolean("sp_key_of_is_show_tool_setting_btn", true) ? View.VISIBLE : View.GONE);
        ivRight.setVisibility(PreferenceUtils.getBoolean("sp_key_of_is_show_tool_setting_btn", true) ? View.VISIBLE : View.GONE);

        if (toolAdapter != null) {
            toolAdapter.updateAll(FunctionMarkdownUtils.loadFunctionList(false));
        }
    }

    private void startPickAudio() {
        if (filePickerHelper == null) {
            filePickerHelper = new FilePickerHelper(this);
        }
        filePickerHelper.pickFile("audio/*", getString(2131886475), false, true);

        ToastHelper.show(getString(2131886504));
    }

    /**
     * The info row's orientation and gravity are reset only when the stored choice differs from
     * the current orientation.
     */
    private void updateInfoOrientation() {
        if (PreferenceUtils.getInt("sp_key_of_time_qty_orientation", 1) == 0) {
            LinearLayout wrapperLl = (LinearLayout) findViewById(2131297600);
            if (wrapperLl.getOrientation() != LinearLayout.HORIZONTAL) {
                wrapperLl.setOrientation(LinearLayout.HORIZONTAL);
                wrapperLl.setGravity(Gravity.CENTER_VERTICAL);
            }
        } else {
            LinearLayout wrapperLl = (LinearLayout) findViewById(2131297600);
            if (wrapperLl.getOrientation() != LinearLayout.VERTICAL) {
                wrapperLl.setOrientation(LinearLayout.VERTICAL);
                wrapperLl.setGravity(Gravity.START);
            }
        }
    }

    /**
     * Same picker as for audio with a video mime type; a toast suggests the system file manager
     * for choosing videos.
     */
    private void startPickVideo() {
        if (filePickerHelper == null) {
            filePickerHelper = new FilePickerHelper(this);
        }
        filePickerHelper.pickFile("video/*", getString(2131886528), false, true);

        ToastHelper.show("建议使用系统自带的文件管理来选择视频哦～");
    }

    /**
     * Writes each snippet's 1-based list position as its sortIndex after a drag, so loadFastWords
     * returns the same order next time.
     */
    private void saveFastWordOrder() {
        fastWordsAdapter.notifyDataSetChanged();
        List data = fastWordsAdapter.getData();
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                NoteFastWord word = (NoteFastWord) data.get(i);
                word.setSortIndex(i + 1);
                word.save();
            }
        }
    }

    /**
     * Runs before the layout is inflated, so window format, keep-screen-on and slow WebView
     * drawing are set up before any view exists.
     */
    @Override
    public int getLayoutId() {
        try {
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            //屏幕常亮
            if (PreferenceUtils.getBoolean("sp_key_of_is_enable_screen_light_markdown", true)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            enableSlowDraw();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        transBar(this);
        return 2131492894;
    }

    /**
     * Wires every view and listener, builds Markwon, applies the theme, then either restores a
     * recreated note or fills a new one from the incoming intent.
     */
    @Override
    public void initView(Bundle savedInstanceState) {

        if (PreferenceUtils.getBoolean("sp_key_of_is_disable_slide_close_edit_markdown", false)) {
            SwipeBackSupport.getPage(this).setEnabled(false);
        }

        fontSize = PreferenceUtils.getInt("sp_key_of_note_font_size_markdown", 18);

        nestedScrollView = (NestedScrollView) findViewById(2131298008);

        findViewById(me.zhouzhuo810.zznote.R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back never saves here directly; saving happens in onPause.
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });

        findViewById(me.zhouzhuo810.zznote.R.id.iv_back).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With auto-save on, a long press only shows a toast; otherwise it offers leaving
                // without saving.
                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_auto_save", true)) {
                    ToastHelper.show(getString(2131888158));
                    return true;
                }
                //不保存退出
                DialogUtils.showSimpleMessageDialog(MarkdownAddPlusImmersiveActivity.this, isNightMode(),
                        getString(2131887022),
                        getString(2131887021), true, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String s) {
                                DialogUtils.dismissMessageDialog();
                                // Marking the note saved makes the onPause call to saveNote skip
                                // writing.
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

        final SwipeRecyclerView swipeList = (SwipeRecyclerView) findViewById(2131297895);
        if (swipeList.getItemAnimator() != null) {
            ((SimpleItemAnimator) swipeList.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // Long-press drag is off because a long press edits a snippet; dragging starts from the
        // item touch listener below.
        swipeList.setLongPressDragEnabled(false);

        swipeList.setLayoutManager(new FixLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        swipeList.setOnItemMoveListener(new OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {

            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                // Only items of the same view type may swap; the swap changes the adapter list,
                // and the order is written when the drag ends.
                if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                    return false;
                }

                int fromPosition = srcHolder.getBindingAdapterPosition();
                int toPosition = targetHolder.getBindingAdapterPosition();

                if (fromPosition >= 0 && toPosition >= 0) {
                    Collections.swap(fastWordsAdapter.getData(), fromPosition, toPosition);
                    fastWordsAdapter.notifyItemMoved(fromPosition, toPosition);
                    return true;
                }
                return false;
            }
        });

        swipeList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int adapterPosition) {
                editFastWord(view, adapterPosition);
            }
        });

        swipeList.setOnItemStateChangedListener(new OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder srcHolder, int actionState) {
                //拖拽结束后保存排序
                if (actionState == 0) {
                    try {
                        saveFastWordOrder();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        colorBgView = findViewById(2131298343);

        swipeList.setAdapter(fastWordsAdapter = new FastWordsRvAdapter(this, null));

        fastWordsAdapter.setItemTouchListener(new me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(RvBaseAdapter.ViewHolder holder, int position) {
                swipeList.startDrag(holder);
            }
        });

        fastWordsAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                insertFastWord(position);
            }
        });

        View addView = (ImageView) findViewById(2131296747);

        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFastWord();
            }
        });

        addView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Toggles sorting for snippets; the stored default is true, so the first long
                // press turns it off.
                PreferenceUtils.putBoolean("sp_key_of_is_enable_fast_word_sort", !PreferenceUtils.getBoolean("sp_key_of_is_enable_fast_word_sort", true));
                if (fastWordsAdapter != null) {
                    fastWordsAdapter.updateSortEnabled();
                }
                return true;
            }
        });

        View settingView = (ImageView) findViewById(2131296773);

        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MarkdownAddPlusImmersiveActivity.this, SettingFunctionToolMarkdownActivity.class);
                MarkdownAddPlusImmersiveActivity.this.startActivity(intent);
            }
        });

        settingView.setOnLongClickListener(v -> {
            startActivity(new Intent(this, FunctionOrderMarkdownActivity.class));
            return true;
        });

        settingView = (ImageView) findViewById(2131296774);

        settingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MarkdownAddPlusImmersiveActivity.this, SettingFunctionToolMarkdownActivity.class);
                MarkdownAddPlusImmersiveActivity.this.startActivity(intent);
            }
        });

        settingView.setOnLongClickListener(v -> {
            startActivity(new Intent(this, FunctionOrderMarkdownActivity.class));
            return true;
        });

        ((ImageView) findViewById(2131296784)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Menu entries 0 to 3 share text directly; 4 to 11 set an actionType first and run
                // a save, export or share action; 12 moves the note to the recycle bin.
                String[] datas = getResources().getStringArray(2130903085);
                showListDialog(getString(2131886508), false, true, datas, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case 0: {
                                Editable et = etContent.getText();
                                if (et != null) {
                                    try {
                                        ShareUtils.shareText(MarkdownAddPlusImmersiveActivity.this, et.toString());
                                    } catch (Exception ex) {

                                    }
                                }
                                break;
                            }
                            case 1: {
                                Editable et = etContent.getText();
                                if (et != null) {
                                    try {
                                        ShareUtils.shareAsHtml(MarkdownAddPlusImmersiveActivity.this, et.toString());
                                    } catch (Exception ex) {

                                    }
                                }
                                break;
                            }
                            case 2: {
                                Editable et = etContent.getText();
                                if (et != null) {
                                    showListDialog(getString(2131886514), ResourceUtils.getStringArray(me.zhouzhuo810.zznote.R.array.share_md_txt_types), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int index) {
                                            if (index == 0) {
                                                try {
                                                    ShareUtils.shareAsMarkdownFile(MarkdownAddPlusImmersiveActivity.this, et.toString());
                                                } catch (Exception ex) {

                                                }
                                            } else if (index == 1) {
                                                ShareUtils.shareAsTextFile(MarkdownAddPlusImmersiveActivity.this, et.toString());
                                            }
                                        }
                                    });
                                }
                                break;
                            }
                            case 3: {
                                Editable et = etContent.getText();
                                if (et != null) {
                                    try {
                                        ShareUtils.shareAsPdf(MarkdownAddPlusImmersiveActivity.this, et.toString());
                                    } catch (Exception ex) {

                                    }
                                }
                                break;
                            }
                            case 4:
                                actionType = 1;
                                try {
                                    saveAndGoBack();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    ToastHelper.show(getString(2131887618));
                                }
                                break;
                            case 5:
                                actionType = 3;
                                try {
                                    saveAndFinish();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    ToastHelper.show(getString(2131887618));
                                }
                                break;
                            case 6:
                                actionType = 2;
                                try {
                                    showShareDialog();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    ToastHelper.show(getString(2131887618));
                                }
                                break;
                            case 7:
                                actionType = 4;
                                try {
                                    saveAndExport();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                            case 8:
                                actionType = 6;
                                try {
                                    saveAndShare();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                break;
                            case 9:
                                actionType = 11;
                                showSaveMdDialog();
                                break;
                            case 10:
                                actionType = 17;
                                exportToPdf(false);
                                break;
                            case 11:
                                actionType = 16;
                                exportToPdf(true);
                                break;
                            case 12:
                                moveToRecycle();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });

        dateView = (TextView) findViewById(2131298293);
        dateView.setText(DateTimeUtils.formatWeek(System.currentTimeMillis()) + " " + DateTimeUtils.getCurrentAmPmTime());

        dateView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(MarkdownAddPlusImmersiveActivity.this, SettingEditActivity.class);
                intent.putExtra("searchContent", getString(2131888155));
                startActivity(intent);
                return true;
            }
        });

        dateView.setOnClickListener(v -> showTimePicker());

        // A missing extra gives 123L, which the save methods treat like an unfiled note.
        dirId = getIntent().getLongExtra("dirId", 123L);

        //快捷工具栏和输入法跟随的快捷工具栏
        toolTopRv = (RecyclerView) findViewById(2131297909);
        toolBottomRv = (RecyclerView) findViewById(2131297910);

        // The stored line count becomes the span count of both horizontal grids; onResume updates
        // it when the preference changes.
        int spanCount = PreferenceUtils.getInt("sp_key_of_tool_bar_lines_markdown", 1);

        toolTopRv.setLayoutManager(new FixGridLayoutManager(this, spanCount, RecyclerView.HORIZONTAL, false));
        toolBottomRv.setLayoutManager(new FixGridLayoutManager(this, spanCount, RecyclerView.HORIZONTAL, false));

        toolTopRv.addItemDecoration(new VerticalDividerItemDecoration.Builder(this)
                .sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int getDividerSize(int position, RecyclerView parent) {
                        // The divider size is asked for at draw time, so a later background change
                        // affects it without rebuilding the decoration.
                        return FontThemeUtils.getDividerSize(bgFilePath);
                    }
                })
                .build());

        toolBottomRv.addItemDecoration(new VerticalDividerItemDecoration.Builder(this)
                .sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int getDividerSize(int position, RecyclerView parent) {
                        return FontThemeUtils.getDividerSize(bgFilePath);
                    }
                })
                .build());

        toolAdapter = new FunctionMarkdownToolAdapter(this, null);

        toolTopRv.setAdapter(toolAdapter);
        toolBottomRv.setAdapter(toolAdapter);

        View bottomView = findViewById(2131298346);
        View toolView = findViewById(2131297605);
        int statusBarHeight = QMUIDisplayHelper.getStatusBarHeight(this);

        //设置侧滑返回的有效区域
        toolBottomRv.post(new Runnable() {
            @Override
            public void run() {
                int top = bottomView.getMeasuredHeight() + toolView.getMeasuredHeight() + statusBarHeight;
                int contentHeight = toolBottomRv.getMeasuredHeight();
                int bottom = QMUIDisplayHelper.getScreenHeight(MarkdownAddPlusImmersiveActivity.this) - contentHeight;
                try {
                    SwipeBackSupport.getPage(MarkdownAddPlusImmersiveActivity.this).setTouchRange(top, bottom);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        toolAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onToolClick(position);
            }
        });

        toolAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                onToolLongClick(position);
                return true;
            }
        });

        FunctionMarkdownUtils.initToolBarToggle((ImageView) findViewById(2131296814), getDelegate());

        View bottomSettingView = (ImageView) findViewById(2131296810);

        bottomSettingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MarkdownAddPlusImmersiveActivity.this, SettingEditMarkdownActivity.class));
            }
        });

        bottomSettingView.setOnLongClickListener(v -> {
            startActivity(new Intent(this, SettingActivity.class));
            return true;
        });

        ((ImageView) findViewById(2131296800)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleReadMode();
            }
        });

        scrollView = (MyScrollView) findViewById(2131297924);
        previewView = (MarkdownTextView) findViewById(2131298227);
        previewView.setMovementMethod(LinkMovementHelper.getInstance());

        // Double tap scrolls the preview to the top in read mode and puts the cursor at the start
        // while editing.
        GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent ev) {
                if (isReadMode) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_UP);
                        }
                    });
                } else {
                    if (!etContent.hasFocus()) {
                        etContent.requestFocus();
                    }
                    etContent.setSelection(0);
                }
                return true;
            }
        });

        findViewById(2131298336).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                // Returning true consumes every touch on this view so only the double-tap detector
                // sees it.
                return true;
            }
        });

        wordCountView = (TextView) findViewById(2131298164);
        wordCountView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (detector != null) {
                    detector.onTouchEvent(event);
                }
                // Returning false lets the word count view handle its touches normally after the
                // detector has seen them.
                return false;
            }
        });

        previewView.setLinkTextColor(DrawableUtils.getThemeColor());

        etContent = (MarkdownEditText) findViewById(2131296629);

        UiUtils.setTextSizeDp(PreferenceUtils.getInt("sp_key_of_note_font_size_markdown", 18), etContent, previewView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a null classifier turns off the system's text classification
            // in the editor.
            etContent.setTextClassifier(null);
        }

        applyPadding();

        // Must be built before updatePreview and onConfigurationChanged run, since both use it
        // without building it.
        markwon = Markwon.builder(this)
                .usePlugin(StrikethroughPlugin.create())
                .usePlugin(TaskListPlugin.create(this))
                .usePlugin(SyntaxHighlightPlugin.create(new Prism4j(new SyntaxGrammar()),
                        isNightMode() ? Prism4jThemeDarkula.create() : Prism4jThemeDefault.create()))
                .usePlugin(HtmlPlugin.create(new HtmlPlugin.HtmlConfigure() {
                    @Override
                    public void configureHtml(HtmlPlugin plugin) {
                        plugin.addHandler(new AlignmentTagHandler());
                        plugin.addHandler(new VideoTagHandler());
                        plugin.addHandler(new FontTagHandler());
                    }
                }))
                .usePlugin(TablePlugin.create(new TablePlugin.ThemeConfigure() {
                    @Override
                    public void configureTheme(TableTheme.Builder builder) {
                        boolean isNightMode = isNightMode();
                        builder.tableBorderWidth(2)
                                .tableEvenRowBackgroundColor(Color.parseColor(isNightMode ? "#4Dcccccc" : "#4D9EBCE2"))
                                .tableOddRowBackgroundColor(Color.parseColor(isNightMode ? "#2Dcccccc" : "#2D9EBCE2"))
                                .tableCellPadding(UiUtils.dpToPxInt(4));
                    }
                }))
                .usePlugin(ImagesPlugin.create(new ImagesPlugin.ImagesConfigure() {
                    @Override
                    public void configureImages(ImagesPlugin plugin) {
                        plugin.addMediaDecoder(SvgPictureMediaDecoder.create());
                        plugin.addMediaDecoder(GifMediaDecoder.create(true));
                        plugin.addSchemeHandler(DataUriSchemeHandler.create());
                        plugin.addSchemeHandler(FileSchemeHandler.create());
                        plugin.addSchemeHandler(OkHttpNetworkSchemeHandler.create());
                    }
                }))
                .usePlugin(PicassoImagesPlugin.create(Picasso.get()))
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void afterSetText(TextView textView) {
                        super.afterSetText(textView);
                        // Image drawables are scheduled after each render and unscheduled before
                        // the next, so loading images keep redrawing the current text only.
                        AsyncDrawableScheduler.schedule(textView);
                    }

                    @Override
                    public void beforeSetText(TextView textView, Spanned markdown) {
                        super.beforeSetText(textView, markdown);
                        AsyncDrawableScheduler.unschedule(textView);
                    }

                    @Override
                    public void configureConfiguration(MarkwonConfiguration.Builder builder) {
                        super.configureConfiguration(builder);
                        builder.linkResolver(new UrlLinkResolver());
                    }

                    @Override
                    public void configureTheme(MarkwonTheme.Builder builder) {
                        super.configureTheme(builder);
                        builder.bulletWidth(UiUtils.dpToPxInt(4));
                    }
                })
                .usePlugin(MarkwonInlineParserPlugin.create())
                .usePlugin(JLatexMathPlugin.create(etContent.getTextSize(), new JLatexMathPlugin.BuilderConfigure() {
                    @Override
                    public void configureBuilder(JLatexMathPlugin.Builder builder) {
                        builder.inlinesEnabled(true);
                    }
                }))
                .build();

        try {
            etContent.setTypeface(MyApplication.getFont());
            previewView.setTypeface(MyApplication.getFont());
            if (dateView != null) {
                dateView.setTypeface(MyApplication.getFont());
            }
            if (wordCountView != null) {
                wordCountView.setTypeface(MyApplication.getFont());
            }
        } catch (Exception ex) {
            ToastHelper.show(getString(2131886996));

            etContent.setTypeface(Typeface.DEFAULT);
            previewView.setTypeface(Typeface.DEFAULT);
            if (dateView != null) {
                dateView.setTypeface(Typeface.DEFAULT);
            }
            if (wordCountView != null) {
                wordCountView.setTypeface(Typeface.DEFAULT);
            }
        }

        // Each text change from the helper is passed to updatePreview, refreshing word count and
        // preview.
        EditTextHelper.subscribeTextChanges(this, etContent, new Consumer<CharSequence>() {
            @Override
            public void accept(CharSequence text) {
                String content = text.toString();
                updatePreview(content);
            }
        });

        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                // The editor records each change before it happens for its undo history.
                etContent.recordBeforeChange(charSequence, start, count, after);
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit marks the note unsaved, and the editor clears its redo history.
                isSaved = false;
                etContent.clearRedoOnEdit(editable);
            }
        });

        permissionHelper = new PermissionHelper2(this);

        permissionHelper.setCallback(new PermissionHelper2.PermissionCallback() {
            @Override
            public void onGranted() {
                if (permissionHelper.hasAllPermissions()) {
                    startLocationFetch();
                }
            }
        });

        themeHolder = new DisposableHolder.Builder(this)
                .backgroundColor(2131297594, 2130970806)
                .backgroundColor(2131297511, 2130970797)
                .create();

        try {
            // switchDayNightMode uses themeHolder and, through applyColorCode, colorBgView,
            // etContent and previewView, so it must run after all of them are set; a failure is
            // only logged.
            switchDayNightMode();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (savedInstanceState != null) {
            // Restoring from a saved state reuses the pending id, and as noteId once that row
            // exists, so the next save updates that row instead of inserting a duplicate.
            tempNoteId = savedInstanceState.getLong("tempNoteId");
            noteId = NoteRepository.getNote(getRealm(), tempNoteId) != null ? tempNoteId : 0L;
            restoreNote();
        } else {
            // A fresh note reserves the current time as its id; noteId stays 0 until the first
            // insert.
            tempNoteId = System.currentTimeMillis();

            Intent intentReceived = getIntent();
            String action = intentReceived.getAction();
            String type = intentReceived.getType();
            // Send and view intents accept plain text, any text, Markdown or any type;
            // process-text intents only plain or any text. Other send or view types show an error
            // toast.
            if (Intent.ACTION_SEND.equals(action)) {
                if ("text/plain".equals(type) || "text/*".equals(type)) {
                    handleSendText(intentReceived);
                } else if ("text/markdown".equals(type)) {
                    handleSendText(intentReceived);
                } else if ("*/*".equals(type)) {
                    handleSendText(intentReceived);
                } else {
                    ToastHelper.show(getString(2131887565));
                }
            } else if (Intent.ACTION_PROCESS_TEXT.equals(action)) {
                if ("text/plain".equals(type) || "text/*".equals(type)) {
                    handleProcessText(intentReceived);
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                if ("text/plain".equals(type) || "text/*".equals(type)) {
                    handleSendText(intentReceived);
                } else if ("text/markdown".equals(type)) {
                    handleSendText(intentReceived);
                } else if ("*/*".equals(type)) {
                    handleSendText(intentReceived);
                } else {
                    ToastHelper.show(getString(2131887565));
                }
            }

            // The editor takes focus once the first-visit preference has been cleared.
            if (!PreferenceUtils.getBoolean("sp_key_of_is_fist_add_note_page", true)) {
                etContent.post(() -> etContent.requestFocus());
            }
        }

        // Posting after layout lets updateEditBg measure real view heights when it draws the first
        // background.
        findViewById(2131297862).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
    }

    /**
     * Forwards results to the permission helper, then reads picked files according to actionType,
     * then handles both crop results. Request code 69 is read through UCrop and 203 through
     * CropImage; either sets the note's background and redraws it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (permissionHelper != null) {
            permissionHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (filePickerHelper != null) {
            if (actionType == 0) {//背景图
                if (filePickerHelper.handleResult(requestCode, resultCode, data)) {
                    File[] files = filePickerHelper.getFiles();
                    if (files.length > 0) {
                        File file = files[0];
                        if (file.exists()) {
                            // The picked image is compressed before cropping; the compressed path
                            // and bitmap are passed to the cropper.
                            BitmapUtils.compressPicture(file, new FileWithBitmapCallback() {
                                @Override
                                public void callback(boolean success, Bitmap bitmap, String path, Throwable throwable) {
                                    closeDialog();
                                    ImageCropper.startCropWithView(MarkdownAddPlusImmersiveActivity.this, bitmap, path, true, true);
                                }
                            });
                        } else {
                            ToastHelper.show(getString(2131887153));
                        }
                    }
                }
            } else if (actionType == 20) {//音频
                if (filePickerHelper.handleResult(requestCode, resultCode, data)) {
                    File[] files = filePickerHelper.getFiles();
                    if (files.length > 0) {
                        String path = FileUtils.importAudioFile(files[0]);
                        if (path != null) {
                            insertLocalAudio(path);
                        } else {
                            ToastHelper.show("插入失败～");
                        }
                    }
                }
            } else if (actionType == 21 && filePickerHelper.handleResult(requestCode, resultCode, data)) {//视频
                File[] files = filePickerHelper.getFiles();
                if (files.length > 0) {
                    String path = FileUtils.importVideoFile(files[0]);
                    if (path != null) {
                        insertLocalVideo(path);
                    } else {
                        ToastHelper.show("插入失败～");
                    }
                }
            }
        }
        if (resultCode == RESULT_OK && requestCode == 69) {//UCrop裁剪
            if (data != null) {
                String path = FileUtils.resolveFilePath(UCrop.getOutput(data));
                if (path != null) {
                    bgFilePath = path;
                    isBgChanged = true;
                    EventBus.getDefault().post(new EditBgChangeEvent());
                    ToastHelper.show(getString(2131887155));
                }
            }
        } else if (requestCode == 203) {//CropImage裁剪
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK && result != null) {
                String path = FileUtils.resolveFilePath(result.getUri());
                if (path != null) {
                    bgFilePath = path;
                    isBgChanged = true;
                    EventBus.getDefault().post(new EditBgChangeEvent());
                    ToastHelper.show(getString(2131887155));
                }
            } else if (resultCode == 204 && result != null) {
                Throwable error = result.getError();
                if (error != null) {
                    ToastHelper.show(error.getMessage());
                }
            }
        }
    }

    /**
     * Like the back button in initView: result OK and finish, leaving saving to onPause.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    /**
     * Either orientation re-renders the preview from the current editor text.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (previewView != null && etContent != null && markwon != null) {
                markwon.setMarkdown(previewView, etContent.getText().toString());
            }
        } else {
            if (previewView != null && etContent != null && markwon != null) {
                markwon.setMarkdown(previewView, etContent.getText().toString());
            }
        }
    }

    /**
     * Stops location updates so no result arrives after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            releaseLocationFetcher();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Leaves read mode when a double click event arrives; in edit mode it does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoubleClickEvent(DoubleClickEvent event) {
        if (isReadMode) {
            toggleReadMode();
        }
    }

    /**
     * Reloads the app font and applies it to the editor, preview, date and word count, falling
     * back to the default typeface with a toast on failure.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontChangeEvent(FontChangeEvent event) {
        MyApplication.updateFont();
        try {
            etContent.setTypeface(MyApplication.getFont());
            previewView.setTypeface(MyApplication.getFont());
            if (dateView != null) {
                dateView.setTypeface(MyApplication.getFont());
            }
            if (wordCountView != null) {
                wordCountView.setTypeface(MyApplication.getFont());
            }
        } catch (Exception ex) {
            ToastHelper.show(getString(2131886996));

            etContent.setTypeface(Typeface.DEFAULT);
            previewView.setTypeface(Typeface.DEFAULT);
            if (dateView != null) {
                dateView.setTypeface(Typeface.DEFAULT);
            }
            if (wordCountView != null) {
                wordCountView.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    /**
     * In read mode, with the preference on (its default), volume up and down page the preview and
     * consume the key; other cases go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //阅读模式下音量键翻页
        if (isReadMode && PreferenceUtils.getBoolean("sp_key_of_is_read_mode_voice_key", true)) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                pageUp();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                pageDown();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * In multi-window mode the snippet bar is hidden and both lists are redrawn; otherwise the bar
     * follows the keyboard. After layout it resets the swipe-back range above keyboard, navigation
     * bar and tool wrapper, and scrolls to the cursor when the keyboard appears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onKeyboardHideOrShowEvent(KeyboardHideOrShowEvent event) {
        try {
            boolean isMultiWindow;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
                if (toolAdapter != null) {
                    toolAdapter.notifyDataSetChanged();
                }
                if (fastWordsAdapter != null) {
                    fastWordsAdapter.notifyDataSetChanged();
                }
                isMultiWindow = true;
            } else {
                isMultiWindow = false;
            }
            View fastWordView = findViewById(2131297564);
            if (fastWordView != null && PreferenceUtils.getBoolean("sp_key_of_is_fast_words_enable_markdown", true)) {
                if (isMultiWindow) {
                    fastWordView.setVisibility(View.GONE);
                } else {
                    fastWordView.setVisibility(event.isShow() ? View.VISIBLE : View.GONE);
                }
            }
            View toolWrapper = findViewById(2131297547);
            View bottomView = findViewById(2131298346);
            View toolView = findViewById(2131297605);
            int statusBarHeight = QMUIDisplayHelper.getStatusBarHeight(this);
            if (toolWrapper != null) {
                toolWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        int top = bottomView.getMeasuredHeight() + toolView.getMeasuredHeight() + statusBarHeight;
                        int measuredHeight = toolWrapper.getMeasuredHeight();
                        int navHeight = QMUIDisplayHelper.getNavMenuHeight(getContext());
                        int bottom = QMUIDisplayHelper.getScreenHeight(getContext()) - navHeight - event.getHeight() - measuredHeight;
                        try {
                            SwipeBackSupport.getPage(getContext()).setTouchRange(top, bottom);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if (event.isShow()) {
                            EditTextHelper.scrollToCursor(etContent, nestedScrollView, 0, 0);
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenWebViewUrlEvent(OpenWebViewUrlEvent event) {
        BrowserUtils.openUrl(this, event.getUrl());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaddingChangeEvent(PaddingChangeEvent event) {
        applyPadding();
    }

    /**
     * The keyboard is hidden first, then the note is saved and the timer stopped; onResume
     * restarts the timer.
     */
    @Override
    protected void onPause() {
        hideKeyboard();
        super.onPause();
        try {
            saveNote();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        stopAutoSave();
    }

    /**
     * In read mode the background image view follows the hide-background preference; in edit mode
     * it is left unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPreviewEditBgChangeEvent(PreviewEditBgChangeEvent event) {
        if (isReadMode) {
            if (PreferenceUtils.getBoolean("sp_key_of_is_hide_bg_pic_markdown", false)) {
                findViewById(2131296756).setVisibility(View.INVISIBLE);
                return;
            }
            findViewById(2131296756).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Forwards the result so the permission helper can call its onGranted callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionHelper != null) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Reapplies everything the settings screens can change: info layout, snippets, preview
     * preferences, font size, line and letter spacing, tool bar lines and contents. It measures
     * the background height once if none is stored and restarts auto-save when enabled.
     */
    @Override
    protected void onResume() {
        super.onResume();

        updateInfoOrientation();

        loadFastWords();

        if (previewView != null) {
            previewView.loadPreferences();
        }

        int newFontSize = PreferenceUtils.getInt("sp_key_of_note_font_size_markdown", 18);
        if (fontSize != newFontSize) {
            UiUtils.setTextSizeDp(newFontSize, etContent, previewView);
        }

        int spacingDp = PreferenceUtils.getInt("sp_key_of_line_spacing_markdown", 6);
        if ((int) etContent.getLineSpacingExtra() != UiUtils.dpToPxInt(spacingDp)) {
            try {
                etContent.setLineSpacing(UiUtils.dpToPxInt(spacingDp), 1.0f);
                previewView.setLineSpacing(UiUtils.dpToPxInt(spacingDp), 1.0f);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        int spacingPercent = PreferenceUtils.getInt("sp_key_of_char_spacing_markdown", 0);
        // Letter spacing is stored as a percent: 5 becomes 0.05, and the comparison reads the
        // current spacing back in the same units.
        if ((int) (etContent.getLetterSpacing() * 100.0f) != spacingPercent) {
            float letterSpacing = spacingPercent / 100.0f;
            etContent.setLetterSpacing(letterSpacing);
            previewView.setLetterSpacing(letterSpacing);
        }

        RecyclerView.LayoutManager lm = toolTopRv.getLayoutManager();
        if (lm instanceof FixGridLayoutManager) {
            FixGridLayoutManager fglm = (FixGridLayoutManager) lm;
            int old = fglm.getSpanCount();
            int newSpan = PreferenceUtils.getInt("sp_key_of_tool_bar_lines_markdown", 1);
            if (newSpan != old) {
                fglm.setSpanCount(newSpan);
            }
        }

        lm = toolBottomRv.getLayoutManager();
        if (lm instanceof FixGridLayoutManager) {
            FixGridLayoutManager fglm = (FixGridLayoutManager) lm;
            int old = fglm.getSpanCount();
            int newSpan = PreferenceUtils.getInt("sp_key_of_tool_bar_lines_markdown", 1);
            if (newSpan != old) {
                fglm.setSpanCount(newSpan);
            }
        }

        try {
            FunctionMarkdownUtils.updateToolBarToggle(isReadMode, getDelegate());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            updateToolBar();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (PreferenceUtils.getInt("sp_key_of_last_edit_bg_height_markdown", 0) == 0) {
            etContent.post(new Runnable() {
                @Override
                public void run() {
                    getBgHeight();
                }
            });
        }

        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_auto_save", true)) {
            startAutoSave();
        }
    }

    /**
     * Stores tempNoteId so initView can tell after recreation whether the note was already
     * inserted; exceptions are swallowed.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putLong("tempNoteId", tempNoteId);
            super.onSaveInstanceState(outState);
        } catch (Exception ex) {

        }
        try {
            getRealm().refresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any exception from the base onStop is swallowed.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Exception ex) {

        }
    }

    /**
     * A swipe-back close reports RESULT_OK like the other exits.
     */
    @Override
    protected void onSwipeBack() {
        setResult(RESULT_OK);
    }

    /**
     * For the view with the id checked here, while etContent can scroll the parent is told not to
     * take the touch, and it may again once the finger lifts. Returning false leaves normal
     * handling in place.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == 2131296620 && canEditTextScroll(etContent)) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return false;
    }

    /**
     * Reapplies colours after the base mode switch: bar colours, dialog theme, night state of the
     * preview, hint colour and adapter settings, then the note's colour style and cursor colours.
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();

        transBar(this);

        boolean isNightMode = isNightMode();

        FontThemeUtils.applyEditTextColors(dateView, wordCountView, isNightMode);

        themeHolder.setTheme(FontThemeUtils.getDialogThemeRes(isNightMode));

        //默认背景色
        int defTb;
        if (isNightMode) {
            defTb = PreferenceUtils.getInt("sp_key_of_note_custom_tool_bg_color_night", ResourceUtils.getColor(2131099858));
        } else {
            defTb = PreferenceUtils.getInt("sp_key_of_note_custom_tool_bg_color_day", ResourceUtils.getColor(2131099857));
        }
        findViewById(2131297564).setBackgroundColor(defTb);
        findViewById(2131297605).setBackgroundColor(defTb);
        findViewById(2131297606).setBackgroundColor(defTb);

        if (isNightMode) {
            if (previewView != null) {
                previewView.setNightMode(true);
            }
            if (etContent != null) {
                etContent.setHintTextColor(ResourceUtils.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_25_white));
            }
            if (toolAdapter != null) {
                toolAdapter.reloadConfig();
            }
            if (fastWordsAdapter != null) {
                fastWordsAdapter.reloadConfig();
            }
        } else {
            if (etContent != null) {
                etContent.setHintTextColor(ResourceUtils.getColor(com.qmuiteam.qmui.R.color.qmui_config_color_25_pure_black));
            }
            if (previewView != null) {
                previewView.setNightMode(false);
            }
            if (toolAdapter != null) {
                toolAdapter.reloadConfig();
            }
            if (fastWordsAdapter != null) {
                fastWordsAdapter.reloadConfig();
            }
        }

        applyColorCode(false, null);

        FontThemeUtils.applyTextCursorColor(etContent, previewView);
    }

    /**
     * The note's own background wins; otherwise the current mode's global background is used when
     * enabled. A missing file shows a toast, clears the path or preference and falls back to plain
     * colours. applyColorCode runs last because computeBgColor depends on whether a background is
     * in effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateEditBg(EditBgChangeEvent event) {
        ImageView ivBg = (ImageView) findViewById(2131296756);
        ivBg.setMinimumHeight(getBgHeight());
        if (!TextUtils.isEmpty(bgFilePath)) {
            Uri uri;
            try {
                File imgFile = new File(bgFilePath);
                if (!imgFile.exists()) {
                    ToastHelper.showToast(getString(2131886886));
                    bgFilePath = null;
                    applyBgImage(ivBg, null, isNightMode());
                    return;
                }
                uri = Uri.fromFile(imgFile);
            } catch (Exception ex) {
                uri = Uri.parse("file://" + bgFilePath);
            }
            applyBgImage(ivBg, uri, isNightMode());
        } else if (isNightMode()) {
            boolean enable = PreferenceUtils.getBoolean("sp_key_of_is_enable_edit_bg_night", false);
            String path = PreferenceUtils.getString("sp_key_of_note_edit_pic_path_night");
            if (enable && !TextUtils.isEmpty(path)) {
                Uri uri;
                try {
                    File imgFile = new File(path);
                    if (!imgFile.exists()) {
                        ToastHelper.showToast(getString(2131886886));
                        PreferenceUtils.remove("sp_key_of_note_edit_pic_path_night");
                        applyBgImage(ivBg, null, true);
                        return;
                    }
                    uri = Uri.fromFile(imgFile);
                } catch (Exception ex) {
                    uri = Uri.parse("file://" + path);
                }
                applyBgImage(ivBg, uri, true);
            } else {
                applyBgImage(ivBg, null, true);
            }
        } else {
            boolean enable = PreferenceUtils.getBoolean("sp_key_of_is_enable_edit_bg", false);
            String path = PreferenceUtils.getString("sp_key_of_note_edit_pic_path");
            if (enable && !TextUtils.isEmpty(path)) {
                Uri uri;
                try {
                    File imgFile = new File(path);
                    if (!imgFile.exists()) {
                        ToastHelper.showToast(getString(2131886886));
                        PreferenceUtils.remove("sp_key_of_note_edit_pic_path");
                        applyBgImage(ivBg, null, false);
                        return;
                    }
                    uri = Uri.fromFile(imgFile);
                } catch (Exception ex) {
                    uri = Uri.parse("file://" + path);
                }
                applyBgImage(ivBg, uri, false);
            } else {
                applyBgImage(ivBg, null, false);
            }
        }
        applyColorCode(false, null);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }
}
