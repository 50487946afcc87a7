/*
 * Shows the notes flagged as deleted in a list with six selectable layouts, and lets the user
 * open, reorder, search, restore into a chosen folder or delete them, one at a time or in a
 * multi-select mode. reloadNotes queries NoteRepository, rebuilds the shared sortBeans list of
 * NoteSortBean rows and hands it to the current adapter. Every delete, move or reorder first
 * writes to Realm or LitePal and then calls reloadNotes. selectMode, sortBeans and the lastClick
 * fields are shared by the click handlers, openNote and onActivityResult. initView must create an
 * adapter before its first reloadNotes, because reloadNotes calls adapter.updateAll without a null
 * check.
 */
package me.zhouzhuo810.zznote.view.act;

import theme.DisposableHolder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import me.zhouzhuo810.zznote.R;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;

import io.realm.Case;
import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.ConfigPrefs;
import me.zhouzhuo810.magpiex.utils.LocaleUtils;
import me.zhouzhuo810.zznote.common.bean.BgPicEntity;
import me.zhouzhuo810.zznote.common.bean.NoteSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteMapNodeTable;
import me.zhouzhuo810.zznote.entity.NoteMapTable;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.entity.NoteTableCol;
import me.zhouzhuo810.zznote.entity.NoteTableRow;
import me.zhouzhuo810.zznote.entity.NoteTextStyle;
import me.zhouzhuo810.zznote.event.ColorChangeEvent;
import me.zhouzhuo810.zznote.event.LayoutModeChangeEvent;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DateFormatUtils2;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ResourceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.MarkdownDetailPlusImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordDetailImmersiveActivity;
import me.zhouzhuo810.zznote.view.adapter.RvBaseAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvDefAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvGridAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvImgAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvOneLineAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvStaggerAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteRvTimeLineAdapter;
import me.zhouzhuo810.zznote.widget.SearchView;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixStaggerLayoutManager;
import me.zhouzhuo810.zznote.widget.theme.ColorImageView;

import rxutils.RealmFlowableAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.LitePal;
import org.reactivestreams.Publisher;

import guide.HighlightGuide;
import guideconfig.GuideConfig;
import guideposition.GuideArrowStyle;
import guideposition.GuidePositionCalculator;
import guideanim.GuideHideAnimator;
import guideanim.GuideShowAnimator;

/**
 * getRealm, isNightMode, showListDialog, transBar, isActVisible and highlightIsShowing are
 * inherited rather than defined here.
 */
public class SortRecycleNoteImmersiveActivity extends BaseActivity {

    private RelativeLayout bgLayout;
    private LinearLayout emptyView;
    private ImageView modeButton;
    private SwipeRecyclerView recyclerView;
    /**
     * Current list adapter, replaced by every setup*Adapter call when the layout mode changes;
     * handlers read this field each time instead of holding their own copy.
     */
    private RvBaseAdapter adapter;
    private ImageView searchIcon;
    private SearchView searchView;
    /**
     * The guide shown most recently, reassigned by showTrashGuide and showLongPressGuide and
     * checked by onBackPressed, onPause and onDestroy.
     */
    private HighlightGuide guide;
    private ImageView deleteSelectedIcon;
    private ImageView moveSelectedButton;
    private TextView selectAllText;
    private RelativeLayout selectToolbar;
    private RelativeLayout normalToolbar;
    private LinearLayout bottomBar;
    /**
     * Rows built by reloadNotes from the deleted notes; click handlers index it directly, and
     * onItemMove indexes it after subtracting the header count. It stays null until the first
     * reloadNotes call.
     */
    private List sortBeans;
    /**
     * True while checkboxes are shown; set by the long-press handlers, cleared by exitSelectMode,
     * and copied into each bean's showCb on every reload.
     */
    private boolean selectMode;
    /**
     * Maps view ids to theme attributes; switchDayNightMode reapplies it with the day or night
     * style.
     */
    private DisposableHolder themeHolder;
    /**
     * Background view of the search header, recoloured on each theme switch.
     */
    private View headerBg;
    /**
     * Time and list position of the last note opened. openNote and the search click use them to
     * drop a repeat tap on the same row within 1000 ms, and onActivityResult uses the position to
     * open the previous or next note.
     */
    private long lastClickTime = 0;
    private int lastClickPosition = -1;

    @Override
    public int getLayoutId() {
        return R.layout.activity_recycle_note;
    }

