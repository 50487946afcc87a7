/*
 * Lists saved themes from LitePal, ordered by sortIndex, in a pull-to-refresh list with a swipe
 * menu per row for editing or deleting. Tapping a row's child view writes that theme's stored JSON
 * settings into preferences and offers a restart. The floating button saves the current settings
 * as a new theme. Each change ends in refreshLayout.autoRefresh, which triggers reloadThemes, the
 * one place the list and empty view are updated. initData needs recyclerView from initView, and
 * initEvent needs the adapter from initData, so these must run in that order.
 */
package me.zhouzhuo810.zznote.view.act.manage;

import theme.DisposableHolder;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import me.zhouzhuo810.zznote.R;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.List;

import kotlin.Unit;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.application.MyApplication;
import me.zhouzhuo810.zznote.common.bean.BackupEntity;
import me.zhouzhuo810.zznote.common.bean.ThemeShareEntity;
import me.zhouzhuo810.zznote.entity.NoteTheme;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.NoteRepository;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.utils.ViewClickBinder;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.NoteThemeRvAdapter;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import org.litepal.LitePal;

/**
 * 主题管理
 */
public class ThemeManageActivity extends BaseActivity {

    private SwipeRecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;
    private TextView emptyView;
    private NoteThemeRvAdapter adapter;
    private DisposableHolder themeHolder;
    private FloatingActionButton fab;

