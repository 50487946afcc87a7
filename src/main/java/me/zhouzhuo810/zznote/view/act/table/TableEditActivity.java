/*
 * Edits one stored note table. loadTable reads the NoteTableRow and NoteTableCol records for
 * tableId into rows, or builds a blank 5x5 table, and the widget pulls text, measured sizes and
 * styles back out of rows through the cell factory and CellDrawer. Taps move selectedRow and
 * selectedCol, and the reorderable function grid applies edits to that cell, its row, its column
 * or the whole table. Structural edits change rows first and then post a setSize on the widget.
 * Saving rewrites every stored row and cell, then captures the table as a compressed image whose
 * path is returned, unless preview is skipped.
 */
package me.zhouzhuo810.zznote.view.act.table;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import theme.DisposableHolder;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.keqiang.table.Table;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;
import com.zxy.tiny.Tiny;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import com.zxy.tiny.callback.FileCallback;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.common.bean.TableFunctionEntity;
import me.zhouzhuo810.zznote.entity.NoteTable;
import me.zhouzhuo810.zznote.entity.NoteTableCol;
import me.zhouzhuo810.zznote.entity.NoteTableRow;
import me.zhouzhuo810.zznote.utils.BitmapUtils;
import me.zhouzhuo810.zznote.utils.ClipboardUtils;
import me.zhouzhuo810.zznote.utils.ColorPickerUtils;
import me.zhouzhuo810.zznote.utils.DialogUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.FunctionSortUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.TableFunctionSortRvAdapter;
import me.zhouzhuo810.zznote.widget.TableCellDraw;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;

import org.litepal.LitePal;

import com.keqiang.table.interfaces.CellClickListener;
import com.keqiang.table.interfaces.CellFactory;
import com.keqiang.table.interfaces.TableHost;
import com.keqiang.table.model.CellContent;
import com.keqiang.table.model.ColumnInfo;
import com.keqiang.table.model.RowInfo;

/**
 * Editor screen for one stored table: keeps the cell model in rows (row-major, each RowData owning
 * its cells) and pushes size changes to the table widget via
 * getTableData().setSize(rowCount, colCount).
 */
public class TableEditActivity extends BaseActivity {

    /**
     * Theme holder over the title views. switchDayNightMode re-themes all of them by swapping one
     * style on it.
     */
    private DisposableHolder titleBar;
    private SwipeRecyclerView recyclerView;
    /**
     * Read from the "noNeePreview" extra. When true, a successful save finishes without capturing
     * an image or setting a result.
     */
    private boolean skipPreview;
    /**
     * Its checked state turns on manual sizing. The cell factory then returns stored heights and
     * widths, widget drag-resize is enabled, and the state is persisted as the table's handWH
     * flag.
     */
    private SwitchCompat handWHSwitch;
    private TableFunctionSortRvAdapter functionAdapter;
    /**
     * Key of the NoteTable being edited. It comes from the intent on first creation and from the
     * saved bundle after recreation, and every load, delete and save query uses it.
     */
    private long tableId;
    /**
     * Package-visible so RowDeleteConfirm and RowDeleteRunnable can post the row-count change to
     * it.
     */
    Table tableView;
    /**
     * One measuring paint shared by every cell's measureHeight and measureWidth. Each measure sets
     * the text size for its own cell first, so no code may rely on the size left behind by another
     * cell.
     */
    private Paint mTextPaint;
    /**
     * Layout params in place before exportAsImage resized the view to its content. They are
     * restored on the failure, success and error exits of the export.
     */
    private ViewGroup.LayoutParams savedLayoutParams;
    /**
     * Selected cell, read by the function grid and by CellDrawer for the highlight border. A value
     * of -1 means no selection and is set only before an image capture, so no highlight is drawn.
     * Deleting a row or column resets both to 0.
     */
    int selectedRow = 0;
    int selectedCol = 0;

    // 剪切暂存的单元格
    private CellData copiedCell;

    // 保存样式暂存（保存样式时记录，恢复/应用样式时使用）
    private boolean hasSavedStyle;
    /**
     * Style snapshot taken by function 13 and applied by functions 14, 19, 20 and 39. Text and
     * border width are not part of it, so applying a style never changes either.
     */
    private boolean savedBold, savedItalic;
    private int savedTextColor, savedTextSize;
    private int savedBgColor;
    private int savedBorderColor, savedGravity, savedPadding;

    @Override
    public int getLayoutId() {
        // Turns off the swipe-back gesture for this page; onSwipeBack is also left empty.
        swipeback.SwipeBackSupport.getPage(this)
                .setEnabled(false);
        return R.layout.activity_table_edit;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Binds the title text colour and the header and page backgrounds to theme attributes, so
        // switchDayNightMode can re-theme them by changing one style.
        titleBar = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, R.attr.themeTitleTextColor)
                .backgroundColor(R.id.header_background, R.attr.themeMainBg)
                .backgroundColor(2131297554, R.attr.themePageBg)
                .create();

        Intent intent = getIntent();
        skipPreview = intent.getBooleanExtra("noNeePreview", false);
        // After recreation the id comes from the bundle written in onSaveInstanceState rather than
        // from the intent. If no NoteTable matches the id, loadTable builds a blank 5x5 table.
        if (savedInstanceState == null) {
            tableId = getIntent().getLongExtra("tableId", 0);
        } else {
            tableId = savedInstanceState.getLong("tableId");
        }
        recyclerView = findViewById(R.id.rv);
        handWHSwitch = findViewById(R.id.sc_hand_wh);
        int color = DrawableUtils.getThemeColor();
        setSwitchCompatColor(handWHSwitch, color);
        // Long-press drag reorders the function buttons. The move listener and the idle-state
        // listener below keep the adapter list and the persisted order in step.
        recyclerView.setLongPressDragEnabled(true);

