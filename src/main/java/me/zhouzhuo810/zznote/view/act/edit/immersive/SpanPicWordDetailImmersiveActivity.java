package me.zhouzhuo810.zznote.view.act.edit.immersive;

import support.DisposableHolder;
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
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.ChooseColorEntity;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DateFormatUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.PermissionHelper;
import me.zhouzhuo810.zznote.utils.EditTextHelper;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.NoteFileUtils;
import me.zhouzhuo810.zznote.utils.TextSearchUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.FunctionSortUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.PrefsUtils;
import me.zhouzhuo810.zznote.utils.KeyboardUtils2;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.LocationFetcher;
import me.zhouzhuo810.zznote.utils.FilePickerHelper;
import me.zhouzhuo810.zznote.utils.AudioRecorder;
import me.zhouzhuo810.zznote.utils.ColorResUtils;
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

import builder.TimePickerDialogBuilder;

import picker.TimePickerDialog;

public class SpanPicWordDetailImmersiveActivity extends BaseActivity {

    private DisposableHolder attachedSource;

    LocationFetcher editorHelper;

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

    private audio.AudioRecordPlayer audioPlayer;

    private int currentState;

    private FastWordsRvAdapter fastWordsAdapter;

    TimePickerDialog helper;

    long createTimeMills;

    FixSelectionEditTextPlus editText;

    private String searchContent;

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

    private int customColor;

    private SearchEditText searchEditText;

    String pendingTitle;

    boolean isLoaded;

    private Disposable searchDisposable;

    private TextView charCountView;

    View bottomView;

    private FilePickerHelper imagePicker;

    private boolean fromLauncher;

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

    int editMode = 0;

    int cameraMode = 0;

    int cropIndex = 0;

    private int colorCode = 0;

    private boolean isLandscape = false;

    private int appWidgetId = -1;

    boolean isEdited = false;

    private boolean hasPendingChange = false;

    private boolean isCreateTimePending = false;

    private int lastMatchPos = -1;

    private long dirId = 123L;

    private boolean dirChanged = false;

    private int currentMatchIndex = 1;

    private int pendingSelection = 0;

    private boolean isBoldEnabled = false;