    /**
     * After the holder gets its style, the adapter is told to redraw for the new mode. The null
     * check covers calls made before initData creates it.
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        if (isNightMode()) {
            themeHolder.setTheme(2131952037);
        } else {
            themeHolder.setTheme(2131951969);
        }
        if (adapter != null) {
            adapter.reloadNightMode();
        }
    }

    @Override
    public int getLayoutId() {
        return 2131492932;
    }

    @Override
    public void initData() {
        adapter = new NoteThemeRvAdapter();
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int position) {
                SwipeMenuItem editItem = new SwipeMenuItem(getApplicationContext());
                editItem.setBackground(new ColorDrawable(Color.rgb(18, 150, 219)));
                editItem.setWidth(UiUtils.dpToPxInt(80));
                editItem.setHeight(-1);
                editItem.setTextTypeface(MyApplication.getFont());
                editItem.setText(getString(2131886914));
                editItem.setTextColor(Color.WHITE);
                rightMenu.addMenuItem(editItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                deleteItem.setWidth(UiUtils.dpToPxInt(80));
                deleteItem.setHeight(-1);
                deleteItem.setText(getString(2131886770));
                deleteItem.setTextColor(Color.WHITE);
                rightMenu.addMenuItem(deleteItem);
            }
        };
        recyclerView.setSwipeMenuCreator(creator);
        recyclerView.setOnItemMenuClickListener(new OnItemMenuClickListener() {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, int position) {
                // The menu is closed first so the row does not stay open behind the dialog.
                menuBridge.closeMenu(); // 关闭被点击的菜单。
                int menuPosition = menuBridge.getPosition();
                // Ignores positions outside the current data, such as a row index that is stale
                // after a refresh.
                if (position >= 0 && position < adapter.getItemCount()) {
                    switch (menuPosition) {
                        case 0:
                            editTheme(position);
                            break;
                        case 1:
                            // The theme is captured before the dialog so that the confirmed delete
                            // hits the row that was swiped.
                            final NoteTheme theme = adapter.getData().get(position);
                            DialogUtils.dismissMessageDialog();
                            DialogUtils.showSimpleMessageDialog(ThemeManageActivity.this, isNightMode(), getString(2131886771),
                                    getString(2131886772)
                                    , true, new DialogUtils.TextInputListener() {
                                        @Override
                                        public void onConfirm(String input) {
                                            // delete() returns the number of rows removed. The
                                            // list refreshes and confirms only when that is above
                                            // zero, and a zero result is silent.
                                            if (theme.delete() > 0) {
                                                refreshLayout.autoRefresh();
                                                ToastHelper.showShortToast(getString(2131886769));
                                            }
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                            break;
                    }
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void initEvent() {
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });

        // Opens an empty name and note dialog. The name and note it returns are saved by addTheme,
        // and the index argument is ignored.
        ViewClickBinder.bindClick(this, fab, new Consumer<Unit>() {
            @Override
            public void accept(Unit o) {
                DialogUtils.showValidatedDialog(ThemeManageActivity.this, isNightMode(), null,
                        null, null, null, null, 0, true, new DialogUtils.ReplaceTextListener() {

                            @Override
                            public void onReplace(String name, String note, int index) {
                                addTheme(name, note);
                            }

                            @Override
                            public void onCancel() {

                            }
                        }, null);
            }
        });

        // Negative positions are skipped, and any valid child click applies that row's theme at
        // once.
        adapter.setOnItemChildClickListener((adapter1, view, i) -> {
            if (i >= 0) {
                NoteTheme theme = adapter.getData().get(i);
                applyThemeContent(theme);
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                reloadThemes();
            }
        });

        // Created before the switchDayNightMode call below, which needs it.
        themeHolder = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .backgroundColor(2131297860, 2130970792)
                .backgroundColor(me.zhouzhuo810.zznote.R.id.cl_main, 2130970806)
                .textColor(me.zhouzhuo810.zznote.R.id.tv_empty, 2130970789)
                .textColor(2131298206, 2130970799)
                .create();

        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Starts the first load, since onRefresh calls reloadThemes.
        refreshLayout.autoRefresh();
    }

    /**
     * Parses the theme JSON and writes each setting into preferences by its type code, then offers
     * a restart. Malformed JSON shows a toast and returns before any preference is written.
     */
    private void applyThemeContent(NoteTheme theme) {
        String content = theme.getContent();
        Gson gson = new Gson();
        ThemeShareEntity themeShareEntity;
        try {
            themeShareEntity = gson.fromJson(content, ThemeShareEntity.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            ToastHelper.showShortToast(getString(2131887195) + e.getMessage());
            return;
        }
        String oldImgPath = themeShareEntity.getOriginImgPath();
        List<BackupEntity.SettingEntity> settings = themeShareEntity.getSettings();
        if (!CollectionUtils.isEmpty(settings)) {
            for (BackupEntity.SettingEntity setting : settings) {
                // 0 = int, 1 = string, 2 = boolean
                switch (setting.getType()) {
                    case 0:
                        // Untyped JSON numbers come out of Gson as Double, so they are cast to
                        // Double and then truncated to int. For example, 3.0 becomes 3.
                        PreferenceUtils.putInt2(setting.getKey(), (int) ((Double) setting.getValue()).doubleValue());
                        break;
                    case 1:
                        // String values are passed through convertImgPath together with the
                        // theme's originImgPath before being stored. Type codes other than 0 to 2
                        // are skipped.
                        PreferenceUtils.putString2(setting.getKey(), NoteRepository.convertImgPath((String) setting.getValue(), oldImgPath));
                        break;
                    case 2:
                        PreferenceUtils.putBoolean2(setting.getKey(), (Boolean) setting.getValue());
                        break;
                }
            }
        }

        // Confirming restarts the app through AppContextHolder. Cancelling keeps the preferences
        // already written but does not restart.
        DialogUtils.showMessageDialog(ThemeManageActivity.this, isNightMode(), getString(2131888544), getString(2131888124), getString(2131887792), getString(2131887793), false, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String input) {
                AppContextHolder.restartApp();
            }

            @Override
            public void onCancel() {

            }
        }, null);
    }

    /**
     * Opens the dialog prefilled with the row's name and note, and on confirm updates both plus
     * updateTime. The list refreshes only if save() succeeds.
     */
    private void editTheme(int index) {
        final NoteTheme theme = adapter.getData().get(index);
        DialogUtils.showValidatedDialog(ThemeManageActivity.this, isNightMode(), getString(2131887806), null,
                null, theme.getName(), theme.getNote(), 0, true, new DialogUtils.ReplaceTextListener() {

                    @Override
                    public void onReplace(String name, String note, int index) {
                        theme.setName(name);
                        theme.setNote(note);
                        theme.setUpdateTime(System.currentTimeMillis());
                        if (theme.save()) {
                            ToastHelper.showShortToast(getString(2131887804));
                            refreshLayout.autoRefresh();
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
    }

    /**
     * A synchronous query replaces the adapter's data with every theme, sorted by sortIndex
     * ascending. It then toggles the empty view and ends the refresh spinner that started the
     * load.
     */
    private void reloadThemes() {
        List<NoteTheme> themes = LitePal.order("sortIndex asc").find(NoteTheme.class);
        adapter.setNewInstance(themes);
        if (CollectionUtils.isEmpty(themes)) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        refreshLayout.finishRefresh();
    }

    private void addTheme(String name, String note) {
        try {
            // Captures the current settings for groups 0 to 6 as the theme content. Any exception
            // here or in save is printed, and nothing is shown to the user.
            String content = NoteRepository.buildSettingsJson(new int[]{0, 1, 2, 3, 4, 5, 6});
            NoteTheme theme = new NoteTheme();
            theme.setContent(content);
            theme.setCreateTime(System.currentTimeMillis());
            theme.setUpdateTime(System.currentTimeMillis());
            theme.setName(name);
            theme.setNote(note);
            // Every theme created here gets sortIndex 0, so among those themes the "sortIndex asc"
            // order is left to the database.
            theme.setSortIndex(0);
            if (theme.save()) {
                ToastHelper.showShortToast(getString(2131887863));
                refreshLayout.autoRefresh();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initView(Bundle bundle) {
        refreshLayout = findViewById(me.zhouzhuo810.zznote.R.id.srl);
        recyclerView = findViewById(R.id.rv);
        // Turning off change animations stops rows from flashing when their data is replaced. The
        // cast assumes the default SimpleItemAnimator.
        if (recyclerView.getItemAnimator() != null) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        emptyView = findViewById(me.zhouzhuo810.zznote.R.id.tv_empty);
        fab = findViewById(me.zhouzhuo810.zznote.R.id.fab);
        FontThemeUtils.applyIconTheme(fab);
    }

    /**
     * Finishes with the same fade transition as the back button.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(2130772076, 2130772076);
    }

    @Override
    protected void onSwipeBack() {

    }
}