        // The adapter starts empty; loadFunctions fills it once the layout manager and adapter are
        // attached.
        functionAdapter = new TableFunctionSortRvAdapter(this, null);
        functionAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // position indexes the user-sorted list. onFunctionSelected maps it to the entry's
                // function code, so reordering never changes what a button does.
                onFunctionSelected(position);
            }
        });
        recyclerView.setOnItemMoveListener(new OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {
                // ignore
            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                // Items may only move among items of the same view type.
                if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                    return false;
                }
                // Adjacent swaps move the dragged entry one slot at a time and keep the relative
                // order of the others. Example: moving index 1 to 3 in A B C D swaps (1,2) then
                // (2,3), giving A C D B. A negative position, meaning the holder is no longer
                // bound, rejects the move.
                int srcIndex = srcHolder.getBindingAdapterPosition();
                int targetIndex = targetHolder.getBindingAdapterPosition();
                if (srcIndex >= 0 && targetIndex >= 0) {
                    List<TableFunctionEntity> dateList = functionAdapter.getData();
                    if (srcIndex < targetIndex) {
                        for (int i = srcIndex; i < targetIndex; i++) {
                            Collections.swap(dateList, i, i + 1);
                        }
                    } else {
                        for (int i = srcIndex; i > targetIndex; i--) {
                            Collections.swap(dateList, i, i - 1);
                        }
                    }
                    functionAdapter.notifyItemMoved(srcIndex, targetIndex);
                    return true;
                }
                return false;
            }
        });
        recyclerView.setOnItemStateChangedListener(new OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder srcHolder, int state) {
                // When a drag ends, the full list is rebound and the new order is saved. A failed
                // save is only logged, so the on-screen order stays for this session but is not
                // persisted.
                if (state == OnItemStateChangedListener.ACTION_STATE_IDLE) {
                    functionAdapter.notifyDataSetChanged();
                    try {
                        FunctionSortUtils.saveTableFunctionSort(functionAdapter.getData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        int spanCount = 3;
        recyclerView.setLayoutManager(new FixGridLayoutManager(this, spanCount, RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(functionAdapter);
        loadFunctions();
        tableView = findViewById(R.id.tb_view);

        // Save button. throttleFirst ignores further clicks for one second after the first, so
        // quick repeated taps start one save. AutoDispose ties the subscription to the activity
        // lifecycle.
        rxview.ViewClicks
                .clicks((TextView) findViewById(2131298275))
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<Unit>() {
            @Override
            public void accept(Unit obj) {
                saveTable();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                throwable.printStackTrace();
            }
        });

        ImageView backBtn = findViewById(R.id.iv_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirm saves, and saveTable finishes the screen only on success. Cancel
                // discards unsaved edits and finishes at once, the same flow as onBackPressed.
                DialogUtils.showSimpleMessageDialog(TableEditActivity.this, isNightMode(), getString(R.string.quit_table_edit), getString(R.string.leave_table_msg), false, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String content) {
                        DialogUtils.dismissMessageDialog();
                        saveTable();
                    }

                    @Override
                    public void onCancel() {
                        DialogUtils.dismissMessageDialog();
                        finish();
                        overridePendingTransition(2130772076, 2130772076);
                    }
                });
            }
        });

        // Cells are at least 50dp wide and 30dp high even when empty. Row and column highlighting
        // is off, so the only selection cue is CellDrawer's accent border on the selected cell.
        tableView.getTableConfig().setMinColumnWidth(UiUtils.dpToPxInt(50));
        tableView.getTableConfig().setMinRowHeight(UiUtils.dpToPxInt(30));
        tableView.getTableConfig().setHighLightSelectRow(false);
        tableView.getTableConfig().setHighLightSelectColumn(false);
        // A tap first selects the cell and redraws. The edit dialog opens on the first tap only
        // when the cell is empty and no cut is pending; otherwise it takes a second tap on the
        // already selected cell. Example: tapping a cell holding "x" once selects it, and tapping
        // it again opens the editor.
        tableView.getTouchHelper().setCellClickListener(new CellClickListener() {
            @Override
            public void onClick(int row, int col) {
                // Taps on coordinates with no cell in the model are ignored and do not change the
                // selection.
                if (row >= rows.size() || col >= rows.get(row).cells.size()) {
                    return;
                }
                boolean sameCell = (selectedRow == row && selectedCol == col);
                selectedRow = row;
                selectedCol = col;
                tableView.asyncReDraw();
                // Text and text size are read after the selection moves. textSize is captured for
                // the confirm handler below.
                String text = rows.get(selectedRow).cells.get(selectedCol).text;
                int textSize = rows.get(selectedRow).cells.get(selectedCol).textSize;
                if (copiedCell != null || !TextUtils.isEmpty(text)) {
                    if (!sameCell) {
                        return;
                    }
                }
                DialogUtils.showSimpleInputDialog(TableEditActivity.this, isNightMode(), getString(R.string.edit_cell), text, true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String content) {
                        // Writes through the tapped row and col captured by this listener, not the
                        // current selection. refreshTable then re-measures the cell so the new
                        // text gets its size.
                        rows.get(row).cells.get(col).text = content;
                        mTextPaint.setTextSize(textSize);
                        refreshTable();
                    }

                    @Override
                    public void onCancel() {
                    }
                }, null);
            }
        });
        // On finger-up in manual mode, copies the widget's dragged row heights and column widths
        // into the model. Returning false leaves the event to the widget's own handling.
        tableView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (handWHSwitch.isChecked()) {
                        syncCellSizes();
                    }
                }
                return false;
            }
        });


        // The paint and the empty rows list must exist before the factory and drawer are queried
        // and before loadTable, which resets the paint size and fills rows.
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(UiUtils.dpToPxInt(17));
        mTextPaint.setColor(0xFF000000);
        rows = new ArrayList<>();
        tableView.setCellDraw(new CellDrawer());
        // Builds each cell's content from rows. A cell with no model entry gets empty content
        // measuring 10dp wide and the paint's current text size plus 4dp high.
        tableView.setCellFactory(new CellFactory() {

            @Override
            public CellContent get(final int row, final int col) {
                if (row >= rows.size() || col >= rows.get(row).cells.size()) {
                    return new CellContent("") {
                        @Override
                        public int measureHeight() {
                            return (int) mTextPaint.getTextSize() + UiUtils.dpToPxInt(4);
                        }

                        @Override
                        public int measureWidth() {
                            return UiUtils.dpToPxInt(10);
                        }
                    };
                }
                CellContent cell = new CellContent(rows.get(row).cells.get(col).text) {

                    @Override
                    public int measureHeight() {
                        // In manual mode a stored positive height is returned as is. Otherwise the
                        // height is the line count times the font's bottom-to-top span, plus
                        // padding on both sides, rounded, and written back to the row so saving
                        // keeps it. Example: a span of 22.4px, text "a\nb" and padding 5 give
                        // 22.4*2+10+0.5 = 55.3, stored as 55. split drops trailing empty pieces,
                        // so "a\n" counts as one line. Every cell of a row writes the same field,
                        // so the value kept is the last one measured.
                        int newHeight = rows.get(row).height;
                        if (handWHSwitch.isChecked() && newHeight > 0) {
                            return newHeight;
                        }
                        int padding = rows.get(row).cells.get(col).padding;
                        String text = (String) getData();
                        int lines = text != null ? text.split("\n").length : 1;
                        mTextPaint.setTextSize(rows.get(row).cells.get(col).textSize);
                        Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
                        newHeight = (int) ((fontMetrics.bottom - fontMetrics.top) * lines + padding * 2 + 0.5f);
                        rows.get(row).height = newHeight;
                        return newHeight;
                    }

                    // Column width. The widest line measured at the cell's text size plus padding
                    // on both sides. mTextPaint is shared, so its size is set for this cell first.
                    @Override
                    public int measureWidth() {
                        // In manual mode a stored positive width is returned as is. Otherwise the
                        // widest line is rounded half up, padding is added on both sides, and the
                        // total is stored in colWidth for saving. Example: lines measuring 80.2
                        // and 101.6 with padding 4 give 102+8 = 110.
                        int newWidth = rows.get(row).cells.get(col).colWidth;
                        if (handWHSwitch.isChecked() && newWidth > 0) {
                            return newWidth;
                        }
                        int padding = rows.get(row).cells.get(col).padding;
                        mTextPaint.setTextSize(rows.get(row).cells.get(col).textSize);
                        String text = (String) getData();
                        double maxWidth = 0;
                        // Null text measures zero, so the width is the padding alone.
                        if (text != null) {
                            String[] lines = text.split("\n");
                            for (String line : lines) {
                                maxWidth = Math.max(mTextPaint.measureText(line), maxWidth);
                            }
                        }
                        newWidth = (int) (maxWidth + 0.5);
                        rows.get(row).cells.get(col).colWidth = newWidth + padding * 2;
                        return newWidth + padding * 2;
                    }
                };
                return cell;
            }
        });
        // Runs after the factory and drawer are installed. It restores the switch state, which the
        // two lines after it read to set the drag-resize mode.
        loadTable();
        // Drag-resize of columns and rows is enabled only in manual mode: the widget receives 2
        // when the switch is checked and 0 otherwise.
        tableView.getTableConfig().setColumnDragChangeWidthType(handWHSwitch.isChecked() ? 2 : 0);
        tableView.getTableConfig().setRowDragChangeHeightType(handWHSwitch.isChecked() ? 2 : 0);
        // Turning manual mode on first copies the widget's current sizes into the model, so the
        // stored sizes the factory now returns match what is shown. Either way refreshTable
        // re-measures the cells.
        handWHSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tableView.getTableConfig().setColumnDragChangeWidthType(isChecked ? 2 : 0);
                tableView.getTableConfig().setRowDragChangeHeightType(isChecked ? 2 : 0);
                if (isChecked) {
                    syncCellSizes();
                    ToastHelper.showShortToast(getString(R.string.hand_adjust_on));
                }
                refreshTable();
            }
        });

        // A theme-switch failure is only logged, so the screen still opens.
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly. Confirm saves and finishes only when the save succeeds;
        // cancel discards edits and finishes.
        DialogUtils.showSimpleMessageDialog(this, isNightMode(), getString(R.string.quit_table_edit), getString(R.string.leave_table_msg), false, new DialogUtils.TextInputListener() {
            @Override
            public void onConfirm(String content) {
                DialogUtils.dismissMessageDialog();
                saveTable();
            }

            @Override
            public void onCancel() {
                DialogUtils.dismissMessageDialog();
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the table id survives recreation. initView rebuilds rows from the database through
        // loadTable, so unsaved edits are not carried over.
        outState.putLong("tableId", tableId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void switchDayNightMode() throws Exception {
        // Calls super first, then sets the title style and switch text colour: white text at
        // night, black by day.
        super.switchDayNightMode();
        transBar(this);
        if (isNightMode()) {
            titleBar.setTheme(R.style.NightTheme);
            handWHSwitch.setTextColor(Color.WHITE);
        } else {
            titleBar.setTheme(R.style.DayTheme);
            handWHSwitch.setTextColor(Color.BLACK);
        }
    }

    private void loadFunctions() {
        // Restores the button order saved after each drag.
        List<TableFunctionEntity> list = FunctionSortUtils.loadTableFunctionSort();
        functionAdapter.updateAll(list);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initEvent() {
    }

    @Override
    protected void onSwipeBack() {
    }

    /**
     * 函数列表点击回调
     */
    private void onFunctionSelected(int position) {
        // Does nothing without a usable selection: selectedRow or selectedCol at -1 after an image
        // capture, an empty model, or an index past the end.
        if (selectedRow == -1 || selectedCol == -1 || selectedRow >= rows.size() || selectedCol >= rows.get(selectedRow).cells.size()) {
            return;
        }

        // 读取当前单元格样式
        boolean cellBold = rows.get(selectedRow).cells.get(selectedCol).bold;
        boolean cellItalic = rows.get(selectedRow).cells.get(selectedCol).italic;
        int cellBgColor = rows.get(selectedRow).cells.get(selectedCol).bgColor;
        int cellTextColor = rows.get(selectedRow).cells.get(selectedCol).textColor;
        int cellTextSize = rows.get(selectedRow).cells.get(selectedCol).textSize;
        String cellText = rows.get(selectedRow).cells.get(selectedCol).text;
        int cellBorderColor = rows.get(selectedRow).cells.get(selectedCol).borderColor;
        int cellBorderWidth = rows.get(selectedRow).cells.get(selectedCol).borderWidth;
        int cellGravity = rows.get(selectedRow).cells.get(selectedCol).gravity;
        int cellPadding = rows.get(selectedRow).cells.get(selectedCol).padding;

        List<TableFunctionEntity> list = functionAdapter.getData();
        TableFunctionEntity item = null;
        // A position outside the adapter's list ends the call without any action.
        if (list != null && position >= 0 && position < list.size()) {
            item = list.get(position);
        } else {
            return;
        }
        // Dispatch uses the entry's function code, not its list position. Every case works from
        // the style values read above, so row, column and table operations take the selected
        // cell's value as their base.
        switch (item.getFunctionCode()) {
            case 0:
                // Same editor as a tap. selectedRow and selectedCol are read when the dialog is
                // confirmed.
                DialogUtils.showSimpleInputDialog(this, isNightMode(), getString(R.string.edit_cell), cellText, true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String input) {
                        rows.get(selectedRow).cells.get(selectedCol).text = input;
                        refreshTable();
                    }

                    @Override
                    public void onCancel() {

                    }
                }, null);
                break;
            case 1:
                // Toggles bold on this cell only. Style-only changes redraw with asyncReDraw and
                // skip re-measuring, since the measure code does not read bold, italic or colours.
                rows.get(selectedRow).cells.get(selectedCol).bold = !cellBold;
                tableView.asyncReDraw();
                break;
            case 2:
                rows.get(selectedRow).cells.get(selectedCol).italic = !cellItalic;
                tableView.asyncReDraw();
                break;
            case 3:
                // Raises the text size by 4dp converted to pixels, then refreshTable re-measures
                // the cell. Case 4 subtracts the same step.
                rows.get(selectedRow).cells.get(selectedCol).textSize = cellTextSize + UiUtils.dpToPxInt(4);
                refreshTable();
                break;
            case 4:
                rows.get(selectedRow).cells.get(selectedCol).textSize = cellTextSize - UiUtils.dpToPxInt(4);
                refreshTable();
                break;
            case 5:
                // The picker receives the coordinates now, so the chosen colour lands on this cell
                // even if the selection changes before the picker returns.
                pickTextColor(selectedRow, selectedCol, cellTextColor);
                break;
            case 6:
                pickCellBackground(selectedRow, selectedCol, cellBgColor);
                break;

            // ===== 插入/删除行列 =====
            case 7:
                // Row and column inserts and deletes change rows first, then post a setSize built
                // from the count read before the change, plus or minus one.
                insertRowAbove(selectedRow);
                break;
            case 8:
                insertRowBelow(selectedRow);
                break;
            case 9:
                insertColumnBefore(selectedCol);
                break;
            case 10:
                insertColumnAfter(selectedCol);
                break;
            case 11:
                deleteRow(selectedRow);
                break;
            case 12:
                deleteColumn(selectedCol);
                break;

            // ===== 保存/恢复样式 =====
            case 13:
                // Records the snapshot only; nothing is redrawn.
                hasSavedStyle = true;
                savedBold = cellBold;
                savedItalic = cellItalic;
                savedTextColor = cellTextColor;
                savedTextSize = cellTextSize;
                savedBgColor = cellBgColor;
                savedBorderColor = cellBorderColor;
                savedGravity = cellGravity;
                savedPadding = cellPadding;
                break;
            case 14:
                // Without a saved snapshot the apply functions only show a hint. The same guard
                // precedes functions 19, 20 and 39.
                if (!hasSavedStyle) {
                    ToastHelper.showShortToast(getString(R.string.copy_style_first));
                    break;
                }
                rows.get(selectedRow).cells.get(selectedCol).textSize = savedTextSize;
                rows.get(selectedRow).cells.get(selectedCol).textColor = savedTextColor;
                rows.get(selectedRow).cells.get(selectedCol).bgColor = savedBgColor;
                rows.get(selectedRow).cells.get(selectedCol).borderColor = savedBorderColor;
                rows.get(selectedRow).cells.get(selectedCol).italic = savedItalic;
                rows.get(selectedRow).cells.get(selectedCol).bold = savedBold;
                rows.get(selectedRow).cells.get(selectedCol).gravity = savedGravity;
                rows.get(selectedRow).cells.get(selectedCol).padding = savedPadding;
                refreshTable();
                break;

            // ===== 复制/粘贴单元格 =====
            case 15:
                // Copies the text only; the cell's style stays where it is.
                ClipboardUtils.copyToClipboard("", cellText);
                ToastHelper.showShortToast(getString(R.string.copy_cell_done));
                break;
            case 16:
                // A pending cut takes priority over the clipboard: the cut cell's text moves here,
                // the cut cell is emptied, and the pending cut is cleared. Without a cut,
                // clipboard text is pasted, and a null clipboard shows a hint instead.
                if (copiedCell != null) {
                    rows.get(selectedRow).cells.get(selectedCol).text = copiedCell.text;
                    copiedCell.text = "";
                    copiedCell = null;
                    refreshTable();
                } else {
                    CharSequence clipboardText = ClipboardUtils.getClipboardText();
                    if (clipboardText != null) {
                        rows.get(selectedRow).cells.get(selectedCol).text = clipboardText.toString();
                        refreshTable();
                    } else {
                        ToastHelper.showShortToast(getString(R.string.clipboard_empty));
                    }
                }
                break;

            // ===== 批量操作行列 =====
            case 17:
                // Sets every cell in the row to the opposite of the selected cell's bold value
                // rather than flipping each cell. Example: if the selected cell is not bold and
                // its neighbours are mixed, the whole row becomes bold.
                for (CellData cell : rows.get(selectedRow).cells) {
                    cell.bold = !cellBold;
                }
                tableView.asyncReDraw();
                break;
            case 18:
                for (RowData row : rows) {
                    // Same rule down the selected column: every row's cell at selectedCol takes
                    // the opposite of the selected cell's bold value.
                    row.cells.get(selectedCol).bold = !cellBold;
                }
                tableView.asyncReDraw();
                break;
            case 19:
                if (!hasSavedStyle) {
                    ToastHelper.showShortToast(getString(R.string.copy_style_first));
                    break;
                }
                // Applies the whole snapshot to every cell of the selected row; case 20 does the
                // same for every cell of the selected column.
                for (CellData cell : rows.get(selectedRow).cells) {
                    cell.textSize = savedTextSize;
                    cell.textColor = savedTextColor;
                    cell.bgColor = savedBgColor;
                    cell.borderColor = savedBorderColor;
                    cell.italic = savedItalic;
                    cell.bold = savedBold;
                    cell.gravity = savedGravity;
                    cell.padding = savedPadding;
                }
                refreshTable();
                break;
            case 20:
                if (!hasSavedStyle) {
                    ToastHelper.showShortToast(getString(R.string.copy_style_first));
                    break;
                }
                for (RowData row : rows) {
                    row.cells.get(selectedCol).textSize = savedTextSize;
                    row.cells.get(selectedCol).textColor = savedTextColor;
                    row.cells.get(selectedCol).bgColor = savedBgColor;
                    row.cells.get(selectedCol).borderColor = savedBorderColor;
                    row.cells.get(selectedCol).italic = savedItalic;
                    row.cells.get(selectedCol).bold = savedBold;
                    row.cells.get(selectedCol).gravity = savedGravity;
                    row.cells.get(selectedCol).padding = savedPadding;
                }
                refreshTable();
                break;

            // ===== 表格管理 =====
            case 21:
                DialogUtils.showSimpleMessageDialog(this, isNightMode(), getString(R.string.clear_table_title),
                        getString(R.string.confirm_clear_table), true, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String content) {
                                // Rebuilds blank default cells at the widget's current dimensions
                                // and discards all text and styles.
                                resetTable(tableView.getTableData().getRowCount(), tableView.getTableData().getColumnCount());
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                break;

            // ===== 边框宽度 =====
            case 22:
                // Every cell gets the selected cell's border width plus 2, so a table with mixed
                // widths becomes uniform. Case 23 steps down only while the width is above 2, so
                // it never drops below 2.
                for (RowData row : rows) {
                    for (CellData cell : row.cells) {
                        cell.borderWidth = cellBorderWidth + 2;
                    }
                }
                tableView.asyncReDraw();
                break;
            case 23:
                if (cellBorderWidth > 2) {
                    for (RowData row : rows) {
                        for (CellData cell : row.cells) {
                            cell.borderWidth = cellBorderWidth - 2;
                        }
                    }
                    tableView.asyncReDraw();
                }
                break;
            // ===== 边线颜色 =====
            case 24:
                pickBorderColorForAll(cellBorderColor);
                break;
            // Code 28 colours the selected cell's border only; code 24 colours every border in the
            // table.
            case 28:
                pickBorderColor(selectedRow, selectedCol, cellBorderColor);
                break;
            // ===== 对齐方式 =====
            case 25:
                // Each alignment code sets a fixed Gravity combination on the selected cell. Only
                // a redraw is needed, because the measure code does not read gravity.
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                tableView.asyncReDraw();
                break;
            case 29:
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.TOP | Gravity.LEFT;
                tableView.asyncReDraw();
                break;
            case 30:
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.BOTTOM | Gravity.LEFT;
                tableView.asyncReDraw();
                break;
            case 26:
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.CENTER;
                tableView.asyncReDraw();
                break;
            case 37:
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                tableView.asyncReDraw();
                break;
            case 38:
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                tableView.asyncReDraw();
                break;
            case 27:
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                tableView.asyncReDraw();
                break;
            case 31:
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.TOP | Gravity.RIGHT;
                tableView.asyncReDraw();
                break;
            case 32:
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.BOTTOM | Gravity.RIGHT;
                tableView.asyncReDraw();
                break;
            // ===== 文字间距 =====
            case 33:
                // Single-cell padding steps use 2dp converted to pixels and re-measure. Case 34
                // sets the padding to 0 when it is 2dp or less.
                rows.get(selectedRow).cells.get(selectedCol).padding = cellPadding + UiUtils.dpToPxInt(2);
                refreshTable();
                break;
            case 34:
                if (cellPadding <= UiUtils.dpToPxInt(2)) {
                    rows.get(selectedRow).cells.get(selectedCol).padding = 0;
                } else {
                    rows.get(selectedRow).cells.get(selectedCol).padding = cellPadding - UiUtils.dpToPxInt(2);
                    refreshTable();
                }
                break;
            case 35:
                // Table-wide padding steps use a raw 2 pixels on top of the selected cell's
                // padding, so every cell ends up with the same padding. Case 36 sets every cell's
                // padding to 0 when the selected cell's padding is 2 or less.
                for (RowData row : rows) {
                    for (CellData cell : row.cells) {
                        cell.padding = cellPadding + 2;
                    }
                }
                refreshTable();
                break;
            case 36:
                if (cellPadding > 2) {
                    for (RowData row : rows) {
                        for (CellData cell : row.cells) {
                            cell.padding = cellPadding - 2;
                        }
                    }
                    refreshTable();
                } else {
                    for (RowData row : rows) {
                        for (CellData cell : row.cells) {
                            cell.padding = 0;
                        }
                    }
                }
                break;
            // ===== 应用样式到整个表格 =====
            case 39:
                if (!hasSavedStyle) {
                    ToastHelper.showShortToast(getString(R.string.copy_style_first));
                    break;
                }
                // Applies the whole snapshot to every cell in the table.
                for (RowData row : rows) {
                    for (CellData cell : row.cells) {
                        cell.textSize = savedTextSize;
                        cell.textColor = savedTextColor;
                        cell.bgColor = savedBgColor;
                        cell.borderColor = savedBorderColor;
                        cell.italic = savedItalic;
                        cell.bold = savedBold;
                        cell.gravity = savedGravity;
                        cell.padding = savedPadding;
                    }
                }
                refreshTable();
                break;

            // ===== 复制表格内容到剪切板 =====
            case 40:
                // Builds tab-separated text in which each cell is followed by a tab and each row
                // by a newline. Example: rows [a,b] and [c,d] give "a\tb\t\nc\td\t\n". A null row
                // is skipped entirely, and a null cell text appends "null". The clipboard entry
                // gets a fixed label.
                StringBuilder sb = new StringBuilder();
                for (RowData row : rows) {
                    if (row != null) {
                        if (row.cells != null) {
                            for (CellData cell : row.cells) {
                                sb.append(cell.text).append("\t");
                            }
                        }
                        sb.append("\n");
                    }
                }
                ClipboardUtils.copyToClipboard("\u8868\u683c\u5185\u5bb9", sb.toString());
                ToastHelper.showShortToast(getString(R.string.has_copied));
                break;

            // ===== 导出图片 =====
            case 41:
                exportAsImage();
                break;

            // ===== 剪切单元格 =====
            case 42:
                // Cut copies the text to the clipboard and remembers the cell object. The text
                // stays in this cell until case 16 pastes it elsewhere. While a cut is pending, a
                // tap needs a second touch to open the editor.
                ClipboardUtils.copyToClipboard("", cellText);
                copiedCell = rows.get(selectedRow).cells.get(selectedCol);
                ToastHelper.showShortToast(getString(R.string.cut_cell_done));
                break;
        }
    }

    /**
     * 刷新表格
     */
    private void refreshTable() {
        // Posting setSize with the unchanged counts is the step used after changes that affect
        // measured size: text, text size, padding and manual mode. Colour, flag and alignment
        // changes use asyncReDraw instead.
        try {
            tableView.post(new Runnable() {
                @Override
                public void run() {
                    tableView.getTableData().setSize(tableView.getTableData().getRowCount(), tableView.getTableData().getColumnCount());
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes stored cells row by row through their rowId, then deletes this table's rows.
     * saveTable runs it before writing a fresh copy, so saved row and column indices start from 0.
     */
    private void deleteRowsFromDb() {
        List<NoteTableRow> rows = LitePal.where("tableId = ?", tableId + "").find(NoteTableRow.class);
        if (!CollectionUtils.isEmpty(rows)) {
            for (NoteTableRow r : rows) {
                LitePal.deleteAll(NoteTableCol.class, "rowId = ?", r.getId() + "");
            }
        }
        LitePal.deleteAll(NoteTableRow.class, "tableId = ?", tableId + "");
    }

    private void saveTable() {
        // The progress dialog is closed on every outcome: on a false result below, in the error
        // consumer, or along each path of finishAfterSave and compressAndFinish.
        showDialog();
        Observable.just("").map(new Function<String, Boolean>() {
            @Override
            public Boolean apply(String s) {
                // If no NoteTable matches tableId, find yields null and the resulting exception
                // reaches the error consumer, which closes the dialog and shows the message.
                NoteTable table = LitePal.find(NoteTable.class, tableId);
                table.setUpdateTime(System.currentTimeMillis());
                table.setHandWH(handWHSwitch.isChecked());
                // Old rows and cells are replaced only after the table record saves. A failure
                // while deleting the old data is logged and the write continues.
                boolean success = table.save();
                if (success) {
                    try {
                        deleteRowsFromDb();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Row index j and column index i are the orders loadTable sorts by. Each cell
                    // points at its row through the id that row.save() assigns, so a row that
                    // fails to save contributes no cells.
                    for (int j = 0; j < rows.size(); j++) {
                        RowData r = rows.get(j);
                        NoteTableRow row = new NoteTableRow();
                        row.setTableId(tableId);
                        row.setCreateTime(System.currentTimeMillis());
                        row.setRowIndex(j);
                        row.setRowHeight(r.height);
                        if (row.save()) {
                            long rowId = row.getId();
                            List<CellData> cells = r.cells;
                            for (int i = 0; i < cells.size(); i++) {
                                CellData c = cells.get(i);
                                NoteTableCol col = new NoteTableCol();
                                col.setColWidth(c.colWidth);
                                col.setRowId(rowId);
                                col.setColIndex(i);
                                col.setTableId(tableId);
                                col.setBgColor(c.bgColor);
                                col.setBorderColor(c.borderColor);
                                col.setBorderWidth(c.borderWidth);
                                col.setText(c.text);
                                col.setBold(c.bold);
                                col.setItalic(c.italic);
                                col.setTextColor(c.textColor);
                                col.setPadding(c.padding);
                                col.setGravity(c.gravity);
                                col.setTextSize(c.textSize);
                                col.setCreateTime(System.currentTimeMillis());
                                col.save();
                            }
                        }
                    }
                }
                return success;
            }
        }).compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) {
                        // A failed table save leaves the screen open with the edits kept.
                        if (!success) {
                            closeDialog();
                            return;
                        }
                        // On success the flow continues into image capture, or finishes directly
                        // when preview is skipped.
                        finishAfterSave();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Errors from the database work land here and leave the screen open with
                        // the edits kept.
                        closeDialog();
                        showHintDialog(throwable.toString());
                    }
                });
    }

    /**
     * 保存后生成表格图片并返回结果
     */
    private void finishAfterSave() {
        // With preview skipped, the screen finishes without setting a result.
        if (skipPreview) {
            closeDialog();
            finish();
            overridePendingTransition(2130772076, 2130772076);
            return;
        }
        // Sizes the view to the table's full content and clears the selection, so the capture
        // shows every cell with no accent border. The first post redraws synchronously; the nested
        // post captures on a later pass of the queue.
        Rect actualRect = tableView.getActualSizeRect();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                actualRect.width(), actualRect.height());
        tableView.setLayoutParams(params);
        selectedRow = -1;
        selectedCol = -1;
        tableView.post(new Runnable() {
            @Override
            public void run() {
                tableView.syncReDraw();
                tableView.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap original;
                        try {
                            original = ShareImageUtils.captureViewBitmap(tableView, 1.0f);
                        } catch (Exception e) {
                            original = null;
                        }
                        // If the capture fails, the screen still finishes, without setting a
                        // result.
                        if (original == null) {
                            closeDialog();
                            ToastHelper.showShortToast(getString(R.string.table_capture_failed));
                            finish();
                            overridePendingTransition(2130772076, 2130772076);
                            return;
                        }
                        try {
                            int tabW = tableView.getActualSizeRect().width();
                            int tabH = tableView.getActualSizeRect().height();
                            int orgW = original.getWidth();
                            int orgH = original.getHeight();
                            // A capture at least as large as the content is cropped from the
                            // top-left to the content size; a smaller one is saved whole. Example:
                            // content 800x600 inside a 1080x700 capture is cropped to 800x600.
                            // Each bitmap is recycled after saving.
                            if (orgW >= tabW && orgH >= tabH) {
                                Bitmap bit = BitmapUtils.cropBitmap(original,
                                        0, 0, tabW, tabH);
                                String filePath = ShareImageUtils.saveCacheImage(TableEditActivity.this, bit, null);
                                if (!bit.isRecycled()) {
                                    bit.recycle();
                                }
                                if (!original.isRecycled()) {
                                    original.recycle();
                                }
                                compressAndFinish(filePath);
                            } else {
                                String filePath = ShareImageUtils.saveCacheImage(TableEditActivity.this, original, null);
                                if (!original.isRecycled()) {
                                    original.recycle();
                                }
                                compressAndFinish(filePath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // On any error during cropping or saving, the uncropped capture is
                            // saved instead.
                            String filePath = ShareImageUtils.saveCacheImage(TableEditActivity.this, original, null);
                            if (!original.isRecycled()) {
                                original.recycle();
                            }
                            compressAndFinish(filePath);
                        }
                    }
                });
            }
        });
    }

    /**
     * 压缩图片后返回结果，压缩失败时返回原图路径
     */
    private void compressAndFinish(final String filePath) {
        // Quality 85 and size 800 are passed to Tiny as they stand. On success the uncompressed
        // cache file is deleted and the compressed path is returned; on failure the uncompressed
        // path is returned. Both paths set RESULT_OK with filePath and tableId and finish.
        Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
        options.quality = 85;
        options.size = 800.0f;
        Tiny.getInstance().source(filePath).asFile().withOptions(options).compress(new FileCallback() {
            @Override
            public void callback(boolean success, String outFile, Throwable t) {
                if (success) {
                    FileUtils.deleteFile(filePath);
                    closeDialog();
                    Intent intent = new Intent();
                    intent.putExtra("filePath", outFile);
                    intent.putExtra("tableId", tableId);
                    setResult(RESULT_OK, intent);
                    finish();
                    overridePendingTransition(2130772076, 2130772076);
                    return;
                }
                closeDialog();
                Intent intent = new Intent();
                intent.putExtra("filePath", filePath);
                intent.putExtra("tableId", tableId);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(2130772076, 2130772076);
            }
        });
    }

    /**
     * 导出表格为图片
     */
    private void exportAsImage() {
        // Same capture sequence as finishAfterSave, but the image goes to the gallery and the
        // screen stays open. The selection is left at -1, so the function buttons do nothing until
        // a cell is tapped again.
        showDialog();
        Rect actualRect = tableView.getActualSizeRect();
        savedLayoutParams = tableView.getLayoutParams();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                actualRect.width(), actualRect.height());
        tableView.setLayoutParams(params);
        selectedRow = -1;
        selectedCol = -1;
        tableView.post(new Runnable() {
            @Override
            public void run() {
                tableView.syncReDraw();
                tableView.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap original;
                        try {
                            original = ShareImageUtils.captureViewBitmap(tableView, 1.0f);
                        } catch (Exception e) {
                            original = null;
                        }
                        if (original == null) {
                            closeDialog();
                            tableView.setLayoutParams(savedLayoutParams);
                            ToastHelper.showShortToast(getString(R.string.table_capture_failed));
                            return;
                        }
                        try {
                            int tabW = tableView.getActualSizeRect().width();
                            int tabH = tableView.getActualSizeRect().height();
                            int orgW = original.getWidth();
                            int orgH = original.getHeight();
                            // A capture smaller than the content in either dimension is saved
                            // whole; otherwise it is cropped from the top-left to the content size
                            // before saving.
                            if (orgW < tabW || orgH < tabH) {
                                ShareImageUtils.saveToGallery(TableEditActivity.this, original);
                            } else {
                                Bitmap bit = BitmapUtils.cropBitmap(original,
                                        0, 0, tabW, tabH);
                                ShareImageUtils.saveToGallery(TableEditActivity.this, bit);
                                if (!bit.isRecycled()) {
                                    bit.recycle();
                                }
                            }
                            if (!original.isRecycled()) {
                                original.recycle();
                            }
                            closeDialog();
                            tableView.setLayoutParams(savedLayoutParams);
                            ToastHelper.showShortToast(getString(R.string.save_image_done));
                        } catch (Exception e) {
                            e.printStackTrace();
                            closeDialog();
                            tableView.setLayoutParams(savedLayoutParams);
                            ToastHelper.showShortToast(getString(R.string.save_failed_2) + e.getLocalizedMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * row and col are fixed when the picker opens, and the result only triggers a redraw.
     */
    private void pickCellBackground(final int row, final int col, int currentColor) {
        ColorPickerUtils.showColorPickerSimple(this, null, null, currentColor, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                rows.get(row).cells.get(col).bgColor = color;
                tableView.asyncReDraw();
            }
        });
    }

    /**
     * 所有单元格批量设置边线颜色
     */
    private void pickBorderColorForAll(final int currentColor) {
        // Every border in the table takes the picked colour; widths are unchanged.
        ColorPickerUtils.showColorPickerSimple(this, null, null, currentColor, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                for (RowData row : rows) {
                    for (CellData cell : row.cells) {
                        cell.borderColor = color;
                    }
                }
                tableView.asyncReDraw();
            }
        });
    }

    /**
     * 单个格子改变边线颜色
     */
    private void pickBorderColor(final int row, final int col, int currentColor) {
        ColorPickerUtils.showColorPickerSimple(this, null, null, currentColor, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                rows.get(row).cells.get(col).borderColor = color;
                tableView.asyncReDraw();
            }
        });
    }

    /**
     * 单个格子改变文字颜色
     */
    private void pickTextColor(final int row, final int col, int currentColor) {
        ColorPickerUtils.showColorPickerSimple(this, null, null, currentColor, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                rows.get(row).cells.get(col).textColor = color;
                tableView.asyncReDraw();
            }
        });
    }

    /**
     * 同步手动调节的高度宽度
     */
    private void syncCellSizes() {
        // Runs on the view's queue. It copies each widget row height into RowData.height by index,
        // and each column width into colWidth of that column's cell in every row. These are the
        // values the factory returns in manual mode and that saveTable stores. An index mismatch
        // throws and is silently caught, which can leave the copy partly done.
        tableView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    List<RowInfo> rr = tableView.getTableData().getRowInfos();
                    for (int i = 0; i < rr.size(); i++) {
                        RowInfo rowInfo = rr.get(i);
                        rows.get(i).height = rowInfo.getHeight();
                    }
                    List<ColumnInfo> cc = tableView.getTableData().getColumnInfos();
                    for (int i = 0; i < cc.size(); i++) {
                        ColumnInfo column = cc.get(i);
                        int wid = column.getWidth();
                        for (RowData row : rows) {
                            row.cells.get(i).colWidth = wid;
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 删除行（二次确认）
     */
    private void deleteRow(int row) {
        // size is the widget's row count, handed to RowDeleteConfirm so the resize after
        // confirmation is based on it. An empty widget or an out-of-range row opens no dialog.
        int size = tableView.getTableData().getRowCount();
        if (size == 0) return;
        // A null model is replaced with an empty list, and nothing is deleted.
        if (rows == null) {
            rows = new ArrayList<>();
            return;
        }
        if (row < 0 || row >= rows.size()) return;
        DialogUtils.showSimpleMessageDialog(this, isNightMode(), getString(R.string.delete_row_title),
                getString(R.string.confirm_delete), true, new RowDeleteConfirm(this, row, size));
    }

    /**
     * 删除列（二次确认）
     */
    private void deleteColumn(int col) {
        // Only the lower bound of col is checked. Each row drops index col only if it has that
        // many cells, so shorter rows stay unchanged.
        int size = tableView.getTableData().getColumnCount();
        if (size == 0) return;
        if (rows == null) {
            rows = new ArrayList<>();
            return;
        }
        if (col < 0) return;
        DialogUtils.showSimpleMessageDialog(this, isNightMode(), getString(R.string.delete_column_title),
                getString(R.string.confirm_delete), true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String content) {
                        for (RowData row : rows) {
                            if (col < row.cells.size()) {
                                row.cells.remove(col);
                            }
                        }
                        selectedRow = 0;
                        selectedCol = 0;
                        try {
                            tableView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the column count read when the dialog opened, minus
                                    // one.
                                    tableView.getTableData().setSize(tableView.getTableData().getRowCount(), size - 1);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * 插入行（下方）
     */
    private void insertRowBelow(int row) {
        // Inserts at row+1, which is valid up to rows.size(), and fills the new row with as many
        // empty cells as the widget has columns. The resize uses the row count read before the
        // insert plus one. Example: with 5 rows and row 4 selected, the new row lands at index 5
        // and the widget gets 6 rows.
        int rowBeforeSize = tableView.getTableData().getRowCount();
        RowData newRow = new RowData();
        rows.add(row + 1, newRow);
        newRow.cells = new ArrayList<>();
        for (int i = 0; i < tableView.getTableData().getColumnCount(); i++) {
            CellData newCell = new CellData();
            newCell.text = "";
            newRow.cells.add(newCell);
        }
        try {
            tableView.post(new Runnable() {
                @Override
                public void run() {
                    tableView.getTableData().setSize(
                            rowBeforeSize + 1,
                            tableView.getTableData().getColumnCount());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 插入列（左侧）
     */
    private void insertColumnBefore(int col) {
        // Every row gets an empty default cell at col, and the later cells shift right. The
        // widget's column count goes from the value read before the insert to one more. Example:
        // with 5 columns and col 2, cells 2 to 4 move to 3 to 5 and the size becomes 6.
        int colBeforeSize = tableView.getTableData().getColumnCount();
        if (rows == null) {
            rows = new ArrayList<>();
            return;
        }
        for (RowData row : rows) {
            CellData newCell = new CellData();
            newCell.text = "";
            row.cells.add(col, newCell);
        }
        try {
            tableView.post(new Runnable() {
                @Override
                public void run() {
                    tableView.getTableData().setSize(
                            tableView.getTableData().getRowCount(),
                            colBeforeSize + 1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as insertColumnBefore but inserts at col+1; when col is the last column, the new cells
     * are appended.
     */
    private void insertColumnAfter(int col) {
        int colBeforeSize = tableView.getTableData().getColumnCount();
        if (rows == null) {
            rows = new ArrayList<>();
            return;
        }
        for (RowData row : rows) {
            CellData newCell = new CellData();
            newCell.text = "";
            row.cells.add(col + 1, newCell);
        }
        try {
            tableView.post(new Runnable() {
                @Override
                public void run() {
                    tableView.getTableData().setSize(
                            tableView.getTableData().getRowCount(),
                            colBeforeSize + 1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 插入行（上方）
     */
    private void insertRowAbove(int row) {
        // Inserts at row and pushes the selected row down, so selectedRow now points at the new
        // empty row.
        int rowBeforeSize = tableView.getTableData().getRowCount();
        RowData newRow = new RowData();
        rows.add(row, newRow);
        newRow.cells = new ArrayList<>();
        for (int i = 0; i < tableView.getTableData().getColumnCount(); i++) {
            CellData newCell = new CellData();
            newCell.text = "";
            newRow.cells.add(newCell);
        }
        try {
            tableView.post(new Runnable() {
                @Override
                public void run() {
                    tableView.getTableData().setSize(
                            rowBeforeSize + 1,
                            tableView.getTableData().getColumnCount());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the selection to the first cell, then rebuilds rows from the stored rows ordered by
     * rowIndex, each with its cells ordered by colIndex. A missing table, or one with no stored
     * rows, becomes a blank 5x5 table.
     */
    private void loadTable() {
        selectedCol = 0;
        selectedRow = 0;
        NoteTable table = LitePal.find(NoteTable.class, tableId);
        if (table == null) {
            resetTable(5, 5);
            return;
        }
        handWHSwitch.setChecked(table.isHandWH());
        List<NoteTableRow> noteRows = LitePal.where("tableId = ?", table.getId() + "").order("rowIndex").find(NoteTableRow.class);
        if (CollectionUtils.isEmpty(noteRows)) {
            resetTable(5, 5);
            return;
        }
        // The widget's row count is the number of stored rows. The column count comes from the
        // first row that has any cells; later rows are not compared against it.
        int row = noteRows.size();
        int col = 0;
        if (rows == null) {
            rows = new ArrayList<>();
        } else {
            rows.clear();
        }
        for (NoteTableRow r : noteRows) {
            RowData rowData = new RowData();
            rowData.height = r.getRowHeight();
            rows.add(rowData);
            List<NoteTableCol> noteCols = LitePal.where("rowId = ?", r.getId() + "").order("colIndex").find(NoteTableCol.class);
            if (col == 0) {
                col = noteCols.size();
            }
            rowData.cells = new ArrayList<>();
            for (NoteTableCol c : noteCols) {
                CellData cellData = new CellData();
                cellData.text = c.getText();
                cellData.bgColor = c.getBgColor();
                cellData.textSize = c.getTextSize();
                cellData.textColor = c.getTextColor();
                cellData.bold = c.isBold();
                cellData.italic = c.isItalic();
                cellData.padding = c.getPadding();
                cellData.borderColor = c.getBorderColor();
                cellData.borderWidth = c.getBorderWidth();
                cellData.colWidth = c.getColWidth();
                // A stored gravity of NO_GRAVITY is read as CENTER.
                cellData.gravity = c.getGravity() == Gravity.NO_GRAVITY ? Gravity.CENTER : c.getGravity();
                rowData.cells.add(cellData);
            }
        }
        // Resets the shared paint to the 17dp default that empty-cell measurement uses.
        mTextPaint.setTextSize(UiUtils.dpToPxInt(17));
        try {
            final int r1 = row;
            final int c1 = col;
            // The widget size is applied on the view's queue, after rows has been fully rebuilt.
            tableView.post(new Runnable() {
                @Override
                public void run() {
                    tableView.getTableData().setSize(r1, c1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the model with row by col empty default cells and sets the widget size directly
     * rather than posting it. loadTable calls it with 5x5; the clear-table function passes the
     * widget's current dimensions.
     */
    private void resetTable(int row, int col) {
        selectedCol = 0;
        selectedRow = 0;
        mTextPaint.setTextSize(UiUtils.dpToPxInt(17));
        if (rows == null) {
            rows = new ArrayList<>();
        } else {
            rows.clear();
        }
        for (int i = 0; i < row; i++) {
            RowData rowData = new RowData();
            rows.add(rowData);
            List<CellData> cols = new ArrayList<>();
            rowData.cells = cols;
            for (int j = 0; j < col; j++) {
                CellData cellData = new CellData();
                cellData.text = "";
                cols.add(cellData);
            }
        }
        try {
            tableView.getTableData().setSize(row, col);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Row-major cell model read by the cell factory, CellDrawer and saveTable. It is
     * package-visible so RowDeleteConfirm can remove a row. initView assigns an empty list before
     * loadTable fills it.
     */
    List<RowData> rows;

    /**
     * A height of -1 marks a row not yet measured. measureHeight overwrites it, and in manual mode
     * only a positive value is used as is.
     */
    public static class RowData {
        // 整行高度
        public int height = -1;

        /**
         * Cells in column order. Index i here is column i in the widget and is saved as colIndex
         * i.
         */
        public List<CellData> cells;
    }

    /**
     * Plain holder whose private fields the enclosing activity reads and writes directly. New
     * cells get black 17dp text on white, a 2px grey border, centred gravity and 2dp padding. A
     * colWidth of -1 means the cell has not been measured yet.
     */
    public static class CellData {
        // 单元格文本
        private String text;

        // 单元格文字加粗
        private boolean bold = false;

        // 单元格文字斜体
        private boolean italic = false;

        // 文字颜色
        private int textColor = 0xFF000000;

        // 文字大小
        private int textSize = UiUtils.dpToPxInt(17);

        // 单元格背景色
        private int bgColor = 0xFFFFFFFF;

        // 表格线宽度
        private int borderWidth = 2;

        // 表格线颜色
        private int borderColor = 0xFF888888;

        // 对齐方式
        private int gravity = Gravity.CENTER;

        // 列宽
        public int colWidth = -1;

        // 文字间距
        private int padding = UiUtils.dpToPxInt(2);
    }

    /**
     * Gives the widget each cell's style from rows. One TableCellStyle instance is reused and
     * refilled on every call.
     */
    public class CellDrawer extends TableCellDraw {
        TableCellDraw.TableCellStyle s;

        /**
         * Initial style values; getCellStyle overwrites them for every cell that has a model
         * entry.
         */
        public CellDrawer() {
            s = new TableCellDraw.TableCellStyle();
            s.setTextColor(0xFF000000);
            s.setTextSize(UiUtils.dpToPxInt(17));
            s.setBorderColor(0xFF888888);
            s.setGravity(Gravity.CENTER);
            s.setDrawBorder(true);
            s.setBackgroundColor(0xFFFFFFFF);
            s.setPaddingTop(UiUtils.dpToPxInt(3));
            s.setPaddingBottom(UiUtils.dpToPxInt(3));
            s.setPaddingLeft(UiUtils.dpToPxInt(3));
            s.setPaddingRight(UiUtils.dpToPxInt(3));
            s.setMultiLine(true);
        }


        @Override
        public void drawCell(TableHost ctx, Canvas canvas, CellContent cell, Rect rect, int presenterRow, int presenterCol) {
            super.drawCell(ctx, canvas, cell, rect, presenterRow, presenterCol);
        }

        @Override
        public TableCellDraw.TableCellStyle getCellStyle(int row, int col) {
            // Border colour and width are reset before the range check, so cells outside the model
            // get the default border. Their other properties keep whatever the previous call set.
            s.setBorderColor(0xFF888888);
            s.setBorderWidth(2);
            if (row >= rows.size() || col >= rows.get(row).cells.size()) {
                return s;
            }
            boolean bold = rows.get(row).cells.get(col).bold;
            boolean italic = rows.get(row).cells.get(col).italic;
            int bgColor = rows.get(row).cells.get(col).bgColor;
            int textColor = rows.get(row).cells.get(col).textColor;
            int textSize = rows.get(row).cells.get(col).textSize;
            int borderColor = rows.get(row).cells.get(col).borderColor;
            int borderWidth = rows.get(row).cells.get(col).borderWidth;
            int gravity = rows.get(row).cells.get(col).gravity;
            int padding = rows.get(row).cells.get(col).padding;

            s.setBold(bold);
            s.setItalic(italic);
            // Zero background, text colour, text size and border width fall back to defaults, so a
            // stored 0, such as a fully transparent colour, is not drawn as stored. Border colour,
            // gravity and padding are used unchanged.
            s.setBackgroundColor(bgColor == 0 ? 0xFFFFFFFF : bgColor);
            s.setTextColor(textColor == 0 ? 0xFF000000 : textColor);
            s.setTextSize(textSize == 0 ? (float) UiUtils.dpToPxInt(17) : textSize);
            s.setBorderWidth(borderWidth == 0 ? 2 : borderWidth);
            s.setBorderColor(borderColor);
            s.setGravity(gravity);
            s.setPaddingBottom(padding);
            s.setPaddingRight(padding);
            s.setPaddingLeft(padding);
            s.setPaddingTop(padding);

            // The selected cell gets the accent colour and a 3dp border, replacing its own border.
            // Coordinates of -1, set during image capture, suppress the highlight.
            if (selectedRow != -1 && selectedCol != -1 && selectedRow == row && selectedCol == col) {
                s.setBorderColor(getResources().getColor(R.color.colorAccent));
                s.setBorderWidth(UiUtils.dpToPxInt(3));
            }
            return s;
        }
    }
}
