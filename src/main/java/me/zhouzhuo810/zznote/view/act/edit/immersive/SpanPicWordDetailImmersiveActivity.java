package me.zhouzhuo810.zznote.view.act.edit.immersive;

import theme.DisposableHolder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import com.qmuiteam.qmui.util.QMUIColorHelper;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseColorEntity;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.FunctionSortUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.LocationFetcher;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.AudioRecorder;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.mind.MindMapEditActivity;
import me.zhouzhuo810.zznote.view.act.table.TableEditActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseColorRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.SearchEditText;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import org.litepal.LitePal;

import pickerbuilder.TimePickerBuilder;

import pickerview.TimePickerView;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.widget.SeekBar;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.common.bean.NoteTitleEntity;
import me.zhouzhuo810.zznote.entity.NoteFastWord;
import me.zhouzhuo810.zznote.event.EditBgChangeEvent;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.OcrTextUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.view.adapter.TitleSpanMenuAdapter;
import me.zhouzhuo810.zznote.widget.maxheight.MaxHeightRecyclerView;
import org.greenrobot.eventbus.EventBus;
import android.text.Selection;
import com.google.zxing.WriterException;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.nio.charset.Charset;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.event.FastWordShowEvent;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.CharCountUtils;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import analytics.DialogUtils2;
import android.widget.ScrollView;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import com.yanzhenjie.andserver.util.StringUtils;
import me.zhouzhuo810.zznote.common.bean.ChooseCharEntity;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.utils.PinyinUtils;
import me.zhouzhuo810.zznote.view.act.setting.SettingColorCodeActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseCharRvAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.LinearLayout;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.utils.AlarmHelper;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.PdfExport;
import me.zhouzhuo810.zznote.view.act.mind.MindMapInsertActivity;
import me.zhouzhuo810.zznote.view.act.other.RandomNameActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingEditActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingFunctionToolActivity;
import me.zhouzhuo810.zznote.view.act.table.TableInsertActivity;
import me.zhouzhuo810.zznote.widget.theme.LineView;
import android.graphics.RectF;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.SimpleItemAnimator;
import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.utils.HttpUtil;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.zxy.tiny.callback.FileWithBitmapCallback;
import guide.HighlightGuide;
import guideanim.GuideShowAnimator;
import guideconfig.GuideConfig;
import guideposition.GuidePositionCalculator;
import java.io.IOException;
import java.util.Collections;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.ImageCropper;
import android.view.Gravity;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.view.adapter.FlexibleDividerDecoration;
import me.zhouzhuo810.zznote.view.adapter.VerticalDividerItemDecoration;
import android.content.res.Configuration;
import io.realm.Realm;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.AttachmentUtils;
import me.zhouzhuo810.zznote.utils.MarkdownUtils;
import me.zhouzhuo810.zznote.utils.PinyinUtils2;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.api.widget.Widget;
import me.zhouzhuo810.zznote.utils.ShortcutUtils;
import swipeback.SwipeBackSupport;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import me.zhouzhuo810.zznote.view.act.setting.SettingActivity;
import me.zhouzhuo810.zznote.view.act.toolbar.FunctionOrderActivity;
import me.zhouzhuo810.zznote.widget.ClickableMovementMethod;
import me.zhouzhuo810.zznote.widget.VerticalSliderBar;
import me.zhouzhuo810.zznote.widget.theme.ColorImageView;
import android.app.Activity;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.yalantis.ucrop.UCrop;
import com.yanzhenjie.andserver.util.IOUtils;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import me.zhouzhuo810.zznote.event.ChooseBgColorEvent;
import me.zhouzhuo810.zznote.event.ChooseGapLineEvent;
import me.zhouzhuo810.zznote.event.ColorChangeEvent;
import me.zhouzhuo810.zznote.event.ColorCodeEvent;
import me.zhouzhuo810.zznote.event.CountCharEvent;
import me.zhouzhuo810.zznote.event.CropImageEvent;
import me.zhouzhuo810.zznote.event.CropMindMapImageEvent;
import me.zhouzhuo810.zznote.event.CropTableImageEvent;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import audio.AudioRecordPlayer;
import androidx.recyclerview.widget.GridLayoutManager;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import me.zhouzhuo810.zznote.event.CutEvent;
import me.zhouzhuo810.zznote.event.DesktopFormatEvent;
import me.zhouzhuo810.zznote.event.DesktopRedoEvent;
import me.zhouzhuo810.zznote.event.DesktopSaveEvent;
import me.zhouzhuo810.zznote.event.DesktopSelectionEvent;
import me.zhouzhuo810.zznote.event.DesktopUndoEvent;
import me.zhouzhuo810.zznote.event.DesktopUpdateEvent;
import me.zhouzhuo810.zznote.event.DoubleClickEvent;
import me.zhouzhuo810.zznote.event.EditMindMapImageEvent;
import me.zhouzhuo810.zznote.event.EditTableImageEvent;
import me.zhouzhuo810.zznote.event.FindAndReplaceEvent;
import me.zhouzhuo810.zznote.event.FontChangeEvent;
import me.zhouzhuo810.zznote.event.ImageToTextEvent;
import me.zhouzhuo810.zznote.event.ImgBorderChangeEvent;
import me.zhouzhuo810.zznote.event.LongClickEvent;
import me.zhouzhuo810.zznote.event.MindMapChangeIDEvent;
import me.zhouzhuo810.zznote.event.NoteSearchEvent;
import me.zhouzhuo810.zznote.event.OpenWebViewUrlEvent;
import me.zhouzhuo810.zznote.event.PaddingChangeEvent;
import me.zhouzhuo810.zznote.event.PinAppWidgetEvent;
import me.zhouzhuo810.zznote.event.QrCodeEvent;
import me.zhouzhuo810.zznote.event.SaveEvent;
import me.zhouzhuo810.zznote.utils.BrowserUtils;
import me.zhouzhuo810.zznote.utils.ExitCopyUtils;
import cn.hzw.doodle.DoodleActivity;
import cn.hzw.doodle.DoodleParams;
import me.zhouzhuo810.zznote.event.ScaleImageEvent;
import me.zhouzhuo810.zznote.event.SlideBarSettingChangeEvent;
import me.zhouzhuo810.zznote.event.SlideCloseSwithChangeEvent;
import me.zhouzhuo810.zznote.event.SmallPicHideOrShowEvent;
import me.zhouzhuo810.zznote.event.SpeechPitchChangeEvent;
import me.zhouzhuo810.zznote.event.SpeechSpeedChangeEvent;
import me.zhouzhuo810.zznote.event.TableChangeIDEvent;
import me.zhouzhuo810.zznote.event.TitleColorChangeEvent;
import me.zhouzhuo810.zznote.event.ToolTextColorChangeEvent;
import me.zhouzhuo810.zznote.event.TuYaImageEvent;
import me.zhouzhuo810.zznote.event.TurnLeftEvent;
import me.zhouzhuo810.zznote.event.TurnRightEvent;
import me.zhouzhuo810.zznote.event.UpdateNumberBarColorEvent;
import me.zhouzhuo810.zznote.event.VoiceEngineChangeEvent;
import me.zhouzhuo810.zznote.event.VoiceTypeChangeEvent;
import me.zhouzhuo810.zznote.utils.SdkVersionUtils;

public class SpanPicWordDetailImmersiveActivity extends BaseActivity {

    private DisposableHolder attachedSource;

    LocationFetcher locationFetcher;

    AudioRecorder recorder;

    private boolean hasAudio;

    private String audioPath;

    private int voiceDuration;

    private TextView currentTimeText;

    private TextView currentTimeText2;

    private MediaPlayer mediaPlayer;

    private ImageView playIcon;

    private AppCompatSeekBar audioSeekBar;

    private Disposable playDisposable;

    private ImageView audioPlayButton;

    private RecyclerView recyclerView;

    private RecyclerView drawerList;

    private FunctionToolAdapter functionToolAdapter;

    private boolean fromWidget;

    private boolean fromTrash;

    private int imgStart;

    private int imgEnd;

    private long editTableId;

    private long editMindMapId;

    private Disposable autoSaveDisposable;

    // 音频相关
    private audio.AudioRecordPlayer audioPlayer;

    private int currentState;

    private FastWordsRvAdapter fastWordsAdapter;

    TimePickerView helper;

    long createTimeMills;

    FixSelectionEditTextPlus editText;

    String searchContent;

    private TextView titleView;

    TextView dateText;

    ZzImageBox imageBox;

    private PermissionHelper dialogHelper;

    private ImageView backIcon;

    TextView todayLabel;

    private long noteId;

    TextView matchCountView;

    TextView monthLabel;

    private int noteType;

    private ImageView moreIcon;

    //用户自定义标注颜色
    private int customColor;

    private SearchEditText searchEditText;

    String pendingTitle;

    boolean isLoaded;

    private Disposable searchDisposable;

    private TextView charCountView;

    View bottomView;

    private FilePickerHelper imagePicker;

    private boolean fromLauncher;

    // 自定义底色文件路径
    String bgFilePath;

    private boolean changeBg;

    DoubleClickNestedScrollView scrollView;

    private boolean isReadMode;

    boolean isSaved = false;

    private boolean delete = false;

    private boolean autoSaveEnabled = false;

    private boolean isStyleChanged = false;

    private boolean alignChanged = false;

    private boolean bgChanged = false;

    // 为 15 时图片以文件方式插入
    int editMode = 0;

    int cameraMode = 0;

    int cropIndex = 0;

    private int colorCode = 0;

    private boolean isLandscape = false;

    /**
     * -1 means the note is not bound to a home-screen widget; saveNote treats any value of 0 or
     * more as bound.
     */
    private int appWidgetId = -1;

    boolean isEdited = false;

    private boolean hasPendingChange = false;

    private boolean isCreateTimePending = false;

    private int lastMatchPos = -1;

    // 123 为默认目录
    private long dirId = 123L;

    private boolean dirChanged = false;

    private int currentMatchIndex = 1;

    private int pendingSelection = 0;

    // 正在应用桌面端同步过来的内容时为 true
    private boolean isBoldEnabled = false;
    private static final int REQ_CAMERA = 0x34;
    private ImageView playButton;
    private Disposable saveSubscription;
    private boolean isRecording;
    private int fontSize;
    private boolean compressEnabled;
    private boolean isLocked;
    private boolean isEditMode;
    private boolean isLoading = false;
    private AppCompatSeekBar seekBar;
    private boolean fromListWidget;
    private int savedColorCode;
    View contentBgView;
    private boolean colorChanged = false;
    private HighlightGuide guideHighLight;
    private boolean ocrTokenReady;
    private boolean fromNoteList;
    private boolean fromStar;
    int undoIndex = 0;
    int redoIndex = 0;
    int historySize = 0;
    private boolean forceListRefresh; // 为true时保存后刷新列表和小部件
    private boolean audioPrepared;
    private boolean fromDir;
    private int lastCursorIndex;
    private int searchResultIndex;
    private boolean hasChanges = false;
    private boolean isSearching = false;
    private boolean isRecordingAudio = false;
    private boolean imagesChanged = false;
    int lastEditMode = 0;
    private int searchResultCount = 0;
    private boolean isEdit;
    private int noteSortByCustom;
    private boolean isDrawingNote;
    private int pageNumber = 1;
    private boolean isBlocked;


    /**
     * Applies the colour scheme chosen by colorCode to the editor background and text. 0 follows
     * the day/night preference, 1 to 4 use per-colour stored colours, and 5 uses customColor. Any
     * other code changes nothing.
     */
    private void applyColorTheme(boolean save, ChooseColorRvAdapter adapter) {
        switch (colorCode) {
            case 0:
                boolean auto = PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_auto", true);
                // With auto night mode on, the time of day decides. Otherwise the manual night
                // flag is used.
                boolean isNight = auto ? DateTimeUtils.isNightTime() : PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_hand", false);
                if (isNight) {
                    int textColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night", ResourceUtils.getColor(2131100907));
                    int bgColor = resolveColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color", ResourceUtils.getColor(2131099832)), true);
                    bottomView.setBackgroundColor(bgColor);
                    editText.setTextColor(textColor);
                } else {
                    int textColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color", ResourceUtils.getColor(2131100906));
                    int bgColor = resolveColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color", ResourceUtils.getColor(2131099832)), false);
                    bottomView.setBackgroundColor(bgColor);
                    editText.setTextColor(textColor);
                }
                break;
            case 1:
                int bgColor = resolveBgColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_bg", ResourceUtils.getColor(2131099881)));
                bottomView.setBackgroundColor(bgColor);
                editText.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow", ResourceUtils.getColor(2131100908)));
                break;
            case 2:
                bgColor = resolveBgColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_bg", ResourceUtils.getColor(2131099763)));
                bottomView.setBackgroundColor(bgColor);
                editText.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue", ResourceUtils.getColor(2131100903)));
                break;
            case 3:
                bgColor = resolveBgColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_bg", ResourceUtils.getColor(2131099800)));
                bottomView.setBackgroundColor(bgColor);
                editText.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green", ResourceUtils.getColor(2131100904)));
                break;
            case 4:
                bgColor = resolveBgColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_bg", ResourceUtils.getColor(2131099826)));
                bottomView.setBackgroundColor(bgColor);
                editText.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red", ResourceUtils.getColor(2131100905)));
                break;
            case 5:
                // A customColor of 0 means no colour has been chosen yet, so it falls back to the
                // stored sign colour.
                if (customColor == 0) {
                    customColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", ResourceUtils.getColor(2131100906));
                }
                // The background is the custom colour mixed 10% into white, which keeps it light
                // behind text drawn in the full colour.
                bgColor = resolveBgColor(QMUIColorHelper.computeColor(Color.WHITE, customColor, 0.1f));
                bottomView.setBackgroundColor(bgColor);
                editText.setTextColor(customColor);
                // The colour is only written back through chooseSignColor when the user picks it
                // from the dialog, not when the theme is merely being reapplied.
                if (save) {
                    chooseSignColor(customColor, adapter);
                }
                break;
        }
    }

