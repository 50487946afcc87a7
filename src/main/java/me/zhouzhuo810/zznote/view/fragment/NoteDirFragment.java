/*
 * Shows the note folders as a tree of up to three levels in a swipeable, draggable list, and lets
 * the user open, create, rename, colour, lock, move, reorder and delete them. Folder records live
 * in Realm. getNoteDirs rebuilds the tree in an async transaction, and almost every edit ends by
 * calling it again so the adapter receives fresh rows. Swipe-menu items, row taps, the add footer,
 * header icons and EventBus events all lead into shared helpers such as doRename, lockOrUnlockDir,
 * deleteDir and chooseTopLevelDir. Steps that need a password check or another screen store their
 * target in fields and finish in onActivityResult under a request code. The selected folder is
 * kept both in the dirId field and in preferences, and onDirChanged keeps the two in step.
 */
package me.zhouzhuo810.zznote.view.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import theme.DisposableHolder;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import me.zhouzhuo810.zznote.R;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;

import guide.HighlightGuide;

import guideconfig.GuideConfig;

import guideposition.GuideArrowStyle;
import guideposition.GuidePositionCalculator;

import guideanim.GuideHideAnimator;
import guideanim.GuideShowAnimator;

import io.realm.Realm;
import io.realm.RealmAsyncTask;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.magpiex.utils.EventUtils;
import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.api.entity.DicListEntity;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.common.bean.BgPicEntity;
import me.zhouzhuo810.zznote.common.bean.ChooseNoteDir;
import me.zhouzhuo810.zznote.common.bean.NoteDirSortBean;
import me.zhouzhuo810.zznote.entity.Note;
import me.zhouzhuo810.zznote.entity.NoteDir;
import me.zhouzhuo810.zznote.event.BackupEvent;
import me.zhouzhuo810.zznote.event.DataRestoreOkEvent;
import me.zhouzhuo810.zznote.event.DefDirEvent;
import me.zhouzhuo810.zznote.event.DirBgChangeEvent;
import me.zhouzhuo810.zznote.event.DirFontSizeChangeEvent;
import me.zhouzhuo810.zznote.event.DirTextColorChangeEvent;
import me.zhouzhuo810.zznote.event.GetAllDirEvent;
import me.zhouzhuo810.zznote.event.IconColorChangeEvent;
import me.zhouzhuo810.zznote.event.NightModeChangeEvent;
import me.zhouzhuo810.zznote.event.UpdateNoteListEvent;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.NoteDirUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.NoteWidgetHelper;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.VipSyncUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.MainViewPagerActivity;
import me.zhouzhuo810.zznote.view.act.SortRecycleNoteImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.manage.ResourceManageActivity;
import me.zhouzhuo810.zznote.view.act.other.AboutActivity;
import me.zhouzhuo810.zznote.view.act.other.OriginalWebActivity;
import me.zhouzhuo810.zznote.view.act.other.PwdVerifyActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingActivity;
import me.zhouzhuo810.zznote.view.adapter.ChooseTopDirTreeRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.SortNoteDirTreeRvAdapter;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;
import me.zhouzhuo810.zznote.widget.maxheight.MaxHeightRecyclerView;
import me.zhouzhuo810.zznote.widget.theme.ColorImageView;
import me.zhouzhuo810.zznote.widget.theme.ColorTextView;

import com.chad.library.adapter.base.entity.node.BaseNode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import cloudapi.AliyunCloudApi;

import rxview.ViewClicks;

/**
 * @description: 笔记碎片
 */
public class NoteDirFragment extends BaseFragment {

    /**
     * Request code for ResourceManageActivity, which the tag row opens either directly or after a
     * password check. onActivityResult has no case for it, so its result falls to the default
     * branch.
     */
    private static final int REQ_CODE_TOP = 1;

    /**
     * Request code for SettingActivity, used by the desc icon and by the lock prompt shown when
     * passwords are off. An OK result posts GetAllDirEvent, which rebuilds the folder list.
     */
    private static final int REQ_CODE_TO_MAIN = 3;

    /**
     * Password-check request codes. _1 removes the password of the folder in verifyDirId, _2 opens
     * the row saved in tempDirPos, and _4 deletes the folder saved in deleteTempDirId; each acts
     * only on RESULT_OK.
     */
    private static final int REQ_CODE_ENABLE_PWD_1 = 5;
    private static final int REQ_CODE_ENABLE_PWD_2 = 6;
    private static final int REQ_CODE_ENABLE_PWD_4 = 8;

    /**
     * Request code for the sort/recycle screen that rl_bottom opens; an OK result rebuilds the
     * list through GetAllDirEvent.
     */
    private static final int REQ_CODE_START_SORT = 9;

    /**
     * Password check before the resource manager; on OK, onActivityResult continues with the
     * manage-file permission request and then the launch, the same as the tag row does when
     * passwords are off.
     */
    private static final int REQ_CODE_ENABLE_PWD_5 = 10;

    /**
     * Creates the fragment with an empty arguments bundle; the shown code never reads arguments
     * back.
     */
    public static NoteDirFragment newInstance() {
        Bundle args = new Bundle();
        NoteDirFragment fragment = new NoteDirFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The folder tree list. Its footer is footViewDir and its adapter noteDirRvAdapter, both set
     * up in initData before the list is first filled.
     */
    private SwipeRecyclerView rvNoteDir;
    /**
     * Pending rebuild started by getNoteDirs. It is passed to cancelRealmAsyncTask before each new
     * rebuild and in onStop, so an older rebuild is dropped when a newer one starts.
     */
    private RealmAsyncTask mRealmAsyncTask;
    /**
     * Pending chooser build started by chooseTopLevelDir, cancelled in the same way before the
     * next build and in onStop.
     */
    private RealmAsyncTask mRealmAsyncTask2;
    /**
     * Adapter for the flattened tree. Its getData() list is swapped in place during drags and
     * indexed by every tap, menu and save handler, so positions there are positions in this list.
     */
    SortNoteDirTreeRvAdapter noteDirRvAdapter;
    /**
     * Current first-run guide. It is kept so a second guide is not built while one shows, and so
     * onBackPressed can step through it or close it.
     */
    private HighlightGuide mHighLight;
    /**
     * Binds theme attributes to views for day/night switching; it is built in initView and
     * switched in switchDayNightMode, so it must exist before the first theme pass.
     */
    private DisposableHolder mColorful;
    private RelativeLayout rlDir;

    /**
     * Id of the selected folder. 123 is handled as the default folder: it cannot be deleted, it is
     * skipped when saving top-level sort order, and selection falls back to it when the selected
     * folder is deleted.
     */
    long dirId = 123L;

    /**
     * Shows the deleted-note count. It is assigned in initData, and switchDayNightMode and
     * onDirTextColorChangeEvent need it to be set already.
     */
    private TextView tvRecycleQty;
    /**
     * Footer row for adding a top-level folder. It is null until initData inflates it, which is
     * why the theme and font handlers check it first.
     */
    private View footViewDir;
    /**
     * Night-mode flag last applied. It stays null until the first switchDayNightMode, so the first
     * call always repaints; after that the call returns early while the mode is unchanged.
     */
    private Boolean lastNightMode = null;
    /**
     * Lets onVisible skip its first reload when initData has already loaded the list.
     */
    private boolean firstVisible = true;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_note_dir;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Binds the title text colour attribute to two views and the divider colour attribute to
        // one background, each by raw numeric id. setTheme in switchDayNightMode later applies the
        // day or night style to them, so this must run before initData reaches its final theme
        // pass.
        mColorful = new DisposableHolder.Builder(this)
                .textColor(2131298163, R.attr.themeTitleTextColor)
                .textColor(2131298169, R.attr.themeTitleTextColor)
                .backgroundColor(2131297509, R.attr.themeDividerColor)
                .create();
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // Errors from the theme pass are printed and swallowed, so the reload decision below still
        // runs.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With the default-open preference on, initData skips loading, so every visible call
        // reloads. With it off, initData has already loaded once, so the first visible call only
        // clears firstVisible and later ones reload. Example: with the preference off, showing the
        // fragment twice gives two loads (initData and the second onVisible), not three.
        if (PreferenceUtils.getBoolean2("SP_KEY_OF_IS_ENABLE_DIR_DEF_OPEN", false)) {
            getNoteDirs();
        } else {
            if (!firstVisible) {
                getNoteDirs();
            } else {
                firstVisible = false;
            }
        }
    }

    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        boolean isNightMode = isNightMode();
        // Only a real day/night change, or the very first call, repaints; repeated visibility
        // changes return here.
        if (lastNightMode != null && lastNightMode == isNightMode) {
            return;
        }

        TextView tvDay = findViewById(R.id.tv_day);
        // Folder font size in dp, default 16. It sets the text size of tv_view and tv_day and the
        // size of the iv_down arrow, and below it also sizes the footer label and icon.
        int dirFontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_font_size", 16);
        TextView tvView = findViewById(R.id.tv_view);
        UiUtils.setTextSizeDp(dirFontSize, tvView, tvDay);
        ImageView ivDown = findViewById(R.id.iv_down);
        UiUtils.setImageSize(ivDown, dirFontSize);
        int textColor;
        // Custom folder text colour for the current mode from preferences, falling back to the
        // main text colour resource. updateRecyclerBg and onDirTextColorChangeEvent repeat the
        // same lookup.
        if (isNightMode) {
            textColor = PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color_night", ResourceUtils.getColor(R.color.text_main_night));
        } else {
            textColor = PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color", ResourceUtils.getColor(R.color.text_main_day));
        }
        tvDay.setTextColor(textColor);
        // The footer exists only after initData has inflated it.
        if (footViewDir != null) {
            ImageView ivAdd = footViewDir.findViewById(R.id.iv_add_2);
            TextView tv = footViewDir.findViewById(R.id.tv);
            footViewDir.setBackgroundResource(isNightMode ? R.drawable.sel_item_bg_night : R.drawable.sel_item_bg_day);
            UiUtils.setTextSizeDp(dirFontSize, tv);
            DrawableUtils.setImageTint(ivAdd, textColor);
            tv.setTextColor(textColor);

            // The add icon becomes a square the size of the font converted to pixels; for example
            // 16dp at density 2 gives 32 by 32 px, so the icon scales with the label.
            ViewGroup.LayoutParams param = ivAdd.getLayoutParams();
            param.height = param.width = UiUtils.dpToPxInt(dirFontSize);
            ivAdd.setLayoutParams(param);

            View divAdd = footViewDir.findViewById(2131297503);
            divAdd.setBackgroundResource(2131099860);
        }

        tvRecycleQty.setTextColor(textColor);

        tvView.setTextColor(textColor);
        // The arrow and view icons are recoloured with a colour matrix built from the text colour
        // so they match the labels.
        DrawableUtils.applyColorMatrixToViews(textColor, ivDown, findViewById(R.id.iv_view));

        mColorful.setTheme(isNightMode ? R.style.NightTheme : R.style.DayTheme);

        // Rows reload their appearance settings. The null check is needed because the adapter is
        // created partway through initData.
        if (noteDirRvAdapter != null) {
            noteDirRvAdapter.refreshSettings();
        }

