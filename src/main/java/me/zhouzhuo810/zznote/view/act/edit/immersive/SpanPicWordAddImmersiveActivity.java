package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.RecyclerView;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.zhouzhuo.zzimagebox.ZzImageBox;
import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseCharEntity;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.PdfExport;
import me.zhouzhuo810.zznote.utils.PinyinUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingColorCodeActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseCharRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FastWordsRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.widget.DoubleClickNestedScrollView;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;
import me.zhouzhuo810.zznote.widget.SearchEditText;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import me.zhouzhuo810.zznote.widget.theme.LineView;


import analytics.DialogUtils2;

import guide.HighlightGuide;

import theme.DisposableHolder;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import autodispose2.AutoDispose;
import autodispose2.ObservableSubscribeProxy;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import com.qmuiteam.qmui.util.QMUIColorHelper;
import io.reactivex.rxjava3.core.Observable;
import java.io.File;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.AlarmHelper;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.AudioRecorder;
import me.zhouzhuo810.zznote.view.act.mind.MindMapInsertActivity;
import me.zhouzhuo810.zznote.view.act.other.RandomNameActivity;
import me.zhouzhuo810.zznote.view.act.table.TableInsertActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseColorRvAdapter;
import android.graphics.RectF;
import android.view.Gravity;
import androidx.recyclerview.widget.SimpleItemAnimator;
import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.utils.HttpUtil;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.OnItemLongClickListener;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;
import java.io.IOException;
import java.util.Collections;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.zznote.entity.NoteFastWord;
import me.zhouzhuo810.zznote.view.act.setting.SettingEditActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingFunctionToolActivity;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import org.litepal.LitePal;
import guideposition.GuideArrowStyle;
import guideposition.GuidePositionCalculator;
import guideanim.GuideHideAnimator;
import guideanim.GuideShowAnimator;
import android.text.util.Linkify;
import io.realm.Realm;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.AttachmentUtils;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.MarkdownUtils;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PinyinUtils2;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import org.greenrobot.eventbus.EventBus;
import com.yanzhenjie.album.AlbumFile;
import com.yanzhenjie.andserver.util.IOUtils;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import com.zxy.tiny.core.FileKit;
import com.zxy.tiny.callback.FileWithBitmapCallback;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.LocationFetcher;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import me.zhouzhuo810.zznote.view.adapter.FlexibleDividerDecoration;
import me.zhouzhuo810.zznote.view.adapter.VerticalDividerItemDecoration;
import swipeback.SwipeBackSupport;
import android.content.res.Configuration;
import androidx.core.widget.NestedScrollView;
import me.zhouzhuo810.zznote.common.bean.ChooseColorEntity;
import me.zhouzhuo810.zznote.common.bean.NoteTitleEntity;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.utils.ShareUtils;
import me.zhouzhuo810.zznote.view.act.mind.MindMapEditActivity;
import me.zhouzhuo810.zznote.view.act.table.TableEditActivity;
import me.zhouzhuo810.zznote.view.adapter.TitleSpanMenuAdapter;
import me.zhouzhuo810.zznote.widget.maxheight.MaxHeightRecyclerView;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.provider.MediaStore;
import android.text.Layout;
import android.widget.SeekBar;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import io.reactivex.rxjava3.functions.Function;
import java.util.Calendar;
import java.util.Date;
import me.zhouzhuo810.magpiex.utils.MagpieStrings;
import me.zhouzhuo810.zznote.utils.ImageCropper;
import me.zhouzhuo810.zznote.utils.OcrTextUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import pickerlistener.OnTimeSelectChangeListener;
import pickerview.TimePickerView;
import com.google.zxing.WriterException;
import com.yanzhenjie.andserver.util.StringUtils;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.nio.charset.Charset;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.event.EditBgChangeEvent;
import me.zhouzhuo810.zznote.event.FastWordShowEvent;
import me.zhouzhuo810.zznote.utils.CharCountUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.view.act.setting.SettingActivity;
import me.zhouzhuo810.zznote.view.act.toolbar.FunctionOrderActivity;
import me.zhouzhuo810.zznote.widget.ClickableMovementMethod;
import me.zhouzhuo810.zznote.widget.VerticalSliderBar;
import me.zhouzhuo810.zznote.widget.theme.ColorImageView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.yalantis.ucrop.UCrop;
import me.zhouzhuo810.zznote.event.ChooseBgColorEvent;
import me.zhouzhuo810.zznote.event.ChooseGapLineEvent;
import me.zhouzhuo810.zznote.event.ColorChangeEvent;
import me.zhouzhuo810.zznote.event.ColorCodeEvent;
import me.zhouzhuo810.zznote.event.CountCharEvent;
import me.zhouzhuo810.zznote.event.CropImageEvent;
import me.zhouzhuo810.zznote.event.CropMindMapImageEvent;
import me.zhouzhuo810.zznote.event.CropTableImageEvent;
import me.zhouzhuo810.zznote.event.CutEvent;
import me.zhouzhuo810.zznote.event.EditMindMapImageEvent;
import me.zhouzhuo810.zznote.event.EditTableImageEvent;
import me.zhouzhuo810.zznote.utils.ExitCopyUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import cn.hzw.doodle.DoodleActivity;
import cn.hzw.doodle.DoodleParams;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import me.zhouzhuo810.zznote.event.FindAndReplaceEvent;
import me.zhouzhuo810.zznote.event.FontChangeEvent;
import me.zhouzhuo810.zznote.event.ImageToTextEvent;
import me.zhouzhuo810.zznote.event.ImgBorderChangeEvent;
import me.zhouzhuo810.zznote.event.MindMapChangeIDEvent;
import me.zhouzhuo810.zznote.event.NoteSearchEvent;
import me.zhouzhuo810.zznote.event.OpenWebViewUrlEvent;
import me.zhouzhuo810.zznote.event.PaddingChangeEvent;
import me.zhouzhuo810.zznote.event.QrCodeEvent;
import me.zhouzhuo810.zznote.event.SaveEvent;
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
import me.zhouzhuo810.zznote.utils.SdkVersionUtils;
import me.zhouzhuo810.zznote.utils.BrowserUtils;
import me.zhouzhuo810.zznote.utils.FunctionSortUtils;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.Filter;
import com.yanzhenjie.album.api.widget.Widget;
import me.zhouzhuo810.zznote.event.TurnLeftEvent;
import me.zhouzhuo810.zznote.event.TurnRightEvent;
import me.zhouzhuo810.zznote.event.UpdateNumberBarColorEvent;
import me.zhouzhuo810.zznote.event.VoiceEngineChangeEvent;
import me.zhouzhuo810.zznote.event.VoiceTypeChangeEvent;

/**
 * Note editing screen. It keeps saved and modified as separate flags: paragraph edits clear saved
 * and, except for moving a paragraph to the top or bottom, also set modified.
 */
public class SpanPicWordAddImmersiveActivity extends BaseActivity {

    private ImageView playImage;
    private AppCompatSeekBar audioSeekBar;
    private Disposable audioTimerDisposable;
    private ImageView audioCloseImage;
    private RecyclerView functionToolRecyclerView;
    private RecyclerView fastWordsRecyclerView;
    private FunctionToolAdapter functionToolAdapter;
    private int keyboardHeight;
    private int contentHeight;
    private long audioDuration;
    private long audioPosition;
    private Disposable recordTimerDisposable;
    private audio.AudioRecordPlayer audioRecordPlayer;
    private FastWordsRvAdapter fastWordsAdapter;
    TimePickerView datePicker;
    private long lastSaveTime;
    private TextView creationTimeView;
    TextView festivalLabel;
    private boolean fromExternalIntent;
    // 背景图片地址
    String bgFilePath;
    // Link flag chosen in the last share/export edit check, read when the note is rendered.
    boolean autoLink;
    TextView countView;
    FixSelectionEditTextPlus contentEditText;
    private long noteId;
    private DoubleClickNestedScrollView nestedScrollView;
    ZzImageBox imageBox;
    private ImageView bgImage;
    TextView infoText;
    TextView labelView;
    TextView dateHeaderView;
    private ImageView moreImage;
    private long timeMillis;
    private SearchEditText searchEditText;
    private int cursorPosition;
    private Disposable autoSaveDisposable;
    View colorBar;
    private int noteType;
    boolean isEditing;
    String audioPath;
    // 图片选择
    private FilePickerHelper imagePicker;
    private DisposableHolder disposableHolder;
    private int fontSize;
    private boolean isPreview;
    private String noteTitle;
    private int noteColor;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private MediaPlayer mediaPlayer;
    boolean saved = false;
    private boolean loaded = false;
    private boolean modified = false;
    /** 拍照结果的去向（0=插入正文, 1=加入图片框, 4=裁剪后按文件插入）*/
    int cameraMode = 0;
    int startLine = 0;
    int endLine = 0;
    private int recordSeconds = 0;
    private long lastClickTime = 0L;
    boolean isPlaying = false;
    private boolean isRecording = false;
    private boolean isPaused = false;
    //是否删除
    private boolean deleted = false;
    private int editPosition = -1;
    private int searchIndex = 0;
    private int pageIndex = 1;
    private int appWidgetId;
    private ImageView closeImage;
    private int voiceDuration;
    private TextView addNoteHintView;
    private ImageView actionButton;
    private ImageView attachButton;
    private long dirId;
    private boolean isContentChanged = false;
    int actionCode = 0;
    private int colorCode = 0;
    private int customColor;
    AudioRecorder audioPlayer;
    private long tempNoteId = 0L;
    private PermissionHelper activityResultManager;
    private boolean hasChanged;
    private String lastText;
    private int pendingCount = 0;
    private TextView bottomLabel;
    private Disposable imageDisposable;
    private FastWordsRvAdapter fastWordAdapter;
    private int colorIndex = -1;
    /** 裁剪来源，决定裁剪结果的去向（0=选图, 1=拍照, 2=正文图片, 3=表格图片, 4=导图图片, 5=按文件插入, 6=背景图）*/
    int cropIndex = 0;
    private HighlightGuide editorState;
    private boolean isCreateTimeSet = false;
    private DoubleClickNestedScrollView scrollView;
    private PermissionHelper permissionHelper;
    private DisposableHolder lazyLoader;
    LocationFetcher locationFetcher;
    private boolean contentModified = false;
    private int cursorPos;
    private boolean isBold = false;
    private boolean hasUnsavedChanges = false;
    private AlarmHelper alarmHelper;
    int selectedIndex = 0;
    private int currentMatchIndex = 1;
    private Disposable autoSaveDisposable2;
    TextView countView2;
    private int fontColor;
    String noteText;
    private FastWordsRvAdapter adapter;
    private int currentIndex;
    // =====================================
    // 图片相关
    // =====================================

    // ===== 图片选择与裁剪 =====

    /** 文件选择的用途（0=加入图片框, 5=批量处理, 14=背景图, 15=裁剪后按文件插入, 20=直接使用文件）*/
    int pickType = 0;
    /** 待编辑图片在EditText中的起始文本位置 */
    private int imgStart;
    /** 待编辑图片在EditText中的结束文本位置 */
    private int imgEnd;
    /** 待编辑表格ID */
    private long tableId;
    /** 待编辑导图ID */
    private long mindMapId;
    private long createTime;
    private long updateTime;
    int cursorStart = 0;
    int cursorEnd = 0;
    int scrollOffset = 0;

    private void pickAudioFile() {
        // actionCode 20 marks the next picker result as an audio pick. The picker is created lazily
        // and reused on later calls.
        actionCode = 20;
        if (imagePicker == null) {
            imagePicker = new FilePickerHelper(this);
        }
        imagePicker.pickFile("audio/*", getString(2131886475), false, true);
        ToastHelper.showShortToast(getString(2131886504));
    }

