/*
 * Lets the user reorder, switch on or off, and rename toolbar functions: a horizontal grid
 * previews the toolbar above a vertical list that can be sorted by dragging. The sort list is
 * loaded with FunctionSortUtils.loadFunctionSort(true) and the preview with
 * loadFunctionSort(false). Drag end, the two toggles and reset all go through saveOrder, which
 * persists the sort adapter's data and then reloads the preview. Renames are stored in preferences
 * under a key per function code and reload both lists. A FunctionOrderChangeEvent delivered on the
 * main thread reloads only the preview.
 */
package me.zhouzhuo810.zznote.view.act.toolbar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import me.zhouzhuo810.zznote.R;

import java.util.List;

import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemDragListener;
import com.chad.library.adapter.base.listener.OnItemLongClickListener;

import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.event.FunctionOrderChangeEvent;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.FunctionSortUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingColorCodeActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingMindMapActivity;
import me.zhouzhuo810.zznote.view.adapter.FlexibleDividerDecoration;
import me.zhouzhuo810.zznote.view.adapter.FunctionSortNewRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FunctionToolAdapter;
import me.zhouzhuo810.zznote.view.adapter.VerticalDividerItemDecoration;
import me.zhouzhuo810.zznote.view.adapter.callback.ItemDragAndSwipeCallback;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import theme.DisposableHolder;

public class FunctionOrderActivity extends BaseActivity {

    private RecyclerView toolBarRecycler;
    /**
     * Filled only through refreshToolList, so it shows what was last loaded from
     * FunctionSortUtils, not the unsaved in-memory list.
     */
    private FunctionToolAdapter toolAdapter;
    /**
     * Its getData() list is what saveOrder persists, so edits made in place to its entities reach
     * storage only when saveOrder runs.
     */
    private FunctionSortNewRvAdapter sortAdapter;
    /**
     * Built at the end of initView; switchDayNightMode dereferences it, so it must exist before
     * that first call.
     */
    private DisposableHolder themeHelper;
    private TextView resetView;

