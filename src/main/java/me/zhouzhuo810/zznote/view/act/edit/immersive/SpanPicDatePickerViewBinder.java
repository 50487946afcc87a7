/*
 * Fills the custom date picker layout of SpanPicWordAddImmersiveActivity. It stores the header
 * view and three shortcut views on the activity. Each shortcut moves the activity's date picker to
 * a day counted back from now and refreshes its labels. Cancel and confirm get listeners that are
 * given this binder.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import me.zhouzhuo810.zznote.R;
import picker.ViewBinder;

/**
 * Binds the custom date picker layout and its quick-pick shortcuts.
 */
class SpanPicDatePickerViewBinder implements ViewBinder {
    final SpanPicWordAddImmersiveActivity activity;

    SpanPicDatePickerViewBinder(SpanPicWordAddImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindView(View v) {
        // A no-op listener makes the root consume clicks so taps don't fall through.
        v.setOnClickListener(x -> {});
        // The activity field names differ from the view ids they hold: for example, infoText holds
        // today_view and festivalLabel holds month_view.
        activity.dateHeaderView = v.findViewById(R.id.date_view);
        activity.infoText = v.findViewById(R.id.today_view);
        activity.countView2 = v.findViewById(R.id.weekday_view);
        activity.festivalLabel = v.findViewById(R.id.month_view);

        // Shortcuts set the picker to today, yesterday (-1 day) or two days ago (-2 days), then
        // refresh the labels.
        activity.infoText.setOnClickListener(view -> {
            Calendar c = Calendar.getInstance();
            // One Calendar feeds both the picker and the labels, so they show the same instant.
            activity.datePicker.setDate(c);
            activity.updateDateLabels(c.getTime());
        });
        activity.countView2.setOnClickListener(view -> {
            Calendar c = Calendar.getInstance();
            // Calendar rolls the year as needed: on 1 January, -1 gives 31 December of the year
            // before.
            c.add(Calendar.DAY_OF_YEAR, -1);
            activity.datePicker.setDate(c);
            activity.updateDateLabels(c.getTime());
        });
        activity.festivalLabel.setOnClickListener(view -> {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_YEAR, -2);
            activity.datePicker.setDate(c);
            activity.updateDateLabels(c.getTime());
        });
        ((TextView) v.findViewById(R.id.tv_title)).setText(R.string.please_pick_date);
        // Cancel and confirm receive this binder and reach the activity through it.
        v.findViewById(R.id.tv_cancel).setOnClickListener(new SpanPicDateDismissClickListener(this));
        v.findViewById(R.id.tv_confirm).setOnClickListener(new ConfirmClickListener(this));
    }
}
