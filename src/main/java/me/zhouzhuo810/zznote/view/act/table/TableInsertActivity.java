/*
 * Runs a grid-table editor: content and per-cell style live in a list of Row objects holding Cell
 * lists, and the table view reads that model through the cell factory for sizes and through
 * CellDraw for styles. Each edit changes the model first, then either redraws when only style
 * changed or posts a setSize call so the view re-measures; structural edits post setSize with the
 * new counts. A drag-sortable strip of function buttons dispatches on function codes in
 * onFunctionClick against the selected cell. Saving writes the table, rows and cells as database
 * records in an Rx chain, then snapshots the view, compresses the image and returns its path and
 * the table id.
 */
package me.zhouzhuo810.zznote.view.act.table;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.keqiang.table.Table;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.yanzhenjie.recyclerview.touch.OnItemMoveListener;
import com.yanzhenjie.recyclerview.touch.OnItemStateChangedListener;
import com.zxy.tiny.Tiny;

import com.zxy.tiny.callback.FileCallback;

import guide.HighlightGuide;

import guideanim.GuideHideAnimator;

import guideconfig.GuideConfig;

import guideposition.GuidePositionCalculator;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.zhouzhuo810.magpiex.ui.adapter.RvBaseAdapter;
import me.zhouzhuo810.magpiex.utils.AsyncUtils;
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
import me.zhouzhuo810.zznote.utils.MediaUtils;
import me.zhouzhuo810.zznote.utils.FileUtils;
import me.zhouzhuo810.zznote.utils.PreferenceUtils;
import me.zhouzhuo810.zznote.utils.ShareImageUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.utils.UiUtils;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.adapter.TableFunctionSortRvAdapter;
import me.zhouzhuo810.zznote.widget.TableCellDraw;
import me.zhouzhuo810.zznote.widget.layoutmanager.FixGridLayoutManager;

import swipeback.SwipeBackSupport;

import com.keqiang.table.interfaces.TableHost;

import com.keqiang.table.model.CellContent;
import com.keqiang.table.model.ColumnInfo;
import com.keqiang.table.model.RowInfo;

import theme.DisposableHolder;

import rxview.ViewClicks;

public class TableInsertActivity extends BaseActivity {

    private SwipeRecyclerView recyclerView;
    private TableFunctionSortRvAdapter functionAdapter;
    /**
     * The table view; every change to its row and column counts in this class goes through a
     * posted setSize call, while rows holds the content.
     */
    Table table;
    /**
     * Model indexed as rows.get(row).cells.get(col); the view's counts follow it only after each
     * posted resize, so readers check indices against it first.
     */
    List<Row> rows;
    /**
     * One paint shared by all cell measurements; each measurement sets its cell's text size before
     * reading metrics, so its size is whatever was measured last.
     */
    Paint textPaint;
    private DisposableHolder themeHelper;

    private long noteId;
    /**
     * When checked, dragging resizes columns and rows and TextCellSize returns stored positive
     * sizes instead of measuring; its start state is read from preferences and its state is saved
     * with the table.
     */
    SwitchCompat handWHSwitch;

    private HighlightGuide guideView;
    /**
     * Table layout before it is stretched to full content for capture; restored when capture fails
     * or after an export.
     */
    private ViewGroup.LayoutParams savedLayoutParams;

    /**
     * Each spinner's position plus one gives a count; each listener reads the other spinner for
     * the second count.
     */
    Spinner rowCountSpinner;
    Spinner colCountSpinner;

    /**
     * Cell marked by the move-copy function; the next paste moves its text into the selected cell
     * and empties it. While set, tapping an empty cell only selects it.
     */
    private Cell clipboardCell;

    @Override
    public int getLayoutId() {
        // Turns off swipe-back for this page; onSwipeBack below does nothing.
        SwipeBackSupport.getPage(this).setEnabled(false);
        return R.layout.activity_insert_table;
    }


    /**
     * rowHeight stays -1 until TextCellSize measures the row or syncCellSizes copies the view's
     * height; cells holds one entry per column after each edit made in this class.
     */
    public static class Row {
        public int rowHeight = -1;

        public List<Cell> cells;
    }

    /**
     * Content and style read by CellDraw, TextCellSize and saveTable, with sizes in pixels.
     * colWidth is -1 until measured or synced. getCellStyle draws a zero background, text colour,
     * text size or border width with its defaults.
     */
    public static class Cell {
        String text;
        private boolean bold = false;
        private boolean italic = false;
        private int textColor = Color.BLACK;
        int textSize = UiUtils.dpToPxInt(17);
        private int bgColor = Color.WHITE;
        private int borderWidth = 2;
        private int borderColor = Color.GRAY;
        private int gravity = Gravity.CENTER;
        int colWidth = -1;
        int padding = UiUtils.dpToPxInt(2);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Binds views to theme attributes so switchDayNightMode can repaint their backgrounds by
        // setting one style.
        themeHelper = new DisposableHolder.Builder(this)
                .backgroundColor(R.id.header_background, R.attr.themeMainBg)
                .backgroundColor(2131297554, R.attr.themePageBg)
                .create();

        // Defaults to 0 when the caller passes no id; the value is stored on every saved table,
        // row and cell record.
        noteId = getIntent().getLongExtra("noteId", 0L);

        recyclerView = findViewById(R.id.rv);
        // Long-press drag reorders the function buttons; the move and state listeners below keep
        // the adapter's list and the saved order in step.
        recyclerView.setLongPressDragEnabled(true);

        handWHSwitch = findViewById(R.id.switch_def_hand_wh);
        int iconColor = DrawableUtils.getThemeIconColor();
        setSwitchCompatColor(handWHSwitch, iconColor);
        handWHSwitch.setChecked(PreferenceUtils.getBoolean2("sp_key_of_insert_table_def_hnad_wh", false));