    @Override
    public void initView(Bundle savedInstanceState) {
        ImageView backIv = findViewById(R.id.iv_back);
        // Back closes the screen and passes the same animation for enter and exit.
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });
        resetView = findViewById(2131298272);
        // Reset asks for confirmation first; only onConfirm restores the defaults, and cancel
        // leaves the list as it is.
        resetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.showSimpleMessageDialog(FunctionOrderActivity.this, isNightMode(), getString(2131887828), getString(2131887829), true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String editText) {
                        resetToDefault();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
        toolBarRecycler = findViewById(2131297909);
        // Falls back to 2 rows when the preference has never been set.
        int lineNum = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines", 2);
        // With HORIZONTAL orientation the span count is the number of rows, so items fill columns;
        // for example, 2 rows with 7 items give 4 columns.
        toolBarRecycler.setLayoutManager(new FixGridLayoutManager(this, lineNum, RecyclerView.HORIZONTAL, false));
        toolBarRecycler.addItemDecoration(new VerticalDividerItemDecoration.Builder(this).sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
            @Override
            public int getDividerSize(int position, RecyclerView parent) {
                // Every gap gets the same size whatever its position.
                return FontThemeUtils.getDividerSize(null);
            }
        }).build());
        // Created empty; refreshSortList below fills it through refreshToolList, which is why it
        // must exist before that call.
        toolAdapter = new FunctionToolAdapter(this, null);
        toolBarRecycler.setAdapter(toolAdapter);

        RecyclerView sortRecycler = findViewById(2131297897);
        sortRecycler.setLayoutManager(new FixLinearLayoutManager(this));

        sortAdapter = new FunctionSortNewRvAdapter(null);
        // The callback wraps the adapter and the helper is attached to the list; enableDragItem
        // then ties dragging to the child view with id 2131296815, and false means a long press
        // does not start a drag, which leaves long press to the listener below.
        ItemDragAndSwipeCallback callback = new ItemDragAndSwipeCallback(sortAdapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(sortRecycler);
        sortAdapter.enableDragItem(helper, 2131296815, false);
        sortAdapter.setItemDragListener(dragListener);
        sortAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                List<FunctionEntity> data = sortAdapter.getData();
                // An out-of-range position is still reported as handled.
                if (position < 0 || position >= data.size()) {
                    return true;
                }
                FunctionEntity functionEntity = data.get(position);
                // Codes 9 and 23 open their own settings screens; any other code does nothing but
                // still consumes the long click.
                switch (functionEntity.getFunctionCode()) {
                    default:
                        break;
                    case 9: {
                        Intent intent = new Intent(FunctionOrderActivity.this, SettingColorCodeActivity.class);
                        startActivity(intent);
                        break;
                    }
                    case 23: {
                        Intent intent = new Intent(FunctionOrderActivity.this, SettingMindMapActivity.class);
                        startActivity(intent);
                        break;
                    }
                }
                return true;
            }
        });
        sortAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                List<FunctionEntity> data = sortAdapter.getData();
                // Both checks guard against clicks that arrive while the list is being replaced.
                if (data == null) return;
                if (position < 0 || position >= data.size()) {
                    return;
                }
                FunctionEntity functionEntity = data.get(position);
                int i = view.getId();
                if (i == 2131297550) {
                    // Flips the flag between 0 and 1; any nonzero value becomes 0. The redraw
                    // comes before the save, so if saving fails the exception is only logged and
                    // the screen keeps the flipped state.
                    functionEntity.setEnable(functionEntity.getEnable() == 0 ? 1 : 0);
                    sortAdapter.notifyDataSetChanged();
                    try {
                        saveOrder();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (i == R.id.tv_name) {
                    // The edit dialog is prefilled with the function's current name.
                    DialogUtils.showPlainEditDialog(FunctionOrderActivity.this, isNightMode(), getString(2131887806), functionEntity.getName(), true, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String editText) {
                            // The key is the prefix plus the function code; for code 9 it is
                            // sp_key_of_tool_text_header9. Both lists are then reloaded from
                            // storage.
                            PreferenceUtils.putString2("sp_key_of_tool_text_header" + functionEntity.getFunctionCode(), editText);
                            ToastHelper.showShortToast(getString(2131887936));
                            refreshSortList();
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, null);
                } else if (i == 2131297551) {
                    // The same 0/1 flip as above, applied to the text flag.
                    functionEntity.setEnableText(functionEntity.getEnableText() == 0 ? 1 : 0);
                    sortAdapter.notifyDataSetChanged();
                    try {
                        saveOrder();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        sortRecycler.setAdapter(sortAdapter);
        // Comes after setAdapter and after toolAdapter is created, because it fills both adapters.
        refreshSortList();

        themeHelper = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .textColor(2131298206, 2130970799)
                .backgroundColor(2131297594, 2130970806)
                .backgroundColor(2131297909, 2130970792)
                .backgroundColor(2131297546, 2130970792)
                .backgroundColor(2131297897, 2130970792)
                .backgroundColor(2131297504, 2130970797)
                .backgroundColor(2131297506, 2130970797)
                .create();
        // Applies the initial theme; it needs themeHelper built just above, and failures are only
        // logged so setup still completes.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetToDefault() {
        // Replaces the list with the defaults and persists them at once; the toast appears only if
        // saving does not throw.
        sortAdapter.setNewInstance(FunctionSortUtils.getDefaultFunctions());
        try {
            saveOrder();
            ToastHelper.showShortToast(getString(2131887825));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshSortList() {
        // Reloading from storage discards any in-memory changes that have not been saved.
        sortAdapter.setNewInstance(FunctionSortUtils.loadFunctionSort(true));
        refreshToolList();
    }

    private void refreshToolList() {
        toolAdapter.updateAll(FunctionSortUtils.loadFunctionSort(false));
    }

    private void saveOrder() throws JSONException{
        // Persists order and flags together, then reloads the preview from FunctionSortUtils
        // rather than copying the in-memory list.
        FunctionSortUtils.saveFunctionSort(sortAdapter.getData());
        refreshToolList();
    }

    @Override
    public void initEvent() {

    }

    @Override
    public void initData() {

    }

    @Override
    public int getLayoutId() {
        return 2131492917;
    }

    /**
     * Only drag end does work: it redraws the list and saves whatever order the adapter's data
     * holds at that moment.
     */
    OnItemDragListener dragListener = new OnItemDragListener() {
        @Override
        public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
        }

        @Override
        public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
        }

        @Override
        public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
            try {
                sortAdapter.notifyDataSetChanged();
                saveOrder();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFunctionOrderChangeEvent(FunctionOrderChangeEvent event) {
        // Only the preview is reloaded; the editable list is left untouched.
        refreshToolList();
    }

    @Override
    protected void onSwipeBack() {}

    @Override
    public void switchDayNightMode() throws Exception {
        // The base call and transBar run first, then the night or day theme is applied to the
        // colour bindings built in initView.
        super.switchDayNightMode();
        transBar(this);
        if (isNightMode()) {
            themeHelper.setTheme(2131952037);
        } else {
            themeHelper.setTheme(2131951969);
        }
    }

}