    private void insertPicSpan(final String path, final int start, final int end, final float scale) {
        showDialog();

        // Observable.just(1) is only a trigger, so that the decode and save run inside map on the
        // io scheduler. The UI update comes back on the main thread through ioToMainTransformer.
        Observable.just(1)
                .map(integer -> {
                    // 生成缓存图片，成功后删除原文件
                    Bitmap bitmap = ShareImageUtils.decodePathWithPadding(path, scale);
                    // A null decode returns null from map. In RxJava 3 that ends the stream with
                    // an error, so the error consumer runs and the dialog is closed without
                    // inserting anything.
                    if (bitmap == null) return null;
                    String cachePath = ShareImageUtils.saveCachePng(bitmap);
                    if (cachePath == null) return null;
                    // The temp file is deleted only after the cache PNG exists. Moving this delete
                    // above saveCachePng would lose the image whenever saving fails.
                    FileUtils.deleteFile(path);
                    return cachePath;
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String cachePath) {
                        closeDialog();

                        // Clearing isSaved marks the note dirty, so the inserted image is treated
                        // as an unsaved change.
                        isSaved = false;
                        editText.insertImage(start, end, cachePath);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                        // The dialog opened by showDialog must be closed on the error path too.
                        // Otherwise the progress dialog stays up after a failed insert.
                        closeDialog();
                    }
                });
    }

    /**
     * The dialog lists every stored mind map. The clicked index maps straight into the same list,
     * so that list must not be changed between building the titles and the click.
     */
    private void showMindMapListDialog() {
        final List<NoteMapTable> all = LitePal.findAll(NoteMapTable.class);
        if (all != null) {
            List<CharSequence> titles = new ArrayList<>();
            for (NoteMapTable entity : all) {
                titles.add(getString(2131887367) + " ID=" + entity.getId());
            }
            showListDialog(getString(2131887911), titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(SpanPicWordDetailImmersiveActivity.this, MindMapEditActivity.class);
                    intent.putExtra("tableId", all.get(which).getId());
                    intent.putExtra("noNeePreview", true);
                    startActivity(intent);
                }
            });
        }
    }

    private void resetSearchAndShowToolbar() {
        currentMatchIndex = 1;
        showEditToolbar(true);
    }

    /**
     * Runs a search over the note. It switches back to the normal editor bar and counts matches
     * into pendingSelection, which findNext and findPrevious use as the total. It also selects and
     * scrolls to the first hit.
     */
    final void searchText(boolean auto) {
        String text = searchEditText.getText().toString();
        View viewById = findViewById(R.id.search_editor);
        View viewById1 = findViewById(R.id.normal_editor);
        if (viewById1.getVisibility() != View.VISIBLE) {
            viewById1.setVisibility(View.VISIBLE);
            viewById.setVisibility(View.GONE);
        }
        // The bottom tool bar is hidden during search unless the preference allows it. Even then
        // it is shown only in landscape.
        boolean boolean1 = PreferenceUtils.getBoolean2("sp_key_of_is_search_mode_show_toolbar", false);
        if (!boolean1) {
            findViewById(R.id.view_bottom_tab_h).setVisibility(View.GONE);
            findViewById(R.id.view_bottom_tab_v).setVisibility(View.GONE);
        } else {
            int anInt = PreferenceUtils.getInt2("sp_key_of_tool_bar_position");
            View viewById4;
            if (anInt == 0) {
                viewById4 = findViewById(R.id.view_bottom_tab_h);
            } else {
                viewById4 = findViewById(R.id.view_bottom_tab_v);
            }
            if (viewById4 != null && isLandscape) {
                if (viewById4.getVisibility() != View.VISIBLE) {
                    viewById4.setVisibility(View.VISIBLE);
                }
            }
        }
        // A "&" or "|" in the query switches on regex matching. "&" is rewritten to "|", so "a&b"
        // and "a|b" both match either word.
        boolean useRegex = text.contains("&") || text.contains("|");
        String keyword = text.replace("&", "|");
        // An empty query is passed as null, not "". The counter always restarts at 1 for a new
        // search.
        pendingSelection = editText.findNext(keyword.isEmpty() ? null : keyword, useRegex);
        currentMatchIndex = 1;
        TextView tvSearchDesc = findViewById(R.id.tv_search_desc);
        tvSearchDesc.setText(currentMatchIndex + "/" + pendingSelection + getString(2131888145));
        if (!TextUtils.isEmpty(keyword)) {
            TextSearchUtils.selectAndScroll(editText, keyword, scrollView);
        }
        // Focus is requested first. The keyboard is then shown from a post()ed runnable, once the
        // view has been laid out; called directly, the show request can be ignored before the view
        // is ready.
        if (auto) {
            searchEditText.requestFocus(); // 先让输入框获得焦点
            searchEditText.post(new Runnable() { // 延迟到 UI 更新后再弹键盘
                @Override
                public void run() {
                    try {
                        KeyboardUtils2.showSoftInput(searchEditText); // 显示系统键盘
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * This is the same pattern for tables. The index in the titles list equals the index into all.
     */
    private void showTableListDialog() {
        final List<NoteTable> all = LitePal.findAll(NoteTable.class);
        if (all != null) {
            List<CharSequence> titles = new ArrayList<>();
            for (NoteTable entity : all) {
                titles.add("表格ID=" + entity.getId());
            }
            showListDialog("查看所有表格", titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(SpanPicWordDetailImmersiveActivity.this, TableEditActivity.class);
                    intent.putExtra("tableId", all.get(which).getId());
                    intent.putExtra("noNeePreview", true);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Shows the search editor and the bottom tool bar chosen by position (0 = horizontal,
     * otherwise vertical). It clears match highlighting and recomputes which editor bar items are
     * visible.
     */
    private void showEditToolbar(boolean auto) {
        View viewById = findViewById(R.id.search_editor);
        View viewById1 = findViewById(R.id.normal_editor);
        viewById.setVisibility(View.VISIBLE);
        viewById1.setVisibility(View.GONE);
        int anInt = PreferenceUtils.getInt2("sp_key_of_tool_bar_position");
        View viewById3;
        if (anInt == 0) {
            viewById3 = findViewById(R.id.view_bottom_tab_h);
        } else {
            viewById3 = findViewById(R.id.view_bottom_tab_v);
        }
        if (viewById3 != null) {
            if (viewById3.getVisibility() != View.VISIBLE) {
                viewById3.setVisibility(View.VISIBLE);
            }
        }
        editText.clearSignColors();
        if (auto) {
            hideViewSafely(searchEditText);
        }
        FunctionSortUtils.updateEditorBarVisibility(isLandscape, editText, findViewById(2131296814),
                findViewById(R.id.view_bottom_tab_h), findViewById(R.id.view_bottom_tab_v),
                findViewById(2131297564), findViewById(2131297505), findViewById(2131297507), findViewById(2131297581),
                findViewById(2131297582), findViewById(2131297534), imageBox, findViewById(2131297504),
                findViewById(2131297506), isLandscape(), audioPath);
    }


    /**
     * Moves to the previous search match and updates the "index/total" label. If there is no
     * match, it returns before changing lastMatchPos or the counter.
     */
    private void findPrevious() {
        String text = searchEditText.getText().toString();
        int start = editText.searchPrevious(text);
        if (start < 0) {
            return;
        }

        // 计算当前序号
        if (start >= lastMatchPos) {
            currentMatchIndex = pendingSelection;
        } else {
            currentMatchIndex--;
        }

        // 更新显示 1/n
        TextView tvSearchDesc = findViewById(R.id.tv_search_desc);
        tvSearchDesc.setText(currentMatchIndex + "/" + pendingSelection + getString(2131888145));
        // Scrolls the outer scroll view, not the EditText, so the match is brought into view. The
        // 0 is passed as the extra offset.
        int y = EditTextHelper.getCursorScrollY(editText, start, 0);
        scrollView.scrollTo(0, y);
        lastMatchPos = start;
    }

    /**
     * The colour dialog is skipped if another view dialog is already showing, and also if the
     * activity is no longer visible.
     */
    private void showColorPickerDialog() {
        resetEditorState();
        if (DialogUtils.isViewDialogShowing()) {
            return;
        }
        View rv = LayoutInflater.from(this).inflate(2131493256, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(rv);
        boolean nightMode = isNightMode();
        rv.findViewById(R.id.header_background).setBackgroundResource(nightMode ? 2131230885 : 2131230884);
        RecyclerView recyclerView = rv.findViewById(R.id.rv);
        LinearLayoutManager llm = new FixLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(llm);
        List<ChooseColorEntity> items = new ArrayList<>();
        items.add(new ChooseColorEntity("标准", 0, colorCode == 0));
        items.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_yellow_text", getString(2131888589)), 1, colorCode == 1));
        items.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_blue_text", getString(2131886407)), 2, colorCode == 2));
        items.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_green_text", getString(2131887033)), 3, colorCode == 3));
        items.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_red_text", getString(2131887785)), 4, colorCode == 4));
        items.add(new ChooseColorEntity(getString(2131886708), 5, colorCode == 5));
        ChooseColorRvAdapter adapter = new ChooseColorRvAdapter(this, items, customColor);
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The clicked position is used directly as colorCode. This relies on the items
                // list order matching codes 0 to 5.
                colorCode = position;
                List<ChooseColorEntity> data = adapter.getData();
                for (ChooseColorEntity cc : data) {
                    cc.setChoose(cc.getColorCode() == colorCode);
                }
                adapter.notifyDataSetChanged();
                applyColorTheme(true, adapter);
            }
        });
        recyclerView.setAdapter(adapter);

        if (!isActVisible()) {
            return;
        }
        DialogUtils.showViewDialog(this, rv, true, null);
    }

    private void requestStoragePermission() {
        requestManageFilePermission(this::pickAudio);
    }

    /**
     * Moves to the next match. When none is found, the highlight colours are cleared and the
     * counter is left as it was.
     */
    private void findNext() {
        String text = searchEditText.getText().toString();
        int start = editText.searchNext(text);
        if (start < 0) {
            editText.clearSignColors();
            return;
        }

        // 计算当前序号
        if (start >= lastMatchPos) {
            currentMatchIndex++;
        } else {
            currentMatchIndex = 1;
        }

        // 更新显示 1/n
        TextView tvSearchDesc = findViewById(R.id.tv_search_desc);
        tvSearchDesc.setText(currentMatchIndex + "/" + pendingSelection + getString(2131888145));

        int y = EditTextHelper.getCursorScrollY(editText, start, 0);
        scrollView.scrollTo(0, y);
        lastMatchPos = start;
    }

    /**
     * The selection is captured before the dialog opens, so the style action applies to the range
     * that was selected at that moment. Choice 0 collects styles, 1 applies them and 2 clears
     * them. A failure shows a toast and leaves the dirty flags unchanged.
     */
    private void showTextStyleDialog() {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        showListDialog(getString(2131888222), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903056), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    try {
                        editText.collectTextStyles(start, end);
                        isStyleChanged = true;
                        isSaved = false;
                    } catch (Exception e) {
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                } else if (which == 1) {
                    try {
                        editText.applyStyles(start, end);
                        isStyleChanged = true;
                        isSaved = false;
                    } catch (Exception e) {
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                } else if (which == 2) {
                    try {
                        editText.clearStylesInRange(start, end);
                        isStyleChanged = true;
                        isSaved = false;
                    } catch (Exception e) {
                        ToastHelper.showShortToast(getString(2131887618));
                    }
                }
            }
        });
    }

    /**
     * The picker is built once and reused. Its range runs from the 1st of the month 100 years back
     * to one year ahead, with date and time fields but no seconds.
     */
    private void showTimePicker() {
        if (helper == null) {
            Calendar selectedDate = Calendar.getInstance();
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            endDate.add(Calendar.YEAR, 1);
            startDate.add(Calendar.YEAR, -100);
            startDate.set(Calendar.DATE, 1);
            helper = new TimePickerBuilder(this, (date, view) -> {
                // A picked date is only marked as pending through isCreateTimePending. The title
                // shows it only when the time display type is 1, the creation time.
                createTimeMills = date.getTime();
                isCreateTimePending = true;
                int type = PreferenceUtils.getIntOrDefault("sp_key_of_time_type_edit", 0);
                if (type == 1) {
                    titleView.setText(DateTimeUtils.formatFriendlyTime(createTimeMills));
                    ToastHelper.showShortToast("创建时间已修改，当前显示的是创建时间");
                } else {
                    ToastHelper.showShortToast("创建时间已修改，当前显示的是最近修改时间");
                }
            }).setTimeSelectChangeListener(this::bindDateLabels).setLayoutRes(2131493252, new DatePickerBinder(this))
                    .setType(new boolean[]{true, true, true, true, true, false})
                    .setContentTextSize(18)
                    .setTitleSize(20)
                    .setTitleText("Title")
                    .setOutSideCancelable(true)
                    .isCyclic(true)
                    .setTitleColor(Color.BLACK)
                    .setDividerColor(DrawableUtils.getThemeIconColor())
                    .setTextColorCenter(DrawableUtils.getThemeIconColor())
                    .setTextColorOut(ResourceUtils.getColor(isNightMode() ? 2131099837 : 2131100906))
                    .setSubmitColor(0xFF0000FF)
                    .setCancelColor(0xFF0000FF)
                    .setTitleBgColor(0xFF666666)
                    .setBgColor(Color.TRANSPARENT)
                    .setDate(selectedDate)
                    .setRangDate(startDate, endDate)
                    .setLabel(
                            me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131888588),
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

        Calendar selectedDate = Calendar.getInstance();
        // A createTimeMills of 0 means no creation time yet, so the picker opens at the current
        // time.
        selectedDate.setTimeInMillis(createTimeMills == 0 ? System.currentTimeMillis() : createTimeMills);
        helper.setDate(selectedDate);
        helper.show();
        if (dateText != null) {
            dateText.setText(DateTimeUtils.formatDateTimeOfDate(selectedDate.getTime()) + " (" + DateTimeUtils.formatWeek(selectedDate.getTime()) + ")");
        }
        bindDateLabels(selectedDate.getTime());
        KeyboardUtils2.hideSoftInput(this);
    }

    /**
     * Moving the note to the recycle bin asks for confirmation unless that hint is turned off.
     * Either way, delete is set before finishing, and all folder widgets are refreshed.
     */
    private void showRecycleConfirmDialog() {
        boolean confirm = PreferenceUtils.getBoolean2("sp_key_of_is_recycle_confirm_hint", true);
        if (confirm) {
            // Any message dialog already open is dismissed first, so two confirmations cannot
            // stack.
            DialogUtils.dismissMessageDialog();
            DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), getString(2131886136), "确定将该便签加入回收站么？\n（回收站入口在便签夹下方）", false, new DialogUtils.TextInputListener() {
                @Override
                public void onConfirm(String content) {
                    delete = true;
                    NoteWidgetHelper.updateAllDirWidgets();
                    finishWithResult();
                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            delete = true;
            NoteWidgetHelper.updateAllDirWidgets();
            finishWithResult();
        }
    }


    private void showTitleMenu() {
        resetEditorState();
        List<NoteTitleEntity> titles = editText.getAllTitles();
        if (CollectionUtils.isEmpty(titles)) {
            ToastHelper.showShortToast(getString(R.string.str_no_titles));
            return;
        }
        View titleMenuView = LayoutInflater.from(this).inflate(R.layout.dialog_title_menu, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(titleMenuView);
        titleMenuView.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        TextView tvTitle = (TextView) titleMenuView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.change_title_title);
        MaxHeightRecyclerView recyclerView = (MaxHeightRecyclerView) titleMenuView.findViewById(R.id.rcv);
        recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
        boolean nightMode = isNightMode();
        titleMenuView.findViewById(R.id.ll_content).setBackgroundResource(nightMode ? R.drawable.bg_edit_dialog_night : R.drawable.bg_edit_dialog_white);
        titleMenuView.findViewById(R.id.view_line_top).setBackgroundColor(ResourceUtils.getColor(nightMode ? R.color.divider_line_night : R.color.divider_line));
        titleMenuView.findViewById(R.id.view_line).setBackgroundColor(ResourceUtils.getColor(nightMode ? R.color.divider_line_night : R.color.divider_line));
        titleMenuView.findViewById(R.id.view_line0).setBackgroundColor(ResourceUtils.getColor(nightMode ? R.color.divider_line_night : R.color.divider_line));

        TitleSpanMenuAdapter titleSpanMenuAdapter = new TitleSpanMenuAdapter(this, titles);
        titleSpanMenuAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                int start = titleSpanMenuAdapter.getData().get(position).getStart();
                // A title's start offset may exceed the current length if the text changed after
                // the titles were collected, so it is clamped.
                editText.setSelection(Math.min(start, editText.length()));
                NestedScrollView sv = (NestedScrollView)findViewById(R.id.scroll_view);
                sv.scrollTo(0, EditTextHelper.getCursorScrollY(editText, start, 0));
                DialogUtils.dismissViewDialog();
            }
        });
        recyclerView.setAdapter(titleSpanMenuAdapter);
        tvTitle.setTextColor(ResourceUtils.getColor(nightMode ? R.color.colorAccentNight : R.color.colorAccent));

        if (this.isActVisible()) {
            DialogUtils.showViewDialog(this, titleMenuView, true, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                }
            });
        }
    }

    /**
     * 查找并选择图片
     */
    private void pickImage() {
        if (imagePicker == null) {
            imagePicker = new FilePickerHelper(this);
        }
        imagePicker.pickFile("image/*", getString(R.string.str_choose), false, true);
    }

    /**
     * 设置文字居中显示
     */
    private void applyCenterAlign() {
        // true means there is no selection, only a caret. Then just the caret's paragraph is
        // aligned. Otherwise the selected range is aligned with code 1, the centre value; left
        // uses 0 and right uses 2.
        boolean selection = editText.getSelectionStart() == editText.getSelectionEnd();
        if (selection) {
            editText.setAlignment(Layout.Alignment.ALIGN_CENTER);
        } else {
            editText.setAlignment(editText.getSelectionStart(), editText.getSelectionEnd(), 1, noteId, true);
        }
        alignChanged = true;
        isSaved = false;
    }

    /**
     * 处理图片文件，并把得到的文字插入到原光标位置
     * @param fn 图片文件
     */
    private void insertImageFile(File fn, boolean delImg) {
        // The cursor is captured before the asynchronous recognition runs, so text is inserted
        // where the cursor was when the image was chosen, not where it is when the result arrives.
        final int insertPos = editText.getSelectionStart();
        OcrTextUtils.recognize(this, fn, delImg, ocrTokenReady, new OcrTextUtils.OcrCallback() {
            @Override
            public void onResult(String result) {
                if (!MagpieStrings.isEmpty(result))  {
                    Editable editable = editText.getText();
                    if (editable != null) {
                        // The text may have shrunk while recognition ran, leaving insertPos past
                        // the end. In that case insert throws, and the exception is swallowed so
                        // the result is dropped rather than crashing.
                        try {
                            editable.insert(insertPos, result);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ToastHelper.showShortToast(getString(R.string.str_recognize_nothing));
                }
            }

            @Override
            public void onError(String error) {
                ToastHelper.showShortToast(error);
            }
        });

    }

    /**
     * 显示字体大小设置对话框
     */
    private void showFontSizeDialog() {
        final int start = editText.getSelectionStart();
        final int end = editText.getSelectionEnd();
        // With no selection there is nothing to resize. The button then toggles: it clears an
        // explicit size at the cursor, or only shows a toast.
        if (start == end) {
            // 光标处已设置字号时，移除字号设置，让其变回默认大小
            if (editText.hasAbsoluteSizeAtSelection()) {
                editText.clearAbsoluteSize();
            } else {
                ToastHelper.showShortToast(getString(R.string.str_no_need_set_size));
            }
            return;
        }
        if (!DialogUtils.isViewDialogShowing()) {
            // 获取选中文字的当前字号
            final int currentSize = editText.getFontSizeAt(start, end);
            View contentView = LayoutInflater.from(this).inflate(R.layout.view_dialog_set_font_size_180, null);
            me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(contentView);
            boolean night = isNightMode();
            contentView.findViewById(R.id.ll_content).setBackgroundResource(night ? R.drawable.bg_edit_dialog_night : R.drawable.bg_edit_dialog_white);
            TextView tvTitle = (TextView) contentView.findViewById(R.id.tv_title);
            tvTitle.setText(R.string.str_change_font_size);
            final TextView textView = contentView.findViewById(R.id.tv_size);
            UiUtils.setTextSizeDp(currentSize, textView);
            textView.setText(String.format(getString(R.string.tip_show_fond_size), currentSize));
            final AppCompatSeekBar seekBar = contentView.findViewById(R.id.atv_size);
            setSeekBarIconColor(seekBar);
            // Seek bar 0..100 maps linearly onto font sizes 8..50 (8 + 42). Example: size 29 gives
            // val 21, progress (int)(100*21/42) = 50. Sizes outside 8..50 give progress outside
            // 0..100, which the seek bar clamps.
            int val = currentSize - 8;
            int max = 42;
            seekBar.setProgress((int) (100f * val / max));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // Inverse of the mapping above: progress 50 gives (int)(42*0.5) + 8 = 29.
                        // Truncation means a round trip can land one size lower, e.g. size 9 gives
                        // progress 2, which maps back to (int)0.84 + 8 = 8.
                        int size = (int) (max * progress * 1f / 100) + 8;
                        UiUtils.setTextSizeDp(size, textView);
                        textView.setText(String.format(getString(R.string.tip_show_fond_size), size));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            final TextView tvConfirm = contentView.findViewById(R.id.tv_confirm);
            ((TextView)contentView.findViewById(R.id.tv_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtils.dismissViewDialog();
                }
            });
            tvConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the size is applied, so a failure below only
                    // shows a toast and leaves the dialog closed.
                    DialogUtils.dismissViewDialog();

                    // Recomputes the size from the final progress with the same formula as the
                    // preview, so the applied size always matches the last shown label.
                    int selectedSize = (int) (max * seekBar.getProgress() * 1f / 100) + 8;
                    try {
                        editText.setTextSize(start, end, selectedSize, 0L, true);
                        PreferenceUtils.putInt2("sp_key_of_note_last_choose_font_size", selectedSize);
                        isStyleChanged = true;
                        isSaved = false;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        ToastHelper.showShortToast(getString(R.string.str_unkown_exception));
                    }
                }
            });

            if (this.isActVisible()) {
                DialogUtils.showViewDialog(this, contentView, true, null);
            }
        }
    }

    /**
     * 左对齐
     */
    private void applyLeftAlign() {
        boolean selection = editText.getSelectionStart() == editText.getSelectionEnd();
        if (selection) {
            editText.setAlignment(Layout.Alignment.ALIGN_NORMAL);
        } else {
            editText.setAlignment(editText.getSelectionStart(), editText.getSelectionEnd(), 0, noteId, true);
        }
        alignChanged = true;
        isSaved = false;
    }

    /**
     * 开始录音，实时显示时长
     */
    final void startRecording() {
        if (recorder == null) {
            return;
        }
        hasAudio = true;
        recorder.start();
        audioSeekBar.setEnabled(false);
        playIcon.setImageResource(R.drawable.ic_play);
        audioPlayButton.setImageResource(R.drawable.vector_stop_white);
        audioPlayButton.setVisibility(View.VISIBLE);

        // 显示录音中状态
        ToastHelper.showShortToast(getString(R.string.str_start_record));
        cancelDisposable(saveSubscription);
        // Replaces any earlier ticker before starting a new one, so only one timer updates the
        // duration label at a time.
        saveSubscription = AsyncUtils.interval(1, TimeUnit.SECONDS, new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                int duration = (int) recorder.getCurrentDuration();
                // Duration is in whole seconds. Example: 125 is shown as 02:05. Minutes are not
                // capped at 59.
                long minutes = duration / 60;
                long seconds = duration % 60;
                currentTimeText.setText(String.format("%02d:%02d", minutes, seconds));
            }
        });
    }

    private void showLineColorDialog() {
        final int start = editText.getSelectionStart();
        resetEditorState();
        ColorPickerUtils.showColorPicker(this, null, "sp_key_of_last_gap_line_color",
                editText.getCurrentTextColor(), NoteRepository.getHistoryColors(2), new ColorPickerUtils.OnColorResultListener() {
                    @Override
                    public void onResult(int color) {
                        NoteRepository.recordHistoryColor(color, 2);
                        try {
                            editText.insertBlockSpan(start, color);
                            isStyleChanged = true;
                            isSaved = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 右对齐
     */
    private void applyRightAlign() {
        boolean selection = editText.getSelectionStart() == editText.getSelectionEnd();
        if (selection) {
            editText.setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
        } else {
            editText.setAlignment(editText.getSelectionStart(), editText.getSelectionEnd(), 2, noteId, true);
        }
        alignChanged = true;
        isSaved = false;
    }

    /**
     * 启动自动保存定时器（每60秒）
     */
    private void startAutoSaveTimer() {
        cancelAutoSave();
        // The first save runs 60 s after starting, then every 60 s. An existing timer is cancelled
        // first, so repeated calls never stack timers.
        autoSaveDisposable = AsyncUtils.interval(60, 60, TimeUnit.SECONDS, new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                saveNote(true);
            }
        });
    }

    final void enableEditing() {
        pickPictures(true);
    }

    /**
     * 绑定日期相关边栏
     */
    final void bindDateLabels(Date date) {
        if (dateText != null) {
            // date must not be null. It is dereferenced here only when dateText exists, but the
            // blocks below also use it.
            dateText.setText(DateTimeUtils.formatDateTime(date.getTime()) + " (" + DateTimeUtils.formatWeek(date.getTime()) + ")");
        }

        if (todayLabel != null) {
            boolean is = DateTimeUtils.isToday(date);
            todayLabel.setTextColor(is ? DrawableUtils.getThemeIconColor() : ResourceUtils.getColor(R.color.white));
            // mutate() gives this view its own drawable state, so recolouring does not change
            // other views that share the same background resource.
            GradientDrawable drawable1 = ((GradientDrawable)todayLabel.getBackground().mutate());
            drawable1.setColor(!is ? ResourceUtils.getColor(R.color.qmui_config_color_15_pure_black)
                    : QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeIconColor(), 0.5f));
        }

        if (matchCountView != null) {
            boolean is = DateTimeUtils.isYesterday(date);
            matchCountView.setTextColor(is ? DrawableUtils.getThemeIconColor() : ResourceUtils.getColor(R.color.white));
            GradientDrawable drawable1 = ((GradientDrawable)matchCountView.getBackground().mutate());
            drawable1.setColor(!is ? ResourceUtils.getColor(R.color.qmui_config_color_15_pure_black)
                    : QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeIconColor(), 0.5f));
        }

        if (monthLabel != null) {
            boolean is = DateTimeUtils.isDayBeforeYesterday(date);
            monthLabel.setTextColor(is ? DrawableUtils.getThemeIconColor() : ResourceUtils.getColor(R.color.white));
            GradientDrawable drawable1 = ((GradientDrawable)monthLabel.getBackground().mutate());
            drawable1.setColor(!is ? ResourceUtils.getColor(R.color.qmui_config_color_15_pure_black)
                    : QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeIconColor(), 0.5f));
        }
    }

    /**
     * 停止音频播放
     */
    private void stopPlayback() {
        cancelDisposable(playDisposable);

        if (playButton != null) {
            playButton.setImageResource(R.drawable.ic_play_arrow);
        }

        // The player is released only while it is playing. A paused or completed player is kept
        // and not set to null here.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void showBackgroundDialog() {
        // With no background set, the menu is skipped and export runs directly. Otherwise item 0
        // clears the background and item 1 exports.
        if (TextUtils.isEmpty(bgFilePath)) {
            exportNote();
        } else {
            showListDialog(getString(R.string.str_edit_bg), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.arr_export), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            bgFilePath = null;
                            bgChanged = true;
                            // The event is posted after the field is cleared, so listeners see the
                            // background already removed.
                            EventBus.getDefault().post(new EditBgChangeEvent());
                            break;
                        case 1:
                            exportNote();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * 停止录音
     */
    final void stopRecording() {
        // Stopping is a no-op unless a recording is in progress, so calling it twice is harmless.
        if (recorder == null || !recorder.isRecording()) {
            return;
        }
        recorder.stop();
        // The ticker is cancelled after the recorder stops, so the label is last set from the
        // final duration below.
        cancelDisposable(saveSubscription);
        audioSeekBar.setEnabled(true);
        playIcon.setImageResource(R.drawable.ic_pause);

        audioPath = recorder.getFilePath();
        voiceDuration = (int) recorder.getDuration();
        // 显示录音实际时长
        long duration = recorder.getDuration();
        long min = duration / 60;
        long sec = duration % 60;
        currentTimeText.setText(String.format("%02d:%02d", min, sec));

        // 录音完成后隐藏停止按钮
        audioPlayButton.setVisibility(View.GONE);
        findViewById(R.id.flAudioView).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_diff).setVisibility(View.GONE);
        findViewById(R.id.tv_record_confirm).setVisibility(View.GONE);
        findViewById(R.id.tv_save).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_start).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_stop).setVisibility(View.VISIBLE);

        ToastHelper.showShortToast(getString(R.string.str_end_record));
    }

    /**
     * 删除快捷短语
     * @param index 索引
     */
    private void deleteFastWord(int index) {
        List<NoteFastWord> fastWords = fastWordsAdapter.getData();
        if (fastWords != null) {
            // Guards against stale positions, since the list may have changed since the click was
            // bound.
            if (index >= 0 && index < fastWords.size()) {
                NoteFastWord note = fastWords.get(index);
                // The row is removed from the list only after the database delete reports at least
                // one row, so the UI and storage stay in step.
                if (note.delete() > 0) {
                    fastWords.remove(index);
                    fastWordsAdapter.notifyItemRemoved(index);
                }
            }
        }
    }

    /**
     * 取消自动保存定时器
     */
    private void cancelAutoSave() {
        // The reference is cleared only when the timer was still active. A timer that was already
        // disposed stays referenced, but it is inert.
        if (autoSaveDisposable != null && !autoSaveDisposable.isDisposed()) {
            autoSaveDisposable.dispose();
            autoSaveDisposable = null;
        }
    }

    /**
     * 设置结果并完成Activity
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        // Reports whether the background changed, so the caller can refresh. The matching
        // transition is applied after finish().
        intent.putExtra("changeBg", changeBg);
        setResult(RESULT_OK, intent);
        finish();
        this.overridePendingTransition(R.anim.anim_engage_immersive, R.anim.anim_engage_immersive);
    }

    /**
     * 插入快捷短语
     * @param index 索引
     */
    private void insertFastWord(int index) {
        List<NoteFastWord> fastWords = fastWordsAdapter.getData();
        if (fastWords != null) {
            if (index >= 0 && index < fastWords.size()) {
                NoteFastWord note = fastWords.get(index);
                int selectInc = note.getIndex();
                String content = note.getContent();
                int start = editText.getSelectionStart();
                int end = editText.getSelectionEnd();
                // A selection can be reversed (start after end). Swapping the two keeps replace
                // and the later cursor offset working from the lower bound.
                if (start > end) {
                    int temp = end;
                    end = start;
                    start = temp;
                }
                Editable editable = editText.getText();
                if (editable != null) {
                    if (start == end) {
                        editable.insert(start, content);
                    } else {
                        editable.replace(start, end, content);
                    }
                    try {
                        // The stored index is an offset into the phrase, so the cursor lands
                        // inside the inserted text. An index past the end makes setSelection
                        // throw, and that exception is ignored.
                        editText.setSelection(start + selectInc);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * 使用系统相机拍照
     */
    final void takePhoto() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            ToastHelper.showShortToast(getString(R.string.str_camera_not_found));
            return;
        }
        File file = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String path = file.getAbsolutePath();

        // The full path is saved to preferences before the camera starts, so the result handler
        // can find the file even if this activity is recreated while the camera app is in front.
        String imgName = path + File.separator + System.currentTimeMillis() + ".jpg";
        PreferenceUtils.putString2("sp_key_of_camera_pic_path", imgName);

        File file1 = new File(imgName);
        Uri uri;
        if (Build.VERSION.SDK_INT < 24) {
            uri = Uri.fromFile(file1);
        } else {
            uri = FileProvider.getUriForFile(this, "me.zhouzhuo810.zznote.fileprovider", file1);
        }
        // Any old file with the same name is deleted, so the file that exists afterwards is only
        // what the camera wrote.
        if (file1.exists()) {
            file1.delete();
        }

        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, REQ_CAMERA);
    }

    /**
     * 退出编辑器时检查剪贴板并复制内容
     */
    private void copyClipboardOnExit() {
        boolean enableCopyOnExit = PreferenceUtils.getBoolean2("sp_key_of_is_enable_exit_copy", false);
        if (!enableCopyOnExit) {
            return;
        }

        // 检查系统剪贴板内容
        CharSequence clipboardText = me.zhouzhuo810.zznote.utils.ClipboardUtils.getClipboardText();

        CharSequence originalContent = editText.getLastContent();
        String editedContent = editText.getText().toString();
        // Nothing is copied when the edited text is empty, so the clipboard is not cleared on
        // exit.
        if (!TextUtils.isEmpty(editedContent)) {
            boolean rule1 = TextUtils.isEmpty(clipboardText);
            boolean rule2 = !TextUtils.isEmpty(originalContent) && clipboardText != null && originalContent.toString().contains(clipboardText.toString());
            boolean rule3 = clipboardText != null && editedContent.contains(clipboardText);
            // Copies the edited text unless the clipboard already holds something taken from this
            // note, either from its original content or from the edited text. An empty clipboard
            // always gets the content.
            if (rule1 || (!rule2 && !rule3)) {
                try {
                    me.zhouzhuo810.zznote.utils.ClipboardUtils.copyToClipboard("", editedContent);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.str_copy_edit_content_failed));
                }
            }
        }
    }

    /**
     * 编辑快捷短语
     * @param position 索引
     */
    private void editFastWord(View view, int position) {
        List<NoteFastWord> fastWords = fastWordsAdapter.getData();
        if (fastWords != null) {
            if (position >= 0 && position < fastWords.size()) {
                NoteFastWord fastWord = fastWords.get(position);
                DialogUtils.showFindDialog(this, isNightMode(),
                        getString(R.string.tip_please_input_content), fastWord.getTitle(),
                        fastWord.getContent(), fastWord.getIndex(), true, true, new DialogUtils.FindReplaceListener() {
                            @Override
                            public void onReplace(String inputText, String replaceText, int index) {
                                if (TextUtils.isEmpty(replaceText)) {
                                    ToastHelper.showShortToast(getString(R.string.str_content_must_not_be_empty));
                                    return;
                                }
                                String titleStr = replaceText;
                                // The title falls back to the content when no title is entered.
                                // Empty content is rejected above.
                                if (!TextUtils.isEmpty(inputText)) {
                                    titleStr = inputText;
                                }
                                fastWord.setTitle(titleStr);
                                fastWord.setContent(replaceText);
                                fastWord.setIndex(index);
                                if (fastWord.save()) {
                                    fastWordsAdapter.notifyItemChanged(position);
                                }
                            }

                            @Override
                            public void onFind(String s, String index) {
                                // 删除数据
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
    }

    private void adjustLayoutOffsets(FastWordShowEvent event) {
        View toolbarView = findViewById(R.id.toolbar);
        View titleBarView = findViewById(R.id.rl_title_bar);
        final int statusBarHeight = QMUIDisplayHelper.getStatusBarHeight(this);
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
                        SwipeBackSupport.getPage(SpanPicWordDetailImmersiveActivity.this).setTouchRange(topOffset, bottomOffset);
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
                        s = EditTextHelper.replaceOrderedListLabels(s, true);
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
                                fastWordsAdapter.notifyItemInserted(fastWords.size() - 1);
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
                        selectionContent = EditTextHelper.replaceOrderedListLabels(selectionContent, true);
                        fullContent = EditTextHelper.replaceOrderedListLabels(fullContent, true);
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
        // The find and replace dialog starts from the current searchContent.
        TextSearchUtils.showSearchDialog(SpanPicWordDetailImmersiveActivity.this, editText, editText, scrollView, searchContent);
    }

    private void switchToReadMode() {
        // A failure to hide the keyboard is only logged, so the rest of the switch still runs.
        try {
            KeyboardUtils2.hideSoftInput(this);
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
                findViewById(R.id.id_64c).setVisibility(View.GONE);
            } else {
                findViewById(R.id.id_64c).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.id_64c).setVisibility(View.GONE);
        }
        imageBox.setDeletable(false);
        imageBox.setAddable(false);
        ImageView ivReadModeSwitch = findViewById(R.id.iv_read_mode);
        ivReadModeSwitch.setImageResource(R.drawable.ic_read_mode);
        isReadMode = false;
        updateFastWordToolbar();
        FunctionSortUtils.updateEditorBarVisibility(isReadMode, editText, (ImageView) findViewById(R.id.iv_fc), findViewById(R.id.bottom_panel),
                findViewById(R.id.id_546), findViewById(R.id.view), findViewById(R.id.id_4e1), findViewById(R.id.id_4e3),
                findViewById(R.id.ib_sort), findViewById(R.id.id_52e), findViewById(R.id.id_4fe), imageBox,
                findViewById(R.id.id_4e0), findViewById(R.id.id_4e2), isLandscape(), audioPath);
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
        com.journeyapps.barcodescanner.BarcodeEncoder qrCodeEncoder = new com.journeyapps.barcodescanner.BarcodeEncoder();
        // Re-decoding the UTF-8 bytes as ISO-8859-1 maps every byte to exactly one char of the
        // same value, so no byte is lost before encoding. For example, "é" is two UTF-8 bytes and
        // becomes a two-char string.
        String temp = new String(content.getBytes(Charset.forName("UTF-8")), Charset.forName("ISO-8859-1"));
        return qrCodeEncoder.encodeBitmap(temp, com.google.zxing.BarcodeFormat.QR_CODE, 500, 500);
    }

    /**
     * 执行工具栏功能
     *
     * @param position 功能位置
     */
    private void executeFunction(int position) {
        // Maps the tapped toolbar item to its action by function code, not by position, so
        // reordering the toolbar does not change what a code does. A null list, an out-of-range
        // position, a null entry or an unknown code does nothing.
        List<FunctionEntity> list = (List<FunctionEntity>) functionToolAdapter.getData();
        // The position comes from the adapter and may be stale after the list changes, so it is
        // checked against the current size before use.
        if (list != null && position >= 0 && position < list.size()) {
            FunctionEntity function = list.get(position);
            if (function != null) {
                switch (function.getFunctionCode()) {
                    case 19: // 加粗
                        try {
                            editText.setBoldSelection();
                            isStyleChanged = true;
                            isSaved = false;
                            DialogUtils2.onEvent(this, "加粗");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 38: // 格式化
                        EditTextHelper.showEditorActionDialog(editText, this);
                        DialogUtils2.onEvent(this, "格式化");
                        break;
                    case 6: // 复制
                        // The full text is captured here, when the toolbar is tapped. The "copy
                        // all" choice in the dialog copies this snapshot, not the text as it is
                        // when the dialog is answered.
                        String allContent = editText.getText().toString();
                        try {
                            String selectionText = editText.getSelectionText();
                            // A null selection means nothing is selected. The user then picks from
                            // a dialog: index 0 copies the current line, and any other index
                            // copies the whole snapshot.
                            if (selectionText != null) {
                                // Ordered-list labels are run through replaceOrderedListLabels
                                // before copying, so the clipboard gets them in their converted
                                // form rather than as raw editor text.
                                ClipboardUtils.copyToClipboard(this.getString(R.string.app_name), EditTextHelper.replaceOrderedListLabels(selectionText, false));
                                ToastHelper.showShortToast(getString(R.string.copy_success));
                            } else {
                                // The editor state is reset before the dialog opens, so the dialog
                                // does not appear on top of an active editor state.
                                resetEditorState();
                                showListDialog(getString(R.string.text_title), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.text_view_item_select_array), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        if (i == 0) {
                                            String curLineText = editText.getCurLineText();
                                            ClipboardUtils.copyToClipboard(getString(R.string.app_name), EditTextHelper.replaceOrderedListLabels(curLineText, false));
                                            ToastHelper.showShortToast(getString(R.string.copy_success));
                                        } else {
                                            ClipboardUtils.copyToClipboard(getString(R.string.app_name), EditTextHelper.replaceOrderedListLabels(allContent, false));
                                            ToastHelper.showShortToast(getString(R.string.copy_success));
                                        }
                                    }
                                });
                            }
                            // This event is logged when the dialog opens, not when a copy actually
                            // happens from it.
                            DialogUtils2.onEvent(this, "复制");
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_copy_fail));
                        }
                        break;
                    case 44: // 上一篇
                        returnToLast();
                        DialogUtils2.onEvent(this, "上一篇");
                        break;
                    case 45: // 下一篇
                        returnToNext();
                        DialogUtils2.onEvent(this, "下一篇");
                        break;
                    case 40: // 缩退
                        try {
                            editText.removeIndent();
                            DialogUtils2.onEvent(this, "缩退");
                        } catch (Throwable e) {
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 41: // 粘贴
                        try {
                            editText.pasteFromClipboard();
                            DialogUtils2.onEvent(this, "粘贴");
                        } catch (Exception e) {
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 17: // 朗读
                        // Speech runs only when every permission the helper tracks is granted.
                        // Otherwise it asks for them and reads nothing this time, and the user has
                        // to tap again.
                        if (dialogHelper.hasAllPermissions()) {
                            int start = editText.getSelectionStart();
                            int end = editText.getSelectionEnd();
                            String content = editText.getText().toString();
                            // Selection start and end can arrive in either order, for example 10
                            // and 4 when the user dragged backwards. Both orders read the same
                            // span: substring(4, 10).
                            if (start != end) {
                                // 情况1：有选中文本，直接朗读选中部分
                                if (start < end) {
                                    try {
                                        String selectedText = content.substring(start, end);
                                        editText.speak(EditTextHelper.toDisplayText(selectedText));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        String selectedText = content.substring(end, start);
                                        editText.speak(EditTextHelper.toDisplayText(selectedText));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                // 情况2：没有选中文本
                                // 光标在开头或末尾时朗读全文，否则从光标处朗读
                                try {
                                    // With no selection, a cursor at 0 or at the very end reads
                                    // the whole text. A cursor anywhere else reads from the cursor
                                    // to the end. For example, with the cursor at 5 in "hello
                                    // world", the text read is " world".
                                    if (start == editText.length() || start == 0) {
                                        editText.speak(EditTextHelper.toDisplayText(content));
                                    } else {
                                        String subContent = content.substring(start);
                                        editText.speak(EditTextHelper.toDisplayText(subContent));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            dialogHelper.requestPermissions();
                        }
                        // This event is logged on every tap, including taps that only request
                        // permissions.
                        DialogUtils2.onEvent(this, getString(R.string.read));
                        break;
                    case 15: // 字体颜色
                        applySpanColor(false, false);
                        DialogUtils2.onEvent(this, "字体颜色");
                        break;
                    case 22: // 文字背景色
                        applySpanColor(true, false);
                        DialogUtils2.onEvent(this, "文字背景色");
                        break;
                    case 46: // 搜索
                        searchText(true);
                        DialogUtils2.onEvent(this, "搜索");
                        break;
                    case 12: // 时间
                        EditTextHelper.insertTimeText(editText, false);
                        DialogUtils2.onEvent(this, "输入时间");
                        break;
                    case 13: // 地址
                        // The address is inserted only after the location permission callback
                        // runs.
                        requestLocationPermission(() -> requestLocationInsert());
                        DialogUtils2.onEvent(this, "输入地址");
                        break;
                    case 48:
                        openRandomName();
                        break;
                    case 49:
                        showTextStyleDialog();
                        DialogUtils2.onEvent(this, getString(R.string.text_style));
                        break;
                    case 30:
                        editMode = 13;
                        exportWordDetail();
                        DialogUtils2.onEvent(this, getString(R.string.symbol));
                        break;
                    case 18: // 缩进
                        try {
                            editText.addIndent();
                            DialogUtils2.onEvent(this, "缩进");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 33: // 图片转文字
                        // The OCR hint keeps appearing until the user confirms it once. Confirming
                        // clears the preference, so later taps go straight to
                        // showMoreDialog.
                        if (PreferenceUtils.getBoolean2("sp_key_of_is_ocr_hint", true)) {
                            showHintDialog(getString(R.string.notice_dialog_title), "由于OCR服务需要使用<font color='red'>第三方API付费接口</font>，需要<font color='red'>开发者自掏腰包</font>，因此VIP用户可选择百度接口(精度高)或华为离线识别(速度快)，普通用户只可使用华为离线识别(精度低)，请大家理解。", "我知道了", true, true, true, new OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    PreferenceUtils.putBoolean2("sp_key_of_is_ocr_hint", false);
                                    showMoreDialog();
                                }
                            });
                        } else {
                            showMoreDialog();
                        }
                        // This event is logged whether or not the hint dialog was shown or
                        // confirmed.
                        DialogUtils2.onEvent(this, "图片转文字");
                        break;
                    case 20: // 表格
                        openTableInsert();
                        DialogUtils2.onEvent(this, "插入表格");
                        break;
                    case 14: // 插入图片
                        showSecondaryDialog();
                        DialogUtils2.onEvent(this, "插入图片");
                        break;
                    case 28: // 段落上移
                        try {
                            editText.mergeWithPreviousItem();
                            isSaved = false;
                            DialogUtils2.onEvent(this, "段落上移");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 29: // 段落下移
                        try {
                            editText.moveLineDown();
                            isSaved = false;
                            DialogUtils2.onEvent(this, "段落下移");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 23: // 思维导图
                        openMindMapInsert();
                        DialogUtils2.onEvent(this, "思维导图");
                        break;
                    case 2: // 列表
                        try {
                            // The selection is captured when the toolbar is tapped. The dialog
                            // applies bullets to this captured range even if the selection changes
                            // while the dialog is open.
                            int start = editText.getSelectionStart();
                            int end = editText.getSelectionEnd();
                            // With a range selected, the user chooses whether to apply or remove
                            // the style on that range. With no range, the style is toggled on the
                            // current item.
                            if (start != end) {
                                showListDialog(getString(R.string.text_title), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.ordered_list_options), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The dialog callback runs after this method has returned,
                                        // outside the outer try. It therefore needs its own
                                        // handler, and errors inside it are dropped.
                                        try {
                                            switch (which) {
                                                case 0: // 转列表
                                                    editText.toggleBulletRange(start, end, true);
                                                    break;
                                                case 1: // 取消列表
                                                    editText.toggleBulletRange(start, end, false);
                                                    break;
                                            }
                                        } catch (Exception e) {
                                            // 忽略异常
                                        }
                                    }
                                });
                            } else {
                                editText.toggleBulletList();
                            }
                            DialogUtils2.onEvent(this, "列表");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1: // 有序列表
                        try {
                            // The range is captured at tap time, as for bullet lists. The dialog
                            // acts on start..end as they were when the toolbar was tapped.
                            int start = editText.getSelectionStart();
                            int end = editText.getSelectionEnd();
                            if (start != end) {
                                showListDialog(getString(R.string.text_title), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.ordered_list_options2), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            switch (which) {
                                                case 0: // 有序列表
                                                    editText.addNumberedList(start, end, true);
                                                    break;
                                                case 1: // 取消有序列表
                                                    editText.addNumberedList(start, end, false);
                                                    break;
                                            }
                                        } catch (Exception e) {
                                            // 忽略异常
                                        }
                                    }
                                });
                            } else {
                                editText.toggleOrderedList();
                            }
                            DialogUtils2.onEvent(this, "有序列表");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 0: // 待办
                        try {
                            int start = editText.getSelectionStart();
                            int end = editText.getSelectionEnd();
                            // For to-do items the callback has no handler of its own. The outer
                            // try has finished by the time the callback runs, so it does not cover
                            // exceptions thrown there.
                            if (start != end) {
                                showListDialog(getString(R.string.text_title), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.ordered_list_options1), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0: // 待办
                                                editText.toggleTodoInRange(start, end, true);
                                                break;
                                            case 1: // 取消待办
                                                editText.toggleTodoInRange(start, end, false);
                                                break;
                                        }
                                    }
                                });
                            } else {
                                editText.toggleTodo();
                            }
                            DialogUtils2.onEvent(this, "待办");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 47: // 选中段落
                        try {
                            editText.selectCurrentItem(false);
                            DialogUtils2.onEvent(this, "选中段落");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 9: // 颜色标记
                        showColorPickerDialog();
                        DialogUtils2.onEvent(this, "颜色标记");
                        break;
                    case 7: // 删除段落
                        try {
                            editText.clearLineStyles();
                            DialogUtils2.onEvent(this, "删除段落");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 10: // 顶部
                        try {
                            // The scroll is posted instead of run directly, so it happens after
                            // work already queued on the UI thread, such as a pending layout. A
                            // direct call could scroll to a stale extent.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                                }
                            });
                            DialogUtils2.onEvent(this, "滑到顶部");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 11: // 底部
                        try {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                            DialogUtils2.onEvent(this, "滑到底部");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            // The style-changed flag is set before the toggle runs. It stays set
                            // even if toggleTitleStyle throws.
                            isStyleChanged = true;
                            editText.toggleTitleStyle();
                            DialogUtils2.onEvent(this, "标题");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 8:
                        saveNote(false);
                        DialogUtils2.onEvent(this, "立即保存");
                        break;
                    case 34: // 所选文字提醒
                        searchSelection();
                        DialogUtils2.onEvent(this, "所选文字提醒");
                        break;
                    case 32:
                        refreshEditorStyle();
                        DialogUtils2.onEvent(this, getString(R.string.theme_auto_switch));
                        break;
                    case 31: // 背景图片
                        // editMode is set before the dialog opens, so the mode is already in place
                        // while the dialog is showing.
                        editMode = 14;
                        showBackgroundDialog();
                        DialogUtils2.onEvent(this, "背景图片");
                        break;
                    case 5: // 反撤回
                        try {
                            editText.undo();
                            DialogUtils2.onEvent(this, "反撤回");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4: // 撤回
                        try {
                            editText.undo2();
                            DialogUtils2.onEvent(this, "撤回");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 43: // 分割线
                        try {
                            showLineColorDialog();
                            DialogUtils2.onEvent(this, "分割线");
                        } catch (Exception e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 42: // 插入符号
                        try {
                            showCharPicker();
                            DialogUtils2.onEvent(this, "插入符号");
                        } catch (Exception e) {
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 27: // 下划线
                        try {
                            editText.underlineSelection();
                            isStyleChanged = true;
                            isSaved = false;
                            DialogUtils2.onEvent(this, "下划线");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 24: // 段落左对齐
                        applyLeftAlign();
                        DialogUtils2.onEvent(this, "段落左对齐");
                        break;
                    case 25: // 段落居中对齐
                        applyCenterAlign();
                        DialogUtils2.onEvent(this, "段落居中");
                        break;
                    case 26: // 段落右对齐
                        applyRightAlign();
                        DialogUtils2.onEvent(this, "段落右对齐");
                        break;
                    case 37: // 删除线
                        try {
                            editText.setStrikethroughSelection();
                            isStyleChanged = true;
                            isSaved = false;
                            DialogUtils2.onEvent(this, "所选文字删除线");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 36: // 文字倾斜
                        try {
                            editText.applyItalicSpan(editText.getSelectionStart(), editText.getSelectionEnd(), true);
                            isStyleChanged = true;
                            isSaved = false;
                            DialogUtils2.onEvent(this, "文字倾斜");
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(R.string.toast_operation_fail));
                        }
                        break;
                    case 21: // 所选文字大小
                        showFontSizeDialog();
                        DialogUtils2.onEvent(this, "所选文字大小");
                        break;
                    case 39:
                        //  移动到便签夹
                        chooseDirectory();
                        DialogUtils2.onEvent(this, "移动到便签夹");
                        break;
                }
            }
        }
    }

    /**
     * 打开功能面板
     */
    private void openFunctionPanel() {
        enterEditMode(true);
    }

    /**
     * 删除音频录音
     */
    private void deleteAudioRecord() {
        // With no recorded path there is no file to remove. The audio UI is reset to the "no
        // recording" state at once, with no confirmation dialog.
        if (MagpieStrings.isEmpty(audioPath)) {
            hasAudio = true;
            audioPath = null;
            voiceDuration = 0;
            currentTimeText.setText("00:00");
            currentTimeText2.setText("00:00");
            findViewById(R.id.btnRecordAudio).setVisibility(View.VISIBLE);
            findViewById(R.id.btnLoad).setVisibility(View.VISIBLE);
            findViewById(R.id.btnPlayAudio).setVisibility(View.GONE);
            findViewById(R.id.btnPauseAudio).setVisibility(View.GONE);
            findViewById(R.id.btnStopAudio).setVisibility(View.GONE);
            playButton.setImageResource(R.drawable.ic_play_arrow);
            audioSeekBar.setProgress(0);
            audioSeekBar.setEnabled(false);
            return;
        }
        // Deleting an existing recording first asks for confirmation. Cancelling leaves the file
        // and all state untouched.
        DialogUtils.showSimpleMessageDialog(this, isNightMode(), getString(2131886751), getString(R.string.delete_record_audio_confirm), false, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String content) {
                try {
                    // stop playback
                    stopPlayback();

                    File file = new File(audioPath);
                    // A path whose file is already gone counts as a successful delete. The state
                    // and UI are cleared exactly as after a real delete, and the note is marked
                    // unsaved.
                    if (!file.exists()) {
                        hasAudio = true;
                        audioPath = null;
                        voiceDuration = 0;
                        isSaved = false;
                        ToastHelper.showShortToast(getString(R.string.toast_delete_success));
                        currentTimeText.setText("00:00");
                        currentTimeText2.setText("00:00");
                        findViewById(R.id.btnRecordAudio).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnLoad).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnPlayAudio).setVisibility(View.GONE);
                        findViewById(R.id.btnPauseAudio).setVisibility(View.GONE);
                        findViewById(R.id.btnStopAudio).setVisibility(View.GONE);
                        audioSeekBar.setProgress(0);
                        audioSeekBar.setEnabled(false);
                        return;
                    }
                    // If delete returns false, nothing is reset and no message is shown. The path
                    // stays set, so the user can try again.
                    boolean deleted = file.delete();
                    if (deleted) {
                        hasAudio = true;
                        audioPath = null;
                        isSaved = false;
                        voiceDuration = 0;
                        ToastHelper.showShortToast(getString(R.string.toast_delete_success));
                        currentTimeText.setText("00:00");
                        currentTimeText2.setText("00:00");
                        findViewById(R.id.btnRecordAudio).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnLoad).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnPlayAudio).setVisibility(View.GONE);
                        findViewById(R.id.btnPauseAudio).setVisibility(View.GONE);
                        findViewById(R.id.btnStopAudio).setVisibility(View.GONE);
                        audioSeekBar.setProgress(0);
                        audioSeekBar.setEnabled(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception during stop or delete only shows the failure message. State
                    // already changed before the exception is not rolled back.
                    ToastHelper.showShortToast(getString(R.string.toast_delete_fail));
                }
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void applyFunctionTool(int position) {
        List<FunctionEntity> allData = functionToolAdapter.getData();
        // A position outside the adapter's current list, or a null entry, does nothing, so a stale
        // click index cannot throw.
        if (allData == null || position < 0 || position >= allData.size()) {
            return;
        }
        FunctionEntity entity = allData.get(position);
        if (entity == null) {
            return;
        }

        // Each case is keyed by the entity's function code, not by its position, so reordering the
        // tools does not change what a tap does.
        switch (entity.getFunctionCode()) {
            case 17:
                searchSettings(getString(2131888276));
                break;
            case 32:
                searchSettings(getString(2131887903));
                break;
            case 14:
                searchFunctionTools(getString(2131887904));
                break;
            case 9:
                startActivity(new Intent(this, SettingColorCodeActivity.class));
                break;
            case 12:
                EditTextHelper.showInsertDialog(this, editText, false);
                break;
            case 20:
                showMindMapListDialog();
                // The editor state is reset after the list dialog is opened.
                resetEditorState();
                break;
            case 23:
                showTableListDialog();
                resetEditorState();
                break;
            case 28:
                // Line actions can throw on odd cursor positions; the failure is shown as a toast
                // instead of ending the activity.
                try {
                    editText.editTableAtCursor();
                    isSaved = false;
                    DialogUtils2.onEvent(this, "段落置顶");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.show(getString(2131887619));
                }
                break;
            case 29:
                try {
                    editText.convertLineToBlock();
                    isSaved = false;
                    DialogUtils2.onEvent(this, "段落置底");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.show(getString(2131887619));
                }
                break;
            case 43:
                try {
                    editText.insertBlockSpan(editText.getSelectionStart(), editText.getCurrentTextColor());
                } catch (Exception e) {
                    ToastHelper.show(getString(2131887619));
                }
                break;

            case 0:
                showListDialog(getString(2131886508), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903066), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                editText.toggleCheckMark(false);
                                break;
                            case 1:
                                editText.toggleCheckMark(true);
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            case 6:
                // The full text is read before the dialog opens; the "copy all" choice copies this
                // snapshot, not the text at the time of the tap.
                CharSequence text = editText.getText();
                try {
                    CharSequence selectedText = editText.getSelectionSeq();
                    // A non-null selection is copied at once; with no selection the user chooses
                    // between the current line and the whole text.
                    if (selectedText != null) {
                        ClipboardUtils.copyToClipboard(getString(R.string.app_name), selectedText);
                        ToastHelper.show(getString(2131887568));
                    } else {
                        resetEditorState();
                        final CharSequence fText = text;
                        showListDialog(getString(2131886508), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903053), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    CharSequence curLineText = editText.getCurLineText();
                                    ClipboardUtils.copyToClipboard(getString(R.string.app_name), curLineText);
                                    ToastHelper.show(getString(2131887568));
                                } else {
                                    ClipboardUtils.copyToClipboard(getString(R.string.app_name), fText);
                                    ToastHelper.show(getString(2131887568));
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.show(getString(2131886659));
                }
                break;

            case 1:
                try {
                    int start = editText.getSelectionStart();
                    int end = editText.getSelectionEnd();
                    // With a collapsed cursor the numbered item at the cursor is toggled, using
                    // the stored label, which defaults to "、".
                    if (start == end) {
                        final String ulLabel = PreferenceUtils.getString("sp_key_of_tool_ul_label", "、");
                        editText.toggleNumberedItem(ulLabel, start);
                    } else {
                        // With a range selected, start and end are captured now, so the dialog
                        // acts on the range as it was when it opened.
                        showListDialog(getString(2131886508), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903071), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        editText.addNumberedList(start, end, true);
                                        isSaved = false;
                                        isStyleChanged = true;
                                        DialogUtils2.onEvent(SpanPicWordDetailImmersiveActivity.this, "添加数字序号");
                                        break;
                                    case 1:
                                        editText.addNumberedList(start, end, false);
                                        isSaved = false;
                                        isStyleChanged = true;
                                        DialogUtils2.onEvent(SpanPicWordDetailImmersiveActivity.this, "取消数字序号");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                    }
                } catch (Throwable e) {
                    // 忽略
                }
                break;
            case 19:
                try {
                    editText.applyBoldToCurrentLine();
                    isSaved = false;
                    isStyleChanged = true;
                    DialogUtils2.onEvent(this, "段落加粗");
                } catch (Throwable e) {
                    // 忽略
                }
                break;
            case 27:
                try {
                    editText.selectCurrentLine();
                    isSaved = false;
                    isStyleChanged = true;
                    DialogUtils2.onEvent(this, "段落下划线");
                } catch (Throwable e) {
                    // 忽略
                }
                break;
            case 37:
                try {
                    editText.applyStrikethroughToLine();
                    isSaved = false;
                    isStyleChanged = true;
                    DialogUtils2.onEvent(this, "段落删除线");
                } catch (Throwable e) {
                    // 忽略
                }
                break;
            case 36:
                try {
                    editText.applyItalicToLine();
                    isSaved = false;
                    isStyleChanged = true;
                    DialogUtils2.onEvent(this, "段落倾斜");
                } catch (Throwable e) {
                    // 忽略
                }
                break;
            case 21:
                try {
                    editText.setFontSizeToLine();
                    isSaved = false;
                    isStyleChanged = true;
                    DialogUtils2.onEvent(this, "段落文字大小");
                } catch (Throwable e) {
                    // 忽略
                }
                break;
            case 47:
                try {
                    editText.selectCurrentItem(true);
                    DialogUtils2.onEvent(this, "选中段落2");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.show(getString(2131887619));
                }
                break;
            case 3:
                showTitleMenu();
                break;
            case 38:
                try {
                    editText.refreshStyles();
                } catch (Throwable e) {
                    // 忽略
                }
                break;
            case 22:
                applySpanColor(true, true);
                break;
            case 15:
                applySpanColor(false, true);
                break;
            default:
                break;
        }
    }

    /**
     * Makes the text editable and shows the edit tools; autoJump also hides the edit toolbar when
     * it is showing.
     */
    private void enterEditMode(boolean autoJump) {
        if (isToolbarVisible() && autoJump) {
            showEditToolbar(false);
        }
        editText.setCursorVisible(true);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        // Focus is requested only when restoring the last scroll position is off, because focusing
        // would scroll to the cursor.
        if (!PreferenceUtils.getBoolean("sp_key_of_is_enable_last_scroll_y", true)) {
            editText.requestFocus();
        }
        findViewById(2131297868).setVisibility(View.GONE);
        imageBox.setDeletable(true);
        imageBox.setAddable(true);
        ((ImageView) findViewById(2131296800)).setImageResource(2131231825);
        // isReadMode must be set before the toolbar and edit buttons are refreshed, since both
        // read it.
        isReadMode = true;
        updateFastWordToolbar();
        FunctionSortUtils.updateEditorBarVisibility(isReadMode, editText,
                (ImageView) findViewById(2131296814),
                findViewById(2131297605),
                findViewById(2131297606),
                findViewById(2131297564),
                findViewById(2131297505),
                findViewById(2131297507),
                findViewById(2131297581),
                findViewById(2131297582),
                findViewById(2131297534),
                imageBox,
                findViewById(2131297504),
                findViewById(2131297506),
                isLandscape(),
                audioPath
        );
        // The background event is posted to the view's queue, so listeners run after this pass of
        // view changes.
        findViewById(2131297862).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
        adjustLayoutOffsets(null);
        // The scroll offset is corrected only when the image box or list is shown and the view has
        // scrolled past the first line.
        if ((imageBox.getVisibility() == View.VISIBLE || recyclerView.getVisibility() == View.VISIBLE)
                && scrollView.getScrollY() > editText.getLineHeight()) {
            // The delay lets the image box and list be measured before their heights are used.
            scrollView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A hidden area adds 0; for example, a 300 px image box and a hidden list move
                    // the view down by 300.
                    int imgH = imageBox.getVisibility() == View.VISIBLE ? imageBox.getMeasuredHeight() : 0;
                    int recH = recyclerView.getVisibility() == View.VISIBLE ? recyclerView.getMeasuredHeight() : 0;
                    // 滚动距离 = 图片区域 + 列表区域高度
                    scrollView.scrollTo(0, scrollView.getScrollY() + imgH + recH);
                }
            }, 100L);
        }
    }

    private void autoDeleteEmptyNote() {
        // Deletes the note only after it has loaded, when auto delete is turned on, and when it
        // has no images and no audio.
        if (isLoaded
                && PreferenceUtils.getBoolean("sp_key_of_is_enable_auto_delete", false)
                && joinImagePaths() == null
                && audioPath == null) {
            String content = editText.getText().toString();
            // An empty note, or one under 20 characters that is only whitespace, counts as empty;
            // longer whitespace-only text is kept.
            boolean shouldAutoDelete = content.length() == 0
                    || (content.length() < 20 && MagpieStrings.isEmpty(StringUtils.trimAllWhitespace(content)));
            if (shouldAutoDelete) {
                NoteRepository.deleteNote(getRealm(), noteId);
                // The text styles are stored apart from the note, so they are removed by noteId as
                // well, or they would be left behind with no note.
                LitePal.deleteAll(NoteTextStyle.class, "noteId = ?", "" + noteId);
                // A widget showing this note would still point at the deleted note, so it is
                // refreshed when the screen was opened from a widget.
                if (fromWidget || fromListWidget) {
                    NoteWidgetHelper.updateListWidget(appWidgetId);
                }
            }
        }
    }

    private void showMoreDialog() {
        showListDialog(getString(2131886508), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903074), new SpanPicWordDetailImmersiveActivity$ImagePickOptionClickListener(this));
    }

    /**
     * 取消未完成的任务
     */
    private void cancelPendingTask() {
        if (locationFetcher != null) {
            locationFetcher.stopUpdates();
        }
    }

    private void showCharPicker() {
        try {
            KeyboardUtils2.hideSoftInputForView(editText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Nothing is shown when a dialog is already open, so two pickers cannot stack.
        if (!DialogUtils.isSecureViewDialogShowing()) {
            View viewDialog = LayoutInflater.from(this).inflate(2131493255, null);
            me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(viewDialog);
            RecyclerView recycleView = (RecyclerView) viewDialog.findViewById(2131297890);
            recycleView.setLayoutManager(new FixGridLayoutManager(this, 6, 1, false));
            boolean night = isNightMode();
            viewDialog.findViewById(2131297594).setBackgroundColor(ResourceUtils.getColor(night ? 2131099779 : 2131099778));
            String[] charArray = ResourceUtils.getResourceStringArray(2130903050);
            String[] pingyinz = ResourceUtils.getResourceStringArray(2130903049);
            List<ChooseCharEntity> list = new ArrayList<>();
            // Both arrays are read by the same index, so the pinyin array must have at least as
            // many entries as the character array.
            for (int i = 0; i < charArray.length; i++) {
                String name = charArray[i];
                String pinyin = pingyinz[i];
                // The index from the pinyin string sets how far the cursor moves after the
                // character is inserted.
                ChooseCharEntity entity = new ChooseCharEntity(PinyinUtils.parseInt(pinyin, 1), name);
                list.add(entity);
            }
            final ChooseCharRvAdapter adapter = new ChooseCharRvAdapter(this, list);
            adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The position is checked against the adapter, so a stale position inserts
                    // nothing but still closes the dialog.
                    if (position >= 0 && position < adapter.getItemCount()) {
                        ChooseCharEntity entity = (ChooseCharEntity) adapter.getData().get(position);
                        int tempCursor = entity.getIndex();
                        String name = entity.getName();
                        final int selectionStart = editText.getSelectionStart();
                        //防止空指针错误
                        final Editable appendable = editText.getText();
                        if (appendable != null) {
                            appendable.insert(selectionStart, name);
                            try {
                                // The new cursor may fall outside the text; a failed setSelection
                                // leaves the text inserted and the cursor where it was.
                                editText.setSelection(selectionStart + tempCursor);
                            } catch (Exception e) {

                            }
                        }

                    }
                    DialogUtils.dismissSecureViewDialog();
                }
            });
            recycleView.setAdapter(adapter);
            // The dialog is shown only while the activity is visible, since a dialog cannot attach
            // to a window that is not showing.
            if (isActVisible()) {
                DialogUtils.showSecureViewDialog(this, viewDialog, true,
                        new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                            }
                        },
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The keyboard is reopened 150 ms after the dialog closes, so that
                                // the dialog's closing does not hide it again.
                                AsyncUtils.delay(150L, TimeUnit.MILLISECONDS, new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) {
                                        KeyboardUtils2.toggleSoftInput2();
                                    }
                                });
                            }
                        });
            }
        }
    }

    private void pickAudio() {
        // editMode 20 marks the coming file result as audio, so it must be set before the picker
        // starts.
        editMode = 20;
        // The picker is created on first use and then kept for later picks.
        if (imagePicker == null) {
            imagePicker = new FilePickerHelper(this);
        }
        imagePicker.pickFile("audio/*", getString(2131886475), false, true);
        ToastHelper.show(getString(2131886504));
    }

    private void showSecondaryDialog() {
        showListDialog(getString(2131886508), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903064), new SpanPicWordDetailImmersiveActivity$ImageSourceClickListener(this));
    }

    // With a background image the tool bars are drawn semi-transparent
    private void applyBackground(ImageView iv, Uri uri, boolean night) {
        iv.setImageURI(uri);
        String bgColorKey;
        int defaultColor;
        if (night) {
            bgColorKey = "sp_key_of_note_custom_tool_bg_color_night";
            defaultColor = ResourceUtils.getResourceInt(R.color.note_tool_bg_color_night);
        } else {
            bgColorKey = "sp_key_of_note_custom_tool_bg_color_day";
            defaultColor = ResourceUtils.getResourceInt(R.color.note_tool_bg_color_day);
        }
        int bgColor = PreferenceUtils.getIntOrDefault(bgColorKey, defaultColor);
        if (uri == null) {
            if (night) {
                findViewById(R.id.line1).setBackgroundColor(bgColor);
                findViewById(R.id.row_group).setBackgroundColor(bgColor);
                findViewById(R.id.bottom).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part1).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part3).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part2).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part4).setBackgroundColor(bgColor);
                int bgColorNight = ResourceUtils.getResourceInt(R.color.dark_tool_icon_color);
                findViewById(R.id.tool_group_1).setBackgroundColor(bgColorNight);
                findViewById(R.id.tool_group_2).setBackgroundColor(bgColorNight);
                findViewById(R.id.tool_group_4).setBackgroundColor(bgColorNight);
                findViewById(R.id.tool_group_5).setBackgroundColor(bgColorNight);
                findViewById(R.id.tool_group_6).setBackgroundColor(bgColorNight);
                findViewById(R.id.tool_group_3).setBackgroundColor(bgColorNight);
                findViewById(R.id.tool_group_7).setBackgroundColor(bgColorNight);
                // Only LineView children of these two rows are recolored; other children keep
                // their own backgrounds.
                LinearLayout ll = findViewById(R.id.layout_bottom3);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(bgColorNight);
                    }
                }
                ll = findViewById(R.id.layout_bottom2);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(bgColorNight);
                    }
                }
            } else {
                findViewById(R.id.line1).setBackgroundColor(bgColor);
                findViewById(R.id.row_group).setBackgroundColor(bgColor);
                findViewById(R.id.bottom).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part1).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part3).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part2).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part4).setBackgroundColor(bgColor);
                int bgColorDay = ResourceUtils.getResourceInt(R.color.tool_icon_color);
                findViewById(R.id.tool_group_1).setBackgroundColor(bgColorDay);
                findViewById(R.id.tool_group_2).setBackgroundColor(bgColorDay);
                findViewById(R.id.tool_group_4).setBackgroundColor(bgColorDay);
                findViewById(R.id.tool_group_5).setBackgroundColor(bgColorDay);
                findViewById(R.id.tool_group_6).setBackgroundColor(bgColorDay);
                findViewById(R.id.tool_group_3).setBackgroundColor(bgColorDay);
                findViewById(R.id.tool_group_7).setBackgroundColor(bgColorDay);
                LinearLayout ll = findViewById(R.id.layout_bottom3);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(bgColorDay);
                    }
                }
                ll = findViewById(R.id.layout_bottom2);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(bgColorDay);
                    }
                }
            }
        } else {
            // A custom bar color the user picked is kept as it is; only the two default colors,
            // and only while their alpha is above 50, are changed.
            if ((bgColor == ResourceUtils.getResourceInt(R.color.note_tool_bg_color_night)
                    || bgColor == ResourceUtils.getResourceInt(R.color.note_tool_bg_color_day))
                    && Color.alpha(bgColor) > 50) {
                bgColor = alpha50(bgColor);
            }
            if (night) {
                findViewById(R.id.line1).setBackgroundColor(bgColor);
                findViewById(R.id.row_group).setBackgroundColor(bgColor);
                findViewById(R.id.bottom).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part1).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part3).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part2).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part4).setBackgroundColor(bgColor);
                int colorTheme = ResourceUtils.getResourceInt(R.color.dark_tool_icon_color);
                int colorTheme2 = alpha90(colorTheme);
                findViewById(R.id.tool_group_1).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_2).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_4).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_5).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_6).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_3).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_7).setBackgroundColor(colorTheme2);
                LinearLayout ll = findViewById(R.id.layout_bottom3);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(colorTheme2);
                    }
                }
                ll = findViewById(R.id.layout_bottom2);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(colorTheme2);
                    }
                }
            } else {
                findViewById(R.id.line1).setBackgroundColor(bgColor);
                findViewById(R.id.row_group).setBackgroundColor(bgColor);
                findViewById(R.id.bottom).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part1).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part3).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part2).setBackgroundColor(bgColor);
                findViewById(R.id.bottom_part4).setBackgroundColor(bgColor);

                int colorTheme = ResourceUtils.getResourceInt(R.color.tool_icon_color);
                int colorTheme2 = alpha90(colorTheme);
                findViewById(R.id.tool_group_1).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_2).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_4).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_5).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_6).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_3).setBackgroundColor(colorTheme2);
                findViewById(R.id.tool_group_7).setBackgroundColor(colorTheme2);
                LinearLayout ll = findViewById(R.id.layout_bottom3);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(colorTheme2);
                    }
                }
                ll = findViewById(R.id.layout_bottom2);
                for (int i = 0; i < ll.getChildCount(); i++) {
                    View child = ll.getChildAt(i);
                    if (child instanceof LineView) {
                        child.setBackgroundColor(colorTheme2);
                    }
                }
            }
        }
    }

    private void openMindMapInsert() {
        // Request code 128 must match the one checked when the mind map result comes back; the
        // note id is passed so the inserted map can be tied to this note.
        requestManageFilePermission(() -> startActivityForResult(new Intent(SpanPicWordDetailImmersiveActivity.this, MindMapInsertActivity.class)
                .putExtra("noteId", noteId), 128));
    }

    private void insertPictureSpan(boolean isInsertLand) {
        // PDF export of the edit text runs only after the file permission is granted; the flag is
        // handed on unchanged to the callback.
        requestManageFilePermission(() -> PdfExport.exportEditText(editText, SpanPicWordDetailImmersiveActivity.this,
                new PdfExportCallback(SpanPicWordDetailImmersiveActivity.this, isInsertLand)));
    }

    private void exportWordDetail() {
        requestManageFilePermission(() -> {
            try {
                // Any failure while opening the dialog is caught here so the permission callback
                // never throws; the user sees the share-failed toast instead.
                this.showInputDialog();
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(R.string.open_share_failed));
            }
        });
    }

    /**
     * Fills the editor from a stored note. editText, imageBox, titleView, the audio views and the
     * seek bar must already be bound, because only editText is null-checked, and only for the
     * night-mode call.
     */
    private void loadNote(Note note, Bundle savedInstanceState) {
        if (editText != null) {
            editText.setNightMode(isNightMode());
        }
        appWidgetId = note.getAppWidgetId();
        // Stored paths go through resolvePath before use, and the same is done for each picture
        // path below.
        audioPath = FileUtils.normalizePath(note.getVoiceFilePath());
        voiceDuration = note.getVoiceDuration();
        bgFilePath = FileUtils.normalizePath(note.getBgFilePath());
        dirId = note.getDirId();
        createTimeMills = note.getCreateTimeMills();
        editText.setNoteId(note.getId());
        if (!MagpieStrings.isEmpty(audioPath)) {
            findViewById(R.id.flAudioView).setVisibility(View.VISIBLE);
            findViewById(2131296768).setVisibility(View.VISIBLE);
            findViewById(2131296812).setVisibility(View.VISIBLE);
            audioPlayButton.setVisibility(View.GONE);
            playIcon.setVisibility(View.GONE);
            backIcon.setVisibility(View.GONE);
            // voiceDuration is split into minutes and seconds, so 125 is shown as "02:05"; the
            // seek bar max uses the same unit so the thumb reaches the end at the full duration.
            int minutes = voiceDuration / 60;
            int seconds = voiceDuration % 60;
            currentTimeText.setText(String.format("%02d:%02d", minutes, seconds));
            audioSeekBar.setMax(voiceDuration);
            audioSeekBar.setEnabled(true);
        } else {
            // Without a voice file the player views are hidden and the seek bar is disabled so it
            // cannot be dragged with nothing to play.
            findViewById(R.id.flAudioView).setVisibility(View.GONE);
            findViewById(2131296768).setVisibility(View.GONE);
            findViewById(2131296812).setVisibility(View.GONE);
            audioPlayButton.setVisibility(View.GONE);
            playIcon.setVisibility(View.VISIBLE);
            backIcon.setVisibility(View.VISIBLE);
            audioSeekBar.setEnabled(false);
        }
        customColor = note.getCustomColor();
        colorCode = note.getColorCode();
        // savedColorCode keeps the value loaded from the note, while colorCode may change during
        // editing, so the two can be compared later.
        savedColorCode = note.getColorCode();
        //头部显示时间
        int timeType = PreferenceUtils.getIntOrDefault("sp_key_of_time_type_edit", 0);
        // A time type of 0 shows getTimeMills; any other value shows the creation time.
        if (timeType == 0) {
            titleView.setText(DateTimeUtils.formatFriendlyTime(note.getTimeMills()));
        } else {
            titleView.setText(DateTimeUtils.formatFriendlyTime(note.getCreateTimeMills()));
        }
        final int pos = note.getLastSelection();
        final int scroll = note.getLastScrollY();
        // 强制根据用户选择重新设定字体大小
        UiUtils.setTextSizeDp(PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18), editText);
        String picFilePath = note.getPicFilePath();
        if (!TextUtils.isEmpty(picFilePath)) {
            // Several pictures are stored as one string joined by "#", the format joinImagePaths
            // writes; a string without "#" is a single path.
            if (picFilePath.contains("#")) {
                String[] picArr = picFilePath.split("#");
                for (String s : picArr) {
                    imageBox.addImage(FileUtils.normalizePath(s));
                }
            } else {
                imageBox.addImage(FileUtils.normalizePath(picFilePath));
            }
        }
        final String content = note.getContent();
        // The application-wide editing state is set before the text is shown, and marks this note
        // as not Markdown.
        MyApplication.setEditingText(content);
        MyApplication.setEditingIsMarkdown(false);
        MyApplication.setEditingNoteId(noteId);
        MyApplication.setEditingCreateTime(createTimeMills);
        // Posting to editText delays filling the text and restoring selection and scroll until the
        // view has been laid out, when line positions are known.
        editText.post(new InitViewRunnable(this, content, savedInstanceState, pos, scroll));
    }

    private void openTableInsert() {
        requestManageFilePermission(() -> startActivityForResult(new Intent(SpanPicWordDetailImmersiveActivity.this, TableInsertActivity.class)
                .putExtra("noteId", noteId), 120));
    }

    private void insertPicFromText(final int position, final String disc) {
        showDialog();
        // The code is built off the main thread through the shared schedulers, and the
        // subscription is tied to this activity's lifecycle so it ends with the activity.
        Observable.just(disc).map(this::createQrCode).compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(bitmap -> {
                    // A null bitmap inserts nothing and shows no toast; the dialog is closed on
                    // every path, including errors.
                    if (bitmap != null) {
                        String savePath = ShareImageUtils.saveCacheImage(this, bitmap, null);
                        if (savePath != null) {
                            // Clearing isSaved marks the note as changed, so the inserted picture
                            // is included in the next save.
                            isSaved = false;
                            editText.insertPhotoAt(position, savePath, bitmap);
                        } else {
                            ToastHelper.showShortToast(getString(R.string.operation_failed_tip));
                        }
                    }
                    closeDialog();
                }, throwable -> closeDialog());
    }

    private void chooseDirectory() {
        try {
            KeyboardUtils2.hideSoftInputForView(editText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NoteDirUtils.showChooseDirDialog(this, new NoteDirUtils.OnChooseDirListener() {
            @Override
            public void onDirSelected(long dirId, String dirName, String pathName) {
                // The chosen directory only replaces the field here; dirChanged and isSaved tell
                // the save step that the directory must be written.
                SpanPicWordDetailImmersiveActivity.this.dirId = dirId;
                dirChanged = true;
                isSaved = false;
            }
        });
    }

    /**
     * Returns the box's image paths joined by "#", for example "a.jpg#b.jpg", with no trailing
     * separator; returns null when there is no box or it has no images.
     */
    private String joinImagePaths() {
        if (imageBox == null) {
            return null;
        }
        List<String> images = imageBox.getAllImages();
        if (!CollectionUtils.isEmpty(images)) {
            StringBuilder picPaths = new StringBuilder();
            boolean add = false;
            for (String path : images) {
                picPaths.append(path).append("#");
                add = true;
            }
            if (add) {
                // Each path appends a "#", so the last one is dropped; "add" is always true here
                // because the list is not empty.
                picPaths.deleteCharAt(picPaths.length() - 1);
            }
            return picPaths.toString();
        }
        return null;
    }

    private void undoEdit() {
        editText.undo2();
    }

    private String getShortTitle() {
        // The text goes through stripSpecialBlocks before it is cut, and at most the first 5
        // characters are kept; shorter text is returned whole.
        String content = NoteRepository.stripSpecialBlocks(editText.getText().toString(), true);
        if (content.length() > 5) {
            return content.substring(0, 5);
        } else {
            return content;
        }
    }

    private void redoEdit() {
        editText.undo();
    }

    private void returnToLast() {
        // The result intent's action, "last" or "next", tells the caller which neighbouring note
        // to open.
        setResult(RESULT_OK, new Intent("last"));
        finish();
        // The transition override comes right after finish so the closing animation uses the
        // default animation resource.
        overridePendingTransition(R.anim.activity_anim_default, R.anim.activity_anim_default);
    }

    private void searchSelection() {
        pendingTitle = editText.getSelectionText();
        if (TextUtils.isEmpty(pendingTitle)) {
            ToastHelper.showShortToast(getString(R.string.please_select_based_txt));
            return;
        }
        AlarmHelper.showAlarmOptions(this, editText, pendingTitle);
    }

    private void returnToNext() {
        setResult(RESULT_OK, new Intent("next"));
        finish();
        overridePendingTransition(R.anim.activity_anim_default, R.anim.activity_anim_default);
    }

    /**
     * Target is the current scroll plus the visible height of the editor, that is one page down.
     * With a scroll of 1000, a visible height of 800 and a line height of 50, the first line whose
     * top lies strictly between 1750 and 1850 is used, so the page starts cleanly on a line.
     */
    private void scrollToNextLine() {
        final Layout layout = editText.getLayout();
        int lineCount = layout.getLineCount();
        int scrollY = scrollView.getScrollY();
        int height = editText.getLineHeight();

        Rect rect = new Rect();
        editText.getLocalVisibleRect(rect);
        int visibleRectHeight = rect.height();
        scrollY = scrollY + visibleRectHeight;

        // Lines are checked from the top, so the first one within one line height of the target
        // wins.
        for (int i = 0; i < lineCount; i++) {
            int top = layout.getLineTop(i);
            if (Math.abs(top - scrollY) < height) {
                final int finalTop = top;
                // The scroll is posted so it runs after any pending layout pass.
                scrollView.post(() -> scrollView.smoothScrollTo(0, finalTop));
                return;
            }
        }
        // No line top near the target, scroll by one page
        final int targetY = scrollY;
        scrollView.post(() -> scrollView.smoothScrollTo(0, targetY));
    }

    private void openRandomName() {
        showDialog();
        // The VIP check result is not used; the random name screen opens once the check calls
        // back, and the progress dialog is closed first.
        checkVip((annualVip, vip, remainLen, expand, vipEnable, annualVipEnable, vipChannel, vipRemindTime, praise, source, orderId, token) -> {
            closeDialog();
            startActivity(new Intent(SpanPicWordDetailImmersiveActivity.this, RandomNameActivity.class));
        });
    }

    /**
     * Same search as scrolling down, but one page up and clamped at 0. Unlike the downward case,
     * if no line top lies within one line height of the target, the view does not scroll at all.
     */
    private void scrollToPrevLine() {
        final Layout layout = editText.getLayout();
        int lineCount = layout.getLineCount();
        int scrollY = scrollView.getScrollY();
        int height = editText.getLineHeight();

        Rect rect = new Rect();
        editText.getLocalVisibleRect(rect);
        int visibleRectHeight = rect.height();
        scrollY = scrollY - visibleRectHeight;
        if (scrollY < 0) {
            scrollY = 0;
        }
        for (int i = 0; i < lineCount; i++) {
            int top = layout.getLineTop(i);
            if (Math.abs(top - scrollY) < height) {
                final int finalTop = top;
                scrollView.post(() -> scrollView.smoothScrollTo(0, finalTop));
                break;
            }
        }
    }

    private void searchSettings(String searchContent) {
        Intent intent = new Intent(this, SettingEditActivity.class);
        intent.putExtra("searchContent", searchContent);
        startActivity(intent);
    }

    private void stopVoicePlayback() {
        // Only acts while something is playing, so calling it when stopped shows no toast and does
        // not reset the icon.
        if (recorder != null && recorder.isPlaying()) {
            recorder.stop();
            audioPlayButton.setImageResource(R.drawable.play_arrow_black);
            ToastHelper.showShortToast(getString(R.string.playing_stop));
        }
    }

    private void searchFunctionTools(String searchContent) {
        Intent intent = new Intent(this, SettingFunctionToolActivity.class);
        intent.putExtra("searchContent", searchContent);
        startActivity(intent);
    }

    private void chooseSignColor(int color, ChooseColorRvAdapter adapter) {
        resetEditorState();
        // Keeps the 3 most recent colors: they are offered in the picker and each picked color is
        // saved back with the same limit.
        ColorPickerUtils.showColorPicker(this, null, "sp_key_of_note_sign_color", color,
                NoteRepository.getHistoryColors(3), new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int newColor) {
                NoteRepository.recordHistoryColor(newColor, 3);
                // colorChanged must be worked out before customColor is overwritten; picking the
                // same color again leaves it false.
                colorChanged = customColor != newColor;
                customColor = newColor;
                // The background is white (-1) blended 10% toward the chosen color, so it stays a
                // light tint behind text drawn in the full color.
                int computeColor = QMUIColorHelper.computeColor(-1, newColor, 0.1F);
                int bgColor = resolveBgColor(computeColor);
                bottomView.setBackgroundColor(bgColor);
                editText.setTextColor(newColor);
                // The adapter may be null when the picker is opened without a color list; only the
                // list selection is skipped then.
                if (adapter != null) {
                    adapter.setSelectedColor(newColor);
                }
            }
        });
    }

    private void resetEditorState() {
        try {
            // Hiding the keyboard may throw; the error is ignored so the color picker still opens.
            KeyboardUtils2.hideSoftInputForView(editText);
        } catch (Exception ignored) {

        }
    }

    /**
     * Applies a text or background colour to the current selection. With no selection it tries the
     * span at the cursor instead, and a toast asks the user to select text if that fails.
     */
    private void applySpanColor(boolean isBg, boolean isLongClick) {
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        // start == end means only a cursor, so there is no range to colour and the cursor-based
        // path is used instead.
        boolean noSelection = start == end;

        if (noSelection) {
            if (isBg) {
                if (editText.removeBgColorAtSelection()) {
                    isStyleChanged = true;
                    isSaved = false;
                } else {
                    ToastHelper.showShortToast("\u8bf7\u9009\u62e9\u8981\u4fee\u6539\u80cc\u666f\u8272\u7684\u6587\u5b57");
                }
            } else {
                if (editText.removeTextColorAtSelection()) {
                    isStyleChanged = true;
                    isSaved = false;
                } else {
                    ToastHelper.showShortToast("\u8bf7\u9009\u62e9\u8981\u4fee\u6539\u989c\u8272\u7684\u6587\u5b57");
                }
            }
            return;
        }

        // The stored colour preference is used directly only when the last colour is reused;
        // otherwise it becomes the picker's starting value.
        int defaultColor = isBg ? PreferenceUtils.getIntOrDefault("sp_key_of_note_font_bg_color", Color.parseColor("#80d76c00")) : PreferenceUtils.getIntOrDefault("sp_key_of_note_font_color", Color.RED);
        boolean justLast = PreferenceUtils.getBoolean2(isBg ? "sp_key_of_tool_bg_just_last_color" : "sp_key_of_tool_text_just_last_color", false);
        // A long click inverts the "just use the last colour" setting.
        boolean useLastColor = justLast && !isLongClick || !justLast && isLongClick;

        // When the picker is shown, start and end are captured by the listener, so the colour goes
        // onto the range selected before the dialog opened, even if the selection moves meanwhile.
        if (!useLastColor) {
            // Editor state is reset before the dialog is shown.
            resetEditorState();
            ColorPickerUtils.showColorPicker(
                    SpanPicWordDetailImmersiveActivity.this,
                    null,
                    isBg ? "sp_key_of_note_font_bg_color" : "sp_key_of_note_font_color",
                    isBg ? Color.parseColor("#80d76c00") : Color.RED,
                    NoteRepository.getHistoryColors(isBg ? 1 : 0),
                    new ColorPickerUtils.OnColorResultListener() {
                        @Override
                        public void onResult(int color) {
                            // The colour is recorded in history before being applied, so it stays
                            // in history even if applying it throws. Type 1 is background colours
                            // and 0 is text colours, matching getHistoryColors above.
                            NoteRepository.recordHistoryColor(color, isBg ? 1 : 0);
                            try {
                                if (isBg) {
                                    editText.applyBgColor(start, end, color, 0L, true);
                                } else {
                                    editText.applyTextColor(start, end, color, 0L, true);
                                }
                                isStyleChanged = true;
                                isSaved = false;
                            } catch (Exception ignored) {
                            }
                        }
                    }
            );
            return;
        }

        // Failures while applying the span are ignored, but the note is still marked changed and
        // unsaved below.
        try {
            if (isBg) {
                editText.applyBgColor(start, end, defaultColor, 0L, true);
            } else {
                editText.applyTextColor(start, end, defaultColor, 0L, true);
            }
        } catch (Exception ignored) {
        }

        isStyleChanged = true;
        isSaved = false;
    }

    /**
     * Hides the soft keyboard and ignores any exception, so a view that is detached or null cannot
     * crash the caller.
     */
    private void hideViewSafely(View view) {
        try {
            KeyboardUtils2.hideSoftInputForView(view);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts or stops playback of audioPath with a single button. It throws IOException if the
     * data source cannot be set or prepared.
     */
    private void toggleAudioPlayback() throws IOException {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        // A press while playing stops playback and the once-per-second ticker, leaving the seek
        // bar where it was so the next start resumes from there.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            cancelDisposable(playDisposable);
            playButton.setImageResource(R.mipmap.note_ic_play_white);
            return;
        }

        playButton.setImageResource(R.mipmap.note_ic_stop_white);
        // reset() is needed before setDataSource because the player may have been used already.
        // setDataSource is only legal in the idle state.
        mediaPlayer.reset();
        mediaPlayer.setDataSource(audioPath);
        mediaPlayer.prepare();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                audioSeekBar.setProgress(audioSeekBar.getMax());
                cancelDisposable(playDisposable);
                long maxValue = audioSeekBar.getMax();
                // The seek bar maximum is in seconds, so these are really minutes and seconds. For
                // example, 125 gives "02:05".
                long hours = maxValue / 60;
                long minutes = maxValue % 60;
                currentTimeText2.setText(String.format("%02d:%02d", hours, minutes));
                playButton.setImageResource(R.mipmap.note_ic_play_white);
            }
        });

        // The duration is truncated to whole seconds. A clip of 2.9 s gives 2, and any clip under
        // 1 s gives 0, which skips the progress ticker below.
        voiceDuration = mediaPlayer.getDuration() / 1000;
        int hours = voiceDuration / 60;
        int minutes = voiceDuration % 60;
        currentTimeText.setText(String.format("%02d:%02d", hours, minutes));
        audioSeekBar.setMax(voiceDuration);
        mediaPlayer.start();

        // Resume from the position the seek bar was left at.
        int progress = audioSeekBar.getProgress();
        // A bar left at its maximum, after the clip finished, restarts from the beginning instead
        // of seeking to the end.
        if (progress < audioSeekBar.getMax()) {
            // Progress is in seconds and seekTo takes milliseconds. A progress of 30 seeks to
            // 30000 ms, but only while that is inside the clip.
            int pos = progress * 1000;
            if (pos < mediaPlayer.getDuration()) {
                mediaPlayer.seekTo(pos);
            }
        }

        if (voiceDuration > 0) {
            // Any earlier ticker is cancelled first so that repeated starts never leave two
            // intervals updating the bar.
            cancelDisposable(playDisposable);
            playDisposable = AsyncUtils.interval(1L, TimeUnit.SECONDS, new Consumer<Long>() {
                @Override
                public void accept(Long aLong) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        int current = mediaPlayer.getCurrentPosition() / 1000;
                        // The shown time is one second ahead of the position, so the bar reaches
                        // the maximum on the final tick.
                        int progress = current + 1;
                        long hours = progress / 60;
                        long minutes = progress % 60;
                        audioSeekBar.setProgress(current + 1);
                        currentTimeText2.setText(String.format("%02d:%02d", hours, minutes));
                    }
                }
            });
        }
    }

    /**
     * Shows the first-use highlight guide only while the preference is still true. The flag is
     * cleared when the guide is removed, so the guide appears once.
     */
    private void showEditGuide() {
        boolean showGuide = PreferenceUtils.getBoolean2("sp_key_of_is_fist_edit_note_page", true);
        if (showGuide) {
            guideHighLight = new HighlightGuide(this).autoRemove(false).intercept(true).enableNext()
                    .setOnRemoveCallback(new GuideConfig.OnGuideDismissListener() {
                        @Override
                        public void onRemove() {
                            PreferenceUtils.putBoolean2("sp_key_of_is_fist_edit_note_page", false);
                        }
                    })
                    .setClickCallback(new GuideConfig.OnGuideTapListener() {
                        @Override
                        public void onClick() {
                            // A tap advances to the next guide step while one exists; otherwise it
                            // removes the guide, which triggers the flag update above.
                            if (guideHighLight.isShowing() && guideHighLight.isNext()) {
                                guideHighLight.next();
                            } else {
                                guideHighLight.remove();
                            }
                        }
                    });

            ImageView toolButton = findViewById(2131296800);
            if (toolButton != null) {
                guideHighLight.addHighLight(toolButton, R.layout.note_layout_add_first_guide, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float centerX, float centerY, RectF bounds, HighlightGuide.GuidePosition guidePosition) {
                        guidePosition.leftMargin = centerX;
                        // The guide is placed horizontally centred on the button and just below
                        // its bottom edge.
                        guidePosition.topMargin = bounds.top + bounds.height() + offset;
                    }
                }, new GuideShowAnimator());
            }
            guideHighLight.show();
        }
    }

    private int resolveBgColor(int color) {
        return resolveColor(color, isNightMode());
    }

    /**
     * With a custom background, the colour keeps its RGB but takes the user's alpha (default 153
     * of 255, about 60% opaque). In night mode the RGB comes from the transparent_bg resource
     * instead. Without a custom background, night mode uses the fixed night colour.
     */
    private int resolveColor(int color, boolean night) {
        if (hasCustomBg()) {
            int alpha = PreferenceUtils.getIntOrDefault("sp_key_of_note_edit_bg_alpha", 153);
            if (night) {
                int base = ResourceUtils.getResourceInt(R.color.transparent_bg);
                return Color.argb(alpha, Color.red(base), Color.green(base), Color.blue(base));
            }
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }
        return night ? ResourceUtils.getResourceInt(R.color.color_night_bg) : color;
    }

    // Compresses and adds the picked pictures one after another, starting at index i.
    private void importPictures(ArrayList<AlbumFile> pickList, int i) {
        if (!CollectionUtils.isEmpty(pickList) && i >= 0 && i < pickList.size()) {
            AlbumFile item = pickList.get(i);
            String srcPath = item.getPath();
            File file = new File(srcPath);
            if (file.exists()) {
                String fileName = FileUtils.getFileExtension(file);
                BitmapUtils.compressPicture(file, new FileWithBitmapCallback() {
                    @Override
                    public void callback(boolean isCompressed, Bitmap bitmap, String outPath, Throwable t) {
                        closeDialog();
                        if (isCompressed) {
                            // Cropping is offered only when a single picture was picked. The
                            // bitmap is passed to the cropper and is not recycled on that path.
                            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false) && pickList.size() == 1) {
                                cropIndex = 0;
                                ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, outPath, true, false);
                            } else {
                                isSaved = false;
                                imageBox.addImage(outPath);
                                // The bitmap is recycled only after its path has been added,
                                // because only the file path is kept.
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                        } else {
                            // If compression fails, the returned bitmap is saved to the cache
                            // under the original file name and used in place of the compressed
                            // file.
                            if (bitmap != null) {
                                String saveImg = ShareImageUtils.saveCacheImage(SpanPicWordDetailImmersiveActivity.this, bitmap, fileName);
                                if (saveImg != null) {
                                    if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false) && pickList.size() == 1) {
                                        cropIndex = 0;
                                        ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, saveImg, true, false);
                                    } else {
                                        isSaved = false;
                                        imageBox.addImage(saveImg);
                                        if (!bitmap.isRecycled()) {
                                            bitmap.recycle();
                                        }
                                    }
                                } else {
                                    ToastHelper.showShortToast(getString(R.string.note_save_failed));
                                }
                            } else {
                                ToastHelper.showShortToast(getString(R.string.note_save_failed));
                            }
                        }
                        importPictures(pickList, i + 1);
                    }
                });
            } else {
                // A missing file is skipped so that the remaining pictures are still imported.
                importPictures(pickList, i + 1);
                ToastHelper.showShortToast(getString(R.string.note_pic_not_exist));
            }
        }
    }

    private void initOcr() {
        HttpUtil.getInstance().init();
        OCR.getInstance(this).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken accessToken) {
                accessToken.getAccessToken();
                // OCR is marked ready only after the token arrives. An init error leaves the flag
                // false.
                ocrTokenReady = true;
            }

            @Override
            public void onError(OCRError ocrError) {
                ocrError.printStackTrace();
            }
        }, this.getApplicationContext());
    }

    private void loadFastWords() {
        updateFastWordToolbar();
        // Loads the non-markdown fast words, ordered by the user's sort index and then by newest
        // first.
        List<NoteFastWord> list = LitePal.where("markdown = ?", "0")
                .order("sortIndex, createTime desc")
                .find(NoteFastWord.class);
        if (fastWordsAdapter != null) {
            fastWordsAdapter.updateAll(list);
        }
    }

    private void initRecyclerViews() {
        SwipeRecyclerView recyclerView1 = findViewById(R.id.rv);
        SwipeRecyclerView recyclerView2 = findViewById(R.id.rv2);

        // Change animations are turned off so that item updates do not flash.
        if (recyclerView1.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView1.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        if (recyclerView2.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView2.getItemAnimator()).setSupportsChangeAnimations(false);
        }

        // Built-in long-press drag is off: long press edits a word, and dragging starts only
        // through the adapter's touch listener below.
        recyclerView1.setLongPressDragEnabled(false);
        recyclerView2.setLongPressDragEnabled(false);
        recyclerView1.setLayoutManager(new FixLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recyclerView2.setLayoutManager(new FixLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        recyclerView1.setOnItemMoveListener(new com.yanzhenjie.recyclerview.touch.OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder holder) {
            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder src, RecyclerView.ViewHolder dst) {
                // Items of different view types are never swapped.
                if (src.getItemViewType() != dst.getItemViewType()) {
                    return false;
                }
                int right = dst.getBindingAdapterPosition();
                int left = src.getBindingAdapterPosition();
                // A position of -1 (RecyclerView.NO_POSITION) means the holder is no longer bound,
                // so the move is refused.
                if (right >= 0 && left >= 0) {
                    // Both lists share one adapter, so swapping its data reorders both toolbars.
                    Collections.swap(fastWordsAdapter.getData(), left, right);
                    fastWordsAdapter.notifyItemMoved(left, right);
                    return true;
                }
                return false;
            }
        });

        recyclerView2.setOnItemMoveListener(new com.yanzhenjie.recyclerview.touch.OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder holder) {
            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder src, RecyclerView.ViewHolder dst) {
                if (src.getItemViewType() != dst.getItemViewType()) {
                    return false;
                }
                int right = dst.getBindingAdapterPosition();
                int left = src.getBindingAdapterPosition();
                if (right >= 0 && left >= 0) {
                    Collections.swap(fastWordsAdapter.getData(), left, right);
                    fastWordsAdapter.notifyItemMoved(left, right);
                    return true;
                }
                return false;
            }
        });

        recyclerView1.setOnItemLongClickListener(new com.yanzhenjie.recyclerview.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                editFastWord(view, position);
            }
        });

        recyclerView2.setOnItemLongClickListener(new com.yanzhenjie.recyclerview.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                editFastWord(view, position);
            }
        });

        recyclerView1.setOnItemStateChangedListener(new com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder holder, int state) {
                // The order is saved only when the drag ends (the idle state), not on each
                // intermediate move.
                if (state == ItemTouchHelper.ACTION_STATE_IDLE) {
                    try {
                        saveFastWordOrder();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        recyclerView2.setOnItemStateChangedListener(new com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder holder, int state) {
                if (state == ItemTouchHelper.ACTION_STATE_IDLE) {
                    try {
                        saveFastWordOrder();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        fastWordsAdapter = new FastWordsRvAdapter(this, null);
        recyclerView1.setAdapter(fastWordsAdapter);
        recyclerView2.setAdapter(fastWordsAdapter);
        fastWordsAdapter.setItemTouchListener(new me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(RvBaseAdapter.ViewHolder holder, int position) {
                View v = findViewById(R.id.toolBar2);
                // The drag goes to whichever toolbar is showing, because both lists share the
                // adapter.
                if (v.getVisibility() == View.VISIBLE) {
                    recyclerView2.startDrag(holder);
                } else {
                    recyclerView1.startDrag(holder);
                }
            }
        });

        fastWordsAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                insertFastWord(position);
            }
        });

        ImageView fabAdd = findViewById(R.id.fab);
        ImageView fabAdd2 = findViewById(R.id.fab2);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddFastWordDialog();
            }
        });
        fabAdd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddFastWordDialog();
            }
        });
        // A long click toggles whether fast words can be sorted.
        fabAdd.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PreferenceUtils.putBoolean2("sp_key_of_is_enable_fast_word_sort",
                        !PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_sort", true));
                if (fastWordsAdapter != null) {
                    fastWordsAdapter.updateSortEnabled();
                }
                return true;
            }
        });
        fabAdd2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                PreferenceUtils.putBoolean2("sp_key_of_is_enable_fast_word_sort",
                        !PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_sort", true));
                if (fastWordsAdapter != null) {
                    fastWordsAdapter.updateSortEnabled();
                }
                return true;
            }
        });

        final ImageView toolButton = findViewById(R.id.iv_fc);
        FunctionSortUtils.setupToolBarToggle(toolButton, getDelegate());
        toolButton.setOnLongClickListener(view -> {
            searchSettings(getString(R.string.note_tool_search_label));
            return true;
        });
    }

    private void applyEditPadding() {
        int padding = UiUtils.dpToPxInt(PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16));
        // The bottom is padded by 40 dp more while the markdown panel is visible, so the panel
        // does not cover the last lines.
        int bottomExtra = findViewById(R.id.markdownPanel).getVisibility() == View.VISIBLE ? UiUtils.dpToPxInt(40) : 0;
        editText.setPadding(padding, padding, padding, padding + bottomExtra);
        // The text is reloaded and re-tagged after the padding change.
        editText.loadFormattedText(editText.getText().toString());
        editText.applyMarkupTags(editText.getText().toString());
    }

    // Two number pads; each key inserts its character at the cursor.
    private void bindNumberKeys() {
        ImageView appCompatImageView8 = findViewById(2131298117);
        ImageView appCompatImageView7 = findViewById(2131298119);
        ImageView appCompatImageView6 = findViewById(2131298121);
        ImageView appCompatImageView5 = findViewById(2131298123);
        ImageView appCompatImageView4 = findViewById(2131298125);
        ImageView appCompatImageView3 = findViewById(2131298127);
        ImageView appCompatImageView2 = findViewById(2131298129);
        ImageView appCompatImageView1 = findViewById(2131298131);
        ImageView appCompatImageView0 = findViewById(2131298133);
        ImageView appCompatImageView00 = findViewById(2131298135);
        ImageView appCompatImageViewPoint = findViewById(2131298258);
        // The same tint is used for both pads, so they always match the current tool-icon color.
        final int color = FontThemeUtils.getCustomToolIconColor();
        isNightMode();
        DrawableUtils.applyColorMatrixToViews(color, appCompatImageView8, appCompatImageView7, appCompatImageView6, appCompatImageView5, appCompatImageView4, appCompatImageView3, appCompatImageView2, appCompatImageView1, appCompatImageView0, appCompatImageView00, appCompatImageViewPoint);


        appCompatImageView8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    // A null Editable leaves the text as it is; the key press is simply ignored.
                    editable.insert(index, "0");
                }
            }
        });

        appCompatImageViewPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, ".");
                }
            }
        });

        appCompatImageView00.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "9");
                }
            }
        });

        appCompatImageView0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "8");
                }
            }
        });

        appCompatImageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "7");
                }
            }
        });

        appCompatImageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "6");
                }
            }
        });

        appCompatImageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "5");
                }
            }
        });

        appCompatImageView4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "4");
                }
            }
        });

        appCompatImageView5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "3");
                }
            }
        });

        appCompatImageView6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "2");
                }
            }
        });

        appCompatImageView7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "1");
                }
            }
        });

        // This second pad works like the first: the key for each character inserts the same
        // character as its counterpart on the first pad.
        ImageView appCompatImageView08 = findViewById(2131298118);
        ImageView appCompatImageView07 = findViewById(2131298120);
        ImageView appCompatImageView06 = findViewById(2131298122);
        ImageView appCompatImageView05 = findViewById(2131298124);
        ImageView appCompatImageView04 = findViewById(2131298126);
        ImageView appCompatImageView03 = findViewById(2131298128);
        ImageView appCompatImageView02 = findViewById(2131298130);
        ImageView appCompatImageView01 = findViewById(2131298132);
        ImageView appCompatImageView00m = findViewById(2131298134);
        ImageView appCompatImageView000 = findViewById(2131298136);
        ImageView appCompatImageViewPointm = findViewById(2131298259);
        // Tinted separately because these views are looked up after the first tint call.
        DrawableUtils.applyColorMatrixToViews(color, appCompatImageView08, appCompatImageView07, appCompatImageView06, appCompatImageView05, appCompatImageView04, appCompatImageView03, appCompatImageView02, appCompatImageView01, appCompatImageView00m, appCompatImageView000, appCompatImageViewPointm);

        appCompatImageView08.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "0");
                }
            }
        });

        appCompatImageViewPointm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, ".");
                }
            }
        });

        appCompatImageView000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "9");
                }
            }
        });

        appCompatImageView00m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "8");
                }
            }
        });

        appCompatImageView01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "7");
                }
            }
        });

        appCompatImageView02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "6");
                }
            }
        });

        appCompatImageView03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "5");
                }
            }
        });

        appCompatImageView04.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "4");
                }
            }
        });

        appCompatImageView05.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "3");
                }
            }
        });

        appCompatImageView06.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "2");
                }
            }
        });

        appCompatImageView07.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = editText.getSelectionStart();
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, "1");
                }
            }
        });
    }

    /**
     * Does nothing unless a recording is currently in progress. The play icon and toast only
     * change when a recording was actually stopped.
     */
    private void stopRecording2() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stop();
            audioPlayButton.setImageResource(2131231833);
            ToastHelper.showShortToast(getString(2131887779));
        }
    }

    /**
     * Reads the three link preferences, which all default to off, and converts them into a single
     * mask for the editor.
     */
    private void updateAutoLinkMask() {
        boolean website = PreferenceUtils.getBoolean2("sp_key_of_is_enable_web_sign", false);
        boolean phone = PreferenceUtils.getBoolean2("sp_key_of_is_enable_phone_sign", false);
        boolean email = PreferenceUtils.getBoolean2("sp_key_of_is_enable_email_sign", false);

        // Bits as in Linkify: web 1, email 2, phone 4
        int autoLinkMask = 0;
        if (website) {
            // Web adds 1; a later phone flag adds 4 and an email flag adds 2, so all three
            // together give 7.
            autoLinkMask |= 1;
        }
        if (phone) {
            autoLinkMask |= 4;
        }
        if (email) {
            autoLinkMask |= 2;
        }

        // When every option is off, the editor's existing mask and link color are left as they are
        // rather than reset to zero.
        if (autoLinkMask != 0) {
            editText.setLinkTextColor(DrawableUtils.getThemeIconColor());
            editText.setAutoLinkMask(autoLinkMask);
        }
    }

    /**
     * The theme and settings buttons always share one visibility, and both are shown when the
     * preference has never been set.
     */
    private void refreshToolButtons() {
        ImageView setTheme = findViewById(2131296773);
        ImageView settingBtn = findViewById(2131296774);

        boolean showBtn = PreferenceUtils.getBoolean2("sp_key_of_is_show_tool_setting_btn", true);
        setTheme.setVisibility(showBtn ? View.VISIBLE : View.GONE);
        settingBtn.setVisibility(showBtn ? View.VISIBLE : View.GONE);

        // The adapter is created in initToolRecyclers. Before that runs, only the button
        // visibility changes here.
        if (functionToolAdapter != null) {
            functionToolAdapter.updateAll(FunctionSortUtils.loadFunctionSort(false));
        }
    }

    /**
     * Both tool rows use the same grid settings, and the span count comes from the stored line
     * count, which defaults to 2 rows.
     */
    private void initToolRecyclers() {
        this.drawerList = findViewById(2131297909);
        recyclerView = findViewById(2131297910);
        int spanCount = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2);

        this.drawerList.setLayoutManager(new FixGridLayoutManager(this, spanCount, RecyclerView.HORIZONTAL, false));
        this.recyclerView.setLayoutManager(new FixGridLayoutManager(this, spanCount, RecyclerView.HORIZONTAL, false));

        // The divider size is asked for on every layout pass instead of being stored. This way, a
        // change to bgFilePath is picked up on the next layout without rebuilding the decoration.
        this.drawerList.addItemDecoration(((VerticalDividerItemDecoration.Builder) new VerticalDividerItemDecoration.Builder(this)
                .sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int getDividerSize(int position, RecyclerView parent) {
                        return FontThemeUtils.getDividerSize(bgFilePath);
                    }
                }))
                .build());

        this.recyclerView.addItemDecoration(((VerticalDividerItemDecoration.Builder) new VerticalDividerItemDecoration.Builder(this)
                .sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int getDividerSize(int position, RecyclerView parent) {
                        return FontThemeUtils.getDividerSize(bgFilePath);
                    }
                }))
                .build());

        // A single adapter is attached to both lists, so updateAll in refreshToolButtons refreshes
        // both at once.
        this.functionToolAdapter = new FunctionToolAdapter(this, null);
        this.drawerList.setAdapter(functionToolAdapter);
        this.recyclerView.setAdapter(functionToolAdapter);

        this.functionToolAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                executeFunction(position);
            }
        });

        // Returning true consumes the long press, so the normal click action does not also run.
        this.functionToolAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                applyFunctionTool(position);
                return true;
            }
        });
    }

    /**
     * A stored value of 0 selects a horizontal layout, and any other value, including the default
     * 1, selects a vertical one.
     */
    private void updateToolOrientation() {
        int orientation = PreferenceUtils.getIntOrDefault("sp_key_of_time_qty_orientation", 1);
        if (orientation == 0) {
            LinearLayout lv = findViewById(2131297600);
            // Orientation and gravity are only changed when they differ, which avoids an extra
            // relayout on repeated calls.
            if (lv.getOrientation() != LinearLayout.HORIZONTAL) {
                lv.setOrientation(LinearLayout.HORIZONTAL);
                lv.setGravity(Gravity.CENTER_VERTICAL);
            }
        } else {
            LinearLayout lv = findViewById(2131297600);
            if (lv.getOrientation() != LinearLayout.VERTICAL) {
                lv.setOrientation(LinearLayout.VERTICAL);
                lv.setGravity(Gravity.START);
            }
        }
    }

    /**
     * The fetcher is created once and then reused on later calls.
     */
    private void requestLocationInsert() {
        if (locationFetcher == null) {
            locationFetcher = new LocationFetcher(this);
        }

        locationFetcher.requestLocation(result -> {
            // A negative selection start means the editor has no cursor, so the result is appended
            // to the end instead.
            int index = editText.getSelectionStart();
            if (index < 0) {
                editText.append(result);
            } else {
                Editable editable = editText.getText();
                if (editable != null) {
                    editable.insert(index, result);
                }
            }
        });
    }

    /**
     * Persists the current on-screen order of the quick words. Each word's sortIndex is one-based:
     * the first word gets 1 and the third gets 3. Every word is saved on each call, even if its
     * position did not change.
     */
    private void saveFastWordOrder() {
        fastWordsAdapter.notifyDataSetChanged();
        List<NoteFastWord> words = fastWordsAdapter.getData();
        // A null list means there is nothing to store.
        if (words != null) {
            for (int i = 0; i < words.size(); i++) {
                NoteFastWord w = words.get(i);
                w.setSortIndex(i + 1);
                w.save();
            }
        }
    }

    /**
     * Works through the picked images one at a time, starting at index, and moves to the next
     * entry only after the current one is handled. An empty or null list, or an index outside the
     * list, ends the chain. The caller normally passes 0.
     */
    final void processSelectedImages(final ArrayList<AlbumFile> albumFiles, final int index) {
        if (CollectionUtils.isEmpty(albumFiles)) {
            return;
        }
        if (index < 0 || index >= albumFiles.size()) {
            return;
        }
        final String bitmapPath = albumFiles.get(index).getPath();
        // An entry with no path is skipped and the chain moves on at once, so a run of such
        // entries recurses once per entry on the calling thread.
        if (bitmapPath == null) {
            processSelectedImages(albumFiles, index + 1);
            return;
        }

        File file = new File(bitmapPath);
        // A missing file is also skipped. The chain is restarted before the toast, so the toast
        // appears after any synchronous work done for the following entries.
        if (!file.exists()) {
            processSelectedImages(albumFiles, index + 1);
            ToastHelper.showShortToast(getString(2131887153));
            return;
        }

        // This is taken from the source file before loading, so the fallback branch can still name
        // the copy it saves when the load reports failure.
        final String insertDirPath = FileUtils.getFileExtension(file);
        BitmapUtils.compressPicture(file, new FileWithBitmapCallback() {
            @Override
            public void callback(boolean success, Bitmap b, String path, Throwable throwable) {
                // The callback runs once per image and always advances the chain at its end, so
                // every branch below must fall through rather than return.
                closeDialog();
                if (success) {
                    // Cropping is offered only when exactly one image was picked. With several
                    // images, each is inserted directly so the chain is not interrupted by the
                    // cropper. In that case the crop result is handled elsewhere, and cropIndex
                    // tells that handler which mode the crop came from.
                    if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false) && albumFiles.size() == 1) {
                        // Edit mode 15 inserts the image as a file through insertImageFile. Every
                        // other mode puts the bitmap inline in the editor.
                        if (editMode == 15) {
                            cropIndex = 5;
                        } else {
                            cropIndex = 0;
                        }
                        ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, b, path,
                                true, false);
                    } else if (b != null) {
                        if (editMode == 15) {
                            insertImageFile(new File(path), true);
                        } else {
                            // Marks the note as changed so that a later save is not skipped.
                            isSaved = false;
                            editText.insertPhoto(path, b);
                        }
                    }
                } else {
                    // Even on failure, a decoded bitmap can still be used. It is written to a new
                    // file first, and that new path replaces the original one from here on.
                    if (b != null) {
                        String newPath = ShareImageUtils.saveCacheImage(SpanPicWordDetailImmersiveActivity.this,
                                b, insertDirPath);
                        // A null path means the copy could not be written. The image is then
                        // dropped with a toast, and the chain still continues.
                        if (newPath != null) {
                            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false) && albumFiles.size() == 1) {
                                if (editMode == 15) {
                                    cropIndex = 5;
                                } else {
                                    cropIndex = 0;
                                }
                                ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, b,
                                        newPath, true, false);
                            } else {
                                if (editMode == 15) {
                                    insertImageFile(new File(newPath), true);
                                } else {
                                    isSaved = false;
                                    editText.insertPhoto(newPath, b);
                                }
                            }
                        } else {
                            ToastHelper.showShortToast(getString(2131887019));
                        }
                    } else {
                        ToastHelper.showShortToast(getString(2131887019));
                    }
                }
                // The next image starts only after this one finishes, which keeps the inserted
                // images in the same order as the picked list.
                processSelectedImages(albumFiles, index + 1);
            }
        });
    }

    /**
     * Saves only when the note has changed, passing false to saveNoteIfChanged.
     */
    private void resetEditState() {
        saveNoteIfChanged(false);
    }

    //插入图片
    private void insertPicFiles(File[] files, int index) {
        // Recursion ends when the index runs past the array; a null or empty array does nothing,
        // so callers can pass whatever the picker returned.
        if (files == null || files.length == 0 || index < 0 || index >= files.length) {
            return;
        }
        String path = files[index].getAbsolutePath();
        if (path == null) {
            insertPicFiles(files, index + 1);
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            String cacheName = FileUtils.getFileExtension(file);
            BitmapUtils.compressPicture(file, (result, bitmap, newPath, cause) -> {
                closeDialog();
                if (result) {
                    // Cropping is offered only for a single picture; with several files each is
                    // inserted directly.
                    if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false) && files.length == 1) {
                        // cropIndex records where the cropped result should go: 5 when pictures
                        // are inserted as files (editMode 15), 0 when they go inline into the
                        // text.
                        if (editMode == 15) {
                            cropIndex = 5;
                        } else {
                            cropIndex = 0;
                        }
                        ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, newPath, true, false);
                    } else {
                        if (bitmap != null) {
                            if (editMode == 15) {
                                insertImageFile(new File(newPath), true);
                            } else {
                                isSaved = false;
                                editText.insertPhoto(newPath, bitmap);
                            }
                        }
                    }
                } else {
                    // When compression fails but a bitmap still came back, it is written to the
                    // cache under the name built before compressing and that copy is used instead.
                    if (bitmap != null) {
                        String savePath = ShareImageUtils.saveCacheImage(this, bitmap, cacheName);
                        if (savePath != null) {
                            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false) && files.length == 1) {
                                if (editMode == 15) {
                                    cropIndex = 5;
                                } else {
                                    cropIndex = 0;
                                }
                                ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, savePath, true, false);
                            } else {
                                if (editMode == 15) {
                                    insertImageFile(new File(savePath), true);
                                } else {
                                    isSaved = false;
                                    editText.insertPhoto(savePath, bitmap);
                                }
                            }
                        } else {
                            ToastHelper.showShortToast(getString(2131887019));
                        }
                    } else {
                        ToastHelper.showShortToast(getString(2131887019));
                    }
                }
                // The next file is only started from inside the compression callback, so pictures
                // are inserted one at a time and keep the order of the array.
                insertPicFiles(files, index + 1);
            });
        } else {
            // A missing file is skipped, and the next one is started before the toast so one bad
            // entry does not stop the rest.
            insertPicFiles(files, index + 1);
            ToastHelper.showShortToast(getString(2131887153));
        }
    }

    //有改动时保存笔记，否则只保存笔记状态
    private void saveNoteIfChanged(boolean fromAuto) {
        // isSaved means nothing changed since the last save, so only scroll and selection are
        // stored.
        if (isSaved) {
            saveNoteState();
        } else {
            Note note = NoteRepository.getNote(getRealm(), noteId);
            if (note != null) {
                String picFilePath = joinImagePaths();
                Editable editable = editText.getText();
                // An empty note without audio is never written as content; at most its picture
                // paths are updated, and the selection is not stored because of the early return.
                if (TextUtils.isEmpty(editable) && !hasAudio) {
                    if (!TextUtils.isEmpty(picFilePath)) {
                        updatePicPath(note, picFilePath);
                    }
                    return;
                }
                String content = editable.toString();
                // An auto save writes even when nothing differs.
                if (fromAuto || isNoteChanged(content, note, picFilePath)) {
                    saveNote(note, editable, content, picFilePath);
                } else {
                    saveNoteState();
                }
            } else {
                saveNoteState();
            }
        }
        // The cursor position is kept in preferences as well, so it survives even when the note
        // row is missing.
        PreferenceUtils.putInt2("sp_key_of_last_selection_start", editText.getSelectionStart());
    }

    //打开输入文本弹框
    private void showInputDialog() {
        // The cursor position is captured before the dialog opens, so the picture goes where the
        // cursor was even if focus moves.
        int start = editText.getSelectionStart();
        DialogUtils.showEditDialog(SpanPicWordDetailImmersiveActivity.this, isNightMode(),
                getString(2131888243), getString(2131887679),
                null, true,
                new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String text) {
                        if (TextUtils.isEmpty(text)) {
                            ToastHelper.showShortToast(getString(2131887732));
                            return;
                        }
                        // Text longer than 100 characters is refused before any picture is made
                        // from it.
                        if (text.length() > 100) {
                            ToastHelper.showShortToast(getString(2131887735));
                            return;
                        }
                        insertPicFromText(start, text);
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }

    //保存笔记状态（滚动位置等）
    private void saveNoteState() {
        if (scrollView == null) {
            return;
        }
        Note note = NoteRepository.getNote(getRealm(), noteId);
        if (note == null) return;
        int lastScrollY = scrollView.getScrollY();
        int lastSelection = editText.getSelectionStart();
        Realm realm = null;
        try {
            realm = getRealm();
            // A transaction left open elsewhere is cancelled first, because Realm rejects a nested
            // beginTransaction.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            // A note already marked deleted is left as is, so its deletion time is not overwritten
            // on a later exit.
            if (!note.isDelete()) {
                note.setDelete(delete);
                if (delete) {
                    //记录删除时间
                    note.setTimeMills(System.currentTimeMillis());
                }
            }
            note.setLastSelection(lastSelection);
            note.setLastScrollY(lastScrollY);
            realm.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
        if (delete) {
            // 删除笔记也要重置最后修改时间
            VipSyncUtils.updateLastEditTime();
        }
    }

    //判断笔记有无改变
    private boolean isNoteChanged(String content, Note note, String picFilePath) {
        // Any pending flag forces a save, and an empty content always counts as changed.
        return hasAudio || dirChanged || !content.equals(note.getContent())
                || (picFilePath == null && !TextUtils.isEmpty(note.getPicFilePath()))
                || (picFilePath != null && !picFilePath.equals(note.getPicFilePath()))
                || content.length() == 0
                || colorCode != savedColorCode
                || autoSaveEnabled
                || alignChanged
                || isStyleChanged
                || isCreateTimePending
                || bgChanged;
    }

    //保存笔记（数据库操作）
    private void saveNote(boolean fromEnterSave) {
        Note note = NoteRepository.getNote(getRealm(), noteId);
        if (note == null) return;
        // 图片路径
        String picFilePath = joinImagePaths();
        // 保存文本内容
        Editable editable = editText.getText();
        if (editable == null) return;
        String content = editable.toString();
        // The content string is captured before the space is inserted, so this save writes the
        // text as it was; the padded text only reaches the database on a later save.
        if (hasInvalidFirstChar()) {
            ToastHelper.showShortToast(getString(2131886917));
            editable.insert(0, " ");
        }
        int lastSelection = editText.getSelectionStart();
        if (!isNoteChanged(content, note, picFilePath)) {
            if (!fromEnterSave) {
                ToastHelper.showShortToast(getString(2131886642));
            }
            return;
        }
        Realm realm = null;
        try {
            realm = getRealm();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            note.setContent(content);
            try {
                // Title, cover and preview are each derived in their own try block so one failure
                // does not abort the save; title and preview fall back to the raw content or
                // title.
                String stripped = NoteRepository.stripSpecialBlocks(content, true);
                note.setTitle(stripped);
            } catch (Exception ex) {
                ex.printStackTrace();
                note.setTitle(content);
            }
            try {
                String coverImg = AttachmentUtils.getCoverImagePath(content, imageBox);
                note.setFirstImgPath(coverImg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                // The preview is built from the title, so it must be set after the title above.
                String previewContent = MarkdownUtils.numberOrderedList(note.getTitle());
                note.setPreviewContent(previewContent);
            } catch (Exception ex) {
                ex.printStackTrace();
                note.setPreviewContent(note.getTitle());
            }
            note.setLastSelection(lastSelection);
            if (dirChanged) {
                // A directory id of 0 is treated as the default directory 123.
                if (dirId == 0) {
                    dirId = 123L;
                }
                note.setDirId(dirId);
                // Notes in the default directory carry no password; otherwise the directory's
                // password is copied, falling back to the one held in preferences when the
                // directory row is not found.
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
            // 更新时间
            String date = DateTimeUtils.getCurrentDate();
            note.setDate(date);
            String time = DateTimeUtils.getCurrentAmPmTime();
            note.setTime(time);
            note.setPicFilePath(picFilePath);
            note.setVoiceFilePath(audioPath);
            note.setVoiceDuration(voiceDuration);
            note.setTimeMills(System.currentTimeMillis());
            note.setCustomColor(customColor);
            note.setBgFilePath(bgFilePath);
            note.setColorCode(colorCode);
            if (isCreateTimePending) {
                // A pending create time of 0 means none was chosen, so the save time is used.
                long createTimeMillis = this.createTimeMills == 0 ? System.currentTimeMillis() : this.createTimeMills;
                note.setCreateTimeMills(createTimeMillis);
            }
            try {
                String firstLetter = PinyinUtils2.getFirstLetter(NoteRepository.stripMarkdownPrefix(content));
                note.setFirstLetter(firstLetter);
            } catch (Exception e) {
                e.printStackTrace();
            }
            realm.commitTransaction();
            // The list widget and note list are refreshed only for notes opened from them, and not
            // on the quiet save triggered by Enter.
            if (fromWidget || fromNoteList) {
                if (!fromEnterSave) {
                    NoteWidgetHelper.updateListWidget(appWidgetId);
                    EventBus.getDefault().post(new UpdateNoteListEvent());
                }
            }
            // These flags are reset only after a successful commit, so a failed save keeps the
            // note marked as changed.
            savedColorCode = colorCode;
            alignChanged = false;
            // hasAudio forces isNoteChanged to true, so it is cleared here to stop every later
            // save from rewriting the note.
            hasAudio = false;
            editText.saveNoteStyles();
            isSaved = true;
            isCreateTimePending = false;
            if (!fromEnterSave) {
                ToastHelper.showShortToast(getString(2131887863));
            }
            VipSyncUtils.updateLastEditTime();
        } catch (Exception e) {
            e.printStackTrace();
            String exStr = e.toString();
            // IllegalArgumentException is detected by its class name in the text and gets its own
            // message; other errors show the exception message.
            if (exStr.contains("IllegalArgumentException")) {
                ToastHelper.showShortToast(getString(2131886918));
            } else {
                ToastHelper.showShortToast(getString(2131887861) + e.getMessage());
            }
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
    }

    //判断笔记第一个字符有无非法字符
    private boolean hasInvalidFirstChar() {
        boolean hasInvalidFirstChar = false;
        CharSequence text = editText.getText();
        if (text != null && text.length() > 0) {
            int firstChar = Character.codePointAt(text, 0);
            // Only the first character is checked; when it falls outside these ranges a leading
            // space is inserted into the editor, but the content string was read before the
            // insert, so the save stores the unpadded text.
            if (firstChar != 0x00 && firstChar != '\t' && firstChar != '\n' && firstChar != '\r'
                    && !(firstChar >= 0x20 && firstChar <= 0xD7FF)
                    && !(firstChar >= 0xE000 && firstChar <= 0xFFFD)
                    && !(firstChar >= 0x10000 && firstChar <= 0x10FFFF)) {
                hasInvalidFirstChar = true;
            }
        }
        return hasInvalidFirstChar;
    }

    private void requestJudgeEditNew() {
        requestManageFilePermission(() -> judgeEditListener(hasCustomBg(), new SpanPicWordDetailImmersiveActivity$ShareTimeCallback(this)));
    }

    //判断是否有自定义背景
    //夜间模式/白天模式
    final boolean hasCustomBg() {
        boolean isNightMode = isNightMode();

        boolean isEnableEditBg = PreferenceUtils.getBoolean2(
                isNightMode ? "sp_key_of_is_enable_edit_bg_night" : "sp_key_of_is_enable_edit_bg", false);
        String picPath = PreferenceUtils.getString2(
                isNightMode ? "sp_key_of_note_edit_pic_path_night" : "sp_key_of_note_edit_pic_path");
        // A background file stored on the note counts as a custom background regardless of the day
        // or night preference.
        boolean hasCustomBg = (isEnableEditBg && !TextUtils.isEmpty(picPath)) || bgFilePath != null;
        return hasCustomBg;
    }

    private void showExportFileDialog() {
        requestManageFilePermission(() -> {
            String content = editText.getText().toString();
            String fileName = EditTextHelper.generateFileName(content, false);
            DialogUtils.showPlainEditDialog(SpanPicWordDetailImmersiveActivity.this, isNightMode(),
                    "\u6587\u4ef6\u540d(\u4e0d\u7528\u5e26.txt)",
                    fileName, true, new SpanPicWordDetailImmersiveActivity$SaveTextFileCallback(this, content), null);
        });
    }

    private boolean isLandscape() {
        Configuration configuration = getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    private void requestJudgeEditBack() {
        requestManageFilePermission(() -> judgeEditListener(hasCustomBg(), new ShareTimeFourListener(this)));
    }

    private boolean isToolbarVisible() {
        return findViewById(R.id.ll_toolbar).getVisibility() == View.VISIBLE;
    }

    private void shareNoteWithImages() {
        requestManageFilePermission(() -> {
            // With the image box shown, its images are shared together with the files embedded in
            // the text; otherwise only the embedded files are used, and sharing is refused when
            // there are none.
            if (findViewById(R.id.fl_image_box).getVisibility() == View.VISIBLE) {
                if (imageBox.getAllImages().size() > 0) {
                    String content = editText.getText().toString();
                    // Ordered list labels are replaced in the shared text rather than in the note
                    // itself.
                    String newContent = EditTextHelper.replaceOrderedListLabels(content, false);
                    List<String> allImages = imageBox.getAllImages();
                    List<String> realFilePaths = editText.getRealFilePaths();
                    List<File> files = new ArrayList<>();
                    for (String s : allImages) {
                        files.add(new File(s));
                    }
                    for (String s : realFilePaths) {
                        files.add(new File(s));
                    }
                    try {
                        ShareUtils.shareMultipleImages(this, newContent, files);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    String content = editText.getText().toString();
                    String newContent = EditTextHelper.replaceOrderedListLabels(content, false);
                    List<File> files = new ArrayList<>();
                    List<String> realFilePaths = editText.getRealFilePaths();
                    for (String realFilePath : realFilePaths) {
                        files.add(new File(realFilePath));
                    }
                    if (files.size() == 0) {
                        ToastHelper.showShortToast(getString(2131888596));
                        return;
                    }
                    try {
                        ShareUtils.shareMultipleImages(this, newContent, files);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                String content = editText.getText().toString();
                String newContent = EditTextHelper.replaceOrderedListLabels(content, false);
                List<File> files = new ArrayList<>();
                List<String> realFilePaths = editText.getRealFilePaths();
                for (String realFilePath : realFilePaths) {
                    files.add(new File(realFilePath));
                }
                if (files.size() == 0) {
                    ToastHelper.showShortToast(getString(2131888596));
                    return;
                }
                try {
                    ShareUtils.shareMultipleImages(this, newContent, files);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void exportNote() {
        requestManageFilePermission(() -> {
            try {
                pickImage();
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(2131888598));
            }
        });
    }

    private void requestJudgeEditLeave() {
        requestManageFilePermission(() -> judgeEditListener(hasCustomBg(), new ShareTimeZeroListener(this)));
    }

    private void removeNoteFromList() {
        // When the widget for this id already exists only a message is shown; otherwise the
        // launcher is asked to pin a new list widget for this note.
        if (appWidgetId != -1 && NoteWidgetHelper.hasListWidget(appWidgetId)) {
            ToastHelper.showShortToast(getString(2131886931));
        } else {
            NoteWidgetHelper.requestPinListWidget(noteId);
        }
    }

    private void checkEditBeforeExit() {
        requestManageFilePermission(() -> judgeEditListener(hasCustomBg(),
            new ShareTimeOneListener(SpanPicWordDetailImmersiveActivity.this)));
    }

    /**
     * Writes the editor state into the note inside one Realm transaction. On any failure the
     * transaction is rolled back and the editable text is copied to the clipboard, so nothing
     * typed is lost. The Realm is always closed in the finally block.
     */
    private void saveNote(Note note, Editable editable, String content, String picFilePath) {
        int lastSelection = editText.getSelectionStart();

        Realm realm = null;
        try {
            realm = getRealm();
            // A transaction left open would make beginTransaction throw, so any pending one is
            // cancelled first and its uncommitted changes are dropped.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            // The content gets a leading space when hasInvalidFirstChar() holds, before the title,
            // preview and first letter are worked out from it, so all of them see the padded text.
            if (hasInvalidFirstChar()) {
                content = " " + content;
            }
            note.setContent(content);
            note.setLastSelection(lastSelection);
            // Title, first image, preview and first letter are each set in their own try block, so
            // a failure in one still lets the rest of the save commit.
            try {
                note.setTitle(NoteRepository.stripSpecialBlocks(content, true));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                note.setFirstImgPath(AttachmentUtils.getCoverImagePath(content, imageBox));
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                note.setPreviewContent(MarkdownUtils.numberOrderedList(note.getTitle()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A note already marked deleted stays deleted; the delete flag can only move from
            // false to true here.
            if (!note.isDelete()) {
                note.setDelete(delete);
            }
            String currentDate = DateTimeUtils.getCurrentDate();
            note.setDate(currentDate);
            String currentTime = DateTimeUtils.getCurrentAmPmTime();
            note.setTime(currentTime);

            note.setPicFilePath(picFilePath);
            // The folder and password change only when the folder was changed. A folder id of 0 is
            // treated as 123, and folder 123 takes no password.
            if (dirChanged) {
                if (dirId == 0) {
                    dirId = 123L;
                }
                note.setDirId(dirId);
                if (dirId == 123L) {
                    note.setPassword(null);
                } else {
                    // The folder's password is copied onto the note. When the folder row is
                    // missing, the password stored in preferences is used.
                    NoteDir noteDir = NoteRepository.findDirById(getRealm(), dirId);
                    if (noteDir != null) {
                        note.setPassword(noteDir.getPassword());
                    } else {
                        note.setPassword(PreferenceUtils.getString2("sp_key_of_selected_dir_pwd"));
                    }
                }
            }
            note.setVoiceFilePath(audioPath);
            note.setVoiceDuration(voiceDuration);
            long now1 = System.currentTimeMillis();
            note.setTimeMills(now1);
            note.setCustomColor(customColor);
            note.setBgFilePath(bgFilePath);
            note.setColorCode(colorCode);
            note.setAppWidgetId(appWidgetId);
            if (scrollView != null) {
                note.setLastScrollY(scrollView.getScrollY());
            }
            // The creation time is written only while still pending. A createTimeMills of 0 means
            // none was recorded, so the current time is used.
            if (isCreateTimePending) {
                note.setCreateTimeMills(
                    createTimeMills == 0 ? System.currentTimeMillis() : createTimeMills);
            }
            try {
                note.setFirstLetter(
                    PinyinUtils2.getFirstLetter(NoteRepository.stripMarkdownPrefix(content)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            realm.commitTransaction();
            // Widgets and the note list are refreshed only when the note is bound to a widget (an
            // id of -1 means none) or a refresh was forced.
            if (note.getAppWidgetId() >= 0 || forceListRefresh) {
                NoteWidgetHelper.updateListWidget(note.getAppWidgetId());
                EventBus.getDefault().post(new UpdateNoteListEvent());
            }
            // The save baseline is updated only after the commit, so a failed save leaves isSaved
            // false and the old colour as the saved one.
            savedColorCode = colorCode;
            editText.saveNoteStyles();
            isSaved = true;
            isCreateTimePending = false;

            boolean is = PreferenceUtils.getBoolean2("sp_key_of_is_save_ok_hint", false);
            if (is) {
                ToastHelper.showShortToast(getString(2131887863));
            }
            VipSyncUtils.updateLastEditTime();
            Intent data = new Intent();
            // The caller is told whether the background changed, through the result extra
            // "changeBg".
            data.putExtra("changeBg", changeBg);
            setResult(RESULT_OK, data);
        } catch (Exception e) {
            e.printStackTrace();
            isSaved = false;
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            try {
                // On a very large text the clipboard copy can fail too; that case gets its own
                // toast.
                ClipboardUtils.copyToClipboard("便签内容临时备份", editable);
                ToastHelper.showShortToast("保存失败，为了防止您的内容丢失，已将内容复制到剪切板");
            } catch (Exception exception) {
                ToastHelper.showShortToast("保存失败，尝试复制内容，但复制内容过多，已超过系统承受能力～");
            }
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
    }

    private void showRenameDialog() {
        DialogUtils.showEditDialog(
            this,
            isNightMode(),
            getString(2131886120),
            getString(2131886774),
            getShortTitle(),
            true,
            new DialogUtils.TextInputListener() {
                @Override
                public void onConfirm(String content) {
                    if (content.equals(getString(R.string.app_name))) {
                        ToastHelper.showShortToast("快捷方式名称不要与App名称一致，容易导致误卸载");
                        return;
                    }
                    try {
                        ShortcutUtils.addNoteShortcut(
                            SpanPicWordDetailImmersiveActivity.this, noteId, content);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {
                }
            },
            null
        );
    }

    /**
     * Does a lighter save of the picture-related fields. It returns at once when picFilePath is
     * null or equal to the path already on the note. The Realm is cancelled and closed the
     * same way as in saveNote.
     */
    private void updatePicPath(Note note, String picFilePath) {
        if (picFilePath == null || picFilePath.equals(note.getPicFilePath())) {
            return;
        }
        Realm realm = null;
        try {
            realm = getRealm();
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            realm.beginTransaction();
            try {
                // The first image path is worked out from empty content, so it comes from the
                // image box alone.
                note.setFirstImgPath(AttachmentUtils.getCoverImagePath("", imageBox));
            } catch (Exception e) {
                e.printStackTrace();
            }
            note.setPicFilePath(picFilePath);
            String currentDate = DateTimeUtils.getCurrentDate();
            note.setDate(currentDate);
            String currentTime = DateTimeUtils.getCurrentAmPmTime();
            note.setTime(currentTime);
            long now = System.currentTimeMillis();
            note.setTimeMills(now);
            if (scrollView != null) {
                note.setLastScrollY(scrollView.getScrollY());
            }
            if (isCreateTimePending) {
                note.setCreateTimeMills(
                    createTimeMills == 0 ? System.currentTimeMillis() : createTimeMills);
            }
            realm.commitTransaction();
            // Like saveNote, a successful commit clears the pending creation time, so it is
            // written only once.
            isSaved = true;
            isCreateTimePending = false;

            boolean is = PreferenceUtils.getBoolean2("sp_key_of_is_save_ok_hint", false);
            if (is) {
                ToastHelper.showShortToast(getString(2131887863));
            }
            VipSyncUtils.updateLastEditTime();
        } catch (Exception e) {
            e.printStackTrace();
            isSaved = false;
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
    }

    private void showChooseDialog() {
        requestManageFilePermission(() -> showListDialog(
            getString(2131886514),
            me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903101),
            new ShareChoiceDialogListener(SpanPicWordDetailImmersiveActivity.this)));
    }

    /**
     * Opens an image picker once file permission is granted. Style 0 in preferences uses the
     * system picker; any other value uses the Album gallery, themed for day or night.
     */
    public void pickPictures(boolean showCount) {
        requestManageFilePermission(() -> {
            int style = PreferenceUtils.getIntOrDefault("sp_key_of_note_choose_pic_style", 0);
            if (style == 0) {
                if (imagePicker == null) {
                    imagePicker = new FilePickerHelper(SpanPicWordDetailImmersiveActivity.this);
                }
                imagePicker.pickFile("image/*",
                    getString(2131886511),
                    showCount,
                    true
                );
            } else {
                Widget widget;
                if(isNightMode()){
                    widget = Widget.newDarkBuilder(SpanPicWordDetailImmersiveActivity.this)
                        .title(getString(2131886511))
                        .statusBarColor(ResourceUtils.getResourceInt(2131099834))
                        .toolBarColor(ResourceUtils.getResourceInt(R.color.colorPrimary))
                        .navigationBarColor(ResourceUtils.getResourceInt(R.color.colorPrimary))
                        .mediaItemCheckSelector(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7),
                            ResourceUtils.getResourceInt(R.color.colorAccent))
                        .bucketItemCheckSelector(Color.RED, Color.YELLOW)
                        .buttonStyle(Widget.ButtonStyle.newLightBuilder(SpanPicWordDetailImmersiveActivity.this)
                            .setButtonSelector(Color.WHITE, Color.WHITE).build())
                        .build();
                }else{
                    widget = Widget.newDarkBuilder(SpanPicWordDetailImmersiveActivity.this)
                        .title(getString(2131886511))
                        .statusBarColor(ResourceUtils.getResourceInt(2131099744))
                        .toolBarColor(ResourceUtils.getResourceInt(R.color.colorAccent))
                        .navigationBarColor(ResourceUtils.getResourceInt(R.color.colorAccent))
                        .mediaItemCheckSelector(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7),
                            ResourceUtils.getResourceInt(R.color.colorAccent))
                        .bucketItemCheckSelector(Color.RED, Color.YELLOW)
                        .buttonStyle(Widget.ButtonStyle.newLightBuilder(SpanPicWordDetailImmersiveActivity.this)
                            .setButtonSelector(Color.WHITE, Color.WHITE).build())
                        .build();
                }


                // With showCount the gallery allows up to 100 picks. Without it, picks go through
                // a compressing callback and the other filter.
                if (showCount) {
                    Album.image(SpanPicWordDetailImmersiveActivity.this)
                        .multipleChoice()
                        .widget(widget)
                        .filterMimeType(new ImageTypeFilter(SpanPicWordDetailImmersiveActivity.this))
                        .afterFilterVisibility(false)
                        .columnCount(3)
                        .selectCount(100)
                        .camera(false)
                        .onResult(new AlbumPicturesResultListener(SpanPicWordDetailImmersiveActivity.this))
                        .start();
                } else {
                    Album.image(SpanPicWordDetailImmersiveActivity.this)
                        .singleChoice()
                        .widget(widget)
                        .filterMimeType(new ImageTypeFilterCheck(SpanPicWordDetailImmersiveActivity.this))
                        .afterFilterVisibility(false)
                        .columnCount(3)
                        .camera(false)
                        .onResult(new AlbumPicturesCompressCallback(SpanPicWordDetailImmersiveActivity.this))
                        .start();
                }
            }
        });
    }

    /**
     * Same as pickPictures but without a permission request and with no count display. Through the
     * gallery, the number of picks is capped by the free slots in the image box.
     */
    public void pickPicturesSimple() {
        int style = PreferenceUtils.getIntOrDefault("sp_key_of_note_choose_pic_style", 0);
        if (style == 0) {
            if (imagePicker == null) {
                imagePicker = new FilePickerHelper(SpanPicWordDetailImmersiveActivity.this);
            }
            imagePicker.pickFile("image/*",
                getString(2131886511),
                false,
                true);
        } else {
            Widget widget;
            if(isNightMode()){
                widget = Widget.newDarkBuilder(SpanPicWordDetailImmersiveActivity.this)
                    .title(getString(2131886511))
                    .statusBarColor(ResourceUtils.getResourceInt(2131099834))
                    .toolBarColor(ResourceUtils.getResourceInt(R.color.colorPrimary))
                    .navigationBarColor(ResourceUtils.getResourceInt(R.color.colorPrimary))
                    .mediaItemCheckSelector(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7),
                        ResourceUtils.getResourceInt(R.color.colorAccent))
                    .bucketItemCheckSelector(Color.RED, Color.YELLOW)
                    .buttonStyle(Widget.ButtonStyle.newLightBuilder(SpanPicWordDetailImmersiveActivity.this)
                        .setButtonSelector(Color.WHITE, Color.WHITE).build())
                    .build();
            }else{
                widget = Widget.newDarkBuilder(SpanPicWordDetailImmersiveActivity.this)
                    .title(getString(2131886511))
                    .statusBarColor(ResourceUtils.getResourceInt(2131099744))
                    .toolBarColor(ResourceUtils.getResourceInt(R.color.colorAccent))
                    .navigationBarColor(ResourceUtils.getResourceInt(R.color.colorAccent))
                    .mediaItemCheckSelector(ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_gray_7),
                        ResourceUtils.getResourceInt(R.color.colorAccent))
                    .bucketItemCheckSelector(Color.RED, Color.YELLOW)
                    .buttonStyle(Widget.ButtonStyle.newLightBuilder(SpanPicWordDetailImmersiveActivity.this)
                        .setButtonSelector(Color.WHITE, Color.WHITE).build())
                    .build();
            }

            Album.image(SpanPicWordDetailImmersiveActivity.this)
                .multipleChoice()
                .widget(widget)
                .filterMimeType(new com.yanzhenjie.album.Filter() {
                    @Override
                    public boolean filter(Object item) {
                        //noinspection UnnecessaryLocalVariable
                        String mimeType = (String) item;
                        // The filter returns true for items to hide, so a null MIME type, video,
                        // GIF and WebP are left out and only other images can be picked.
                        if (mimeType == null) {
                            return true;
                        }
                        return mimeType.startsWith("video/")
                            || "image/gif".equals(mimeType)
                            || "image/webp".equals(mimeType);
                    }
                })
                .afterFilterVisibility(false)
                .columnCount(3)
                .selectCount(5 - imageBox.getCount())
                .camera(false)
                .onResult(new com.yanzhenjie.album.Action() {
                    @Override
                    public void onAction(Object result) {
                        //noinspection UnnecessaryLocalVariable
                        ArrayList<AlbumFile> path = (ArrayList<AlbumFile>) result;
                        onPicturesSelected(path);
                    }

                    public void onPicturesSelected(ArrayList<AlbumFile> imagePaths) {
                        // A cancelled or empty pick imports nothing.
                        if (CollectionUtils.isEmpty(imagePaths)) return;
                        importPictures(imagePaths, 0);
                    }
                })
                .start();
        }
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Ctrl+Q exits the editor and Ctrl+F toggles search; with Shift held, both fall through to
        // the default handling.
        if (event.isCtrlPressed()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_Q: {
                    if (!event.isShiftPressed()) {
                        {
                            // Recording is stopped and an empty note auto-deleted before
                            // finishing, so no state is left behind; the exit itself runs without
                            // an animation.
                            stopRecording();
                            copyClipboardOnExit();
                            autoDeleteEmptyNote();
                            Intent data = new Intent();
                            setResult(RESULT_OK, data);
                            finish();
                            overridePendingTransition(R.anim.do_nothing, R.anim.do_nothing);
                        }
                        return true;
                    }
                }
                break;
                case KeyEvent.KEYCODE_F: {
                    if (!event.isShiftPressed()) {
                        // The visibility of the edit mask tells whether search is open, so the
                        // same key both opens and closes it.
                        if (findViewById(R.id.view_edit_mask).getVisibility() != View.VISIBLE) {
                            searchText(true);
                        } else {
                            resetSearchAndShowToolbar();
                        }
                        return true;
                    }
                }
                break;
            }
        }
        return super.dispatchKeyShortcutEvent(event);
    }

    /**
     * Runs before the layout is set. When the requested note matches the editing note id, the
     * activity clears that id, shows a toast and finishes, returning 0 in place of a layout.
     */
    @Override
    public int getLayoutId() {
        long noteId = getIntent().getLongExtra("noteId", -1);
        if (MyApplication.getEditingNoteId() == noteId) {
            MyApplication.setEditingNoteId(0);
            ToastHelper.showShortToast(getString(2131887808));
            finish();
            return 0;
        }

        // The screen is kept on by default, unless turned off in preferences.
        boolean enable = PreferenceUtils.getBoolean2("sp_key_of_is_enable_screen_light",
            true);
        if (enable) {
            try {
                // 设置屏幕常亮
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Swipe-to-close is turned off here, before the layout is set, when the preference asks
        // for it.
        boolean is = PreferenceUtils.getBoolean2("sp_key_of_is_disable_slide_close_edit", false);
        if (is) {
            SwipeBackSupport.getPage(this).setEnabled(false);
        }
        transBar(this);
        return R.layout.activity_span_pic_word_detail_immersive;
    }

    @Override
    public void initEvent() {

        ImageView iv_append_edit_return_last = findViewById(R.id.iv_append_edit_return_last);
        ImageView iv_append_edit_return_next = findViewById(R.id.iv_append_edit_return_next);

        // A long press on either floating return button opens settings searched for that button.
        iv_append_edit_return_last.setOnLongClickListener(v -> {
            searchSettings("悬浮按钮");
            return true;
        });
        iv_append_edit_return_next.setOnLongClickListener(v -> {
            searchSettings("悬浮按钮");
            return true;
        });

        iv_append_edit_return_last.setOnClickListener(v -> returnToLast());
        iv_append_edit_return_next.setOnClickListener(v -> returnToNext());
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        // An OCR setup failure is only logged, so the rest of the screen still initialises.
        try {
            initOcr();
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialogHelper = new PermissionHelper(this);
        dialogHelper.setCallback(new PermissionHelper.Callback() {
            @Override
            public void onGranted() {
                // The callback can fire after a partial grant, so speech starts only once every
                // requested permission is held.
                if (dialogHelper.hasAllPermissions()) {
                    if (editText != null) {
                        int start = editText.getSelectionStart();
                        int end = editText.getSelectionEnd();
                        Editable editable = editText.getText();
                        if (editable != null) {
                            String content = editable.toString();
                            // A collapsed cursor at the very start or end reads the whole note. A
                            // cursor in the middle reads from the cursor to the end.
                            if (start == end) {
                                if (start == content.length() || start == 0) {
                                    try {
                                        editText.speak(EditTextHelper.toDisplayText(content));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        editText.speak(EditTextHelper.toDisplayText(content.substring(start)));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (start < end) {
                                try {
                                    editText.speak(EditTextHelper.toDisplayText(content.substring(start, end)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // The selection can run backwards, with start past end, so the
                                // bounds are swapped for substring.
                                try {
                                    editText.speak(EditTextHelper.toDisplayText(content.substring(end, start)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        });

        bindNumberKeys();

        initRecyclerViews();

        audioSeekBar = findViewById(R.id.seekBar);
        setSeekBarIconColor(audioSeekBar);
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (mediaPlayer != null && mediaPlayer.isPlaying() && fromUser) {
                    // The seek bar's progress is in whole seconds and the player works in
                    // milliseconds, so progress 12 seeks to 12000 ms. Seeking happens only while
                    // playing and only for user drags, and any position at or past the duration is
                    // ignored.
                    int positionMs = progress * 1000;
                    if (positionMs < mediaPlayer.getDuration()) {
                        mediaPlayer.seekTo(positionMs);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        currentTimeText2 = findViewById(R.id.currentTime2);
        currentTimeText = findViewById(R.id.currentTime);
        int colorToolLabel = FontThemeUtils.getCustomToolTextColor();
        currentTimeText2.setTextColor(colorToolLabel);
        currentTimeText.setTextColor(colorToolLabel);

        backIcon = findViewById(2131296746);
        View.OnClickListener pickAudioListener = v -> requestStoragePermission();
        backIcon.setOnClickListener(pickAudioListener);
        findViewById(R.id.btnLoad).setOnClickListener(pickAudioListener);
        playIcon = findViewById(R.id.playIcon);
        audioPlayButton = findViewById(R.id.iv_play);
        audioPlayButton.setOnClickListener(view -> {
            // Nothing happens until a recorder exists.
            if (recorder == null) {
                return;
            }

            // The same button stops an active recording, or otherwise stops voice playback.
            if (recorder.isRecording()) {
                stopRecording2();
            } else {
                stopVoicePlayback();
            }
        });


        View.OnClickListener recordAudioListener = new RecordAudioClickListener(this);
        playIcon.setOnClickListener(recordAudioListener);
        findViewById(R.id.btnRecordAudio).setOnClickListener(recordAudioListener);

        playButton = findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A playback failure resets the button to the play icon, so it does not stay
                // showing a pause state.
                try {
                    toggleAudioPlayback();
                } catch (Exception e) {
                    ToastHelper.showShortToast("录音文件播放异常：" + e.getMessage());
                    playButton.setImageResource(R.drawable.ic_edit_play);
                }
            }
        });

        ImageView deleteButton = findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    deleteAudioRecord();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped before sharing the recording file. A failure to stop does
                // not prevent the share.
                if (audioPath != null) {
                    try {
                        stopPlayback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        ShareUtils.shareFile(SpanPicWordDetailImmersiveActivity.this, getString(R.string.share_to), new File(audioPath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The jump to the top is posted so it runs after the current touch handling
                // finishes.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_UP);
                    }
                });
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                KeyboardUtils2.hideSoftInput(SpanPicWordDetailImmersiveActivity.this);
                return super.onSingleTapConfirmed(e);
            }
        });

        // This returns true, so the top tip area consumes every touch and only the gesture
        // detector sees it.
        findViewById(R.id.ll_tip_top).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });

        ImageView backBtn = findViewById(R.id.iv_back);
        backBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With auto save on, discarding is refused, since the edits are kept anyway.
                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_save", true)) {
                    ToastHelper.showShortToast(getString(R.string.enabled_auto_save_can_not_discard));
                    return true;
                }
                DialogUtils.showSimpleMessageDialog(SpanPicWordDetailImmersiveActivity.this, isNightMode(), getString(R.string.discard_saved_quit), "是否放弃本次编辑不保存?", true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String content) {
                        DialogUtils.dismissMessageDialog();

                        // The note is flagged as saved before finish(), so the exit path sees no
                        // pending changes to keep.
                        isSaved = true;
                        finish();
                        overridePendingTransition(R.anim.scale_keep, R.anim.scale_keep);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                return true;
            }
        });
        ImageView bgPicBtn = findViewById(2131296784);
        imageBox = findViewById(R.id.image_box);
        int colorIv = DrawableUtils.getThemeIconColor();
        imageBox.setIconColor(colorIv);
        ColorStateList colorStateList = ColorStateList.valueOf(colorIv);
        audioSeekBar.setProgressTintList(colorStateList);
        audioSeekBar.setThumbTintList(colorStateList);

        ImageView keySetting = findViewById(R.id.iv_key_setting);
        keySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View bgPicIV = findViewById(R.id.iv_bg_pic);
                // The background picture's measured size is stored before the settings page opens,
                // so that page can use the on-screen dimensions.
                int width = bgPicIV.getMeasuredWidth();
                int height = bgPicIV.getMeasuredHeight();
                PreferenceUtils.putInt2("sp_key_of_edit_bg_pic_width", width);
                PreferenceUtils.putInt2("sp_key_of_edit_bg_pic_height", height);

                Intent intent = new Intent(SpanPicWordDetailImmersiveActivity.this, SettingEditActivity.class);
                startActivity(intent);
            }
        });
        keySetting.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(SpanPicWordDetailImmersiveActivity.this, SettingActivity.class));
                return true;
            }
        });

        ImageView toolSettings = findViewById(R.id.iv_tool_setting);
        toolSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpanPicWordDetailImmersiveActivity.this, SettingFunctionToolActivity.class);
                startActivity(intent);
            }
        });
        toolSettings.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(SpanPicWordDetailImmersiveActivity.this, FunctionOrderActivity.class));
                return true;
            }
        });
        ImageView toolSettingsLeft = findViewById(2131296774);
        toolSettingsLeft.setOnClickListener(v -> toolSettings.performClick());
        toolSettingsLeft.setOnLongClickListener(v -> toolSettings.performLongClick());
        ImageView moreBtn = findViewById(R.id.iv_more);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpanPicWordDetailImmersiveActivity.this, SettingFunctionToolActivity.class);
                startActivity(intent);
            }
        });
        moreBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                startActivity(new Intent(SpanPicWordDetailImmersiveActivity.this, FunctionOrderActivity.class));
                return true;
            }
        });
        bgPicBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                searchSettings(getString(R.string.key_file));
                return true;
            }
        });
        bgPicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetEditorState();
                int labelsRes = R.array.edit_page_tool_menu_labels;
                if (fromTrash) {
                    labelsRes = R.array.edit_page_tool_menu_labels_from_trash;
                }
                String[] labels = getResources().getStringArray(labelsRes);
                showListDialog(getString(R.string.file_name_tool), false, true, labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each case index must match the position of its label in the chosen
                        // string array. The trash array is read through the same indices.
                        switch (which) {
                            case 0: {
                                Editable editable = editText.getText();
                                if (editable != null) {
                                    String content = editable.toString();
                                    try {
                                        ShareUtils.shareText(SpanPicWordDetailImmersiveActivity.this, EditTextHelper.replaceOrderedListLabels(content, false));
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            }
                            case 1: {
                                Editable editable = editText.getText();
                                if (editable != null) {
                                    String content = editable.toString();
                                    try {
                                        ShareUtils.shareAsTextFile(SpanPicWordDetailImmersiveActivity.this, EditTextHelper.replaceOrderedListLabels(content, false));
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            }
                            case 2: {
                                Editable editable = editText.getText();
                                if (editable != null) {
                                    String content = editable.toString();
                                    showListDialog(getString(R.string.share_image), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.share_image_labels), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0: {
                                                    try {
                                                        ShareUtils.shareTextToWeChat(SpanPicWordDetailImmersiveActivity.this, EditTextHelper.replaceOrderedListLabels(content, false));
                                                    } catch (Exception e) {
                                                    }
                                                    break;
                                                }
                                                case 1: {
                                                    ShareUtils.shareTextToMoments(SpanPicWordDetailImmersiveActivity.this, EditTextHelper.replaceOrderedListLabels(content, false));
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                }
                                break;
                            }
                            case 3: {
                                Editable editable = editText.getText();
                                if (editable != null) {
                                    String content = editable.toString();
                                    try {
                                        ShareUtils.shareAsImage(SpanPicWordDetailImmersiveActivity.this, EditTextHelper.replaceOrderedListLabels(content, false));
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            }
                            // editMode records which action started the leave or save check. The
                            // checks that follow read it to decide what to do next.
                            case 4: {
                                try {
                                    editMode = 1;
                                    requestJudgeEditLeave();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(R.string.operation_exception));
                                }
                                break;
                            }
                            case 5: {
                                try {
                                    editMode = 3;
                                    checkEditBeforeExit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(R.string.operation_exception));
                                }
                                break;
                            }
                            case 6: {
                                try {
                                    editMode = 2;
                                    showChooseDialog();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(R.string.operation_exception));
                                }
                                break;
                            }
                            case 7: {
                                try {
                                    editMode = 4;
                                    requestJudgeEditBack();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(R.string.operation_exception));
                                }
                                break;
                            }
                            case 8: {
                                editMode = 7;
                                shareNoteWithImages();
                                break;
                            }
                            case 9: {
                                try {
                                    editMode = 6;
                                    requestJudgeEditNew();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                            case 10: {
                                editMode = 11;
                                showExportFileDialog();
                                break;
                            }
                            case 11: {
                                editMode = 17;
                                // Cases 11 and 14 both insert a picture span. They differ only in
                                // the flag passed and the editMode they set.
                                insertPictureSpan(false);
                                break;
                            }
                            case 12: {
                                showRenameDialog();
                                break;
                            }
                            case 13: {
                                removeNoteFromList();
                                break;
                            }
                            case 14: {
                                editMode = 16;
                                insertPictureSpan(true);
                                break;
                            }
                            case 15: {
                                showRecycleConfirmDialog();
                                break;
                            }
                        }
                    }
                });


            }
        });
        imageBox.setListener(new ImageBoxListener(this));
        initToolRecyclers();
        searchContent = getIntent().getStringExtra("searchContent");

        titleView = findViewById(R.id.tv_time);
        titleView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                searchSettings(getString(R.string.time));
                return true;
            }
        });
        titleView.setOnClickListener(v -> showTimePicker());

        charCountView = findViewById(R.id.tv_char_count);
        charCountView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gestureDetector != null) {
                    gestureDetector.onTouchEvent(event);
                }
                // This returns false so the char count view still receives its long click after
                // the detector has seen the event.
                return false;
            }
        });
        charCountView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                searchSettings(getString(R.string.word_count));
                return true;
            }
        });
        editText = findViewById(R.id.et_content);

        scrollView = findViewById(R.id.sv_layout);
        scrollView.setEditTextPlus(editText);

        final ImageView bgPicImage = findViewById(R.id.iv_bg_pic);
        bgPicImage.post(new Runnable() {
            @Override
            public void run() {
                int picWidth = bgPicImage.getMeasuredWidth();
                int picHeight = bgPicImage.getMeasuredHeight();
                if (picWidth > 0) {
                    // Height over width of the background picture, for example 1920 / 1080 ≈ 1.78.
                    // This runs in post() so the view has been measured, and a zero width before
                    // layout is skipped to avoid dividing by zero.
                    double ratio = picHeight * 1D / picWidth;
                    editText.setBgPicRatio(ratio);
                }
            }
        });

        // setTextClassifier exists from API 26. Passing null turns off the smart text selection
        // suggestions on the editor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            editText.setTextClassifier(null);
        }

        LinearLayout llBottomToolBar = findViewById(R.id.ll_bottom_tool);
        scrollView.setBottomBar(llBottomToolBar);
        VerticalSliderBar sliderBar = findViewById(R.id.scroll_slider);
        sliderBar.bindScrollView(scrollView);

        bottomView = findViewById(R.id.search_bottom);
        ColorImageView closeBtn = findViewById(R.id.ll_close);
        ColorImageView nextBtn = findViewById(R.id.ll_next);
        ColorImageView previousBtn = findViewById(R.id.ll_previous);
        closeBtn.setOnClickListener(v -> resetSearchAndShowToolbar());
        nextBtn.setOnClickListener(v -> findNext());
        previousBtn.setOnClickListener(v -> findPrevious());
        searchEditText = findViewById(R.id.et_search);
        // The search field is prefilled before its watcher is attached, so setting this text does
        // not start a search.
        if (!TextUtils.isEmpty(searchContent)) {
            searchEditText.setText(searchContent);
            // The cursor goes to the end of the prefilled query so typing continues from there.
            searchEditText.setSelection(searchContent.length());
        }
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchText(false);
            }
        });

        // Padding is stored in dp, with 16 as the default. With the default, every side gets 16dp.
        int length = UiUtils.dpToPxInt(PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16));
        // The extra 40dp bottom padding keeps the last lines clear of the floating button. It is
        // applied only when read mode and its floating button are both on.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_read_mode_show_float_button", true) && PreferenceUtils.getBoolean2("sp_key_of_is_read_mode", false)) {
            editText.setPadding(length, length, length, UiUtils.dpToPxInt(40) + length);
        } else {
            editText.setPadding(length, length, length, length);
        }

        editText.setMovementMethod(ClickableMovementMethod.getInstance());
        // If the custom font fails to load, the editor, title and char count all fall back to the
        // system default together.
        try {
            editText.setTypeface(MyApplication.getFont());
            if (titleView != null) {
                titleView.setTypeface(MyApplication.getFont());
            }
            if (charCountView != null) {
                charCountView.setTypeface(MyApplication.getFont());
            }
        } catch (Exception e) {
            ToastHelper.showShortToast(getString(R.string.select_font_load_error_use_sys_font));
            editText.setTypeface(Typeface.DEFAULT);
            if (titleView != null) {
                titleView.setTypeface(Typeface.DEFAULT);
            }
            if (charCountView != null) {
                charCountView.setTypeface(Typeface.DEFAULT);
            }
        }

        // When restoring, only the note id and font size come from the bundle. fromTrash, fromDir
        // and fromWidget keep their false defaults, and isLoaded is reset so the note is loaded
        // again.
        if (savedInstanceState != null) {
            isLoaded = false;
            noteId = savedInstanceState.getLong("note_id");
            fontSize = savedInstanceState.getInt("font_size");
        } else {
            fromTrash = getIntent().getBooleanExtra("fromTrash", false);
            // -1 is used when the intent carries no id. If no note is found for the id, loadNote
            // is skipped and the editor stays empty.
            noteId = getIntent().getLongExtra("noteId", -1);
            fromDir = getIntent().getBooleanExtra("fromDir", false);
            fromWidget = getIntent().getBooleanExtra("fromWidget", false);
            fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18);
        }

        DialogUtils2.onEvent(this, "noteId=" + noteId);
        // A failure while loading is shown as a toast rather than ending the activity, so the
        // screen still opens.
        Note note = NoteRepository.getNote(getRealm(), noteId);
        if (note != null) {
            try {
                loadNote(note, savedInstanceState);
            } catch (Exception e) {
                ToastHelper.showShortToast("数据异常:" + e.getMessage());
            }
        }

        // This watcher is added after loadNote, so the text set during loading does not clear
        // isSaved or update the editing text.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                try {
                    editText.onTextChangedRecord(s, start, count, after);
                } catch (Exception e) {
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit marks the note unsaved and mirrors the full text into the application.
                // The count is then refreshed from that same string.
                isSaved = false;
                String content = s.toString();
                MyApplication.setEditingText(content);
                updateCharCount(content);
                try {
                    editText.onEditableChanged(s);
                } catch (Exception e) {
                }
            }
        });

        ImageView readModeBtn = findViewById(R.id.iv_read_mode);
        readModeBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                searchSettings("阅读");
                return true;
            }
        });
        readModeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts on the current isReadMode flag. The toast announces the mode
                // being entered.
                if (isReadMode) {
                    editText.refreshText();
                    switchToReadMode();
                    ToastHelper.showShortToast(getString(R.string.tip_read_mode));
                } else {
                    openFunctionPanel();
                    ToastHelper.showShortToast(getString(R.string.tip_edit_mode));
                }
            }
        });

        // The exit steps run in order: stop recording first, then copy to the clipboard, then
        // delete the note if it is empty, and finally return the result.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
                copyClipboardOnExit();
                autoDeleteEmptyNote();
                finishWithResult();
            }
        });

        attachedSource = new DisposableHolder.Builder(this)
                .backgroundColor(2131296355, 2130970806)
                .create();

        // A failure while switching day or night colours is only logged, so the editor still
        // opens.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The starting mode comes from the stored read mode preference, not from the intent.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_read_mode", false)) {
            switchToReadMode();
        } else {
            enterEditMode(false);
        }

        // The guide is posted until after layout. If showing it fails, the first-visit flag is
        // cleared so the guide is not tried again.
        drawerList.post(new Runnable() {
            @Override
            public void run() {
                try {
                    showEditGuide();
                } catch (Exception e) {
                    e.printStackTrace();
                    PreferenceUtils.putBoolean2("sp_key_of_is_fist_edit_note_page", false);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (dialogHelper != null) {
            dialogHelper.onActivityResult(requestCode, resultCode, data);
        }
        if (imagePicker != null) {
            // editMode picks where a picked image goes: 0 adds the first file to the image box, 5
            // inserts every picked file into the text, 14 crops the first file as the editor
            // background, 15 crops the first file before inserting it, and 20 copies the first
            // file in as the note's audio.
            if (editMode == 0) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = imagePicker.getFiles();
                    if (files.length > 0) {
                        File file = files[0];
                        if (file.exists()) {
                            String imageName = FileUtils.getFileExtension(file);
                            // Compression is asynchronous, so the crop or insert happens in the
                            // callback; the callback hides the loading indicator before anything
                            // else so it is hidden on every outcome.
                            BitmapUtils.compressPicture(file, new FileWithBitmapCallback() {

                                @Override
                                public void callback(boolean success, Bitmap bitmap, String savePath, Throwable error) {
                                    closeDialog();
                                    if (success) {
                                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                            // cropIndex must be set before the cropper starts,
                                            // because the crop result handlers below read it to
                                            // decide where the cropped file goes; 0 sends it back
                                            // to the box or text according to editMode.
                                            cropIndex = 0;
                                            ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, savePath, true, false);
                                        } else {
                                            isSaved = false;
                                            // The image box only receives the path, so the bitmap
                                            // is recycled right after to free its memory; the box
                                            // must not depend on this bitmap afterwards.
                                            imageBox.addImage(savePath);
                                            if (bitmap != null && !bitmap.isRecycled()) {
                                                bitmap.recycle();
                                            }
                                        }
                                    } else {
                                        // A failed compression can still hand back a bitmap; in
                                        // that case it is written to the cache under the original
                                        // file name and used instead, and only a null bitmap or a
                                        // failed cache write shows an error.
                                        if (bitmap == null) {
                                            ToastHelper.showShortToast(getString(2131887019));
                                        } else {
                                            String filePath = ShareImageUtils.saveCacheImage(SpanPicWordDetailImmersiveActivity.this, bitmap, imageName);
                                            if (filePath != null) {
                                                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                    cropIndex = 0;
                                                    ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, filePath, true, false);
                                                } else {
                                                    isSaved = false;
                                                    imageBox.addImage(filePath);
                                                    if (!bitmap.isRecycled()) {
                                                        bitmap.recycle();
                                                    }
                                                }
                                            } else {
                                                ToastHelper.showShortToast(getString(2131887019));
                                            }
                                        }
                                    }
                                }
                            });
                        } else {
                            ToastHelper.showShortToast(getString(2131887153));
                        }
                    } else {
                        ToastHelper.showShortToast(getString(2131887153));
                    }
                }
            } else if (editMode == 5) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = imagePicker.getFiles();
                    if (files.length > 0) {
                        // Unlike the other modes, this one passes the whole file array, not just
                        // the first file, and it does not check whether the files exist.
                        insertPicFiles(files, 0);
                    } else {
                        ToastHelper.showShortToast(getString(2131887153));
                    }
                }
            } else if (editMode == 14) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = imagePicker.getFiles();
                    if (files.length > 0) {
                        File file = files[0];
                        if (file.exists()) {
                            BitmapUtils.compressPicture(file, new FileWithBitmapCallback() {

                                @Override
                                public void callback(boolean success, Bitmap bitmap, String savePath, Throwable error) {
                                    closeDialog();
                                    // Background crops use index 6, so the crop result is stored
                                    // as the background path and an EditBgChangeEvent is posted
                                    // instead of inserting an image. This callback ignores success
                                    // and may pass a null bitmap to the cropper.
                                    cropIndex = 6;
                                    ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, savePath, true, true);
                                }
                            });
                        } else {
                            ToastHelper.showShortToast(getString(2131887153));
                        }
                    } else {
                        ToastHelper.showShortToast(getString(2131887153));
                    }
                }
            } else if (editMode == 15) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = imagePicker.getFiles();
                    if (files.length > 0) {
                        File file = files[0];
                        if (file.exists()) {
                            // Index 5 makes the crop result go through insertImageFile, which
                            // checks again that the cropped file exists. No bitmap is decoded
                            // here; the cropper works from the path alone.
                            cropIndex = 5;
                            ImageCropper.startCropWithView(this, null, file.getAbsolutePath(), false, false);
                        } else {
                            ToastHelper.showShortToast(getString(2131887153));
                        }
                    } else {
                        ToastHelper.showShortToast(getString(2131887153));
                    }
                }
            } else if (editMode == 20 && imagePicker.handleResult(requestCode, resultCode, data)) {
                File[] files = imagePicker.getFiles();
                if (files.length > 0) {
                    File file = files[0];
                    if (file.exists()) {
                        audioSeekBar.setEnabled(true);
                        playIcon.setImageResource(2131231553);
                        try {
                            // The picked audio is copied into the app's own directory under a
                            // timestamp name, so audioPath keeps pointing to a file the app owns
                            // even if the source file is moved or deleted later.
                            String audioFile = com.zxy.tiny.core.FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + DateTimeUtils.getCurrentTimestampForFileName() + ".mp3";
                            FileInputStream inStream = new FileInputStream(file);
                            FileOutputStream fos = new FileOutputStream(audioFile);
                            try {
                                // A copy of zero bytes counts as a failure, so an empty source
                                // file is never attached as audio.
                                if (FileUtils.copyStream(inStream, fos) > 0) {
                                    hasAudio = true;
                                    audioPath = audioFile;
                                    voiceDuration = AudioRecorder.getDuration(audioPath);
                                    // voiceDuration is treated as whole seconds and shown as
                                    // mm:ss; for example, 125 gives 02:05. A value of 60 minutes
                                    // or more shows minutes above 59 instead of rolling over into
                                    // hours.
                                    long minute = voiceDuration / 60;
                                    long second = voiceDuration % 60;
                                    currentTimeText.setText(String.format("%02d:%02d", minute, second));
                                    // This toggles the recording controls and the playback
                                    // controls, so the panel switches from a recording state to a
                                    // playback state.
                                    findViewById(2131296801).setVisibility(View.GONE);
                                    findViewById(2131296746).setVisibility(View.GONE);
                                    findViewById(R.id.flAudioView).setVisibility(View.VISIBLE);
                                    findViewById(2131296792).setVisibility(View.VISIBLE);
                                    findViewById(2131296768).setVisibility(View.VISIBLE);
                                    findViewById(2131296812).setVisibility(View.VISIBLE);
                                } else {
                                    ToastHelper.showShortToast("录音插入失败～");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                // Both streams are closed in finally, so they are released even
                                // when the copy throws.
                                IOUtils.closeQuietly(inStream);
                                IOUtils.closeQuietly(fos);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Every picker branch above runs before this switch and does not check resultCode, so a
        // picker result can be handled there and the request code still falls through here; only a
        // cancel or error result stops the switch.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 153:
                    showRenameDialog();
                    break;
                case 52:
                    String picPath = PreferenceUtils.getString("sp_key_of_camera_pic_path");
                    // The camera writes to a path saved in preferences before the camera starts,
                    // because the result intent does not carry that path.
                    if (picPath != null) {
                        File file = new File(picPath);
                        if (file.exists()) {
                            // cameraMode 4 crops the photo at full size and then inserts it
                            // through index 5; modes 0 and 1 compress it first, then insert it
                            // into the text or add it to the image box.
                            if (cameraMode == 4) {
                                cropIndex = 5;
                                ImageCropper.startCropWithView(this, null, file.getAbsolutePath(), false, false);
                            } else {
                                String imageName = FileUtils.getFileExtension(file);
                                BitmapUtils.compressPicture(file, new FileWithBitmapCallback() {

                                    @Override
                                    public void callback(boolean success, Bitmap bitmap, String savePath, Throwable error) {
                                        closeDialog();
                                        if (cameraMode == 0) {
                                            if (success) {
                                                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                    cropIndex = 1;
                                                    ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, savePath, true, false);
                                                } else if (bitmap != null) {
                                                    isSaved = false;
                                                    editText.insertPhoto(savePath, bitmap);
                                                }
                                            } else {
                                                if (bitmap != null) {
                                                    String filePath = ShareImageUtils.saveCacheImage(SpanPicWordDetailImmersiveActivity.this, bitmap, imageName);
                                                    if (filePath != null) {
                                                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                            cropIndex = 1;
                                                            ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, filePath, true, false);
                                                        } else {
                                                            isSaved = false;
                                                            editText.insertPhoto(filePath, bitmap);
                                                        }
                                                    } else {
                                                        ToastHelper.showShortToast(getString(2131887019));
                                                    }
                                                } else {
                                                    ToastHelper.showShortToast(getString(2131887019));
                                                }
                                            }
                                        } else if (cameraMode == 1) {
                                            if (success) {
                                                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                    cropIndex = 1;
                                                    ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, savePath, true, false);
                                                } else {
                                                    isSaved = false;
                                                    imageBox.addImage(savePath);
                                                    if (bitmap != null && !bitmap.isRecycled()) {
                                                        bitmap.recycle();
                                                    }
                                                }
                                            } else {
                                                if (bitmap != null) {
                                                    String filePath = ShareImageUtils.saveCacheImage(SpanPicWordDetailImmersiveActivity.this, bitmap, imageName);
                                                    if (filePath != null) {
                                                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                            cropIndex = 1;
                                                            ImageCropper.startCropWithView(SpanPicWordDetailImmersiveActivity.this, bitmap, filePath, true, false);
                                                        } else {
                                                            isSaved = false;
                                                            imageBox.addImage(filePath);
                                                            if (!bitmap.isRecycled()) {
                                                                bitmap.recycle();
                                                            }
                                                        }
                                                    } else {
                                                        ToastHelper.showShortToast(getString(2131887019));
                                                    }
                                                } else {
                                                    ToastHelper.showShortToast(getString(2131887019));
                                                }
                                            }
                                        }
                                        // The temporary camera file is deleted after every
                                        // compression outcome. Any path that still needs the image
                                        // uses savePath or the cache copy, not this file. Delete
                                        // errors are only logged.
                                        try {
                                            FileUtils.deleteFile(PreferenceUtils.getString("sp_key_of_camera_pic_path"));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    break;
                case 85:
                    if (data != null) {
                        String path = data.getStringExtra("key_image_path");
                        if (!TextUtils.isEmpty(path)) {
                            isSaved = false;
                            // imgStart and imgEnd come from the most recent crop or edit event, so
                            // they must still mark the image span in the text when this result
                            // arrives.
                            editText.insertImage(imgStart, imgEnd, path);
                        }
                    }
                    break;
                case 120:
                    // Unlike case 85, these table and mind-map cases read extras without a null
                    // check on data, so they need the called screen to return an intent whenever
                    // the result is OK.
                    String filePath = data.getStringExtra("filePath");
                    // An id of 0 is stored when the tableId extra is missing.
                    editTableId = data.getLongExtra("tableId", 0);
                    if (filePath != null) {
                        Uri uri = null;
                        try {
                            // A failed Uri build leaves the Uri null, but the insert still runs
                            // using the file path.
                            uri = Uri.fromFile(new File(filePath));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        isSaved = false;
                        editText.insertTableFromUri(filePath, uri, editTableId);
                    }
                    break;
                case 119:
                    String imagePath = data.getStringExtra("filePath");
                    if (imagePath != null) {
                        Uri imageUri = null;
                        try {
                            imageUri = Uri.fromFile(new File(imagePath));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        isSaved = false;
                        editText.insertPhotoFromUri(imagePath, imageUri);
                    }
                    break;
                case 128:
                    String fp2 = data.getStringExtra("filePath");
                    // Mind-map results reuse the "tableId" extra key for their id.
                    editMindMapId = data.getLongExtra("tableId", 0);
                    if (fp2 != null) {
                        Uri u = null;
                        try {
                            u = Uri.fromFile(new File(fp2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        isSaved = false;
                        editText.insertImageFromUri(fp2, u, editMindMapId);
                    }
                    break;
                case 121:
                    String filePath2 = data.getStringExtra("filePath");
                    editTableId = data.getLongExtra("tableId", 0);
                    if (filePath2 != null) {
                        isSaved = false;
                        editText.insertTableAndSave(imgStart, imgEnd, filePath2, editTableId);
                    }
                    break;
                case 129:
                    String fp3 = data.getStringExtra("filePath");
                    editMindMapId = data.getLongExtra("tableId", 0);
                    if (fp3 != null) {
                        isSaved = false;
                        editText.insertMindMap(imgStart, imgEnd, fp3, editMindMapId);
                    }
                    break;
                case 96:
                    Throwable ucropError = UCrop.getError(data);
                    if (ucropError != null) {
                        ToastHelper.showShortToast(ucropError.getMessage());
                    }
                    break;
                // Both croppers send their results through the same cropIndex dispatch, so any
                // change to the index meanings has to be made in both this case and the CropImage
                // case.
                case UCrop.REQUEST_CROP:
                    final Uri resultUri = UCrop.getOutput(data);
                    String path2 = FileUtils.resolveFilePath(resultUri);
                    if (path2 != null) {
                        // cropIndex tells which feature started the crop
                        if (cropIndex == 0) {
                            if (editMode == 0) {
                                isSaved = false;
                                imageBox.addImage(path2);
                            } else if (editMode == 5) {
                                isSaved = false;
                                editText.insertPhotoFromUri(path2, resultUri);
                            }
                        } else if (cropIndex == 1) {
                            // A camera crop with cameraMode 4 falls under index 5, not 1, so no
                            // branch here handles it.
                            if (cameraMode == 1) {
                                isSaved = false;
                                imageBox.addImage(path2);
                            } else if (cameraMode == 0) {
                                isSaved = false;
                                editText.insertPhotoFromUri(path2, resultUri);
                            }
                        } else if (cropIndex == 2) {
                            isSaved = false;
                            editText.insertImage(imgStart, imgEnd, path2);
                        } else if (cropIndex == 3) {
                            isSaved = false;
                            editText.insertTableAndSave(imgStart, imgEnd, path2, editTableId);
                        } else if (cropIndex == 4) {
                            isSaved = false;
                            editText.insertMindMap(imgStart, imgEnd, path2, editMindMapId);
                        } else if (cropIndex == 5) {
                            File file = new File(path2);
                            if (file.exists()) {
                                insertImageFile(file, true);
                            } else {
                                ToastHelper.showShortToast(getString(2131887153));
                            }
                        } else if (cropIndex == 6) {
                            bgChanged = true;
                            bgFilePath = path2;
                            EventBus.getDefault().post(new EditBgChangeEvent());
                            ToastHelper.showShortToast(getString(2131887155));
                        }
                    }
                    break;
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    CropImageView.CropResult cropResult = CropImage.getActivityResult(data);
                    if (cropResult != null) {
                        final Uri resultUrlVide = cropResult.getUri();
                        String pathVide = FileUtils.resolveFilePath(resultUrlVide);
                        if (pathVide != null) {
                            if (cropIndex == 0) {
                                if (editMode == 0) {
                                    isSaved = false;
                                    imageBox.addImage(pathVide);
                                } else if (editMode == 5) {
                                    isSaved = false;
                                    editText.insertPhotoFromUri(pathVide, resultUrlVide);
                                }
                            } else if (cropIndex == 1) {
                                if (cameraMode == 1) {
                                    isSaved = false;
                                    imageBox.addImage(pathVide);
                                } else if (cameraMode == 0) {
                                    isSaved = false;
                                    editText.insertPhotoFromUri(pathVide, resultUrlVide);
                                }
                            } else if (cropIndex == 2) {
                                isSaved = false;
                                editText.insertImage(imgStart, imgEnd, pathVide);
                            } else if (cropIndex == 3) {
                                isSaved = false;
                                editText.insertTableAndSave(imgStart, imgEnd, pathVide, editTableId);
                            } else if (cropIndex == 4) {
                                isSaved = false;
                                editText.insertMindMap(imgStart, imgEnd, pathVide, editMindMapId);
                            } else if (cropIndex == 5) {
                                File file = new File(pathVide);
                                if (file.exists()) {
                                    insertImageFile(file, true);
                                } else {
                                    ToastHelper.showShortToast(getString(2131887153));
                                }
                            } else if (cropIndex == 6) {
                                bgChanged = true;
                                bgFilePath = pathVide;
                                EventBus.getDefault().post(new EditBgChangeEvent());
                                ToastHelper.showShortToast(getString(2131887155));
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE
                && requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // On a crop error the result is read without a null check on it, so data must carry a
            // crop result.
            Throwable cropError = CropImage.getActivityResult(data).getError();
            if (cropError != null) {
                ToastHelper.showShortToast(cropError.getMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the audio player one layer at a time: first it collapses an expanded player,
        // then it dismisses a shown one, and only after that does it leave the screen.
        if (audioPlayer != null) {
            if (audioPlayer.isShowing() && audioPlayer.isExpanded()) {
                audioPlayer.collapse();
                return;
            }
            if (audioPlayer.isShowing()) {
                audioPlayer.dismiss();
                return;
            }
        }
        // Recording stops before the toolbar check, so any recording ends on the first back press
        // that reaches this point, even if the press only restores the toolbar.
        stopRecording();
        if (isToolbarVisible()) {
            resetSearchAndShowToolbar();
            return;
        }
        // A clipboard failure is logged so that it cannot stop the empty-note cleanup and the
        // finishing step.
        try {
            copyClipboardOnExit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        autoDeleteEmptyNote();
        finishWithResult();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCropTableImageEvent(CropTableImageEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            // The index, the table id and the span bounds are all stored before the cropper
            // starts, because the crop result needs all of them to replace the right image.
            cropIndex = 3;
            editTableId = event.getTableId();
            imgStart = event.getImgStart();
            imgEnd = event.getImgEnd();
            ImageCropper.startCropWithView(this, null, imgPath, true, false);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCropMindMapImageEvent(CropMindMapImageEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            cropIndex = 4;
            editMindMapId = event.getTableId();
            imgStart = event.getImgStart();
            imgEnd = event.getImgEnd();
            ImageCropper.startCropWithView(this, null, imgPath, true, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCropImageEvent(CropImageEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            cropIndex = 2;
            imgStart = event.getImgStart();
            imgEnd = event.getImgEnd();
            ImageCropper.startCropWithView(this, null, imgPath, true, false);

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCountCharEvent(CountCharEvent event) {
        if (editText != null) {
            updateSelectionCharCount(editText);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onColorCodeEvent(ColorCodeEvent event) {
        showColorPickerDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChooseGapLineEvent(ChooseGapLineEvent event) {
        showLineColorDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChooseBgColorEvent(ChooseBgColorEvent event) {
        applySpanColor(event.isBg, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onColorChangeEvent(ColorChangeEvent event) {
        applyColorTheme(false, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the image area is always hidden. In portrait, read mode and edit mode with
        // the hide-tool setting off both follow the no-picture setting; with that setting on, edit
        // mode shows the area only when the box holds images and also clears focus from the
        // editor.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(2131298377).setVisibility(View.GONE);
        } else {
            if (isReadMode) {
                findViewById(2131298377).setVisibility(PreferenceUtils.getBoolean("sp_key_of_is_no_pic_mode", false) ? View.GONE : View.VISIBLE);
            } else {
                if (PreferenceUtils.getBoolean("sp_key_of_is_read_mode_hide_tool", true)) {
                    findViewById(2131298377).setVisibility(imageBox.getCount() == 0 ? View.GONE : View.VISIBLE);
                    if (editText != null) {
                        editText.clearFocus();
                    }
                } else {
                    findViewById(2131298377).setVisibility(PreferenceUtils.getBoolean("sp_key_of_is_no_pic_mode", false) ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCutEvent(CutEvent event) {
        // Exit copy runs only when its setting is on. The editor state is reset before the dialog
        // is shown.
        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_exit_copy", false)) {
            resetEditorState();
            ExitCopyUtils.showExitCopyDialog(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Each release step has its own try, so one failure does not skip the rest of the teardown
        // before super.onDestroy.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (editText != null) {
                editText.clearAllSpans();
                editText.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        cancelDisposable(playDisposable);
        cancelDisposable(saveSubscription);
        cancelAutoSave();
        cancelPendingTask();
        try {
            // The audio player is released only while it is playing.
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                audioPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MyApplication.setEditingNoteId(0L);
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MyApplication.setEditingNoteId(0L);
        MyApplication.setEditingText(null);
        MyApplication.setEditingCharCount("");
        // OCR resources and the shared editing state are cleared here as well as in onDestroy, in
        // case the window detaches first.
        OcrTextUtils.releaseOcr(this);
        cancelAutoSave();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopFormatEvent(DesktopFormatEvent ev) {
        try {
            editText.refreshStyles();
        } catch (Throwable ignore) {
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopRedoEvent(DesktopRedoEvent event) {
        try {
            editText.undo();
        } catch (Exception e) {
            // ignore
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopSaveEvent(DesktopSaveEvent event) {
        try {
            saveNote(false);
        } catch (Exception e) {
            // ignore
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopSelectionEvent(DesktopSelectionEvent event) {
        // Only selection events for the note open in this editor are applied.
        if (event.getNoteId() == noteId) {
            if (!editText.isFocused()) {
                editText.requestFocus();
            }
            if (!isBoldEnabled) {
                int len = editText.length();
                // An out-of-range selection is not clamped. The cursor goes to the end of the
                // text, and the view scrolls to the last character.
                if (event.getStart() < 0 || event.getStart() > len || event.getEnd() > len) {
                    int position = Math.min(event.getStart(), event.getEnd());
                    editText.setSelection(len);
                    // Scrolling is skipped in read mode and for position 0, where the view is
                    // already at the top.
                    if (!isReadMode && position > 0 && position <= len) {
                        int offset = EditTextHelper.getCursorScrollY(editText, len - 1, 0);
                        scrollView.scrollTo(0, offset);
                    }
                } else {
                    // The desktop may send start greater than end; ordering them keeps
                    // setSelection from getting a reversed range.
                    int start = Math.min(event.getStart(), event.getEnd());
                    int end = Math.max(event.getStart(), event.getEnd());

                    editText.setSelection(start, end);
                    if (!isReadMode && start > 0 && start <= len) {
                        int offset = EditTextHelper.getCursorScrollY(editText, start, 0);
                        scrollView.scrollTo(0, offset);
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopUndoEvent(DesktopUndoEvent event) {
        try {
            editText.undo2();
        } catch (Exception e) {
            // ignore
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDesktopUpdateEvent(DesktopUpdateEvent event) {
        // A null content is ignored and never clears the note.
        if (event.getContent() == null) return;
        if (event.getNoteId() == noteId) {
            // Stays true only while the desktop text is applied; onDesktopSelectionEvent checks it
            // to ignore the selection moves this update causes.
            isBoldEnabled = true;
            Editable editable = editText.getText();
            if (editable != null) {
                // Replacing text that is already equal would reset spans and the cursor for
                // nothing, so only different content is applied.
                if (!editable.toString().equals(event.getContent())) {
                    int selectionStart = editText.getSelectionStart();
                    editText.setText(event.getContent());
                    // The old cursor is restored only if it still fits; if the new text is
                    // shorter, setText's default cursor position is kept.
                    if (selectionStart <= editText.length()) {
                        editText.setSelection(selectionStart);
                    }
                }
            } else {
                int selectionStart = editText.getSelectionStart();
                editText.setText(event.getContent());
                if (selectionStart <= editText.length()) {
                    editText.setSelection(selectionStart);
                }
            }
            isBoldEnabled = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDoubleClickEvent(DoubleClickEvent event) {
        if (!isReadMode) {
            openFunctionPanel();
            ToastHelper.showShortToast(getString(R.string.double_click_show_panel_tips));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditMindMapImageEvent(EditMindMapImageEvent event) {
        Intent intent = new Intent(this, MindMapEditActivity.class);
        // The ID and image range are kept in fields so the result for request code 129 can update
        // this image.
        editMindMapId = event.getTableId();
        imgStart = event.getImgStart();
        imgEnd = event.getImgEnd();
        intent.putExtra("tableId", editMindMapId);
        startActivityForResult(intent, 129);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditTableImageEvent(EditTableImageEvent event) {
        Intent intent = new Intent(this, TableEditActivity.class);
        // Same as the mind map path, but with request code 121 for tables.
        editTableId = event.getTableId();
        imgStart = event.getImgStart();
        imgEnd = event.getImgEnd();
        intent.putExtra("tableId", editTableId);
        startActivityForResult(intent, 121);
    }

    /**
     * 显示或隐藏快捷词语
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFastWordShowEvent(FastWordShowEvent event) {
        try {
            boolean inMultiWindow = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // In multi-window mode both adapters are refreshed, and the fast-word row below is
                // always hidden.
                if (isInMultiWindowMode()) {
                    inMultiWindow = true;
                    if (functionToolAdapter != null) {
                        functionToolAdapter.notifyDataSetChanged();
                    }
                    if (fastWordsAdapter != null) {
                        fastWordsAdapter.notifyDataSetChanged();
                    }
                }
            }

            // Tool bar position 0 is the bottom. A bottom tool bar with fast words pinned to it
            // hides the separate fast-word row, whatever the event asks.
            boolean pBottom = PreferenceUtils.getInt("sp_key_of_tool_bar_position") == 0;
            boolean fixEd = PreferenceUtils.getBoolean("sp_key_of_is_enable_fast_word_fix_toolbar", false);
            boolean enable = PreferenceUtils.getBoolean("sp_key_of_is_fast_words_enable", true);

            View word = findViewById(R.id.ll_fast_word);
            if (pBottom && fixEd && enable) {
                word.setVisibility(View.GONE);
            } else if (word != null && PreferenceUtils.getBoolean("sp_key_of_is_fast_words_enable", true)) {
                View toolLl = findViewById(R.id.ll_1);
                if (inMultiWindow) {
                    word.setVisibility(View.GONE);
                } else {
                    boolean llShow = toolLl.getVisibility() == View.VISIBLE;
                    // In read mode, with the tool bar shown and fast words pinned, the row stays
                    // visible even when the event asks to hide it.
                    if (isReadMode && llShow && fixEd) {
                        word.setVisibility(View.VISIBLE);
                    } else {
                        word.setVisibility(event.isHide() ? View.GONE : View.VISIBLE);
                    }
                }
            }

            View numberView = findViewById(R.id.ll_number);
            // The number bar follows the event only when its position setting is 1.
            boolean pBottom2 = PreferenceUtils.getInt("sp_key_of_number_bar_position") == 1;
            if (pBottom2 && numberView != null
                    && PreferenceUtils.getBoolean("sp_key_of_is_enable_number", true)) {
                numberView.setVisibility(event.isHide() ? View.GONE : View.VISIBLE);
            }

            adjustLayoutOffsets(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindAndReplaceEvent(FindAndReplaceEvent event) {
        refreshEditorStyle();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFontChangeEvent(FontChangeEvent event) {
        MyApplication.updateFont();
        try {
            editText.setTypeface(MyApplication.getFont());
            if (titleView != null) {
                titleView.setTypeface(MyApplication.getFont());
            }
            if (charCountView != null) {
                charCountView.setTypeface(MyApplication.getFont());
            }
        } catch (Exception e) {
            // If the custom font cannot be applied, all three views go back to the default
            // typeface, so none keeps a broken font.
            ToastHelper.showShortToast(getString(R.string.font_file_error));
            editText.setTypeface(Typeface.DEFAULT);
            if (titleView != null) {
                titleView.setTypeface(Typeface.DEFAULT);
            }
            if (charCountView != null) {
                charCountView.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageToTextEvent(ImageToTextEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            // cropIndex 5 and cameraMode 0 mark the coming crop result as an image-to-text
            // request.
            cropIndex = 5;
            cameraMode = 0;
            int e = event.getImgEnd();
            try {
                // Places the cursor just after the image, so text from the crop is inserted there.
                // An offset past the end throws, and is only logged.
                editText.setSelection(e + 1);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            ImageCropper.startCropWithView(this, null, imgPath, false, false);
        }
    }

    /**
     * 图片边框修改，刷新编辑器
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImgBorderChangeEvent(ImgBorderChangeEvent event) {
        try {
            // The text is reloaded from its string form, so image spans are rebuilt with the new
            // border.
            editText.loadFormattedText(editText.getText().toString());
            editText.applyMarkupTags(editText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 实体按键监听
     *
     * @param keyCode 按键码
     * @param event   event
     * @return true表示拦截事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys scroll line by line only outside read mode and only when the setting is
        // on. Otherwise they keep their normal system action.
        if (!isReadMode && PreferenceUtils.getBoolean("sp_key_of_is_read_mode_voice_key", true)) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {    // 音量增加键
                scrollToPrevLine();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {   // 音量减少键
                scrollToNextLine();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLongClickEvent(LongClickEvent event) {
        // A long press closes search if the toolbar is shown. Otherwise it opens search, but only
        // when the setting allows it.
        if (isToolbarVisible()) {
            resetSearchAndShowToolbar();
        } else {
            if (PreferenceUtils.getBoolean("sp_key_of_note_long_click_search_mode", true)) {
                searchText(true);
                ToastHelper.showShortToast(getString(R.string.long_click_search_tips));
            }
        }
    }

    /**
     * 修改思维导图ID
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMindMapChangeIDEvent(MindMapChangeIDEvent event) {
        String imgPath = event.getImgPath();
        int imgStart = event.getImgStart();
        int imgEnd = event.getImgEnd();
        long tableId = event.getTableId();
        // Start offset of the ID text inside the image markup: it skips 9 characters, the image
        // path and one more character after imgStart. For example, imgStart 100 with a
        // 20-character path gives position 130.
        int position = imgStart + 9 + imgPath.length() + 1;
        // Computed once here, so the dialog callback below uses the offsets from this event even
        // if the note changes while the dialog is open.
        int count = imgEnd - 10;
        List<NoteMapTable> tableList = LitePal.findAll(NoteMapTable.class);
        if (tableList != null) {
            List<CharSequence> page = new ArrayList<>();
            List<Long> values = new ArrayList<>();
            // The mind map the image already points to is left out, so the chosen index always
            // maps to a different ID in the values list.
            for (NoteMapTable noteTable : tableList) {
                if (noteTable.getId() != tableId) {
                    page.add("导图ID=" + noteTable.getId());
                    values.add(noteTable.getId());
                }
            }
            showListDialog("修改思维导图ID，当前：" + tableId, page, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // page and values are filled in the same order, so dialog index i picks the
                    // matching ID.
                    long value = values.get(i);
                    NoteMapTable table = LitePal.find(NoteMapTable.class, value);
                    // The table can be deleted between building the list and tapping it; find
                    // returns null then and the text is left unchanged.
                    if (table != null) {
                        Editable edit = editText.getText();
                        if (edit != null) {
                            try {
                                edit.replace(position, count, "" + value);
                                editText.loadFormattedText(edit.toString());
                                ToastHelper.showShortToast("修改成功！编辑思维导图并保存可更新预览图～");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        ToastHelper.showShortToast("您输入的ID不正确或对应的思维导图已被删除～");
                    }
                }
            });
        }
    }

    /**
     * 显示搜索工具
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoteSearchEvent(NoteSearchEvent event) {
        // Toggles the search bar: it opens search when the bar is hidden and closes it when the
        // bar is shown.
        if (findViewById(R.id.ll_search).getVisibility() != View.VISIBLE) {
            searchText(true);
        } else {
            resetSearchAndShowToolbar();
        }
    }

    /**
     * 打开网页链接
     *
     * @param ev 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenWebViewUrlEvent(OpenWebViewUrlEvent ev) {
        BrowserUtils.openUrl(this, ev.getUrl());
    }

    /**
     * 修改内容区域的padding
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaddingChangeEvent(PaddingChangeEvent event) {
        applyEditPadding();
    }

    @Override
    protected void onPause() {
        // The current bottom padding is stored on every pause so it can be restored later.
        PreferenceUtils.putInt("sp_key_of_note_last_padding_bottom", editText.getPaddingBottom());
        DialogUtils2.onEvent(this, "字数：" + MyApplication.getEditingCharCount());
        // A save is requested through the event bus before the editor state is reset.
        EventBus.getDefault().post(new SaveEvent());
        resetEditorState();

        try {
            // An exception from the base class pause is only logged, so the audio and speech
            // cleanup below still runs.
            super.onPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        cancelAutoSave();

        // 音频
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        try {
            // Voice playback is stopped only when the record permission is granted.
            if (XXPermissions.isGrantedPermission(this, PermissionLists.getRecordAudioPermission())) {
                stopVoicePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            editText.pauseSpeech();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 固定桌面小部件
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPinAppWidgetEvent(PinAppWidgetEvent event) {
        // isSaved is cleared so saveNoteIfChanged writes the note and links it to the new widget
        // ID.
        appWidgetId = event.getAppWidgetId();
        isSaved = false;
        saveNoteIfChanged(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQrCodeEvent(QrCodeEvent event) {
        String content = event.getContent();
        if (content == null) {
            return;
        }
        insertPicFromText(event.getEndIndex(), content);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (dialogHelper != null) {
            dialogHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Marks this note as the one being edited. onDestroy and onDetachedFromWindow set it back
        // to 0.
        MyApplication.setEditingNoteId(noteId);
        try {
            updateToolOrientation();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!isReadMode) {
            if (PreferenceUtils.getBoolean("sp_key_of_is_read_mode_show_float_button", true)) {
                if (fromWidget || isBlocked) {
                    findViewById(R.id.fab_edit).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.fab_edit).setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(R.id.fab_edit).setVisibility(View.GONE);
            }
        }

        try {
            updateAutoLinkMask();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The font is re-applied and the text reformatted only when the saved size differs from
        // fontSize, because reformatting rebuilds all spans.
        int edSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18);
        if (fontSize != edSize) {
            if (editText != null) {
                UiUtils.setTextSizeDp(edSize, editText);
                try {
                    editText.loadFormattedText(editText.getText().toString());
                    editText.applyMarkupTags(editText.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 应用行间距和字间距设置
        if (editText != null) {
            int lineSpacingExtraDp = PreferenceUtils.getIntOrDefault("sp_key_of_line_spacing", 6);
            // The setting is in dp and the editor value is in px, so both are compared in px and
            // the editor is only changed on a mismatch.
            if (((int) editText.getLineSpacingExtra()) != UiUtils.dpToPxInt(lineSpacingExtraDp)) {
                try {
                    editText.setLineSpacing(UiUtils.dpToPxInt(lineSpacingExtraDp), 1.0f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int charSpacing = PreferenceUtils.getIntOrDefault("sp_key_of_char_spacing", 0);
            // The setting is in hundredths of an em. For example, a value of 5 becomes
            // setLetterSpacing(0.05f), and 0.05 × 100 gives 5 again when compared.
            if ((int) (editText.getLetterSpacing() * 100) != charSpacing) {
                editText.setLetterSpacing(charSpacing / 100f);
            }
        }

        // Both grids read the same rows setting. The span count is changed only when it differs,
        // so the grid is not laid out again for nothing.
        RecyclerView.LayoutManager lm = drawerList.getLayoutManager();
        if (lm instanceof FixGridLayoutManager) {
            GridLayoutManager gridLayoutManager = (FixGridLayoutManager) lm;
            int sc = gridLayoutManager.getSpanCount();
            int s = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2);
            if (s != sc) {
                gridLayoutManager.setSpanCount(s);
            }
        }
        RecyclerView.LayoutManager lm2 = recyclerView.getLayoutManager();
        if (lm2 instanceof FixGridLayoutManager) {
            GridLayoutManager gridLayoutManager = (FixGridLayoutManager) lm2;
            int sc = gridLayoutManager.getSpanCount();
            int s = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2);
            if (s != sc) {
                gridLayoutManager.setSpanCount(s);
            }
        }
        refreshToolButtons();
        loadFastWords();
        FunctionSortUtils.updateEditorBarVisibility(isReadMode, editText, (ImageView) findViewById(R.id.iv_fc), findViewById(R.id.bottom_panel),
                findViewById(R.id.id_546), findViewById(R.id.view), findViewById(R.id.id_4e1), findViewById(R.id.id_4e3),
                findViewById(R.id.ib_sort), findViewById(R.id.id_52e), findViewById(R.id.id_4fe), imageBox,
                findViewById(R.id.id_4e0), findViewById(R.id.id_4e2), isLandscape(), audioPath);
        if (editText != null) {
            editText.loadDrawSettings();
        }

        try {
            if (editText != null) {
                editText.resumeSpeech();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // A recording left from before the pause is stopped. Any failure is ignored.
            stopRecording2();
        } catch (Exception e) {
            // ignore
        }
        // 刷新字数统计
        if (editText != null) {
            Editable editable = editText.getText();
            if (editable != null) {
                updateCharCount(editable.toString());
            }
        }
        // 启动自动保存定时器
        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_auto_save", true)) {
            startAutoSaveTimer();
        }
    }

    /**
     * A save elsewhere clears this screen's edit state so later checks do not treat the note as
     * still changed. Any failure is only printed, so one subscriber cannot break the post for the
     * others.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveEvent(SaveEvent event) {
        try {
            resetEditState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The note id and font size are written before super so they are in the bundle when it is
     * saved. The realm is closed afterwards in its own try, so a failure while saving state still
     * lets the close run.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putLong("note_id", noteId);
            outState.putInt("font_size", fontSize);
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            NoteRepository.closeRealm(getRealm());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScaleImageEvent(ScaleImageEvent event) {
        String imgPath = event.getImgPath();
        int start = event.getImgStart();
        int end = event.getImgEnd();
        if (imgPath != null) {
            // Only two choices are offered, so which is 0 or 1 and any other index does nothing.
            showListDialog("强制缩小图片", new String[]{"缩小1/4", "缩小1/2"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // The factors are float literals on purpose; integer 1 / 4 would be 0
                            // and would shrink the picture to nothing.
                            insertPicSpan(imgPath, start, end, 1 / 4f);
                            break;
                        case 1:
                            insertPicSpan(imgPath, start, end, 1 / 2f);
                            break;
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSlideBarSettingChangeEvent(SlideBarSettingChangeEvent event) {
        VerticalSliderBar verticalSliderBar = findViewById(R.id.vsb);
        verticalSliderBar.refreshEnabled();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSlideCloseSwithChangeEvent(SlideCloseSwithChangeEvent event) {
        // The preference stores "disable", so swipe-back is enabled when it is false, which is the
        // default.
        boolean isDisable = PreferenceUtils.getBoolean2("sp_key_of_is_disable_slide_close_edit", false);
        SwipeBackSupport.getPage(this).setEnabled(!isDisable);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSmallPicHideOrShowEvent(SmallPicHideOrShowEvent event) {
        if (imageBox != null) {
            // In landscape the image box is always hidden. In portrait it is hidden when the event
            // asks for it, or when editing with an empty box; read mode shows it even with no
            // images.
            if(isLandscape()) {
                imageBox.setVisibility(View.GONE);
            } else {
                imageBox.setVisibility(event.isHide() || (!isReadMode && imageBox.getCount() == 0) ? View.GONE : View.VISIBLE);
            }
            // Before Android 11, showing the box can push a caret near the bottom out of view. The
            // scroll waits 100 ms so the new layout is measured before scrolling to the end.
            if (!event.isHide() && !SdkVersionUtils.isAndroid11OrLater()) {
                if (editText.isSelectionNearBottom()) {
                    scrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 100);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechPitchChangeEvent(SpeechPitchChangeEvent event) {
        if (editText != null) {
            editText.applySpeechPitch();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechSpeedChangeEvent(SpeechSpeedChangeEvent event) {
        if (editText != null) {
            editText.updateSpeechSpeed();
        }
    }

    /**
     * Exceptions thrown by the base onStop are swallowed so that stopping never crashes the
     * screen.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
        } catch (Exception ignore) {
        }
    }

    /**
     * Order matters here: the clipboard copy and the empty-note cleanup run before the result is
     * set. The caller gets RESULT_OK with whether the background changed.
     */
    @Override
    protected void onSwipeBack() {
        copyClipboardOnExit();
        autoDeleteEmptyNote();
        Intent intent = new Intent();
        intent.putExtra("changeBg", changeBg);
        setResult(Activity.RESULT_OK, intent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTableChangeIDEvent(TableChangeIDEvent event) {
        String imgPath = event.getImgPath();
        int start = event.getImgStart();
        int end = event.getImgEnd();
        long tableId = event.getTableId();
        // The table id is assumed to sit inside the span text at fixed offsets: 7 characters
        // before the path, the path itself, 1 separator, and 8 characters at the end. For example,
        // with start 10, a 20-character path and end 60, the replaced range is 38 to 52.
        int newStart = start + 7 + imgPath.length() + 1;
        int newEnd = end - 8;
        List<NoteTable> tables = LitePal.findAll(NoteTable.class);
        if (tables != null) {
            List<CharSequence> items = new ArrayList<>();
            List<Long> ids = new ArrayList<>();
            // The current table is left out, so items and ids stay parallel lists without it. The
            // dialog index which then maps straight to ids.get(which). If no other table exists,
            // the list shown is empty.
            for (NoteTable table : tables) {
                if (table.getId() != tableId) {
                    items.add("表格ID=" + table.getId());
                    ids.add(table.getId());
                }
            }
            showListDialog("修改表格ID，当前：" + tableId, items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    long id = ids.get(which);
                    // The table is looked up again on click because it may have been deleted after
                    // the list was built.
                    NoteTable table = LitePal.find(NoteTable.class, id);
                    if (table == null) {
                        ToastHelper.showShortToast("您输入的ID不正确或对应的表格已被删除～");
                    } else {
                        Editable editable = editText.getText();
                        if (editable != null) {
                            try {
                                // Only the id digits are replaced. The text is then reloaded so
                                // the spans are rebuilt around the new id.
                                editable.replace(newStart, newEnd, "" + id);
                                editText.loadFormattedText(editable.toString());
                                ToastHelper.showShortToast("修改成功！编辑表格并保存可更新预览图～");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTitleColorChangeEvent(TitleColorChangeEvent event) {
        FontThemeUtils.applyEditTextColors(titleView, charCountView, isNightMode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolTextColorChangeEvent(ToolTextColorChangeEvent event) {
        int customToolTextColor = FontThemeUtils.getCustomToolTextColor();
        currentTimeText2.setTextColor(customToolTextColor);
        currentTimeText.setTextColor(customToolTextColor);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTuYaImageEvent(TuYaImageEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            // The span range is kept in fields because the doodle result comes back later through
            // request code 85, not in this callback.
            imgStart = event.getImgStart();
            imgEnd = event.getImgEnd();
            DoodleParams params = new DoodleParams();
            params.mSavePathIsDir = false;
            // The save path is the same as the source path and is not a directory, so the doodle
            // overwrites the picture file in place.
            params.mSavePath = imgPath;
            params.mImagePath = imgPath;
            params.mPaintPixelSize = 10;
            DoodleActivity.startActivityForResult(SpanPicWordDetailImmersiveActivity.this, params, 85);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnLeftEvent(TurnLeftEvent event) {
        String imgPath = event.getImgPath();
        int start = event.getImgStart();
        int end = event.getImgEnd();
        boolean isImageBox = event.isImageBox();
        int position = event.getImgPosition();
        if (imgPath != null) {
            showDialog();
            // The bitmap work runs on an IO thread and the result returns on the main thread. The
            // subscription is disposed at ON_DESTROY so the callback cannot touch views after the
            // screen is gone.
            Observable.just(1)
                    .map(new Function<Integer, String>() {
                        @Override
                        public String apply(Integer integer) throws Exception {
                            // 读取原图片
                            Bitmap bitmap = BitmapUtils.decodeBitmapFromPath(imgPath);
                            // In RxJava 3, returning null from map fails the stream with a
                            // NullPointerException. That goes to the error consumer, which only
                            // closes the dialog.
                            if (bitmap == null) {
                                return null;
                            }
                            // The bitmap is rotated 90 degrees counter-clockwise about its centre.
                            bitmap = BitmapUtils.rotateBitmap(bitmap, -90, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, true);
                            String filePath = ShareImageUtils.saveCachePng(bitmap);
                            if (filePath == null) {
                                return null;
                            }
                            // The old file is deleted only after the rotated copy has been saved,
                            // so a failed save never loses the picture.
                            FileUtils.deleteFile(imgPath);
                            return filePath;
                        }
                    })
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(SpanPicWordDetailImmersiveActivity.this, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String imgPath) throws Exception {
                            closeDialog();
                            // The note is marked unsaved because the image path in it has changed.
                            // A box image is replaced by its position, and an inline image by its
                            // text range.
                            isSaved = false;
                            if (isImageBox) {
                                imageBox.replaceImage(position, imgPath);
                            } else {
                                editText.insertImage(start, end, imgPath);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            closeDialog();
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnRightEvent(TurnRightEvent event) {
        String imgPath = event.getImgPath();
        int start = event.getImgStart();
        int end = event.getImgEnd();
        boolean isImageBox = event.isImageBox();
        int position = event.getImgPosition();
        if (imgPath != null) {
            showDialog();
            Observable.just(1)
                    .map(new Function<Integer, String>() {
                        @Override
                        public String apply(Integer integer) throws Exception {
                            // 读取原图片
                            Bitmap bitmap = BitmapUtils.decodeBitmapFromPath(imgPath);
                            if (bitmap == null) {
                                return null;
                            }
                            // This is the same flow as the left turn, but the rotation is 90
                            // degrees clockwise about the centre.
                            bitmap = BitmapUtils.rotateBitmap(bitmap, 90, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, true);
                            String filePath = ShareImageUtils.saveCachePng(bitmap);
                            if (filePath == null) {
                                return null;
                            }
                            // The old file is removed only after the rotated copy has a path, so a
                            // failed save keeps the original.
                            FileUtils.deleteFile(imgPath);
                            return filePath;
                        }
                    })
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(SpanPicWordDetailImmersiveActivity.this, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String imgPath) throws Exception {
                            closeDialog();
                            // The changed path makes the note unsaved. The image is replaced
                            // either in the box or in the span range.
                            isSaved = false;
                            if (isImageBox) {
                                imageBox.replaceImage(position, imgPath);
                            } else {
                                editText.insertImage(start, end, imgPath);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            closeDialog();
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateNumberBarColorEvent(UpdateNumberBarColorEvent event) {
        // The first group of tool icons gets the custom icon colour. The local variables are then
        // reused for the second toolbar's icons, which get the same colour.
        ImageView cursorLeftBtn = findViewById(R.id.cursorLeftBtn);
        ImageView cursorRightBtn = findViewById(R.id.cursorRightBtn);
        ImageView cursorEndBtn = findViewById(R.id.cursorEndBtn);
        ImageView cursorTopBtn = findViewById(R.id.cursorTopBtn);
        ImageView cursorBottomBtn = findViewById(R.id.cursorBottomBtn);
        ImageView recentlyDelBtn = findViewById(R.id.recentlyDelBtn);
        ImageView smallPicBtn = findViewById(R.id.smallPicBtn);
        ImageView ailingBtn = findViewById(R.id.ailingBtn);
        ImageView intelligentResponseBtn = findViewById(R.id.intelligentResponseBtn);
        ImageView routeBtn = findViewById(R.id.routeBtn);
        ImageView translateBtn = findViewById(R.id.translateBtn);
        int customToolIconColor = FontThemeUtils.getCustomToolIconColor();
        DrawableUtils.applyColorMatrixToViews(customToolIconColor,
                cursorLeftBtn, cursorRightBtn, cursorEndBtn, cursorTopBtn, cursorBottomBtn, recentlyDelBtn, smallPicBtn, ailingBtn, intelligentResponseBtn, routeBtn, translateBtn);
        cursorLeftBtn = findViewById(R.id.cursorLeftArrowBtn);
        cursorRightBtn = findViewById(R.id.cursorRightArrowBtn);
        cursorEndBtn = findViewById(R.id.cursorCopyBtn);
        cursorTopBtn = findViewById(R.id.cursorSearchBtn);
        cursorBottomBtn = findViewById(R.id.cursorSelectAllBtn);
        recentlyDelBtn = findViewById(R.id.purifyBtn);
        smallPicBtn = findViewById(R.id.cursorBL);
        ailingBtn = findViewById(R.id.cursorBR);
        intelligentResponseBtn = findViewById(R.id.cursorTV);
        routeBtn = findViewById(R.id.cursorVoiceBtn);
        translateBtn = findViewById(R.id.cursorImageBoxBtn);
        DrawableUtils.applyColorMatrixToViews(customToolIconColor,
                cursorLeftBtn, cursorRightBtn, cursorEndBtn, cursorTopBtn, cursorBottomBtn, recentlyDelBtn, smallPicBtn, ailingBtn, intelligentResponseBtn, routeBtn, translateBtn);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoiceEngineChangeEvent(VoiceEngineChangeEvent event) {
        editText.speak();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoiceTypeChangeEvent(VoiceTypeChangeEvent event) {
        if (editText != null) {
            try {
                editText.updateVoice();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The base theme switch runs first. The views here are then recoloured for the new mode.
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        boolean isNightMode = isNightMode();
        VerticalSliderBar verticalSliderBar = findViewById(R.id.vsb);
        verticalSliderBar.refreshColor();
        FontThemeUtils.applyEditTextColors(titleView, charCountView, isNightMode);
        TextView timeText = findViewById(R.id.currentTimeText);
        FontThemeUtils.applyEditTextColors(null, timeText, isNightMode);
        findViewById(R.id.drawView).setBackgroundResource(isNightMode ? 2131231570 : 2131231571);
        attachedSource.setTheme(FontThemeUtils.getDialogThemeRes(isNightMode));
        if (isNightMode) {
            if (editText != null) {
                editText.setNightMode(true);
            }
            if (functionToolAdapter != null) {
                functionToolAdapter.reloadConfig();
            }
            if (fastWordsAdapter != null) {
                fastWordsAdapter.reloadConfig();
            }
            searchEditText.setHintTextColor(ResourceUtils.getResourceInt(2131099807));
            searchEditText.setTextColor(ResourceUtils.getResourceInt(2131099837));
        } else {
            if (editText != null) {
                editText.setNightMode(false);
            }
            if (functionToolAdapter != null) {
                functionToolAdapter.reloadConfig();
            }
            if (fastWordsAdapter != null) {
                fastWordsAdapter.reloadConfig();
            }
            searchEditText.setHintTextColor(ResourceUtils.getResourceInt(2131099806));
            searchEditText.setTextColor(ResourceUtils.getResourceInt(2131099836));
        }
        applyColorTheme(false, null);
        // The background event is posted through the view, so it runs after this pass and the new
        // mode's background is chosen once the colours above are set.
        findViewById(R.id.contentEt).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
        FontThemeUtils.applyTextCursorColor(editText, searchEditText);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateEditBg(EditBgChangeEvent event) {
        ImageView imageView = findViewById(R.id.bgImg);
        if (!TextUtils.isEmpty(bgFilePath)) {
            Uri filepath;
            try {
                File file = new File(bgFilePath);
                // A missing file clears the per-note path and falls back to the default
                // background. Returning early skips the colour pass at the end.
                if (!file.exists()) {
                    ToastHelper.showToast(getString(2131886887));
                    bgFilePath = null;
                    applyBackground(imageView, null, isNightMode());
                    return;
                }
                filepath = Uri.fromFile(file);
            } catch (Exception e) {
                filepath = Uri.parse("file://" + bgFilePath);
            }
            applyBackground(imageView, filepath, isNightMode());
        } else {
            if (isNightMode()) {
                boolean isEnableEditBg = PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg_night", false);
                String path = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path_night");
                if (isEnableEditBg && !TextUtils.isEmpty(path)) {
                    Uri filepath;
                    try {
                        File file = new File(path);
                        // A missing night picture is removed from preferences, so the toast is not
                        // shown again on every refresh.
                        if (!file.exists()) {
                            ToastHelper.showToast(getString(2131886885));
                            PreferenceUtils.remove2("sp_key_of_note_edit_pic_path_night");
                            applyBackground(imageView, null, true);
                            return;
                        }
                        filepath = Uri.fromFile(file);
                    } catch (Exception e) {
                        filepath = Uri.parse("file://" + path);
                    }
                    applyBackground(imageView, filepath, true);
                } else {
                    // When the night background is disabled or has no path, the default night
                    // background is applied.
                    applyBackground(imageView, null, true);
                }
            } else {
                boolean isEnableEditBg = PreferenceUtils.getBoolean2("sp_key_of_is_enable_edit_bg", false);
                String path = PreferenceUtils.getString2("sp_key_of_note_edit_pic_path");
                if (isEnableEditBg && !TextUtils.isEmpty(path)) {
                    Uri filepath;
                    try {
                        File file = new File(path);
                        // Same rule for day mode: a missing file drops the saved path and the
                        // default is shown.
                        if (!file.exists()) {
                            ToastHelper.showToast(getString(2131886885));
                            PreferenceUtils.remove2("sp_key_of_note_edit_pic_path");
                            applyBackground(imageView, null, false);
                            return;
                        }
                        filepath = Uri.fromFile(file);
                    } catch (Exception e) {
                        filepath = Uri.parse("file://" + path);
                    }
                    applyBackground(imageView, filepath, false);
                } else {
                    applyBackground(imageView, null, false);
                }
            }
        }
        // Colours are reapplied only when no early return was taken above.
        applyColorTheme(false, null);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

    }
}