        // Both handlers are called directly with null events and do not read the argument, so the
        // icon tint and background follow the new mode. onUpdateDirBg in turn posts
        // DirTextColorChangeEvent.
        onIconColorChangeEvent(null);
        onUpdateDirBg(null);
        // Stored last, so if anything above throws, the old value stays and the next call repaints
        // again.
        lastNightMode = isNightMode;
    }

    /**
     * Wires every header and footer control, sets up the swipe and drag list and its adapter,
     * loads the folders when the default-open preference is off, and then applies the day/night
     * theme. The adapter, footer and tvRecycleQty must all exist before switchDayNightMode runs at
     * the end, because that pass touches each of them.
     */
    @Override
    public void initData() {
        ImageView ivSet = findViewById(R.id.iv_set);
        ImageView ivDesc = findViewById(R.id.iv_desc);
        ImageView ivPc = findViewById(R.id.iv_pc);
        ImageView ivCol = findViewById(R.id.iv_col);
        tvRecycleQty = findViewById(R.id.tv_recycle_qty);

        View rlTag = findViewById(R.id.rl_tag);
        // Tag row. With the password feature on, verification comes first and
        // ResourceManageActivity opens from onActivityResult. Otherwise manage-file permission is
        // requested and the activity opens once it is granted. A denied permission does nothing.
        rlTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                    Intent intent = new Intent(getContext(), PwdVerifyActivity.class);
                    startActivityForResult(intent, REQ_CODE_ENABLE_PWD_5);
                } else {
                    getZzBaseAct().requestManageFilePermission(false, new BaseActivity.ManageFileCallback() {
                        @Override
                        public void onGranted() {
                            Intent intent = new Intent(getContext(), ResourceManageActivity.class);
                            startActivityForResult(intent, REQ_CODE_TOP);
                        }

                        @Override
                        public void onDenied() {

                        }
                    });
                }
            }
        });
        // A long press only shows a hint. Returning true consumes it, so the click listener does
        // not also fire.
        rlTag.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ToastHelper.showShortToast(getString(R.string.tag_long_click_hint));
                return true;
            }
        });

        // Restores the last selected folder id; 123 is the fallback when none was saved.
        dirId = PreferenceUtils.getLongOrDefault("sp_key_of_selected_dir_id_new", 123L);
        if (dirId == 123L) {
            // 默认目录不带密码
            PreferenceUtils.remove2("sp_key_of_selected_dir_pwd");
        }


        //noinspection ResultOfMethodCallIgnored
        ViewClicks.clicks(ivDesc)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(o -> {
                    // Every ViewClicks stream here keeps only the first click in each second and
                    // is disposed on ON_DESTROY. Before settings opens, the measured width and
                    // height of iv_bg_2 are stored under the home background picture keys; if the
                    // view has not been laid out yet, both are 0.
                    ImageView ivBg = findViewById(R.id.iv_bg_2);
                    int width = ivBg.getMeasuredWidth();
                    int height = ivBg.getMeasuredHeight();
                    PreferenceUtils.putInt2("sp_key_of_home_bg_pic_width", width);
                    PreferenceUtils.putInt2("sp_key_of_home_bg_pic_height", height);

                    // Started for a result, so an OK return rebuilds the list through
                    // GetAllDirEvent.
                    Intent intent = new Intent(getContext(), SettingActivity.class);
                    startActivityForResult(intent, REQ_CODE_TO_MAIN);
                }, Throwable::printStackTrace);

        //noinspection ResultOfMethodCallIgnored
        ViewClicks.clicks(ivPc)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(o -> {
                    // Fetches the help entries and opens one or offers a choice; see getLessonUrl.
                    getLessonUrl();
                }, Throwable::printStackTrace);

        //noinspection ResultOfMethodCallIgnored
        ViewClicks.clicks(ivCol)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(o -> {
                    // Shows the dialog offering the desktop download link; see downloadPcVersion.
                    downloadPcVersion();
                }, Throwable::printStackTrace);

        //noinspection ResultOfMethodCallIgnored
        ViewClicks.clicks(ivSet)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(o -> {
                    Intent intent = new Intent(getContext(), AboutActivity.class);
                    startActivity(intent);
                }, Throwable::printStackTrace);

        //noinspection ResultOfMethodCallIgnored
        ViewClicks.longClicks(ivSet)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(o -> {
                    // A long press removes the custom note font: it clears all three font
                    // preferences, deletes the file, reloads the app's font and refreshes the app
                    // context. Nothing happens if the file no longer exists.
                    String notePath = PreferenceUtils.getString2("sp_key_of_note_font");
                    // A null path means no custom font is stored; a stored path whose file is gone
                    // also leaves every preference as it is.
                    if (notePath != null) {
                        File file = new File(notePath);
                        if(file.exists()){
                            PreferenceUtils.remove2("sp_key_of_note_font");
                            PreferenceUtils.remove2("sp_key_of_note_font_id");
                            PreferenceUtils.remove2("sp_key_of_note_font_name");
                            file.delete();
                            MyApplication.updateFont();
                            AppContextHolder.refresh();
                        }
                    }
                }, Throwable::printStackTrace);

        // rl_bottom opens the sort/recycle screen on tap, and its long press toggles collapse and
        // expand for every top-level folder.
        LinearLayout rlBottom = findViewById(R.id.rl_bottom);
        //noinspection ResultOfMethodCallIgnored
        ViewClicks.clicks(rlBottom)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(o -> {
                    Intent intent = new Intent(getContext(), SortRecycleNoteImmersiveActivity.class);
                    startActivityForResult(intent, REQ_CODE_START_SORT);
                }, Throwable::printStackTrace);
        // Returning true consumes the long press, so the throttled tap stream does not also open
        // the sort screen.
        rlBottom.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                collapseOrExpandDir();
                return true;
            }
        });

        rvNoteDir = findViewById(R.id.recycler_view);
        rvNoteDir.setLayoutManager(new FixLinearLayoutManager(getContext()));

        // Change animations are turned off, so a row rebound after notifyItemChanged (for example
        // when its chosen mark toggles) updates in place instead of cross-fading.
        if (rvNoteDir.getItemAnimator() != null) {
            ((SimpleItemAnimator) (rvNoteDir.getItemAnimator())).setSupportsChangeAnimations(false);
        }
        // Drags never start from a long press here; they start only through the adapter's item
        // click listener set further down, which calls startDrag.
        rvNoteDir.setLongPressDragEnabled(false); // 长按拖拽

        rvNoteDir.setOnItemMoveListener(new OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {

            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                // A row can only be dragged over rows of the same view type, so a folder cannot
                // change level by dragging. Nothing can be dropped onto a type 2 row.
                if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                    return false;
                }
                int fromPosition = srcHolder.getBindingAdapterPosition();
                int toPosition = targetHolder.getBindingAdapterPosition();
                if (targetHolder.getItemViewType() == 2) {
                    return false;
                }
                // getData() returns the adapter's live data list, so swapping it changes what is
                // displayed. notifyItemMoved must follow the swap.
                List<BaseNode> dataList = noteDirRvAdapter.getData();
                // Type 0 rows check both indexes against the list size before swapping; a failed
                // check rejects the move. Example: with 6 rows, dragging row 2 over row 3 swaps
                // them, notifies the move and returns true.
                if (srcHolder.getItemViewType() == 0) {

                    if (fromPosition >= 0 && fromPosition < dataList.size() && toPosition >= 0 && toPosition < dataList.size()) {
                        Collections.swap(dataList, fromPosition, toPosition);
                        noteDirRvAdapter.notifyItemMoved(fromPosition, toPosition);
                    } else {
                        return false;
                    }

                } else if (srcHolder.getItemViewType() == 1) {
                    // Type 1 and type 3 rows only need non-negative indexes;
                    // getBindingAdapterPosition returns -1 for a holder that is no longer bound.
                    if (fromPosition >= 0 && toPosition >= 0) {
                        Collections.swap(dataList, fromPosition, toPosition);
                        noteDirRvAdapter.notifyItemMoved(fromPosition, toPosition);
                    }

                } else if (srcHolder.getItemViewType() == 3) {
                    if (fromPosition >= 0 && toPosition >= 0) {
                        Collections.swap(dataList, fromPosition, toPosition);
                        noteDirRvAdapter.notifyItemMoved(fromPosition, toPosition);
                    }
                }
                return true;
            }
        });

        rvNoteDir.setOnItemStateChangedListener(new OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, int actionState) {
                // 拖拽结束后保存排序
                if (actionState == 0) {
                    // The save is posted, so it runs after this callback returns. Any error is
                    // printed, and the last edit time is updated whether or not the save
                    // succeeded.
                    rvNoteDir.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                saveSortedNotesDir();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            VipSyncUtils.updateLastEditTime();
                        }
                    });
                }
            }
        });

        // 为 SwipeRecyclerView 设置监听器
        SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
                // Menus are built only once the adapter exists. Every item has the same width: a
                // fifth of the real screen width, capped at 60dp. Example: a 1080 px screen at
                // density 3 gives 216 px against 180 px, so 180; a 600 px screen at density 3
                // gives 120 px.
                if (noteDirRvAdapter != null) {
                    int width = MediaUtils.getRealScreenWidth(getContext()) / 5;
                    int altWidth = UiUtils.dpToPxInt(60);
                    int fontSize = UiUtils.dpToPxInt(12);
                    int dp60 = Math.min(altWidth, width);
                    // The third argument is used both to ask the adapter for a view type and as an
                    // index into getData(). Rows other than type 2 get folder actions. The order
                    // in which items are added here must match the menuPosition values the click
                    // listener below checks.
                    if (noteDirRvAdapter.getItemViewType(viewType) != 2) {
                        BaseNode data = noteDirRvAdapter.getData().get(viewType);
                        // Edit, lock and delete show icons; move and add-subfolder show text in
                        // the app font at 12dp. A height of -1 is MATCH_PARENT, so each item fills
                        // the row height.
                        SwipeMenuItem editItem = new SwipeMenuItem(getZzBaseAct().getApplicationContext())
                                .setBackground(new ColorDrawable(Color.rgb(0xF5, 0xB3, 0x41)))
                                .setWidth(dp60)
                                .setHeight(-1)
                                .setImage(R.drawable.ic_swipe_edit_white);
                        SwipeMenuItem lockItem = new SwipeMenuItem(getZzBaseAct().getApplicationContext())
                                .setBackground(new ColorDrawable(Color.rgb(0x33, 0xA5, 0xF6)))
                                .setWidth(dp60)
                                .setHeight(-1)
                                .setImage(R.drawable.ic_swipe_lock_white);
                        SwipeMenuItem deleteItem = new SwipeMenuItem(getZzBaseAct().getApplicationContext())
                                .setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)))
                                .setWidth(dp60)
                                .setHeight(-1)
                                .setImage(R.drawable.ic_swipe_delete_white);
                        SwipeMenuItem lb1Item = new SwipeMenuItem(getZzBaseAct().getApplicationContext())
                                .setBackground(new ColorDrawable(Color.rgb(0x85, 0xA1, 0x88)))
                                .setTextTypeface(MyApplication.getFont())
                                .setWidth(dp60)
                                .setHeight(-1)
                                .setTextColor(Color.WHITE)
                                .setTextSize(fontSize)
                                .setText(R.string.move_dir);
                        SwipeMenuItem lb2Item = new SwipeMenuItem(getZzBaseAct().getApplicationContext())
                                .setBackground(new ColorDrawable(Color.rgb(0xF8, 0xB3, 0x7F)))
                                .setTextTypeface(MyApplication.getFont())
                                .setWidth(dp60)
                                .setHeight(-1)
                                .setTextColor(Color.WHITE)
                                .setTextSize(fontSize)
                                .setText(R.string.add_subfolder);
                        // A top-level row with grandchildren gets edit, lock, delete and
                        // add-subfolder at positions 0 to 3, with no move. A row with children but
                        // no grandchildren also gets move at 3, which shifts add-subfolder to 4.
                        if (data instanceof NoteDirSortBean) {
                            NoteDirSortBean bean = (NoteDirSortBean) data;
                            if (bean.hasSubItem()) {
                                if (bean.hasSubSubItem()) {
                                    swipeLeftMenu.addMenuItem(editItem);
                                    swipeLeftMenu.addMenuItem(lockItem);
                                    swipeLeftMenu.addMenuItem(deleteItem);
                                    swipeLeftMenu.addMenuItem(lb2Item);
                                } else {
                                    swipeLeftMenu.addMenuItem(editItem);
                                    swipeLeftMenu.addMenuItem(lockItem);
                                    swipeLeftMenu.addMenuItem(deleteItem);
                                    swipeLeftMenu.addMenuItem(lb1Item);
                                    swipeLeftMenu.addMenuItem(lb2Item);
                                }
                            } else {
                                // A top-level row without children always gets move at 3, and gets
                                // add-subfolder at 4 only when getNumber() is 0.
                                swipeLeftMenu.addMenuItem(editItem);
                                swipeLeftMenu.addMenuItem(lockItem);
                                swipeLeftMenu.addMenuItem(deleteItem);
                                swipeLeftMenu.addMenuItem(lb1Item);
                                if (bean.getNumber() == 0) {
                                    swipeLeftMenu.addMenuItem(lb2Item);
                                }
                            }

                        } else if (data instanceof NoteDirSortBean.NoteDirSortChildBean) {
                            // Second-level rows: a row with children gets all five actions; a row
                            // without children gets add-subfolder only when getNumber() is 0.
                            NoteDirSortBean.NoteDirSortChildBean bean = (NoteDirSortBean.NoteDirSortChildBean) data;
                            if (bean.hasSubItem()) {
                                swipeLeftMenu.addMenuItem(editItem);
                                swipeLeftMenu.addMenuItem(lockItem);
                                swipeLeftMenu.addMenuItem(deleteItem);
                                swipeLeftMenu.addMenuItem(lb1Item);
                                swipeLeftMenu.addMenuItem(lb2Item);
                            } else {
                                swipeLeftMenu.addMenuItem(editItem);
                                swipeLeftMenu.addMenuItem(lockItem);
                                swipeLeftMenu.addMenuItem(deleteItem);
                                swipeLeftMenu.addMenuItem(lb1Item);
                                if (bean.getNumber() == 0) {
                                    swipeLeftMenu.addMenuItem(lb2Item);
                                }
                            }
                        } else if (data instanceof NoteDirSortBean.NoteDirSortChildChildBean) {
                            // Third-level rows get no add-subfolder item, so the tree cannot grow
                            // past three levels from here.
                            swipeLeftMenu.addMenuItem(editItem);
                            swipeLeftMenu.addMenuItem(lockItem);
                            swipeLeftMenu.addMenuItem(deleteItem);
                            swipeLeftMenu.addMenuItem(lb1Item);
                        }
                    } else {
                        // Type 2 rows get edit plus three text items: sort-icon toggle,
                        // multi-select, and hide-add-button. The click listener handles this
                        // layout for a childless top-level row at adapter position 0, where
                        // positions 1 to 3 call showOrHideDirSortIcon, startOrCloseDirMultiMode
                        // and showOrHideAddDirBtn.
                        SwipeMenuItem editItem = new SwipeMenuItem(getZzBaseAct().getApplicationContext())
                                .setBackground(new ColorDrawable(Color.rgb(0xF5, 0xB3, 0x41)))
                                .setWidth(dp60)
                                .setHeight(-1)
                                .setImage(R.drawable.ic_swipe_edit_white);
                        swipeLeftMenu.addMenuItem(editItem);
                        SwipeMenuItem lockItem = new SwipeMenuItem(getZzBaseAct().getApplicationContext())
                                .setBackground(new ColorDrawable(Color.rgb(0x33, 0xA5, 0xF6)))
                                .setTextTypeface(MyApplication.getFont())
                                .setWidth(dp60)
                                .setHeight(-1)
                                .setTextColor(Color.WHITE)
                                .setTextSize(fontSize)
                                .setText(R.string.dir_sort_icon);
                        swipeLeftMenu.addMenuItem(lockItem);
                        SwipeMenuItem deleteItem = new SwipeMenuItem(getZzBaseAct().getApplicationContext())
                                .setBackground(new ColorDrawable(Color.rgb(0x85, 0xA1, 0x88)))
                                .setTextTypeface(MyApplication.getFont())
                                .setWidth(dp60)
                                .setHeight(-1)
                                .setTextColor(Color.WHITE)
                                .setTextSize(fontSize)
                                .setText(R.string.multi_select);
                        swipeLeftMenu.addMenuItem(deleteItem);
                        SwipeMenuItem lb4Item = new SwipeMenuItem(getZzBaseAct().getApplicationContext())
                                .setBackground(new ColorDrawable(Color.rgb(0xF8, 0xB3, 0x7F)))
                                .setTextTypeface(MyApplication.getFont())
                                .setWidth(dp60)
                                .setHeight(-1)
                                .setTextColor(Color.WHITE)
                                .setTextSize(fontSize)
                                .setText(getString(R.string.hide_add_dir_button));
                        swipeLeftMenu.addMenuItem(lb4Item);
                    }
                }
            }
        };

        // 设置菜单创建器。
        rvNoteDir.setSwipeMenuCreator(swipeMenuCreator);

        rvNoteDir.setOnItemMenuClickListener(new OnItemMenuClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, int adapterPosition) {
                // The menu is closed first, so it is not left open behind a dialog or over a
                // rebuilt list. Only direction 1 is handled, and every menu above is built on
                // swipeLeftMenu.
                menuBridge.closeMenu(); // 关闭菜单
                int menuPosition = menuBridge.getPosition();
                int direction = menuBridge.getDirection(); // 根据这个 direction 参数可以判断菜单方向。
                final List<BaseNode> dataList = noteDirRvAdapter.getData();

                // Positions outside the current list are ignored, for example when the list was
                // rebuilt while the menu was open.
                if (adapterPosition >= 0 && adapterPosition < dataList.size()) {
                    BaseNode data = dataList.get(adapterPosition);
                    if (data instanceof NoteDirSortBean) {
                        final NoteDirSortBean bean = (NoteDirSortBean) data;
                        if (direction == 1) {
                            if (bean.hasSubItem()) {
                                if (bean.hasSubSubItem()) {
                                    // Position 0 renames: the colour dialog opens with the current
                                    // name and colour filled in, and doRename stores both values.
                                    if (menuPosition == 0) {
                                        DialogUtils.dismissEditDialog();
                                        DialogUtils.showColorPickDialog(getContext(), isNightMode(), bean.getName(), bean.getBgColor(), false, new DialogUtils.ColorPickListener() {
                                            @Override
                                            public void onConfirm(String dir, int colorId) {
                                                doRename(bean, null, dir, colorId);
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    } else if (menuPosition == 1) {
                                        // The lock item toggles. A folder without a password gets
                                        // one; a folder with one goes through verification before
                                        // it is removed.
                                        lockOrUnlockDir(bean, null);
                                    } else if (menuPosition == 2) {
                                        // Empty folders (getNumber() is 0) are deleted at once;
                                        // others need confirmation first.
                                        if (bean.getNumber() == 0) {
                                            deleteDir(bean, null);
                                        } else {
                                            DialogUtils.dismissMessageDialog();
                                            DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), getString(R.string.delete_dir_title), getString(R.string.delete_dir_msg), true, new DialogUtils.TextInputListener() {
                                                @Override
                                                public void onConfirm(String text) {
                                                    deleteDir(bean, null);
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            });
                                        }

                                    } else if (menuPosition == 3) {
                                        // Add subfolder. The new record gets a nanoTime id, this
                                        // row as parent and zero counts. The parent's dirCount
                                        // rises by one in the same transaction, so both change
                                        // together, and on success the list is rebuilt.
                                        DialogUtils.dismissEditDialog();
                                        DialogUtils.showColorPickDialog(getContext(), isNightMode(), null, 0, false, new DialogUtils.ColorPickListener() {
                                            @Override
                                            public void onConfirm(String dir, int colorId) {
                                                getRealm().executeTransactionAsync(new Realm.Transaction() {
                                                    @Override
                                                    public void execute(@NonNull Realm realm) {
                                                        NoteDir dirEntity = new NoteDir();
                                                        dirEntity.setId(System.nanoTime());
                                                        dirEntity.setName(dir);
                                                        dirEntity.setBgColor(colorId);
                                                        dirEntity.setNumber(0);
                                                        dirEntity.setSelected(false);
                                                        dirEntity.setPid(bean.getId());
                                                        dirEntity.setDirCount(0);
                                                        realm.insert(dirEntity);

                                                        NoteDir findDir = NoteRepository.findDirById(realm, bean.getId());
                                                        findDir.setDirCount(findDir.getDirCount() + 1);
                                                    }
                                                }, new Realm.Transaction.OnSuccess() {
                                                    @Override
                                                    public void onSuccess() {
                                                        VipSyncUtils.updateLastEditTime();
                                                        getNoteDirs();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    }
                                } else {
                                    if (menuPosition == 0) {
                                        DialogUtils.dismissEditDialog();
                                        DialogUtils.showColorPickDialog(getContext(), isNightMode(), bean.getName(), bean.getBgColor(), false, new DialogUtils.ColorPickListener() {
                                            @Override
                                            public void onConfirm(String dir, int colorId) {
                                                doRename(bean, null, dir, colorId);
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    } else if (menuPosition == 1) {
                                        lockOrUnlockDir(bean, null);
                                    } else if (menuPosition == 2) {
                                        if (bean.getNumber() == 0) {
                                            deleteDir(bean, null);
                                        } else {
                                            DialogUtils.dismissMessageDialog();
                                            DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), getString(R.string.delete_dir_title), getString(R.string.delete_dir_msg), true, new DialogUtils.TextInputListener() {
                                                @Override
                                                public void onConfirm(String text) {
                                                    deleteDir(bean, null);
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            });
                                        }
                                    } else if (menuPosition == 3) {
                                        // Move opens the folder chooser for this row's id with its
                                        // current parent. hasSameLevel is false here, where the
                                        // row has children; childless rows pass true.
                                        chooseTopLevelDir(false, bean.getPid(), false, bean.getId());
                                    } else if (menuPosition == 4) {
                                        DialogUtils.dismissEditDialog();
                                        DialogUtils.showColorPickDialog(getContext(), isNightMode(), null, 0, false, new DialogUtils.ColorPickListener() {
                                            @Override
                                            public void onConfirm(String dir, int colorId) {
                                                getRealm().executeTransactionAsync(new Realm.Transaction() {
                                                    @Override
                                                    public void execute(@NonNull Realm realm) {
                                                        NoteDir dirEntity = new NoteDir();
                                                        dirEntity.setId(System.nanoTime());
                                                        dirEntity.setName(dir);
                                                        dirEntity.setBgColor(colorId);
                                                        dirEntity.setNumber(0);
                                                        dirEntity.setSelected(false);
                                                        dirEntity.setPid(bean.getId());
                                                        dirEntity.setDirCount(0);
                                                        realm.insert(dirEntity);

                                                        NoteDir findDir = NoteRepository.findDirById(realm, bean.getId());
                                                        findDir.setDirCount(findDir.getDirCount() + 1);
                                                    }
                                                }, new Realm.Transaction.OnSuccess() {
                                                    @Override
                                                    public void onSuccess() {
                                                        VipSyncUtils.updateLastEditTime();
                                                        getNoteDirs();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    }
                                }
                            } else {
                                // A childless top-level row at adapter position 0 gets the
                                // settings actions instead of lock, delete and move.
                                if (adapterPosition == 0) {
                                    if (menuPosition == 0) {
                                        DialogUtils.dismissEditDialog();
                                        DialogUtils.showColorPickDialog(getContext(), isNightMode(), bean.getName(), bean.getBgColor(), false, new DialogUtils.ColorPickListener() {
                                            @Override
                                            public void onConfirm(String dir, int colorId) {
                                                doRename(bean, null, dir, colorId);
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    } else if (menuPosition == 1) {
                                        showOrHideDirSortIcon();
                                    } else if (menuPosition == 2) {
                                        startOrCloseDirMultiMode();
                                    } else if (menuPosition == 3) {
                                        showOrHideAddDirBtn();
                                    }
                                } else {
                                    if (menuPosition == 0) {
                                        DialogUtils.dismissEditDialog();
                                        DialogUtils.showColorPickDialog(getContext(), isNightMode(), bean.getName(), bean.getBgColor(), false, new DialogUtils.ColorPickListener() {
                                            @Override
                                            public void onConfirm(String dir, int colorId) {
                                                doRename(bean, null, dir, colorId);
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    } else if (menuPosition == 1) {
                                        lockOrUnlockDir(bean, null);
                                    } else if (menuPosition == 2) {
                                        if (bean.getNumber() == 0) {
                                            deleteDir(bean, null);
                                        } else {
                                            DialogUtils.dismissMessageDialog();
                                            DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), getString(R.string.delete_dir_title), getString(R.string.delete_dir_msg), true, new DialogUtils.TextInputListener() {
                                                @Override
                                                public void onConfirm(String text) {
                                                    deleteDir(bean, null);
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            });
                                        }
                                    } else if (menuPosition == 3) {
                                        chooseTopLevelDir(false, bean.getPid(), true, bean.getId());
                                    } else if (menuPosition == 4) {
                                        // Add-subfolder only works when getNumber() is 0, the same
                                        // rule that decided whether the item was added. The new
                                        // child also copies this folder's password.
                                        if (bean.getNumber() == 0) {
                                            DialogUtils.dismissEditDialog();
                                            DialogUtils.showColorPickDialog(getContext(), isNightMode(), null, 0, false, new DialogUtils.ColorPickListener() {
                                                @Override
                                                public void onConfirm(String dir, int colorId) {
                                                    getRealm().executeTransactionAsync(new Realm.Transaction() {
                                                        @Override
                                                        public void execute(@NonNull Realm realm) {
                                                            NoteDir dirEntity = new NoteDir();
                                                            dirEntity.setId(System.nanoTime());
                                                            dirEntity.setName(dir);
                                                            dirEntity.setBgColor(colorId);
                                                            dirEntity.setNumber(0);
                                                            dirEntity.setSelected(false);
                                                            dirEntity.setPassword(bean.getPassword());
                                                            dirEntity.setPid(bean.getId());
                                                            dirEntity.setDirCount(0);
                                                            realm.insert(dirEntity);

                                                            NoteDir findDir = NoteRepository.findDirById(realm, bean.getId());
                                                            findDir.setDirCount(findDir.getDirCount() + 1);
                                                        }
                                                    }, new Realm.Transaction.OnSuccess() {
                                                        @Override
                                                        public void onSuccess() {
                                                            VipSyncUtils.updateLastEditTime();
                                                            getNoteDirs();
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onCancel() {

                                                }
                                            });
                                        }
                                    }
                                }

                            }
                        }
                    } else if (data instanceof NoteDirSortBean.NoteDirSortChildBean) {
                        final NoteDirSortBean.NoteDirSortChildBean bean = (NoteDirSortBean.NoteDirSortChildBean) data;
                        if (direction == 1) {
                            // Second-level rows use the same positions as top-level rows with
                            // children: 0 rename, 1 lock, 2 delete, 3 move, 4 add subfolder.
                            if (bean.hasSubItem()) {
                                if (menuPosition == 0) {
                                    DialogUtils.dismissEditDialog();
                                    DialogUtils.showColorPickDialog(getContext(), isNightMode(), bean.getName(), bean.getBgColor(), false, new DialogUtils.ColorPickListener() {
                                        @Override
                                        public void onConfirm(String dir, int colorId) {
                                            doRename(bean, null, dir, colorId);
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                } else if (menuPosition == 1) {
                                    lockOrUnlockDir(bean, null);
                                } else if (menuPosition == 2) {
                                    if (bean.getNumber() == 0) {
                                        deleteDir(bean, null);
                                    } else {
                                        DialogUtils.dismissMessageDialog();
                                        DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), getString(R.string.delete_dir_title), getString(R.string.delete_dir_msg), true, new DialogUtils.TextInputListener() {
                                            @Override
                                            public void onConfirm(String text) {
                                                deleteDir(bean, null);
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    }
                                } else if (menuPosition == 3) {
                                    chooseTopLevelDir(false, bean.getPid(), false, bean.getId());
                                } else if (menuPosition == 4) {
                                    DialogUtils.dismissEditDialog();
                                    DialogUtils.showColorPickDialog(getContext(), isNightMode(), null, 0, false, new DialogUtils.ColorPickListener() {
                                        @Override
                                        public void onConfirm(String dir, int colorId) {
                                            getRealm().executeTransactionAsync(new Realm.Transaction() {
                                                @Override
                                                public void execute(@NonNull Realm realm) {
                                                    NoteDir dirEntity = new NoteDir();
                                                    dirEntity.setId(System.nanoTime());
                                                    dirEntity.setName(dir);
                                                    dirEntity.setBgColor(colorId);
                                                    dirEntity.setNumber(0);
                                                    dirEntity.setSelected(false);
                                                    dirEntity.setPid(bean.getId());
                                                    dirEntity.setDirCount(0);
                                                    realm.insert(dirEntity);

                                                    NoteDir findDir = NoteRepository.findDirById(realm, bean.getId());
                                                    findDir.setDirCount(findDir.getDirCount() + 1);
                                                }
                                            }, new Realm.Transaction.OnSuccess() {
                                                @Override
                                                public void onSuccess() {
                                                    VipSyncUtils.updateLastEditTime();
                                                    getNoteDirs();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                }
                            } else {
                                if (menuPosition == 0) {
                                    DialogUtils.dismissEditDialog();
                                    DialogUtils.showColorPickDialog(getContext(), isNightMode(), bean.getName(), bean.getBgColor(), false, new DialogUtils.ColorPickListener() {
                                        @Override
                                        public void onConfirm(String dir, int colorId) {
                                            doRename(bean, null, dir, colorId);
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                } else if (menuPosition == 1) {
                                    lockOrUnlockDir(bean, null);
                                } else if (menuPosition == 2) {
                                    if (bean.getNumber() == 0) {
                                        deleteDir(bean, null);
                                    } else {
                                        DialogUtils.dismissMessageDialog();
                                        DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), getString(R.string.delete_dir_title), getString(R.string.delete_dir_msg), true, new DialogUtils.TextInputListener() {
                                            @Override
                                            public void onConfirm(String text) {
                                                deleteDir(bean, null);
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    }

                                } else if (menuPosition == 3) {
                                    chooseTopLevelDir(false, bean.getPid(), true, bean.getId());
                                } else if (menuPosition == 4) {
                                    // Same getNumber() rule as in the menu; the new third-level
                                    // folder copies this folder's password.
                                    if (bean.getNumber() == 0) {
                                        DialogUtils.dismissEditDialog();
                                        DialogUtils.showColorPickDialog(getContext(), isNightMode(), null, 0, false, new DialogUtils.ColorPickListener() {
                                            @Override
                                            public void onConfirm(String dir, int colorId) {
                                                getRealm().executeTransactionAsync(new Realm.Transaction() {
                                                    @Override
                                                    public void execute(@NonNull Realm realm) {
                                                        NoteDir dirEntity = new NoteDir();
                                                        dirEntity.setId(System.nanoTime());
                                                        dirEntity.setName(dir);
                                                        dirEntity.setBgColor(colorId);
                                                        dirEntity.setNumber(0);
                                                        dirEntity.setSelected(false);
                                                        dirEntity.setPassword(bean.getPassword());
                                                        dirEntity.setPid(bean.getId());
                                                        dirEntity.setDirCount(0);
                                                        realm.insert(dirEntity);

                                                        NoteDir findDir = NoteRepository.findDirById(realm, bean.getId());
                                                        findDir.setDirCount(findDir.getDirCount() + 1);
                                                    }
                                                }, new Realm.Transaction.OnSuccess() {
                                                    @Override
                                                    public void onSuccess() {
                                                        VipSyncUtils.updateLastEditTime();
                                                        getNoteDirs();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } else {
                        // Any row that is neither top-level nor second-level is cast to a
                        // third-level row.
                        final NoteDirSortBean.NoteDirSortChildChildBean bean = (NoteDirSortBean.NoteDirSortChildChildBean) data;
                        if (direction == 1) {
                            if (menuPosition == 0) {
                                DialogUtils.dismissEditDialog();
                                DialogUtils.showColorPickDialog(getContext(), isNightMode(), bean.getName(), bean.getBgColor(), false, new DialogUtils.ColorPickListener() {
                                    @Override
                                    public void onConfirm(String dir, int colorId) {
                                        doRename(null, bean, dir, colorId);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                            } else if (menuPosition == 1) {
                                lockOrUnlockDir(null, bean);
                            } else if (menuPosition == 2) {
                                // Third-level folders always ask before deleting, whatever their
                                // count.
                                DialogUtils.dismissMessageDialog();
                                DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), getString(R.string.delete_dir_title), getString(R.string.delete_dir_msg), true, new DialogUtils.TextInputListener() {
                                    @Override
                                    public void onConfirm(String text) {
                                        deleteDir(null, bean);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });

                            } else if (menuPosition == 3) {
                                // Moving a third-level row passes isNote true and hasSameLevel
                                // true; chooseTopLevelDir hands !isNote on to the chooser builder.
                                chooseTopLevelDir(true, bean.getPid(), true, bean.getId());
                            }
                        }
                    }
                }

            }
        });

        noteDirRvAdapter = new SortNoteDirTreeRvAdapter();

        // Drags start here instead of from a long press. startDrag is posted, so it runs after the
        // current click has been handled.
        noteDirRvAdapter.setItemClickListener(new SortNoteDirTreeRvAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseViewHolder baseViewHolder, int position) {
                rvNoteDir.post(new Runnable() {
                    @Override
                    public void run() {
                        rvNoteDir.startDrag(baseViewHolder);
                    }
                });
            }
        });

        // Inflated with the list as parent but not attached, so the footer gets list-type layout
        // parameters; addFooterView attaches it below.
        footViewDir = LayoutInflater.from(getContext()).inflate(R.layout.layout_add_dir_footer, rvNoteDir, false);
        ResourceUtils.scaleView(footViewDir);

        // Footer visibility follows the hide-add-button preference that showOrHideAddDirBtn
        // toggles. A view inside the footer gets the minimum line height, default 55dp.
        footViewDir.setVisibility(PreferenceUtils.getBoolean2("sp_key_of_disable_add_dir", false) ? View.GONE : View.VISIBLE);
        FontThemeUtils.setViewHeightDp(footViewDir.findViewById(2131297554), PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_min_line_height", 55));

        //noinspection ResultOfMethodCallIgnored
        ViewClicks.clicks(footViewDir)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(o -> {
                    // The footer creates a top-level folder (pid 0) whose sortNum is the adapter
                    // item count at that moment. Example: with 7 rows it gets sortNum 7, which
                    // sorts after the indexes 0 to 6 that saveSortedNotesDir writes.
                    DialogUtils.showColorPickDialog(getContext(), isNightMode(), null, 0, false, new DialogUtils.ColorPickListener() {
                        @Override
                        public void onConfirm(String dir, int colorId) {
                            getRealm().executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(@NonNull Realm realm) {
                                    NoteDir dirEntity = new NoteDir();
                                    dirEntity.setId(System.nanoTime());
                                    dirEntity.setName(dir);
                                    dirEntity.setBgColor(colorId);
                                    dirEntity.setNumber(0);
                                    dirEntity.setSelected(false);
                                    dirEntity.setPid(0);
                                    dirEntity.setSortNum(noteDirRvAdapter != null ? noteDirRvAdapter.getItemCount() : 0);
                                    dirEntity.setDirCount(0);
                                    realm.insert(dirEntity);
                                }
                            }, new Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {
                                    VipSyncUtils.updateLastEditTime();
                                    getNoteDirs();
                                }
                            });
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                });

        rvNoteDir.addFooterView(footViewDir);
        rvNoteDir.setAdapter(noteDirRvAdapter);

        // Container used to post the guide after each load and to carry the folder background in
        // onUpdateDirBg.
        rlDir = findViewById(R.id.rl_dir);
        noteDirRvAdapter.setOnItemLongClickListener(new DirLongClickListener(this));

        noteDirRvAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Row taps. Rows with children only expand or collapse. Childless rows toggle
                // their chosen mark in sort mode, never at position 0 and never when their
                // checkbox is hidden. Outside sort mode they open the folder, with a password
                // check first when the folder has a password and the feature is on.
                List<BaseNode> dataList = noteDirRvAdapter.getData();
                if (position >= 0 && position < dataList.size()) {
                    BaseNode data = dataList.get(position);
                    if (data instanceof NoteDirSortBean) {
                        final NoteDirSortBean bean = (NoteDirSortBean) data;
                        if (bean.hasSubItem()) {
                            try {
                                jumpToDir(position);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (noteDirRvAdapter.isSortMode()) {
                                if(position != 0){
                                    bean.setChoose(!bean.isChoose());
                                    noteDirRvAdapter.notifyItemChanged(position);
                                }
                            } else {
                                if (bean.getPassword() != null && PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                                    // The row index is kept for onActivityResult, which calls
                                    // jumpToDir with it after a successful check; the stored index
                                    // is used as it is then.
                                    tempDirPos = position;
                                    Intent intent = new Intent(getContext(), PwdVerifyActivity.class);
                                    startActivityForResult(intent, REQ_CODE_ENABLE_PWD_2);
                                } else {
                                    try {
                                        jumpToDir(position);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    } else if (data instanceof NoteDirSortBean.NoteDirSortChildBean) {
                        final NoteDirSortBean.NoteDirSortChildBean bean = (NoteDirSortBean.NoteDirSortChildBean) data;
                        if (bean.hasSubItem()) {
                            try {
                                jumpToDir(position);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (noteDirRvAdapter.isSortMode()) {
                                if(position != 0 && !bean.isHideCheckBox()){
                                    bean.setChoose(!bean.isChoose());
                                    noteDirRvAdapter.notifyItemChanged(position);
                                }
                            } else {
                                if (bean.getPassword() != null && PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                                    tempDirPos = position;
                                    Intent intent = new Intent(getContext(), PwdVerifyActivity.class);
                                    startActivityForResult(intent, REQ_CODE_ENABLE_PWD_2);
                                } else {
                                    try {
                                        jumpToDir(position);
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    } else {
                        final NoteDirSortBean.NoteDirSortChildChildBean bean = (NoteDirSortBean.NoteDirSortChildChildBean) data;
                        if (noteDirRvAdapter.isSortMode()) {

                            if(position != 0 && !bean.isHideCheckBox()){
                                bean.setChoose(!bean.isChoose());
                                noteDirRvAdapter.notifyItemChanged(position);
                            }

                        } else {
                            if (bean.getPassword() != null && PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                                tempDirPos = position;
                                Intent intent = new Intent(getContext(), PwdVerifyActivity.class);
                                startActivityForResult(intent, REQ_CODE_ENABLE_PWD_2);
                            } else {
                                try {
                                    jumpToDir(position);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        });

        noteDirRvAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only taps on the child view with this numeric id are handled. Choosing a parent
                // clears its direct children's choice and hides their checkboxes; unchoosing it
                // shows them again. Example: choosing top-level A with children A1 and A2 leaves
                // A1 and A2 unchosen and without checkboxes, so a parent and its direct child
                // cannot both be chosen.
                if(view.getId() == 2131297861){
                    BaseNode data = (BaseNode) noteDirRvAdapter.getItem(position);
                    if (data instanceof NoteDirSortBean) {
                        final NoteDirSortBean bean = (NoteDirSortBean) data;
                        bean.setChoose(!bean.isChoose());
                        if (bean.hasSubItem()) {
                            List<BaseNode> children = bean.getChildNode();
                            for (BaseNode node : children) {
                                if (node instanceof NoteDirSortBean.NoteDirSortChildBean) {
                                    final NoteDirSortBean.NoteDirSortChildBean bean2 = (NoteDirSortBean.NoteDirSortChildBean) node;
                                    bean2.setChoose(false);
                                    bean2.setHideCheckBox(bean.isChoose());
                                }

                            }
                        }
                        // A full refresh is used because the parent and several child rows may
                        // have changed.
                        noteDirRvAdapter.notifyDataSetChanged();
                    } else if (data instanceof NoteDirSortBean.NoteDirSortChildBean) {
                        final NoteDirSortBean.NoteDirSortChildBean bean = (NoteDirSortBean.NoteDirSortChildBean) data;
                        bean.setChoose(!bean.isChoose());
                        if (bean.hasSubItem()) {
                            List<BaseNode> children = bean.getChildNode();
                            for (BaseNode node : children) {
                                if (node instanceof NoteDirSortBean.NoteDirSortChildChildBean) {
                                    final NoteDirSortBean.NoteDirSortChildChildBean bean2 = (NoteDirSortBean.NoteDirSortChildChildBean) node;
                                    bean2.setChoose(false);
                                    bean2.setHideCheckBox(bean.isChoose());
                                }

                            }
                        }
                        noteDirRvAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // First load only when folders are not opened by default; in the other case onVisible does
        // the loading.
        if (!PreferenceUtils.getBoolean2("SP_KEY_OF_IS_ENABLE_DIR_DEF_OPEN", false)) {
            getNoteDirs();
        }

        try {
            // The theme pass runs last, because it touches the adapter, the footer and
            // tvRecycleQty, which all exist only by now.
            switchDayNightMode();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Expands or collapses every top-level row in one step, flips isExpand, swaps the arrow icon,
     * and saves each parent row's expanded state to Realm. isExpand starts false, so the first
     * call expands everything.
     */
    private void collapseOrExpandDir() {
        if(isExpand){
            List<BaseNode> dataList = noteDirRvAdapter.getData();
            // Only type 0 rows are handled. The loop reads the list size on every pass, because
            // collapsing or expanding changes how many rows the list holds.
            for (int i = 0; i < dataList.size(); i++) {
                int itemViewType = noteDirRvAdapter.getItemViewType(i);
                if (itemViewType == 0) {
                    // Both collapseAndChild and expand are called with false, which is the same flag jumpToDir
                    // passes; notifyDataSetChanged below refreshes the list once.
                    noteDirRvAdapter.collapseAndChild(i, false);
                }
            }
        }else{
            List<BaseNode> dataList = noteDirRvAdapter.getData();
            for (int i = 0; i < dataList.size(); i++) {
                int itemViewType = noteDirRvAdapter.getItemViewType(i);
                if (itemViewType == 0) {
                    noteDirRvAdapter.expand(i, false);
                }
            }
        }
        noteDirRvAdapter.notifyDataSetChanged();
        isExpand = !isExpand;
        ImageView ivExpand = findViewById(R.id.iv_down);
        ivExpand.setImageResource(isExpand ? R.drawable.ic_dir_expanded : R.drawable.ic_dir_collapsed);

        // Saving runs after the toggle, so isExpanded already reflects the new state. Only rows
        // with children are stored, one synchronous write each on this fragment's Realm.
        final List<BaseNode> dataList = noteDirRvAdapter.getData();
        for (BaseNode data : dataList) {
            if (data instanceof NoteDirSortBean) {
                NoteDirSortBean bean = (NoteDirSortBean) data;
                if (bean.hasSubItem()) {
                    NoteRepository.setDirExpanded(getRealm(),bean.getId(), bean.isExpanded());
                }
            } else if (data instanceof NoteDirSortBean.NoteDirSortChildBean) {
                NoteDirSortBean.NoteDirSortChildBean bean = (NoteDirSortBean.NoteDirSortChildBean) data;
                if (bean.hasSubItem()) {
                    NoteRepository.setDirExpanded(getRealm(),bean.getId(), bean.isExpanded());
                }
            }
        }
    }
    /**
     * Whether the last collapseOrExpandDir expanded all rows. Single-row toggles in jumpToDir do
     * not change it.
     */
    private boolean isExpand;

    @Override
    public void initEvent() {

        // The view with this numeric id toggles all rows, as a long press on rl_bottom does. The
        // next view leaves sort mode only while it is active, and the one after moves the chosen
        // folders.
        findViewById(2131297561).setOnClickListener(v -> collapseOrExpandDir());

        findViewById(2131298169).setOnClickListener(v -> {
            if (noteDirRvAdapter.isSortMode()) {
                startOrCloseDirMultiMode();
            }
        });
        findViewById(2131298163).setOnClickListener(v -> startMultiDirTop());

        EventBus.getDefault().post(new NightModeChangeEvent());
    }

    /**
     * Fetches the dictionary entries for the notebook key on a background scheduler, disposed with
     * the lifecycle. With code 1 and one entry, it opens that entry's dicNote in
     * OriginalWebActivity, or a fixed page when dicNote is empty. Several entries show a list
     * dialog of their names. Any other code, an empty list or a null response does nothing.
     */
    private void getLessonUrl() {
        AliyunCloudApi.getApi().getDicList("noteBook", isNightMode())
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(dictionaryBeanEntity -> {
                    if (dictionaryBeanEntity != null) {
                        if (dictionaryBeanEntity.getCode() == 1) {
                            List<DicListEntity.DataEntity> data = dictionaryBeanEntity.getData();
                            if (!CollectionUtils.isEmpty(data)) {
                                if (data.size() == 1) {
                                    String dicNote = data.get(0).getDicNote();
                                    if(TextUtils.isEmpty(dicNote)){
                                        startActivity(new Intent(getContext(), OriginalWebActivity.class).putExtra("url", "https://app.example/AndCode/book/zznote/android/index.html"));
                                    }else{
                                        startActivity(new Intent(getContext(), OriginalWebActivity.class).putExtra("url", dicNote));
                                    }
                                } else {
                                    String[] items = getItemsFromDic(data);
                                    showListDialog(getString(R.string.choose_operation), items, new DicNoteOpenListener(this, data));
                                }
                            }
                        }
                    }
                }, Throwable::printStackTrace);
    }

    /**
     * Returns the entries' names in list order, so dialog index i refers to dictionaryList.get(i).
     * An empty list gives an empty array.
     */
    private String[] getItemsFromDic(List<DicListEntity.DataEntity> dictionaryList) {
        String[] result = new String[dictionaryList.size()];
        for (int i = 0; i < dictionaryList.size(); i++) {
            DicListEntity.DataEntity dataEntity = dictionaryList.get(i);
            result[i] = dataEntity.getDicName();

        }
        return result;
    }

    /**
     * Confirming copies a fixed download link to the clipboard and shows a toast; cancelling does
     * nothing.
     */
    private void downloadPcVersion() {
        DialogUtils.showMessageDialog(getContext(),
                isNightMode(),
                getString(R.string.download_pc_version),
                getString(R.string.pc_version_msg),
                null,
                getString(R.string.copy_link), true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String path) {
                        ClipboardUtils.copyToClipboard(getString(R.string.pc_download_link), "https://app.example/AndCode/");
                        ToastHelper.showShortToast(getString(R.string.link_copied));
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }


    /**
     * Flips the sort-icon preference, which defaults to true, so the first call stores false; the
     * list is then rebuilt.
     */
    final void showOrHideDirSortIcon() {
        PreferenceUtils.putBoolean2("sp_key_of_is_enable_dir_sort", !PreferenceUtils.getBoolean2("sp_key_of_is_enable_dir_sort", true));
        getNoteDirs();
    }

    /**
     * Visibility uses the value read before the flip: if hiding was on, the footer becomes
     * visible, and otherwise it is hidden. The preference is saved even while the footer is null.
     */
    final void showOrHideAddDirBtn() {
        boolean disable = PreferenceUtils.getBoolean2("sp_key_of_disable_add_dir", false);
        PreferenceUtils.putBoolean2("sp_key_of_disable_add_dir",!disable);
        if(footViewDir != null){
            footViewDir.setVisibility(disable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both pending Realm tasks are cancelled, so a rebuild or chooser build started earlier
        // does not deliver into the list or open a dialog after the fragment stops.
        cancelRealmAsyncTask(mRealmAsyncTask);
        cancelRealmAsyncTask(mRealmAsyncTask2);
    }

    /**
     * Rebuilds the folder tree in an async Realm transaction. buildSortNoteDirs receives this
     * fragment, and sortNoteDirs is read after the transaction succeeds or fails and passed
     * through copyListOrEmpty into setNewInstance. Success also schedules the first-run guide and
     * clears the no-space flag.
     */
    final void getNoteDirs() {
        cancelRealmAsyncTask(mRealmAsyncTask);
        mRealmAsyncTask = getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                NoteDirUtils.buildSortNoteDirs(NoteDirFragment.this, realm);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if (noteDirRvAdapter != null) {
                    noteDirRvAdapter.setNewInstance(NoteRepository.copyListOrEmpty(sortNoteDirs));
                }

                // Posted, so the guide measures the list after the new rows are laid out. If
                // building the guide throws, the first-run flag is cleared so the guide is not
                // tried again.
                rlDir.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            hintFirstOpenDirPage();
                        } catch (Throwable t) {
                            t.printStackTrace();
                            PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_dir_page", false);
                        }
                    }
                });

                PreferenceUtils.putBoolean2("sp_key_of_has_no_space_left", false);

            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
                // On failure the adapter still gets copyListOrEmpty(sortNoteDirs), so the list is
                // not left on stale rows from an older build.
                if (noteDirRvAdapter != null) {
                    noteDirRvAdapter.setNewInstance(NoteRepository.copyListOrEmpty(sortNoteDirs));
                }
            }
        });

        // The deleted-note count is read synchronously and shown at once, without waiting for the
        // rebuild above.
        updateRecyclerBg(NoteRepository.countDeletedNotes(getRealm()));
    }

    /**
     * Shows the deleted-note count as "(n)" at 14dp, visible only when n is above zero: 3 shows
     * "(3)", 0 hides the view. The text takes the folder text colour, and a gradient background is
     * tinted with the theme colour at alpha 50.
     */
    private void updateRecyclerBg(long count) {
        if (tvRecycleQty != null) {
            tvRecycleQty.setBackgroundResource(R.color.tips_bg_normal);
            UiUtils.setTextSizeDp(14, tvRecycleQty);
            tvRecycleQty.setText("(" + count + ")");
            if (count > 0) {
                tvRecycleQty.setVisibility(View.VISIBLE);
            } else {
                tvRecycleQty.setVisibility(View.GONE);
            }

            int textColor;
            if (isNightMode()) {
                textColor = PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color_night", ResourceUtils.getColor(R.color.text_main_night));
            } else {
                textColor = PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color", ResourceUtils.getColor(R.color.text_main_day));
            }
            tvRecycleQty.setTextColor(textColor);

            int color = DrawableUtils.getThemeColor();
            Drawable drawable = tvRecycleQty.getBackground();
            if (drawable instanceof GradientDrawable) {
                // mutate gives this view its own drawable state, so the tint does not change other
                // views that use the same background resource.
                GradientDrawable gradientDrawable = (GradientDrawable) drawable.mutate();
                gradientDrawable.setColor(alpha50(color));
            }

        }
    }

    /**
     * Keeps the RGB channels and sets alpha to 50 of 255, about 20% opacity; for example, opaque
     * 0xFF3366CC becomes 0x323366CC.
     */
    protected int alpha50(int color) {
        return Color.argb(50, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Keeps the RGB channels and sets alpha to 150 of 255, about 59% opacity; for example,
     * 0xFF3366CC becomes 0x963366CC.
     */
    protected int alpha90(int color) {
        return Color.argb(150, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * True only when the password feature is on and the selected folder (dirId) exists with a
     * non-null password.
     */
    private boolean isPwdDir() {
        if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
            NoteDir findDir = NoteRepository.findDirById(getRealm(), dirId);
            if (findDir != null && findDir.getPassword() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes each row's index in the flattened list as its sortNum, one synchronous transaction
     * per row, then rebuilds. Indexes count across levels: rows A, A1, B get 0, 1, 2, so the order
     * within each level matches the screen. Rows whose record is missing are skipped.
     */
    private void saveSortedNotesDir() {
        List<BaseNode> dataList = noteDirRvAdapter.getData();
        for (int i = 0; i < dataList.size(); i++) {
            BaseNode data = dataList.get(i);
            if (data instanceof NoteDirSortBean) {
                long id = ((NoteDirSortBean) data).getId();
                // 默认目录不参与排序
                if (id != 123L) {
                    NoteDir findDir = NoteRepository.findDirById(getRealm(), id);
                    if (findDir != null) {
                        try {
                            Realm realm = getRealm();
                            // Realm throws if a transaction is begun while one is already open on
                            // this thread, so an open one is cancelled first, which drops its
                            // uncommitted changes. The same pattern appears in every synchronous
                            // write below.
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            realm.beginTransaction();
                            findDir.setSortNum(i);
                            realm.commitTransaction();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (data instanceof NoteDirSortBean.NoteDirSortChildBean) {
                // Child rows have no default-folder check; only top-level rows skip id 123.
                long id = ((NoteDirSortBean.NoteDirSortChildBean) data).getId();
                NoteDir findDir = NoteRepository.findDirById(getRealm(), id);
                if (findDir != null) {
                    try {
                        Realm realm = getRealm();
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        realm.beginTransaction();
                        findDir.setSortNum(i);
                        realm.commitTransaction();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            } else if (data instanceof NoteDirSortBean.NoteDirSortChildChildBean) {
                long id = ((NoteDirSortBean.NoteDirSortChildChildBean) data).getId();
                NoteDir findDir = NoteRepository.findDirById(getRealm(), id);
                if (findDir != null) {
                    try {
                        Realm realm = getRealm();
                        if (realm.isInTransaction()) {
                            realm.cancelTransaction();
                        }
                        realm.beginTransaction();
                        findDir.setSortNum(i);
                        realm.commitTransaction();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        getNoteDirs();
    }

    /**
     * For a row with children, toggles its expansion, saves the state and returns. For a leaf,
     * makes it the selected folder through onDirChanged, then marks only that folder as selected
     * across all records in an async transaction; on success the list is rebuilt and the note tab
     * is selected. get(position) throws for an index outside the list, which is why callers catch
     * Throwable.
     */
    private void jumpToDir(int position) throws Throwable {
        List<BaseNode> dataList = noteDirRvAdapter.getData();
        BaseNode data = dataList.get(position);
        if (data instanceof NoteDirSortBean) {
            NoteDirSortBean bean = (NoteDirSortBean) data;
            if (bean.hasSubItem()) {
                if (bean.isExpanded()) {
                    bean.setExpand(false);
                    noteDirRvAdapter.collapse(position,false);
                } else {
                    bean.setExpand(true);
                    noteDirRvAdapter.expand(position,false);
                }
                NoteRepository.setDirExpanded(getRealm(),bean.getId(),bean.isExpand());
                return;
            } else {
                onDirChanged(bean.getId(), bean.getLayoutMode(), bean.getName(), bean.getPassword());
            }
        } else if (data instanceof NoteDirSortBean.NoteDirSortChildBean) {
            NoteDirSortBean.NoteDirSortChildBean bean = (NoteDirSortBean.NoteDirSortChildBean) data;
            if (bean.hasSubItem()) {
                if (bean.isExpanded()) {
                    bean.setExpand(false);
                    noteDirRvAdapter.collapse(position,false);
                } else {
                    bean.setExpand(true);
                    noteDirRvAdapter.expand(position,false);
                }
                NoteRepository.setDirExpanded(getRealm(),bean.getId(),bean.isExpand());
                return;

            } else {
                onDirChanged(bean.getId(), bean.getLayoutMode(), bean.getName(), bean.getPassword());
            }
        } else if (data instanceof NoteDirSortBean.NoteDirSortChildChildBean) {
            NoteDirSortBean.NoteDirSortChildChildBean bean = (NoteDirSortBean.NoteDirSortChildChildBean) data;
            onDirChanged(bean.getId(), bean.getLayoutMode(), bean.getName(), bean.getPassword());
        }

        // The transaction reads the dirId field that onDirChanged has just set. With folders 123,
        // 7 and 9 and dirId 7, only 7 ends up selected.
        getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                RealmResults<NoteDir> dirs = realm.where(NoteDir.class)
                        .sort("sortNum", Sort.ASCENDING)
                        .findAll();

                if (dirs != null) {
                    for (int i = 0; i < dirs.size(); i++) {
                        NoteDir item = dirs.get(i);
                        if (item != null) {
                            item.setSelected(item.getId() == dirId);
                        }
                    }
                }

            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // The list is rebuilt first, then the pager switches to the note tab; the cast
                // requires MainViewPagerActivity as the host.
                getNoteDirs();
                ((MainViewPagerActivity) getZzBaseAct()).selectNoteTab(false);
            }
        });

    }

    /**
     * Flips the number-hiding flag for the first non-null argument, using the stored record as the
     * source: a stored false sets the row to true and saves true. The row repaints before the
     * write, then the list is rebuilt. Nothing happens when the record is not found.
     */
    final void hideOrShowDirNumber(NoteDirSortBean bean, NoteDirSortBean.NoteDirSortChildBean bean2) throws Throwable {
        if (bean != null) {
            NoteDir findDir = NoteRepository.findDirById(getRealm(), bean.getId());
            if (findDir != null) {
                bean.setHideNumber(!findDir.isHideNumber());
                noteDirRvAdapter.notifyDataSetChanged();

                try {
                    Realm realm = getRealm();
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.beginTransaction();
                    findDir.setHideNumber(bean.isHideNumber());
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getNoteDirs();

            }
        } else if (bean2 != null) {
            NoteDir findDir = NoteRepository.findDirById(getRealm(), bean2.getId());
            if (findDir != null) {
                bean2.setHideNumber(!findDir.isHideNumber());
                noteDirRvAdapter.notifyDataSetChanged();

                try {
                    Realm realm = getRealm();
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.beginTransaction();
                    findDir.setHideNumber(bean2.isHideNumber());
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getNoteDirs();
            }
        }
    }

    /**
     * Same behaviour as hideOrShowDirNumber, for second- and third-level rows.
     */
    final void hideOrShowDirNumber2(NoteDirSortBean.NoteDirSortChildBean bean, NoteDirSortBean.NoteDirSortChildChildBean chidlChild) throws Throwable {
        if (bean != null) {
            NoteDir findDir = NoteRepository.findDirById(getRealm(), bean.getId());
            if (findDir != null) {
                bean.setHideNumber(!findDir.isHideNumber());
                noteDirRvAdapter.notifyDataSetChanged();

                try {
                    Realm realm = getRealm();
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.beginTransaction();
                    findDir.setHideNumber(bean.isHideNumber());
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getNoteDirs();
            }
        } else if (chidlChild != null) {
            NoteDir findDir = NoteRepository.findDirById(getRealm(), chidlChild.getId());
            if (findDir != null) {
                chidlChild.setHideNumber(!findDir.isHideNumber());
                noteDirRvAdapter.notifyDataSetChanged();

                try {
                    Realm realm = getRealm();
                    if (realm.isInTransaction()) {
                        realm.cancelTransaction();
                    }
                    realm.beginTransaction();
                    findDir.setHideNumber(chidlChild.isHideNumber());
                    realm.commitTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getNoteDirs();

            }
        }
    }

    /**
     * Records the selected folder in the field and in preferences (layout mode, password, name,
     * id). DefDirEvent is posted only after every preference is written, so a handler reading them
     * sees the new folder.
     */
    private void onDirChanged(long dirId, int layoutMode, String name, String password) {
        this.dirId = dirId;
        PreferenceUtils.putInt2("sp_key_of_selected_layout_mode", layoutMode);
        PreferenceUtils.putString2("sp_key_of_selected_dir_pwd", password);
        PreferenceUtils.putString2("sp_key_of_selected_dir_name", name);
        PreferenceUtils.putLong2("sp_key_of_selected_dir_id_new", this.dirId);
        EventUtils.post(new DefDirEvent());
    }

    /**
     * Moves the folders chosen in sort mode. A null id array shows a hint. Otherwise the chooser
     * gets parent -1, and hasSameLevel is true only when no chosen row is a sub-item.
     */
    private void startMultiDirTop() {
        long[] chosenIds = noteDirRvAdapter.getChosenIds();
        if (chosenIds == null) {
            ToastHelper.showShortToast(getString(R.string.choose_folder_first));
            return;
        }
        chooseTopLevelDir(false, -1, !noteDirRvAdapter.hasChosenSubItem(), chosenIds);
    }

    /**
     * State held across startActivityForResult: verifyDirId for REQ_CODE_ENABLE_PWD_1, and
     * mTempDirSelected with deleteTempDirId for REQ_CODE_ENABLE_PWD_4.
     */
    private long verifyDirId;
    private boolean mTempDirSelected;
    private long deleteTempDirId;

    /**
     * Toggles the password of the first non-null row. With the password feature on, an unlocked
     * folder gets the settings password, which is also applied to its notes; the list is then
     * rebuilt and the note list refreshed if this is the selected folder. A locked folder starts
     * verification and finishes in onActivityResult. With the feature off, a dialog offers to open
     * settings.
     */
    void lockOrUnlockDir(NoteDirSortBean bean, NoteDirSortBean.NoteDirSortChildBean child) throws IllegalStateException {
        NoteDir findDir = null;
        if (bean != null) {
            findDir = NoteRepository.findDirById(getRealm(), bean.getId());
        } else if (child != null) {
            findDir = NoteRepository.findDirById(getRealm(), child.getId());
        }

        if (findDir != null) {
            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                String password = VipSyncUtils.getSettingPassword();
                if (findDir.getPassword() == null) {
                    Realm realm = getRealm();
                    if(realm.isInTransaction()){
                        realm.cancelTransaction();
                    }
                    realm.beginTransaction();
                    findDir.setPassword(password);
                    realm.commitTransaction();

                    noteDirRvAdapter.notifyDataSetChanged();

                    try {
                        // Note passwords are set after the folder's transaction commits. A failure
                        // here is printed, and the folder stays locked either way.
                        NoteRepository.setNotesPassword(getRealm(), findDir.getId(), password);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    getNoteDirs();

                    if (dirId == findDir.getId()) {
                        EventBus.getDefault().post(new UpdateNoteListEvent());
                    }
                } else {
                    verifyDirId = findDir.getId();
                    ToastHelper.showShortToast(getString(R.string.verify_dir_password));
                    Intent intent = new Intent(getContext(), PwdVerifyActivity.class);
                    startActivityForResult(intent, REQ_CODE_ENABLE_PWD_1);
                }
            } else {
                DialogUtils.dismissMessageDialog();
                DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), getString(R.string.lock_dir_title), getString(R.string.lock_dir_msg), false, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String text) {
                        Intent intent = new Intent(getContext(), SettingActivity.class);
                        intent.putExtra("fromDir", true);
                        startActivityForResult(intent, REQ_CODE_TO_MAIN);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    /**
     * Overload for second- and third-level rows; it behaves exactly like the other
     * lockOrUnlockDir.
     */
    void lockOrUnlockDir(NoteDirSortBean.NoteDirSortChildBean child, NoteDirSortBean.NoteDirSortChildChildBean child2) throws IllegalStateException {
        NoteDir findDir = null;
        if (child != null) {
            findDir = NoteRepository.findDirById(getRealm(), child.getId());
        } else if (child2 != null) {
            findDir = NoteRepository.findDirById(getRealm(), child2.getId());
        }

        if (findDir != null) {
            if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                String password = VipSyncUtils.getSettingPassword();
                if (findDir.getPassword() == null) {
                    Realm realm = getRealm();
                    if(realm.isInTransaction()){
                        realm.cancelTransaction();
                    }
                    realm.beginTransaction();
                    findDir.setPassword(password);
                    realm.commitTransaction();

                    noteDirRvAdapter.notifyDataSetChanged();

                    try {
                        NoteRepository.setNotesPassword(getRealm(), findDir.getId(), password);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    getNoteDirs();

                    if (dirId == findDir.getId()) {
                        EventBus.getDefault().post(new UpdateNoteListEvent());
                    }
                } else {
                    verifyDirId = findDir.getId();
                    ToastHelper.showShortToast(getString(R.string.verify_dir_password));
                    Intent intent = new Intent(getContext(), PwdVerifyActivity.class);
                    startActivityForResult(intent, REQ_CODE_ENABLE_PWD_1);
                }
            } else {
                DialogUtils.dismissMessageDialog();
                DialogUtils.showSimpleMessageDialog(getContext(), isNightMode(), getString(R.string.lock_dir_title), getString(R.string.lock_dir_msg), false, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String text) {
                        Intent intent = new Intent(getContext(), SettingActivity.class);
                        intent.putExtra("fromDir", true);
                        startActivityForResult(intent, REQ_CODE_TO_MAIN);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    /**
     * Shows the first-run guide once. It is skipped while a guide is showing or when the folder
     * tab is not selected, and the flag is cleared only when the guide is removed. Steps are added
     * in order: add icon, pc icon, settings icon, first fully visible row, footer, tag row, desc
     * icon and bottom bar; any target that is not found is skipped.
     */
    private void hintFirstOpenDirPage() {
        if (PreferenceUtils.getBoolean2("sp_key_of_is_fist_enter_dir_page", true)) {
            if (mHighLight != null && mHighLight.isShowing()) {
                return;
            }
            if (!((MainViewPagerActivity) getZzBaseAct()).isDirTabSelected()) {
                return;
            }
            mHighLight = new HighlightGuide(getContext())
                    .autoRemove(false)
                    .intercept(true)
                    .enableNext()
                    .setOnRemoveCallback(new GuideConfig.OnGuideDismissListener() {

                        @Override
                        public void onRemove() {
                            PreferenceUtils.putBoolean2("sp_key_of_is_fist_enter_dir_page", false);
                        }
                    })
                    .setClickCallback(new GuideConfig.OnGuideTapListener() {
                        @Override
                        public void onClick() {
                            // A tap moves to the next step while one remains, and removes the
                            // guide after the last.
                            if (mHighLight.isShowing() && mHighLight.isNext()) {
                                mHighLight.next();
                            } else {
                                mHighLight.remove();
                            }
                        }
                    });

            View tipAdd = findViewById(R.id.iv_col);
            if (tipAdd != null) {
                GuidePositionCalculator guidePositionCalculator = new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float w, float h, RectF targetRectF, HighlightGuide.GuidePosition guidePosition) {
                        // Anchored to the right by the overlay width and placed below the target
                        // at its bottom plus offset.
                        guidePosition.rightMargin = w;
                        guidePosition.topMargin = targetRectF.top + targetRectF.height() + offset;
                    }
                };

                mHighLight.addHighLight(tipAdd, R.layout.guide_note_dir_add, guidePositionCalculator, new GuideShowAnimator());
            }
            View tip3 = findViewById(R.id.iv_pc);
            if (tip3 != null) {
                mHighLight.addHighLight(tip3, R.layout.guide_note_dir_7, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float w, float h, RectF targetRectF, HighlightGuide.GuidePosition guidePosition) {
                        guidePosition.rightMargin = w;
                        guidePosition.topMargin = targetRectF.top + targetRectF.height() + offset;
                    }

                }, new GuideShowAnimator());
            }
            View tip4 = findViewById(R.id.iv_set);
            if (tip4 != null) {
                mHighLight.addHighLight(tip4, R.layout.guide_note_dir_2, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float w, float h, RectF targetRectF, HighlightGuide.GuidePosition guidePosition) {
                        guidePosition.rightMargin = w;
                        guidePosition.topMargin = targetRectF.top + targetRectF.height() + offset;
                    }

                }, new GuideShowAnimator());
            }

            // Needs the list laid out, hence the post in getNoteDirs. A result of -1 means no row
            // is fully visible, and that step is skipped.
            LinearLayoutManager lm = (LinearLayoutManager) rvNoteDir.getLayoutManager();
            if (lm != null && noteDirRvAdapter != null && noteDirRvAdapter.getItemCount() > 0) {
                int firstItemPosition = lm.findFirstCompletelyVisibleItemPosition();
                if (firstItemPosition != -1) {
                    View firstItem = lm.findViewByPosition(firstItemPosition);
                    GuidePositionCalculator guidePositionCalculator = new GuideArrowStyle();
                    mHighLight.addHighLight(firstItem, R.layout.guide_note_dir_first_item, guidePositionCalculator, new GuideHideAnimator());
                }
                // The footer step is added only while the footer is off screen. With more than
                // five rows it uses a layout placed by bottom margin; otherwise it uses an
                // arrow-style step.
                if (noteDirRvAdapter.getItemCount() > 5) {
                    if (footViewDir != null && !MediaUtils.isViewVisible(footViewDir)) {
                        mHighLight.addHighLight(footViewDir, R.layout.guide_note_dir_4, new GuidePositionCalculator() {
                            @Override
                            public void getPosition(float w, float h, RectF targetRectF, HighlightGuide.GuidePosition guidePosition) {
                                guidePosition.leftMargin = 0;
                                guidePosition.bottomMargin = h + targetRectF.height() + offset;
                            }
                        }, new GuideHideAnimator());
                    }
                } else {
                    if (footViewDir != null && !MediaUtils.isViewVisible(footViewDir)) {
                        mHighLight.addHighLight(footViewDir, R.layout.guide_note_dir_3, new GuideArrowStyle(), new GuideHideAnimator());
                    }
                }
            }


            View tip = findViewById(R.id.rl_tag);
            if (tip != null) {
                mHighLight.addHighLight(tip, R.layout.guide_note_dir_5, new GuidePositionCalculator() {

                    @Override
                    public void getPosition(float v, float v1, RectF targetRectF, HighlightGuide.GuidePosition guidePosition) {
                        // Puts the hint's left edge 88dp left of the target's centre. Example: a
                        // target with right 300 px and width 100 px has its centre at 250; at
                        // density 2 the left margin is 250 − 176 = 74 px.
                        guidePosition.leftMargin = targetRectF.right - targetRectF.width() / 2 - UiUtils.dpToPxInt(88);
                        guidePosition.bottomMargin = v1 + targetRectF.height() + offset;
                    }
                }, new GuideShowAnimator());
            }

            View tip7 = findViewById(R.id.iv_desc);
            if (tip7 != null) {
                mHighLight.addHighLight(tip7, R.layout.guide_note_dir_9, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float w, float h, RectF targetRectF, HighlightGuide.GuidePosition guidePosition) {
                        guidePosition.rightMargin = w;
                        guidePosition.bottomMargin = h + targetRectF.height() + offset;
                    }
                }, new GuideShowAnimator());
            }

            View tip2 = findViewById(R.id.rl_bottom);
            if (tip2 != null) {
                mHighLight.addHighLight(tip2, R.layout.guide_note_dir_10, new GuidePositionCalculator() {
                    @Override
                    public void getPosition(float w, float h, RectF targetRectF, HighlightGuide.GuidePosition guidePosition) {
                        guidePosition.leftMargin = 0;
                        guidePosition.bottomMargin = h + targetRectF.height() + offset;
                    }
                }, new GuideHideAnimator());

            }

            mHighLight.show();

        } else {
            // On later runs, with default-open enabled, a BackupEvent is posted instead of showing
            // the guide.
            if (PreferenceUtils.getBoolean2("SP_KEY_OF_IS_ENABLE_DIR_DEF_OPEN", false)) {
                EventBus.getDefault().post(new BackupEvent());
            }
        }
    }

    /**
     * Deletes the first non-null row's folder. The default folder 123 is refused with a toast, and
     * a missing or unloaded record shows the locked message. Without a password, or with one while
     * the feature is off, deletion happens at once. With a password and the feature on,
     * verification comes first and onActivityResult completes the delete.
     */
    void deleteDir(NoteDirSortBean bean, NoteDirSortBean.NoteDirSortChildBean child) {
        NoteDir findDir = null;
        if (bean != null) {
            if (bean.getId() == 123) {
                ToastHelper.showShortToast(getString(R.string.default_dir_cannot_delete));
                return;
            }
            findDir = NoteRepository.findDirById(getRealm(), bean.getId());
        } else if (child != null) {
            if (child.getId() == 123) {
                ToastHelper.showShortToast(getString(R.string.default_dir_cannot_delete));
                return;
            }
            findDir = NoteRepository.findDirById(getRealm(), child.getId());
        }
        if (findDir != null && findDir.isLoaded()) {
            // This local dirId shadows the field, so the field is written through this.dirId
            // below.
            final long dirId = findDir.getId();
            if (findDir.getPassword() == null) {
                // If the deleted folder is the selected one, selection moves to the default folder
                // first, so the stored selection does not name the removed folder.
                if (findDir.isSelected()) {
                    this.dirId = 123;// 默认目录
                    NoteDir findDir2 = NoteRepository.findDirById(getRealm(), this.dirId);
                    onDirChanged(findDir2.getId(), findDir2.getLayoutMode(), findDir2.getName(), findDir2.getPassword());
                }
                NoteRepository.deleteDirAsync(getRealm(), findDir.getId());
                getNoteDirs();
                EventBus.getDefault().post(new UpdateNoteListEvent());
                NoteWidgetHelper.updateAllDirWidgets();
            } else {
                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                    deleteTempDirId = dirId;
                    mTempDirSelected = findDir.isSelected();
                    Intent intent = new Intent(getContext(), PwdVerifyActivity.class);
                    startActivityForResult(intent, REQ_CODE_ENABLE_PWD_4);
                } else {
                    if (findDir.isSelected()) {
                        this.dirId = 123;// 默认目录
                        NoteDir findDir2 = NoteRepository.findDirById(getRealm(), this.dirId);
                        onDirChanged(findDir2.getId(), findDir2.getLayoutMode(), findDir2.getName(), findDir2.getPassword());
                    }
                    NoteRepository.deleteDirAsync(getRealm(), findDir.getId());
                    getNoteDirs();
                    EventBus.getDefault().post(new UpdateNoteListEvent());
                    NoteWidgetHelper.updateAllDirWidgets();
                }
            }
        }else{
            ToastHelper.showShortToast(getString(R.string.dir_locked_cannot_delete));
        }
    }

    /**
     * Overload for second- and third-level rows, with the same rules as the other deleteDir.
     */
    void deleteDir(NoteDirSortBean.NoteDirSortChildBean child, NoteDirSortBean.NoteDirSortChildChildBean child2) {
        NoteDir findDir = null;
        if (child != null) {
            if (child.getId() == 123) {
                ToastHelper.showShortToast(getString(R.string.default_dir_cannot_delete));
                return;
            }
            findDir = NoteRepository.findDirById(getRealm(), child.getId());
        } else if (child2 != null) {
            if (child2.getId() == 123) {
                ToastHelper.showShortToast(getString(R.string.default_dir_cannot_delete));
                return;
            }
            findDir = NoteRepository.findDirById(getRealm(), child2.getId());
        }
        if (findDir != null && findDir.isLoaded()) {
            final long dirId = findDir.getId();
            if (findDir.getPassword() == null) {
                if (findDir.isSelected()) {
                    this.dirId = 123;// 默认目录
                    NoteDir findDir2 = NoteRepository.findDirById(getRealm(), this.dirId);
                    onDirChanged(findDir2.getId(), findDir2.getLayoutMode(), findDir2.getName(), findDir2.getPassword());
                }
                NoteRepository.deleteDirAsync(getRealm(), findDir.getId());
                getNoteDirs();
                EventBus.getDefault().post(new UpdateNoteListEvent());
                NoteWidgetHelper.updateAllDirWidgets();
            } else {
                if (PreferenceUtils.getBoolean2("sp_key_of_is_enable_pwd", false)) {
                    deleteTempDirId = dirId;
                    mTempDirSelected = findDir.isSelected();
                    Intent intent = new Intent(getContext(), PwdVerifyActivity.class);
                    startActivityForResult(intent, REQ_CODE_ENABLE_PWD_4);
                } else {
                    if (findDir.isSelected()) {
                        this.dirId = 123;// 默认目录
                        NoteDir findDir2 = NoteRepository.findDirById(getRealm(), this.dirId);
                        onDirChanged(findDir2.getId(), findDir2.getLayoutMode(), findDir2.getName(), findDir2.getPassword());
                    }
                    NoteRepository.deleteDirAsync(getRealm(), findDir.getId());
                    getNoteDirs();
                    EventBus.getDefault().post(new UpdateNoteListEvent());
                    NoteWidgetHelper.updateAllDirWidgets();
                }
            }
        }else{
            ToastHelper.showShortToast(getString(R.string.dir_locked_cannot_delete));
        }
    }

    /**
     * Saves the new name and colour in an async transaction, then copies them onto the row,
     * repaints and rebuilds. Only the top-level branch also updates the stored selected-folder
     * name and posts DefDirEvent, and only when the row is selected.
     */
    void doRename(NoteDirSortBean bean, NoteDirSortBean.NoteDirSortChildBean child, String newName, int colorId) {
        if(bean != null){
            getRealm().executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    NoteDir findDir = NoteRepository.findDirById(realm, bean.getId());
                    findDir.setName(newName);
                    findDir.setBgColor(colorId);
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    bean.setName(newName);
                    bean.setBgColor(colorId);
                    noteDirRvAdapter.notifyDataSetChanged();
                    if (bean.isSelected()) {
                        PreferenceUtils.putString2("sp_key_of_selected_dir_name", newName);
                        EventUtils.post(new DefDirEvent());
                    }

                    getNoteDirs();

                    VipSyncUtils.updateLastEditTime();
                }
            });

        }else if(child != null){
            getRealm().executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    NoteDir findDir = NoteRepository.findDirById(realm, child.getId());
                    findDir.setName(newName);
                    findDir.setBgColor(colorId);
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    child.setName(newName);
                    child.setBgColor(colorId);
                    noteDirRvAdapter.notifyDataSetChanged();
                    getNoteDirs();
                    VipSyncUtils.updateLastEditTime();
                }
            });
        }
    }

    /**
     * Overload for second- and third-level rows; neither branch touches the selected-folder name
     * preference.
     */
    void doRename(NoteDirSortBean.NoteDirSortChildBean child, NoteDirSortBean.NoteDirSortChildChildBean child2, String newName, int colorId) {
        if(child != null){
            getRealm().executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    NoteDir findDir = NoteRepository.findDirById(realm, child.getId());
                    findDir.setName(newName);
                    findDir.setBgColor(colorId);
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    child.setName(newName);
                    child.setBgColor(colorId);
                    noteDirRvAdapter.notifyDataSetChanged();
                    getNoteDirs();
                    VipSyncUtils.updateLastEditTime();
                }
            });

        }else if(child2 != null){
            getRealm().executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(@NonNull Realm realm) {
                    NoteDir findDir = NoteRepository.findDirById(realm, child2.getId());
                    findDir.setName(newName);
                    findDir.setBgColor(colorId);
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    child2.setName(newName);
                    child2.setBgColor(colorId);
                    noteDirRvAdapter.notifyDataSetChanged();
                    getNoteDirs();
                    VipSyncUtils.updateLastEditTime();
                }
            });
        }
    }

    /**
     * Repaints text colours for the current mode: adapter rows, the footer icon and label, the
     * deleted-note count, and the header labels and icons.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDirTextColorChangeEvent(DirTextColorChangeEvent event) {
        if (noteDirRvAdapter != null) {
            noteDirRvAdapter.refreshColors();
        }

        int textColor;
        if (isNightMode()) {
            textColor = PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color_night", ResourceUtils.getColor(R.color.text_main_night));
        } else {
            textColor = PreferenceUtils.getIntOrDefault("sp_key_of_dir_custom_font_color", ResourceUtils.getColor(R.color.text_main_day));
        }

        if (footViewDir != null) {
            ImageView ivAdd = footViewDir.findViewById(R.id.iv_add_2);
            TextView tv = footViewDir.findViewById(R.id.tv);
            DrawableUtils.setImageTint(ivAdd, textColor);
            tv.setTextColor(textColor);
        }


        tvRecycleQty.setTextColor(textColor);

        ImageView ivView = findViewById(R.id.iv_view);
        TextView tvView = findViewById(R.id.tv_view);
        TextView tvDay = findViewById(R.id.tv_day);
        DrawableUtils.applyColorMatrixToViews(textColor, findViewById(R.id.iv_down), ivView);
        tvView.setTextColor(textColor);
        tvDay.setTextColor(textColor);
    }

    /**
     * Applies the folder font size (default 16dp) and the minimum line height (default 55dp).
     * Every header update sits inside the footer check, so while footViewDir is null only the
     * adapter changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDirFontSizeChangeEvent(DirFontSizeChangeEvent event) {
        if (noteDirRvAdapter != null) {
            noteDirRvAdapter.refreshFontSize();
        }

        if (footViewDir != null) {
            TextView tv = footViewDir.findViewById(R.id.tv);
            int dirFontSize = PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_font_size", 16);
            UiUtils.setTextSizeDp(dirFontSize, tv);

            ImageView ivAdd = footViewDir.findViewById(R.id.iv_add_2);
            ViewGroup.LayoutParams param = ivAdd.getLayoutParams();
            param.height = param.width = UiUtils.dpToPxInt(dirFontSize);
            ivAdd.setLayoutParams(param);

            ImageView ivDown = findViewById(R.id.iv_down);
            UiUtils.setImageSize(ivDown, dirFontSize);

            TextView day1 = findViewById(R.id.tv_view);
            TextView day2 = findViewById(R.id.tv_day);
            UiUtils.setTextSizeDp(dirFontSize, day1, day2);

            FontThemeUtils.setViewHeightDp(footViewDir.findViewById(2131297554), PreferenceUtils.getIntOrDefault("sp_key_of_note_dir_min_line_height", 55));
        }
    }

    /**
     * Both events simply rebuild the list. REQ_CODE_TO_MAIN, REQ_CODE_START_SORT and the password
     * delete post GetAllDirEvent to get here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetAllDirEvent(GetAllDirEvent event) {
        getNoteDirs();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataRestoreOkEvent(DataRestoreOkEvent event) {
        getNoteDirs();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK acts. A cancelled check leaves the folder and every saved field as they
        // were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQ_CODE_ENABLE_PWD_1:
                    // Password verified. Removes the password from the folder saved in verifyDirId
                    // and from its notes, rebuilds, shows a toast, and refreshes the note list if
                    // this is the selected folder.
                    NoteDir findDir = NoteRepository.findDirById(getRealm(), verifyDirId);
                    if (findDir != null) {
                        if(findDir.isLoaded()){

                            try {
                                Realm realm = getRealm();
                                if(realm.isInTransaction()){
                                    realm.cancelTransaction();
                                }
                                realm.beginTransaction();
                                findDir.setPassword(null);
                                realm.commitTransaction();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            noteDirRvAdapter.notifyDataSetChanged();

                            NoteRepository.setNotesPassword(getRealm(), findDir.getId(), null);
                            getNoteDirs();

                            if (dirId == findDir.getId()) {
                                EventBus.getDefault().post(new UpdateNoteListEvent());
                            }

                            ToastHelper.showShortToast(getString(R.string.password_removed));
                        }
                    }

                    break;
                case REQ_CODE_ENABLE_PWD_2:
                    try {
                        jumpToDir(tempDirPos);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    break;
                case REQ_CODE_ENABLE_PWD_4:
                    // Uses mTempDirSelected, captured before verification, to decide whether
                    // selection must fall back to the default folder.
                    if (mTempDirSelected) {
                        dirId = 123;// 默认目录
                        NoteDir findDir2 = NoteRepository.findDirById(getRealm(), this.dirId);
                        onDirChanged(findDir2.getId(), findDir2.getLayoutMode(), findDir2.getName(), findDir2.getPassword());
                    }
                    NoteRepository.deleteDirAsync(getRealm(), deleteTempDirId);
                    // Here the rebuild goes through GetAllDirEvent, not a direct getNoteDirs call.
                    EventBus.getDefault().post(new GetAllDirEvent());
                    EventBus.getDefault().post(new UpdateNoteListEvent());
                    ToastHelper.showShortToast(getString(R.string.dir_deleted));
                    NoteWidgetHelper.updateAllDirWidgets();
                    break;
                case REQ_CODE_ENABLE_PWD_5:
                    // Password verified for the tag row; continues with the permission request and
                    // the resource-manager launch.
                    getZzBaseAct().requestManageFilePermission(false, new BaseActivity.ManageFileCallback() {
                        @Override
                        public void onGranted() {
                            Intent intent = new Intent(getContext(), ResourceManageActivity.class);
                            startActivityForResult(intent, REQ_CODE_TOP);
                        }

                        @Override
                        public void onDenied() {

                        }
                    });
                    break;
                case REQ_CODE_TO_MAIN:
                    EventBus.getDefault().post(new GetAllDirEvent());
                    break;
                case REQ_CODE_START_SORT:
                    EventBus.getDefault().post(new GetAllDirEvent());
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * Builds the folder-chooser data in an async transaction, then opens the dialog. The dialog
     * also opens on error, with whatever mChooseDirs holds. The varargs ids are the folders to
     * move, and any pending chooser build is cancelled first, so only the newest one opens.
     */
    final void chooseTopLevelDir(boolean isNote, long parentId, boolean hasSameLevel,long... others) {
        cancelRealmAsyncTask(mRealmAsyncTask2);
        mRealmAsyncTask2 = getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                NoteDirUtils.buildFilteredChooseDirs(realm, NoteDirFragment.this, false, hasSameLevel, !isNote, true, parentId, others);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                showTopLevelDirDialog(others);
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                showTopLevelDirDialog(others);
            }
        });
    }

    /**
     * Shows a single-choice folder tree. Confirming makes the chosen folder the parent of each id
     * in others. When the chosen folder has a password, each moved folder and its notes take it,
     * except the default folder 123, whose password and whose notes' passwords are cleared. A
     * footer adds new top-level folders inside the dialog.
     */
    private void showTopLevelDirDialog(long... others) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_choose_dir_tree, null);
        ResourceUtils.scaleView(view);

        final MaxHeightRecyclerView rvData = view.findViewById(R.id.recycler_view);
        rvData.setLayoutManager(new FixLinearLayoutManager(getContext()));
        boolean isNight = isNightMode();


        view.findViewById(R.id.header_background).setBackgroundResource(isNight ? R.drawable.bg_dialog_header_night : R.drawable.bg_dialog_header_day);

        int colorDiv = ResourceUtils.getColor(isNight ? R.color.line_night_dark : R.color.line_day_light);
        view.findViewById(2131298335).setBackgroundColor(colorDiv);
        view.findViewById(2131298334).setBackgroundColor(colorDiv);
        view.findViewById(2131297503).setBackgroundColor(colorDiv);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.change_dir_title);

        ChooseTopDirTreeRvAdapter adapter = new ChooseTopDirTreeRvAdapter();
        adapter.setNewInstance(NoteRepository.copyListOrEmpty(mChooseDirs));
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter1, View view, int position) {
                // Rows with children only expand or collapse. Tapping a leaf clears every node's
                // choice and marks that leaf, so exactly one row is chosen.
                if (position >= 0 && position < adapter.getItemCount()) {
                    BaseNode data = (BaseNode) adapter.getData().get(position);
                    if (data instanceof ChooseNoteDir) {
                        final ChooseNoteDir bean = (ChooseNoteDir) data;
                        if(bean.hasSubItem()){
                            if(bean.isExpanded()){
                                adapter.collapse(position, false);
                            }else{
                                adapter.expand(position, false);
                            }
                        }else{
                            List<BaseNode> datas = (List<BaseNode>) adapter.getData();
                            for (BaseNode node : datas) {
                                if (node instanceof ChooseNoteDir) {
                                    ((ChooseNoteDir) node).setChoosed(false);
                                } else if (node instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                    ((ChooseNoteDir.ChooseNoteChildDir) node).setChoosed(false);
                                } else {
                                    ((ChooseNoteDir.ChooseNoteChildChildDir) node).setChoosed(false);
                                }
                            }
                            bean.setChoosed(true);
                        }


                    } else if (data instanceof ChooseNoteDir.ChooseNoteChildDir) {
                        final ChooseNoteDir.ChooseNoteChildDir bean = (ChooseNoteDir.ChooseNoteChildDir) data;
                        if(bean.hasSubItem()){
                            if(bean.isExpanded()){
                                adapter.collapse(position, false);
                            }else{
                                adapter.expand(position, false);
                            }

                        }else{
                            List<BaseNode> datas = (List<BaseNode>) adapter.getData();
                            for (BaseNode node : datas) {
                                if (node instanceof ChooseNoteDir) {
                                    ((ChooseNoteDir) node).setChoosed(false);
                                } else if (node instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                    ((ChooseNoteDir.ChooseNoteChildDir) node).setChoosed(false);
                                } else {
                                    ((ChooseNoteDir.ChooseNoteChildChildDir) node).setChoosed(false);
                                }
                            }
                            bean.setChoosed(true);
                        }

                    } else {
                        ChooseNoteDir.ChooseNoteChildChildDir bean = (ChooseNoteDir.ChooseNoteChildChildDir) data;
                        List<BaseNode> datas = (List<BaseNode>) adapter.getData();
                        for (BaseNode node : datas) {
                            if (node instanceof ChooseNoteDir) {
                                ((ChooseNoteDir) node).setChoosed(false);
                            } else if (node instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                ((ChooseNoteDir.ChooseNoteChildDir) node).setChoosed(false);
                            } else {
                                ((ChooseNoteDir.ChooseNoteChildChildDir) node).setChoosed(false);
                            }
                        }
                        bean.setChoosed(true);

                    }

                    adapter.notifyDataSetChanged();

                }
            }
        });
        adapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter1, View view, int position) {
                // Tapping the child view with this id on a top-level row chooses it even when it
                // has children, which a row tap cannot do.
                if(view.getId() == 2131297861){
                    if (position >= 0 && position < adapter.getItemCount()) {
                        BaseNode data = (BaseNode) adapter.getData().get(position);
                        if (data instanceof ChooseNoteDir) {
                            final ChooseNoteDir bean = (ChooseNoteDir) data;
                            List<BaseNode> datas = (List<BaseNode>) adapter.getData();
                            for (BaseNode node : datas) {
                                if (node instanceof ChooseNoteDir) {
                                    ((ChooseNoteDir) node).setChoosed(false);
                                } else if (node instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                    ((ChooseNoteDir.ChooseNoteChildDir) node).setChoosed(false);
                                } else {
                                    ((ChooseNoteDir.ChooseNoteChildChildDir) node).setChoosed(false);
                                }
                            }
                            bean.setChoosed(true);
                        }

                        adapter.notifyDataSetChanged();

                    }
                }
            }
        });

        View footerView = LayoutInflater.from(getContext()).inflate(R.layout.layout_add_dir_footer, rvData, false);
        ResourceUtils.scaleView(footerView);
        footerView.findViewById(2131297503).setVisibility(View.GONE);
        final TextView tvAdd = footerView.findViewById(R.id.tv);
        tvAdd.setTextColor(ResourceUtils.getColor(isNight ? R.color.text_main_night : R.color.text_main_day));
        DrawableUtils.setImageTint(footerView.findViewById(R.id.iv_add_2), ResourceUtils.getColor(isNight ? R.color.text_main_night : R.color.text_main_day));
        //noinspection ResultOfMethodCallIgnored
        ViewClicks.clicks(footerView)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(o -> {
                    DialogUtils.showColorPickDialog(getContext(), isNight, null, 0, false, new DialogUtils.ColorPickListener() {
                        @Override
                        public void onConfirm(String dir, int colorId) {
                            // The id and sort number are taken before the transaction, so the
                            // record and the in-memory row share them; for example, with 5 rows
                            // the new folder gets sortNum 5.
                            final long newId = System.nanoTime();
                            final int newSortNum = adapter.getItemCount();
                            getRealm().executeTransactionAsync(new Realm.Transaction() {
                                @Override
                                public void execute(@NonNull Realm realm) {
                                    NoteDir dirEntity = new NoteDir();
                                    dirEntity.setId(newId);
                                    dirEntity.setName(dir);
                                    dirEntity.setBgColor(colorId);
                                    dirEntity.setNumber(0);
                                    dirEntity.setSelected(false);
                                    // The new directory is added to the adapter list and shown
                                    // after the transaction succeeds. It becomes the only chosen
                                    // row.
                                    dirEntity.setSortNum(newSortNum);
                                    dirEntity.setPid(0);
                                    dirEntity.setDirCount(0);
                                    realm.insert(dirEntity);

                                }
                            }, new Realm.Transaction.OnSuccess() {
                                @Override
                                public void onSuccess() {
                                    ChooseNoteDir chooseNoteDir = new ChooseNoteDir();
                                    chooseNoteDir.setId(newId);
                                    chooseNoteDir.setName(dir);
                                    chooseNoteDir.setChoosed(true);
                                    chooseNoteDir.setLocked(false);
                                    chooseNoteDir.setPassword(null);
                                    chooseNoteDir.setBgColor(colorId);


                                    List<BaseNode> dataList = adapter.getData();
                                    for (BaseNode data : dataList) {
                                        if (data instanceof ChooseNoteDir) {
                                            ((ChooseNoteDir) data).setChoosed(false);
                                        } else if (data instanceof ChooseNoteDir.ChooseNoteChildDir) {
                                            ((ChooseNoteDir.ChooseNoteChildDir) data).setChoosed(false);
                                        } else if (data instanceof ChooseNoteDir.ChooseNoteChildChildDir) {
                                            ((ChooseNoteDir.ChooseNoteChildChildDir) data).setChoosed(false);
                                        }
                                    }

                                    adapter.getData().add(adapter.getItemCount(), chooseNoteDir);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }, Throwable::printStackTrace);
        rvData.addFooterView(footerView);

        rvData.setAdapter(adapter);

        final TextView tvCancel = view.findViewById(R.id.tv_cancel);
        // There are two confirm and cancel pairs. tvCancel and tvCancel2 both look up tv_cancel,
        // so they are the same view. The second pair is shown only if the first confirm is visible
        // when the dialog opens.
        final TextView tvConfirm = view.findViewById(R.id.done_2);
        final TextView tvCancel2 = view.findViewById(R.id.tv_cancel);
        final TextView tvConfirm2 = view.findViewById(R.id.tv_confirm);
        tvCancel.setTextColor(ResourceUtils.getColor(isNight ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        tvCancel2.setTextColor(ResourceUtils.getColor(isNight ? R.color.dialog_cancel_night : R.color.dialog_cancel_day));
        tvTitle.setTextColor(ResourceUtils.getColor(isNight ? R.color.text_main_night : R.color.text_main_day));
        tvConfirm.setTextColor(ResourceUtils.getColor(isNight ? R.color.text_main_night : R.color.text_main_day));
        tvConfirm2.setTextColor(ResourceUtils.getColor(isNight ? R.color.text_main_night : R.color.text_main_day));
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissSecureViewDialog();

                // getChoosedDirId gives the new parent. A null password leaves the moved folder's
                // password unchanged. Notes are queried before beginTransaction, and each folder
                // is committed on its own, so a failure affects only that folder.
                long parentId = adapter.getChoosedDirId();
                String password = adapter.getChoosedDirPassword();
                for (long id : others) {
                    NoteDir findDir = NoteRepository.findDirById(getRealm(), id);
                    if (findDir != null) {
                        if(findDir.isLoaded()){
                            try {
                                Realm realm = getRealm();
                                if(realm.isInTransaction()){
                                    realm.cancelTransaction();
                                }
                                RealmResults<Note> notes = realm.where(Note.class)
                                        .equalTo("dirId", id)
                                        .findAll();
                                realm.beginTransaction();
                                findDir.setPid(parentId);
                                if(password != null){
                                    // The default folder never takes a password; it and its notes
                                    // are cleared instead.
                                    if(findDir.getId() == 123){
                                        findDir.setPassword(null);

                                        if(notes != null){
                                            for(Note note : notes){
                                                note.setPassword(null);
                                            }
                                        }
                                    }else{
                                        findDir.setPassword(password);
                                        if(notes != null){
                                            for(Note note : notes){
                                                note.setPassword(password);
                                            }
                                        }
                                    }
                                }
                                realm.commitTransaction();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // This confirm updates the edit time once per moved folder; the second
                            // confirm does it once after the loop.
                            VipSyncUtils.updateLastEditTime();
                        }
                    }
                }

                getNoteDirs();
            }
        });

        tvConfirm2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissSecureViewDialog();
                // Same move and password rules as the first confirm, with a single edit-time
                // update at the end.
                long parentId = adapter.getChoosedDirId();
                String password = adapter.getChoosedDirPassword();
                for (long id : others) {
                    NoteDir findDir = NoteRepository.findDirById(getRealm(), id);
                    if (findDir != null) {
                        if(findDir.isLoaded()){
                            try {
                                Realm realm = getRealm();
                                if(realm.isInTransaction()){
                                    realm.cancelTransaction();
                                }
                                RealmResults<Note> notes = realm.where(Note.class)
                                        .equalTo("dirId", id)
                                        .findAll();
                                realm.beginTransaction();
                                findDir.setPid(parentId);
                                if(password != null){
                                    if(findDir.getId() == 123){
                                        findDir.setPassword(null);

                                        if(notes != null){
                                            for(Note note : notes){
                                                note.setPassword(null);
                                            }
                                        }
                                    }else{
                                        findDir.setPassword(password);
                                        if(notes != null){
                                            for(Note note : notes){
                                                note.setPassword(password);
                                            }
                                        }
                                    }
                                }
                                realm.commitTransaction();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                VipSyncUtils.updateLastEditTime();
                getNoteDirs();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissSecureViewDialog();
            }
        });
        tvCancel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.dismissSecureViewDialog();
            }
        });

        // The dialog opens only while the host activity is visible; otherwise the built view is
        // dropped.
        if (getZzBaseAct().isActVisible()) {
            DialogUtils.showSecureViewDialog(getContext(), view, true, new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (MediaUtils.isViewVisible(tvConfirm)) {
                        tvCancel2.setVisibility(View.VISIBLE);
                        tvConfirm2.setVisibility(View.VISIBLE);
                    }
                }
            }, null);
        }

    }

    /**
     * Toggles sort (multi-select) mode. While it is on, pager swiping is off, the bar with this
     * numeric id shows and rl_bottom is hidden; turning it off reverses all three.
     */
    final void startOrCloseDirMultiMode() {
        noteDirRvAdapter.setSortMode(!noteDirRvAdapter.isSortMode());
        noteDirRvAdapter.notifyDataSetChanged();

        ((MainViewPagerActivity) getZzBaseAct()).setViewPagerScroll(!noteDirRvAdapter.isSortMode());
        findViewById(2131297559).setVisibility(noteDirRvAdapter.isSortMode() ? View.VISIBLE : View.GONE);
        findViewById(R.id.rl_bottom).setVisibility(!noteDirRvAdapter.isSortMode() ? View.VISIBLE : View.GONE);
    }

    /**
     * Row index saved for REQ_CODE_ENABLE_PWD_2 and read back in onActivityResult.
     */
    private int tempDirPos;

    /**
     * Back is handled in priority order: leave sort mode, advance the guide, close the guide, then
     * tab navigation. With default-open off, back on the folder tab goes to the note tab; with it
     * on, back from another tab returns to the first tab. Example: default-open off with the
     * folder tab showing switches to notes and returns true.
     */
    @Override
    public boolean onBackPressed() {

        if(noteDirRvAdapter.isSortMode()){
            startOrCloseDirMultiMode();
            return true;
        }

        if (mHighLight != null) {
            if (mHighLight.isShowing() && mHighLight.isNext()) {
                mHighLight.next();
                return true;
            }
            if (mHighLight.isShowing()) {
                mHighLight.remove();
                return true;
            }
        }

        boolean isDirTabSelected = ((MainViewPagerActivity) getZzBaseAct()).isDirTabSelected();

        if (!PreferenceUtils.getBoolean2("SP_KEY_OF_IS_ENABLE_DIR_DEF_OPEN", false)) {
            if (isDirTabSelected) {
                ((MainViewPagerActivity) getZzBaseAct()).selectNoteTab(true);
                return true;
            }
        } else {
            if (!isDirTabSelected) {
                ((MainViewPagerActivity) getZzBaseAct()).selectFirstTab();
                return true;
            }
        }
        return super.onBackPressed();
    }

    /**
     * Refreshes row settings and loads the folder background picture. The folder, card, list and
     * toolbar backgrounds then depend on whether a picture is set. Finally it posts
     * DirTextColorChangeEvent so text colours follow.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateDirBg(DirBgChangeEvent event) {
        if (noteDirRvAdapter != null) {
            noteDirRvAdapter.refreshSettings();
        }

        BgPicEntity bgPicEntity = FontThemeUtils.getDirBgPic();
        ((ImageView) findViewById(R.id.iv_bg_2)).setImageURI(bgPicEntity.uri);
        FontThemeUtils.setDirBgBackground(bgPicEntity.hasPic, rlDir);
        FontThemeUtils.setCardBackgroundByNight(bgPicEntity.hasPic, footViewDir, findViewById(R.id.rl_bottom), findViewById(2131297559));
        FontThemeUtils.setListBackground(bgPicEntity.hasPic, rvNoteDir);
        FontThemeUtils.setToolbarBackground(bgPicEntity.hasPic, findViewById(2131297508), findViewById(2131297509));
        EventBus.getDefault().post(new DirTextColorChangeEvent());
    }

    /**
     * Applies the icon theme colour to the header icons and one text view; switchDayNightMode
     * calls it with a null event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIconColorChangeEvent(IconColorChangeEvent event) {
        FontThemeUtils.applyIconTheme((ColorImageView) findViewById(R.id.iv_top_menu),
                (ColorImageView) findViewById(2131296788),
                (ColorImageView) findViewById(2131296813),
                (ColorImageView) findViewById(2131296806),
                (ColorImageView) findViewById(R.id.iv_pc),
                (ColorImageView) findViewById(R.id.iv_col),
                (ColorImageView) findViewById(R.id.iv_set),
                (ColorImageView) findViewById(R.id.close_button),
                (ColorImageView) findViewById(2131296824),
                (ColorImageView) findViewById(2131296823),
                (ColorImageView) findViewById(2131296776),
                (ColorImageView) findViewById(2131296759),
                (ColorImageView) findViewById(2131296772),
                (ColorImageView) findViewById(2131296767),
                (ColorImageView) findViewById(2131296766),
                (ColorImageView) findViewById(2131296802),
                (ColorImageView) findViewById(R.id.rl_tag),
                (ColorImageView) findViewById(R.id.iv_desc),
                (ColorTextView) findViewById(2131298281));
    }
}