        functionAdapter = new TableFunctionSortRvAdapter(this, null);
        functionAdapter.setOnItemClickListener(new RvBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                onFunctionClick(pos);
            }
        });
        recyclerView.setOnItemMoveListener(new OnItemMoveListener() {
            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {
                // Do nothing
            }

            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                //不同的ViewType不能拖拽换位置。
                if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                    return false;
                }
                // 直接交互两个Item的数据，并且返回true。
                int fromPosition = srcHolder.getBindingAdapterPosition();
                int toPosition = targetHolder.getBindingAdapterPosition();
                // A negative position means a holder no longer bound to the adapter, so the move
                // is refused.
                if (fromPosition < 0 || toPosition < 0) {
                    return false;
                }
                List<TableFunctionEntity> models = functionAdapter.getData();
                // 交换对象
                if (fromPosition < toPosition) {
                    // Adjacent swaps shift every item between the two positions by one, matching
                    // notifyItemMoved: moving from 1 to 4 turns A B C D E into A C D E B.
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(models, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(models, i, i - 1);
                    }
                }
                functionAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }
        });
        recyclerView.setOnItemStateChangedListener(new OnItemStateChangedListener() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // The drag has ended once the state returns to idle; the whole list is rebound and
                // the new order saved, with a save error only logged.
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    // 拖拽结束。
                    functionAdapter.notifyDataSetChanged();
                    try {
                        FunctionSortUtils.saveTableFunctionSort(functionAdapter.getData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        FixGridLayoutManager fixLayoutManager = new FixGridLayoutManager(this, 3, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(fixLayoutManager);
        recyclerView.setAdapter(functionAdapter);
        // Fills the adapter from the saved order and posts the first-run guide.
        loadFunctions();

        table = findViewById(R.id.tl);
        table.getTableConfig().setColumnDragChangeWidthType(handWHSwitch.isChecked() ? 2 : 0);
        table.getTableConfig().setRowDragChangeHeightType(handWHSwitch.isChecked() ? 2 : 0);
        // Turning the switch on first copies the view's current sizes into the model so measuring
        // returns them; both steps are posted, so the copy runs before the re-measure. Turning it
        // off re-measures from the text.
        handWHSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            table.getTableConfig().setColumnDragChangeWidthType(isChecked ? 2 : 0);
            table.getTableConfig().setRowDragChangeHeightType(isChecked ? 2 : 0);
            if (isChecked) {
                syncCellSizes();
                ToastHelper.showShortToast(getString(R.string.open_hand_adjust_hint));
            }
            refreshTable();
        });
        TextView tvSave = findViewById(R.id.tv_save);
        // throttleFirst passes the first click and drops others for one second, so a quick double
        // tap starts one save; the subscription ends with the activity's lifecycle.
        ViewClicks.clicks(tvSave)
                .throttleFirst(1, TimeUnit.SECONDS)
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(o -> saveTable(), throwable -> throwable.printStackTrace());

        ImageView ivBack = findViewById(R.id.iv_back);
        // The back icon and onBackPressed show the same dialog: confirm saves and returns the
        // result, cancel closes without saving.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showSimpleMessageDialog(TableInsertActivity.this, isNightMode(), getString(R.string.back_suer_edit_table), getString(R.string.save)
                        , false, new DialogUtils.TextInputListener() {
                            @Override
                            public void onConfirm(String string) {
                                DialogUtils.dismissMessageDialog();
                                saveTable();
                            }

                            @Override
                            public void onCancel() {
                                DialogUtils.dismissMessageDialog();
                                finish();
                                overridePendingTransition(R.anim.slide_stay, R.anim.slide_stay);
                            }
                        });
            }
        });
        table.getTableConfig().setMinColumnWidth(UiUtils.dpToPxInt(50));
        table.getTableConfig().setMinRowHeight(UiUtils.dpToPxInt(30));

        table.getTableConfig().setHighLightSelectRow(false);
        table.getTableConfig().setHighLightSelectColumn(false);
        table.getTouchHelper().setCellClickListener((row, col) -> {
            // Taps past the model are ignored, because the view's counts can run ahead of the
            // model until a posted resize has run.
            if (row >= rows.size()) {
                return;
            }
            if (col >= rows.get(row).cells.size()) {
                return;
            }
            // ok is true when the tap hits the cell that was already selected.
            boolean ok = selectedRow == row && selectedCol == col;
            selectedRow = row;
            selectedCol = col;
            table.asyncReDraw();
            String cellText = rows.get(selectedRow).cells.get(selectedCol).text;
            // The cell's text size goes to EditCellCallback, which sets it on the shared paint
            // before the re-measure.
            int textSize = rows.get(selectedRow).cells.get(selectedCol).textSize;
            // The edit dialog opens on a second tap of the selected cell, or on a first tap of an
            // empty cell while no cell is marked for moving; any other tap only selects.
            if (clipboardCell == null && TextUtils.isEmpty(cellText) || ok) {
                DialogUtils.showSimpleInputDialog(TableInsertActivity.this, isNightMode(), getString(R.string.insert_content), cellText, true,
                        new EditCellCallback(TableInsertActivity.this, row, col, textSize), null);
            }
        });
        // Must exist before initTable below, which sets its text size.
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(UiUtils.dpToPxInt(17));
        textPaint.setColor(Color.BLACK);
        rows = new ArrayList<>();

        table.setCellDraw(new CellDraw());

        // 设置单元格大小和内容
        table.setCellFactory((row, col) -> {
            // Positions inside the model get a TextCellSize bound to their indices; any other
            // position gets a BlankCellSize, which covers the gap while the view's counts are
            // ahead of the model.
            if (row < rows.size() && col < rows.get(row).cells.size()) {
                return new TextCellSize(TableInsertActivity.this, rows.get(row).cells.get(col).text, row, col);
            }
            return new BlankCellSize(TableInsertActivity.this, "");
        });

        rowCountSpinner = findViewById(R.id.sp_row);
        colCountSpinner = findViewById(R.id.sp_col);

        DrawableUtils.setViewBackgroundColor(rowCountSpinner, DrawableUtils.getThemeIconColor());
        DrawableUtils.setViewBackgroundColor(colCountSpinner, DrawableUtils.getThemeIconColor());

        // Position 4 shows 5 in both spinners, matching initTable(5, 5) below.
        rowCountSpinner.setSelection(4, false);
        colCountSpinner.setSelection(4, false);

        // Tints the shown item text for the current mode, as the listeners do on each later
        // selection.
        TextView tvItem = (TextView) rowCountSpinner.getChildAt(0);
        TextView colTvItem = (TextView) colCountSpinner.getChildAt(0);
        if (isNightMode()) {
            tvItem.setTextColor(Color.WHITE);
            colTvItem.setTextColor(Color.WHITE);
        } else {
            tvItem.setTextColor(Color.BLACK);
            colTvItem.setTextColor(Color.BLACK);
        }

        // The listeners are set in a post, after the preselection above; each later choice
        // rebuilds the table from both spinners.
        rowCountSpinner.post(() -> rowCountSpinner.setOnItemSelectedListener(new RowCountSelectListener(TableInsertActivity.this)));
        colCountSpinner.post(() -> colCountSpinner.setOnItemSelectedListener(new ColCountSelectListener(TableInsertActivity.this)));

        // On finger up with manual sizing on, the view's current sizes are copied into the model
        // so a drag-resize survives later re-measures and gets saved; returning false leaves the
        // touch to the table.
        table.setOnTouchListener(new View.OnTouchListener() {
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
        // Starts with a 5 by 5 table of empty default cells.
        initTable(5, 5);
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initEvent() {

    }

    /**
     * Selected cell. Both are set to -1 only around image capture, so getCellStyle draws no
     * highlight and onFunctionClick does nothing; initTable and removals reset them to 0, 0.
     */
    int selectedRow = 0;
    int selectedCol = 0;

    /**
     * Style held by the copy-style function (code 13) and written by the paste-style functions
     * (codes 14, 19, 20 and 39).
     */
    private boolean clipBold;
    private boolean clipItalic;
    private int clipTextColor;
    private int clipTextSize;
    private int clipBgColor;
    private int clipBorderColor;
    private int clipGravity;
    private int clipPadding;

    /**
     * Rebuilds the model as row by col empty default cells, resets the selection and the shared
     * paint size, then posts setSize so the view takes the new counts after the model already
     * holds them. All content, style and stored sizes are lost; the spinners pass their positions
     * plus one, and the clear function passes the current counts.
     */
    final void initTable(int row, int col) {
        selectedRow = 0;
        selectedCol = 0;
        textPaint.setTextSize(UiUtils.dpToPxInt(17));
        if (rows == null) {
            rows = new ArrayList<>();
        } else {
            rows.clear();
        }
        for (int i = 0; i < row; i++) {
            Row row1 = new Row();
            rows.add(row1);
            row1.cells = new ArrayList<>();
            for (int j = 0; j < col; j++) {
                Cell cell = new Cell();
                cell.text = "";
                row1.cells.add(cell);
            }
        }
        try {
            table.post(new Runnable() {
                @Override
                public void run() {
                    table.getTableData().setSize(row, col);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False until a style is copied; the paste-style functions show a hint and do nothing while it
     * is false.
     */
    private boolean hasClip;

    /**
     * Loads the saved order of function buttons, then shows the first-run guide once the strip has
     * had a layout pass; if the guide throws, the error is logged and a preference flag is set to
     * false.
     */
    private void loadFunctions() {
        functionAdapter.updateAll(FunctionSortUtils.loadTableFunctionSort());
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    showFirstInsertGuide();
                } catch (Exception e) {
                    e.printStackTrace();
                    PreferenceUtils.putBoolean2("sp_key_of_is_fist_insert_mind_map", false);
                }
            }
        });
    }

    /**
     * Keeps the same size but calls setSize again so the view measures every cell anew, for
     * example after text, padding or size changes. Use table.asyncReDraw() when only a redraw is needed.
     */
    final void refreshTable() {
        // A failure to post is only logged.
        try {
            table.post(new Runnable() {
                @Override
                public void run() {
                    table.getTableData().setSize(table.getTableData().getRowCount(), table.getTableData().getColumnCount());
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a progress dialog, then writes one NoteTable, one NoteTableRow per row with its index
     * and height, and one NoteTableCol per cell with its index, width, text and style. A row whose
     * record fails to save gets no cell records, and if the table record fails nothing else is
     * written and id 0 is passed on. An error closes the dialog and shows the error text.
     */
    private void saveTable() {
        showDialog();
        // The single item only triggers map, which holds the database work.
        Observable.just("")
                .map(new Function<String, Long>() {
                    @Override
                    public Long apply(String s) throws Exception {
                        long tableId = 0;
                        NoteTable noteTable = new NoteTable();
                        noteTable.setNoteId(noteId);
                        noteTable.setCreateTime(System.currentTimeMillis());
                        noteTable.setHandWH(handWHSwitch.isChecked());
                        if (noteTable.save()) {
                            tableId = noteTable.getId();
                            for (int i = 0; i < rows.size(); i++) {
                                Row row = rows.get(i);
                                NoteTableRow dbRow = new NoteTableRow();
                                dbRow.setTableId(tableId);
                                dbRow.setNoteId(noteId);
                                dbRow.setCreateTime(System.currentTimeMillis());
                                dbRow.setRowIndex(i);
                                // The last measured or synced height, or -1 if the row was never
                                // sized.
                                dbRow.setRowHeight(row.rowHeight);
                                if (dbRow.save()) {
                                    long rowId = dbRow.getId();
                                    List<Cell> cells = row.cells;
                                    for (int j = 0; j < cells.size(); j++) {
                                        Cell cell = cells.get(j);
                                        NoteTableCol col = new NoteTableCol();
                                        // Width is stored per cell, while syncCellSizes writes the
                                        // same width to every cell of a column.
                                        col.setColWidth(cell.colWidth);
                                        col.setRowId(rowId);
                                        col.setTableId(tableId);
                                        col.setNoteId(noteId);
                                        col.setColIndex(j);
                                        col.setBgColor(cell.bgColor);
                                        col.setBorderColor(cell.borderColor);
                                        col.setBorderWidth(cell.borderWidth);
                                        col.setText(cell.text);
                                        col.setBold(cell.bold);
                                        col.setPadding(cell.padding);
                                        col.setGravity(cell.gravity);
                                        col.setItalic(cell.italic);
                                        col.setTextColor(cell.textColor);
                                        col.setTextSize(cell.textSize);
                                        col.setCreateTime(System.currentTimeMillis());
                                        col.save();
                                    }
                                }
                            }
                        }
                        return tableId;
                    }
                })
                .compose(AsyncUtils.applySchedulers())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(new Consumer<Long>() {
                               @Override
                               public void accept(Long tableId) {
                                   // Capture starts only after the records are written, carrying
                                   // the new id into the result.
                                   finishWithImage(tableId);
                               }
                           },
                        new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) {
                                closeDialog();
                                showHintDialog(e.toString());
                            }
                        });
    }

    /**
     * Sizes the view to its full content, clears the selection so no highlight is drawn, then
     * captures it. The nested posts give layout, then the redraw by table.syncReDraw(), a pass each before
     * the snapshot.
     */
    private void finishWithImage(long tableId) {
        Rect rect = table.getActualSizeRect();
        int width = rect.width();
        int height = rect.height();
        savedLayoutParams = table.getLayoutParams();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        table.setLayoutParams(layoutParams);
        table.setLayoutParams(layoutParams);
        // -1 makes getCellStyle skip the highlight border in the snapshot.
        selectedRow = -1;
        selectedCol = -1;
        table.post(new Runnable() {
            @Override
            public void run() {
                table.syncReDraw();
                table.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = null;
                        try {
                            // Scale 1 captures at view size; an exception is handled like a null
                            // bitmap.
                            bitmap = ShareImageUtils.captureViewBitmap(table, 1f);
                        } catch (Exception ignored) {
                        }
                        // Only the layout is restored here; the selection stays -1 until the next
                        // tap.
                        if (bitmap == null) {
                            closeDialog();
                            ToastHelper.showShortToast(getString(R.string.table_save_fail));
                            TableInsertActivity.this.table.setLayoutParams(savedLayoutParams);
                            return;
                        }
                        try {
                            int contentWidth = TableInsertActivity.this.table.getActualSizeRect().width();
                            int contentHeight = TableInsertActivity.this.table.getActualSizeRect().height();
                            int imgW = bitmap.getWidth();
                            int imgH = bitmap.getHeight();
                            // When the bitmap covers the content it is cropped to exactly the
                            // content size from the top-left corner; otherwise the whole bitmap is
                            // saved.
                            if (imgW >= contentWidth && imgH >= contentHeight) {
                                Bitmap subBp = BitmapUtils.cropBitmap(bitmap, 0, 0, contentWidth, contentHeight);
                                String path = ShareImageUtils.saveCacheImage(TableInsertActivity.this, subBp, null);
                                if (!subBp.isRecycled()) {
                                    subBp.recycle();
                                }
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                                // The cached image is recompressed; on success the uncompressed
                                // copy is deleted and the compressed file is returned, on failure
                                // the uncompressed path is returned, so either way the activity
                                // finishes with RESULT_OK and the table id.
                                Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
                                options.quality = 85;
                                options.size = 800;
                                Tiny.getInstance().source(path).asFile().withOptions(options).compress(new FileCallback() {
                                    @Override
                                    public void callback(boolean isSuccess, String outFile, Throwable t) {
                                        if (isSuccess) {
                                            FileUtils.deleteFile(path);
                                            closeDialog();
                                            Intent intent = new Intent();
                                            intent.putExtra("filePath", outFile);
                                            intent.putExtra("tableId", tableId);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                            overridePendingTransition(R.anim.slide_stay, R.anim.slide_stay);
                                        } else {
                                            closeDialog();
                                            Intent intent = new Intent();
                                            intent.putExtra("filePath", path);
                                            intent.putExtra("tableId", tableId);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                            overridePendingTransition(R.anim.slide_stay, R.anim.slide_stay);
                                        }
                                    }
                                });
                            } else {
                                // A bitmap smaller than the content is saved whole and compressed
                                // the same way.
                                String path = ShareImageUtils.saveCacheImage(TableInsertActivity.this, bitmap, null);
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                                Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
                                options.quality = 85;
                                options.size = 800;
                                Tiny.getInstance().source(path).asFile().withOptions(options).compress(new FileCallback() {
                                    @Override
                                    public void callback(boolean isSuccess, String outFile, Throwable t) {
                                        if (isSuccess) {
                                            FileUtils.deleteFile(path);
                                            closeDialog();
                                            Intent intent = new Intent();
                                            intent.putExtra("filePath", outFile);
                                            intent.putExtra("tableId", tableId);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                            overridePendingTransition(R.anim.slide_stay, R.anim.slide_stay);
                                        } else {
                                            closeDialog();
                                            Intent intent = new Intent();
                                            intent.putExtra("filePath", path);
                                            intent.putExtra("tableId", tableId);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                            overridePendingTransition(R.anim.slide_stay, R.anim.slide_stay);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any error while cropping or saving falls back to saving the full
                            // bitmap and compressing it as above.
                            e.printStackTrace();
                            String path = ShareImageUtils.saveCacheImage(TableInsertActivity.this, bitmap, null);
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            Tiny.FileCompressOptions options = new Tiny.FileCompressOptions();
                            options.quality = 85;
                            options.size = 800;
                            Tiny.getInstance().source(path).asFile().withOptions(options).compress(new FileCallback() {
                                @Override
                                public void callback(boolean isSuccess, String outFile, Throwable t) {
                                    if (isSuccess) {
                                        FileUtils.deleteFile(path);
                                        closeDialog();
                                        Intent intent = new Intent();
                                        intent.putExtra("filePath", outFile);
                                        intent.putExtra("tableId", tableId);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                        overridePendingTransition(R.anim.slide_stay, R.anim.slide_stay);
                                    } else {
                                        closeDialog();
                                        Intent intent = new Intent();
                                        intent.putExtra("filePath", path);
                                        intent.putExtra("tableId", tableId);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                        overridePendingTransition(R.anim.slide_stay, R.anim.slide_stay);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs the same capture steps as finishWithImage but stores the image in the gallery and keeps
     * the activity open: the layout is restored and a toast reports success or the error message.
     * No database records are written, and the selection stays cleared until the next tap.
     */
    private void exportTableAsImage() {
        showDialog();
        Rect rect = table.getActualSizeRect();
        int width = rect.width();
        int height = rect.height();
        savedLayoutParams = table.getLayoutParams();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        table.setLayoutParams(layoutParams);
        selectedRow = -1;
        selectedCol = -1;
        table.post(new Runnable() {
            @Override
            public void run() {
                table.syncReDraw();
                table.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = null;
                        try {
                            bitmap = ShareImageUtils.captureViewBitmap(table, 1f);
                        } catch (Exception ignored) {
                        }
                        if (bitmap == null) {
                            closeDialog();
                            ToastHelper.showShortToast(getString(R.string.table_save_fail));
                            TableInsertActivity.this.table.setLayoutParams(savedLayoutParams);
                            return;
                        }
                        try {
                            int contentWidth = TableInsertActivity.this.table.getActualSizeRect().width();
                            int contentHeight = TableInsertActivity.this.table.getActualSizeRect().height();
                            int imgW = bitmap.getWidth();
                            int imgH = bitmap.getHeight();
                            if (imgW >= contentWidth && imgH >= contentHeight) {
                                Bitmap subBp = BitmapUtils.cropBitmap(bitmap, 0, 0, contentWidth, contentHeight);
                                ShareImageUtils.saveToGallery(TableInsertActivity.this, subBp);
                                if (!subBp.isRecycled()) {
                                    subBp.recycle();
                                }
                            } else {
                                ShareImageUtils.saveToGallery(TableInsertActivity.this, bitmap);
                            }
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            closeDialog();
                            TableInsertActivity.this.table.setLayoutParams(savedLayoutParams);
                            ToastHelper.showShortToast(getString(R.string.export_success));
                        } catch (Exception e) {
                            e.printStackTrace();
                            closeDialog();
                            TableInsertActivity.this.table.setLayoutParams(savedLayoutParams);
                            ToastHelper.showShortToast(getString(R.string.export_fail2) + e.getLocalizedMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Draws cells through TableCellDraw with one style object that getCellStyle rewrites for every
     * cell, so a caller must use the returned style before asking for the next cell.
     */
    public class CellDraw extends TableCellDraw {

        TableCellStyle cellStyle;

        public CellDraw() {
            cellStyle = new TableCellStyle();
            cellStyle.setTextColor(Color.BLACK);
            cellStyle.setTextSize(UiUtils.dpToPxInt(17));
            cellStyle.setBorderColor(Color.GRAY);
            cellStyle.setGravity(Gravity.CENTER);
            cellStyle.setDrawBorder(true);
            cellStyle.setBackgroundColor(Color.WHITE);
            cellStyle.setPaddingLeft(UiUtils.dpToPxInt(3));
            cellStyle.setPaddingTop(UiUtils.dpToPxInt(3));
            cellStyle.setPaddingRight(UiUtils.dpToPxInt(3));
            cellStyle.setPaddingBottom(UiUtils.dpToPxInt(3));
            cellStyle.setMultiLine(true);
        }


        @Override
        public void drawCell(TableHost host, Canvas canvas, CellContent cellInfo, Rect rect, int row, int col) {
            super.drawCell(host, canvas, cellInfo, rect, row, col);
        }

        @Override
        public TableCellStyle getCellStyle(int row, int col) {
            // Border colour and width are reset on each call; every other field keeps the previous
            // cell's value when the position is outside the model, as during a pending resize.
            cellStyle.setBorderColor(Color.GRAY);
            cellStyle.setBorderWidth(2);
            if (row < rows.size() && col < rows.get(row).cells.size()) {
                boolean bold = rows.get(row).cells.get(col).bold;
                boolean italic = rows.get(row).cells.get(col).italic;
                int bgColor = rows.get(row).cells.get(col).bgColor;
                int fgColor = rows.get(row).cells.get(col).textColor;
                int textSize = rows.get(row).cells.get(col).textSize;
                int bdColor = rows.get(row).cells.get(col).borderColor;
                int bdSize = rows.get(row).cells.get(col).borderWidth;
                int gravity = rows.get(row).cells.get(col).gravity;
                int padding = rows.get(row).cells.get(col).padding;

                cellStyle.setBold(bold);
                cellStyle.setItalic(italic);
                // Zero means unset for these four: a cell holding 0 draws a white background,
                // black text, 17 dp text and border width 2. Border colour, gravity and padding
                // are used as stored, zero included.
                cellStyle.setBackgroundColor(bgColor == 0 ? Color.WHITE : bgColor);
                cellStyle.setTextColor(fgColor == 0 ? Color.BLACK : fgColor);
                cellStyle.setTextSize(textSize == 0 ? UiUtils.dpToPxInt(17) : textSize);
                cellStyle.setBorderWidth(bdSize == 0 ? 2 : bdSize);
                cellStyle.setBorderColor(bdColor);
                cellStyle.setGravity(gravity);
                cellStyle.setPaddingTop(padding);
                cellStyle.setPaddingBottom(padding);
                cellStyle.setPaddingRight(padding);
                cellStyle.setPaddingLeft(padding);

                // The selected cell gets a 3 dp accent border in place of its own.
                if (selectedRow != -1 && selectedCol != -1) {
                    if (selectedRow == row && selectedCol == col) {
                        cellStyle.setBorderColor(getResources().getColor(R.color.colorAccent));
                        cellStyle.setBorderWidth(UiUtils.dpToPxInt(3));
                    }
                }
            }

            return cellStyle;
        }
    }

    /**
     * Shows the highlight guide once: the preference flag defaults to true and is set false when
     * the guide is removed. A tap steps to the next highlight while one remains and otherwise
     * removes the guide.
     */
    private void showFirstInsertGuide() {
        if (PreferenceUtils.getBoolean2("sp_key_of_is_fist_insert_table", true)) {
            guideView = new HighlightGuide(this)
                    .autoRemove(false)
                    .intercept(true)
                    .enableNext()
                    .setOnRemoveCallback(new GuideConfig.OnGuideDismissListener() {

                        @Override
                        public void onRemove() {
                            PreferenceUtils.putBoolean2("sp_key_of_is_fist_insert_table", false);
                        }
                    }).setClickCallback(new GuideConfig.OnGuideTapListener() {
                        @Override
                        public void onClick() {
                            if (guideView.isShowing() && guideView.isNext()) {
                                guideView.next();
                            } else {
                                guideView.remove();
                            }
                        }
                    });
            if (recyclerView != null && !MediaUtils.isViewVisible(recyclerView)) {
                guideView.addHighLight(recyclerView, R.layout.guide_content, new GuidePositionCalculator() {

                    @Override
                    public void getPosition(float x, float y, RectF areaRect, HighlightGuide.GuidePosition guidePosition) {
                        guidePosition.leftMargin = 0;
                        // Puts the guide above the highlighted area, the offset apart.
                        guidePosition.bottomMargin = y + areaRect.height() + offset;
                    }
                }, new GuideHideAnimator());
            }
            guideView.show();
        }
    }

    /**
     * Back first steps through or closes a showing guide; only when no guide is showing does it
     * ask whether to save before leaving.
     */
    @Override
    public void onBackPressed() {
        if (guideView != null) {
            if (guideView.isShowing() && guideView.isNext()) {
                guideView.next();
                return;
            } else if (guideView.isShowing()) {
                guideView.remove();
                return;
            }
        }
        DialogUtils.showSimpleMessageDialog(this, isNightMode(), getString(R.string.back_suer_edit_table), getString(R.string.save)
                , false, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String string) {
                        DialogUtils.dismissMessageDialog();
                        saveTable();
                    }

                    @Override
                    public void onCancel() {
                        DialogUtils.dismissMessageDialog();
                        finish();
                        overridePendingTransition(R.anim.slide_stay, R.anim.slide_stay);
                    }
                });
    }

    /**
     * Removes a guide still showing after the base teardown; errors are only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (guideView != null && guideView.isShowing()) {
                guideView.remove();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The picker captures the cell position when opened; the chosen colour goes to that cell and
     * only a redraw follows, since colour does not change sizes.
     */
    private void showBgColorPicker(int row, int col, int defColor) {
        ColorPickerUtils.showColorPickerSimple(this, null, null, defColor, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                rows.get(row).cells.get(col).bgColor = color;
                table.asyncReDraw();
            }
        });
    }

    /**
     * Applies one border colour to every cell, starting the picker at the selected cell's colour.
     */
    private void showBorderColorPickerAll(int defColor) {
        ColorPickerUtils.showColorPickerSimple(this, null, null, defColor, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                for (Row row : rows) {
                    for (Cell cell : row.cells) {
                        cell.borderColor = color;
                    }
                }
                table.asyncReDraw();
            }
        });
    }

    /**
     * Sets the border colour of the one cell captured when the picker opened.
     */
    private void showBorderColorPicker(int row, int col, int defColor) {
        ColorPickerUtils.showColorPickerSimple(this, null, null, defColor, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                rows.get(row).cells.get(col).borderColor = color;
                table.asyncReDraw();
            }
        });
    }

    /**
     * Sets the text colour of the one cell captured when the picker opened; a redraw is enough.
     */
    private void showTextColorPicker(int row, int col, int defColor) {
        ColorPickerUtils.showColorPickerSimple(this, null, null, defColor, new ColorPickerUtils.OnColorResultListener() {
            @Override
            public void onResult(int color) {
                rows.get(row).cells.get(col).textColor = color;
                table.asyncReDraw();
            }
        });
    }

    /**
     * Copies the view's current row heights and column widths into the model, so with manual
     * sizing on TextCellSize returns them and saveTable stores them. It runs in a post so it sees
     * sizes after resizes posted earlier. Each column's width goes to that column's cell in every
     * row.
     */
    private void syncCellSizes() {
        table.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // A view with more rows or columns than the model throws on the index and the
                    // catch below ends the copy silently.
                    List<RowInfo> rowDrawInfos = table.getTableData().getRowInfos();
                    for (int i = 0; i < rowDrawInfos.size(); i++) {
                        RowInfo rowDrawInfo = rowDrawInfos.get(i);
                        int height = rowDrawInfo.getHeight();
                        rows.get(i).rowHeight = height;
                    }
                    List<ColumnInfo> colDrawInfos = table.getTableData().getColumnInfos();
                    for (int i = 0; i < colDrawInfos.size(); i++) {
                        ColumnInfo drawInfo = colDrawInfos.get(i);
                        int width = drawInfo.getWidth();
                        for (Row row : rows) {
                            row.cells.get(i).colWidth = width;
                        }
                    }
                } catch (Exception ignored) {

                }
            }
        });
    }

    /**
     * Asks for confirmation, then removes the column from every row that has it and posts a resize
     * to one column fewer than the count read before the dialog. Nothing happens when the view has
     * no columns; a null model is replaced by an empty list and nothing else is done.
     */
    private void removeColumn(int col) {
        int oldCols = table.getTableData().getColumnCount();
        if (oldCols == 0) {
            return;
        }
        if (rows == null) {
            rows = new ArrayList<>();
            return;
        }
        // A negative index is ignored; a row too short for the index is skipped.
        if (col >= 0) {
            DialogUtils.showSimpleMessageDialog(TableInsertActivity.this, isNightMode(), getString(R.string.suer_delete_col_hint), getString(R.string.delete), true,
                    new DialogUtils.TextInputListener() {
                        @Override
                        public void onConfirm(String string) {
                            for (Row row : rows) {
                                if (col < row.cells.size()) {
                                    row.cells.remove(col);
                                }
                            }
                            selectedRow = 0;
                            selectedCol = 0;
                            try {
                                table.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        table.getTableData().setSize(table.getTableData().getRowCount(), oldCols - 1);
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
    }

    /**
     * The index must lie within the model; the confirm handler is a RemoveRowCallback holding the
     * row count read here.
     */
    private void removeRow(int row) {
        int oldRows = table.getTableData().getRowCount();
        if (oldRows == 0) {
            return;
        }
        if (rows == null) {
            rows = new ArrayList<>();
            return;
        }
        if (row >= 0 && row < rows.size()) {
            DialogUtils.showSimpleMessageDialog(TableInsertActivity.this, isNightMode(), getString(R.string.suer_delete_row_hint), getString(R.string.delete), true,
                    new RemoveRowCallback(this, row, oldRows));
        }
    }

    /**
     * Adds an empty default cell at index col in every row, pushing the old column right, then
     * posts a resize to one more column. The selection index is unchanged, so it now points at the
     * new column.
     */
    private void insertColumnBefore(int col) {
        int oldCols = table.getTableData().getColumnCount();
        if (rows == null) {
            rows = new ArrayList<>();
            return;
        }
        for (Row row : rows) {
            Cell newCell = new Cell();
            newCell.text = "";
            row.cells.add(col, newCell);
        }
        try {
            table.post(new Runnable() {
                @Override
                public void run() {
                    table.getTableData().setSize(table.getTableData().getRowCount(), oldCols + 1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the new cell at col + 1, which appends when col is the last index; the selection stays
     * on the original cell.
     */
    private void insertColumnAfter(int col) {
        int oldCols = table.getTableData().getColumnCount();
        if (rows == null) {
            rows = new ArrayList<>();
            return;
        }
        for (Row row : rows) {
            Cell newCell = new Cell();
            newCell.text = "";
            row.cells.add(col + 1, newCell);
        }
        try {
            table.post(new Runnable() {
                @Override
                public void run() {
                    table.getTableData().setSize(table.getTableData().getRowCount(), oldCols + 1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a row of empty cells at index row, one per column the view reports, then posts a
     * resize to one more row. The selection index is unchanged, so it now points at the new row.
     */
    private void insertRowAbove(int row) {
        int oldRows = table.getTableData().getRowCount();
        Row newRow = new Row();
        rows.add(row, newRow);
        newRow.cells = new ArrayList<>();
        for (int j = 0; j < table.getTableData().getColumnCount(); j++) {
            Cell cell = new Cell();
            cell.text = "";
            newRow.cells.add(cell);
        }
        try {
            table.post(new Runnable() {
                @Override
                public void run() {
                    table.getTableData().setSize(oldRows + 1, table.getTableData().getColumnCount());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the row at row + 1, appending when row is the last index; the selection stays on the
     * original row.
     */
    private void insertRowBelow(int row) {
        int oldRows = table.getTableData().getRowCount();
        Row newRow = new Row();
        rows.add(row + 1, newRow);
        newRow.cells = new ArrayList<>();
        for (int j = 0; j < table.getTableData().getColumnCount(); j++) {
            Cell cell = new Cell();
            cell.text = "";
            newRow.cells.add(cell);
        }
        try {
            table.post(new Runnable() {
                @Override
                public void run() {
                    table.getTableData().setSize(oldRows + 1, table.getTableData().getColumnCount());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the tapped button's function on the selected cell, dispatching on the entry's function
     * code rather than its position, so reordering the strip keeps each button's action. It
     * returns at once when no valid cell is selected, including the -1 selection left after a
     * capture. Values of the selected cell are read first, and functions that change many cells
     * derive from them: widening borders sets every cell to the selected width plus 2.
     */
    private void onFunctionClick(int pos) {
        if (selectedRow == -1 || selectedCol == -1 || selectedRow >= rows.size() || selectedCol >= rows.get(selectedRow).cells.size()) {
            return;
        }

        boolean bold = rows.get(selectedRow).cells.get(selectedCol).bold;
        boolean italic = rows.get(selectedRow).cells.get(selectedCol).italic;
        int bgColor = rows.get(selectedRow).cells.get(selectedCol).bgColor;
        int fgColor = rows.get(selectedRow).cells.get(selectedCol).textColor;
        int textSize = rows.get(selectedRow).cells.get(selectedCol).textSize;
        String cellText = rows.get(selectedRow).cells.get(selectedCol).text;
        int bdColor = rows.get(selectedRow).cells.get(selectedCol).borderColor;
        int bdSize = rows.get(selectedRow).cells.get(selectedCol).borderWidth;
        int gravity = rows.get(selectedRow).cells.get(selectedCol).gravity;
        int padding = rows.get(selectedRow).cells.get(selectedCol).padding;

        List<TableFunctionEntity> functions = functionAdapter.getData();
        if (functions == null || pos < 0 || pos >= functions.size()) {
            return;
        }
        switch (functions.get(pos).getFunctionCode()) {
            // Copies the text and marks the cell for a move: the next paste (code 16) moves its
            // text and empties the source.
            case 42: {
                ClipboardUtils.copyToClipboard("", cellText);
                clipboardCell = rows.get(selectedRow).cells.get(selectedCol);
                ToastHelper.showShortToast(getString(R.string.copy_two_hint));
                break;
            }
            // Copies all text with a tab after each cell and a newline after each row, so a 2 by 2
            // table a, b, c, d becomes "a\tb\t\nc\td\t\n".
            case 40: {
                StringBuilder sb = new StringBuilder();
                for (Row row : rows) {
                    if (row != null) {
                        if (row.cells != null) {
                            for (Cell cell : row.cells) {
                                sb.append(cell.text).append("\t");
                            }
                        }
                        sb.append("\n");
                    }
                }
                ClipboardUtils.copyToClipboard("表格内容", sb.toString());
                ToastHelper.showShortToast(getString(R.string.copy_success));
                break;
            }
            // A pending move takes priority over the system clipboard; after moving, the mark is
            // cleared so the next paste reads the clipboard. A null clipboard shows a hint and
            // changes nothing.
            case 16: {
                if (clipboardCell != null) {
                    rows.get(selectedRow).cells.get(selectedCol).text = clipboardCell.text;
                    clipboardCell.text = "";
                    clipboardCell = null;
                    refreshTable();
                    return;
                }
                CharSequence content = ClipboardUtils.getClipboardText();
                if (content == null) {
                    ToastHelper.showShortToast(getString(R.string.clipboard_empty_hint));
                    return;
                }
                rows.get(selectedRow).cells.get(selectedCol).text = content.toString();
                refreshTable();
                break;
            }
            // Copies only the text; no cell is marked for moving.
            case 15: {
                ClipboardUtils.copyToClipboard("", cellText);
                ToastHelper.showShortToast(getString(R.string.copy_one_hint));
                break;
            }
            // Clearing rebuilds the table at its current size through initTable, dropping all
            // text, styles and stored sizes.
            case 21: {
                DialogUtils.showSimpleMessageDialog(TableInsertActivity.this, isNightMode(), getString(R.string.clear_all_hint), getString(R.string.clear), true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String string) {
                        initTable(table.getTableData().getRowCount(), table.getTableData().getColumnCount());
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                break;
            }
            // Sets every cell's padding to the selected cell's padding minus 2 px, or to 0 when it
            // is 2 or less; padding 5 gives 3 everywhere.
            case 36: {
                if (padding <= 2) {
                    for (Row row : rows) {
                        for (Cell cell : row.cells) {
                            cell.padding = 0;
                        }
                    }
                } else {
                    for (Row row : rows) {
                        for (Cell cell : row.cells) {
                            cell.padding = padding - 2;
                        }
                    }
                    refreshTable();
                }
                break;
            }
            // This and codes 38, 25 to 27 and 29 to 32 only set the selected cell's gravity and
            // redraw, since alignment leaves measured sizes as they are.
            case 37: {
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                table.asyncReDraw();
                break;
            }
            case 38: {
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                table.asyncReDraw();
                break;
            }
            // Steps down by 2 dp in pixels, to 0 when the padding is at most one step.
            case 34: {
                if (padding <= UiUtils.dpToPxInt(2)) {
                    rows.get(selectedRow).cells.get(selectedCol).padding = 0;
                } else {
                    rows.get(selectedRow).cells.get(selectedCol).padding = padding - UiUtils.dpToPxInt(2);
                    refreshTable();
                }
                break;
            }
            // Padding adds to both sides of the measured size, so a re-measure follows.
            case 33: {
                rows.get(selectedRow).cells.get(selectedCol).padding = padding + UiUtils.dpToPxInt(2);
                refreshTable();
                break;
            }
            case 25: {
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.LEFT | Gravity.CENTER;
                table.asyncReDraw();
                break;
            }
            case 26: {
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.CENTER;
                table.asyncReDraw();
                break;
            }
            case 27: {
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.RIGHT | Gravity.CENTER;
                table.asyncReDraw();
                break;
            }
            case 29: {
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.LEFT | Gravity.TOP;
                table.asyncReDraw();
                break;
            }
            case 30: {
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.LEFT | Gravity.BOTTOM;
                table.asyncReDraw();
                break;
            }
            case 31: {
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.RIGHT | Gravity.TOP;
                table.asyncReDraw();
                break;
            }
            case 32: {
                rows.get(selectedRow).cells.get(selectedCol).gravity = Gravity.RIGHT | Gravity.BOTTOM;
                table.asyncReDraw();
                break;
            }
            // Border colour for the selected cell only, starting from its current colour.
            case 28: {
                showBorderColorPicker(selectedRow, selectedCol, bdColor);
                break;
            }
            // Every cell in the selected row gets the opposite of the selected cell's bold, so a
            // mixed row becomes uniform: if the selected cell is bold, all turn plain.
            case 17: {
                for (Cell cell : rows.get(selectedRow).cells) {
                    cell.bold = !bold;
                }
                table.asyncReDraw();
                break;
            }
            // Same toggle across the selected column in every row.
            case 18: {
                for (Row row : rows) {
                    row.cells.get(selectedCol).bold = !bold;
                }
                table.asyncReDraw();
                break;
            }
            // The target cell is read from the selection when the dialog is confirmed, not when it
            // opens.
            case 0: {
                DialogUtils.showSimpleInputDialog(this, isNightMode(), getString(R.string.insert_content), cellText, true, new DialogUtils.TextInputListener() {
                    @Override
                    public void onConfirm(String text) {
                        rows.get(selectedRow).cells.get(selectedCol).text = text;
                        refreshTable();
                    }

                    @Override
                    public void onCancel() {
                    }
                }, null);
                break;
            }
            // Bold and italic toggle on the selected cell and only redraw.
            case 1: {
                rows.get(selectedRow).cells.get(selectedCol).bold = !bold;
                table.asyncReDraw();
                break;
            }
            case 2: {
                rows.get(selectedRow).cells.get(selectedCol).italic = !italic;
                table.asyncReDraw();
                break;
            }
            // Each step is 4 dp in pixels; the text size changes the measured size, so
            // refreshTable follows.
            case 3: {
                // 增大
                rows.get(selectedRow).cells.get(selectedCol).textSize = textSize + UiUtils.dpToPxInt(4);
                refreshTable();
                break;
            }
            case 4: {
                // 缩小
                rows.get(selectedRow).cells.get(selectedCol).textSize = textSize - UiUtils.dpToPxInt(4);
                refreshTable();
                break;
            }
            // Text and background colour pickers start from the selected cell's colours.
            case 5: {
                showTextColorPicker(selectedRow, selectedCol, fgColor);
                break;
            }
            case 6: {
                showBgColorPicker(selectedRow, selectedCol, bgColor);
                break;
            }
            // Codes 7 to 10 insert a row or column next to the selection.
            case 7: {
                insertRowAbove(selectedRow);
                break;
            }
            case 8: {
                insertRowBelow(selectedRow);
                break;
            }
            case 9: {
                insertColumnBefore(selectedCol);
                break;
            }
            // Border colour for all cells, starting from the selected cell's colour.
            case 24: {
                showBorderColorPickerAll(bdColor);
                break;
            }
            // Pastes the copied style onto every cell. Text, border width and stored sizes are not
            // part of the copied style.
            case 39: {
                if (!hasClip) {
                    ToastHelper.showShortToast(getString(R.string.copy_failed_hint));
                    return;
                }
                for (Row row : rows) {
                    for (Cell cell : row.cells) {
                        cell.textSize = clipTextSize;
                        cell.textColor = clipTextColor;
                        cell.bgColor = clipBgColor;
                        cell.borderColor = clipBorderColor;
                        cell.italic = clipItalic;
                        cell.bold = clipBold;
                        cell.gravity = clipGravity;
                        cell.padding = clipPadding;
                    }
                }
                refreshTable();
                break;
            }
            // Saves a snapshot to the gallery without leaving the screen.
            case 41: {
                exportTableAsImage();
                break;
            }
            // Pastes the copied style onto the selected cell only.
            case 14: {
                if (!hasClip) {
                    ToastHelper.showShortToast(getString(R.string.copy_failed_hint));
                    return;
                }
                rows.get(selectedRow).cells.get(selectedCol).textSize = clipTextSize;
                rows.get(selectedRow).cells.get(selectedCol).textColor = clipTextColor;
                rows.get(selectedRow).cells.get(selectedCol).bgColor = clipBgColor;
                rows.get(selectedRow).cells.get(selectedCol).borderColor = clipBorderColor;
                rows.get(selectedRow).cells.get(selectedCol).italic = clipItalic;
                rows.get(selectedRow).cells.get(selectedCol).bold = clipBold;
                rows.get(selectedRow).cells.get(selectedCol).gravity = clipGravity;
                rows.get(selectedRow).cells.get(selectedCol).padding = clipPadding;
                refreshTable();
                break;
            }
            // Pastes the copied style onto every cell of the selected row.
            case 19: {
                if (!hasClip) {
                    ToastHelper.showShortToast(getString(R.string.copy_failed_hint));
                    return;
                }
                for (Cell cell : rows.get(selectedRow).cells) {
                    cell.textSize = clipTextSize;
                    cell.textColor = clipTextColor;
                    cell.bgColor = clipBgColor;
                    cell.borderColor = clipBorderColor;
                    cell.italic = clipItalic;
                    cell.bold = clipBold;
                    cell.gravity = clipGravity;
                    cell.padding = clipPadding;
                }
                refreshTable();
                break;
            }
            // Pastes the copied style onto the selected column's cell in every row.
            case 20: {
                if (!hasClip) {
                    ToastHelper.showShortToast(getString(R.string.copy_failed_hint));
                    return;
                }
                for (Row row : rows) {
                    row.cells.get(selectedCol).textSize = clipTextSize;
                    row.cells.get(selectedCol).textColor = clipTextColor;
                    row.cells.get(selectedCol).bgColor = clipBgColor;
                    row.cells.get(selectedCol).borderColor = clipBorderColor;
                    row.cells.get(selectedCol).italic = clipItalic;
                    row.cells.get(selectedCol).bold = clipBold;
                    row.cells.get(selectedCol).gravity = clipGravity;
                    row.cells.get(selectedCol).padding = clipPadding;
                }
                refreshTable();
                break;
            }
            // Sets every border to the selected cell's width plus 2 px, so widths that differed
            // become equal; the default 2 gives 4.
            case 22: {
                for (Row row : rows) {
                    for (Cell cell : row.cells) {
                        cell.borderWidth = bdSize + 2;
                    }
                }
                table.asyncReDraw();
                break;
            }
            // Narrows all borders to the selected width minus 2, only when that width is above 2;
            // 4 gives 2.
            case 23: {
                if (bdSize > 2) {
                    for (Row row : rows) {
                        for (Cell cell : row.cells) {
                            cell.borderWidth = bdSize - 2;
                        }
                    }
                    table.asyncReDraw();
                }
                break;
            }
            // Sets every cell's padding to the selected cell's padding plus 2 px and re-measures.
            case 35: {
                for (Row row : rows) {
                    for (Cell cell : row.cells) {
                        cell.padding = padding + 2;
                    }
                }
                refreshTable();
                break;
            }
            case 10: {
                insertColumnAfter(selectedCol);
                break;
            }
            // Row and column removal each ask for confirmation first.
            case 11: {
                removeRow(selectedRow);
                break;
            }
            case 12: {
                removeColumn(selectedCol);
                break;
            }
            // Copies the selected cell's colours, text size, bold, italic, gravity and padding
            // into the clip fields and sets hasClip.
            case 13: {
                hasClip = true;
                clipBold = bold;
                clipItalic = italic;
                clipTextColor = fgColor;
                clipTextSize = textSize;
                clipBgColor = bgColor;
                clipBorderColor = bdColor;
                clipGravity = gravity;
                clipPadding = padding;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Applies the night or day style to the themed views and matches the switch's text colour;
     * initView calls it last, once themeHelper and handWHSwitch exist.
     */
    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        if (isNightMode()) {
            themeHelper.setTheme(R.style.theme_night);
            handWHSwitch.setTextColor(Color.WHITE);
        } else {
            themeHelper.setTheme(R.style.theme_day);
            handWHSwitch.setTextColor(Color.BLACK);
        }
    }

    @Override
    protected void onSwipeBack() {
    }
}
