/*
 * Handles a new choice in the row-count spinner: it tints the shown item text for day or night
 * mode, then rebuilds the activity's table with empty cells, discarding all content and style.
 */
package me.zhouzhuo810.zznote.view.act.table;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class RowCountSelectListener implements AdapterView.OnItemSelectedListener {

    final TableInsertActivity activity;

    RowCountSelectListener(TableInsertActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int posRow, long id) {
        TextView tvItem = (TextView) view;
        if (tvItem != null) {
            if (activity.isNightMode()) {
                tvItem.setTextColor(Color.WHITE);
            } else {
                tvItem.setTextColor(Color.BLACK);
            }
        }
        // Spinner positions are zero-based, so position 4 means 5; the column count comes from the
        // other spinner, so only the row count changes.
        int row = posRow + 1;
        int col = activity.colCountSpinner.getSelectedItemPosition() + 1;
        activity.initTable(row, col);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