    /**
     * Applies the colour scheme chosen by colorCode to the editor background and text. 0 follows
     * the day/night preference, 1 to 4 use per-colour stored colours, and 5 uses customColor. Any
     * other code changes nothing.
     */
    private void applyColorTheme(boolean save, ChooseColorRvAdapter adapter) {
        switch (colorCode) {
            case 0:
                boolean auto = PrefsUtils.getBoolean2("sp_key_of_is_night_mode_auto", true);
                // With auto night mode on, the time of day decides. Otherwise the manual night
                // flag is used.
                boolean isNight = auto ? DateFormatUtils.isNightTime() : PrefsUtils.getBoolean2("sp_key_of_is_night_mode_hand", false);
                if (isNight) {
                    int textColor = PrefsUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night", ColorResUtils.getColor(2131100907));
                    int bgColor = resolveColor(PrefsUtils.getIntOrDefault("sp_key_of_note_custom_bg_color", ColorResUtils.getColor(2131099832)), true);
                    bottomView.setBackgroundColor(bgColor);
                    editText.setTextColor(textColor);
                } else {
                    int textColor = PrefsUtils.getIntOrDefault("sp_key_of_note_custom_font_color", ColorResUtils.getColor(2131100906));
                    int bgColor = resolveColor(PrefsUtils.getIntOrDefault("sp_key_of_note_custom_bg_color", ColorResUtils.getColor(2131099832)), false);
                    bottomView.setBackgroundColor(bgColor);
                    editText.setTextColor(textColor);
                }
                break;
            case 1:
                int bgColor = resolveBgColor(PrefsUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow_bg", ColorResUtils.getColor(2131099881)));
                bottomView.setBackgroundColor(bgColor);
                editText.setTextColor(PrefsUtils.getIntOrDefault("sp_key_of_note_custom_color_code_yellow", ColorResUtils.getColor(2131100908)));
                break;
            case 2:
                bgColor = resolveBgColor(PrefsUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue_bg", ColorResUtils.getColor(2131099763)));
                bottomView.setBackgroundColor(bgColor);
                editText.setTextColor(PrefsUtils.getIntOrDefault("sp_key_of_note_custom_color_code_blue", ColorResUtils.getColor(2131100903)));
                break;
            case 3:
                bgColor = resolveBgColor(PrefsUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green_bg", ColorResUtils.getColor(2131099800)));
                bottomView.setBackgroundColor(bgColor);
                editText.setTextColor(PrefsUtils.getIntOrDefault("sp_key_of_note_custom_color_code_green", ColorResUtils.getColor(2131100904)));
                break;
            case 4:
                bgColor = resolveBgColor(PrefsUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red_bg", ColorResUtils.getColor(2131099826)));
                bottomView.setBackgroundColor(bgColor);
                editText.setTextColor(PrefsUtils.getIntOrDefault("sp_key_of_note_custom_color_code_red", ColorResUtils.getColor(2131100905)));
                break;
            case 5:
                // A customColor of 0 means no colour has been chosen yet, so it falls back to the
                // stored sign colour.
                if (customColor == 0) {
                    customColor = PrefsUtils.getIntOrDefault("sp_key_of_note_sign_color", ColorResUtils.getColor(2131100906));
                }
                // The background is the custom colour mixed 10% into white, which keeps it light
                // behind text drawn in the full colour.
                bgColor = resolveBgColor(QMUIColorHelper.computeColor(Color.WHITE, customColor, 0.1f));
                bottomView.setBackgroundColor(bgColor);
                editText.setTextColor(customColor);
                // The colour is only written back through pickSignColor when the user picks it
                // from the dialog, not when the theme is merely being reapplied.
                if (save) {
                    pickSignColor(customColor, adapter);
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
                    NoteFileUtils.deleteTempFile(path);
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
            List<String> titles = new ArrayList<>();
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
        boolean boolean1 = PrefsUtils.getBoolean2("sp_key_of_is_search_mode_show_toolbar", false);
        if (!boolean1) {
            findViewById(R.id.view_bottom_tab_h).setVisibility(View.GONE);
            findViewById(R.id.view_bottom_tab_v).setVisibility(View.GONE);
        } else {
            int anInt = PrefsUtils.getInt2("sp_key_of_tool_bar_position");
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
        pendingSelection = editText.countMatches(keyword.isEmpty() ? null : keyword, useRegex);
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
            List<String> titles = new ArrayList<>();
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
        int anInt = PrefsUtils.getInt2("sp_key_of_tool_bar_position");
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
                findViewById(2131297506), isPreviewMode(), audioPath);
    }


    /**
     * Moves to the previous search match and updates the "index/total" label. If there is no
     * match, it returns before changing lastMatchPos or the counter.
     */
    private void findPrevious() {
        String text = searchEditText.getText().toString();
        int start = editText.indexOfTag(text);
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
        ResourceUtils.scaleView(rv);
        boolean nightMode = isNightMode();
        rv.findViewById(R.id.view_bg).setBackgroundResource(nightMode ? 2131230885 : 2131230884);
        RecyclerView recyclerView = rv.findViewById(R.id.recycler_view);
        LinearLayoutManager llm = new FixLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(llm);
        List<ChooseColorEntity> items = new ArrayList<>();
        items.add(new ChooseColorEntity("标准", 0, colorCode == 0));
        items.add(new ChooseColorEntity(PrefsUtils.getStringOrDefault("sp_key_of_note_custom_color_code_yellow_text", getString(2131888589)), 1, colorCode == 1));
        items.add(new ChooseColorEntity(PrefsUtils.getStringOrDefault("sp_key_of_note_custom_color_code_blue_text", getString(2131886407)), 2, colorCode == 2));
        items.add(new ChooseColorEntity(PrefsUtils.getStringOrDefault("sp_key_of_note_custom_color_code_green_text", getString(2131887033)), 3, colorCode == 3));
        items.add(new ChooseColorEntity(PrefsUtils.getStringOrDefault("sp_key_of_note_custom_color_code_red_text", getString(2131887785)), 4, colorCode == 4));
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
        int start = editText.indexOfMatch(text);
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
        showListDialog(getString(2131888222), ResourceUtils.getStringArray(2130903056), new DialogInterface.OnClickListener() {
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
            helper = new TimePickerDialogBuilder(this, (date, view) -> {
                // A picked date is only marked as pending through isCreateTimePending. The title
                // shows it only when the time display type is 1, the creation time.
                createTimeMills = date.getTime();
                isCreateTimePending = true;
                int type = PrefsUtils.getIntOrDefault("sp_key_of_time_type_edit", 0);
                if (type == 1) {
                    titleView.setText(DateFormatUtils.formatMillisDate(createTimeMills));
                    ToastHelper.showShortToast("创建时间已修改，当前显示的是创建时间");
                } else {
                    ToastHelper.showShortToast("创建时间已修改，当前显示的是最近修改时间");
                }
            }).setOnTimeChangeListener(this::bindDateLabels).setLayoutRes(2131493252, new DatePickerBinder(this))
                    .setType(new boolean[]{true, true, true, true, true, false})
                    .setTextSize(18)
                    .setItemTextSize(20)
                    .setTitleText("Title")
                    .setShowTitle(true)
                    .setCyclic(true)
                    .setTitleColor(Color.BLACK)
                    .setSubmitColor(DrawableUtils.getThemeIconColor())
                    .setCancelColor(DrawableUtils.getThemeIconColor())
                    .setTitleBgColor(ColorResUtils.getColor(isNightMode() ? 2131099837 : 2131100906))
                    .setButtonColor(0xFF0000FF)
                    .setBgColor(0xFF0000FF)
                    .setTextColorOut(0xFF666666)
                    .setDividerColor(Color.TRANSPARENT)
                    .setDate(selectedDate)
                    .setRangeDate(startDate, endDate)
                    .setLabels(
                            ResourceUtils.getString(2131888588),
                            ResourceUtils.getString(2131887379),
                            ResourceUtils.getString(2131886725),
                            ResourceUtils.getString(2131887111),
                            ResourceUtils.getString(2131887377),
                            ResourceUtils.getString(2131887910))
                    .setTouchable(false)
                    .setOutSideCancelable(false)
                    .setLineSpacingMultiplier(5)
                    .build();
        }

        Calendar selectedDate = Calendar.getInstance();
        // A createTimeMills of 0 means no creation time yet, so the picker opens at the current
        // time.
        selectedDate.setTimeInMillis(createTimeMills == 0 ? System.currentTimeMillis() : createTimeMills);
        helper.setDate(selectedDate);
        helper.show();
        if (dateText != null) {
            dateText.setText(DateTimeUtils.formatDateTimeOfDate(selectedDate.getTime()) + " (" + DateFormatUtils.getWeekdayLabel(selectedDate.getTime()) + ")");
        }
        bindDateLabels(selectedDate.getTime());
        KeyboardUtils2.hideSoftInput(this);
    }

    /**
     * Moving the note to the recycle bin asks for confirmation unless that hint is turned off.
     * Either way, delete is set before finishing, and all folder widgets are refreshed.
     */
    private void showRecycleConfirmDialog() {
        boolean confirm = PrefsUtils.getBoolean2("sp_key_of_is_recycle_confirm_hint", true);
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

}
