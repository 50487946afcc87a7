/*
 * Handles a new choice in the column-count spinner: it tints the shown item text for day or night
 * mode, then rebuilds the activity's table with empty cells, discarding all content and style.
 */
package me.zhouzhuo810.zznote.view.act.table;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class ColCountSelectListener implements AdapterView.OnItemSelectedListener {

    final TableInsertActivity activity;

    ColCountSelectListener(TableInsertActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int posCol, long id) {
        TextView tvItem = (TextView) view;
        if (tvItem != null) {
            if (activity.isNightMode()) {
                tvItem.setTextColor(Color.WHITE);
            } else {
                tvItem.setTextColor(Color.BLACK);
            }
        }

        // Spinner positions are zero-based, so position 4 means 5; the row count comes from the
        // other spinner, so only the column count changes.
        int row = activity.rowCountSpinner.getSelectedItemPosition() + 1;
        int col = posCol + 1;
        activity.initTable(row, col);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