    private void runFunctionItem(int index) {
        List<FunctionEntity> data = functionToolAdapter.getData();
        // The index comes from the tool list position. An out-of-range index, a null data list or
        // a null item does nothing. Codes that no branch below handles are ignored the same way.
        if (data == null || index < 0 || index >= data.size()) {
            return;
        }
        FunctionEntity item = data.get(index);
        if (item == null) {
            return;
        }
        int code = item.getFunctionCode();
        // Code 0 maps dialog choice 0 to toggleCheckMark(false) and choice 1 to toggleCheckMark(true). Any
        // other choice does nothing.
        if (code == 0) {
            showListDialog(getString(2131886508), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903066),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    contentEditText.toggleCheckMark(false);
                                    break;
                                case 1:
                                    contentEditText.toggleCheckMark(true);
                                    break;
                            }
                        }
                    });
        } else if (code == 1) {
            // 数字序号
            try {
                int curWindowStartPos = contentEditText.getSelectionStart();
                int curWindowEndPos = contentEditText.getSelectionEnd();
                // When nothing is selected, start equals end and only the numbered item at the
                // cursor is toggled, using the label saved in preferences or "、" by default. A
                // real selection instead opens the dialog to add or remove numbering across the
                // range.
                if (curWindowStartPos == curWindowEndPos) {
                    String ulistLabel = PreferenceUtils.getStringOrDefault("sp_key_of_tool_ul_label", "、");
                    contentEditText.toggleNumberedItem(ulistLabel, curWindowStartPos);
                } else {
                    // The selection bounds are captured before the dialog opens. This way the
                    // range applied is the one that was selected when the tool was tapped, even if
                    // the cursor moves while the dialog is up.
                    showListDialog(getString(2131886508), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903071),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:
                                            contentEditText.addNumberedList(curWindowStartPos, curWindowEndPos, true);
                                            saved = false;
                                            modified = true;
                                            DialogUtils2.onEvent(SpanPicWordAddImmersiveActivity.this, "添加数字序号");
                                            break;
                                        case 1:
                                            contentEditText.addNumberedList(curWindowStartPos, curWindowEndPos, false);
                                            saved = false;
                                            modified = true;
                                            DialogUtils2.onEvent(SpanPicWordAddImmersiveActivity.this, "取消数字序号");
                                            break;
                                    }
                                }
                            });
                }
                // The return sits inside the try block. If an exception is thrown, execution falls
                // out of the catch and reaches the end of the method, which has nothing after it,
                // so the failure is silent.
                return;
            } catch (Throwable ignored) {
            }
        } else if (code == 3) {
            showTitleMenuDialog();
        } else if (code == 6) {
            // 复制选中内容、当前段落或全部内容
            CharSequence text = contentEditText.getText();
            try {
                CharSequence cur = contentEditText.getSelectionSeq();
                // When there is a selection, it is copied straight away with no dialog. A null
                // result means there is no selection, and the user is then asked to choose between
                // copying the current line or the whole text.
                if (cur != null) {
                    ClipboardUtils.copyToClipboard(getString(R.string.app_name), cur);
                    ToastHelper.showShortToast(getString(2131887568));
                    return;
                }
                // Immersive mode is applied again before the copy dialog, because opening a dialog
                // can bring the system bars back.
                applyImmersiveMode();
                showListDialog(getString(2131886508), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903053),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    CharSequence seq = contentEditText.getCurLineText();
                                    ClipboardUtils.copyToClipboard(getString(R.string.app_name), seq);
                                } else {
                                    ClipboardUtils.copyToClipboard(getString(R.string.app_name), text);
                                }
                                ToastHelper.showShortToast(getString(2131887568));
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(2131886659));
            }
            return;
        } else if (code == 9) {
            startActivity(new Intent(this, SettingColorCodeActivity.class));
            return;
        } else if (code == 12) {
            // 插入
            EditTextHelper.showInsertDialog(this, contentEditText, false);
            return;
        } else if (code == 17) {
            openSettingToolSearch(getString(2131888276));
            return;
        } else if (code == 32) {
            openSettingToolSearch(getString(2131887903));
            return;
        } else if (code == 43) {
            // 打段落标记
            try {
                int start = contentEditText.getSelectionStart();
                contentEditText.insertBlockSpan(start, contentEditText.getCurrentTextColor());
            } catch (Exception e) {
                ToastHelper.showShortToast(getString(2131887619));
            }
            return;
        } else if (code == 47) {
            // 选中段落
            try {
                contentEditText.selectCurrentItem(true);
                DialogUtils2.onEvent(SpanPicWordAddImmersiveActivity.this, "选中段落2");
            } catch (Throwable e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(2131887619));
            }
            return;
        } else if (code == 14) {
            openSettingEditSearch(getString(2131887904));
            return;
        } else if (code == 15) {
            // 字颜色
            applyFontColor(false, true);
            return;
        } else if (code == 19) {
            // 段落加粗
            try {
                contentEditText.applyBoldToCurrentLine();
                saved = false;
                modified = true;
                DialogUtils2.onEvent(SpanPicWordAddImmersiveActivity.this, "段落加粗");
            } catch (Throwable ignored) {
            }
            return;
        } else if (code == 20) {
            showTableListDialog();
            // Immersive mode is re-applied after the table list dialog opens. The mind map dialog
            // below does the same.
            applyImmersiveMode();
            return;
        } else if (code == 21) {
            // 段落文字大小
            try {
                contentEditText.setFontSizeToLine();
                saved = false;
                modified = true;
                DialogUtils2.onEvent(SpanPicWordAddImmersiveActivity.this, "段落文字大小");
            } catch (Throwable ignored) {
            }
            return;
        } else if (code == 22) {
            // 段背景颜色
            applyFontColor(true, true);
            return;
        } else if (code == 23) {
            showMindMapListDialog();
            applyImmersiveMode();
            return;
        } else if (code == 27) {
            // 段落下划线
            try {
                contentEditText.selectCurrentLine();
                saved = false;
                modified = true;
                DialogUtils2.onEvent(SpanPicWordAddImmersiveActivity.this, "段落下划线");
            } catch (Throwable ignored) {
            }
            return;
        } else if (code == 28) {
            // 段落置顶
            try {
                // Moving a paragraph clears saved but does not set modified, unlike the style
                // changes in the branches around it.
                contentEditText.editTableAtCursor();
                saved = false;
                DialogUtils2.onEvent(SpanPicWordAddImmersiveActivity.this, "段落置顶");
            } catch (Throwable e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(2131887619));
            }
            return;
        } else if (code == 29) {
            // 段落置底
            try {
                contentEditText.convertLineToBlock();
                saved = false;
                DialogUtils2.onEvent(SpanPicWordAddImmersiveActivity.this, "段落置底");
            } catch (Throwable e) {
                e.printStackTrace();
                ToastHelper.showShortToast(getString(2131887619));
            }
            return;
        } else if (code == 36) {
            // 段落倾斜
            try {
                contentEditText.applyItalicToLine();
                saved = false;
                modified = true;
                DialogUtils2.onEvent(SpanPicWordAddImmersiveActivity.this, "段落倾斜");
            } catch (Throwable ignored) {
            }
            return;
        } else if (code == 37) {
            //段落删除线
            try {
                contentEditText.applyStrikethroughToLine();
                saved = false;
                modified = true;
                DialogUtils2.onEvent(SpanPicWordAddImmersiveActivity.this, "段落删除线");
            } catch (Throwable ignored) {
            }
            return;
        } else if (code == 38) {
            // 格式化
            try {
                // Reformatting changes neither saved nor modified.
                contentEditText.refreshStyles();
                DialogUtils2.onEvent(SpanPicWordAddImmersiveActivity.this, "格式化");
            } catch (Throwable ignored) {
            }
            return;
        }
    }

    private void applyToolBackground(ImageView ivBg, Uri bgUrl, boolean isNightMode) {
        ivBg.setImageURI(bgUrl);
        int color = 0;
        if (isNightMode) {
            color = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_night", ResourceUtils.getColor(2131099858));
        } else {
            color = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_tool_bg_color_day", ResourceUtils.getColor(2131099857));
        }
        // When there is no background image, the stored tool color and the plain divider colors
        // are applied as they are. The branch below fades them so the image can show through.
        if (bgUrl == null) {
            if (isNightMode) {
                findViewById(R.id.bottom_view1).setBackgroundColor(color);
                findViewById(R.id.bottom_view_2).setBackgroundColor(color);
                findViewById(R.id.iv_settings).setBackgroundColor(color);
                findViewById(R.id.start_ll).setBackgroundColor(color);
                findViewById(R.id.start_ll1).setBackgroundColor(color);
                findViewById(R.id.end_ll).setBackgroundColor(color);
                findViewById(R.id.end_ll1).setBackgroundColor(color);
                int colorLine = ResourceUtils.getColor(2131099787);
                findViewById(R.id.line101).setBackgroundColor(colorLine);
                findViewById(R.id.line102).setBackgroundColor(colorLine);
                findViewById(R.id.line103).setBackgroundColor(colorLine);
                findViewById(R.id.line104).setBackgroundColor(colorLine);
                findViewById(R.id.line105).setBackgroundColor(colorLine);
                findViewById(R.id.line106).setBackgroundColor(colorLine);
                findViewById(R.id.line107).setBackgroundColor(colorLine);
                LinearLayout topLl = findViewById(R.id.top_ll);
                // Only LineView children of top_ll are recolored, so the buttons in the same row
                // keep their own backgrounds.
                for (int i = 0; i < topLl.getChildCount(); i++) {
                    View v = topLl.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
                LinearLayout topLl2 = findViewById(R.id.top_ll2);
                for (int i = 0; i < topLl2.getChildCount(); i++) {
                    View v = topLl2.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
            } else {
                View view = findViewById(R.id.bottom_view1);
                view.setBackgroundColor(color);
                findViewById(R.id.bottom_view_2).setBackgroundColor(color);
                findViewById(R.id.iv_settings).setBackgroundColor(color);
                findViewById(R.id.start_ll).setBackgroundColor(color);
                findViewById(R.id.start_ll1).setBackgroundColor(color);
                findViewById(R.id.end_ll).setBackgroundColor(color);
                findViewById(R.id.end_ll1).setBackgroundColor(color);
                int colorLine = ResourceUtils.getColor(2131099784);
                findViewById(R.id.line101).setBackgroundColor(colorLine);
                findViewById(R.id.line102).setBackgroundColor(colorLine);
                findViewById(R.id.line103).setBackgroundColor(colorLine);
                findViewById(R.id.line104).setBackgroundColor(colorLine);
                findViewById(R.id.line105).setBackgroundColor(colorLine);
                findViewById(R.id.line106).setBackgroundColor(colorLine);
                findViewById(R.id.line107).setBackgroundColor(colorLine);
                LinearLayout topLl = findViewById(R.id.top_ll);
                for (int i = 0; i < topLl.getChildCount(); i++) {
                    View v = topLl.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
                LinearLayout topLl2 = findViewById(R.id.top_ll2);
                for (int i = 0; i < topLl2.getChildCount(); i++) {
                    View v = topLl2.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
            }
        } else {
            // 有背景图时，默认工具栏颜色改为半透明
            if ((color == ResourceUtils.getColor(2131099858)
                    || color == ResourceUtils.getColor(2131099857))) {
                // Color.alpha gives a value from 0 to 255. For example, an opaque default of
                // 0xFFxxxxxx has alpha 255, which is over 50, so it gets faded. A color already at
                // alpha 50 or below is left as it is.
                int alpha = Color.alpha(color);
                if (alpha > 50) {
                    // The shared toolbar color is faded only when it still equals one of the two
                    // default tool colors and its alpha is above 50. A custom color chosen in
                    // settings keeps its own alpha.
                    color = alpha50(color);
                }
            }
            if (isNightMode) {
                findViewById(R.id.bottom_view1).setBackgroundColor(color);
                findViewById(R.id.bottom_view_2).setBackgroundColor(color);
                findViewById(R.id.iv_settings).setBackgroundColor(color);
                findViewById(R.id.start_ll).setBackgroundColor(color);
                findViewById(R.id.start_ll1).setBackgroundColor(color);
                findViewById(R.id.end_ll).setBackgroundColor(color);
                findViewById(R.id.end_ll1).setBackgroundColor(color);
                // When there is a background image, the divider color goes through alpha90 while
                // the toolbar color only goes through alpha50 when it is a default. This means a
                // custom toolbar color can stay opaque while its dividers are faded.
                int colorLine = alpha90(ResourceUtils.getColor(2131099787));
                findViewById(R.id.line101).setBackgroundColor(colorLine);
                findViewById(R.id.line102).setBackgroundColor(colorLine);
                findViewById(R.id.line103).setBackgroundColor(colorLine);
                findViewById(R.id.line104).setBackgroundColor(colorLine);
                findViewById(R.id.line105).setBackgroundColor(colorLine);
                findViewById(R.id.line106).setBackgroundColor(colorLine);
                findViewById(R.id.line107).setBackgroundColor(colorLine);
                LinearLayout topLl = findViewById(R.id.top_ll);
                for (int i = 0; i < topLl.getChildCount(); i++) {
                    View v = topLl.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
                LinearLayout topLl2 = findViewById(R.id.top_ll2);
                for (int i = 0; i < topLl2.getChildCount(); i++) {
                    View v = topLl2.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
            } else {
                View view = findViewById(R.id.bottom_view1);
                view.setBackgroundColor(color);
                findViewById(R.id.bottom_view_2).setBackgroundColor(color);
                findViewById(R.id.iv_settings).setBackgroundColor(color);
                findViewById(R.id.start_ll).setBackgroundColor(color);
                findViewById(R.id.start_ll1).setBackgroundColor(color);
                findViewById(R.id.end_ll).setBackgroundColor(color);
                findViewById(R.id.end_ll1).setBackgroundColor(color);
                int colorLine = alpha90(ResourceUtils.getColor(2131099784));
                findViewById(R.id.line101).setBackgroundColor(colorLine);
                findViewById(R.id.line102).setBackgroundColor(colorLine);
                findViewById(R.id.line103).setBackgroundColor(colorLine);
                findViewById(R.id.line104).setBackgroundColor(colorLine);
                findViewById(R.id.line105).setBackgroundColor(colorLine);
                findViewById(R.id.line106).setBackgroundColor(colorLine);
                findViewById(R.id.line107).setBackgroundColor(colorLine);
                LinearLayout topLl = findViewById(R.id.top_ll);
                for (int i = 0; i < topLl.getChildCount(); i++) {
                    View v = topLl.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
                LinearLayout topLl2 = findViewById(R.id.top_ll2);
                for (int i = 0; i < topLl2.getChildCount(); i++) {
                    View v = topLl2.getChildAt(i);
                    if (v instanceof LineView) {
                        v.setBackgroundColor(colorLine);
                    }
                }
            }
        }
    }

    private void showMoreDialog() {
        showListDialog(getString(2131886508), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903074), new ImageSourceDialogListener(this));
    }

    private void importFileWithPermission(boolean isMd) {
        SpanPicWordAddImmersiveActivity that = this;
        // The export starts only through the permission request callback, so nothing is written
        // until manage-file permission has been handled.
        requestManageFilePermission(() -> {
            PdfExport.exportEditText(that.contentEditText, that, new ExportResultCallback(that, isMd));
        });
    }

    private void showCharPicker() {
        try {
            // The keyboard is hidden first so the character dialog is not covered by it. A failure
            // here is only logged, and the dialog still opens.
            KeyboardUtils2.hideSoftInputForView(contentEditText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only one secure view dialog is shown at a time, so repeated taps while it is open return
        // early.
        if (DialogUtils.isSecureViewDialogShowing()) {
            return;
        }
        View viewRoot = LayoutInflater.from(this).inflate(2131493255, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(viewRoot);
        RecyclerView rv = viewRoot.findViewById(R.id.recycle_view);
        rv.setLayoutManager(new FixGridLayoutManager(this, 6, RecyclerView.VERTICAL, false));
        boolean isDark = isNightMode();
        viewRoot.findViewById(R.id.header_background).setBackgroundColor(ResourceUtils.getColor(isDark ? 2131099779 : 2131099778));

        String[] charArray = ResourceUtils.getResourceStringArray(2130903050);
        String[] charNameArray = ResourceUtils.getResourceStringArray(2130903049);

        List<ChooseCharEntity> chars = new ArrayList<>();
        // The name array is indexed with the same i as the character array, so it must have at
        // least as many entries as the character array. PinyinUtils.parseInt turns each name into the
        // cursor offset used after insertion, with 1 as the fallback.
        for (int i = 0; i < charArray.length; i++) {
            chars.add(new ChooseCharEntity(PinyinUtils.parseInt(charNameArray[i], 1), charArray[i]));
        }

        ChooseCharRvAdapter adapter = new ChooseCharRvAdapter(this, chars);
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The bounds check guards against stale clicks. The dialog is dismissed even when
                // the position is out of range.
                if (position >= 0 && position < adapter.getItemCount()) {
                    ChooseCharEntity entity = adapter.getData().get(position);
                    int index = entity.getIndex();
                    String text = entity.getName();
                    int start = contentEditText.getSelectionStart();
                    Editable edit = contentEditText.getText();
                    if (edit != null) {
                        // The character is inserted at the selection start. The cursor is then
                        // placed index characters past that point. For example, if start is 10 and
                        // index is 1, the cursor lands at 11. A position past the end of the text
                        // throws, and the exception is swallowed.
                        edit.insert(start, text);
                        try {
                            contentEditText.setSelection(start + index);
                        } catch (Exception ignored) {

                        }
                    }
                }

                DialogUtils.dismissSecureViewDialog();
            }
        });
        rv.setAdapter(adapter);

        // The dialog is shown only while the activity is visible. Otherwise the built view is
        // discarded.
        if (isActVisible()) {
            DialogUtils.showSecureViewDialog(this, viewRoot, true, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                }
            }, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // After the dialog closes, the 150 ms delay gives the dismissal time to finish
                    // before the soft keyboard is toggled back.
                    AsyncUtils.delay(150L, TimeUnit.MILLISECONDS, new Consumer<Long>() {
                        @Override
                        public void accept(Long value) {
                            KeyboardUtils2.toggleSoftInput2();
                        }
                    });
                }
            });
        }
    }

    private void bindNote(Note note) {
        noteId = note.getId();
        appWidgetId = note.getAppWidgetId();
        audioPath = note.getVoiceFilePath();
        voiceDuration = note.getVoiceDuration();
        bgFilePath = note.getBgFilePath();

        contentEditText.setNoteId(note.getId());

        // A note with a voice file hides the attach and action buttons, so only one recording is
        // kept per note.
        if (audioPath != null) {
            findViewById(R.id.ll_audio).setVisibility(View.VISIBLE);
            findViewById(R.id.play_image).setVisibility(View.VISIBLE);
            findViewById(R.id.fl_seek_bar).setVisibility(View.VISIBLE);
            attachButton.setVisibility(View.GONE);
            closeImage.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);

            // Duration is in seconds: 125 becomes "02:05"; the seek bar max uses the same unit.
            int minutes = voiceDuration / 60;
            int seconds = voiceDuration % 60;
            currentTimeView.setText(String.format("%02d:%02d", minutes, seconds));

            audioSeekBar.setMax(voiceDuration);
            audioSeekBar.setEnabled(true);
        } else {
            findViewById(R.id.ll_audio).setVisibility(View.GONE);
            findViewById(R.id.play_image).setVisibility(View.GONE);
            findViewById(R.id.fl_seek_bar).setVisibility(View.GONE);
            attachButton.setVisibility(View.VISIBLE);
            closeImage.setVisibility(View.GONE);
            actionButton.setVisibility(View.VISIBLE);
            audioSeekBar.setEnabled(false);
        }

        customColor = note.getCustomColor();
        colorCode = note.getColorCode();
        // Preference 0 shows the last-modified time, any other value the creation time.
        if (PreferenceUtils.getInt("sp_key_of_time_type_edit", 0) == 0) {
            addNoteHintView.setText(DateTimeUtils.formatFriendlyTime(note.getTimeMills()));
        } else {
            addNoteHintView.setText(DateTimeUtils.formatFriendlyTime(note.getCreateTimeMills()));
        }

        final String content = note.getContent();
        int fontSize = PreferenceUtils.getInt("sp_key_of_note_font_size", 18);
        UiUtils.setTextSizeDp(fontSize, contentEditText);

        String picPath = note.getPicFilePath();
        if (!TextUtils.isEmpty(picPath)) {
            // A '#'-joined list is split into one box entry per path; joinPicPaths builds the same
            // format, so a path containing '#' would not survive the round trip.
            if (picPath.contains("#")) {
                String[] paths = picPath.split("#");
                for (String path : paths) {
                    imageBox.addImage(path);
                }
            } else {
                imageBox.addImage(picPath);
            }
        }

        // Posted so the text is set after the view is attached and laid out; the formatting passes
        // below depend on the plain text already being in place.
        contentEditText.post(new Runnable() {
            @Override
            public void run() {
                contentEditText.setText(content);
                try {
                    contentEditText.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                contentEditText.loadFormattedText(content);
                contentEditText.applyMarkupTags(contentEditText.getText().toString());
                contentEditText.restoreStyles();
                // Without this, the first undo would revert the loaded note to the empty editor.
                contentEditText.clearUndoStacks();
                try {
                    // Re-setting the text after markup, styles and undo clearing re-applies the
                    // resulting spans; clearing undo first keeps loading the note from becoming an
                    // undoable step.
                    contentEditText.setText(contentEditText.getText());
                    contentEditText.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The count is the length of the final text including span placeholders, e.g.
                // "(42字)" for 42 chars.
                countView.setText("(" + contentEditText.getText().length() + "字)");
            }
        });
    }

    private void showInsertMenu() {
        showListDialog(getString(R.string.insert_image), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.img_source), new ImageSourceMenuListener(this));
    }

    /**
     * 根据文字生成二维码图片并插入到指定位置
     */
    private void insertPicAt(final int position, final String picName) {
        showDialog();
        final SpanPicWordAddImmersiveActivity activity = this;
        ((ObservableSubscribeProxy) Observable.just(picName).map(qrText -> createQrBitmap(qrText)).compose(AsyncUtils.applySchedulers())
            .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this))))
            .subscribe((Consumer<Bitmap>) bitmap -> {
                // A null bitmap only closes the progress dialog; nothing is inserted and no toast
                // is shown.
                if (bitmap != null) {
                    final String path = ShareImageUtils.saveCacheImage(activity, bitmap, null);
                    if (path != null) {
                        // Resetting isEditing after a programmatic insert appears throughout this
                        // class wherever content changes without typing.
                        isEditing = false;
                        contentEditText.insertPhotoAt(position, path, bitmap);
                    } else {
                        ToastHelper.show(getString(R.string.save_failed));
                    }
                }
                closeDialog();
            }, (Consumer<Throwable>) throwable -> {
                closeDialog();
            });
    }

    private void openMindMapInsert() {
        final SpanPicWordAddImmersiveActivity activity = this;
        // Request code 128 marks mind-map results and 120 table results; both pass tempNoteId so
        // the inserted content links to this note.
        requestManageFilePermission(() -> activity.startActivityForResult(new android.content.Intent(activity, MindMapInsertActivity.class).putExtra("noteId", tempNoteId), 128));
    }

    /**
     * Joins images as "a#b#c" with the trailing '#' removed; returns null when the box is absent
     * or empty, never "".
     */
    private String joinPicPaths() {
        if (imageBox == null) return null;
        List<String> list = imageBox.getAllImages();
        if (!CollectionUtils.isEmpty(list)) {
            StringBuilder builder = new StringBuilder();
            boolean hasReplace = false;
            for (String pic : list) {
                builder.append(pic).append("#");
                hasReplace = true;
            }
            if (hasReplace) {
                // Removes only the final separator, so a single image gives "a" with no '#'.
                builder.deleteCharAt(builder.length() - 1);
            }
            return builder.toString();
        }
        return null;
    }

    private void exportAsPic() {
        requestManageFilePermission(() -> {
            try {
                showTextInputDialog();
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.show(getString(R.string.export_fail));
            }
        });
    }

    private void openTableInsert() {
        final SpanPicWordAddImmersiveActivity activity = this;
        requestManageFilePermission(() -> activity.startActivityForResult(new android.content.Intent(activity, TableInsertActivity.class).putExtra("noteId", tempNoteId), 120));
    }

    /**
     * The "last" and "next" result actions tell the caller which neighbouring note to open; the
     * empty animations keep the switch from flashing.
     */
    private void finishToPrevious() {
        setResult(RESULT_OK, new android.content.Intent("last"));
        finish();
        overridePendingTransition(R.anim.no, R.anim.no);
    }

    private void selectTemplate() {
        try {
            KeyboardUtils2.hideSoftInputForView(contentEditText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        NoteDirUtils.showChooseDirDialog(this, (id, name, path) -> {
            dirId = id;
            isEditing = false;
        });
    }

    private void finishToNext() {
        setResult(RESULT_OK, new android.content.Intent("next"));
        finish();
        overridePendingTransition(R.anim.no, R.anim.no);
    }

    private void undo() {
        contentEditText.undo2();
    }

    private void openRandomName() {
        showDialog();
        final SpanPicWordAddImmersiveActivity activity = this;
        checkVip((cancelListener, proListener, chooseTemplateListener, changeDirListener, setPwdListener, autoArrangementChangedListener, alarmListener, shortcutOrWidgetListener, dataListener, themeChangeListener, randomNameListener, mindMapListener) -> {
            closeDialog();
            activity.startActivity(new android.content.Intent(activity, RandomNameActivity.class));
        });
    }

    private void redo() {
        contentEditText.undo();
    }

    private void handleProcessText(Intent intent) {
        fromExternalIntent = true;
        // EXTRA_PROCESS_TEXT exists from API 23 only; on older devices the intent is still flagged
        // as external but its text is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (text != null) {
                contentEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        contentEditText.setText(text);
                        contentEditText.setSelection(contentEditText.getText().length());
                    }
                });
            }
        }
    }

    private void copySelectedText() {
        // The selection is kept in lastText so it is still available after the copy call.
        lastText = contentEditText.getSelectionText();
        if (TextUtils.isEmpty(lastText)) {
            ToastHelper.show(getString(R.string.msg_not_select_copy_text));
            return;
        }
        AlarmHelper.showAlarmOptions(this, contentEditText, lastText);
    }

    /**
     * Text, if any, replaces the content first and an attached stream is then inserted after it,
     * in the same posted run so the cursor is already at the end.
     */
    private void handleSharedText(Intent intent) {
        fromExternalIntent = true;
        final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            contentEditText.post(new Runnable() {
                @Override
                public void run() {
                    contentEditText.setText(text);
                    contentEditText.setSelection(contentEditText.getText().length());
                    final Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (imageUri != null) {
                        isEditing = false;
                        String path = FileUtils.copyUriToTempFile(getContext(), imageUri, true);
                        contentEditText.insertPhotoFromUri(path, imageUri);
                    }
                }
            });
        } else {
            contentEditText.post(new Runnable() {
                @Override
                public void run() {
                    final Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (imageUri != null) {
                        isEditing = false;
                        String path = FileUtils.copyUriToTempFile(getContext(), imageUri, true);
                        contentEditText.insertPhotoFromUri(path, imageUri);
                    }
                }
            });
        }
    }

    private void stopVoice() {
        if (audioPlayer != null && audioPlayer.isPlaying()) {
            audioPlayer.stop();
            closeImage.setImageResource(R.drawable.ic_speaker_2);
            ToastHelper.show(getString(R.string.voice_play_end));
        }
    }

    /**
     * Each stream is routed by MIME type: audio loads as the voice file, image is inserted, a null
     * type is treated as an image and other types are skipped.
     */
    private void handleSharedStreams(Intent intent) {
        fromExternalIntent = true;
        final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            contentEditText.post(new Runnable() {
                @Override
                public void run() {
                    contentEditText.setText(text);
                    contentEditText.setSelection(contentEditText.getText().length());
                    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (imageUris != null) {
                        for (Uri imageUri : imageUris) {
                            if (imageUri != null) {
                                isEditing = false;
                                String type = getContentResolver().getType(imageUri);
                                if (type == null) {
                                    contentEditText.insertPhotoFromUri(FileUtils.copyUriToTempFile(getContext(), imageUri, true), imageUri);
                                } else {
                                    if (type.toLowerCase().contains("audio")) {
                                        String path = FileUtils.copyUriToTempFile(getContext(), imageUri, true);
                                        // The mp3 flag comes only from the MIME type string, so
                                        // any other audio type is loaded as non-mp3.
                                        boolean isMp3 = type.toLowerCase().contains("mp3");
                                        loadVoiceFile(path == null ? null : new File(path), imageUri, isMp3);
                                    } else if (type.contains("image")) {
                                        contentEditText.insertPhotoFromUri(FileUtils.copyUriToTempFile(getContext(), imageUri, true), imageUri);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        } else {
            contentEditText.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (imageUris != null) {
                        for (Uri imageUri : imageUris) {
                            if (imageUri != null) {
                                isEditing = false;
                                String type = getContentResolver().getType(imageUri);
                                if (type == null) {
                                    contentEditText.insertPhotoFromUri(FileUtils.copyUriToTempFile(getContext(), imageUri, true), imageUri);
                                } else {
                                    if (type.toLowerCase().contains("audio")) {
                                        String path = FileUtils.copyUriToTempFile(getContext(), imageUri, true);
                                        boolean isMp3 = type.toLowerCase().contains("mp3");
                                        loadVoiceFile(path == null ? null : new File(path), imageUri, isMp3);
                                    } else if (type.contains("image")) {
                                        contentEditText.insertPhotoFromUri(FileUtils.copyUriToTempFile(getContext(), imageUri, true), imageUri);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    private void pickSignColor(int selectedColor, final ChooseColorRvAdapter adapter) {
        applyImmersiveMode();
        ColorPickerUtils.showColorPicker(this, null, "sp_key_of_note_sign_color", selectedColor, NoteRepository.getHistoryColors(3), new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                NoteRepository.recordHistoryColor(color, 3);
                customColor = color;
                // Blends 10% of the chosen colour into white for the bar background, while the
                // text gets the full colour.
                int alphaColor = QMUIColorHelper.computeColor(Color.WHITE, color, 0.1f);
                int colorWithOpacity = getBackgroundColor(alphaColor);
                colorBar.setBackgroundColor(colorWithOpacity);
                contentEditText.setTextColor(color);
                if (adapter != null) {
                    adapter.setSelectedColor(color);
                }
            }
        });
    }

    private void handleSharedFile(Intent intent) {
        fromExternalIntent = true;
        final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (text != null) {
            contentEditText.post(new Runnable() {
                @Override
                public void run() {
                    contentEditText.setText(text);
                    contentEditText.setSelection(contentEditText.getText().length());
                    final Uri attItem = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (attItem != null) {
                        isEditing = false;
                        final String path = FileUtils.copyUriToTempFile(getContext(), attItem, true);
                        if (path != null) {
                            // A .txt attachment replaces the whole content, including any shared
                            // text set just before; the temp directory is cleared only after a
                            // successful read.
                            if (path.toLowerCase().endsWith(".txt")) {
                                File file = new File(path);
                                if (file.exists()) {
                                    String textContent = FileUtils.readTextFile(file);
                                    if (textContent != null) {
                                        contentEditText.setText(textContent);
                                        FileUtils.deleteFile(FileUtils.getAppTempTxtDir().getAbsolutePath());
                                    }
                                }
                            } else {
                                contentEditText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        isEditing = false;
                                        // Only the .mp3 and .wav extensions count as audio; every
                                        // other non-txt path is inserted as a photo.
                                        if (path.toLowerCase().endsWith(".mp3") || path.toLowerCase().endsWith(".wav")) {
                                            boolean isMp3 = path.toLowerCase().endsWith("mp3");
                                            loadVoiceFile(new File(path), attItem, isMp3);
                                        } else {
                                            contentEditText.insertPhotoFromUri(FileUtils.copyUriToTempFile(getContext(), attItem, true), attItem);
                                        }
                                    }
                                });
                            }
                        } else {
                            ToastHelper.show(getString(R.string.msg_obtain_path_failed));
                        }
                    }
                }
            });
        } else {
            // Without shared text the .txt read runs immediately rather than posted, so it may
            // happen before the editor is laid out.
            final Uri attItem = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (attItem != null) {
                final String path = FileUtils.copyUriToTempFile(getContext(), attItem, true);
                if (path != null) {
                    if (path.toLowerCase().endsWith(".txt")) {
                        File file = new File(path);
                        if (file.exists()) {
                            String textContent = FileUtils.readTextFile(file);
                            if (textContent != null) {
                                contentEditText.setText(textContent);
                                FileUtils.deleteFile(FileUtils.getAppTempTxtDir().getAbsolutePath());
                            }
                        }
                    } else {
                        contentEditText.post(new Runnable() {
                            @Override
                            public void run() {
                                isEditing = false;
                                if (path.toLowerCase().endsWith(".mp3") || path.toLowerCase().endsWith(".wav")) {
                                    boolean isMp3 = path.toLowerCase().endsWith("mp3");
                                    loadVoiceFile(new File(path), attItem, isMp3);
                                } else {
                                    contentEditText.insertPhotoFromUri(FileUtils.copyUriToTempFile(getContext(), attItem, true), attItem);
                                }
                            }
                        });
                    }
                } else {
                    ToastHelper.show(getString(R.string.msg_obtain_path_failed));
                }
            }
        }
    }

    private void applyFontColor(final boolean isBgColor, boolean isHolder) {
        // Start and end are captured now because the picker below is asynchronous and the
        // selection may move before a colour is chosen.
        final int start = contentEditText.getSelectionStart();
        final int end = contentEditText.getSelectionEnd();
        // With no selection the edit applies to the span under the cursor; a false return means
        // there is no such span, so a hint is shown and nothing is marked changed.
        if (start == end) {
            if (isBgColor) {
                if (contentEditText.removeBgColorAtSelection()) {
                    isContentChanged = true;
                    isEditing = false;
                } else {
                    ToastHelper.show("请选择要修改背景色的文字");
                }
            } else {
                if (contentEditText.removeTextColorAtSelection()) {
                    isContentChanged = true;
                    isEditing = false;
                } else {
                    ToastHelper.show("请选择要修改颜色的文字");
                }
            }
            return;
        }
        final int sourceColor = PreferenceUtils.getInt(
                isBgColor ? "sp_key_of_note_font_bg_color" : "sp_key_of_note_font_color",
                isBgColor ? Color.parseColor("#80d76c00") : Color.RED);
        boolean tempJustModify = PreferenceUtils.getBoolean(isBgColor ? "sp_key_of_tool_bg_just_last_color" : "sp_key_of_tool_text_just_last_color",
                false);
        // 设置项与本次操作二者恰有其一要求时直接套用上次颜色，否则弹出取色器
        if ((tempJustModify && !isHolder) || (!tempJustModify && isHolder)) {
            try {
                if (isBgColor) {
                    contentEditText.applyBgColor(start, end, sourceColor, 0L, true);
                } else {
                    contentEditText.applyTextColor(start, end, sourceColor, 0L, true);
                }
            } catch (Exception ignored) {
            }
            isContentChanged = true;
            isEditing = false;
        } else {
            applyImmersiveMode();
            ColorPickerUtils.showColorPicker(this, null, isBgColor ? "sp_key_of_note_font_bg_color" : "sp_key_of_note_font_color", isBgColor ? Color.parseColor("#80d76c00") : Color.RED,
                    NoteRepository.getHistoryColors(isBgColor ? 1 : 0), new ColorPickerUtils.OnColorResultListener() {
                        @Override
                        public void onResult(int color) {
                            // Group 1 holds background history, 0 text colour history and 3 sign
                            // colour history; each picker reads and writes its own group.
                            NoteRepository.recordHistoryColor(color, isBgColor ? 1 : 0);
                            try {
                                if (isBgColor) {
                                    contentEditText.applyBgColor(start, end, color, 0L, true);
                                } else {
                                    contentEditText.applyTextColor(start, end, color, 0L, true);
                                }
                                isContentChanged = true;
                                isEditing = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * 从分享内容中加载文本
     * @param intent
     */
    private void loadTextFromIntent(Intent intent) {
        // Plain-text shares carry the file in the data URI, while other shares carry it in
        // EXTRA_STREAM; both paths then accept only .txt and .json files.
        if ("text/plain".equals(intent.getType())) {
            Uri uri = intent.getData();
            if (uri == null) {
                ToastHelper.show(getString(2131887565));
            } else {
                String path = FileUtils.copyUriToTempFile(this, uri, true);
                if (path == null) {
                    ToastHelper.show(getString(2131887565));
                } else {
                    if (path.toLowerCase().endsWith(".txt")
                            || path.toLowerCase().endsWith(".json")) {
                        File file = new File(path);
                        // A missing file is ignored silently, unlike the other failures which show
                        // a toast.
                        if (file.exists()) {
                            String text = FileUtils.readTextFile(file);
                            contentEditText.setText(text);
                        }
                    } else {
                        ToastHelper.show(getString(2131887565));
                    }
                }
            }
        } else {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri == null) {
                ToastHelper.show(getString(2131887565));
            } else {
                String path = FileUtils.copyUriToTempFile(this, uri, true);
                if (path == null) {
                    ToastHelper.show(getString(2131887565));
                } else {
                    if (path.toLowerCase().endsWith(".txt")
                            || path.toLowerCase().endsWith(".json")) {
                        File file = new File(path);
                        if (file.exists()) {
                            String text = FileUtils.readTextFile(file);
                            contentEditText.setText(text);
                        }
                    } else {
                        ToastHelper.show(getString(2131887565));
                    }
                }
            }
        }
    }

    /**
     * Plays the attached audio from the seek bar position, or stops it if already playing. The
     * player is created lazily and reused across calls. Throws if the audio path cannot be read or
     * prepared.
     */
    private void togglePlayback() throws IOException {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            cancelDisposable(imageDisposable);
            playImage.setImageResource(2131231489);
        } else {
            playImage.setImageResource(2131231621);
            // reset() is required before setDataSource(), because a player reused from an earlier
            // play would otherwise be in the wrong state and throw.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(audioPath);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion the bar is pinned to its maximum, so the next play starts from
                    // the beginning because progress is no longer below max.
                    audioSeekBar.setProgress(audioSeekBar.getMax());
                    cancelDisposable(imageDisposable);
                    long totalSec = audioSeekBar.getMax();
                    long min = totalSec / 60;
                    long sec = totalSec % 60;
                    bottomLabel.setText(String.format("%02d:%02d", min, sec));
                    playImage.setImageResource(2131231489);
                }
            });
            // Duration is truncated to whole seconds, e.g. 125400 ms gives 125, shown as 02:05,
            // and it also becomes the seek bar maximum.
            int secondCounts = mediaPlayer.getDuration() / 1000;
            voiceDuration = secondCounts;
            long min = secondCounts / 60;
            long sec = secondCounts % 60;
            currentTimeView.setText(String.format("%02d:%02d", min, sec));
            audioSeekBar.setMax(voiceDuration);
            mediaPlayer.start();
            if (audioSeekBar.getProgress() < audioSeekBar.getMax()) {
                // The seek bar counts whole seconds, so its progress is scaled by 1000 to
                // milliseconds; resuming is skipped once playback had reached the end, which
                // restarts from zero.
                int progress = audioSeekBar.getProgress() * 1000;
                if (progress < mediaPlayer.getDuration()) {
                    mediaPlayer.seekTo(progress);
                }
            }

            // A clip shorter than one second gets no progress ticker, since its maximum would be
            // zero.
            if (voiceDuration > 0) {
                // Any previous ticker is cancelled first so two intervals never update the same
                // views.
                cancelDisposable(imageDisposable);
                imageDisposable = AsyncUtils.interval(1L, TimeUnit.SECONDS, new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        // The ticker keeps running after a stop or pause, so it only updates while
                        // the player is actually playing.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            // Position is rounded up by one second so the label reaches the total
                            // at the last tick, e.g. 4300 ms shows 00:05.
                            int current = (mediaPlayer.getCurrentPosition() / 1000) + 1;
                            long min = current / 60;
                            long sec = current % 60;
                            audioSeekBar.setProgress(current);
                            bottomLabel.setText(String.format("%02d:%02d", min, sec));
                        }
                    }
                });
            }
        }
    }

    /**
     * 打开设置页面
     * @param content 搜索内容
     */
    private void openSettingEditSearch(String content) {
        Intent intent = new Intent(this, SettingEditActivity.class);
        intent.putExtra("searchContent", content);
        startActivity(intent);
    }

    /**
     * 更新笔记背景色
     * @param defaultBgColor 默认背景色
     * @return 修改后背景色
     */
    private int getBackgroundColor(int defaultBgColor) {
        return resolveBackgroundColor(defaultBgColor, isNightMode());
    }

    /**
     * 打开设置页面并执行工具设置搜索
     *
     * @param content 搜索内容
     */
    private void openSettingToolSearch(String content) {
        Intent intent = new Intent(this, SettingFunctionToolActivity.class);
        intent.putExtra("searchContent", content);
        startActivity(intent);
    }

    /**
     * 更新笔记背景色
     * @param defaultBgColor 默认背景色
     * @param nightMode 是否夜间模式
     * @return 修改后背景色
     */
    private int resolveBackgroundColor(int defaultBgColor, boolean nightMode) {
        if (isEditBgEnabled()) {
            // With a custom edit background, only the alpha comes from settings (default 153 out
            // of 255, about 60% opaque); the RGB comes from the night color or the given default.
            int alpha = PreferenceUtils.getInt("sp_key_of_note_edit_bg_alpha", 153);
            if (nightMode) {
                int color1 = ResourceUtils.getColor(2131099772);
                return Color.argb(
                        alpha,
                        Color.red(color1),
                        Color.green(color1),
                        Color.blue(color1)
                );

            } else {
                return Color.argb(
                        alpha,
                        Color.red(defaultBgColor),
                        Color.green(defaultBgColor),
                        Color.blue(defaultBgColor)
                );
            }
        } else {
            if (nightMode) {
                return ResourceUtils.getColor(2131099771);
            } else {
                return defaultBgColor;
            }
        }
    }

    private void applyImmersiveMode() {
        try {
            KeyboardUtils2.hideSoftInput(this);
        } catch (Exception ignored) {
        }
    }

    private void reloadFastWords() {
        updateToolbarVisibility();

        // Loads only non-markdown fast words, sorted by sort index and then newest first.
        List<NoteFastWord> data = LitePal.where("markdown = ?", "0")
                .order("sortIndex, createTime desc")
                .find(NoteFastWord.class);
        // The adapter may not exist yet, in which case the loaded data is dropped.
        if (fastWordAdapter != null) {
            fastWordAdapter.updateAll(data);
        }
    }

    private void showGuideOverlays() {
        // The guide shows only on the first visit; the flag is cleared when the overlay is
        // removed, not when it is shown.
        if (PreferenceUtils.getBoolean("sp_key_of_is_fist_add_note_page", true)) {
            HighlightGuide config = editorState = new HighlightGuide(this)
                    .autoRemove(false)
                    .intercept(true)
                    .enableNext()
                    .setOnNextListener(overlay -> {
                        // When the guide reaches the tool list step, the list is scrolled to its
                        // end so the last tools are in view.
                        if (overlay.getCurrentViewPosInfo().layoutId == 2131493060) {
                            functionToolRecyclerView.smoothScrollToPosition(functionToolAdapter.getItemCount());
                        }
                    })
                    .setOnLayoutListener((guideOverlay, layoutView, tipView) -> {
                        if (guideOverlay != null && guideOverlay.getCurrentViewPosInfo() != null) {
                            if (guideOverlay.getCurrentViewPosInfo().layoutId == 2131493060) {
                                functionToolRecyclerView.smoothScrollToPosition(functionToolAdapter.getItemCount());
                            }
                        }
                    })
                    .setOnRemoveCallback(() -> PreferenceUtils.putBoolean("sp_key_of_is_fist_add_note_page", false)).setClickCallback(() -> {
                        // A click advances to the next step, and removes the overlay after the
                        // last one.
                        if (editorState.isShowing() && editorState.isNext()) {
                            editorState.next();
                        } else {
                            editorState.remove();
                        }
                    });
            // Each highlight is added only if its view exists, and most only if visible, so the
            // number of steps depends on the current layout.
            if (addNoteHintView != null) {
                config.addHighLight(addNoteHintView,
                        2131493059,
                        new GuidePositionCalculator() {
                            @Override
                            public void getPosition(float absoluteX, float absoluteY, RectF viewRect, HighlightGuide.GuidePosition mCurrentPosition) {
                                // Positions the tip under the view, shifted 30 dp left of its
                                // horizontal center.
                                mCurrentPosition.rightMargin = viewRect.right - viewRect.width() / 2 - UiUtils.dpToPx(30);
                                mCurrentPosition.topMargin = viewRect.top + viewRect.height() + offset;
                            }
                        }, new GuideHideAnimator());
            }

            TextView childAt1 = findViewById(2131298164);
            if (childAt1 != null) {
                editorState.addHighLight(childAt1, 2131493043,
                        new GuidePositionCalculator() {
                            @Override
                            public void getPosition(float absoluteX, float absoluteY,
                                          RectF viewRect, HighlightGuide.GuidePosition mCurrentPosition) {
                                mCurrentPosition.rightMargin = viewRect.right - viewRect.width()/2-UiUtils.dpToPx(30);
                                mCurrentPosition.topMargin = viewRect.top + viewRect.height() + offset;
                            }

                        }, new GuideHideAnimator());
            }

            ImageView childAt2 = findViewById(2131296810);
            if (childAt2 != null) {
                editorState.addHighLight(childAt2, 2131493055,
                        new GuidePositionCalculator() {
                            @Override
                            public void getPosition(float absoluteX, float absoluteY, RectF viewRect, HighlightGuide.GuidePosition mCurrentPosition) {
                                mCurrentPosition.leftMargin = absoluteX;
                                mCurrentPosition.topMargin = viewRect.top + viewRect.height() + offset;
                            }
                        }, new GuideShowAnimator());
            }

            ImageView childAt3 = findViewById(2131296784);
            if (childAt3 != null) {
                editorState.addHighLight(childAt3, 2131493057,
                        new GuidePositionCalculator() {
                            @Override
                            public void getPosition(float absoluteX, float absoluteY, RectF viewRect, HighlightGuide.GuidePosition mCurrentPosition) {
                                mCurrentPosition.leftMargin = absoluteX;
                                mCurrentPosition.topMargin = viewRect.top + viewRect.height() + offset;
                            }
                        }, new GuideShowAnimator());
            }

            if (functionToolRecyclerView != null && functionToolRecyclerView.getVisibility() == View.VISIBLE) {
                editorState.addHighLight(functionToolRecyclerView,
                        2131493060, new GuideArrowStyle(), new GuideHideAnimator());
            }

            ImageView childAt = findViewById(2131296773);
            if (childAt != null && childAt.getVisibility() == View.VISIBLE) {
                editorState.addHighLight(childAt, 2131493058,
                        new GuidePositionCalculator() {
                            @Override
                            public void getPosition(float absoluteX, float absoluteY, RectF viewRect, HighlightGuide.GuidePosition mCurrentPosition) {
                                mCurrentPosition.leftMargin = absoluteX;
                                mCurrentPosition.topMargin = viewRect.top + viewRect.height() + offset;
                            }
                        }, new GuideHideAnimator());
            }

            View ibSort = findViewById(2131297581);
            if (ibSort != null && ibSort.getVisibility() == View.VISIBLE) {
                editorState.addHighLight(ibSort, 2131493040, new GuideArrowStyle(), new GuideHideAnimator());
            }

            if (imageBox != null && imageBox.getVisibility() == View.VISIBLE) {
                editorState.addHighLight(imageBox, 2131493064, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float absoluteX, float absoluteY, RectF viewRect, HighlightGuide.GuidePosition mCurrentPosition) {
                        // The image box tip is placed above the box by measuring its bottom margin
                        // from the box's bottom edge.
                        mCurrentPosition.rightMargin = 0;
                        mCurrentPosition.bottomMargin = absoluteY + viewRect.height() + offset;
                    }
                }, new GuideHideAnimator());
            }
            editorState.show();
        }
    }

    private void stopVoiceRecognition() {
        // Stopping is done only while recognition is running, so the icon and toast are not
        // changed otherwise.
        boolean recognized = audioPlayer != null && audioPlayer.isRecording();
        if (recognized) {
            audioPlayer.stop();
            closeImage.setImageResource(2131231833);
            ToastHelper.show(getString(2131887779));
        }
    }

    private void initOcrService() {
        HttpUtil.getInstance().init();
        OCR.getInstance(this).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken accessToken) {
                // Getting the token marks the state as changed; failures are only logged and leave
                // it unchanged.
                accessToken.getAccessToken();
                hasChanged = true;
            }

            @Override
            public void onError(OCRError error) {
                error.printStackTrace();
            }
        }, getApplicationContext());
    }

    private void refreshToolVisibility() {
        ImageView iconSmall = findViewById(2131296773);
        ImageView iconBig = findViewById(2131296774);
        // Both the small and big tool setting icons follow the same setting, which defaults to
        // shown.
        iconSmall.setVisibility(PreferenceUtils.getBoolean("sp_key_of_is_show_tool_setting_btn", true) ? View.VISIBLE : View.GONE);
        iconBig.setVisibility(PreferenceUtils.getBoolean("sp_key_of_is_show_tool_setting_btn", true) ? View.VISIBLE : View.GONE);
        if (functionToolAdapter != null) {
            functionToolAdapter.updateAll(FunctionSortUtils.loadFunctionSort(false));
        }
    }

    private void initRecyclerViews() {
        SwipeRecyclerView fastWordRv = findViewById(2131297895);
        SwipeRecyclerView fastWordRv2 = findViewById(2131297896);
        // Change animations are turned off so rebinding an item does not flash it.
        if (fastWordRv.getItemAnimator() != null) {
            ((SimpleItemAnimator) fastWordRv.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        if (fastWordRv2.getItemAnimator() != null) {
            ((SimpleItemAnimator) fastWordRv2.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        // Long press is used for editing a fast word, so drag on long press is off; drag is
        // started from the item touch listener instead.
        fastWordRv.setLongPressDragEnabled(false);
        fastWordRv2.setLongPressDragEnabled(false);

        fastWordRv.setLayoutManager(new FixLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        fastWordRv2.setLayoutManager(new FixLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        OnItemMoveListener fastWordMoveListener = new OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {
            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                // Items are only swapped within the same view type.
                if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                    return false;
                }
                final int fromPosition = srcHolder.getBindingAdapterPosition();
                final int toPosition = targetHolder.getBindingAdapterPosition();
                // A negative position means the holder is no longer bound to the adapter, so the
                // move is refused.
                if (fromPosition < 0 || toPosition < 0) {
                    return false;
                }
                // Only the in-memory list is reordered here; sort indexes are saved when the drag
                // ends.
                Collections.swap(fastWordAdapter.getData(), fromPosition, toPosition);
                fastWordAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }
        };
        fastWordRv.setOnItemMoveListener(fastWordMoveListener);
        fastWordRv2.setOnItemMoveListener(fastWordMoveListener);

        //长按事件
        OnItemLongClickListener longClickListener = new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View itemView, int adapterPosition) {
                editFastWord(itemView, adapterPosition);
            }
        };
        fastWordRv.setOnItemLongClickListener(longClickListener);
        fastWordRv2.setOnItemLongClickListener(longClickListener);

        OnItemStateChangedListener stateChangedListener = new OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder srcHolder, int actionState) {
                if (actionState == OnItemStateChangedListener.ACTION_STATE_IDLE) {
                    //拖动完成才计算位置索引
                    try {
                        // Sort indexes are saved only once the drag is idle, not on every swap; a
                        // failure is logged and the drag result stays on screen.
                        updateFastWordSortIndex();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        fastWordRv.setOnItemStateChangedListener(stateChangedListener);
        fastWordRv2.setOnItemStateChangedListener(stateChangedListener);

        // Both lists share one adapter, so they always show the same data and order.
        fastWordRv.setAdapter(fastWordAdapter = new FastWordsRvAdapter(this, null));
        fastWordRv2.setAdapter(fastWordAdapter);

        me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter.OnItemChildTouchListener listener = new me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(RvBaseAdapter.ViewHolder vh, int position) {
                // The touch is sent to whichever of the two lists is currently visible, which is
                // decided by that container's visibility.
                if (findViewById(2131297565).getVisibility() == View.VISIBLE) {
                    fastWordRv2.startDrag(vh);
                } else {
                    fastWordRv.startDrag(vh);
                }
            }
        };
        fastWordAdapter.setItemTouchListener(listener);
        fastWordAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                insertFastWord(pos);
            }
        });

        ImageView ibAdd = findViewById(2131296747);
        ImageView ibAdd2 = findViewById(2131296748);

        ibAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFastWord();
            }
        });
        ibAdd.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long pressing either add button flips fast word sorting, which is enabled by
                // default.
                boolean old = PreferenceUtils.getBoolean("sp_key_of_is_enable_fast_word_sort", true);
                PreferenceUtils.putBoolean("sp_key_of_is_enable_fast_word_sort", !old);
                if (fastWordAdapter != null) {
                    fastWordAdapter.updateSortEnabled();
                }
                return true;
            }
        });
        ibAdd2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFastWord();
            }
        });
        ibAdd2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean old = PreferenceUtils.getBoolean("sp_key_of_is_enable_fast_word_sort", true);
                PreferenceUtils.putBoolean("sp_key_of_is_enable_fast_word_sort", !old);
                if (fastWordAdapter != null) {
                    fastWordAdapter.updateSortEnabled();
                }
                return true;
            }
        });

        ImageView ibSort = findViewById(2131296814);
        FunctionSortUtils.setupToolBarToggle(ibSort, getDelegate());
        ibSort.setOnLongClickListener(v -> {
            openSettingEditSearch(getString(2131887965));
            return true;
        });
    }

    /**
     * 更新布局方向
     */
    private void updateToolLayoutOrientation() {
        int orientation = PreferenceUtils.getInt("sp_key_of_time_qty_orientation", 1);
        // A stored value of 0 means horizontal; any other value, including the default 1, means
        // vertical. The layout is only changed when it differs.
        if (orientation == 0) {
            LinearLayout toolLayout = findViewById(2131297600);
            if (toolLayout.getOrientation() != LinearLayout.HORIZONTAL) {
                toolLayout.setOrientation(LinearLayout.HORIZONTAL);
                toolLayout.setGravity(Gravity.CENTER_VERTICAL);
            }
        } else {
            LinearLayout toolLayout = findViewById(2131297600);
            if (toolLayout.getOrientation() != LinearLayout.VERTICAL) {
                toolLayout.setOrientation(LinearLayout.VERTICAL);
                toolLayout.setGravity(Gravity.START);
            }
        }
    }

    /**
     * 设置数字输入按钮
     */
    private void setupDigitButtons() {
        // Two sets of digit buttons exist, both tinted with the icon color and inserting the same
        // characters.
        ImageView iv_n0 = findViewById(R.id.iv_n0);
        ImageView iv_n1 = findViewById(R.id.iv_n1);
        ImageView iv_n2 = findViewById(R.id.iv_n2);
        ImageView iv_n3 = findViewById(R.id.iv_n3);
        ImageView iv_n4 = findViewById(R.id.iv_n4);
        ImageView iv_n5 = findViewById(R.id.iv_n5);
        ImageView iv_n6 = findViewById(R.id.iv_n6);
        ImageView iv_n7 = findViewById(R.id.iv_n7);
        ImageView iv_n8 = findViewById(R.id.iv_n8);
        ImageView iv_n9 = findViewById(R.id.iv_n9);
        ImageView iv_dot = findViewById(R.id.iv_dot);
        int allColor = FontThemeUtils.getCustomToolIconColor();
        DrawableUtils.applyColorMatrixToViews(allColor, iv_n0, iv_n1, iv_n2, iv_n3, iv_n4, iv_n5, iv_n6, iv_n7, iv_n8, iv_n9, iv_dot);
        iv_n0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each digit is inserted at the start of the selection. Any selected text is kept,
                // and the new character goes before it.
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "0");
                }
            }
        });
        iv_dot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, ".");
                }
            }
        });
        iv_n9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "9");
                }
            }
        });
        iv_n8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "8");
                }
            }
        });
        iv_n7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "7");
                }
            }
        });
        iv_n6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "6");
                }
            }
        });
        iv_n5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "5");
                }
            }
        });
        iv_n4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "4");
                }
            }
        });
        iv_n3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "3");
                }
            }
        });
        iv_n2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "2");
                }
            }
        });
        iv_n1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "1");
                }
            }
        });

        // The second set mirrors the first exactly: each button inserts its digit or a dot at the
        // start of the selection.
        ImageView iv_n0b = findViewById(R.id.iv_n0b);
        ImageView iv_n1b = findViewById(R.id.iv_n1b);
        ImageView iv_n2b = findViewById(R.id.iv_n2b);
        ImageView iv_n3b = findViewById(R.id.iv_n3b);
        ImageView iv_n4b = findViewById(R.id.iv_n4b);
        ImageView iv_n5b = findViewById(R.id.iv_n5b);
        ImageView iv_n6b = findViewById(R.id.iv_n6b);
        ImageView iv_n7b = findViewById(R.id.iv_n7b);
        ImageView iv_n8b = findViewById(R.id.iv_n8b);
        ImageView iv_n9b = findViewById(R.id.iv_n9b);
        ImageView iv_dotb = findViewById(R.id.iv_dotb);
        DrawableUtils.applyColorMatrixToViews(allColor, iv_n0b, iv_n1b, iv_n2b, iv_n3b, iv_n4b, iv_n5b, iv_n6b, iv_n7b, iv_n8b, iv_n9b, iv_dotb);
        iv_n0b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "0");
                }
            }
        });
        iv_dotb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, ".");
                }
            }
        });
        iv_n9b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "9");
                }
            }
        });
        iv_n8b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "8");
                }
            }
        });
        iv_n7b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "7");
                }
            }
        });
        iv_n6b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "6");
                }
            }
        });
        iv_n5b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "5");
                }
            }
        });
        iv_n4b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "4");
                }
            }
        });
        iv_n3b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "3");
                }
            }
        });
        iv_n2b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "2");
                }
            }
        });
        iv_n1b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = contentEditText.getSelectionStart();
                Editable editable = contentEditText.getText();
                if (editable != null) {
                    editable.insert(index, "1");
                }
            }
        });
    }

    /**
     * 更新快速输入的序号
     */
    private void updateFastWordSortIndex() {
        // The list is refreshed before it is renumbered, so on-screen order is what gets saved.
        fastWordAdapter.notifyDataSetChanged();
        List<NoteFastWord> fastWords = fastWordAdapter.getData();
        // With no items, nothing is renumbered.
        if (fastWords == null) {
            return;
        }
        // Indexes start at 1, so three items get 1, 2 and 3. Each item is saved one at a time, so
        // a failure partway leaves earlier items already renumbered.
        int indexCount = 0;
        for (NoteFastWord noteFastWord : fastWords) {
            indexCount++;
            noteFastWord.setSortIndex(indexCount);
            noteFastWord.save();
        }
    }

    /**
     * 应用自动链接的标志
     */
    private void applyAutoLinkSettings() {
        // The mask begins empty and gains one Linkify flag per enabled preference. For example,
        // web and email give WEB_URLS | EMAIL_ADDRESSES, which is 0x01 | 0x02 = 0x03.
        int autoLinkFlags = 0x00;
        // Web url link
        boolean isEnableWebLink = PreferenceUtils.getBoolean2("sp_key_of_is_enable_web_sign", false);
        // Phone call link
        boolean isEnablePhoneLink = PreferenceUtils.getBoolean2("sp_key_of_is_enable_phone_sign", false);
        // Email link
        boolean isEnableEmailLink = PreferenceUtils.getBoolean2("sp_key_of_is_enable_email_sign", false);

        if (isEnableWebLink) {
            autoLinkFlags = Linkify.WEB_URLS;
        }

        if (isEnablePhoneLink) {
            // When the mask is still 0, assigning the flag gives the same result as OR-ing it, so
            // both arms are equivalent.
            if (autoLinkFlags == 0x00) {
                autoLinkFlags = Linkify.PHONE_NUMBERS;
            } else {
                autoLinkFlags = autoLinkFlags | Linkify.PHONE_NUMBERS;
            }
        }

        if (isEnableEmailLink) {
            if (autoLinkFlags == 0x00) {
                autoLinkFlags = Linkify.EMAIL_ADDRESSES;
            } else {
                autoLinkFlags = autoLinkFlags | Linkify.EMAIL_ADDRESSES;
            }
        }

        // When no link type is enabled, the editor's existing link mask and link color are left
        // untouched rather than cleared.
        if (autoLinkFlags != 0x00) {
            contentEditText.setLinkTextColor(DrawableUtils.getThemeIconColor());
            contentEditText.setAutoLinkMask(autoLinkFlags);
        }
    }

    /**
     * 保存Note
     */
    private void saveNote() {
        // After a successful save in this screen only the caret position is stored, so later calls
        // never write the note again until a failed save resets the flag to false.
        if (isEditing) {
            PreferenceUtils.putInt2("sp_key_of_last_selection_start", contentEditText.getSelectionStart());
            return;
        }
        // A noteId of 0 means the note has not been inserted yet. Once inserted, noteId takes
        // tempNoteId, so every later call goes down the edit branch.
        if (noteId == 0) { //新建
            String picPath = joinPicPaths();
            Editable bodyEditable = contentEditText.getText();
            // With no text, no pictures and no recording there is nothing to create, so no empty
            // note is ever inserted.
            if (TextUtils.isEmpty(bodyEditable) && picPath == null && audioPath == null) {
                return;
            }
            if (bodyEditable != null) {
                String newBody = bodyEditable.toString();
                // 内容仅为新建时的缩进，不保存
                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_new_note_tab", false) && "\u3000\u3000".equals(newBody)) {
                    isEditing = true;
                    return;
                }
                // When this is true, a single leading space is prepended to the stored content
                // only. The text in the editor keeps its current form.
                boolean firstCharInvalid = isFirstCharInvalid();
                // A null note is passed because no stored version exists yet to compare against.
                if (hasUnsavedChanges(picPath, null, newBody)) {
                    int currentSelectionStart = contentEditText.getSelectionStart();
                    Note mNote = new Note();
                    mNote.setId(tempNoteId);
                    if (dirId != 0) {
                        mNote.setDirId(dirId);
                    } else {
                        // A dirId of 0 is stored as 123L. The check at the password step compares
                        // the field dirId, not this stored value, so a dirId of 0 still goes
                        // through the directory lookup.
                        mNote.setDirId(123L);
                    }
                    if (firstCharInvalid) {
                        newBody = " " + newBody;
                    }
                    mNote.setContent(newBody);
                    mNote.setPicFilePath(picPath);
                    try {
                        // If stripping fails, the title falls back to the raw body rather than
                        // being left unset.
                        mNote.setTitle(NoteRepository.stripSpecialBlocks(newBody, true));
                    } catch (Exception e) {
                        e.printStackTrace();
                        mNote.setTitle(newBody);
                    }
                    try {
                        mNote.setFirstImgPath(AttachmentUtils.getCoverImagePath(newBody, imageBox));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mNote.setLastSelection(currentSelectionStart);
                    if (scrollView != null) {
                        mNote.setLastScrollY(scrollView.getScrollY());
                    }
                    try {
                        // The preview is built from the title, so the title must be set first. If
                        // numbering fails, the plain title is used.
                        mNote.setPreviewContent(MarkdownUtils.numberOrderedList(mNote.getTitle()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        mNote.setPreviewContent(mNote.getTitle());
                    }
                    if (dirId == 123L) {
                        mNote.setPassword(null);
                    } else {
                        // The password comes from the directory when it exists, otherwise from the
                        // last selected directory password in preferences.
                        NoteDir noteDir = NoteRepository.findDirById(getRealm(), dirId);
                        if (noteDir != null) {
                            mNote.setPassword(noteDir.getPassword());
                        } else {
                            mNote.setPassword(PreferenceUtils.getString2("sp_key_of_selected_dir_pwd"));
                        }
                    }
                    mNote.setDate(DateTimeUtils.getCurrentDate());
                    mNote.setTime(DateTimeUtils.getCurrentAmPmTime());
                    // While recording, the widget id stored on the note is left as it is.
                    if (!isRecording) {
                        mNote.setAppWidgetId(appWidgetId);
                    }
                    mNote.setVoiceFilePath(audioPath);
                    mNote.setVoiceDuration(voiceDuration);
                    // A timeMillis of 0 means no time was chosen, so the current clock is used.
                    // The creation time below makes its own call and can differ by a millisecond.
                    mNote.setTimeMills((timeMillis == 0 ? System.currentTimeMillis() : timeMillis));
                    mNote.setCustomColor(customColor);
                    mNote.setBgFilePath(bgFilePath);
                    mNote.setColorCode(colorCode);
                    mNote.setCreateTimeMills(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
                    try {
                        String tempContent = NoteRepository.stripMarkdownPrefix(newBody);
                        mNote.setFirstLetter(PinyinUtils2.getFirstLetter(tempContent));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // A new note carries the screen's deleted flag exactly as it is.
                    mNote.setDelete(deleted);
                    try {
                        NoteRepository.insertNote(getRealm(), mNote);
                        // noteId is assigned only after the insert succeeds, so a failed insert
                        // is tried again as a new note on the next call.
                        noteId = tempNoteId;
                        // Styles are saved only after the insert succeeds, so a failed insert
                        // leaves no styles for a note that does not exist.
                        contentEditText.saveNoteStyles();
                        isEditing = true;
                        if (fromExternalIntent) {
                            EventBus.getDefault().post(new UpdateNoteListEvent());
                        }
                        isCreateTimeSet = false;
                        // An appWidgetId of -1 means no widget started this screen, so every
                        // directory widget is refreshed instead of one.
                        if (appWidgetId != -1) {
                            if (!isRecording) {
                                NoteWidgetHelper.updateListWidget(appWidgetId);
                            } else {
                                NoteWidgetHelper.updateDirWidget(appWidgetId);
                            }
                            EventBus.getDefault().post(new UpdateNoteListEvent());
                        } else {
                            NoteWidgetHelper.updateAllDirWidgets();
                        }
                        if (PreferenceUtils.getBoolean2("sp_key_of_is_save_ok_hint", false)) {
                            ToastHelper.showShortToast(getString(R.string.str_save_ok));
                        }
                        VipSyncUtils.updateLastEditTime();
                    } catch (Throwable throwable) {
                        isEditing = false;
                        throwable.printStackTrace();
                        try {
                            ClipboardUtils.copyToClipboard("便签内容临时备份", bodyEditable);
                            ToastHelper.showShortToast("保存失败，为了防止您的内容丢失，已将内容复制到剪切板");
                        } catch (Exception exx) {
                            ToastHelper.showShortToast("保存失败，尝试复制内容，但复制内容过多，已超过系统承受能力～");
                        }
                    }
                }
            }
        } else { //编辑
            boolean firstCharInvalid = isFirstCharInvalid();
            Note mNote = NoteRepository.getNote(getRealm(), noteId);
            if (mNote != null) {
                String picPath = joinPicPaths();
                Editable bodyEditable = contentEditText.getText();
                // This skips saving only when the body is empty while both a picture path and an
                // audio path exist. Every other combination goes on to the change check.
                if (TextUtils.isEmpty(bodyEditable) && picPath != null && audioPath != null) {
                    return;
                }
                int currentSelectionStart = contentEditText.getSelectionStart();

                if (bodyEditable != null) {
                    String newBody = bodyEditable.toString();

                    if (hasUnsavedChanges(picPath, mNote, newBody)) {
                        try {
                            Realm r = getRealm();
                            // Realm does not allow a nested beginTransaction. A transaction left
                            // open by an earlier failed save, for example one that threw before
                            // its commit, is cancelled first.
                            if (r.isInTransaction()) {
                                r.cancelTransaction();
                            }
                            r.beginTransaction();

                            // The leading space is added inside the transaction, after the change
                            // check has compared the unprefixed body.
                            if (firstCharInvalid) {
                                newBody = " " + newBody;
                            }
                            mNote.setContent(newBody);
                            try {
                                mNote.setTitle(NoteRepository.stripSpecialBlocks(newBody, true));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                mNote.setTitle(newBody);
                            }
                            try {
                                mNote.setFirstImgPath(AttachmentUtils.getCoverImagePath(newBody, imageBox));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                mNote.setPreviewContent(MarkdownUtils.numberOrderedList(mNote.getTitle()));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                mNote.setPreviewContent(mNote.getTitle());
                            }
                            if (dirId == 123L) {
                                mNote.setPassword(null);
                            } else {
                                NoteDir noteDir = NoteRepository.findDirById(getRealm(), dirId);
                                if (noteDir != null) {
                                    mNote.setPassword(noteDir.getPassword());
                                } else {
                                    mNote.setPassword(PreferenceUtils.getString2("sp_key_of_selected_dir_pwd"));
                                }
                            }
                            mNote.setDate(DateTimeUtils.getCurrentDate());
                            mNote.setTime(DateTimeUtils.getCurrentAmPmTime());
                            mNote.setPicFilePath(picPath);
                            if (!isRecording) {
                                mNote.setAppWidgetId(appWidgetId);
                            }
                            // A note already marked deleted stays deleted; the screen flag can
                            // only turn deletion on here.
                            if (!mNote.isDelete()) {
                                mNote.setDelete(deleted);
                            }
                            mNote.setVoiceFilePath(audioPath);
                            mNote.setVoiceDuration(voiceDuration);
                            mNote.setTimeMills((timeMillis == 0 ? System.currentTimeMillis() : timeMillis));
                            mNote.setCustomColor(customColor);
                            mNote.setColorCode(colorCode);
                            mNote.setBgFilePath(bgFilePath);
                            // The creation time is rewritten only when a new one was chosen during
                            // this session. Otherwise the stored value is kept.
                            if (isCreateTimeSet) {
                                mNote.setCreateTimeMills(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
                            }
                            mNote.setLastSelection(currentSelectionStart);
                            if (scrollView != null) {
                                mNote.setLastScrollY(scrollView.getScrollY());
                            }
                            try {
                                String tempContent = NoteRepository.stripMarkdownPrefix(newBody);
                                mNote.setFirstLetter(PinyinUtils2.getFirstLetter(tempContent));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // Everything set above becomes visible only on commit. An exception
                            // before this point leaves the transaction open for the next save to
                            // cancel.
                            r.commitTransaction();
                            contentEditText.saveNoteStyles();
                            isEditing = true;
                            if (fromExternalIntent) {
                                EventBus.getDefault().post(new UpdateNoteListEvent());
                            }
                            isCreateTimeSet = false;
                            // Unlike the create branch, editing with no bound widget refreshes no
                            // widgets.
                            if (appWidgetId != -1) {
                                if (!isRecording) {
                                    NoteWidgetHelper.updateListWidget(appWidgetId);
                                } else {
                                    NoteWidgetHelper.updateDirWidget(appWidgetId);
                                }
                                EventBus.getDefault().post(new UpdateNoteListEvent());
                            }
                            if (PreferenceUtils.getBoolean2("sp_key_of_is_save_ok_hint", false)) {
                                ToastHelper.showShortToast(getString(R.string.str_save_ok));
                            }
                            VipSyncUtils.updateLastEditTime();
                        } catch (Exception e) {
                            e.printStackTrace();
                            isEditing = false;
                            try {
                                ClipboardUtils.copyToClipboard("便签内容临时备份", bodyEditable);
                                ToastHelper.showShortToast("保存失败，为了防止您的内容丢失，已将内容复制到剪切板");
                            } catch (Exception exx) {
                                ToastHelper.showShortToast("保存失败，尝试复制内容，但复制内容过多，已超过系统承受能力～");
                            }
                        }
                    }
                }
            }
        }
        // The caret position is stored on every path that reaches the end, including when nothing
        // changed.
        PreferenceUtils.putInt2("sp_key_of_last_selection_start", contentEditText.getSelectionStart());
    }

    /**
     * Both tool lists share one adapter and the same row count, read from the tool-bar-lines
     * setting (default 2), and scroll horizontally.
     */
    private void initRecyclerViews2() {
        functionToolRecyclerView = findViewById(R.id.rvFunctionTool);
        fastWordsRecyclerView = findViewById(R.id.rvFastWords);

        int spanCount = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2);

        functionToolRecyclerView.setLayoutManager(new FixGridLayoutManager(this, spanCount, RecyclerView.HORIZONTAL, false));

        fastWordsRecyclerView.setLayoutManager(new FixGridLayoutManager(this, spanCount, RecyclerView.HORIZONTAL, false));


        functionToolRecyclerView.addItemDecoration(new VerticalDividerItemDecoration.Builder(this)
                .sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int getDividerSize(int position, RecyclerView parent) {
                        return FontThemeUtils.getDividerSize(bgFilePath);
                    }
                })
                .build());

        fastWordsRecyclerView.addItemDecoration(new VerticalDividerItemDecoration.Builder(this)
                .sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
                    @Override
                    public int getDividerSize(int position, RecyclerView parent) {
                        return FontThemeUtils.getDividerSize(bgFilePath);
                    }
                })
                .build());
        functionToolAdapter = new FunctionToolAdapter(this, null);
        functionToolRecyclerView.setAdapter(functionToolAdapter);
        fastWordsRecyclerView.setAdapter(functionToolAdapter);

        final View topBar = findViewById(R.id.topBar);
        final View bottomBar = findViewById(R.id.bottomBar);
        final int statusBarHeight = QMUIDisplayHelper.getStatusBarHeight(this);
        // This is posted so the bars and panel have been measured before their heights are read.
        // The panel bounds run from below the top bar, bottom bar and status bar to the real
        // screen height minus the panel height.
        fastWordsRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                int contentTop = topBar.getMeasuredHeight() + bottomBar.getMeasuredHeight() + statusBarHeight;
                int panelHeight = fastWordsRecyclerView.getMeasuredHeight();
                int realScreenHeight = MediaUtils.getRealScreenHeight(SpanPicWordAddImmersiveActivity.this);
                int contentBottom = realScreenHeight - panelHeight;
                try {
                    SwipeBackSupport.getPage(SpanPicWordAddImmersiveActivity.this).setTouchRange(contentTop, contentBottom);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        functionToolAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                executeFunction(pos);
            }
        });
        functionToolAdapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int pos) {
                runFunctionItem(pos);
                return true;
            }
        });
    }

    /**
     * Saves the editor state as a note. With noteId 0 a new row is inserted under tempNoteId,
     * otherwise the stored note is updated in place. When silent is true, only the success and "no
     * change" toasts are suppressed; failure toasts still show.
     */
    private void saveNote(boolean silent) {
        Note note;
        // noteId 0 means nothing has been stored yet for this editor, so this branch inserts.
        if (noteId == 0) {
            Editable editableText = contentEditText.getText();
            if (editableText != null) {
                if (isFirstCharInvalid()) {
                    ToastHelper.showShortToast(getString(R.string.please_input_title_when_body_starts_with));
                    // The space is inserted before the text is read below, so the stored content
                    // includes it.
                    editableText.insert(0, " ");
                }
                String content = editableText.toString();
                String imgPath = joinPicPaths();
                // An empty body with no pictures is not stored at all, and noteId stays 0.
                if (content.isEmpty() && TextUtils.isEmpty(imgPath)) {
                    return;
                }
                int selection = contentEditText.getSelectionStart();
                note = new Note();
                note.setId(tempNoteId);
                // noteId is set before the insert so later saves take the update branch. The catch
                // below resets it to 0 so a failed insert is tried again next time.
                noteId = tempNoteId;
                if (dirId != 0L) {
                    note.setDirId(dirId);
                } else {
                    // A dirId of 0 is stored as directory 123.
                    note.setDirId(123);
                }

                note.setContent(content);
                note.setPicFilePath(imgPath);
                try {
                    note.setTitle(NoteRepository.stripSpecialBlocks(content, true));
                } catch (Exception e) {
                    e.printStackTrace();
                    note.setTitle(content);
                }
                try {
                    note.setFirstImgPath(AttachmentUtils.getCoverImagePath(content, imageBox));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String numTitle = MarkdownUtils.numberOrderedList(note.getTitle());
                    note.setPreviewContent(numTitle);
                } catch (Exception e) {
                    e.printStackTrace();
                    note.setPreviewContent(note.getTitle());
                }
                // Only directory 123 gets no password. Any other directory takes the password
                // stored on that directory, or the saved selected-directory password when no such
                // directory is found.
                if (dirId == 123) {
                    note.setPassword(null);
                } else {
                    NoteDir dir = NoteRepository.findDirById(getRealm(), dirId);
                    if (dir != null) {
                        note.setPassword(dir.getPassword());
                    } else {
                        String selectPwd = PreferenceUtils.getString2("sp_key_of_selected_dir_pwd");
                        note.setPassword(selectPwd);
                    }
                }
                note.setDate(DateTimeUtils.getCurrentDate());
                note.setTime(DateTimeUtils.getCurrentAmPmTime());
                // While isRecording is true the widget id on the note is left unchanged.
                if (!isRecording) {
                    note.setAppWidgetId(appWidgetId);
                }
                note.setLastSelection(selection);
                note.setVoiceFilePath(audioPath);
                note.setVoiceDuration(voiceDuration);
                // A timeMillis of 0 means no time was chosen, so the current time is used. Both
                // the modified and created times use the same rule.
                note.setTimeMills(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
                note.setCustomColor(customColor);
                note.setBgFilePath(bgFilePath);
                note.setColorCode(colorCode);
                note.setCreateTimeMills(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
                try {
                    note.setFirstLetter(PinyinUtils2.getFirstLetter(NoteRepository.stripMarkdownPrefix(content)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                note.setDelete(deleted);
                try {
                    NoteRepository.insertNote(getRealm(), note);
                    // An appWidgetId of -1 means no widget is bound, so no widget refresh and no
                    // list event are sent.
                    if (appWidgetId != -1) {
                        if (!isRecording) {
                            NoteWidgetHelper.updateListWidget(appWidgetId);
                        } else {
                            NoteWidgetHelper.updateDirWidget(appWidgetId);
                        }
                        EventBus.getDefault().post(new UpdateNoteListEvent());
                    }
                    contentModified = false;
                    if (!silent) {
                        ToastHelper.showShortToast(getString(R.string.common_save_success));
                    }
                } catch (Throwable e) {
                    noteId = 0L;
                    e.printStackTrace();
                    // The exception is matched by its string form, so any throwable whose text
                    // contains IllegalArgumentException gets the id-not-found message.
                    if (e.toString().contains("IllegalArgumentException")) {
                        ToastHelper.showShortToast(getString(R.string.can_not_find_id));
                    } else {
                        ToastHelper.showShortToast(getString(R.string.common_save_failed) + e.getMessage());
                    }
                }
            }
        } else {
            // If the stored note no longer exists, nothing is saved and no toast is shown.
            Note oldNote = NoteRepository.getNote(getRealm(), noteId);
            if (oldNote != null) {
                String imgPath = joinPicPaths();
                Editable editableText = contentEditText.getText();
                if (editableText != null) {
                    String content = editableText.toString();
                    // Here content was read before the space is inserted, so the stored text does
                    // not contain the space.
                    if (isFirstCharInvalid()) {
                        ToastHelper.showShortToast(getString(R.string.please_input_title_when_body_starts_with));
                        editableText.insert(0, " ");
                    }

                    // The write and its toasts happen only when hasUnsavedChanges reports a
                    // difference from the stored note.
                    if (hasUnsavedChanges(imgPath, oldNote, content)) {
                        int selection = contentEditText.getSelectionStart();
                        try {
                            Realm realm = getRealm();
                            // An open transaction is cancelled first because beginTransaction
                            // cannot be called while one is already open on the same Realm.
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            realm.beginTransaction();
                            oldNote.setContent(content);
                            try {
                                oldNote.setTitle(NoteRepository.stripSpecialBlocks(content, true));
                            } catch (Exception e) {
                                e.printStackTrace();
                                oldNote.setTitle(content);
                            }
                            try {
                                oldNote.setFirstImgPath(AttachmentUtils.getCoverImagePath(content, imageBox));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                String numTitle = MarkdownUtils.numberOrderedList(oldNote.getTitle());
                                oldNote.setPreviewContent(numTitle);
                            } catch (Exception e) {
                                e.printStackTrace();
                                oldNote.setPreviewContent(oldNote.getTitle());
                            }
                            oldNote.setLastSelection(selection);
                            oldNote.setDate(DateTimeUtils.getCurrentDate());
                            oldNote.setTime(DateTimeUtils.getCurrentAmPmTime());
                            oldNote.setPicFilePath(imgPath);
                            if (!isRecording) {
                                oldNote.setAppWidgetId(appWidgetId);
                            }
                            // The deleted flag can only go from false to true here. A note that is
                            // already deleted stays deleted.
                            if (!oldNote.isDelete()) {
                                oldNote.setDelete(deleted);
                            }
                            oldNote.setVoiceFilePath(audioPath);
                            oldNote.setVoiceDuration(voiceDuration);
                            oldNote.setTimeMills(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
                            oldNote.setCustomColor(customColor);
                            oldNote.setBgFilePath(bgFilePath);
                            oldNote.setColorCode(colorCode);
                            // The creation time is rewritten only when isCreateTimeSet is true.
                            // Otherwise the original creation time is kept.
                            if (isCreateTimeSet) {
                                oldNote.setCreateTimeMills(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
                            }
                            try {
                                oldNote.setFirstLetter(PinyinUtils2.getFirstLetter(NoteRepository.stripMarkdownPrefix(content)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            realm.commitTransaction();
                            if (appWidgetId != -1) {
                                if (!isRecording) {
                                    NoteWidgetHelper.updateListWidget(appWidgetId);
                                } else {
                                    NoteWidgetHelper.updateDirWidget(appWidgetId);
                                }
                                EventBus.getDefault().post(new UpdateNoteListEvent());
                            }
                            contentModified = false;
                            if (!silent) {
                                ToastHelper.showShortToast(getString(R.string.common_save_success));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (e.toString().contains("IllegalArgumentException")) {
                                ToastHelper.showShortToast(getString(R.string.can_not_find_id));
                            } else {
                                ToastHelper.showShortToast(getString(R.string.common_save_failed) + e.getMessage());
                            }
                        }
                    } else {
                        if (!silent) {
                            ToastHelper.showShortToast(getString(R.string.content_no_changed));
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks LocationFetcher for a location string and inserts it at the cursor. If there is no
     * selection (index below 0), it is appended to the end instead.
     */
    private void requestLocationInsert() {
        if (locationFetcher == null) {
            locationFetcher = new LocationFetcher(this);
        }
        locationFetcher.requestLocation(new LocationFetcher.LocationCallback() {
            @Override
            public void onAddressResolved(String locationString) {
                int index = contentEditText.getSelectionStart();
                if (index < 0) {
                    contentEditText.append(locationString);
                } else {
                    Editable editable = contentEditText.getText();
                    if (editable != null) {
                        editable.insert(index, locationString);
                    }
                }
            }
        });
    }

    private void judgeEditThenExit() {
        requestManageFilePermission(() -> judgeEditListener(isEditBgEnabled(),
                new SaveTypeFiveCallback(SpanPicWordAddImmersiveActivity.this)));
    }

    /**
     * Copies the chosen audio into the Tiny compress folder under a timestamp file name and shows
     * the player controls. A uri is used only when file is null; otherwise file must exist.
     */
    private void loadVoiceFile(File file, Uri uri, boolean isRecord) {
        if (file == null && uri != null) {
            // Non-recorded audio always gets ".wav". Recorded audio gets ".wav" only when the uri
            // text contains ".wav", and ".mp3" otherwise.
            String suffix = !isRecord || uri.toString().contains(".wav") ? ".wav" : ".mp3";
            audioSeekBar.setEnabled(true);
            attachButton.setImageResource(R.drawable.ic_delete);
            String destPath = FileKit.getDefaultFileCompressDirectory().getAbsolutePath()
                    + File.separator + DateTimeUtils.getCurrentTimestampForFileName() + suffix;
            File destFile = new File(destPath);
            boolean isSuccess = FileUtils.copyUriToFile(this, uri, destFile);
            // On a failed copy, audioPath is unchanged and the player views stay hidden. The seek
            // bar and delete icon have already been switched above.
            if (isSuccess) {
                audioPath = destPath;
                voiceDuration = AudioRecorder.getDuration(audioPath);
                // The duration is shown as mm:ss. For example, 125 seconds gives minutes 2 and
                // seconds 5, shown as "02:05".
                long seconds = voiceDuration % 60;
                long minutes = voiceDuration / 60;
                currentTimeView.setText(String.format("%02d:%02d", minutes, seconds));
                findViewById(R.id.ivRecordMic).setVisibility(View.GONE);
                findViewById(R.id.ivAudioFile).setVisibility(View.GONE);
                findViewById(R.id.ll_audio).setVisibility(View.VISIBLE);
                findViewById(R.id.llAudio).setVisibility(View.VISIBLE);
                findViewById(R.id.ivPlayPause).setVisibility(View.VISIBLE);
                findViewById(R.id.ivRestart).setVisibility(View.VISIBLE);
            }
        } else {
            if (file != null && file.exists()) {
                audioSeekBar.setEnabled(true);
                attachButton.setImageResource(R.drawable.ic_delete);
                try {
                    String distFileName = FileKit.getDefaultFileCompressDirectory().getAbsolutePath() + File.separator + DateTimeUtils.getCurrentTimestampForFileName() + ".mp3";
                    FileInputStream inputStream = new FileInputStream(file);
                    FileOutputStream fileOutputStream = new FileOutputStream(distFileName);
                    try {
                        // Only a copy that wrote more than zero bytes is accepted as the new
                        // audio.
                        if (FileUtils.copyStream(inputStream, fileOutputStream) > 0) {
                            audioPath = distFileName;
                            voiceDuration = AudioRecorder.getDuration(audioPath);
                            long seconds = voiceDuration % 60;
                            long minutes = voiceDuration / 60;
                            currentTimeView.setText(String.format("%02d:%02d", minutes, seconds));
                            findViewById(R.id.ivRecordMic).setVisibility(View.GONE);
                            findViewById(R.id.ivAudioFile).setVisibility(View.GONE);
                            findViewById(R.id.ll_audio).setVisibility(View.VISIBLE);
                            findViewById(R.id.llAudio).setVisibility(View.VISIBLE);
                            findViewById(R.id.ivPlayPause).setVisibility(View.VISIBLE);
                            findViewById(R.id.ivRestart).setVisibility(View.VISIBLE);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Both streams are closed whether or not the copy succeeded.
                        IOUtils.closeQuietly(inputStream);
                        IOUtils.closeQuietly(fileOutputStream);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showFileNameDialog() {
        requestManageFilePermission(() -> {
            String content = SpanPicWordAddImmersiveActivity.this.contentEditText.getText().toString();
            String defaultFileName = EditTextHelper.generateFileName(content, false);
            DialogUtils.showPlainEditDialog(SpanPicWordAddImmersiveActivity.this, isNightMode(), "文件名(不用带.txt)", defaultFileName,
                    true, new FileNameInputListener(SpanPicWordAddImmersiveActivity.this, content), null);
        });
    }

    /**
     * Handles the selected album items one at a time. The next index starts only from inside the
     * compression callback, so pictures are inserted in selection order. An empty list or an index
     * out of range ends the chain.
     */
    final void processAlbumFiles(final ArrayList<AlbumFile> albumFiles, final int index) {
        if (CollectionUtils.isEmpty(albumFiles) || index < 0 || index >= albumFiles.size()) {
            return;
        }
        AlbumFile albumFile = albumFiles.get(index);
        String path = albumFile.getPath();
        if (path == null) {
            // An item with no path is skipped and the chain continues.
            processAlbumFiles(albumFiles, index + 1);
            return;
        }
        File imgFile = new File(path);
        if (imgFile.exists()) {
            String name = FileUtils.getFileExtension(imgFile);
            BitmapUtils.compressPicture(imgFile, new FileWithBitmapCallback() {
                @Override
                public void callback(boolean success, Bitmap bmp, String p, Throwable t) {
                    closeDialog();
                    if (success) {
                        // Cropping is offered only when the setting is on and exactly one picture
                        // was picked. Multi-picture picks are always inserted directly.
                        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false)
                                && albumFiles.size() == 1) {
                            // cropIndex is 5 when actionCode is 15, and 0 otherwise.
                            if (actionCode == 15) {
                                cropIndex = 5;
                            } else {
                                cropIndex = 0;
                            }
                            saveBitmapFile(bmp, p, true);
                        } else {
                            // In the success branch the photo is inserted when either the bitmap
                            // or the path is present.
                            if (bmp != null || p != null) {
                                if (actionCode == 15) {
                                    insertPictureFromFile(new File(p), true);
                                } else {
                                    isEditing = false;
                                    contentEditText.insertPhoto(p, bmp);
                                }
                            }
                        }
                    } else {
                        // If compression fails but a bitmap came back, it is written to the cache
                        // and that file is used instead. With no bitmap or no cache file, only an
                        // error toast is shown.
                        if (bmp != null) {
                            String cachePath = ShareImageUtils.saveCacheImage(SpanPicWordAddImmersiveActivity.this, bmp, name);
                            if (cachePath != null) {
                                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false)
                                        && albumFiles.size() == 1) {
                                    if (actionCode == 15) {
                                        cropIndex = 5;
                                    } else {
                                        cropIndex = 0;
                                    }
                                    saveBitmapFile(bmp, cachePath, true);
                                } else {
                                    if (actionCode == 15) {
                                        insertPictureFromFile(new File(cachePath), true);
                                    } else {
                                        isEditing = false;
                                        contentEditText.insertPhoto(cachePath, bmp);
                                    }
                                }
                            } else {
                                ToastHelper.showShortToast(getString(R.string.save_as_file_error));
                            }
                        } else {
                            ToastHelper.showShortToast(getString(R.string.save_as_file_error));
                        }
                    }
                    // This continues with the next picture whatever the outcome of the current
                    // one.
                    processAlbumFiles(albumFiles, index + 1);
                }
            });
        } else {
            // A missing file is reported, but the remaining pictures are still processed.
            processAlbumFiles(albumFiles, index + 1);
            ToastHelper.showShortToast(getString(R.string.file_not_found));
        }
    }

    private void judgeEditThenLeave() {
        requestManageFilePermission(() -> judgeEditListener(isEditBgEnabled(),
                new SaveTypeFourCallback(SpanPicWordAddImmersiveActivity.this)));
    }

    /**
     * Same sequential chain as processAlbumFiles, but for plain files.
     */
    private void processImageFiles(final File[] files, final int index) {

        if (files == null || files.length == 0 || index < 0 || index >= files.length) {
            return;
        }
        File file = files[index];
        String path = file.getAbsolutePath();
        if (path == null) {
            processImageFiles(files, index + 1);
            return;
        }
        File imgFile = new File(path);
        if (imgFile.exists()) {
            File finalImgFile = imgFile;
            String name = FileUtils.getFileExtension(finalImgFile);
            BitmapUtils.compressPicture(finalImgFile, new FileWithBitmapCallback() {
                @Override
                public void callback(boolean success, Bitmap bmp, String p, Throwable t) {
                    closeDialog();
                    if (success) {
                        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false)
                                && files.length == 1) {
                            if (actionCode == 15) {
                                cropIndex = 5;
                            } else {
                                cropIndex = 0;
                            }
                            saveBitmapFile(bmp, p, true);
                        } else {
                            // Unlike the album path, this success branch requires a non-null
                            // bitmap before it inserts anything.
                            if (bmp != null) {
                                if (actionCode == 15) {
                                    insertPictureFromFile(new File(p), true);
                                } else {
                                    isEditing = false;
                                    contentEditText.insertPhoto(p, bmp);
                                }
                            }
                        }
                    } else {
                        if (bmp != null) {
                            String cachePath = ShareImageUtils.saveCacheImage(SpanPicWordAddImmersiveActivity.this, bmp, name);
                            if (cachePath != null) {
                                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false)
                                        && files.length == 1) {
                                    if (actionCode == 15) {
                                        cropIndex = 5;
                                    } else {
                                        cropIndex = 0;
                                    }
                                    saveBitmapFile(bmp, cachePath, true);
                                } else {
                                    if (actionCode == 15) {
                                        insertPictureFromFile(new File(cachePath), true);
                                    } else {
                                        isEditing = false;
                                        contentEditText.insertPhoto(cachePath, bmp);
                                    }
                                }
                            } else {
                                ToastHelper.showShortToast(getString(R.string.save_as_file_error));
                            }
                        } else {
                            ToastHelper.showShortToast(getString(R.string.save_as_file_error));
                        }
                    }
                    // This continues with the next file after the current one finishes, whatever
                    // the outcome.
                    processImageFiles(files, index + 1);
                }
            });
        } else {
            processImageFiles(files, index + 1);
            ToastHelper.showShortToast(getString(R.string.file_not_found));
        }
    }

    /**
     * 分享文字文档
     */
    private void shareNoteFiles() {
        requestManageFilePermission(() -> {

            View llInsertPic = findViewById(R.id.ll_insert_pic);
            // The image-strip visibility decides which sharing mode is used.
            if (llInsertPic.getVisibility() != View.VISIBLE) {
                // In plain text mode, only files embedded in the text are shared. The formatted
                // text goes along as the share text, and if nothing is embedded a toast is shown
                // instead.
                String plainText = EditTextHelper.replaceOrderedListLabels(contentEditText.getText().toString(), false);
                List<File> files = new ArrayList<>();
                List<String> embedPaths = contentEditText.getRealFilePaths();
                for (String ePath : embedPaths) {
                    files.add(new File(ePath));
                }
                if (files.size() == 0) {
                    ToastHelper.showShortToast(getString(R.string.string_empty_of_share));
                } else {
                    try {
                        ShareUtils.shareMultipleImages(this, plainText, files);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                //文字图片笔记模式
                if (imageBox.getAllImages().size() > 0) {
                    // In text-and-picture mode with images, the box images come first, followed by
                    // the embedded files. Sharing goes ahead even when there are no embedded
                    // files.
                    String plainText = EditTextHelper.replaceOrderedListLabels(contentEditText.getText().toString(), false);
                    List<String> pics = imageBox.getAllImages();
                    List<String> embedPaths = contentEditText.getRealFilePaths();
                    List<File> files = new ArrayList<>();
                    for (String path : pics) {
                        files.add(new File(path));
                    }
                    for (String ePath : embedPaths) {
                        files.add(new File(ePath));
                    }
                    try {
                        ShareUtils.shareMultipleImages(this, plainText, files);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // With no box images, this falls back to the same rule as plain text mode.
                    String plainText = EditTextHelper.replaceOrderedListLabels(contentEditText.getText().toString(), false);
                    List<File> files = new ArrayList<>();
                    List<String> embedPaths = contentEditText.getRealFilePaths();
                    for (String ePath : embedPaths) {
                        files.add(new File(ePath));
                    }
                    if (files.size() == 0) {
                        ToastHelper.showShortToast(getString(R.string.string_empty_of_share));
                    } else {
                        try {
                            ShareUtils.shareMultipleImages(this, plainText, files);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * 批量压缩相册图片
     */
    private void compressAlbumImages(ArrayList<AlbumFile> result, int index) {
        // Images are compressed one at a time. Each call handles a single index, and the next call
        // starts only from the compression callback. This keeps the order of the added images the
        // same as the order in the album result. An index outside the list ends the chain, and an
        // empty or null list does nothing.
        if (!CollectionUtils.isEmpty(result)) {
            if (index < 0 || index >= result.size()) {
                return;
            }

            String pathOrg = result.get(index).getPath();
            File srcFile = new File(pathOrg);
            if (srcFile.exists()) {
                String originalFileName = FileUtils.getFileExtension(srcFile);
                BitmapUtils.compressPicture(srcFile, new FileWithBitmapCallback() {
                    @Override
                    public void callback(boolean success, Bitmap bitmap, String path, Throwable error) {
                        // Temp files are cleared on every result, success or failure, before the
                        // next image starts.
                        closeDialog();

                        if (success) {
                            // Cropping is offered only when exactly one image was picked. With
                            // several images, cropping is skipped even if the crop preference is
                            // on, and each image is added straight to the box.
                            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false) && result.size() == 1) {
                                cropIndex = 0;
                                saveBitmapFile(bitmap, path, true);
                            } else {
                                isEditing = false;
                                imageBox.addImage(path);
                                // The bitmap is recycled only on the non-crop path, because
                                // saveBitmapFile still needs it when cropping.
                                if (bitmap != null && !bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                        } else if (bitmap != null) {
                            String imgPath = ShareImageUtils.saveCacheImage(SpanPicWordAddImmersiveActivity.this, bitmap, originalFileName);
                            if (imgPath != null) {
                                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_crop", false) && result.size() == 1) {
                                    cropIndex = 0;
                                    saveBitmapFile(bitmap, imgPath, true);
                                } else {
                                    isEditing = false;
                                    imageBox.addImage(imgPath);
                                    if (!bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }
                                }
                            } else {
                                ToastHelper.showShortToast(getString(R.string.tip_pic_embed_fail));
                            }
                        } else {
                            ToastHelper.showShortToast(getString(R.string.tip_pic_embed_fail));
                        }


                        // The chain always moves on, even after a failure, so one bad image does
                        // not stop the rest.
                        compressAlbumImages(result, index + 1);
                    }
                });
            } else {
                // A source file that no longer exists is skipped. The chain moves on to the next
                // index before the toast is shown.
                compressAlbumImages(result, index + 1);
                ToastHelper.showShortToast(getString(R.string.tip_pic_embed_fail2));
            }
        }
    }

    private void judgeEditForBgChoose() {
        // Choosing a background first asks for file permission, then checks whether to edit or
        // save, using the save-type-zero path.
        requestManageFilePermission(() -> judgeEditListener(isEditBgEnabled(), new SaveTypeZeroCallback(SpanPicWordAddImmersiveActivity.this)));
    }

    private void showTextInputDialog() {
        // The cursor position is captured before the dialog opens, so the text is inserted where
        // the cursor was, even if the selection changes meanwhile.
        int selStart = contentEditText.getSelectionStart();

        DialogUtils.showEditDialog(this, isNightMode(), getString(R.string.set_text_text), getString(R.string.tip_input_text), null, true, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String text) {
                if (TextUtils.isEmpty(text)) {
                    ToastHelper.showShortToast(getString(R.string.tip_text_empty));
                    return;
                }
                // Texts longer than 100 characters are rejected, and nothing is inserted.
                if (text.length() > 100) {
                    ToastHelper.showShortToast(getString(R.string.tip_text_limit));
                    return;
                }
                insertPicAt(selStart, text);
            }

            @Override
            public void onCancel() {
                // 取消插入
            }
        }, null);
    }

    private void judgeEditForPicChoose() {
        // This is the same as choosing a background, but it uses the save-type-one path for
        // pictures.
        requestManageFilePermission(() -> judgeEditListener(isEditBgEnabled(), new SaveTypeOneCallback(SpanPicWordAddImmersiveActivity.this)));
    }

    /**
     * 判断未保存的数据
     *
     * @param picPath 图片路径
     * @param note   笔记
     * @param text   笔记文字
     */
    private boolean hasUnsavedChanges(String picPath, Note note, String text) {
        // This is true if anything would be lost on leaving: new non-empty text, text that differs
        // from the stored content, recorded audio, a non-empty picture path, span or style edits, a
        // chosen background, or a custom create time. Any single one of these is enough.
        return (note == null && !text.isEmpty()) || // 新建笔记
                (note != null && text != null && !text.equals(note.getContent())) || // 笔记内容已修改
                audioPath != null ||
                !TextUtils.isEmpty(picPath) ||
                isContentChanged ||
                hasUnsavedChanges ||
                bgFilePath != null ||
                isCreateTimeSet;
    }

    private void showInsertMenu2() {
        // The insert menu opens only after file permission is granted.
        requestManageFilePermission(() -> showListDialog(getString(R.string.title_insert), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.array_of_edit_for_face), new ExportChoiceListener(SpanPicWordAddImmersiveActivity.this)));
    }

    // 首字符是否为非法字符
    private boolean isFirstCharInvalid() {
        CharSequence textCharSequence = contentEditText.getText();
        if (textCharSequence != null && textCharSequence.length() > 0) {
            int firstChar = Character.codePointAt(textCharSequence, 0);
            return firstChar != '\0' && firstChar != '\t' && firstChar != '\n' && firstChar != '\r' &&
                    (firstChar < ' ' || firstChar > '\uD7FF') &&
                    (firstChar < '\uE000' || firstChar > '\uFFFD') &&
                    (firstChar < 0x10000 || firstChar > 0x10FFFF);
        }
        return false;
    }

    private void showMindMapListDialog() {
        // Every stored mind map is listed by ID. The index of the clicked row maps directly to the
        // same index in tables.
        List<NoteMapTable> tables = LitePal.findAll(NoteMapTable.class);
        if (tables != null) {
            List<CharSequence> titles = new ArrayList<>();
            for (NoteMapTable table : tables) {
                titles.add(getString(R.string.title_mind_map_list_item) + " ID=" + table.getId());
            }
            showListDialog(getString(R.string.insert_mind_map), titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(SpanPicWordAddImmersiveActivity.this, MindMapEditActivity.class);
                    // "noNeePreview" is passed exactly as written, because the receiving activity
                    // reads that key.
                    intent.putExtra("tableId", tables.get(which).getId());
                    intent.putExtra("noNeePreview", true);
                    startActivity(intent);
                }
            });
        }
    }

    final boolean isEditBgEnabled() {
        boolean nightMode = isNightMode();
        // Day and night use separate preference keys. The stored background counts only if it is
        // enabled and has a path. A background chosen for this note (bgFilePath) always counts.
        boolean isEnabled = PreferenceUtils.getBoolean2(nightMode ? "sp_key_of_is_enable_edit_bg_night" : "sp_key_of_is_enable_edit_bg", false);
        String bgPath = PreferenceUtils.getString2(nightMode ? "sp_key_of_note_edit_pic_path_night" : "sp_key_of_note_edit_pic_path");
        return (isEnabled && !TextUtils.isEmpty(bgPath)) || bgFilePath != null;
    }

    private void showTableListDialog() {
        // Every stored table is listed, and the index of the clicked row selects the same entry in
        // tables.
        List<NoteTable> tables = LitePal.findAll(NoteTable.class);
        if (tables != null) {
            List<CharSequence> titles = new ArrayList<>();
            for (NoteTable table : tables) {
                titles.add(getString(R.string.edit_for_table_edit_title) + table.getId());
            }
            showListDialog(getString(R.string.insert_table), titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(SpanPicWordAddImmersiveActivity.this, TableEditActivity.class);
                    intent.putExtra("tableId", tables.get(which).getId());
                    intent.putExtra("noNeePreview", true);
                    startActivity(intent);
                }
            });
        }
    }

    private boolean isLandscape() {
        Configuration con = getResources().getConfiguration();
        return con.orientation == Configuration.ORIENTATION_LANDSCAPE; //判断是否横屏
    }

    private void showColorPickerDialog() {
        applyImmersiveMode();

        // This prevents a second view dialog from stacking on one that is already showing.
        if (!DialogUtils.isViewDialogShowing()) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_of_choose_text_color, null);
            me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(contentView);

            boolean isNightMode = isNightMode();
            contentView.findViewById(R.id.ll_container).setBackgroundResource(isNightMode ? R.drawable.bg_dialog_round_corner_qmui_night : R.drawable.bg_dialog_round_corner_qmui);

            RecyclerView rvChooseColor = contentView.findViewById(R.id.rv_choose_color);
            rvChooseColor.setLayoutManager(new FixLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            List<ChooseColorEntity> colors = new ArrayList<>();
            colors.add(new ChooseColorEntity("标准", 0, colorCode == 0));

            colors.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_yellow_text", getString(R.string.custom_name_yellow)), 1, colorCode == 1));
            colors.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_blue_text", getString(R.string.custom_name_blue)), 2, colorCode == 2));
            colors.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_green_text", getString(R.string.custom_name_green)), 3, colorCode == 3));
            colors.add(new ChooseColorEntity(PreferenceUtils.getStringOrDefault("sp_key_of_note_custom_color_code_red_text", getString(R.string.custom_name_red)), 4, colorCode == 4));
            colors.add(new ChooseColorEntity(getString(R.string.custom_name_sign), 5, colorCode == 5));

            ChooseColorRvAdapter chooseColorAdapter = new ChooseColorRvAdapter(this, colors);
            chooseColorAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // The clicked position becomes the color code directly. This only works while
                    // the list above is built in code order 0 to 5.
                    colorCode = position;

                    List<ChooseColorEntity> data = chooseColorAdapter.getData();
                    for (ChooseColorEntity datum : data) {
                        datum.setChoose(datum.getColorCode() == colorCode);
                    }
                    chooseColorAdapter.notifyDataSetChanged();

                    applyTextColor(true, chooseColorAdapter);
                }
            });
            rvChooseColor.setAdapter(chooseColorAdapter);


            // The dialog is shown only while the activity is visible, because showing it after the
            // activity has left the screen could fail.
            if (isActVisible()) {
                DialogUtils.showViewDialog(this, contentView, true, null);
            }

        }
    }

    private void applyTextColor(boolean reset, ChooseColorRvAdapter chooseColorAdapter) {
        switch (colorCode) {
            case 5:
                int signCode = PreferenceUtils.getIntOrDefault("sp_key_of_note_sign_color", ResourceUtils.getResourceInt(R.color.note_font_color));
                customColor = signCode;
                // The color bar behind the sign color is a blend of white and the sign color with
                // a fraction of 0.1, so the bar is only lightly tinted.
                int bgColor = getBackgroundColor(QMUIColorHelper.computeColor(Color.WHITE, customColor, 0.1f));
                colorBar.setBackgroundColor(bgColor);
                contentEditText.setTextColor(customColor);
                // The sign-color picker opens only when the user has just chosen this entry (reset
                // is true), not when the color is simply reapplied.
                if (reset) {
                    pickSignColor(customColor, chooseColorAdapter);
                }
                break;
            case 4:
                bgColor = getBackgroundColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_bg", ResourceUtils.getResourceInt(R.color.cpb_red_shallow)));
                colorBar.setBackgroundColor(bgColor);
                contentEditText.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red", ResourceUtils.getResourceInt(R.color.cpb_red_selected)));
                break;
            case 3:
                bgColor = getBackgroundColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_bg", ResourceUtils.getResourceInt(R.color.cpb_green_shallow)));
                colorBar.setBackgroundColor(bgColor);
                contentEditText.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green", ResourceUtils.getResourceInt(R.color.cpb_green_selected)));
                break;
            case 2:
                bgColor = getBackgroundColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_bg", ResourceUtils.getResourceInt(R.color.cpb_blue_shallow)));
                colorBar.setBackgroundColor(bgColor);
                contentEditText.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue", ResourceUtils.getResourceInt(R.color.cpb_blue_selected)));
                break;
            case 1:
                bgColor = getBackgroundColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_bg", ResourceUtils.getResourceInt(R.color.cpb_yellow_shallow)));
                colorBar.setBackgroundColor(bgColor);
                contentEditText.setTextColor(PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow", ResourceUtils.getResourceInt(R.color.cpb_yellow_selected)));
                break;
            case 0:
                // Standard colors follow night mode, which is either automatic by time of day (the
                // default) or set by hand. Each mode has its own font color, and the background is
                // resolved for that mode.
                boolean isNight = PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_auto", true) ? DateTimeUtils.isNightTime() :
                        PreferenceUtils.getBoolean2("sp_key_of_is_night_mode_hand", false);
                int fontColor;
                bgColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_bg_color", ResourceUtils.getResourceInt(R.color.note_bg_color));
                if (isNight) {
                    fontColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night", ResourceUtils.getResourceInt(R.color.note_font_color_night));
                    bgColor = resolveBackgroundColor(bgColor, true);
                } else {
                    fontColor = PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color", ResourceUtils.getResourceInt(R.color.note_font_color));
                    bgColor = resolveBackgroundColor(bgColor, false);
                }
                colorBar.setBackgroundColor(bgColor);
                contentEditText.setTextColor(fontColor);
                break;

        }
    }

    // 判断格式化工具栏是否可见
    private boolean isFormatBarVisible() {
        return findViewById(R.id.rl_format_layout).getVisibility() == View.VISIBLE;
    }

    /**
     * 编辑时文字格式相关
     */
    private void showSpanStyleDialog() {
        // The selection is captured when the menu opens, so the chosen style action applies to
        // that range. Item 0 collects styles, item 1 applies them, and item 2 clears them. Each
        // success marks the content as changed.
        int startIndex = contentEditText.getSelectionStart();
        int endIndex = contentEditText.getSelectionEnd();
        showListDialog(getString(R.string.str_edit_word_format), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.array_of_edit_for_span), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (arg1 == 0) {
                    try {
                        contentEditText.collectTextStyles(startIndex, endIndex);
                        isContentChanged = true;
                        isEditing = false;
                    } catch (Exception e) {
                        ToastHelper.showShortToast(getString(R.string.tip_edit_span_error));
                    }
                } else if (arg1 == 1) {
                    try {
                        contentEditText.applyStyles(startIndex, endIndex);
                        isContentChanged = true;
                        isEditing = false;
                    } catch (Exception e) {
                        ToastHelper.showShortToast(getString(R.string.tip_edit_span_error));
                    }
                } else if (arg1 == 2) {
                    try {
                        contentEditText.clearStylesInRange(startIndex, endIndex);
                        isContentChanged = true;
                        isEditing = false;
                    } catch (Exception e) {
                        ToastHelper.showShortToast(getString(R.string.tip_edit_span_error));
                    }

                }

            }
        });
    }

    /**
     * 切换回编辑模式
     */
    private void switchToEditMode() {
        // The search match index starts again from 1 when leaving format mode.
        currentMatchIndex = 1;
        // 显示编辑工具栏，隐藏排版工具栏
        View editToolbar = findViewById(R.id.rl_edit_layout);
        View formatBar = findViewById(R.id.rl_format_layout);
        editToolbar.setVisibility(View.VISIBLE);
        formatBar.setVisibility(View.GONE);

        // 如果有底部工具栏按钮容器，恢复显示
        int bottomRes = PreferenceUtils.getInt2("sp_key_of_tool_bar_position") == 0 ? R.id.ll_bottom : R.id.ll_bottom_top;
        View bottomContainer = findViewById(bottomRes);
        if (bottomContainer != null && bottomContainer.getVisibility() != View.VISIBLE) {
            bottomContainer.setVisibility(View.VISIBLE);
        }

        // 清理颜色标注状态
        contentEditText.clearSignColors();

        applyImmersiveMode();
    }

    private void saveNoteWithPermission() {
        requestManageFilePermission(() -> {
            try {
                // Picker failures are caught, so they show a toast instead of crashing.
                openImagePicker();
            } catch (Exception e1) {
                e1.printStackTrace();
                ToastHelper.showShortToast(getString(R.string.tip_file_choose_fail));
            }
        });
    }

    private void showTitleMenuDialog() {
        applyImmersiveMode();

        // The title menu needs at least one title span, otherwise a toast is shown and no dialog
        // opens.
        List<NoteTitleEntity> titles = contentEditText.getAllTitles();
        if (CollectionUtils.isEmpty(titles)) {
            ToastHelper.showShortToast(getString(R.string.no_titles));
            return;
        }

        View view = LayoutInflater.from(this).inflate(R.layout.dialog_of_video_menu, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
        view.findViewById(R.id.tv_title_on_bottom).setVisibility(View.GONE);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.title_navigation);
        MaxHeightRecyclerView rvMenu = view.findViewById(R.id.rv_menu);
        rvMenu.setLayoutManager(new FixLinearLayoutManager(this));
        boolean isNightMode = isNightMode();
        view.findViewById(R.id.ll_container).setBackgroundResource(isNightMode ? R.drawable.bg_dialog_round_corner_qmui_night : R.drawable.bg_dialog_round_corner_qmui);

        view.findViewById(R.id.line1).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.code_4C4C4C : R.color.line_day));
        view.findViewById(R.id.line2).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.code_4C4C4C : R.color.line_day));
        view.findViewById(R.id.line_menu).setBackgroundColor(ResourceUtils.getResourceInt(isNightMode ? R.color.code_4C4C4C : R.color.line_day));

        TitleSpanMenuAdapter adapter = new TitleSpanMenuAdapter(this, titles);
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                int start = ((NoteTitleEntity) adapter.getData().get(position)).getStart();
                // The scroll target is computed from the title start before the selection moves.
                // setSelection is clamped, because a stored title start can be past the current
                // text length.
                int scrollY = EditTextHelper.getCursorScrollY(contentEditText, start, 0);
                contentEditText.setSelection(Math.min(start, contentEditText.length()));

                NestedScrollView scrollView = findViewById(R.id.nscl);
                // The scroll is posted so it runs after the selection change has been laid out.
                // Otherwise the scroll could be overridden.
                scrollView.post(() -> scrollView.scrollTo(0, scrollY));

                DialogUtils.dismissViewDialog();
            }
        });
        rvMenu.setAdapter(adapter);
        tvTitle.setTextColor(ResourceUtils.getResourceInt(isNightMode ? R.color.cpb_white : R.color.cpb_black));
        if (isActVisible()) {
            DialogUtils.showViewDialog(this, view, true, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                }
            });
        }
    }

    private void requestStoragePermission() {
        requestManageFilePermission(() -> pickAudioFile());
    }

    private void insertBitmapSpan(String path, int start, int end, float scale) {
        showDialog();
        Observable.just(1).map(new Function<Integer, String>() {
            @Override
            public String apply(Integer s) throws Exception {
                // This runs off the main thread. The source file is deleted only after a scaled
                // copy has been saved, so a failed load or save leaves the original in place.
                Bitmap bitmap = BitmapUtils.scaleBitmap(BitmapUtils.decodeBitmapFromPath(path), scale, scale, true);
                if (bitmap != null) {
                    String pathCompress = ShareImageUtils.saveCachePng(bitmap);
                    if (pathCompress != null) {
                        FileUtils.deleteFile(path);
                        return pathCompress;
                    }
                    // A null result still reaches the subscriber and is passed to insertImageSpan
                    // as the path.
                    return null;
                }
                return null;
            }
        }).compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(SpanPicWordAddImmersiveActivity.this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s2) {
                        closeDialog();
                        isEditing = false;
                        contentEditText.insertImage(start, end, s2);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // On error only the progress dialog is closed, and no span is inserted.
                        closeDialog();
                    }
                });
    }

    final void saveBitmapFile(Bitmap bitmap, String path, boolean sampleCompress) {
        ImageCropper.startCropWithView(this, bitmap, path, sampleCompress, false);
    }

    private void showDatePicker() {
        // The picker is built once and reused. Later calls only reset its selected date.
        if (datePicker == null) {
            Calendar selectedDate = Calendar.getInstance();
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            // The selectable range runs from the first day of the month 100 years ago up to one
            // year from now.
            endDate.add(Calendar.YEAR, 1);
            startDate.add(Calendar.YEAR, -100);
            startDate.set(Calendar.DATE, 1);
            datePicker = new pickerbuilder.TimePickerBuilder(this, new pickerlistener.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    timeMillis = date.getTime();
                    // This marks that the user chose the time explicitly, as opposed to it being
                    // the default.
                    isCreateTimeSet = true;
                    TextView opsView = findViewById(2131298293);
                    addNoteHintView.setText(DateTimeUtils.formatFriendlyTime(timeMillis));
                }
            }).setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
                @Override
                public void onTimeSelectChanged(Date date) {
                    updateDateLabels(date);
                }
            })
                    .setLayoutRes(2131493252, new SpanPicDatePickerViewBinder(this))
                    .setType(new boolean[]{true, true, true, true, true, false})
                    .setContentTextSize(18)
                    .setTitleSize(20)
                    .setTitleText("Title")
                    .setOutSideCancelable(true)
                    .isCyclic(true)
                    .setTitleColor(0xFF000000)
                    .setDividerColor(DrawableUtils.getThemeColor())
                    .setTextColorCenter(DrawableUtils.getThemeColor())
                    .setTextColorOut(me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(isNightMode() ? 2131099837 : 2131100906))
                    .setSubmitColor(0xFF0000FF)
                    .setCancelColor(0xFF0000FF)
                    .setTitleBgColor(0xFF666666)
                    .setBgColor(0)
                    .setDate(selectedDate)
                    .setRangDate(startDate, endDate)
                    .setLabel(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131888588), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887379), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131886725), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887111), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887377), me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(2131887910))
                    .isCenterLabel(false)
                    .isDialog(false)
                    .setItemVisibleCount(5)
                    .build();
        }
        Calendar cal = Calendar.getInstance();
        // A timeMillis of 0 means no time has been chosen yet, so the picker opens at the current
        // time.
        cal.setTimeInMillis(timeMillis == 0 ? System.currentTimeMillis() : timeMillis);
        datePicker.setDate(cal);
        datePicker.show();
        if (dateHeaderView != null) {
            dateHeaderView.setText(DateTimeUtils.formatDateTimeOfDate(cal.getTime()) + " (" + DateTimeUtils.formatWeek(cal.getTime()) + ")");
        }
        updateDateLabels(cal.getTime());
        applyImmersiveMode();
    }

    private void refreshSearchBar(boolean resetCursor) {
        final View searchBar = findViewById(2131298346);
        View opsView = findViewById(2131298345);
        // When the ops view is hidden, it is shown and the search bar is hidden in its place.
        if (opsView.getVisibility() != View.VISIBLE) {
            opsView.setVisibility(View.VISIBLE);
            searchBar.setVisibility(View.GONE);
        }
        // Whether the style toolbars stay visible while searching is a user setting, false by
        // default. When it is on, only the toolbar at the configured position (0 means bottom) is
        // shown.
        boolean isFormatBarShow = PreferenceUtils.getBoolean("sp_key_of_is_search_mode_show_toolbar", false);
        if (!isFormatBarShow) {
            // 搜索时隐藏顶部和底部样式工具栏
            findViewById(2131297605).setVisibility(View.GONE);
            findViewById(2131297606).setVisibility(View.GONE);
        } else {
            // 搜索时显示顶部或者底部样式工具栏
            View view = findViewById(PreferenceUtils.getInt("sp_key_of_tool_bar_position") == 0 ? 2131297605 : 2131297606);
            if (view != null && view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        }

        String keyword = searchEditText.getText().toString();
        // An empty keyword is passed as null, which clears the highlights. The returned count
        // becomes the match total shown as current/total.
        pendingCount = contentEditText.findNext(keyword.length() == 0 ? null : keyword, false);
        currentMatchIndex = 1;
        ((TextView) findViewById(2131298277)).setText(currentMatchIndex + "/" + pendingCount + getString(2131888145));
        if (!TextUtils.isEmpty(keyword)) {
            TextSearchUtils.selectAndScroll(contentEditText, keyword, scrollView);
        }
        if (resetCursor) {
            searchEditText.requestFocus();
            // Keyboard errors are ignored so that focusing the search field still succeeds.
            try {
                if (!KeyboardUtils2.isKeyboardShowing(this)) {
                    KeyboardUtils2.toggleSoftInput2();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 插入图片字符到内容
     */
    private void insertPictureFromFile(File f, boolean isCameraRelease) {
        // The cursor is captured before recognition starts, so the text is inserted where the
        // cursor was when the request was made, even if it has moved since. The offset may no
        // longer be valid by then, which is why the insert below is guarded.
        final int cursor = contentEditText.getSelectionStart();
        OcrTextUtils.recognize(this, f, isCameraRelease, hasChanged, new OcrTextUtils.OcrCallback() {
            @Override
            public void onResult(String s) {
                if (!MagpieStrings.isEmpty(s)) {
                    Editable editable = contentEditText.getText();
                    if (editable != null) {
                        try {
                            editable.insert(cursor, s);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ToastHelper.showShortToast(getString(2131886498));
                }
            }

            @Override
            public void onError(String msg) {
                ToastHelper.showShortToast(msg);
            }
        });
    }

    private void openImagePicker() {
        if (imagePicker == null) {
            imagePicker = new FilePickerHelper(this);
        }
        // The picker helper is created lazily and reused on later calls.
        imagePicker.pickFile("image/*", getString(2131886511), false, true);
    }

    private void goToPrevMatch() {
        String keyword = searchEditText.getText().toString();
        int start = contentEditText.searchPrevious(keyword);
        if (start < 0) return;
        // A match at or after the previous one means the backward search wrapped past the start,
        // so the counter jumps to the last match. Otherwise it steps back by one.
        if (start >= colorIndex) {
            currentMatchIndex = pendingCount;
        } else {
            currentMatchIndex--;
        }
        ((TextView) findViewById(2131298277)).setText(currentMatchIndex + "/" + pendingCount + getString(2131888145));
        int textH = EditTextHelper.getCursorScrollY(contentEditText, start, 0);
        scrollView.post(() -> scrollView.scrollTo(0, textH));
        // This remembers the offset of the current match so the next prev/next call can tell
        // whether the search wrapped.
        colorIndex = start;
    }

    final void pauseRecording() {
        if (audioPlayer == null) {
            return;
        }
        audioPlayer.start();
        audioSeekBar.setEnabled(false);
        attachButton.setImageResource(2131231622);
        closeImage.setImageResource(2131231833);
        closeImage.setVisibility(View.VISIBLE);
        ToastHelper.showShortToast(getString(2131887780));
        // The previous ticker is cancelled first so that two tickers never update the same label.
        cancelDisposable(autoSaveDisposable);
        // This ticks once per second and shows the elapsed recording time as mm:ss. For example,
        // 125 seconds is shown as 02:05.
        autoSaveDisposable = AsyncUtils.interval(1, TimeUnit.SECONDS, new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                int time = (int) audioPlayer.getCurrentDuration();
                long mm = time / 60;
                long ss = time % 60;
                currentTimeView.setText(String.format("%02d:%02d", mm, ss));
            }
        });
    }

    private void showFontSizeDialog() {
        int selectionStart = contentEditText.getSelectionStart();
        int selectionEnd = contentEditText.getSelectionEnd();
        // Font size applies only to a selection. With a collapsed cursor on an explicit font size,
        // that size is cleared instead.
        if (selectionStart != selectionEnd) {
            // This avoids stacking a second dialog over one that is already open.
            if (!DialogUtils.isViewDialogShowing()) {
                final int fontSize = contentEditText.getFontSizeAt(selectionStart, selectionEnd);
                View view = LayoutInflater.from(this).inflate(2131493267, null);
                me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(view);
                boolean currNightMode = isNightMode();
                View headerBackground = view.findViewById(2131297594);
                headerBackground.setBackgroundResource(currNightMode ? 2131230885 : 2131230884);
                ((TextView) view.findViewById(R.id.tv_title)).setText(2131887924);
                final TextView currProgressTv = view.findViewById(2131298195);
                UiUtils.setTextSizeDp(fontSize, currProgressTv);
                currProgressTv.setText(String.format(getString(2131886998), fontSize));
                AppCompatSeekBar fontSizeSeekBar = view.findViewById(2131297938);
                setSeekBarIconColor(fontSizeSeekBar);
                // 字号范围 8 ~ 50，对应进度 0 ~ 100
                fontSizeSeekBar.setProgress((int) (((fontSize - 8) * 100f) / 42));
                fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            // This reverses the mapping with integer truncation, so progress 50
                            // gives 50 × 42 / 100 = 21, plus 8 = 29. Keep this formula identical
                            // to the one used on confirm.
                            int currFontSize = (int) ((progress * 42 * 1.0f) / 100) + 8;
                            UiUtils.setTextSizeDp(currFontSize, currProgressTv);
                            currProgressTv.setText(String.format(getString(2131886998), currFontSize));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                TextView confirmText = view.findViewById(2131298251);
                TextView cancelText = view.findViewById(2131298161);
                cancelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.dismissViewDialog();
                    }
                });
                confirmText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.dismissViewDialog();
                        // The size is recomputed from the bar's final progress rather than taken
                        // from the listener, so the saved size matches the preview only while both
                        // formulas are kept the same.
                        int set = (int) ((fontSizeSeekBar.getProgress() * 42 * 1.0f) / 100) + 8;
                        try {
                            contentEditText.setTextSize(selectionStart, selectionEnd, set, 0L, true);
                            PreferenceUtils.putInt("sp_key_of_note_last_choose_font_size", set);
                            isContentChanged = true;
                            isEditing = false;
                        } catch (Throwable e) {
                            e.printStackTrace();
                            ToastHelper.showShortToast(getString(2131887619));
                        }
                    }
                });
                // The dialog is only shown while the activity is visible.
                if (isActVisible()) {
                    DialogUtils.showViewDialog(this, view, true, null);
                }
            }
        } else {
            if (contentEditText.hasAbsoluteSizeAtSelection()) {
                contentEditText.clearAbsoluteSize();
            } else {
                ToastHelper.showShortToast(getString(2131886522));
            }
        }
    }

    private void goToNextMatch() {
        String keyword = searchEditText.getText().toString();
        int start = contentEditText.searchNext(keyword);
        if (start < 0) {
            contentEditText.clearSignColors();
            return;
        }
        // A match before the previous one means the forward search wrapped to the top, so the
        // counter restarts at 1. Otherwise it advances by one.
        if (start >= colorIndex) {
            currentMatchIndex++;
        } else {
            currentMatchIndex = 1;
        }
        ((TextView) findViewById(2131298277)).setText(currentMatchIndex + "/" + pendingCount + getString(2131888145));
        int textH = EditTextHelper.getCursorScrollY(contentEditText, start, 0);
        scrollView.post(() -> scrollView.scrollTo(0, textH));
        colorIndex = start;
    }

    /**
     * 开始自动保存定时器
     */
    private void startAutoSaveTimer() {
        // Any running timer is cancelled first, so calling this again never leaves two autosave
        // loops. The first save happens after 60 seconds and then every 60 seconds.
        cancelAutoSaveTimer();
        autoSaveDisposable2 = AsyncUtils.interval(60L, 60L, TimeUnit.SECONDS, new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                saveNote(true);
            }
        });
    }

    private void showColorPicker() {
        // The insertion point is captured before the picker opens, so the gap line goes where the
        // cursor was at that moment.
        int start = contentEditText.getSelectionStart();
        applyImmersiveMode();
        ColorPickerUtils.showColorPicker(this, null, "sp_key_of_last_gap_line_color", contentEditText.getCurrentTextColor(), NoteRepository.getHistoryColors(2), new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                // The chosen colour is saved to the recent list before the insert, so it is kept
                // even if the insert fails.
                NoteRepository.recordHistoryColor(color, 2);
                try {
                    contentEditText.insertLineDivider(start, color);
                    isContentChanged = true;
                    isEditing = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 移入回收站，按设置先弹出确认框
     */
    private void confirmMoveToRecycle() {
        // The confirmation dialog is shown unless the user has turned it off. It is on by default.
        boolean isRecycleConfirmHint = PreferenceUtils.getBoolean("sp_key_of_is_recycle_confirm_hint", true);
        if (isRecycleConfirmHint) {
            // 放入回收站提示
            DialogUtils.dismissMessageDialog();
            DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), getString(2131886136),
                    "\u786e\u5b9a\u5c06\u8be5\u4fbf\u7b7e\u52a0\u5165\u56de\u6536\u7ad9\u4e48\uff1f\n\uff08\u56de\u6536\u7ad9\u5165\u53e3\u5728\u4fbf\u7b7e\u5939\u4e0b\u65b9\uff09",
                    false, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String content) {
                            // deleted is set before finishing so the exit path can tell a move to
                            // the recycle bin apart from a normal close.
                            deleted = true;
                            isEditing = false;
                            hasUnsavedChanges = true;
                            finishWithResult();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        } else {
            deleted = true;
            isEditing = false;
            hasUnsavedChanges = true;
            finishWithResult();
        }
    }

    private void stopPlayback() {
        // The progress updater is cancelled before the player is touched so it stops reading a
        // player that is about to be released.
        cancelDisposable(imageDisposable);
        if (playImage != null) {
            playImage.setImageResource(2131231489);
        }
        // The player is stopped and released only while it is playing. A paused or finished player
        // is left as it is.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    final void pickPictureFromGallery() {
        pickPicture(true);
    }

    private void alignCenter() {
        // With no selection, only the line under the cursor is aligned. A selection passes the
        // alignment code instead: 0 for left, 1 for centre, 2 for right.
        if (contentEditText.getSelectionStart() == contentEditText.getSelectionEnd()) {
            contentEditText.setAlignment(Layout.Alignment.ALIGN_CENTER);
        } else {
            contentEditText.setAlignment(contentEditText.getSelectionStart(), contentEditText.getSelectionEnd(), 1, noteId, true);
        }
        hasUnsavedChanges = true;
        isEditing = false;
    }

    final void resumeRecording() {
        if (audioPlayer == null) {
            return;
        }
        // Stopping only happens while a recording is in progress, so repeated calls do nothing.
        if (!audioPlayer.isRecording()) {
            return;
        }
        audioPlayer.stop();
        cancelDisposable(autoSaveDisposable);
        audioSeekBar.setEnabled(true);
        attachButton.setImageResource(2131231553);
        audioPath = audioPlayer.getFilePath();
        // The duration is kept alongside the file path so the player UI can show the length
        // without reopening the file.
        voiceDuration = (int) audioPlayer.getDuration();
        long mm = voiceDuration / 60;
        long ss = voiceDuration % 60;
        currentTimeView.setText(String.format("%02d:%02d", mm, ss));

        closeImage.setVisibility(View.GONE);
        findViewById(2131296801).setVisibility(View.GONE);
        findViewById(2131296746).setVisibility(View.GONE);
        findViewById(R.id.ll_audio).setVisibility(View.VISIBLE);
        findViewById(2131296792).setVisibility(View.VISIBLE);
        findViewById(2131296768).setVisibility(View.VISIBLE);
        findViewById(2131296812).setVisibility(View.VISIBLE);
        ToastHelper.showShortToast(getString(2131887776));
    }

    private void alignLeft() {
        if (contentEditText.getSelectionStart() == contentEditText.getSelectionEnd()) {
            contentEditText.setAlignment(Layout.Alignment.ALIGN_NORMAL);
        } else {
            contentEditText.setAlignment(contentEditText.getSelectionStart(), contentEditText.getSelectionEnd(), 0, noteId, true);
        }
        hasUnsavedChanges = true;
        isEditing = false;
    }

    private void cancelAutoSaveTimer() {
        // The field is nulled after disposing so a later start always creates a fresh timer.
        if (autoSaveDisposable2 != null && !autoSaveDisposable2.isDisposed()) {
            autoSaveDisposable2.dispose();
            autoSaveDisposable2 = null;
        }
    }

    private void alignRight() {
        if (contentEditText.getSelectionStart() == contentEditText.getSelectionEnd()) {
            contentEditText.setAlignment(Layout.Alignment.ALIGN_OPPOSITE);
        } else {
            contentEditText.setAlignment(contentEditText.getSelectionStart(), contentEditText.getSelectionEnd(), 2, noteId, true);
        }
        hasUnsavedChanges = true;
        isEditing = false;
    }

    final void takePhoto() {
        // Devices without any camera get a toast and the intent is never launched.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            ToastHelper.showShortToast(getString(2131886783));
            return;
        }

        File dir = FileKit.getDefaultFileCompressDirectory();
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String photoPath = dir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        // The target path is stored in preferences so it can still be found when the result
        // arrives, even if this activity was recreated while the camera was open.
        PreferenceUtils.putString("sp_key_of_camera_pic_path", photoPath);
        File file = new File(photoPath);
        Uri fileUri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            fileUri = Uri.fromFile(file);
        } else {
            fileUri = FileProvider.getUriForFile(this, "me.zhouzhuo810.zznote.fileprovider", file);
        }
        // A leftover file at the same path is removed so an old image cannot be mistaken for the
        // new capture.
        if (file.exists()) {
            file.delete();
        }
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // The result is delivered to onActivityResult under request code 52.
        startActivityForResult(cameraIntent, 52);
    }

    private void finishWithResult() {
        // RESULT_OK is returned whether the note was deleted or just closed. The caller tells them
        // apart by other means.
        setResult(RESULT_OK, new Intent());
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    /**
     * 同步日期标题以及“今天/昨天/前天”标签的文字和背景颜色。
     */
    final void updateDateLabels(Date date) {
        if (dateHeaderView != null) {
            dateHeaderView.setText(DateTimeUtils.formatDateTime(date.getTime()) + " (" + DateTimeUtils.formatWeek(date.getTime()) + ")");
        }
        if (infoText != null) {
            // Only the label matching the date's day (today, yesterday, or the day before) takes
            // the theme colour. The other labels fall back to white text on a dark background.
            boolean is = DateTimeUtils.isToday(date);
            infoText.setTextColor(is ? DrawableUtils.getThemeColor() : me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.white));
            // mutate() gives this view its own copy of the background so recolouring it does not
            // change other views that share the same drawable.
            GradientDrawable bg = (GradientDrawable) infoText.getBackground().mutate();
            bg.setColor(is ? QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), 0.5f) : me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
        }
        if (countView2 != null) {
            boolean y = DateTimeUtils.isYesterday(date);
            countView2.setTextColor(y ? DrawableUtils.getThemeColor() : me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.white));
            GradientDrawable bg2 = (GradientDrawable) countView2.getBackground().mutate();
            bg2.setColor(y ? QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), 0.5f) : me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
        }
        if (festivalLabel != null) {
            boolean b = DateTimeUtils.isDayBeforeYesterday(date);
            festivalLabel.setTextColor(b ? DrawableUtils.getThemeColor() : me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(R.color.white));
            GradientDrawable bg3 = (GradientDrawable) festivalLabel.getBackground().mutate();
            bg3.setColor(b ? QMUIColorHelper.setColorAlpha(DrawableUtils.getThemeColor(), 0.5f) : me.zhouzhuo810.zznote.utils.ResourceUtils.getResourceInt(com.qmuiteam.qmui.R.color.qmui_config_color_15_pure_black));
        }
    }

    /**
     * 调整contentEditText的可滚动区域
     *
     * @param showEvent 快捷词常用语选择器
     */
    private void adjustScrollOffset(FastWordShowEvent showEvent) {
        View headerBar = findViewById(R.id.mainHeaderBar);
        View footerLy = findViewById(R.id.ly_bottom);
        int statusBarHeight = QMUIDisplayHelper.getStatusBarHeight(SpanPicWordAddImmersiveActivity.this);
        View wordEditTextView = findViewById(R.id.et_content);
        if (wordEditTextView != null) {
            // Heights are read inside post() so that they are taken after layout. Before that,
            // getMeasuredHeight() can still return 0.
            wordEditTextView.post(new Runnable() {
                @Override
                public void run() {
                    int headerBarHeight = headerBar.getMeasuredHeight();
                    int footerViewHeight = footerLy.getMeasuredHeight();
                    // The top offset stacks the status bar, the header bar and the bottom bar,
                    // because all three take space from the scrollable area.
                    int scrollTopOffset = statusBarHeight + headerBarHeight + footerViewHeight;
                    int wordTextViewHeight = wordEditTextView.getMeasuredHeight();
                    int navigationBarHeight = QMUIDisplayHelper.getNavMenuHeight(SpanPicWordAddImmersiveActivity.this);
                    int windowHeight = QMUIDisplayHelper.getScreenHeight(SpanPicWordAddImmersiveActivity.this) - navigationBarHeight;
                    // This is the space left below the edit text: window height minus the picker
                    // height (0 when there is no event) minus the edit text height. With a 2000 px
                    // window, a 600 px picker and a 1200 px edit text, it gives 200. It can go
                    // negative if the views are taller than the window.
                    int keyboardHeight = (windowHeight - (showEvent == null ? 0 : showEvent.getHeight()) - wordTextViewHeight);
                    try {
                        SwipeBackSupport.getPage(SpanPicWordAddImmersiveActivity.this).setTouchRange(scrollTopOffset, keyboardHeight);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Offsets are always updated, but scrolling to the cursor happens only when a
                    // picker is actually being shown.
                    if (showEvent == null || showEvent.isHide()) {
                        return;
                    }
                    EditTextHelper.scrollToCursor(contentEditText, scrollView, 0, 0);
                }
            });
        }
    }

    /**
     * 复制文本到剪贴板
     */
    private void copyTextOnExit() {
        boolean isEnabled = PreferenceUtils.getBoolean2("sp_key_of_is_enable_exit_copy", false);
        if (!isEnabled) {
            return;
        }
        CharSequence clipboardText = ClipboardUtils.getClipboardText();

        CharSequence lastContent = contentEditText.getLastContent();

        String nowText = contentEditText.getText().toString();
        // Empty text is never copied, so the clipboard keeps its previous content.
        if (TextUtils.isEmpty(nowText)) {
            return;
        }
        // 剪贴板中已有该内容时不再复制
        if (!TextUtils.isEmpty(clipboardText)) {
            if (!TextUtils.isEmpty(lastContent) && lastContent.toString().contains(clipboardText.toString())) {
                return;
            }
            if (nowText.contains(clipboardText)) {
                return;
            }
        }
        try {
            ClipboardUtils.copyToClipboard("", nowText);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.showShortToast(getString(R.string.copy_fail));
        }
    }

    /**
     * 背景图片菜单
     */
    private void showPicMenu() {
        // Without a background image there is nothing to remove, so the menu is skipped and the
        // pick flow starts directly.
        if (TextUtils.isEmpty(bgFilePath)) {
            saveNoteWithPermission();
            return;
        }
        showListDialog(getString(R.string.pick_list), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.pic_image_sel_list), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Clearing the path and posting EditBgChangeEvent lets listeners redraw
                        // the background without an image.
                        bgFilePath = null;
                        EventBus.getDefault().post(new EditBgChangeEvent());
                        break;
                    case 1:
                        saveNoteWithPermission();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 如果有工具栏需要隐藏
     */
    private void updateToolbarVisibility() {
        View toolbarView = findViewById(R.id.tool_bar);
        boolean isToolbarVisible = PreferenceUtils.getInt2("sp_key_of_tool_bar_position") == 0;
        boolean isEnableFastWordFixToolbar = PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_fix_toolbar", false);
        boolean isFastWordsEnabled = PreferenceUtils.getBoolean2("sp_key_of_is_fast_words_enable", true);
        // The toolbar shows only when its position preference is 0 and both fast-word switches are
        // on. If any one of them is off, it is hidden.
        if (!isToolbarVisible || !isFastWordsEnabled || !isEnableFastWordFixToolbar) {
            toolbarView.setVisibility(View.GONE);
        } else {
            toolbarView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新字数
     *
     * @param content 当前的内容
     */
    private void updateWordCountText(String content) {
        // Counting runs on the io thread, and only the result is set on the main thread.
        // onBackpressureLatest keeps just the newest count.
        Flowable.just(content)
                .map(new Function<String, Integer>() {
                    @Override
                    public Integer apply(String s) {
                        // Ordered-list labels are replaced before counting, so list numbering does
                        // not inflate the count.
                        int count = CharCountUtils.countChars(EditTextHelper.replaceOrderedListLabels(s, true));
                        return count;
                    }
                })
                .onBackpressureLatest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer count) {
                        countView.setText("(" + count + "字)");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                    }
                });
    }

    /**
     * 删除快捷词
     *
     * @param pos 位置
     */
    private void deleteFastWord(int pos) {
        List<NoteFastWord> noteFastWords = fastWordAdapter.getData();
        // An out-of-range or null position is ignored, since the adapter data may have changed
        // since the click.
        if (noteFastWords == null || pos < 0 || pos >= noteFastWords.size()) {
            return;
        }
        NoteFastWord noteFastWord = noteFastWords.get(pos);
        // The list entry is removed only if the database row was actually deleted, which keeps the
        // list and the database in step.
        int del = noteFastWord.delete();
        if (del > 0) {
            noteFastWords.remove(pos);
            fastWordAdapter.notifyItemRemoved(pos);
        }
    }

    /**
     * 显示选中的字数
     *
     * @param editText 内容输入框
     */
    private void updateSelectionWordCount(FixSelectionEditTextPlus editText) {
        Flowable.just(editText)
                .map(new Function<FixSelectionEditTextPlus, Integer[]>() {
                    @Override
                    public Integer[] apply(FixSelectionEditTextPlus editText) {
                        String selection = editText.getSelectionText();
                        String content = editText.getText().toString();
                        int selectionCount = CharCountUtils.countChars(EditTextHelper.replaceOrderedListLabels(selection, true));
                        int totalCount = CharCountUtils.countChars(EditTextHelper.replaceOrderedListLabels(content, true));
                        return new Integer[]{selectionCount, totalCount};
                    }
                })
                .onBackpressureLatest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_STOP)))
                .subscribe(new Consumer<Integer[]>() {
                    @Override
                    public void accept(Integer[] count) {
                        int selectionCount = count[0];
                        int totalCount = count[1];
                        // With no selection, only the total is shown, as "(120字)". Otherwise both
                        // are shown, as "(15/120字)".
                        if (selectionCount == 0) {
                            countView.setText("(" + totalCount + "字)");
                        } else {
                            countView.setText("(" + selectionCount + "/" + totalCount + "字)");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                    }
                });
    }

    /**
     * 插入快捷词
     *
     * @param pos 位置
     */
    private void insertFastWord(int pos) {
        List<NoteFastWord> noteFastWords = fastWordAdapter.getData();
        if (noteFastWords == null || pos < 0 || pos >= noteFastWords.size()) {
            return;
        }
        NoteFastWord noteFastWord = noteFastWords.get(pos);
        int index = noteFastWord.getIndex();
        String content = noteFastWord.getContent();
        int start = contentEditText.getSelectionStart();
        int end = contentEditText.getSelectionEnd();
        // The selection can be reversed when it was dragged backwards, so start and end are
        // swapped to keep start <= end. Editable.replace needs them in that order.
        if (start > end) {
            int temp = start;
            start = end;
            end = temp;
        }
        Editable editable = contentEditText.getText();
        if (editable != null) {
            if (start == end) {
                editable.insert(start, content);
            } else {
                editable.replace(start, end, content);
            }
            try {
                // The cursor lands index chars after the start of the inserted word, not at its
                // end. setSelection throws if that lands outside the text, and that throw is
                // ignored here, leaving the selection as the insert left it.
                int newSelection = start + index;
                contentEditText.setSelection(newSelection);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 生成二维码数据
     *
     * @param text 二维码原始数据
     * @return 二维码图片
     */
    private Bitmap createQrBitmap(String text) throws WriterException {
        com.journeyapps.barcodescanner.BarcodeEncoder encoder = new com.journeyapps.barcodescanner.BarcodeEncoder();
        // Each UTF-8 byte becomes one ISO-8859-1 char, so the string handed on carries the raw
        // UTF-8 bytes unchanged; "中" (3 bytes) becomes 3 chars here, while "a" stays 1.
        String newContent = new String(text.getBytes(Charset.forName("UTF-8")), Charset.forName("ISO-8859-1"));
        // The bitmap size is fixed at 500 by 500 pixels, whatever the text length.
        int w = 500;
        int h = 500;
        return encoder.encodeBitmap(newContent, com.google.zxing.BarcodeFormat.QR_CODE, w, h);
    }

    /**
     * 编辑快捷词
     *
     * @param view     操作的图标
     * @param position 位置
     */
    private void editFastWord(View view, final int position) {
        List<NoteFastWord> noteFastWords = fastWordAdapter.getData();
        if (noteFastWords == null || position < 0 || position >= noteFastWords.size()) {
            return;
        }
        final NoteFastWord word = noteFastWords.get(position);
        DialogUtils.showFindDialog(SpanPicWordAddImmersiveActivity.this, isNightMode(), getString(R.string.option), word.getTitle(), word.getContent(), word.getIndex(), true, true, new DialogUtils.FindReplaceListener() {
            @Override
            public void onReplace(String findStr, String replaceStr, int order) {
                if (TextUtils.isEmpty(replaceStr)) {
                    ToastHelper.showShortToast(getString(R.string.content_not_empty));
                    return;
                }
                // An empty title falls back to the content, so every saved word has a title. Empty
                // content is rejected before this point.
                if (TextUtils.isEmpty(findStr)) {
                    findStr = replaceStr;
                }
                word.setTitle(findStr);
                word.setContent(replaceStr);
                word.setIndex(order);
                boolean save = word.save();
                if (save) {
                    fastWordAdapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onFind(String findStr, String replaceStr) {
                // In this dialog the find callback deletes the word at this position instead of
                // searching.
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

    /**
     * 删除音频数据
     */
    private void resetAudio() {
        // With no audio path, only the UI is reset, and no confirmation dialog or file access
        // happens.
        if (MagpieStrings.isEmpty(audioPath)) {
            audioPath = null;
            voiceDuration = 0;
            currentTimeView.setText("00:00");
            bottomLabel.setText("00:00");
            findViewById(R.id.tv_record_voice).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_delete_voice_none).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_audio).setVisibility(View.GONE);
            findViewById(R.id.btn_stop).setVisibility(View.GONE);
            findViewById(R.id.btn_play_audio).setVisibility(View.GONE);
            playImage.setImageResource(R.drawable.ic_play);
            audioSeekBar.setProgress(0);
            audioSeekBar.setEnabled(false);
            return;
        }
        DialogUtils.showSimpleMessageDialog(this, isNightMode(), getString(R.string.audio), getString(R.string.delete_audio_tip), false, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String inputText) {
                try {
                    // Playback is stopped before the file is touched, so the player is no longer
                    // reading the file when it is deleted.
                    stopPlayback();
                    File f = new File(audioPath);
                    // A file that is already gone is treated as a successful delete, and the audio
                    // state is cleared.
                    if (!f.exists()) {
                        audioPath = null;
                        voiceDuration = 0;
                        ToastHelper.showShortToast(getString(R.string.delete_audio_success));
                        currentTimeView.setText("00:00");
                        bottomLabel.setText("00:00");
                        findViewById(R.id.tv_record_voice).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_delete_voice_none).setVisibility(View.VISIBLE);
                        findViewById(R.id.ly_audio).setVisibility(View.GONE);
                        findViewById(R.id.btn_stop).setVisibility(View.GONE);
                        findViewById(R.id.btn_play_audio).setVisibility(View.GONE);
                        audioSeekBar.setProgress(0);
                        audioSeekBar.setEnabled(false);
                        return;
                    }
                    // When delete() returns false, the path and UI stay as they are and no toast
                    // is shown.
                    boolean delete = f.delete();
                    if (delete) {
                        audioPath = null;
                        voiceDuration = 0;
                        ToastHelper.showShortToast(getString(R.string.delete_audio_success));
                        currentTimeView.setText("00:00");
                        bottomLabel.setText("00:00");
                        findViewById(R.id.tv_record_voice).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_delete_voice_none).setVisibility(View.VISIBLE);
                        findViewById(R.id.ly_audio).setVisibility(View.GONE);
                        findViewById(R.id.btn_stop).setVisibility(View.GONE);
                        findViewById(R.id.btn_play_audio).setVisibility(View.GONE);
                        audioSeekBar.setProgress(0);
                        audioSeekBar.setEnabled(false);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.delete_audio_fail));
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * 添加快捷词
     */
    private void addFastWord() {
        DialogUtils.showFindReplaceDialog(SpanPicWordAddImmersiveActivity.this, isNightMode(), getString(R.string.new_fast_word), getString(R.string.input_fast_word), null, null, 0, false, true, new DialogUtils.FindReplaceListener() {
            @Override
            public void onReplace(String findStr, final String replaceStr, int index) {
                if (TextUtils.isEmpty(replaceStr)) {
                    ToastHelper.showShortToast(getString(R.string.content_not_empty));
                    return;
                }
                if (TextUtils.isEmpty(findStr)) {
                    findStr = replaceStr;
                }
                NoteFastWord word = new NoteFastWord();
                word.setCreateTime(System.currentTimeMillis());
                word.setTitle(findStr);
                word.setContent(replaceStr);
                word.setMarkdown(false);
                // A new word's sortIndex is one more than the count of non-markdown words. With 4
                // existing words, it gets 5.
                int count = LitePal.where("markdown = ?", "0").count(NoteFastWord.class);
                // Only words with markdown = 0 are counted, which matches setMarkdown(false)
                // above.
                word.setSortIndex(count + 1);
                word.setIndex(index);
                boolean save = word.save();
                if (save) {
                    List<NoteFastWord> noteFastWords = fastWordAdapter.getData();
                    if (noteFastWords != null) {
                        noteFastWords.add(word);
                        // After the add, the new word sits at getItemCount() - 1.
                        fastWordAdapter.notifyItemInserted(fastWordAdapter.getItemCount() - 1);
                    }
                }
            }

            @Override
            public void onFind(String findStr, String replaceStr) {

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
     * 处理空笔记
     */
    private void handleEmptyNote() {
        String content = contentEditText.getText().toString();
        // With the new-note tab option on, a note whose whole content is exactly two full-width
        // spaces counts as untouched, so it is deleted, along with its text styles.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_new_note_tab", false) && "　　".equals(content)) {
            // Setting isEditing marks this note as discarded here. Both the note row and its
            // NoteTextStyle rows are removed, but only when the note already has a nonzero id.
            isEditing = true;
            if (noteId != 0) {
                NoteRepository.deleteNote(getRealm(), noteId);
                LitePal.deleteAll(NoteTextStyle.class, "noteId = ?", "" + noteId);
            }
        } else {
            String joinPicPaths = joinPicPaths();
            if (joinPicPaths == null && audioPath == null) {
                int length = content.length();
                // Content shorter than 20 chars that holds only whitespace counts as empty. Longer
                // whitespace-only content is kept. This check runs only when there are no pictures
                // and no audio.
                if (length == 0 || (length < 20 && MagpieStrings.isBlank(StringUtils.trimAllWhitespace(content)))) {
                    isEditing = true;
                    if (noteId != 0) {
                        NoteRepository.deleteNote(getRealm(), noteId);
                        LitePal.deleteAll(NoteTextStyle.class, "noteId = ?", "" + noteId);
                    }
                }
            }
        }
    }

    /**
     * 显示选择文本的菜单
     */
    private void showTextSelectionMenu() {
        TextSearchUtils.showSearchDialog(this, contentEditText, contentEditText, scrollView, null);
    }

    /**
     * 释放资源
     */
    private void releaseAudioRecorder() {
        // The recorder may never have been created, so this is a no-op when it is null.
        if (locationFetcher != null) {
            locationFetcher.stopUpdates();
        }
    }

    /**
     * functionCode is a position in the tool adapter's list, not a function id; the switch below
     * dispatches on entity.getFunctionCode(), so reordering the tool list never changes which
     * action a code runs. A null list, an out-of-range position or a null entry returns without
     * doing anything.
     */
    private void executeFunction(int functionCode) {
        List<FunctionEntity> entityList = functionToolAdapter.getData();
        if (entityList == null) {
            return;
        }
        if (functionCode < 0 || functionCode >= entityList.size()) {
            return;
        }
        FunctionEntity entity = entityList.get(functionCode);
        if (entity == null) {
            return;
        }
        switch (entity.getFunctionCode()) {
            case 0: {
                try {
                    // The selection is captured before the dialog opens because the click handler
                    // runs later, when the cursor may have moved; the final locals freeze the
                    // range the user saw.
                    final int selectionStart = contentEditText.getSelectionStart();
                    final int selectionEnd = contentEditText.getSelectionEnd();
                    // A collapsed cursor (start equals end) toggles only the current line; a real
                    // range asks first, with choice 0 passing true and choice 1 passing false to
                    // the range method.
                    boolean isSelectionRange = selectionStart != selectionEnd;
                    if (isSelectionRange) {
                        showListDialog(getString(R.string.all_choices_text), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903072), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any other choice index, such as a cancel, falls through both
                                // branches and changes nothing.
                                try {
                                    if (which == 0) {
                                        contentEditText.toggleTodoInRange(selectionStart, selectionEnd, true);
                                    } else if (which == 1) {
                                        contentEditText.toggleTodoInRange(selectionStart, selectionEnd, false);
                                    }
                                } catch (Exception ignored) {
                                    // failures here are ignored
                                }
                            }
                        });
                    } else {
                        contentEditText.toggleTodo();
                    }
                    // The usage event is logged as soon as the dialog is shown, before the user
                    // picks anything, so it is counted even if the dialog is dismissed.
                    DialogUtils2.onEvent(this, "待办");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 1: {
                try {
                    // Same capture-then-ask pattern as case 0, but the range choice runs
                    // deleteSelectedLines while a collapsed cursor runs toggleOrderedList.
                    final int selectionStart = contentEditText.getSelectionStart();
                    final int selectionEnd = contentEditText.getSelectionEnd();
                    boolean isSelectionRange = selectionStart != selectionEnd;
                    if (isSelectionRange) {
                        showListDialog(getString(R.string.all_choices_text), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903073), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    if (which == 0) {
                                        contentEditText.deleteSelectedLines(selectionStart, selectionEnd, true);
                                    } else if (which == 1) {
                                        contentEditText.deleteSelectedLines(selectionStart, selectionEnd, false);
                                    }
                                } catch (Exception ignored) {
                                    // failures here are ignored
                                }
                            }
                        });
                    } else {
                        contentEditText.toggleOrderedList();
                    }
                    DialogUtils2.onEvent(this, "有序列表");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 2: {
                try {
                    // Bullet lists follow the same rule: a range asks via the bulleted_opers
                    // choices, a collapsed cursor toggles the current line only.
                    final int start = contentEditText.getSelectionStart();
                    final int end = contentEditText.getSelectionEnd();
                    boolean hasSelection = start != end;
                    if (hasSelection) {
                        showListDialog(getString(R.string.all_choices_text), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.bulleted_opers), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    if (i == 0) {
                                        contentEditText.toggleBulletRange(start, end, true);
                                    } else if (i == 1) {
                                        contentEditText.toggleBulletRange(start, end, false);
                                    }
                                } catch (Exception ignored) {
                                    // failures here are ignored
                                }
                            }
                        });
                    } else {
                        contentEditText.toggleBulletList();
                    }
                    DialogUtils2.onEvent(this, "列表");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 3:
                try {
                    // The changed flag is set before the toggle, so it stays true even if
                    // toggleTitleStyle throws.
                    isContentChanged = true;
                    contentEditText.toggleTitleStyle();
                    DialogUtils2.onEvent(this, "标题");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    // Code 4 calls undo2 and code 5 calls undo; the logged labels, not the method
                    // names, tell which one the tool shows.
                    contentEditText.undo2();
                    DialogUtils2.onEvent(this, "撤回");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    contentEditText.undo();
                    DialogUtils2.onEvent(this, "反撤回");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6: {
                // The full text is read now, before the dialog, so the "copy all" choice copies
                // the content as it was when the tool was tapped.
                final String fullText = contentEditText.getText().toString();
                try {
                    String selectionText = contentEditText.getSelectionText();
                    // A non-null selection is copied at once; only a null selection opens the
                    // current-line or whole-text dialog, with choice 0 copying the line and every
                    // other index copying all.
                    if (selectionText != null) {
                        // Ordered-list labels are passed through replaceOrderedListLabels with
                        // false before copying, the same conversion that convertText applies.
                        ClipboardUtils.copyToClipboard(getString(R.string.app_name), EditTextHelper.replaceOrderedListLabels(selectionText, false));
                        ToastHelper.showShortToast(getString(R.string.copy_success_text));
                    } else {
                        applyImmersiveMode();
                        showListDialog(getString(R.string.all_choices_text), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(2130903053), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    String curLineText = contentEditText.getCurLineText();
                                    ClipboardUtils.copyToClipboard(getString(R.string.app_name), EditTextHelper.replaceOrderedListLabels(curLineText, false));
                                    ToastHelper.showShortToast(getString(R.string.copy_success_text));
                                } else {
                                    ClipboardUtils.copyToClipboard(getString(R.string.app_name), EditTextHelper.replaceOrderedListLabels(fullText, false));
                                    ToastHelper.showShortToast(getString(R.string.copy_success_text));
                                }
                            }
                        });
                    }
                    DialogUtils2.onEvent(this, "复制");
                } catch (Exception e) {
                    e.printStackTrace();
                    // Only failures raised while the dialog opens or during the direct copy reach
                    // this toast; exceptions inside the dialog's click handler are not caught
                    // here.
                    ToastHelper.showShortToast(getString(R.string.copy_error_tips));
                }
            }
            break;
            case 7: {
                try {
                    contentEditText.clearLineStyles();
                    DialogUtils2.onEvent(this, "删除段落");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 8: {
                saveNote(false);
                DialogUtils2.onEvent(this, "立即保存");
                break;
            }
            case 9: {
                showColorPickerDialog();
                DialogUtils2.onEvent(this, "选择颜色");
            }
            break;
            case 10: {
                try {
                    // fullScroll is posted so it runs after pending layout, when the scroll range
                    // reflects the current content.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_UP);
                        }
                    });
                    DialogUtils2.onEvent(this, "滑到顶部");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 11: {
                try {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
                    // This branch logs both the top-scroll label and the bottom-scroll label on
                    // each use.
                    DialogUtils2.onEvent(this, "滑到顶部");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    DialogUtils2.onEvent(this, "滑到底部");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case 12:
                EditTextHelper.insertTimeText(contentEditText, false);
                DialogUtils2.onEvent(this, "快捷输入时间");
                break;
            case 13:
                requestLocationPermission(this::requestLocationInsert);
                DialogUtils2.onEvent(this, "快捷输入地址");
                break;
            case 14:
                showInsertMenu();
                DialogUtils2.onEvent(this, "插入图片");
                break;
            case 15:
                applyFontColor(false, false);
                DialogUtils2.onEvent(this, "文字颜色");
                break;
            case 17: {
                // Reading aloud needs every permission the helper manages; without them it only
                // requests them, and the event below is logged either way.
                if (activityResultManager.hasAllPermissions()) {
                    final int selectionStart = contentEditText.getSelectionStart();
                    final int selectionEnd = contentEditText.getSelectionEnd();
                    final String content = contentEditText.getText().toString();

                    if (selectionStart == selectionEnd) {
                        try {
                            // With no selection, a cursor at either end reads the whole note, and
                            // anywhere else reads from the cursor to the end. For example, in
                            // "abcdef" with the cursor at 2, "cdef" is spoken.
                            if (selectionStart == contentEditText.length() || selectionStart == 0) {
                                contentEditText.speak(EditTextHelper.toDisplayText(content));
                            } else {
                                contentEditText.speak(EditTextHelper.toDisplayText(content.substring(selectionStart)));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Selection start can be greater than end when the user selects backwards,
                        // so the bounds are ordered before calling substring, which would
                        // otherwise throw.
                        if (selectionStart < selectionEnd) {
                            try {
                                contentEditText.speak(EditTextHelper.toDisplayText(content.substring(selectionStart, selectionEnd)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                contentEditText.speak(EditTextHelper.toDisplayText(content.substring(selectionEnd, selectionStart)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    activityResultManager.requestPermissions();
                }
                DialogUtils2.onEvent(this, getString(R.string.convert_speech2text_text2));
            }
            break;
            case 18: {
                try {
                    contentEditText.addIndent();
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                DialogUtils2.onEvent(this, "快速缩进");
            }
            break;
            case 19:
                try {
                    // After a span style is applied, isEditing is reset and the content is marked
                    // changed, so later saving logic sees the note as modified.
                    contentEditText.setBoldSelection();
                    isContentChanged = true;
                    isEditing = false;
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                DialogUtils2.onEvent(this, "加粗");
                break;
            case 20:
                openTableInsert();
                DialogUtils2.onEvent(this, "插入表格");
                break;
            case 21:
                showFontSizeDialog();
                DialogUtils2.onEvent(this, "字体大小");
                break;
            case 22: {
                applyFontColor(true, false);
                DialogUtils2.onEvent(this, "文字背景色");
                break;
            }
            case 23:
                openMindMapInsert();
                DialogUtils2.onEvent(this, "思维导图");
                break;
            case 24: {
                alignLeft();
                DialogUtils2.onEvent(this, "左对齐");
                break;
            }
            case 25: {
                alignCenter();
                DialogUtils2.onEvent(this, "居中");
                break;
            }
            case 26: {
                alignRight();
                DialogUtils2.onEvent(this, "右对齐");
                break;
            }
            case 27:
                try {
                    contentEditText.underlineSelection();
                    isContentChanged = true;
                    isEditing = false;
                    DialogUtils2.onEvent(this, "下划线");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                break;
            case 28: {
                try {
                    // Code 28, logged as moving up, calls mergeWithPreviousItem, while code 29
                    // calls moveLineDown.
                    contentEditText.mergeWithPreviousItem();
                    isEditing = false;
                    DialogUtils2.onEvent(this, "上移");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
            }
            break;
            case 29: {
                try {
                    contentEditText.moveLineDown();
                    isEditing = false;
                    DialogUtils2.onEvent(this, "下移");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
            }
            break;
            case 30: {
                // actionCode records which picker opened the following flow: 13 for the QR code
                // and 14 for the background picture. The shown code does not reset it.
                actionCode = 13;
                exportAsPic();
                DialogUtils2.onEvent(this, getString(R.string.span_base_template_text));
            }
            break;
            case 31: {
                actionCode = 14;
                showPicMenu();
                DialogUtils2.onEvent(this, "背景图片");
            }
            break;
            case 32: {
                showTextSelectionMenu();
                DialogUtils2.onEvent(this, getString(2131886973));
            }
            break;
            case 33: {
                // The OCR notice is shown only until the user confirms it once; the positive click
                // clears the flag and then continues to the same dialog that later taps open
                // directly.
                if (PreferenceUtils.getBoolean2("sp_key_of_is_ocr_hint", true)) {
                    showHintDialog(
                            getString(R.string.convert_pic_to_text),
                            "由于OCR服务需要使用<font color='red'>第三方API付费接口</font>，需要<font color='red'>开发者自掏腰包</font>，因此VIP用户可选择百度接口(精度高)或华为离线识别(速度快)，普通用户只可使用华为离线识别(精度低)，请大家理解。",
                            "我知道了", true, true, true,
                            new BaseActivity.OnConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    PreferenceUtils.putBoolean2("sp_key_of_is_ocr_hint", false);
                                    showMoreDialog();
                                }
                            });
                } else {
                    showMoreDialog();
                }
                DialogUtils2.onEvent(this, "图片转文字");
            }
            break;
            case 34:
                // Code 34 runs copySelectedText but is logged under the reminder label.
                copySelectedText();
                DialogUtils2.onEvent(this, "设置提醒");
                break;
            case 36:
                try {
                    contentEditText.applyItalicSpan(contentEditText.getSelectionStart(), contentEditText.getSelectionEnd(), true);
                    isContentChanged = true;
                    isEditing = false;
                    DialogUtils2.onEvent(this, "斜体");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                break;
            case 37: {
                try {
                    contentEditText.setStrikethroughSelection();
                    isContentChanged = true;
                    isEditing = false;
                    DialogUtils2.onEvent(this, "删除线");
                } catch (Throwable e) {
                    // Unlike most cases, the failure in code 37 is not printed; only the toast
                    // reports it.
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
            }
            break;
            case 38: {
                EditTextHelper.showEditorActionDialog(contentEditText, this);
                DialogUtils2.onEvent(this, "格式化");
            }
            break;
            case 39: {
                // Codes 39 and 48 are the only handled codes that log no usage event. Codes 16 and
                // 35 are not handled and fall to the default branch.
                selectTemplate();
            }
            break;
            case 40:
                try {
                    contentEditText.removeIndent();
                    DialogUtils2.onEvent(this, "缩退");
                } catch (Throwable e) {
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                break;
            case 41:
                try {
                    contentEditText.pasteFromClipboard();
                    DialogUtils2.onEvent(this, "粘贴");
                } catch (Exception e) {
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                break;
            case 42:
                try {
                    showCharPicker();
                    DialogUtils2.onEvent(this, "符号");
                } catch (Exception e) {
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                break;
            case 43:
                try {
                    showColorPicker();
                    DialogUtils2.onEvent(this, "分割线");
                } catch (Exception e) {
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
                break;
            case 44: {
                finishToPrevious();
                DialogUtils2.onEvent(this, "上一篇");
            }
            break;
            case 45: {
                finishToNext();
                DialogUtils2.onEvent(this, "下一篇");
            }
            break;
            case 46: {
                refreshSearchBar(true);
                DialogUtils2.onEvent(this, "搜索");
            }
            break;
            case 47: {
                try {
                    contentEditText.selectCurrentItem(false);
                    DialogUtils2.onEvent(this, "选中段落");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(R.string.tips_operate_fail));
                }
            }
            break;
            case 48: {
                openRandomName();
            }
            break;
            case 49: {
                showSpanStyleDialog();
                DialogUtils2.onEvent(this, getString(2131888222));
            }
            break;
            default:
                break;
        }
    }

    /**
     * Returns the content with ordered-list labels converted by replaceOrderedListLabels with
     * false, the same conversion the copy actions use.
     */
    public String convertText(String content) {
        content = EditTextHelper.replaceOrderedListLabels(content, false);
        return content;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Only Ctrl shortcuts without Shift are handled here; anything else, including
        // Ctrl+Shift+F and Ctrl+Shift+Q, goes to the superclass.
        if (event.isCtrlPressed()) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_F: {
                    if (!event.isShiftPressed()) {
                        //搜索
                        if (findViewById(R.id.normalSearchBar).getVisibility() != View.VISIBLE) {
                            refreshSearchBar(true);
                        } else {
                            switchToEditMode();
                        }
                        return true;
                    }
                }
                break;
                case KeyEvent.KEYCODE_Q: {
                    if (!event.isShiftPressed()) {
                        // Ctrl+Q runs the exit steps before finish(), returning RESULT_OK with an
                        // empty Intent, and then applies the same animation for both enter and
                        // exit.
                        resumeRecording();
                        copyTextOnExit();
                        handleEmptyNote();
                        setResult(RESULT_OK, new Intent());
                        finish();
                        overridePendingTransition(R.anim.ontop_bottom_out, R.anim.ontop_bottom_out);

                        return true;
                    }
                }
            }
        }
        return super.dispatchKeyShortcutEvent(event);
    }

    @Override
    public int getLayoutId() {
        // The keep-screen-on flag is added here, during layout lookup, so it applies to the window
        // from the start; it is on unless the preference has been turned off. A failure to set it
        // is printed and the layout is still returned.
        boolean isEnableLight = PreferenceUtils.getBoolean2("sp_key_of_is_enable_screen_light", true);
        if (isEnableLight) {
            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return R.layout.act_span_pic_text_add_immersive;
    }

    /**
     * Order matters here: contentEditText is looked up before the listeners that use it are set,
     * and countView is looked up only near the end, so the typeface block earlier still sees it as
     * null and skips it.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        // Slide-to-close is turned off only when the preference is set. Otherwise the helper's own
        // default applies.
        if (PreferenceUtils.getBoolean("sp_key_of_is_disable_slide_close_edit", false)) {
            SwipeBackSupport.getPage(this).setEnabled(false);
        }
        transBar(this);
        // A failure to start the OCR service is logged and ignored, so the rest of the screen
        // still comes up without it.
        try {
            initOcrService();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The default is 18 when the preference was never set. The same key and default are read
        // again when the text size is applied further down.
        fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18);

        // 初始化ActivityResultManager
        activityResultManager = new PermissionHelper(SpanPicWordAddImmersiveActivity.this);

        // 获取结果回调
        activityResultManager.setCallback(new PermissionHelper.Callback() {
            // Runs only when every requested permission was granted, and then speaks a piece of
            // the note text.
            @Override
            public void onGranted() {
                if (activityResultManager.hasAllPermissions()) {
                    // The callback may arrive before the edit text is looked up, so it returns
                    // early rather than throwing.
                    if (contentEditText == null) {
                        return;
                    }
                    int selectionStart = contentEditText.getSelectionStart();
                    int selectionEnd = contentEditText.getSelectionEnd();
                    Editable editable = contentEditText.getText();
                    if (editable == null) {
                        return;
                    }
                    String text = editable.toString();
                    // The selection can run backwards, with start after end, so the two indexes
                    // are ordered before calling substring.
                    if (selectionStart != selectionEnd) {
                        if (selectionStart < selectionEnd) {
                            try {
                                contentEditText.speak(EditTextHelper.toDisplayText(text.substring(selectionStart, selectionEnd)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                contentEditText.speak(EditTextHelper.toDisplayText(text.substring(selectionEnd, selectionStart)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            // With no selection, a caret at either end of the text speaks the
                            // whole note. A caret inside the text speaks from the caret to the
                            // end.
                            if (selectionStart == text.length() || selectionStart == 0) {
                                contentEditText.speak(EditTextHelper.toDisplayText(text));
                            } else {
                                contentEditText.speak(EditTextHelper.toDisplayText(text.substring(selectionStart)));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });


        contentEditText = findViewById(R.id.et_content);

        final ImageView imageView = findViewById(R.id.iv_pic_bg);
        // Posted so the image has been measured. Before layout the width is 0, and the ratio would
        // divide by zero.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                int w = imageView.getMeasuredWidth();
                int h = imageView.getMeasuredHeight();
                if (w > 0) {
                    // The ratio is height over width as a double, for example 1600 / 800 = 2.0.
                    contentEditText.setBgPicRatio((h * 1.0 / w));
                }
            }
        });
        scrollView = findViewById(R.id.scroll_view);
        scrollView.setEditTextPlus(contentEditText);


        // Setting the classifier to null only exists on API 26 and up, so older devices skip the
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            contentEditText.setTextClassifier(null);
        }


        LinearLayout bottomBar = findViewById(R.id.ll_format_bar);
        scrollView.setBottomBar(bottomBar);

        VerticalSliderBar sliderBar = findViewById(R.id.slider_bar);
        sliderBar.bindScrollView(scrollView);

        colorBar = findViewById(R.id.color_bar);

        // Both lists are set up before the click handlers below, which may use them.
        initRecyclerViews2();
        initRecyclerViews();


        final ImageView imageViewBack = findViewById(R.id.iv_back);
        imageViewBack.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With auto-save on, a long press on back just shows a hint. The
                // confirm-to-discard dialog below is reached only when auto-save is off.
                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_auto_save", true)) {
                    ToastHelper.showShortToast(getString(2131888158));
                    return true;
                }
                DialogUtils.showSimpleMessageDialog(SpanPicWordAddImmersiveActivity.this,
                        isNightMode(),
                        getString(2131886883),
                        getString(2131886624),
                        true,
                        new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String inputText) {
                                DialogUtils.dismissMessageDialog();
                                //退出
                                isEditing = true;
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
        final ImageView imageViewMenu = findViewById(R.id.iv_menu);
        final ImageView imageViewSetting = findViewById(R.id.iv_setting);
        imageViewSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current size of the background image is stored so the settings screen can
                // use the same dimensions.
                final ImageView imageView = findViewById(R.id.iv_pic_bg);
                int width = imageView.getMeasuredWidth();
                int height = imageView.getMeasuredHeight();
                PreferenceUtils.putInt("sp_key_of_edit_bg_pic_width", width);
                PreferenceUtils.putInt("sp_key_of_edit_bg_pic_height", height);

                Intent intent = new Intent(SpanPicWordAddImmersiveActivity.this, SettingEditActivity.class);
                startActivity(intent);
            }
        });
        imageViewSetting.setOnLongClickListener(v -> {
            startActivity(new Intent(
                    SpanPicWordAddImmersiveActivity.this,
                    SettingActivity.class
            ));
            return true;
        });
        ColorImageView imageViewPrev = findViewById(R.id.iv_prev);
        ColorImageView imageViewNext = findViewById(R.id.iv_next);
        ColorImageView imageViewSearch = findViewById(R.id.iv_search);
        imageViewSearch.setOnClickListener(v -> switchToEditMode());
        imageViewPrev.setOnClickListener(v -> goToPrevMatch());
        imageViewNext.setOnClickListener(v -> goToNextMatch());

        searchEditText = findViewById(R.id.et_search);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshSearchBar(false);
            }
        });


        // The padding preference is in dp with a default of 16. It is turned into pixels and
        // applied to all four sides.
        int editPadding = PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16);
        int pxPadding = UiUtils.dpToPxInt(editPadding);
        contentEditText.setPadding(pxPadding, pxPadding, pxPadding, pxPadding);

        setupDigitButtons();


        addNoteHintView = findViewById(R.id.tv_add_note_hint);
        imageBox = findViewById(R.id.iv_box);
        int tc = DrawableUtils.getThemeIconColor();
        imageBox.setIconColor(tc);
        addNoteHintView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openSettingEditSearch(getString(2131888155));
                return true;
            }
        });
        addNoteHintView.setOnClickListener(view -> showDatePicker());

        contentEditText.setMovementMethod(ClickableMovementMethod.getInstance());

        // If the custom font cannot be loaded, every view falls back to the default typeface and a
        // toast is shown.
        try {
            contentEditText.setTypeface(MyApplication.getFont());
            if (addNoteHintView != null) {
                addNoteHintView.setTypeface(MyApplication.getFont());
            }
            // countView is still null at this point, so this branch is never taken here.
            if (countView != null) {
                countView.setTypeface(MyApplication.getFont());
            }
        } catch (Exception e) {
            ToastHelper.showShortToast(getString(2131886996));
            contentEditText.setTypeface(Typeface.DEFAULT);
            if (addNoteHintView != null) {
                addNoteHintView.setTypeface(Typeface.DEFAULT);
            }
            if (countView != null) {
                countView.setTypeface(Typeface.DEFAULT);
            }
        }
        UiUtils.setTextSizeDp(PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18), contentEditText);

        final View playView = findViewById(R.id.iv_play_voice);
        playView.setVisibility(View.GONE);

        final ImageView resetImage = findViewById(R.id.iv_reset);
        resetImage.setVisibility(View.GONE);
        final ImageView shareImage = findViewById(R.id.iv_share_audio);
        shareImage.setVisibility(View.GONE);


        audioSeekBar = findViewById(R.id.seek_bar_play);
        setSeekBarIconColor(audioSeekBar);
        // The seek bar stays disabled until there is audio to play.
        audioSeekBar.setEnabled(false);
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seeks are applied only while playback is running and only for user drags.
                // Progress is counted in seconds, so 12 becomes 12000 ms. A position at or past
                // the duration is ignored.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    if (fromUser) {
                        int dp = progress * 1000;
                        if (dp < mediaPlayer.getDuration()) {
                            mediaPlayer.seekTo(dp);
                        }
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
        bottomLabel = findViewById(R.id.tv_label_bottom);
        currentTimeView = findViewById(R.id.tv_current_time);
        int toolTextColor = FontThemeUtils.getCustomToolTextColor();
        bottomLabel.setTextColor(toolTextColor);
        currentTimeView.setTextColor(toolTextColor);

        actionButton = findViewById(R.id.iv_pic_voice);
        actionButton.setOnClickListener(v -> requestStoragePermission());


        attachButton = findViewById(R.id.iv_voice);
        closeImage = findViewById(R.id.iv_recording_close);
        closeImage.setOnClickListener(v -> {
            // The close button stops recognition while recording and stops playback otherwise. It
            // does nothing when there is no player.
            if (audioPlayer != null) {
                if (audioPlayer.isRecording()) {
                    stopVoiceRecognition();
                } else {
                    stopVoice();
                }
            }

        });
        attachButton.setOnClickListener(new AudioRecordClickListener(this));

        playImage = findViewById(R.id.play_image);
        playImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A playback error shows the message and puts back the idle play icon.
                try {
                    togglePlayback();
                } catch (Exception e) {
                    ToastHelper.showShortToast("录音文件播放异常：" + e.getMessage());
                    playImage.setImageResource(2131231489);
                }
            }
        });
        ImageView resetButton = findViewById(R.id.iv_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    resetAudio();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        ImageView shareImageView = findViewById(R.id.iv_share_audio);
        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is stopped first, in its own try, so a failure there does not block
                // sharing the file.
                if (audioPath != null) {
                    try {
                        stopPlayback();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        ShareUtils.shareFile(SpanPicWordAddImmersiveActivity.this, getString(2131887958), new File(audioPath));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        ImageView iconView = findViewById(R.id.iv_tool_1_setting);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpanPicWordAddImmersiveActivity.this, SettingFunctionToolActivity.class);
                startActivity(intent);
            }
        });
        iconView.setOnLongClickListener(v -> {
            startActivity(new Intent(
                    SpanPicWordAddImmersiveActivity.this,
                    FunctionOrderActivity.class
            ));
            return true;
        });
        ImageView toolIcon = findViewById(R.id.iv_tool_setting);
        toolIcon.setVisibility(PreferenceUtils.getBoolean("sp_key_of_is_show_tool_setting_btn", true) ? View.VISIBLE : View.GONE);
        toolIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SpanPicWordAddImmersiveActivity.this, SettingFunctionToolActivity.class);
                startActivity(intent);
            }
        });
        toolIcon.setOnLongClickListener(v -> {
            startActivity(new Intent(
                    SpanPicWordAddImmersiveActivity.this,
                    FunctionOrderActivity.class
            ));
            return true;
        });
        ImageView toolIconLeft = findViewById(2131296774);
        toolIconLeft.setOnClickListener(v -> toolIcon.performClick());
        toolIconLeft.setOnLongClickListener(v -> toolIcon.performLongClick());

        imageViewMenu.setOnLongClickListener(v -> {
            openSettingEditSearch(getString(2131887963));
            return true;
        });
        imageViewMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu index maps to the string array order. Reordering that array changes
                // which action each row runs.
                applyImmersiveMode();
                final String[] items = getResources().getStringArray(2130903080);
                showListDialog(getString(2131886508), false, true, items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Editable editable;
                        switch (which) {
                            case 0:
                                //分享
                                editable = contentEditText.getText();
                                if (editable != null) {
                                    try {
                                        ShareUtils.shareText(SpanPicWordAddImmersiveActivity.this,
                                                EditTextHelper.replaceOrderedListLabels(editable.toString(), false));
                                    } catch (Exception e) {

                                    }
                                }
                                break;
                            case 1:
                                //分享为文件
                                editable = contentEditText.getText();
                                if (editable != null) {
                                    try {
                                        ShareUtils.shareAsTextFile(SpanPicWordAddImmersiveActivity.this,
                                                EditTextHelper.replaceOrderedListLabels(editable.toString(), false));
                                    } catch (Exception e) {

                                    }
                                }
                                break;
                            case 2:
                                //分享为...
                                editable = contentEditText.getText();
                                if (editable != null) {
                                    final Editable shareEditable = editable;
                                    String[] items = me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.share_html_image_types);
                                    showListDialog(getString(2131886514), items, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog1, int which1) {
                                            switch (which1) {
                                                case 0:
                                                    //HTML
                                                    try {
                                                        ShareUtils.shareAsHtml(SpanPicWordAddImmersiveActivity.this,
                                                                EditTextHelper.replaceOrderedListLabels(shareEditable.toString(), false));
                                                    } catch (Exception e) {

                                                    }
                                                    break;
                                                case 1:
                                                    //图片
                                                    ShareUtils.shareAsImage(SpanPicWordAddImmersiveActivity.this,
                                                            EditTextHelper.replaceOrderedListLabels(shareEditable.toString(), false));
                                                    break;
                                            }
                                        }
                                    });

                                }
                                break;
                            case 3:
                                //通过邮件分享
                                editable = contentEditText.getText();
                                if (editable != null) {
                                    try {
                                        ShareUtils.shareByEmail(SpanPicWordAddImmersiveActivity.this,
                                                EditTextHelper.replaceOrderedListLabels(editable.toString(), false));
                                    } catch (Exception e) {

                                    }
                                }
                                break;
                            case 4:
                                // Each case records a menu code in actionCode before running the
                                // action. The codes do not follow the row index.
                                actionCode = 1;
                                try {
                                    judgeEditForBgChoose();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 5:
                                actionCode = 3;
                                try {
                                    judgeEditForPicChoose();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 6:
                                actionCode = 2;
                                try {
                                    showInsertMenu2();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ToastHelper.showShortToast(getString(2131887618));
                                }
                                break;
                            case 7:
                                actionCode = 4;
                                try {
                                    judgeEditThenLeave();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 8:
                                actionCode = 7;
                                shareNoteFiles();
                                break;
                            case 9:
                                actionCode = 6;
                                try {
                                    judgeEditThenExit();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case 10:
                                actionCode = 11;
                                showFileNameDialog();
                                break;
                            case 11:
                                //导入
                                actionCode = 17;
                                importFileWithPermission(false);
                                break;
                            case 12:
                                //导入图片文字
                                actionCode = 16;
                                importFileWithPermission(true);
                                break;
                            // Recycle is the only action that does not set actionCode.
                            case 13:
                                //移入回收站
                                confirmMoveToRecycle();
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        });

        imageBox.setListener(new ImageBoxCallbacks(this));

        // After recreation, the id saved in the instance state is reloaded from the database. A
        // missing note leaves the editor empty.
        if (savedInstanceState != null) {

            if (isFormatBarVisible()) {
                switchToEditMode();
            }
            tempNoteId = savedInstanceState.getLong("tempNoteId");
            Note note = NoteRepository.getNote(getRealm(), tempNoteId);
            ToastHelper.showShortToast(getString(2131888056));
            if (note != null) {
                try {
                    bindNote(note);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastHelper.showShortToast(getString(2131888305) + e.getMessage());
                }
            }

        } else {

            // The creation time in milliseconds doubles as a temporary id for the new note.
            tempNoteId = System.currentTimeMillis();
            contentEditText.setNoteId(tempNoteId);
            addNoteHintView.setText(DateTimeUtils.formatFriendlyTime(System.currentTimeMillis()));
            //判断是否从插件添加笔记进入
            appWidgetId = getIntent().getIntExtra("appWidgetId", -1);
            // Despite its name, isRecording here holds the "fromDir" extra. When it is set, the
            // folder comes from the widget's stored preference. In both paths the default folder
            // id is 123.
            isRecording = getIntent().getBooleanExtra("fromDir", false);
            if (isRecording) {
                dirId = PreferenceUtils.getLongOrDefault(appWidgetId + "_WIDGET_DIR_ID", 123L);
            } else {
                dirId = getIntent().getLongExtra("dirId", 123L);
            }

            fromExternalIntent = getIntent().getBooleanExtra("fromQuickSetting", false);

            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action)) {
                MyApplication.setIsSharing(true);
                // Plain-text shares go to handleSharedFile and image shares to handleSharedText.
                // Both calls are kept as written.
                if ("text/plain".equals(type) || "text/*".equals(type)) {
                    handleSharedFile(intent);
                } else if (type != null && type.startsWith("image/")) {
                    handleSharedText(intent);
                } else if (type != null && type.startsWith("audio/")) {
                    // 处理单个音频文件
                    Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    String filePath = FileUtils.copyUriToTempFile(getContext(), uri, true);
                    // The MIME type reported by the resolver decides whether the audio is mp3. An
                    // unknown type shows a toast and nothing is loaded.
                    String type1 = getContentResolver().getType(uri);
                    if (type1 != null) {
                        boolean isMp3 = type1.toLowerCase().contains("mp3");
                        loadVoiceFile(filePath != null ? new File(filePath) : null, uri, isMp3);
                    } else {
                        ToastHelper.showShortToast(getString(2131887565));
                    }
                } else if (type != null && type.startsWith("*/*")) {
                    ToastHelper.showShortToast(getString(2131887565));
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                MyApplication.setIsSharing(true);
                if (type != null && type.startsWith("image/")) {
                    handleSharedStreams(intent);
                } else if (type != null && type.startsWith("*/*")) {
                    ToastHelper.showShortToast(getString(2131887565));
                }
            } else if (Intent.ACTION_PROCESS_TEXT.equals(action)) {
                MyApplication.setIsSharing(true);
                handleProcessText(intent);
            } else if (Intent.ACTION_VIEW.equals(action)) {
                MyApplication.setIsSharing(true);
                loadTextFromIntent(intent);
            } else {
                // A plain new note gets a leading indent only when the preference is on. An error
                // there is only reported.
                boolean enableTab = PreferenceUtils.getBoolean("sp_key_of_is_enable_new_note_tab", false);
                if (enableTab) {
                    try {
                        contentEditText.addIndent();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        ToastHelper.showShortToast(getString(2131887619));
                    }
                }
            }

            // Focus is requested after layout, and only once the first-visit guide has already
            // been shown.
            if (!PreferenceUtils.getBoolean("sp_key_of_is_fist_add_note_page", true)) {
                contentEditText.post(() -> contentEditText.requestFocus());
            }
        }


        // Added after any shared or restored content is loaded. Each edit clears isEditing and
        // refreshes the word count. Errors from the edit text helpers are swallowed so typing is
        // never interrupted.
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                try {
                    contentEditText.onTextChangedRecord(s, start, count, after);
                } catch (Exception e) {
                    // 不处理异常
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                isEditing = false;
                String text = s.toString();
                updateWordCountText(text);
                try {
                    contentEditText.onEditableChanged(s);
                } catch (Exception e) {
                    // 不处理异常
                }
            }
        });
        final GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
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
                KeyboardUtils2.hideSoftInput(SpanPicWordAddImmersiveActivity.this);
                return super.onSingleTapConfirmed(e);
            }
        });
        View rootView = findViewById(R.id.root_view);
        // The root view consumes every touch and passes it to the detector. A double tap scrolls
        // to the top, and a single tap hides the keyboard.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (detector != null) {
                    detector.onTouchEvent(event);
                }
                return true;
            }
        });


        countView = findViewById(R.id.tv_count);
        // Returns false so the count view's long press still fires after the detector has seen the
        // event.
        countView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (detector != null) {
                    detector.onTouchEvent(event);
                }
                return false;
            }
        });
        countView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                openSettingEditSearch(getString(2131887902));
                return true;
            }
        });

        imageViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before leaving, recording is resumed or finalized, the text is copied, and an
                // empty note is handled, and only then is RESULT_OK returned.
                resumeRecording();
                copyTextOnExit();
                handleEmptyNote();
                //完成编辑页面，回传数据
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();

                overridePendingTransition(2130772076, 2130772076);
            }
        });

        lazyLoader = new DisposableHolder.Builder(this)
                .backgroundColor(R.id.iv_pic, 2130970806)
                .create();

        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Posted so the background event and the guide overlays run after layout. If the guide
        // fails, it is marked as seen so it is not tried again.
        final View animatorEdit = findViewById(R.id.ll_edit);
        animatorEdit.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
                try {
                    showGuideOverlays();
                } catch (Exception e) {
                    e.printStackTrace();
                    PreferenceUtils.putBoolean("sp_key_of_is_fist_add_note_page", false);
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The super call and the permission manager run first, so their request codes are consumed
        // before this activity's own routing below.
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultManager != null) {
            activityResultManager.onActivityResult(requestCode, resultCode, data);
        }

        // 图片选择回调
        if (imagePicker != null) {
            // actionCode is read when the result arrives, not when the picker was opened, so
            // changing it while the picker is showing redirects the result.
            if (actionCode == 0) {
                // handleResult returns false for request codes the picker did not start, so camera
                // and crop results fall through to the checks below.
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files = imagePicker.getFiles();
                    if (files.length > 0) {
                        File crFile0 = files[0];
                        if (crFile0.exists()) {
                            final String fileName = FileUtils.getFileExtension(crFile0);
                            // Compression runs before cropping or adding, so the crop tool and the
                            // image box get the compressed copy at newPath, not the original file.
                            BitmapUtils.compressPicture(crFile0, new FileWithBitmapCallback() {
                                @Override
                                public void callback(boolean success, Bitmap bitmap, String newPath, Throwable throwable) {
                                    closeDialog();
                                    if (success) {
                                        // When cropping is enabled the bitmap is handed to
                                        // saveBitmapFile and is not recycled here, because the crop
                                        // flow still needs it.
                                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                            //跳转去裁剪
                                            cropIndex = 0;
                                            saveBitmapFile(bitmap, newPath, true);
                                        } else {
                                            //直接添加图片
                                            isEditing = false;
                                            // isEditing is cleared before each insert. The same
                                            // step comes before every content change in this
                                            // method.
                                            imageBox.addImage(newPath);
                                            if (bitmap != null && !bitmap.isRecycled()) {
                                                // The bitmap is recycled only on the direct-add
                                                // path, since the image box only needs the path.
                                                bitmap.recycle();
                                            }
                                        }
                                    } else {
                                        // When compression fails, a returned bitmap is still saved
                                        // under the original file name so the image is not lost.
                                        // Without a bitmap the user only gets a toast.
                                        if (bitmap != null) {
                                            String copyPath = ShareImageUtils.saveCacheImage(SpanPicWordAddImmersiveActivity.this, bitmap, fileName);
                                            if (copyPath != null) {
                                                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                    //跳转去裁剪
                                                    cropIndex = 0;
                                                    saveBitmapFile(bitmap, copyPath, true);
                                                } else {
                                                    //直接添加图片
                                                    isEditing = false;
                                                    imageBox.addImage(copyPath);
                                                    if (!bitmap.isRecycled()) {
                                                        bitmap.recycle();
                                                    }
                                                }
                                            } else {
                                                ToastHelper.show(getString(R.string.text_get_image_fail));
                                            }
                                        } else {
                                            ToastHelper.show(getString(R.string.text_get_image_fail));
                                        }
                                    }
                                }
                            });
                        } else {
                            ToastHelper.show(getString(R.string.text_get_img_fail));
                        }
                    } else {
                        ToastHelper.show(getString(R.string.text_get_img_fail));
                    }
                }
            }  else if (actionCode == 5) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files5 = imagePicker.getFiles();
                    if (files5.length > 0) {
                        // Batch mode hands over every picked file, starting at index 0. Cropping
                        // and compression are left to processImageFiles.
                        processImageFiles(files5, 0);
                    }
                }
            }  else if (actionCode == 14) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files14 = imagePicker.getFiles();
                    if (files14.length > 0) {
                        File crFile14 = files14[0];
                        if (crFile14.exists()) {
                            //先压缩再裁剪
                            BitmapUtils.compressPicture(crFile14, new FileWithBitmapCallback() {
                                @Override
                                public void callback(boolean success, Bitmap bitmap, String newPath, Throwable throwable) {
                                    closeDialog();
                                    //跳转去裁剪
                                    cropIndex = 6;
                                    // The result comes back with cropIndex 6 and is stored in
                                    // bgFilePath, which is then announced with EditBgChangeEvent.
                                    ImageCropper.startCropWithView(SpanPicWordAddImmersiveActivity.this, bitmap, newPath, true, true);
                                }
                            });

                        } else {
                            ToastHelper.show(getString(R.string.text_get_img_fail));
                        }
                    } else {
                        ToastHelper.show(getString(R.string.text_get_img_fail));
                    }
                }
            } else if (actionCode == 15) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files15 = imagePicker.getFiles();
                    if (files15.length > 0) {
                        File crFile15 = files15[0];
                        if (crFile15.exists()) {
                            //跳转去裁剪
                            cropIndex = 5;
                            // No compression here. The original file is cropped with a null
                            // bitmap, and the result is inserted as a file through cropIndex 5.
                            saveBitmapFile(null, crFile15.getAbsolutePath(), false);
                        } else {
                            ToastHelper.show(getString(R.string.text_get_img_fail));
                        }
                    } else {
                        ToastHelper.show(getString(R.string.text_get_img_fail));
                    }
                }
            } else if (actionCode == 20) {
                if (imagePicker.handleResult(requestCode, resultCode, data)) {
                    File[] files20 = imagePicker.getFiles();
                    if (files20.length > 0) {
                        //不需要裁剪，直接使用所选文件
                        loadVoiceFile(files20[0], null, true);
                    }
                }
            }
        }
        // uCrop结果回调
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            Uri resultUri = null;
            resultUri = UCrop.getOutput(data);
            // A Uri that cannot be turned into a path drops the result without any message.
            String filePath = FileUtils.resolveFilePath(resultUri);
            if (filePath != null) {
                //跳转去裁剪的源头不同需要分别处理
                if (cropIndex == 0 && actionCode == 0) {
                    isEditing = false;
                    imageBox.addImage(filePath);
                } else if (cropIndex == 0 && actionCode == 5) {
                    isEditing = false;
                    contentEditText.insertPhotoFromUri(filePath, resultUri);
                } else if (cropIndex == 1 && cameraMode == 1) {
                    isEditing = false;
                    imageBox.addImage(filePath);
                } else if (cropIndex == 1 && cameraMode == 0) {
                    isEditing = false;
                    contentEditText.insertPhotoFromUri(filePath, resultUri);
                } else if (cropIndex == 2) {
                    isEditing = false;
                    contentEditText.insertImage(imgStart, imgEnd, filePath);
                } else if (cropIndex == 3) {
                    isEditing = false;
                    contentEditText.insertTableAndSave(imgStart, imgEnd, filePath, tableId);
                } else if (cropIndex == 4) {
                    isEditing = false;
                    contentEditText.insertMindMap(imgStart, imgEnd, filePath, mindMapId);
                } else if (cropIndex == 5) {
                    File resultFile = new File(filePath);
                    if (resultFile.exists()) {
                        insertPictureFromFile(resultFile, true);
                    } else {
                        ToastHelper.show(getString(R.string.text_get_img_fail));
                    }
                } else if (cropIndex == 6) {
                    //背景图片
                    bgFilePath = filePath;
                    EventBus.getDefault().post(new EditBgChangeEvent());
                    ToastHelper.show(getString(R.string.text_set_success));
                }

            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(data);
            if (cropError != null) {
                ToastHelper.show(cropError.getMessage());
            }
        } else if (requestCode == 52) {
            // 拍照结果回调
            String filePath = PreferenceUtils.getString("sp_key_of_camera_pic_path");
            if (filePath != null) {
                File crFile = new File(filePath);
                if (crFile.exists()) {
                    // Mode 4 crops the raw photo without compressing it. Modes 0 and 1 compress
                    // first. Any other mode only deletes the temporary photo.
                    if (cameraMode == 4) {
                        cropIndex = 5;
                        saveBitmapFile(null, crFile.getAbsolutePath(), false);
                    } else {
                        final String fileName = FileUtils.getFileExtension(crFile);
                        BitmapUtils.compressPicture(crFile, new FileWithBitmapCallback() {
                            @Override
                            public void callback(boolean success, Bitmap bitmap, String newPath, Throwable throwable) {
                                closeDialog();
                                if (cameraMode == 0) {
                                    //插入正文
                                    if (success) {
                                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                            //跳转去裁剪
                                            cropIndex = 1;
                                            saveBitmapFile(bitmap, newPath, true);
                                        } else {
                                            //直接添加图片
                                            if (bitmap != null) {
                                                isEditing = false;
                                                // Text insertion keeps the bitmap because
                                                // insertBitmap takes it directly, so it is not
                                                // recycled as in the image-box path.
                                                contentEditText.insertPhoto(newPath, bitmap);
                                            }
                                        }
                                    } else {
                                        //压缩失败尝试拷贝文件
                                        if (bitmap != null) {
                                            String copyPath = ShareImageUtils.saveCacheImage(SpanPicWordAddImmersiveActivity.this, bitmap, fileName);
                                            if (copyPath != null) {
                                                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                    //跳转去裁剪
                                                    cropIndex = 1;
                                                    saveBitmapFile(bitmap, copyPath, true);
                                                } else {
                                                    //直接添加图片
                                                    isEditing = false;
                                                    contentEditText.insertPhoto(copyPath, bitmap);
                                                }
                                            } else {
                                                ToastHelper.show(getString(R.string.text_get_image_fail));
                                            }
                                        } else {
                                            ToastHelper.show(getString(R.string.text_get_image_fail));
                                        }
                                    }
                                } else if (cameraMode == 1) {
                                    //加入图片框
                                    if (success) {
                                        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                            //跳转去裁剪
                                            cropIndex = 1;
                                            saveBitmapFile(bitmap, newPath, true);
                                        } else {
                                            //直接添加图片
                                            isEditing = false;
                                            imageBox.addImage(newPath);
                                            if (bitmap != null && !bitmap.isRecycled()) {
                                                bitmap.recycle();
                                            }
                                        }
                                    } else {
                                        //压缩失败尝试拷贝文件
                                        if (bitmap != null) {
                                            String copyPath = ShareImageUtils.saveCacheImage(SpanPicWordAddImmersiveActivity.this, bitmap, fileName);
                                            if (copyPath != null) {
                                                if (PreferenceUtils.getBoolean("sp_key_of_is_enable_crop", false)) {
                                                    //跳转去裁剪
                                                    cropIndex = 1;
                                                    saveBitmapFile(bitmap, copyPath, true);
                                                } else {
                                                    //直接添加图片
                                                    isEditing = false;
                                                    imageBox.addImage(copyPath);
                                                    if (!bitmap.isRecycled()) {
                                                        bitmap.recycle();
                                                    }
                                                }
                                            } else {
                                                ToastHelper.show(getString(R.string.text_get_image_fail));
                                            }
                                        } else {
                                            ToastHelper.show(getString(R.string.text_get_image_fail));
                                        }
                                    }
                                }
                                // The temporary camera file is deleted after compression whatever
                                // the outcome, because the result now lives at newPath or
                                // copyPath. The mode 4 crop path never reaches this delete.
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
        } else if (requestCode == 119 && resultCode == -1) {
            // Result code -1 equals RESULT_OK. A cancelled editor returns null data and never
            // reaches this line.
            String path = data.getStringExtra("filePath");
            if (path != null) {
                Uri uri = null;
                try {
                    // If the Uri cannot be built, uri stays null and the image is still inserted
                    // by path.
                    uri = Uri.fromFile(new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isEditing = false;
                contentEditText.insertPhotoFromUri(path, uri);
            }
        } else if (requestCode == 120 && resultCode == -1) {
        //表格编辑
            String path = data.getStringExtra("filePath");
            // The editor returns an id of 0 when it sends no tableId extra. The table and mind-map
            // branches store the id before checking the path, so the field is overwritten even
            // when nothing is inserted.
            tableId = data.getLongExtra("tableId", 0);
            if (path != null) {
                Uri uri = null;
                try {
                    uri = Uri.fromFile(new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isEditing = false;
                // Request code 120 inserts a new table image, while 121 below replaces the span
                // saved by onEditTableImageEvent.
                contentEditText.insertTableFromUri(path, uri, tableId);
            }
        } else if (requestCode == 121 && resultCode == -1) {
            String path = data.getStringExtra("filePath");
            tableId = data.getLongExtra("tableId", 0);
            if (path != null) {
                isEditing = false;
                contentEditText.insertTableAndSave(imgStart, imgEnd, path, tableId);
            }
        } else if (requestCode == 128 && resultCode == -1) {
            String path = data.getStringExtra("filePath");
            // The mind-map editor returns its id under the "tableId" key, the same key used by the
            // table editor.
            mindMapId = data.getLongExtra("tableId", 0);
            if (path != null) {
                Uri uri = null;
                try {
                    uri = Uri.fromFile(new File(path));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isEditing = false;
                contentEditText.insertImageFromUri(path, uri, mindMapId);
            }
        } else if (requestCode == 129 && resultCode == -1) {
            String path = data.getStringExtra("filePath");
            // Replacement uses the imgStart and imgEnd saved when the mind-map editor was
            // launched.
            mindMapId = data.getLongExtra("tableId", 0);
            if (path != null) {
                isEditing = false;
                contentEditText.insertMindMap(imgStart, imgEnd, path, mindMapId);
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // CropImage uses the same routing as the uCrop branch above. Keep the two in step.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                if (result != null) {
                    Uri resultUri = result.getUri();
                    String filePath = FileUtils.resolveFilePath(resultUri);
                    if (filePath != null) {
                        //跳转去裁剪的源头不同需要分别处理
                        if (cropIndex == 0 && actionCode == 0) {
                            isEditing = false;
                            imageBox.addImage(filePath);
                        } else if (cropIndex == 0 && actionCode == 5) {
                            isEditing = false;
                            contentEditText.insertPhotoFromUri(filePath, resultUri);
                        } else if (cropIndex == 1 && cameraMode == 1) {
                            isEditing = false;
                            imageBox.addImage(filePath);
                        } else if (cropIndex == 1 && cameraMode == 0) {
                            isEditing = false;
                            contentEditText.insertPhotoFromUri(filePath, resultUri);
                        } else if (cropIndex == 2) {
                            isEditing = false;
                            contentEditText.insertImage(imgStart, imgEnd, filePath);
                        } else if (cropIndex == 3) {
                            isEditing = false;
                            contentEditText.insertTableAndSave(imgStart, imgEnd, filePath, tableId);
                        } else if (cropIndex == 4) {
                            isEditing = false;
                            contentEditText.insertMindMap(imgStart, imgEnd, filePath, mindMapId);
                        } else if (cropIndex == 5) {
                            File resultFile = new File(filePath);
                            if (resultFile.exists()) {
                                insertPictureFromFile(resultFile, true);
                            } else {
                                ToastHelper.show(getString(R.string.text_get_img_fail));
                            }
                        } else if (cropIndex == 6) {
                            //背景图片
                            bgFilePath = filePath;
                            EventBus.getDefault().post(new EditBgChangeEvent());
                            ToastHelper.show(getString(R.string.text_set_success));
                        }
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // result is used here without a null check, unlike in the success branch.
                Throwable error = result.getError();
                if (error != null) {
                    ToastHelper.show(error.getMessage());
                }
            }
        } else if (requestCode == 85 && data != null) {
        //编辑后的图片替换原图
            String imagePath = data.getStringExtra("key_image_path");
            if (!TextUtils.isEmpty(imagePath)) {
                isEditing = false;
                contentEditText.insertImage(imgStart, imgEnd, imagePath);
            }
        }
    }

    /**
     * Each back press closes only one layer, from the top down: the expanded audio panel
     * collapses, a visible panel is dismissed, and an open format bar returns to edit mode. Only
     * after all of those does the activity save and finish.
     */
    @Override
    public void onBackPressed() {
        // 回退时释放共享保护标记
        MyApplication.setIsSharing(false);
        // 音频相关的状态处理
        if (audioRecordPlayer != null) {
            if (audioRecordPlayer.isShowing() && audioRecordPlayer.isExpanded()) {
                audioRecordPlayer.collapse();
                return;
            } else if (audioRecordPlayer.isShowing()) {
                audioRecordPlayer.dismiss();
                return;
            }
        }

        // Recording resumes before the format bar check, so it also runs when a back press only
        // leaves the format bar.
        resumeRecording();

        if (isFormatBarVisible()) {
            switchToEditMode();
            return;
        }

        try {
            // Exceptions from the exit copy are caught so they cannot stop the empty-note handling
            // and the finish below.
            copyTextOnExit();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        // Empty-note handling runs before setResult and finish, so the caller receives RESULT_OK
        // only after the note state is settled.
        handleEmptyNote();

        setResult(RESULT_OK, new Intent());
        finish();
        // The fade is applied right after finish so it replaces the default close animation.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_in);
    }

    // =====================================
    // EventBus事件处理
    // =====================================

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 文本颜色变化事件
    public void onColorChangeEvent(ColorChangeEvent event) {
        applyTextColor(false, null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 颜色码事件
    public void onColorCodeEvent(ColorCodeEvent event) {
        showColorPickerDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 选择背景颜色
    public void onChooseBgColorEvent(ChooseBgColorEvent event) {
        // event.isBg chooses between background and text color in the same handler.
        applyFontColor(event.isBg, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 选择分隔线
    public void onChooseGapLineEvent(ChooseGapLineEvent event) {
        showColorPicker();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 裁剪图片
    public void onCropImageEvent(CropImageEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            // cropIndex and the span bounds are stored before the crop starts, because the crop
            // result only carries a file path.
            cropIndex = 2;
            imgStart = event.getImgStart();
            imgEnd = event.getImgEnd();

            saveBitmapFile(null, imgPath, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 裁剪表格图片
    public void onCropTableImageEvent(CropTableImageEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            cropIndex = 3;
            // The table id is stored so the cropped image can be re-linked to the same table by
            // insertTableAndSave.
            tableId = event.getTableId();
            imgStart = event.getImgStart();
            imgEnd = event.getImgEnd();

            saveBitmapFile(null, imgPath, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 裁剪导图图片
    public void onCropMindMapImageEvent(CropMindMapImageEvent event) {
        String imgPath = event.getImgPath();
        if (imgPath != null) {
            cropIndex = 4;
            // The mind-map id is read from getTableId on the event.
            mindMapId = event.getTableId();
            imgStart = event.getImgStart();
            imgEnd = event.getImgEnd();

            saveBitmapFile(null, imgPath, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 编辑表格图片
    public void onEditTableImageEvent(EditTableImageEvent event) {
        Intent intent = new Intent(this, TableEditActivity.class);
        // The id and bounds are stored before launching, because the result for request 121 uses
        // them to replace the span.
        tableId = event.getTableId();
        imgStart = event.getImgStart();
        imgEnd = event.getImgEnd();
        intent.putExtra("tableId", tableId);
        startActivityForResult(intent, 121);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 编辑导图图片
    public void onEditMindMapImageEvent(EditMindMapImageEvent event) {
        Intent intent = new Intent(this, MindMapEditActivity.class);
        mindMapId = event.getTableId();
        imgStart = event.getImgStart();
        imgEnd = event.getImgEnd();
        intent.putExtra("tableId", mindMapId);
        startActivityForResult(intent, 129);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 剪切事件：开启退出复制时执行
    public void onCutEvent(CutEvent event) {
        // The cut event does something only when exit-copy is enabled in preferences.
        if (PreferenceUtils.getBoolean("sp_key_of_is_enable_exit_copy", false)) {
            applyImmersiveMode();
            ExitCopyUtils.showExitCopyDialog(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    // 统计正文文本数
    public void onCountCharEvent(CountCharEvent event) {
        FixSelectionEditTextPlus editView = contentEditText;
        if (editView != null) {
            updateSelectionWordCount(editView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 横屏
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The status bar spacer is always hidden in landscape. In other orientations, the
            // no-pic preference decides.
            findViewById(R.id.view_statusbar).setVisibility(View.GONE);
        } else {
            // 其他方向
            boolean isHide = PreferenceUtils.getBoolean("sp_key_of_is_no_pic_mode", false);
            findViewById(R.id.view_statusbar).setVisibility(isHide ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // The sharing flag is cleared here as well as in onBackPressed and onDetachedFromWindow,
        // so it is reset however the screen goes away.
        MyApplication.setIsSharing(false);
        try {
            if (mediaPlayer != null) {
                // The player is stopped and released inside a try, because stop throws on a player
                // in the wrong state and that must not skip the cleanup below.
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (contentEditText != null) {
                // Spans and undo history are cleared before release, as on the detail screen.
                contentEditText.clearAllSpans();
                contentEditText.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both subscriptions are disposed before super.onDestroy so their callbacks do not run
        // against a destroyed activity.
        cancelDisposable(imageDisposable);
        cancelDisposable(autoSaveDisposable);

        releaseAudioRecorder();
        try {
            // A panel that is still showing is dismissed so its window is not leaked once the
            // activity is gone.
            if (audioRecordPlayer != null && audioRecordPlayer.isShowing()) {
                audioRecordPlayer.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 释放共享保护标记
        MyApplication.setIsSharing(false);
        // OCR resources and the autosave timer are released on detach as well, since detach can
        // happen apart from onDestroy.
        OcrTextUtils.releaseOcr(this);
        cancelAutoSaveTimer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImageToTextEvent(ImageToTextEvent ev) {
        String content = ev.getImgPath();
        if (content != null) {
            // cropIndex 5 and cameraMode 0 are set before saveBitmapFile, which reads them.
            cropIndex = 5;
            cameraMode = 0;
            int cursorPos = ev.getImgEnd();
            try {
                // The cursor is placed one past the image end so the recognised text is inserted
                // after the image; an index beyond the text length throws and is only logged, and
                // the insert still goes ahead.
                contentEditText.setSelection(cursorPos + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            saveBitmapFile(null, content, false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTuYaImageEvent(TuYaImageEvent ev) {
        String content = ev.getImgPath();
        if (content != null) {
            // The range is kept in fields because the doodle result arrives later in
            // onActivityResult with request code 0x55 and needs to know which image to replace.
            imgStart = ev.getImgStart();
            imgEnd = ev.getImgEnd();
            DoodleParams params = new DoodleParams();
            // The doodle is saved back over the source file, so the edited image keeps the path
            // the note already refers to.
            params.mSavePathIsDir = false;
            params.mSavePath = content;
            params.mImagePath = content;
            params.mPaintPixelSize = 10f;
            DoodleActivity.startActivityForResult(this, params, 0x55);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScaleImageEvent(ScaleImageEvent ev) {
        String content = ev.getImgPath();
        // Captured in locals so the dialog callback uses the range from this event, not the
        // imgStart field shared with the doodle flow.
        int imgStart = ev.getImgStart();
        int imgEnd = ev.getImgEnd();
        if (content != null) {
            final String imgPath = content;
            showListDialog("强制缩小图片", new String[]{"缩小1/4", "缩小1/2"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Item 0 shrinks to a quarter and item 1 to half; which indexes the
                            // option array, so reordering one means reordering the other.
                            insertBitmapSpan(imgPath, imgStart, imgEnd, 0.25f);
                            break;
                        case 1:
                            insertBitmapSpan(imgPath, imgStart, imgEnd, 0.5f);
                            break;
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQrCodeEvent(QrCodeEvent ev) {
        String content = ev.getContent();
        if (content == null) {
            return;
        }
        int endIndex = ev.getEndIndex();
        insertPicAt(endIndex, content);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTableChangeIDEvent(TableChangeIDEvent ev) {
        String imgPath = ev.getImgPath();
        int imgStart = ev.getImgStart();
        int imgEnd = ev.getImgEnd();
        long tableId = ev.getTableId();
        // The link text is assumed to hold the image path after a 7-character prefix plus one
        // separator, followed by the table id and an 8-character suffix; startIndex..endIndex
        // spans only the id digits, so changing the markup format means changing both offsets
        // here.
        int startIndex = imgStart + 7 + imgPath.length() + 1;
        // Both offsets are taken once when the event arrives; if the text is edited before a list
        // item is picked they may no longer point at the id, and replace then throws and is only
        // logged.
        int endIndex = imgEnd - 8;

        List<NoteTable> tables = LitePal.findAll(NoteTable.class);
        if (tables != null) {
            List<CharSequence> titles = new ArrayList<>();
            List<Long> ids = new ArrayList<>();
            for (NoteTable noteTable : tables) {
                // The current id is skipped so the list offers only other tables; with a single
                // table the dialog opens with no entries.
                if (noteTable.getId() == tableId) {
                    continue;
                }
                titles.add("表格ID=" + noteTable.getId());
                ids.add(noteTable.getId());
            }
            showListDialog("修改表格ID，当前：" + tableId, titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ids and titles are filled in the same order, so the clicked index maps
                    // straight to the chosen id.
                    long curTableId = ids.get(which);
                    // The table is looked up again because it may have been deleted while the
                    // dialog was open.
                    NoteTable table = LitePal.find(NoteTable.class, curTableId);
                    if (table == null) {
                        ToastHelper.showShortToast("您输入的ID不正确或对应的表格已被删除～");
                        return;
                    }
                    Editable text = contentEditText.getText();
                    if (text == null) return;
                    try {
                        text.replace(startIndex, endIndex, String.valueOf(curTableId));
                        // Spans are rebuilt from the new text so the preview picks up the changed
                        // id.
                        contentEditText.loadFormattedText(text.toString());
                        ToastHelper.showShortToast("修改成功！编辑表格并保存可更新预览图～");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMindMapChangeIDEvent(MindMapChangeIDEvent ev) {
        String imgPath = ev.getImgPath();
        int imgStart = ev.getImgStart();
        int imgEnd = ev.getImgEnd();
        long tableId = ev.getTableId();
        // Same layout as the table case but with a 9-character prefix and a 10-character suffix
        // around the mind map id; the two offsets must stay in step with that markup.
        int startIndex = imgStart + 9 + imgPath.length() + 1;
        int endIndex = imgEnd - 10;

        List<NoteMapTable> tables = LitePal.findAll(NoteMapTable.class);
        if (tables != null) {
            List<CharSequence> titles = new ArrayList<>();
            List<Long> ids = new ArrayList<>();
            for (NoteMapTable noteTable : tables) {
                if (noteTable.getId() == tableId) {
                    continue;
                }
                titles.add("导图ID=" + noteTable.getId());
                ids.add(noteTable.getId());
            }
            showListDialog("修改思维导图ID，当前：" + tableId, titles, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    long curTableId = ids.get(which);
                    NoteMapTable table = LitePal.find(NoteMapTable.class, curTableId);
                    if (table == null) {
                        ToastHelper.showShortToast("您输入的ID不正确或对应的思维导图已被删除～");
                        return;
                    }
                    Editable text = contentEditText.getText();
                    if (text == null) return;
                    try {
                        text.replace(startIndex, endIndex, String.valueOf(curTableId));
                        contentEditText.loadFormattedText(text.toString());
                        ToastHelper.showShortToast("修改成功！编辑思维导图并保存可更新预览图～");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSmallPicHideOrShowEvent(SmallPicHideOrShowEvent ev) {
        if (imageBox != null) {
            // In landscape the thumbnail box is always hidden whatever the event asks.
            if (isLandscape()) {
                imageBox.setVisibility(View.GONE);
            } else {
                imageBox.setVisibility(ev.isHide() ? View.GONE : View.VISIBLE);
            }
            // Before Android 11, showing the box can leave the end of the text covered, so when
            // the cursor is at the end the scroll is pushed to the bottom after 100 ms, once the
            // layout has changed.
            if (!ev.isHide() && !SdkVersionUtils.isAndroid11OrLater()) {
                if (contentEditText.isSelectionNearBottom()) {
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
    public void onFontChangeEvent(FontChangeEvent event) {
        MyApplication.updateFont();
        // If the chosen font cannot be applied, every view falls back to the default typeface so
        // the three views stay consistent.
        try {
            contentEditText.setTypeface(MyApplication.getFont());
            if (addNoteHintView != null) {
                addNoteHintView.setTypeface(MyApplication.getFont());
            }
            if (countView != null) {
                countView.setTypeface(MyApplication.getFont());
            }
        } catch (Exception e) {
            ToastHelper.showShortToast(getString(R.string.string_font_not_support));
            contentEditText.setTypeface(Typeface.DEFAULT);
            if (addNoteHintView != null) {
                addNoteHintView.setTypeface(Typeface.DEFAULT);
            }
            if (countView != null) {
                countView.setTypeface(Typeface.DEFAULT);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFindAndReplaceEvent(FindAndReplaceEvent event) {
        showTextSelectionMenu();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onImgBorderChangeEvent(ImgBorderChangeEvent event) {
        try {
            // Border changes alter how images are drawn, so both image and style spans are rebuilt
            // from the current text.
            contentEditText.loadFormattedText(contentEditText.getText().toString());
            contentEditText.applyMarkupTags(contentEditText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSlideBarSettingChangeEvent(SlideBarSettingChangeEvent event) {
        VerticalSliderBar sliderBar = findViewById(R.id.sideBar);
        sliderBar.refreshEnabled();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSlideCloseSwithChangeEvent(SlideCloseSwithChangeEvent event) {
        SwipeBackSupport.getPage(this)
                .setEnabled(!PreferenceUtils.getBoolean2("sp_key_of_is_disable_slide_close_edit", false));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoteSearchEvent(NoteSearchEvent ev) {
        // The search event toggles: it opens the search bar when hidden, and otherwise returns to
        // edit mode.
        if (findViewById(R.id.searchBar).getVisibility() != View.VISIBLE) {
            refreshSearchBar(true);
        } else {
            switchToEditMode();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPaddingChangeEvent(PaddingChangeEvent event) {
        // Padding is stored in dp with a default of 16 and applied equally on all four sides;
        // spans are rebuilt because image widths depend on it.
        int itemPadding = PreferenceUtils.getIntOrDefault("sp_key_of_edit_padding", 16);
        int padding = UiUtils.dpToPxInt(itemPadding);
        contentEditText.setPadding(padding, padding, padding, padding);
        contentEditText.loadFormattedText(contentEditText.getText().toString());
        contentEditText.applyMarkupTags(contentEditText.getText().toString());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSaveEvent(SaveEvent event) {
        try {
            saveNote();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToolTextColorChangeEvent(ToolTextColorChangeEvent event) {
        int color = FontThemeUtils.getCustomToolTextColor();
        bottomLabel.setTextColor(color);
        currentTimeView.setTextColor(color);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTitleColorChangeEvent(TitleColorChangeEvent event) {
        FontThemeUtils.applyEditTextColors(addNoteHintView, countView, isNightMode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenWebViewUrlEvent(OpenWebViewUrlEvent event) {
        String url = event.getUrl();
        BrowserUtils.openUrl(this, url);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechSpeedChangeEvent(SpeechSpeedChangeEvent event) {
        if (contentEditText != null) {
            contentEditText.updateSpeechSpeed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSpeechPitchChangeEvent(SpeechPitchChangeEvent event) {
        if (contentEditText != null) {
            contentEditText.applySpeechPitch();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFastWordShowEvent(FastWordShowEvent event) {
        try {
            boolean isMultiModeDrawReLayout = false;
            // In multi-window mode on Android N and later the adapters are refreshed and the
            // fast-words bar is always hidden, whatever the hide flag says.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()) {
                isMultiModeDrawReLayout = true;
                if (functionToolAdapter != null) {
                    functionToolAdapter.notifyDataSetChanged();
                }
                if (fastWordAdapter != null) {
                    fastWordAdapter.notifyDataSetChanged();
                }
            }
            boolean isBottom = PreferenceUtils.getInt2("sp_key_of_tool_bar_position") == 0;
            boolean fixToolBar = PreferenceUtils.getBoolean2("sp_key_of_is_enable_fast_word_fix_toolbar", false);
            boolean isFastWordsEnable = PreferenceUtils.getBoolean2("sp_key_of_is_fast_words_enable", true);
            View fastWords = findViewById(R.id.fastWordsHidden);
            // With a bottom, fixed toolbar and fast words enabled, this hidden fast-words view
            // stays gone; the fixed toolbar is expected to show them instead.
            if (isBottom && fixToolBar && isFastWordsEnable) {
                fastWords.setVisibility(View.GONE);
            } else if (fastWords != null) {
                if (PreferenceUtils.getBoolean2("sp_key_of_is_fast_words_enable", true)) {
                    View t1 = findViewById(R.id.id_546);
                    if (isMultiModeDrawReLayout) {
                        fastWords.setVisibility(View.GONE);
                    } else {
                        // A visible toolbar with fixing enabled keeps fast words shown even when
                        // the event asks to hide them.
                        if (t1.getVisibility() == View.VISIBLE && fixToolBar) {
                            fastWords.setVisibility(View.VISIBLE);
                        } else {
                            fastWords.setVisibility(event.isHide() ? View.GONE : View.VISIBLE);
                        }
                    }
                }
            }
            View numberHidden = findViewById(R.id.linesHidden);
            // The line-number bar follows the hide flag only when it sits in position 1 and is
            // enabled.
            if (PreferenceUtils.getInt2("sp_key_of_number_bar_position") == 1) {
                if (numberHidden != null) {
                    if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_number", true)) {
                        numberHidden.setVisibility(event.isHide() ? View.GONE : View.VISIBLE);
                    }
                }
            }

            adjustScrollOffset(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            updateToolLayoutOrientation();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            applyAutoLinkSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The local shadows the field; sizes are compared so spans are only rebuilt when the font
        // size really changed.
        int fontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_font_size", 18);
        if (this.fontSize != fontSize) {
            try {
                if (contentEditText != null) {
                    UiUtils.setTextSizeDp(fontSize, contentEditText);
                    contentEditText.loadFormattedText(contentEditText.getText().toString());
                    contentEditText.applyMarkupTags(contentEditText.getText().toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (contentEditText != null) {
            int lineSpacing = PreferenceUtils.getIntOrDefault("sp_key_of_line_spacing", 6);
            contentEditText.loadDrawSettings();
            // Spacing is compared in whole pixels so that float rounding does not trigger a
            // needless relayout.
            if ((int) contentEditText.getLineSpacingExtra() != UiUtils.dpToPxInt(lineSpacing)) {
                try {
                    contentEditText.setLineSpacing(UiUtils.dpToPxInt(lineSpacing), 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int charSpacing = PreferenceUtils.getIntOrDefault("sp_key_of_char_spacing", 0);
            // Letter spacing is kept as hundredths of an em: a stored 5 becomes 0.05f; truncating
            // to int avoids resetting on rounding drift.
            if ((int) (contentEditText.getLetterSpacing() * 100) != charSpacing) {
                contentEditText.setLetterSpacing(charSpacing / 100.0f);
            }
        }
        if (functionToolRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = functionToolRecyclerView.getLayoutManager();
            if (layoutManager instanceof FixGridLayoutManager) {
                FixGridLayoutManager gridLayoutManager = (FixGridLayoutManager) layoutManager;
                int spanCount = gridLayoutManager.getSpanCount();
                // Both grids read the same preference, default 2, so the tool bar and the
                // fast-words grid always use the same span count.
                int lines = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2);
                if (lines != spanCount) {
                    gridLayoutManager.setSpanCount(lines);
                }
            }
        }
        if (fastWordsRecyclerView != null) {
            RecyclerView.LayoutManager layoutManager = fastWordsRecyclerView.getLayoutManager();
            if (layoutManager instanceof FixGridLayoutManager) {
                FixGridLayoutManager gridLayoutManager = (FixGridLayoutManager) layoutManager;
                int spanCount = gridLayoutManager.getSpanCount();
                int lines = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2);
                if (lines != spanCount) {
                    gridLayoutManager.setSpanCount(lines);
                }
            }
        }
        refreshToolVisibility();
        reloadFastWords();
        FunctionSortUtils.updateEditorBarVisibility(true,
                contentEditText,
                (ImageView) findViewById(2131296814),
                findViewById(2131297605),
                findViewById(2131297606),
                findViewById(R.id.fastWordsHidden),
                findViewById(2131297505),
                findViewById(2131297507),
                findViewById(2131297581),
                findViewById(R.id.linesHidden),
                findViewById(2131297534),
                imageBox,
                findViewById(2131297504),
                findViewById(2131297506),
                isLandscape(),
                audioPath);
        try {
            if (contentEditText != null) {
                contentEditText.resumeSpeech();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // A running voice recognition is stopped on return; any failure is ignored on purpose.
        try {
            stopVoiceRecognition();
        } catch (Exception e) {
        }
        if (contentEditText != null) {
            Editable content = contentEditText.getText();
            if (content != null) {
                updateWordCountText(content.toString());
            }
        }
        // Auto-save is on unless switched off; the timer started here is cancelled in onPause, so
        // the two must stay paired.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_auto_save", true)) {
            startAutoSaveTimer();
        }
    }

    @Override
    protected void onPause() {
        MyApplication.setIsSharing(false);
        // Saving is requested through the event bus and handled on the main thread by onSaveEvent,
        // where save errors are only logged.
        EventBus.getDefault().post(new SaveEvent());
        // The bottom padding is remembered so it can be restored the next time the editor opens.
        PreferenceUtils.putInt2("sp_key_of_note_last_padding_bottom", contentEditText.getPaddingBottom());
        applyImmersiveMode();
        super.onPause();
        // The timer is cancelled after super.onPause, so an auto-save tick can still run during
        // the pause.
        cancelAutoSaveTimer();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        try {
            // Voice is stopped only when record-audio permission is held, since nothing could be
            // recording without it.
            if (XXPermissions.isGrantedPermission(this, PermissionLists.getRecordAudioPermission())) {
                stopVoice();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            contentEditText.pauseSpeech();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Exceptions from the base onStop are swallowed so that stopping the screen never crashes
        // the app.
        try {
            super.onStop();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // tempNoteId is written before the base call so that a recreated activity can find the
            // unsaved temporary note again.
            outState.putLong("tempNoteId", tempNoteId);
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The Realm is closed here, after state is saved, so it is released even when the
            // activity is later killed without onDestroy.
            NoteRepository.closeRealm(getRealm());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded only when a helper exists; without one they stop at the
        // base class.
        if (activityResultManager != null) {
            activityResultManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSwipeBack() {
        // Text is copied and an empty temporary note is deleted before the result is set, so the
        // caller sees the finished state.
        copyTextOnExit();
        handleEmptyNote();
        // -1 is Activity.RESULT_OK, with an empty Intent that carries no extras.
        setResult(-1, new Intent());
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnLeftEvent(TurnLeftEvent event) {
        String imgPath = event.getImgPath();
        int imgStart = event.getImgStart();
        int imgEnd = event.getImgEnd();
        boolean isImageBox= event.isImageBox();
        int imgPosition = event.getImgPosition();

        if (imgPath != null) {
            showDialog();
            // The bitmap work runs off the main thread through AsyncUtils.applySchedulers(), and
            // AutoDispose ends the subscription at ON_DESTROY so the callback never touches views
            // of a destroyed activity.
            Observable.just(1)
                    .map(new Function<Integer, String>() {
                        @Override
                        public String apply(Integer integer) throws Exception {
                            // The order is decode, rotate, write the temp file, then delete the
                            // source. The original is removed only after the rotated copy exists,
                            // so a failed decode or save leaves the old image in place.
                            Bitmap bitmap = BitmapUtils.decodeBitmapFromPath(imgPath);
                            if (bitmap == null) {
                                // RxJava 3 does not allow a null from map. It raises a
                                // NullPointerException, which reaches the error consumer below:
                                // the dialog closes and the image stays as it was.
                                return null;
                            }
                            // Turning left is -90 degrees about the bitmap centre. For a 400x300
                            // image the pivot is (200, 150).
                            Bitmap rotateBitmap = BitmapUtils.rotateBitmap(bitmap, -90, bitmap.getWidth() / 2F,
                                    bitmap.getHeight() / 2F, true);
                            String tempPath = ShareImageUtils.saveCachePng(rotateBitmap);
                            if (tempPath == null) {
                                return null;
                            }

                            FileUtils.deleteFile(imgPath);
                            return tempPath;
                        }
                    })
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose
                            .autoDisposable(AndroidLifecycleScopeProvider
                                    .from(SpanPicWordAddImmersiveActivity.this, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String tempPath) {
                            // The dialog opened by showDialog() is closed on both success and
                            // error, so it cannot stay on screen.
                            closeDialog();
                            isEditing = false;
                            // An image in the image box is replaced at its slot index. An inline
                            // image is put back as a span over the same start and end offsets it
                            // held in the text.
                            if (isImageBox) {
                                imageBox.replaceImage(imgPosition, tempPath);
                            } else {
                                contentEditText.insertImage(imgStart, imgEnd, tempPath);
                            }
                        }

                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            closeDialog();
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTurnRightEvent(TurnRightEvent event) {
        String imgPath = event.getImgPath();
        int imgStart = event.getImgStart();
        int imgEnd = event.getImgEnd();
        boolean isImageBox= event.isImageBox();
        int imgPosition = event.getImgPosition();

        if (imgPath != null) {
            showDialog();
            // Same pipeline as the left turn, differing only in the angle. Keep both handlers in
            // step when changing either one.
            Observable.just(1)
                    .map(new Function<Integer, String>() {
                        @Override
                        public String apply(Integer integer) throws Exception {
                            Bitmap bitmap = BitmapUtils.decodeBitmapFromPath(imgPath);
                            if (bitmap == null) {
                                return null;
                            }
                            // Turning right is +90 degrees about the bitmap centre.
                            Bitmap rotateBitmap = BitmapUtils.rotateBitmap(bitmap, 90, bitmap.getWidth() / 2F,
                                    bitmap.getHeight() / 2F, true);
                            String tempPath = ShareImageUtils.saveCachePng(rotateBitmap);
                            if (tempPath == null) {
                                return null;
                            }

                            FileUtils.deleteFile(imgPath);
                            return tempPath;
                        }
                    })
                    .compose(AsyncUtils.applySchedulers())
                    .to(AutoDispose
                            .autoDisposable(AndroidLifecycleScopeProvider
                                    .from(SpanPicWordAddImmersiveActivity.this, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String tempPath) {
                            closeDialog();
                            isEditing = false;
                            if (isImageBox) {
                                imageBox.replaceImage(imgPosition, tempPath);
                            } else {
                                contentEditText.insertImage(imgStart, imgEnd, tempPath);
                            }
                        }

                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) {
                            closeDialog();
                        }
                    });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateNumberBarColorEvent(UpdateNumberBarColorEvent event) {
        // Both the number images and their clickable counterparts get the same number colour, so
        // the number bar matches the current font theme.
        ImageView image0 = findViewById(R.id.imageView0);
        ImageView image1 = findViewById(R.id.imageView1);
        ImageView image2 = findViewById(R.id.imageView2);
        ImageView image3 = findViewById(R.id.imageView3);
        ImageView image4 = findViewById(R.id.imageView4);
        ImageView image5 = findViewById(R.id.imageView5);
        ImageView image6 = findViewById(R.id.imageView6);
        ImageView image7 = findViewById(R.id.imageView7);
        ImageView image8 = findViewById(R.id.imageView8);
        ImageView image9 = findViewById(R.id.imageView9);
        ImageView imageDot = findViewById(R.id.imageViewDot);
        int color = FontThemeUtils.getCustomToolIconColor();
        DrawableUtils.applyColorMatrixToViews(color, image0, image1, image2, image3, image4, image5, image6, image7, image8, image9, imageDot);
        ImageView iv = findViewById(R.id.iv0_click);
        ImageView iv01 = findViewById(R.id.iv1_click);
        ImageView iv02 = findViewById(R.id.iv2_click);
        ImageView iv03 = findViewById(R.id.iv3_click);
        ImageView iv04 = findViewById(R.id.iv4_click);
        ImageView iv05 = findViewById(R.id.iv5_click);
        ImageView iv06 = findViewById(R.id.iv6_click);
        ImageView iv07 = findViewById(R.id.iv7_click);
        ImageView iv08 = findViewById(R.id.iv8_click);
        ImageView iv09 = findViewById(R.id.iv9_click);
        ImageView ivDot = findViewById(R.id.ivNumberDot);
        DrawableUtils.applyColorMatrixToViews(color, iv, iv01, iv02, iv03, iv04, iv05, iv06, iv07, iv08, iv09, ivDot);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoiceEngineChangeEvent(VoiceEngineChangeEvent event) {
        // Unlike the voice type handler below, this one has no null check, so contentEditText must
        // already be set when the event arrives.
        contentEditText.speak();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoiceTypeChangeEvent(VoiceTypeChangeEvent event) {
        // This event may come before the editor exists. Failures while refreshing are logged and
        // do not reach the caller.
        if (contentEditText != null) {
            try {
                contentEditText.updateVoice();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The stored style picks the picker. 0 uses the system file picker and any other value uses
     * the album screen. Both run only after the file permission request succeeds.
     */
    public void pickPicture(boolean isCover) {
        requestManageFilePermission(() -> {
            int index = PreferenceUtils.getInt("sp_key_of_note_choose_pic_style", 0);
            if (index == 0) {
                // The picker is created once and reused on later picks.
                if (imagePicker == null) {
                    imagePicker = new FilePickerHelper(this);
                }
                imagePicker.pickFile("image/*", getString(R.string.choose_pic), isCover, true);
            } else {
                Widget widget = null;
                // Only the colours differ between night and day. Both branches start from
                // newDarkBuilder.
                if (isNightMode()) {
                    widget = Widget.newDarkBuilder(this)
                            .title(getString(R.string.choose_pic))
                            .statusBarColor(ResourceUtils.getColor(R.color.cardview_dark_background))
                            .toolBarColor(ResourceUtils.getColor(R.color.cardview_light_background))
                            .navigationBarColor(ResourceUtils.getColor(R.color.cardview_light_background))
                            .mediaItemCheckSelector(ResourceUtils.getColor(R.color.qmui_config_color_gray_7), ResourceUtils.getColor(R.color.colorAccent))
                            .bucketItemCheckSelector(Color.RED, Color.YELLOW)
                            .buttonStyle(Widget.ButtonStyle.newLightBuilder(this)
                                    .setButtonSelector(Color.WHITE, Color.WHITE).build()).build();
                } else {
                    widget = Widget.newDarkBuilder(this)
                            .title(getString(R.string.choose_pic))
                            .statusBarColor(ResourceUtils.getColor(R.color.mainBlue))
                            .toolBarColor(ResourceUtils.getColor(R.color.colorAccent))
                            .navigationBarColor(ResourceUtils.getColor(R.color.colorAccent))
                            .mediaItemCheckSelector(ResourceUtils.getColor(R.color.qmui_config_color_gray_7), ResourceUtils.getColor(R.color.colorAccent))
                            .bucketItemCheckSelector(Color.RED, Color.YELLOW)
                            .buttonStyle(Widget.ButtonStyle.newLightBuilder(this)
                                    .setButtonSelector(Color.WHITE, Color.WHITE).build()).build();
                }
                // A cover pick and a content pick use different filters and result handlers.
                if (isCover) {
                    Album.image(this)
                            .multipleChoice()
                            .widget(widget)
                            .filterMimeType(new StaticImageFilter(this))
                            .afterFilterVisibility(false)
                            .columnCount(3)
                            .selectCount(100)
                            .camera(false)
                            .onResult(new PickedImagesCallback(this))
                            .start();
                } else {
                    Album.image(this)
                            .singleChoice()
                            .widget(widget)
                            .filterMimeType(new StaticImageFilter2(this))
                            .afterFilterVisibility(false)
                            .columnCount(3)
                            .camera(false)
                            .onResult(new AlbumResultHandler(this))
                            .start();

                }
            }
        });
    }

    public void pickMultiplePictures() {
        // Same style switch as pickPicture, but no permission request wraps it here.
        int index = PreferenceUtils.getInt("sp_key_of_note_choose_pic_style", 0);
        if (index == 0) {
            if (imagePicker == null) {
                imagePicker = new FilePickerHelper(this);
            }
            imagePicker.pickFile("image/*", getString(R.string.choose_pic), false, true);
        } else {
            Widget widget = null;
            if (isNightMode()) {
                widget = Widget.newDarkBuilder(this)
                        .title(getString(R.string.choose_pic))
                        .statusBarColor(ResourceUtils.getColor(R.color.cardview_dark_background))
                        .toolBarColor(ResourceUtils.getColor(R.color.cardview_light_background))
                        .navigationBarColor(ResourceUtils.getColor(R.color.cardview_light_background))
                        .mediaItemCheckSelector(ResourceUtils.getColor(R.color.qmui_config_color_gray_7), ResourceUtils.getColor(R.color.colorAccent))
                        .bucketItemCheckSelector(Color.RED, Color.YELLOW)
                        .buttonStyle(Widget.ButtonStyle.newLightBuilder(this)
                                .setButtonSelector(Color.WHITE, Color.WHITE).build()).build();
            } else {
                widget = Widget.newDarkBuilder(this)
                        .title(getString(R.string.choose_pic))
                        .statusBarColor(ResourceUtils.getColor(R.color.mainBlue))
                        .toolBarColor(ResourceUtils.getColor(R.color.colorAccent))
                        .navigationBarColor(ResourceUtils.getColor(R.color.colorAccent))
                        .mediaItemCheckSelector(ResourceUtils.getColor(R.color.qmui_config_color_gray_7), ResourceUtils.getColor(R.color.colorAccent))
                        .bucketItemCheckSelector(Color.RED, Color.YELLOW)
                        .buttonStyle(Widget.ButtonStyle.newLightBuilder(this)
                                .setButtonSelector(Color.WHITE, Color.WHITE).build()).build();
            }
            // In the album screen, each chosen file goes through compressAlbumImages, starting at
            // index 0.
            Album.image(this)
                    .multipleChoice()
                    .widget(widget)
                    .columnCount(3)
                    .filterMimeType(new Filter<String>() {
                        // true leaves the item out: videos, GIF and WebP images
                        @Override
                        public boolean filter(String data) {
                            // A null MIME type is left out, as are videos, GIF and WebP.
                            if (data == null) {
                                return true;
                            }
                            if (data.startsWith("video/") ||
                                    "image/gif".equals(data) ||
                                    "image/webp".equals(data)) {
                                return true;
                            }
                            return false;
                        }
                    })
                    .afterFilterVisibility(false)
                    .selectCount(5 - imageBox.getCount())
                    .camera(false)
                    .onResult(new Action<ArrayList<AlbumFile>>() {
                        @Override
                        public void onAction(ArrayList<AlbumFile> result) {
                            // An empty or null result, for example when nothing was chosen, does
                            // nothing.
                            if (CollectionUtils.isEmpty(result)) {
                                return;
                            }
                            compressAlbumImages(result, 0);
                        }
                    })
                    .start();

        }
    }

    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        // The bar is set again after the base class switches mode, so it follows the new theme.
        transBar(this);
        boolean nightMode = isNightMode();

        VerticalSliderBar sliderBar = findViewById(R.id.sliderBar);
        sliderBar.refreshColor();

        FontThemeUtils.applyEditTextColors(addNoteHintView, countView, nightMode);
        FontThemeUtils.applyEditTextColors(null, findViewById(R.id.sizeWordView), nightMode);

        // lazyLoader is used without a null check, so it must be initialised before any mode
        // switch.
        lazyLoader.setTheme(FontThemeUtils.getDialogThemeRes(nightMode));
        if (nightMode) {
            // The editor and adapters may not exist yet, so each is null-checked. searchEditText
            // has no check and is assumed to be set.
            if (null != contentEditText) {
                contentEditText.setNightMode(true);
            }
            if (functionToolAdapter != null) {
                functionToolAdapter.reloadConfig();
            }
            if (fastWordAdapter != null) {
                fastWordAdapter.reloadConfig();
            }
            searchEditText.setHintTextColor(ResourceUtils.getColor(R.color.note_input_hit_color_night_mode));
            searchEditText.setTextColor(ResourceUtils.getColor(R.color.note_input_text_color_night_mode));
        } else {
            if (null != contentEditText) {
                contentEditText.setNightMode(false);
            }
            if (functionToolAdapter != null) {
                functionToolAdapter.reloadConfig();
            }
            if (fastWordAdapter != null) {
                fastWordAdapter.reloadConfig();
            }
            searchEditText.setHintTextColor(ResourceUtils.getColor(R.color.note_input_hit_color_day_mode));
            searchEditText.setTextColor(ResourceUtils.getColor(R.color.note_input_text_color_day_mode));
        }

        // The text colour is reapplied after the night flags change, so it reads the new mode.
        applyTextColor(false, null);

        // The background event is posted to run after the current view pass. updateEditBg then
        // runs on the main thread once the mode change has been applied to the views.
        findViewById(R.id.et_main).post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new EditBgChangeEvent());
            }
        });
        // Fonts are applied last, after the colours have changed.
        FontThemeUtils.applyTextCursorColor(contentEditText, searchEditText);
    }

    /**
     * 编辑界面背景修改
     *
     * @param event 事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateEditBg(EditBgChangeEvent event) {
        // A background set on this note through bgFilePath takes precedence over the global night
        // and day background preferences.
        ImageView bg = findViewById(R.id.bg);
        if (!TextUtils.isEmpty(bgFilePath)) {
            Uri uri = null;
            try {
                File file = new File(bgFilePath);
                // A note background whose file no longer exists is cleared from the field. The
                // default background is then shown, and the toast is not repeated on the next
                // event.
                if (!file.exists()) {
                    ToastHelper.show(getString(R.string.file_not_exist));
                    bgFilePath = null;
                    applyToolBackground(bg, uri, isNightMode());
                    return;
                }
                uri = Uri.fromFile(file);
            } catch (Exception e) {
                uri = Uri.parse("file://" + bgFilePath);
            }

            applyToolBackground(bg, uri, isNightMode());
        } else if (isNightMode()) {
            boolean isEnableEditBg = PreferenceUtils.getBoolean("sp_key_of_is_enable_edit_bg_night", false);
            String picPath = PreferenceUtils.getString("sp_key_of_note_edit_pic_path_night");
            if (!isEnableEditBg || TextUtils.isEmpty(picPath)) {
                applyToolBackground(bg, null, true);
            } else {
                Uri uri = null;
                try {
                    File file = new File(picPath);
                    // The stored night path is removed when its file is gone, so the user is told
                    // only once.
                    if (!file.exists()) {
                        ToastHelper.show(getString(R.string.tip_file_deleted));
                        PreferenceUtils.remove("sp_key_of_note_edit_pic_path_night");
                        applyToolBackground(bg, null, true);
                        return;
                    }
                    uri = Uri.fromFile(file);
                } catch (Exception e) {
                    uri = Uri.parse("file://" + picPath);
                }
                applyToolBackground(bg, uri, true);
            }
        } else {
            // The day background follows the same rules with the day preference keys.
            boolean isEnableEditBg = PreferenceUtils.getBoolean("sp_key_of_is_enable_edit_bg", false);
            String picPath = PreferenceUtils.getString("sp_key_of_note_edit_pic_path");
            if (!isEnableEditBg || TextUtils.isEmpty(picPath)) {
                applyToolBackground(bg, null, false);
            } else {
                Uri uri = null;
                try {
                    File file = new File(picPath);
                    if (!file.exists()) {
                        ToastHelper.show(getString(R.string.tip_file_deleted));
                        PreferenceUtils.remove("sp_key_of_note_edit_pic_path");
                        applyToolBackground(bg, null, false);
                        return;
                    }
                    uri = Uri.fromFile(file);
                } catch (Exception e) {
                    uri = Uri.parse("file://" + picPath);
                }
                applyToolBackground(bg, uri, false);
            }
        }
        // The paths above that return early after a missing file skip this text colour refresh.
        applyTextColor(false, null);
    }
}
