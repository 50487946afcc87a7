/*
 * Lets the user reorder, switch on or off, and rename the markdown toolbar functions: a horizontal
 * grid preview sits above a list that can be sorted by dragging. The list is loaded with
 * FunctionMarkdownUtils.loadFunctionList(true) and the preview with loadFunctionList(false). Drag
 * end, the two toggles and reset all go through saveMarkdownOrder, which persists the list
 * adapter's data and then reloads the preview. Renames are stored in preferences under a key per
 * function code and reload both lists. A FunctionMdOrderChangeEvent delivered on the main thread
 * reloads only the preview.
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

import me.zhouzhuo810.zznote.common.bean.FunctionMarkdownEntity;
import me.zhouzhuo810.zznote.event.FunctionMdOrderChangeEvent;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.FontThemeUtils;
import me.zhouzhuo810.zznote.utils.FunctionMarkdownUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.setting.SettingColorCodeActivity;
import me.zhouzhuo810.zznote.view.adapter.FlexibleDividerDecoration;
import me.zhouzhuo810.zznote.view.adapter.FunctionMarkdownSortRvAdapter;
import me.zhouzhuo810.zznote.view.adapter.FunctionMarkdownToolAdapter;
import me.zhouzhuo810.zznote.view.adapter.VerticalDividerItemDecoration;
import me.zhouzhuo810.zznote.view.adapter.callback.ItemDragAndSwipeCallback;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixLinearLayoutManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;

import theme.DisposableHolder;

public class FunctionOrderMarkdownActivity extends BaseActivity {

    private RecyclerView markdownToolBarRecycler;
    /**
     * Filled only through refreshMarkdownToolList, so it shows what was last loaded from
     * FunctionMarkdownUtils.
     */
    private FunctionMarkdownToolAdapter markdownToolAdapter;
    /**
     * Its getData() list is what saveMarkdownOrder persists; edits made in place to its entities
     * reach storage only when that save runs.
     */
    private FunctionMarkdownSortRvAdapter markdownSortAdapter;
    /**
     * Must exist before the first switchDayNightMode call at the end of initView, which
     * dereferences it.
     */
    private DisposableHolder markdownThemeHelper;
    private TextView markdownResetView;

    @Override
    public void initView(Bundle savedInstanceState) {
        TextView tvTitle = findViewById(R.id.tv_title);
        // The title is set here to a string resource.
        tvTitle.setText(2131888252);
        ImageView backIv = findViewById(R.id.iv_back);
        // Back closes the screen and passes the same animation for enter and exit.
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });
        markdownResetView = findViewById(2131298272);
        // Here reset runs straight away, with no confirmation dialog.
        markdownResetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetMarkdownToDefault();
            }
        });
        markdownToolBarRecycler = findViewById(2131297909);
        // Uses its own preference key and falls back to a single row when none is stored.
        int lineNum = PreferenceUtils.getIntOrDefault("sp_key_of_tool_bar_lines_markdown", 1);
        // With HORIZONTAL orientation the span count is the row count; 1 row with 7 items lays out
        // as 7 columns.
        markdownToolBarRecycler.setLayoutManager(new FixGridLayoutManager(this, lineNum, RecyclerView.HORIZONTAL, false));
        markdownToolBarRecycler.addItemDecoration(new VerticalDividerItemDecoration.Builder(this).sizeProvider(new FlexibleDividerDecoration.DividerSizeProvider() {
            @Override
            public int getDividerSize(int position, RecyclerView parent) {
                // Every gap gets the same size whatever its position.
                return FontThemeUtils.getDividerSize(null);
            }
        }).build());
        // Created empty and filled by refreshMarkdownSortList below, so it must be assigned before
        // that call.
        markdownToolAdapter = new FunctionMarkdownToolAdapter(this, null);
        markdownToolBarRecycler.setAdapter(markdownToolAdapter);

        RecyclerView markdownSortRecycler = findViewById(2131297897);
        markdownSortRecycler.setLayoutManager(new FixLinearLayoutManager(this));

        markdownSortAdapter = new FunctionMarkdownSortRvAdapter(null);
        // The callback wraps the adapter and the helper is attached to the list; dragging is tied
        // to the child view with id 2131296815, and false means a long press does not start a
        // drag, leaving long press to the listener below.
        ItemDragAndSwipeCallback callback = new ItemDragAndSwipeCallback(markdownSortAdapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(markdownSortRecycler);
        markdownSortAdapter.enableDragItem(helper, 2131296815, false);
        markdownSortAdapter.setItemDragListener(markdownDragListener);
        markdownSortAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                List<FunctionMarkdownEntity> data = markdownSortAdapter.getData();
                // An out-of-range position is still reported as handled.
                if (position < 0 || position >= data.size()) {
                    return true;
                }
                FunctionMarkdownEntity functionEntity = data.get(position);
                // Only code 17 opens a settings screen; other codes do nothing but still consume
                // the long click.
                switch (functionEntity.getFunctionCode()) {
                    default:
                        break;
                    case 17: {
                        Intent intent = new Intent(FunctionOrderMarkdownActivity.this, SettingColorCodeActivity.class);
                        startActivity(intent);
                        break;
                    }
                }
                return true;
            }
        });
        markdownSortAdapter.setOnItemChildClickListener(new OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                List<FunctionMarkdownEntity> data = markdownSortAdapter.getData();
                // Both checks guard against clicks that arrive while the list is being replaced.
                if (data == null) return;
                if (position < 0 || position >= data.size()) {
                    return;
                }
                FunctionMarkdownEntity functionEntity = data.get(position);
                int i = view.getId();
                if (i == 2131297550) {
                    // Flips the flag between 0 and 1; any nonzero value becomes 0. The redraw
                    // comes before the save, so if saving fails the exception is only logged and
                    // the screen keeps the flipped state.
                    functionEntity.setEnable(functionEntity.getEnable() == 0 ? 1 : 0);
                    markdownSortAdapter.notifyDataSetChanged();
                    try {
                        saveMarkdownOrder();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (i == R.id.tv_name) {
                    // The edit dialog is prefilled with the function's current name.
                    DialogUtils.showPlainEditDialog(FunctionOrderMarkdownActivity.this, isNightMode(), getString(2131887806), functionEntity.getName(), true, new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String editText) {
                            // The key is the markdown prefix plus the function code; for code 17
                            // it is sp_key_of_tool_markdown_text_header17. Both lists are then
                            // reloaded from storage.
                            PreferenceUtils.putString2("sp_key_of_tool_markdown_text_header" + functionEntity.getFunctionCode(), editText);
                            ToastHelper.showShortToast(getString(2131887936));
                            refreshMarkdownSortList();
                        }

                        @Override
                        public void onCancel() {

                        }
                    }, null);
                } else if (i == 2131297551) {
                    // The same 0/1 flip, applied to the text flag.
                    functionEntity.setEnableText(functionEntity.getEnableText() == 0 ? 1 : 0);
                    markdownSortAdapter.notifyDataSetChanged();
                    try {
                        saveMarkdownOrder();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        markdownSortRecycler.setAdapter(markdownSortAdapter);
        // Comes after setAdapter and after the preview adapter is created, because it fills both
        // adapters.
        refreshMarkdownSortList();

        markdownThemeHelper = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, 2130970807)
                .textColor(2131298206, 2130970799)
                .backgroundColor(2131297594, 2130970806)
                .backgroundColor(2131297909, 2130970792)
                .backgroundColor(2131297546, 2130970792)
                .backgroundColor(2131297897, 2130970792)
                .backgroundColor(2131297504, 2130970797)
                .backgroundColor(2131297506, 2130970797)
                .create();
        // Applies the initial theme; it needs markdownThemeHelper built just above, and failures
        // are only logged.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetMarkdownToDefault() {
        // Replaces the list with the defaults and persists them at once; the toast appears only if
        // saving does not throw.
        markdownSortAdapter.setNewInstance(FunctionMarkdownUtils.defaultFunctionList());
        try {
            saveMarkdownOrder();
            ToastHelper.showShortToast(getString(2131887825));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshMarkdownSortList() {
        // Reloading from storage discards any in-memory changes that have not been saved.
        markdownSortAdapter.setNewInstance(FunctionMarkdownUtils.loadFunctionList(true));
        refreshMarkdownToolList();
    }

    private void refreshMarkdownToolList() {
        markdownToolAdapter.updateAll(FunctionMarkdownUtils.loadFunctionList(false));
    }

    private void saveMarkdownOrder() throws JSONException{
        List<FunctionMarkdownEntity> list = markdownSortAdapter.getData();
        // With no data, nothing is saved and the preview is not reloaded.
        if (list == null) return;
        // Persists order and flags together, then reloads the preview from FunctionMarkdownUtils
        // rather than from the in-memory list.
        FunctionMarkdownUtils.saveFunctionList(list);
        refreshMarkdownToolList();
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
    OnItemDragListener markdownDragListener = new OnItemDragListener() {
        @Override
        public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
        }

        @Override
        public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
        }

        @Override
        public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
            try {
                markdownSortAdapter.notifyDataSetChanged();
                saveMarkdownOrder();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFunctionMdOrderChangeEvent(FunctionMdOrderChangeEvent event) {
        // Only the preview is reloaded; the editable list is left untouched.
        refreshMarkdownToolList();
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
            markdownThemeHelper.setTheme(2131952037);
        } else {
            markdownThemeHelper.setTheme(2131951969);
        }
    }

}