    /**
     * No separate data or event setup: views, listeners and the first load all happen in initView.
     */
    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The back arrow reports RESULT_OK with no data, the same result that onBackPressed and
        // onSwipeBack give, then uses slide_out for both halves of the transition.
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK, null);
                finish();
                overridePendingTransition(R.anim.slide_out, R.anim.slide_out);
            }
        });

        recyclerView = findViewById(R.id.rv);
        recyclerView.setLongPressDragEnabled(false); // 禁用长按拖拽
        // A drag is started only by the item touch listener that the default, image and one-line
        // adapters install, because long press is reserved for select mode. This listener swaps
        // rows while the drag runs.
        recyclerView.setOnItemMoveListener(new OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder vh) {
            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                // Holder positions include the search header added further down, so the header
                // count is subtracted: with one header, adapter position 3 maps to sortBeans index
                // 2.
                int fromPosition = srcHolder.getBindingAdapterPosition() - recyclerView.getHeaderCount();
                int toPosition = targetHolder.getBindingAdapterPosition() - recyclerView.getHeaderCount();

                // 确保位置有效
                if (fromPosition < 0 || fromPosition >= sortBeans.size() ||
                        toPosition < 0 || toPosition >= sortBeans.size()) {
                    // Returning false refuses the move, for example when the header itself is the
                    // source or target and its index comes out as -1.
                    return false;
                }

                // 更新数据
                Collections.swap(sortBeans, fromPosition, toPosition);
                // Only the in-memory order changes here; the database is written once, when the
                // drag ends.
                adapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }
        });
        recyclerView.setOnItemStateChangedListener(new OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder vh, int activeState) {
                // 停止拖动时
                if (activeState == ACTION_STATE_IDLE) {
                    // Posted so that saving runs after the current touch callback returns; any
                    // error from saveSortOrder is only logged, so the drag callback never throws.
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                saveSortOrder();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
        emptyView = findViewById(R.id.ll_empty_view);
        bgLayout = findViewById(R.id.rl_bg_layout);
        modeButton = findViewById(R.id.iv_rv_mode);
        ImageView emptyTrashButton = findViewById(R.id.iv_empty_trash);
        searchIcon = findViewById(R.id.iv_search);
        normalToolbar = findViewById(R.id.rl_normal_toolbar);
        selectToolbar = findViewById(R.id.rl_select_toolbar);
        bottomBar = findViewById(R.id.ll_bottom_bar);
        deleteSelectedIcon = findViewById(R.id.iv_delete_selected);
        moveSelectedButton = findViewById(R.id.iv_move_selected);
        ImageView exitSelectButton = findViewById(R.id.iv_exit_select);
        selectAllText = findViewById(R.id.tv_select_all);

        // Emptying the trash asks for confirmation first, and only shows a toast when the list is
        // empty.
        emptyTrashButton.setOnClickListener(v -> confirmEmptyTrash());

        // The empty listener makes the bottom bar clickable, so taps on its gaps are consumed and
        // not passed to the list underneath.
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        exitSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSelectMode();
            }
        });

        // 设置侧滑菜单
        SwipeMenuCreator mSwipeMenuCreator = (leftMenu, rightMenu, position) -> {
            // 菜单项
            SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
            deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
            // Each button is 80 dp wide, converted to pixels for the current screen.
            deleteItem.setWidth(UiUtils.dpToPxInt(80));
            // Height -1 is MATCH_PARENT, so each button fills the row height.
            deleteItem.setHeight(-1);
            deleteItem.setImage(R.drawable.ic_delete_white);

            SwipeMenuItem moveItem = new SwipeMenuItem(getApplicationContext());
            moveItem.setBackground(new ColorDrawable(Color.rgb(0xF5, 0xB3, 0x41)));
            moveItem.setWidth(UiUtils.dpToPxInt(80));
            moveItem.setHeight(-1);
            moveItem.setImage(R.drawable.ic_move_to_white);

            // The order of these calls sets the menu positions: move is added first, so
            // getPosition() returns 0 for move and 1 for delete, which matches the branches in the
            // click listener below.
            rightMenu.addMenuItem(moveItem);
            rightMenu.addMenuItem(deleteItem);
        };
        recyclerView.setSwipeMenuCreator(mSwipeMenuCreator);
        recyclerView.setOnItemMenuClickListener(new OnItemMenuClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, int position) {
                // 关闭菜单
                menuBridge.closeMenu();
                // menuBridge.getPosition() is the button index within the menu, while position is
                // the row; rows outside sortBeans are ignored.
                int menuPosition = menuBridge.getPosition();
                if (position >= 0 && position < sortBeans.size()) {
                    if (menuPosition == 1) {
                        // Any message dialog already showing is closed before a new one opens.
                        DialogUtils.dismissMessageDialog();
                        DialogUtils.showSimpleMessageDialog(SortRecycleNoteImmersiveActivity.this, isNightMode(), getString(R.string.tip_label), getString(R.string.tip_delete_rubbish), false, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String input) {
                                // 需要删除指定笔记下所有内容
                                if (position < sortBeans.size()) {
                                    // The index is checked again because the list may have been
                                    // reloaded, and shortened, while the dialog was open.
                                    NoteSortBean bean = (NoteSortBean) sortBeans.get(position);
                                    //删除图片
                                    final String picFilePath = bean.getPicFilePath();
                                    final String voiceFilePath = bean.getVoiceFilePath();

                                    // 删除对应图片文件
                                    deletePicFiles(picFilePath);

                                    // 删除对应语音文件
                                    deleteVoiceFile(voiceFilePath);

                                    //彻底删除
                                    long noteId = bean.getId();
                                    // The note record goes through NoteRepository. Its text
                                    // styles, tables and mind-map rows live in LitePal tables
                                    // keyed by noteId as a string and are deleted separately
                                    // below.
                                    NoteRepository.deleteNote(getRealm(), bean.getId());

                                    //删除关联文字的样式参数
                                    LitePal.deleteAll(NoteTextStyle.class, "noteId = ?", "" + noteId);

                                    //删除关联的表格内容
                                    LitePal.deleteAll(NoteTable.class, "noteId = ?", "" + noteId);
                                    LitePal.deleteAll(NoteTableCol.class, "noteId = ?", "" + noteId);
                                    LitePal.deleteAll(NoteTableRow.class, "noteId = ?", "" + noteId);

                                    //删除导图内容
                                    LitePal.deleteAll(NoteMapTable.class, "noteId = ?", "" + noteId);
                                    LitePal.deleteAll(NoteMapNodeTable.class, "noteId = ?", "" + noteId);

                                    // Reloading rebuilds sortBeans, so the deleted row disappears
                                    // and later positions shift up by one.
                                    reloadNotes();
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    } else if (menuPosition == 0) {
                        NoteSortBean note = (NoteSortBean) sortBeans.get(position);
                        // Single restore: passing false makes chooseDirAndMove move only this note
                        // id.
                        chooseDirAndMove(note.getId(), false);
                    }
                }
            }
        });
        // The header is inflated without a parent and added to the list, so adapter positions are
        // offset from sortBeans by the header count, as handled in onItemMove.
        View rvHeader = LayoutInflater.from(this).inflate(R.layout.layout_search_top_view, null);
        me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(rvHeader);
        headerBg = rvHeader.findViewById(R.id.search_tool);
        recyclerView.addHeaderView(rvHeader);
        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CharSequence text = selectAllText.getText();
                // The state is read from the label itself. While it reads select-all, a tap checks
                // every row and flips the label; otherwise the tap clears every row.
                // exitSelectMode resets the label.
                if (text.equals(getString(R.string.select_all))) {
                    selectAllText.setText(getString(R.string.un_select_all));
                    // 全选
                    setAllItemsState(true, true);
                } else {
                    selectAllText.setText(getString(R.string.select_all));
                    // 全不选
                    setAllItemsState(true, false);
                }
            }
        });
        searchIcon.setOnClickListener(new View.OnClickListener() {
            // The latest results reported by the search view, kept so that a tap on a result can
            // be mapped back to a note.
            private List searchResults;

            @Override
            public void onClick(View v) {
                // The search view is created with the same show mode as the list.
                int showMode = PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
                searchView = SearchView.newInstance(123L, showMode, null, new SearchView.OnSearchListener() {
                    @Override
                    public void onCancel() {
                        // 需要重新查询笔记来刷新
                        reloadNotes();
                    }

                    @Override
                    public String getDirName(long id) {
                        return NoteRepository.getDirName(getRealm(), id);
                    }

                    @Override
                    public Publisher search(String str, boolean flag) {
                        // Matches deleted notes whose title contains the text, ignoring case,
                        // newest created first; the flag argument is not used. The Realm results
                        // are turned into a Flowable and adapted to a Publisher.
                        return RealmFlowableAdapter.adapt(getRealm().where(Note.class).contains("title", str, Case.INSENSITIVE)
                                .equalTo("isDelete", true)
                                .sort("createTimeMills", Sort.DESCENDING).findAll().asFlowable());
                    }

                    @Override
                    public void onSearchResult(List list) {
                        searchResults = list;
                    }

                    @Override
                    public void onItemClick(int position, String keyword) {
                        // 双击冒泡bug处理
                        if (lastClickPosition == position && System.currentTimeMillis() - lastClickTime < 1000) {
                            // A repeat tap on the same result within 1000 ms only refreshes the
                            // timestamp, so a quick burst of taps keeps being ignored.
                            lastClickTime = System.currentTimeMillis();
                            lastClickPosition = position;
                            return;
                        }
                        // The bounds check stops a tap on a stale row from indexing past the
                        // stored results.
                        if (position >= 0 && position < searchResults.size()) {
                            NoteSortBean note = (NoteSortBean) searchResults.get(position);
                            Intent intent;
                            if (note.isMarkdown()) {
                                // Markdown notes open in the Plus editor unless this preference
                                // has been set to false; all other notes open in the span editor.
                                boolean isNewVersion = PreferenceUtils.getBoolean2("sp_key_of_new_version_markdown", true);
                                Class<?> target = isNewVersion
                                        ? MarkdownDetailPlusImmersiveActivity.class
                                        : MarkdownDetailImmersiveActivity.class;
                                intent = new Intent(SortRecycleNoteImmersiveActivity.this, target);
                            } else {
                                intent = new Intent(SortRecycleNoteImmersiveActivity.this, SpanPicWordDetailImmersiveActivity.class);
                            }
                            intent.putExtra("noteId", note.getId());
                            intent.putExtra("dirName", getString(R.string.trash_bin));
                            // The keyword is passed only when it is not empty. Unlike openNote,
                            // this path sets no fromTrash extra.
                            if (keyword.length() > 0) {
                                intent.putExtra("searchContent", keyword);
                            }
                            lastClickTime = System.currentTimeMillis();
                            lastClickPosition = position;
                            // Request code 2 routes the editor's result to the search view in
                            // onActivityResult.
                            startActivityForResult(intent, 2);
                        }
                    }

                    // Swipe menu, dismiss and long press on search results do nothing here, and
                    // returning false leaves the long press unhandled.
                    @Override
                    public void onItemMenuClick(int menuPosition, int position, int itemPosition, EditText searchEditText) {
                    }

                    @Override
                    public void onDismiss2(int itemPosition) {
                    }

                    @Override
                    public boolean onItemLongClick(int position, int itemPosition, EditText searchEditText) {
                        return false;
                    }
                }, null);
                searchView.show(getSupportFragmentManager(), SortRecycleNoteImmersiveActivity.class.getSimpleName());

            }
        });
        // The stored show mode picks the layout: 0 is the default list, 1 a two-column grid, 2 a
        // two-column staggered grid, 3 the image list, 4 the time line and 5 the one-line list.
        // Any other value falls back to mode 0. setShowMode uses the same mapping.
        int showMode = PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
        switch (showMode) {
            case 1:
                modeButton.setImageResource(R.drawable.ic_rv_mode_2);
                recyclerView.setLayoutManager(new FixGridLayoutManager(this, 2));
                setupGridAdapter();
                break;
            case 2:
                modeButton.setImageResource(R.drawable.ic_rv_mode_3);
                recyclerView.setLayoutManager(new FixStaggerLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                setupStaggerAdapter();
                break;
            case 3:
                modeButton.setImageResource(R.drawable.ic_rv_mode_4);
                recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
                setupImgAdapter();
                break;
            case 4:
                modeButton.setImageResource(R.drawable.ic_rv_mode_5);
                recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
                setupTimeLineAdapter();
                break;
            case 5:
                modeButton.setImageResource(R.drawable.ic_rv_mode_6);
                recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
                setupOneLineAdapter();
                break;
            case 0:
            default:
                modeButton.setImageResource(R.drawable.ic_rv_mode);
                recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
                setupDefaultAdapter();
                break;

        }
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModeDialog(v);
            }
        });
        moveSelectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Batch move: with true, chooseDirAndMove reads the selected flags and never uses
                // the id argument.
                chooseDirAndMove(123, true);
            }
        });
        deleteSelectedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipped if a view dialog is already up, so repeated taps do not stack
                // confirmations.
                if (!DialogUtils.isViewDialogShowing()) {
                    View dialogView = LayoutInflater.from(SortRecycleNoteImmersiveActivity.this).inflate(R.layout.layout_delete_tip_dialog, null);
                    me.zhouzhuo810.magpiex.utils.ResourceUtils.scaleView(dialogView);
                    boolean nightMode = isNightMode();
                    // The dialog background follows the current night mode.
                    dialogView.findViewById(R.id.ll_parent).setBackgroundResource(nightMode ? R.drawable.shape_bg_tip_dialog_night : R.drawable.shape_bg_tip_dialog);

                    TextView tvConfirm = (TextView) dialogView.findViewById(R.id.tv_confirm);
                    TextView tvCancel = (TextView) dialogView.findViewById(R.id.tv_cancel);
                    tvConfirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtils.dismissViewDialog();
                            deleteSelectedNotes();
                        }
                    });
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DialogUtils.dismissViewDialog();
                        }
                    });

                    if (isActVisible()) {
                        DialogUtils.showViewDialog(SortRecycleNoteImmersiveActivity.this, dialogView, true, null);
                    }
                }
            }
        });

        // Each pair maps a view id to a theme attribute; the holder recolours those views when
        // switchDayNightMode sets the day or night style.
        themeHolder = new DisposableHolder.Builder(this)
                .backgroundColor(R.id.bottom_bar, R.attr.bgColor0333)
                .backgroundColor(R.id.ll_parent, R.attr.colorMainLight)
                .backgroundColor(R.id.rl_bottom, R.attr.colorMainWhite)
                .backgroundColor(R.id.select_tool, R.attr.bgColor0333)
                .backgroundColor(R.id.statusView, R.attr.themeTextColor)
                .backgroundColor(R.id.ll_bottom_bar, R.attr.themeBottomBarTint)
                .create();

        // The theme is applied before the first load. switchDayNightMode declares Exception, and a
        // failure is only logged, so setup continues.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // First load: the adapter chosen above receives the rows, and the first-visit guide is
        // posted.
        reloadNotes();

        // The background is applied last because it calls reloadConfig on the adapter created
        // above.
        applyBackground();
    }

    /**
     * Lists the mode names from rv_mode_items2. The tapped index becomes the new show mode, so the
     * array order has to follow the mode numbers 0 to 5.
     */
    private void showModeDialog(View v) {
        String[] items = getResources().getStringArray(R.array.rv_mode_items2);
        showListDialog(getString(R.string.change_mode_label), false, false, items,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setShowMode(which);
                    }
                });
    }

    /**
     * Returns at once if the index equals the stored mode, so picking the current layout keeps the
     * current adapter. Otherwise it stores the index, swaps the icon, layout manager and adapter,
     * and posts LayoutModeChangeEvent. An index outside 0 to 5 stores nothing but still posts the
     * event.
     */
    private void setShowMode(int showModeIndex) {
        if (PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0) == showModeIndex) {
            return;
        }
        switch (showModeIndex) {
            case 0:
                PreferenceUtils.putInt2("sp_key_of_note_show_mode", 0);
                modeButton.setImageResource(R.drawable.ic_rv_mode);
                recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
                setupDefaultAdapter();
                break;

            case 1:
                PreferenceUtils.putInt2("sp_key_of_note_show_mode", 1);
                modeButton.setImageResource(R.drawable.ic_rv_mode_2);
                recyclerView.setLayoutManager(new FixGridLayoutManager(this, 2));
                setupGridAdapter();
                break;

            case 2:
                PreferenceUtils.putInt2("sp_key_of_note_show_mode", 2);
                modeButton.setImageResource(R.drawable.ic_rv_mode_3);
                recyclerView.setLayoutManager(new FixStaggerLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
                setupStaggerAdapter();
                break;

            case 3:
                PreferenceUtils.putInt2("sp_key_of_note_show_mode", 3);
                modeButton.setImageResource(R.drawable.ic_rv_mode_4);
                recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
                setupImgAdapter();
                break;

            case 4:
                PreferenceUtils.putInt2("sp_key_of_note_show_mode", 4);
                modeButton.setImageResource(R.drawable.ic_rv_mode_5);
                recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
                setupTimeLineAdapter();
                break;

            case 5:
                PreferenceUtils.putInt2("sp_key_of_note_show_mode", 5);
                modeButton.setImageResource(R.drawable.ic_rv_mode_6);
                recyclerView.setLayoutManager(new FixLinearLayoutManager(this));
                setupOneLineAdapter();

                break;

        }
        // Broadcast on the default EventBus after each switch.
        EventBus.getDefault().post(new LayoutModeChangeEvent());
    }

    /**
     * Opens the row at position in an editor chosen the same way as for search results, with
     * request code 1. With checkDouble true, the 1000 ms repeat-tap filter applies. Example: if
     * row 3 was opened 400 ms ago, another tap on row 3 is dropped but a tap on row 4 opens.
     */
    private void openNote(int position, boolean checkDouble) {
        // 双击冒泡bug处理
        if (lastClickPosition == position && System.currentTimeMillis() - lastClickTime < 1000 && checkDouble) {
            lastClickTime = System.currentTimeMillis();
            lastClickPosition = position;
            return;
        }
        NoteSortBean note = (NoteSortBean) sortBeans.get(position);
        Intent intent;
        if (note.isMarkdown()) {
            boolean isNewVersion = PreferenceUtils.getBoolean2("sp_key_of_new_version_markdown", true);
            Class<?> target = isNewVersion
                    ? MarkdownDetailPlusImmersiveActivity.class
                    : MarkdownDetailImmersiveActivity.class;
            intent = new Intent(SortRecycleNoteImmersiveActivity.this, target);
        } else {
            intent = new Intent(SortRecycleNoteImmersiveActivity.this, SpanPicWordDetailImmersiveActivity.class);
        }
        intent.putExtra("noteId", note.getId());
        intent.putExtra("dirName", getString(R.string.trash_bin));

        intent.putExtra("fromTrash", true);

        // Recorded before the editor starts, so onActivityResult can step to the neighbouring row.
        lastClickTime = System.currentTimeMillis();
        lastClickPosition = position;
        startActivityForResult(intent, 1);
    }

    /**
     * 移动回还原目录
     */
    private void moveNote(long noteId, long newDirId, String newDirName) {
        // restoreNote takes the target folder id and name; the reload then refreshes the list from
        // the deleted-note query.
        NoteRepository.restoreNote(getRealm(), noteId, newDirId, newDirName);
        reloadNotes();
        exitSelectMode();
    }

    /**
     * 批量移动到目录
     */
    private void moveSelectedNotes(long dirId, String newDirName) {
        // Restores every selected bean with one repository call each; unselected rows stay where
        // they are.
        for (NoteSortBean note : (List<NoteSortBean>) sortBeans) {
            if (note.isSelected()) {
                NoteRepository.restoreNote(getRealm(), note.getId(), dirId, newDirName);
            }
        }
        reloadNotes();
        exitSelectMode();
    }

    /**
     * 保存拖动后的排序（更新数据库中的排序顺序）
     */
    private void saveSortOrder() {
        // The order comes from the adapter's data after the drag swaps, and index i becomes the
        // note's level: rows [C, A, B] get levels 0, 1 and 2.
        List sortedList = adapter.getData();
        Realm realm = getRealm();
        // Any transaction still open on this Realm is cancelled first, and its pending changes are
        // discarded, because beginTransaction below throws if a transaction is already open.
        if (realm.isInTransaction()) {
            realm.cancelTransaction();
        }
        for (int i = 0; i < sortedList.size(); i++) {
            NoteSortBean note = (NoteSortBean) sortedList.get(i);
            // 更新数据库中的 level 字段
            long id = note.getId();
            // Notes missing from the database are skipped. Each found note gets its own
            // transaction, so a failure affects only that row and is logged.
            Note findNote = NoteRepository.getNote(getRealm(), id);
            if (findNote != null) {
                try {
                    realm.beginTransaction();
                    findNote.setLevel(i);
                    // The stored selected flag is cleared as well; reloadNotes copies it back into
                    // the bean.
                    findNote.setShowCb(false);
                    findNote.setSelected(false);
                    realm.commitTransaction();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        }
        // 刷新界面
        reloadNotes();
    }

    // ---- 多选相关 ----

    private void setAllItemsState(boolean show, boolean select) {
        // show sets each row's checkbox visibility and select sets its checked state. The adapter
        // is refreshed even when sortBeans is null.
        if (sortBeans != null) {
            for (Object item : sortBeans) {
                NoteSortBean noteSortBean = (NoteSortBean) item;
                noteSortBean.setShowCb(show);
                noteSortBean.setSelected(select);
            }
        }
        adapter.updateAll(sortBeans);
    }

    /**
     * Forces the checkbox visible and flips the row's selection. An out-of-range position changes
     * nothing, but the whole adapter is still refreshed.
     */
    private void toggleItemSelected(int position) {
        if (position >= 0 && position < sortBeans.size()) {
            NoteSortBean note = (NoteSortBean) sortBeans.get(position);
            note.setShowCb(true);
            note.setSelected(!note.isSelected());
        }
        adapter.updateAll(sortBeans);
    }

    // ---- 适配器设置 ----

    private void setupDefaultAdapter() {
        // All six setup methods build their adapter over the same sortBeans list and install the
        // same click and long-press handlers. Only the default, image and one-line adapters also
        // add the listener that starts a drag.
        adapter = new SortNoteRvDefAdapter(this, sortBeans);
        // The sort style preference, default 1, is passed to the adapter as its stagger mode.
        int mode = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        adapter.setStaggerMode(mode);
        adapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(RvBaseAdapter.ViewHolder vh, int position) {
                // A touch reported by the adapter starts a drag by hand, because long-press drag
                // is disabled.
                recyclerView.startDrag(vh);
            }
        });

        adapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                // position equal to sortBeans.size() is excluded: it is not a note.
                if (sortBeans != null && position != sortBeans.size()) {
                    // A long press enters select mode: it swaps the toolbars, shows the bottom
                    // bar, shows every checkbox unchecked, posts the first-time guide, then
                    // toggles the pressed row on. Example: pressing row 2 leaves only row 2
                    // checked.
                    selectMode = true;
                    selectToolbar.setVisibility(View.VISIBLE);
                    normalToolbar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                    setAllItemsState(true, false);
                    postLongPressGuide(position);
                    toggleItemSelected(position);
                }
                // Always returns true, so the long press is consumed even when it is ignored.
                return true;
            }
        });
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // In select mode a tap toggles the row; otherwise it opens the note with the
                // repeat-tap filter.
                if (position >= 0 && sortBeans != null && position != sortBeans.size()) {
                    if (selectMode) {
                        toggleItemSelected(position);
                    } else {
                        openNote(position, true);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Same handlers as the default adapter, but with no drag listener, so rows in the grid cannot
     * be dragged.
     */
    private void setupGridAdapter() {
        adapter = new SortNoteRvGridAdapter(this, sortBeans);
        int mode = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        adapter.setStaggerMode(mode);
        adapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                if (sortBeans != null && position != sortBeans.size()) {
                    selectMode = true;
                    selectToolbar.setVisibility(View.VISIBLE);
                    normalToolbar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                    setAllItemsState(true, false);
                    postLongPressGuide(position);
                    toggleItemSelected(position);
                }
                return true;
            }
        });
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position >= 0 && sortBeans != null && position != sortBeans.size()) {
                    if (selectMode) {
                        toggleItemSelected(position);
                    } else {
                        openNote(position, true);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }
    /**
     * Posted so the guide runs on a later main-thread pass, after the visibility changes made by
     * the long-press handler. If it throws, the first-long-press flag is cleared so the guide is
     * not attempted again.
     */
    private void postLongPressGuide(int position) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    showLongPressGuide(position);
                } catch (Exception e) {
                    e.printStackTrace();
                    PreferenceUtils.putBoolean2("sp_key_of_is_fist_long_press_trash_page", false);
                }
            }
        });
    }

    private void setupImgAdapter() {
        adapter = new SortNoteRvImgAdapter(this, sortBeans);
        int mode = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        adapter.setStaggerMode(mode);
        // Drag is enabled here, as in the default layout.
        adapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(RvBaseAdapter.ViewHolder vh, int position) {
                recyclerView.startDrag(vh);
            }
        });

        adapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                if (sortBeans != null && position != sortBeans.size()) {
                    selectMode = true;
                    selectToolbar.setVisibility(View.VISIBLE);
                    normalToolbar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                    setAllItemsState(true, false);
                    postLongPressGuide(position);
                    toggleItemSelected(position);
                }
                return true;
            }
        });
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position >= 0 && sortBeans != null && position != sortBeans.size()) {
                    if (selectMode) {
                        toggleItemSelected(position);
                    } else {
                        openNote(position, true);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void setupOneLineAdapter() {
        adapter = new SortNoteRvOneLineAdapter(this, sortBeans);
        int mode = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        adapter.setStaggerMode(mode);
        // Drag is enabled here, as in the default layout.
        adapter.setItemTouchListener(new RvBaseAdapter.OnItemChildTouchListener() {
            @Override
            public void onItemTouch(RvBaseAdapter.ViewHolder vh, int position) {
                recyclerView.startDrag(vh);
            }
        });
        adapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                if (sortBeans != null && position != sortBeans.size()) {
                    selectMode = true;
                    selectToolbar.setVisibility(View.VISIBLE);
                    normalToolbar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                    setAllItemsState(true, false);
                    postLongPressGuide(position);
                    toggleItemSelected(position);
                }
                return true;
            }
        });
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position >= 0 && sortBeans != null && position != sortBeans.size()) {
                    if (selectMode) {
                        toggleItemSelected(position);
                    } else {
                        openNote(position, true);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Same handlers as the default adapter, with no drag listener.
     */
    private void setupStaggerAdapter() {
        adapter = new SortNoteRvStaggerAdapter(this, sortBeans);
        int mode = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        adapter.setStaggerMode(mode);
        adapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                if (sortBeans != null && position != sortBeans.size()) {
                    selectMode = true;
                    selectToolbar.setVisibility(View.VISIBLE);
                    normalToolbar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                    setAllItemsState(true, false);
                    postLongPressGuide(position);
                    toggleItemSelected(position);
                }
                return true;
            }
        });
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position >= 0 && sortBeans != null && position != sortBeans.size()) {
                    if (selectMode) {
                        toggleItemSelected(position);
                    } else {
                        openNote(position, true);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Same handlers as the default adapter, with no drag listener.
     */
    private void setupTimeLineAdapter() {
        adapter = new SortNoteRvTimeLineAdapter(this, sortBeans);
        int mode = PreferenceUtils.getIntOrDefault("sp_key_of_note_sort_style", 1);
        adapter.setStaggerMode(mode);
        adapter.setOnItemLongClickListener(new RvBaseAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                if (sortBeans != null && position != sortBeans.size()) {
                    selectMode = true;
                    selectToolbar.setVisibility(View.VISIBLE);
                    normalToolbar.setVisibility(View.GONE);
                    bottomBar.setVisibility(View.VISIBLE);
                    setAllItemsState(true, false);
                    postLongPressGuide(position);
                    toggleItemSelected(position);
                }
                return true;
            }
        });
        adapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position >= 0 && sortBeans != null && position != sortBeans.size()) {
                    if (selectMode) {
                        toggleItemSelected(position);
                    } else {
                        openNote(position, true);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }


    // ---- 主题背景 ----

    private void applyBackground() {
        // Reloads the adapter config, then shows the list background picture, if there is one, in
        // R.id.ttt. FontThemeUtils is told whether a picture exists so the toolbars, list and
        // empty card pick matching backgrounds.
        if (adapter != null) {
            adapter.reloadConfig();
        }
        BgPicEntity entity = FontThemeUtils.getListBgPic();
        ImageView imageView = (ImageView) findViewById(R.id.ttt);
        imageView.setImageURI(entity.uri);
        FontThemeUtils.setToolbarBackground(entity.hasPic, bgLayout, normalToolbar, selectToolbar);
        FontThemeUtils.setListBackground(entity.hasPic, findViewById(R.id.rv));
        FontThemeUtils.setCardBackgroundByNight(entity.hasPic, emptyView);
        // R.id.view is made INVISIBLE rather than GONE when a picture exists, so it keeps its
        // space in the layout.
        findViewById(R.id.view).setVisibility(entity.hasPic ? View.INVISIBLE : View.VISIBLE);
    }

    // ---- 选择模式 ----

    private void exitSelectMode() {
        // The label is reset so the next tap on it selects every row.
        selectAllText.setText(getString(R.string.select_all));
        selectMode = false;
        normalToolbar.setVisibility(View.VISIBLE);
        selectToolbar.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
        // Hides every checkbox and clears every selection in the adapter; stored notes are not
        // touched.
        setAllItemsState(false, false);
    }

    // ---- 回收站操作 ----

    private void chooseDirAndMove(long noteId, boolean isBatch) {
        // Asks for a target folder. Batch mode restores every selected row; otherwise only noteId
        // is restored. dirKey is not used.
        NoteDirUtils.showChooseDirDialog(this, new NoteDirUtils.OnChooseDirListener() {
            @Override
            public void onDirSelected(long dirId, String dirKey, String dirName) {
                if (isBatch) {
                    moveSelectedNotes(dirId, dirName);
                } else {
                    moveNote(noteId, dirId, dirName);
                }
                exitSelectMode();
            }
        });
    }

    private void confirmEmptyTrash() {
        // With no rows, a toast is shown and no dialog opens.
        if (CollectionUtils.isEmpty(sortBeans)) {
            ToastHelper.showShortToast(getString(R.string.no_rubbish_to_delete));
            return;
        }
        // Confirm runs emptyTrash; cancel does nothing.
        DialogUtils.showMessageDialog(SortRecycleNoteImmersiveActivity.this, isNightMode(), getString(R.string.confirm_to_empty_trash_bin), getString(R.string.change_layout_confirm_warning), getString(R.string.cancel), getString(R.string.sure), true, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String input) {
                emptyTrash();
            }

            @Override
            public void onCancel() {

            }
        }, null);
    }

    /**
     * 清空回收站
     */
    private void emptyTrash() {
        // Every listed row, selected or not, gets the same cleanup as a single delete: picture and
        // voice files, then the note record, then its LitePal style, table and mind-map rows by
        // noteId.
        for (Object item : sortBeans) {
            NoteSortBean note = (NoteSortBean) item;
            long id = note.getId();
            String picPath = note.getPicFilePath();
            String voicePath = note.getVoiceFilePath();

            deletePicFiles(picPath);
            deleteVoiceFile(voicePath);

            NoteRepository.deleteNote(getRealm(), note.getId());

            LitePal.deleteAll(NoteTextStyle.class, "noteId = ?", "" + id);
            LitePal.deleteAll(NoteTable.class, "noteId = ?", "" + id);
            LitePal.deleteAll(NoteTableCol.class, "noteId = ?", "" + id);
            LitePal.deleteAll(NoteTableRow.class, "noteId = ?", "" + id);
            LitePal.deleteAll(NoteMapTable.class, "noteId = ?", "" + id);
            LitePal.deleteAll(NoteMapNodeTable.class, "noteId = ?", "" + id);
        }
        reloadNotes();
        exitSelectMode();
        // Home-screen list widgets are refreshed after the notes have been deleted.
        NoteWidgetHelper.updateAllListWidgets();
    }

    /**
     * picPath may hold several paths joined by '#', so 'a.jpg#b.jpg' deletes both files. split
     * drops trailing empty pieces, so 'a.jpg#' deletes only a.jpg. A null or empty path deletes
     * nothing.
     */
    private void deletePicFiles(String picPath) {
        if (picPath != null && !picPath.isEmpty()) {
            if (picPath.contains("#")) {
                String[] paths = picPath.split("#");
                for (String path : paths) {
                    FileUtils.deleteFile(path);
                }
            } else {
                FileUtils.deleteFile(picPath);
            }
        }
    }

    private void deleteVoiceFile(String voicePath) {
        // A single path; null or empty is skipped.
        if (voicePath != null && voicePath.length() > 0) {
            FileUtils.deleteFile(voicePath);
        }
    }

    /**
     * The same cleanup as emptyTrash, limited to rows whose selected flag is set; it is reached
     * from the delete confirmation dialog.
     */
    private void deleteSelectedNotes() {
        for (Object item : sortBeans) {
            NoteSortBean note = (NoteSortBean) item;
            if (note.isSelected()) {
                long id = note.getId();
                String picPath = note.getPicFilePath();
                String voicePath = note.getVoiceFilePath();

                deletePicFiles(picPath);
                deleteVoiceFile(voicePath);

                NoteRepository.deleteNote(getRealm(), note.getId());

                LitePal.deleteAll(NoteTextStyle.class, "noteId = ?", "" + id);
                LitePal.deleteAll(NoteTable.class, "noteId = ?", "" + id);
                LitePal.deleteAll(NoteTableCol.class, "noteId = ?", "" + id);
                LitePal.deleteAll(NoteTableRow.class, "noteId = ?", "" + id);
                LitePal.deleteAll(NoteMapTable.class, "noteId = ?", "" + id);
                LitePal.deleteAll(NoteMapNodeTable.class, "noteId = ?", "" + id);
            }
        }
        reloadNotes();
        exitSelectMode();
        NoteWidgetHelper.updateAllListWidgets();
    }

    // ---- 数据加载 ----

    private void reloadNotes() {
        // queryDeletedNotes supplies the source, and every bean is rebuilt from it. Bean state
        // kept only in memory is lost, except showCb, which follows selectMode.
        List<Note> notes = NoteRepository.queryDeletedNotes(getRealm());

        // After the first call the same list object is cleared and reused. On the first call from
        // initView it is still null, so the adapter built earlier got null and receives this list
        // through updateAll below.
        if (sortBeans == null) {
            sortBeans = new ArrayList();
        } else {
            sortBeans.clear();
        }

        // 时间格式化的参数
        Locale locale = LocaleUtils.getLocale(ConfigPrefs.getInt("sp_key_of_choosed_language", -1));
        // When LocaleUtils gives no locale, the device default is used for the week and day names.
        if (locale == null) {
            locale = Locale.getDefault();
        }

        // timeStyle 0 formats the modified time and any other value the creation time; timeFormat
        // is passed to DateTimeUtils.formatDate.
        int timeStyle = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_style", 0);
        int timeFormat = PreferenceUtils.getIntOrDefault("sp_key_of_note_time_format", 0);

        if (notes != null) {
            int showMode = PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
            // Folder names are looked up, one repository call per note, only when the stored mode
            // is 3 or 4. setShowMode does not reload, so after a switch to those modes the names
            // fill in on the next reload.
            boolean needDirName = (showMode == 3 || showMode == 4);

            for (Note note : notes) {
                NoteSortBean bean = new NoteSortBean();
                bean.setId(note.getId());
                bean.setColorCode(note.getColorCode());
                bean.setLevel(note.getLevel());
                bean.setTimeMills(note.getTimeMills());
                // Selection comes from the stored note, while checkbox visibility follows
                // selectMode, so a reload during selection keeps the checkboxes showing.
                bean.setSelected(note.isSelected());
                bean.setShowCb(selectMode);
                bean.setTop(note.isTop());
                bean.setDirId(note.getDirId());
                if (needDirName) {
                    bean.setDirName(NoteRepository.getDirName(getRealm(), bean.getDirId()));
                }
                bean.setFirstLetter(note.getFirstLetter());
                bean.setCustomColor(note.getCustomColor());
                bean.setCreateTimeMills(note.getCreateTimeMills());
                bean.setHint(note.isHint());
                bean.setHintTime(note.getHintTime());

                // 格式化时间
                long timeForFormat = timeStyle == 0 ? note.getTimeMills() : note.getCreateTimeMills();
                bean.setDate(DateTimeUtils.formatDate(timeForFormat, timeFormat));
                bean.setWeekOfTimeLine(DateTimeUtils.getWeekName(timeForFormat, locale));
                bean.setDayOfTimeLine(DateTimeUtils.getDayOfMonth(timeForFormat, locale));
                bean.setDateOfTimeLine(DateFormatUtils2.formatHourMinute(new Date(timeForFormat)));

                // The preview text is derived from the stored preview content together with the
                // title.
                bean.setPreviewContent(NoteSortBean.handlePreviewContent(note.getPreviewContent(), note.getTitle()));
                bean.setTitle(note.getTitle());
                bean.setMarkdown(note.isMarkdown());
                bean.setFirstImgPath(note.getFirstImgPath());

                sortBeans.add(bean);
            }
        }

        // The adapter must already be set. The empty view depends on the query result, not on
        // sortBeans.
        adapter.updateAll(sortBeans);
        if (notes == null || notes.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // The guide is posted so it runs after this pass; a failure clears the first-visit flag so
        // it is not tried again.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    showTrashGuide();
                } catch (Exception e) {
                    e.printStackTrace();
                    PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_trash_page", false);
                }
            }
        });
    }

    // ---- 引导 ----

    private void showTrashGuide() {
        // Shown only while the first-visit flag is true, which is also its default; the remove
        // callback clears it, so the guide appears once. Each tap moves to the next highlight, or
        // removes the guide when none is left.
        if (PreferenceUtils.getBoolean2("sp_key_of_is_fist_enter_trash_page", true)) {
            guide = new HighlightGuide(this)
                    .autoRemove(false)
                    .intercept(true)
                    .enableNext()
                    .setOnRemoveCallback(new GuideConfig.OnGuideDismissListener() {
                        @Override
                        public void onRemove() {
                            PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_trash_page", false);
                        }
                    })
                    .setClickCallback(new GuideConfig.OnGuideTapListener() {
                        @Override
                        public void onClick() {
                            if (guide.isShowing() && guide.isNext()) {
                                guide.next();
                            } else {
                                guide.remove();
                            }
                        }
                    });

            ColorImageView emptyViewIcon = findViewById(R.id.iv_empty_trash);
            if (emptyViewIcon != null) {
                // The hint is anchored below its target: the top margin is the target's bottom
                // edge plus offset, and the right margin is set to screenW.
                guide.addHighLight(emptyViewIcon, R.layout.layout_guide_dir_view, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float screenW, float screenH, RectF targetRect, HighlightGuide.GuidePosition position) {
                        position.rightMargin = screenW;
                        position.topMargin = targetRect.top + targetRect.height() + offset;
                    }
                }, new GuideShowAnimator());
            }

            ImageView modeBtn = modeButton;
            if (modeBtn != null) {
                // The mode and search hints use the same placement as the empty-trash hint.
                guide.addHighLight(modeBtn, R.layout.layout_guide_layout_mode, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float screenW, float screenH, RectF targetRect, HighlightGuide.GuidePosition position) {
                        position.rightMargin = screenW;
                        position.topMargin = targetRect.top + targetRect.height() + offset;
                    }
                }, new GuideShowAnimator());
            }

            if (searchIcon != null) {
                guide.addHighLight(searchIcon, R.layout.layout_guide_global_search, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float screenW, float screenH, RectF targetRect, HighlightGuide.GuidePosition position) {
                        position.rightMargin = screenW;
                        position.topMargin = targetRect.top + targetRect.height() + offset;
                    }
                }, new GuideShowAnimator());
            }

            int mode = PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
            // The swipe hint is added only in default mode, on the view at position 0, and only
            // when the adapter has any items.
            if (mode == 0) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null && adapter != null) {
                    int count = adapter.getItemCount();
                    if (count > 0) {
                        View firstView = layoutManager.findViewByPosition(0);
                        guide.addHighLight(firstView, R.layout.layout_guide_swipe, new GuideArrowStyle(), new GuideHideAnimator());
                    }
                }
            }

            guide.show();
        }
    }

    /**
     * Uses its own first-long-press flag, separate from the first-visit guide and cleared when the
     * guide is removed, so it shows only on the first long press.
     */
    private void showLongPressGuide(int currentPosition) {
        if (PreferenceUtils.getBoolean2("sp_key_of_is_fist_long_press_trash_page", true)) {
            guide = new HighlightGuide(this)
                    .autoRemove(false)
                    .intercept(true)
                    .enableNext()
                    .setOnRemoveCallback(new GuideConfig.OnGuideDismissListener() {
                        @Override
                        public void onRemove() {
                            PreferenceUtils.putBoolean2("sp_key_of_is_fist_long_press_trash_page", false);
                        }
                    })
                    .setClickCallback(new GuideConfig.OnGuideTapListener() {
                        @Override
                        public void onClick() {
                            if (guide.isShowing() && guide.isNext()) {
                                guide.next();
                            } else {
                                guide.remove();
                            }
                        }
                    });
            int mode = PreferenceUtils.getIntOrDefault("sp_key_of_note_show_mode", 0);
            if (mode == 0) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager != null && adapter != null) {
                    int count = adapter.getItemCount();
                    // In default mode, highlights the pressed row when the adapter has more items
                    // than its index, and otherwise the first row.
                    if (count > currentPosition) {
                        View firstView = layoutManager.findViewByPosition(currentPosition);
                        guide.addHighLight(firstView, R.layout.layout_guide_long_press_trash, new GuideArrowStyle(), new GuideHideAnimator());
                    } else if (count > 0) {
                        View firstView = layoutManager.findViewByPosition(0);
                        guide.addHighLight(firstView, R.layout.layout_guide_long_press_trash, new GuideArrowStyle(), new GuideHideAnimator());
                    }
                }
            }

            if (moveSelectedButton != null) {
                guide.addHighLight(moveSelectedButton, R.layout.layout_guide_move_selected, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float screenW, float screenH, RectF targetRect, HighlightGuide.GuidePosition position) {
                        // The left edge sits 20 dp to the left of the button.
                        position.leftMargin = targetRect.left - UiUtils.dpToPxInt(20);
                        // Measured up from the bottom, so the hint sits above this button in the
                        // bottom bar.
                        position.bottomMargin = screenH + targetRect.height() + offset;
                    }
                }, new GuideShowAnimator());
            }

            if (deleteSelectedIcon != null) {
                guide.addHighLight(deleteSelectedIcon, R.layout.layout_guide_delete_selected, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float screenW, float screenH, RectF targetRect, HighlightGuide.GuidePosition position) {
                        // The delete hint uses the same bottom margin as the move hint but sets
                        // rightMargin to screenW instead of a left margin.
                        position.rightMargin = screenW;
                        position.bottomMargin = screenH + targetRect.height() + offset;
                    }
                }, new GuideShowAnimator());
            }

            guide.show();

        }
    }

    // ---- 搜索/全局事件 ----

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled. Request 1 comes from openNote: action 'next' or 'last' opens
        // the neighbour of lastClickPosition when it is in range, and anything else reloads.
        // Example: after row 4, 'next' opens row 5 only if sortBeans has at least 6 rows. Request
        // 2 comes from a search result and is passed on to searchView.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                if (data != null) {
                    String from = data.getAction();
                    if (from == null) {
                        reloadNotes();
                    } else {
                        if ("next".equals(from)) {
                            if (lastClickPosition + 1 >= 0 && sortBeans != null && lastClickPosition + 1 < sortBeans.size()) {
                                // false skips the repeat-tap filter, because this open is meant to
                                // follow the previous one.
                                openNote(lastClickPosition + 1, false);
                            }
                        } else if ("last".equals(from)) {
                            if (lastClickPosition - 1 >= 0 && sortBeans != null && lastClickPosition - 1 < sortBeans.size()) {
                                openNote(lastClickPosition - 1, false);
                            }
                        } else {
                            reloadNotes();
                        }
                    }
                } else {
                    reloadNotes();
                }

            } else if (requestCode == 2) {
                // Ignored if no search view has been created yet.
                if (searchView != null) {
                    if (data != null) {
                        String from = data.getAction();
                        if (from == null) {
                            searchView.reSearch();
                        } else {
                            if ("next".equals(from)) {
                                searchView.performNextItemClick();
                            } else if ("last".equals(from)) {
                                searchView.performLastItemClick();
                            } else {
                                searchView.reSearch();
                            }
                        }
                    } else {
                        searchView.reSearch();
                    }
                }

            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends select mode.
        if (selectMode) {
            // 如果正在显示引导提示框，则不取消选择状态
            if (!highlightIsShowing(guide)) {
                exitSelectMode();
            }
        }
    }

    @Override
    protected void onSwipeBack() {
        // Swipe-back sets the same RESULT_OK as the back arrow.
        setResult(Activity.RESULT_OK, null);
    }

    @Override
    public void onBackPressed() {
        // Back first advances or closes a showing guide, then leaves select mode, and only after
        // that finishes, with the same result and animation as the back arrow.
        if (guide != null) {
            if (guide.isShowing()) {
                if (guide.isNext()) {
                    guide.next();
                } else {
                    guide.remove();
                }
                return;
            }
        }
        if (selectMode) {
            exitSelectMode();
            return;
        }
        setResult(Activity.RESULT_OK, null);
        finish();
        overridePendingTransition(R.anim.slide_out, R.anim.slide_out);
    }

    /**
     * Delivered on the main thread; every UpdateNoteListEvent rebuilds the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateNoteListEvent(UpdateNoteListEvent event) {
        reloadNotes();
    }

    // ---- 主题切换 ----

    @Override
    public void switchDayNightMode() throws Exception {
        // Runs the base theme switch and transBar first, then updates this screen's holder,
        // adapter config, header background and empty-text colour.
        super.switchDayNightMode();
        transBar(this);
        themeHolder.setTheme(isNightMode() ? R.style.AppTheme_Dark : R.style.AppTheme);

        if (adapter != null) {
            adapter.reloadConfig();
        }
        if (headerBg != null) {
            headerBg.setBackgroundResource(R.color.select_my_items_item);
        }

        // The R.id.ccc text uses the custom font colour preference for the current mode, falling
        // back to text_color_main at night and text_color_main_light by day.
        int fontColor = isNightMode()
                ? PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color_night", ResourceUtils.getResourceInt(R.color.text_color_main))
                : PreferenceUtils.getIntOrDefault("sp_key_of_note_custom_font_color", ResourceUtils.getResourceInt(R.color.text_color_main_light));
        TextView tvEmpty = (TextView) findViewById(R.id.ccc);
        tvEmpty.setTextColor(fontColor);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onColorChangeEvent(ColorChangeEvent event) {
        // Nothing needs recolouring before an adapter exists.
        if (adapter != null) {
            adapter.applyColors();
            // After applyColors the adapter is fully redrawn, since colours can change on every
            // row.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // A guide still showing when the activity is destroyed is removed; any error is
            // logged.
            if (guide != null && guide.isShowing()) {
                guide.remove();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
