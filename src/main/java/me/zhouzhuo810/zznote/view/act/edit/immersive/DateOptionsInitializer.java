/*
 * Binds the date picker's custom layout. It stores the date label and three shortcut views in
 * fields of the activity. Each shortcut moves the activity's timePicker to a day relative to now
 * and refreshes the shown date. Cancel and confirm buttons are also wired. Every handler reads
 * activity.timePicker, so that field must be set before any of these views is clicked.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import me.zhouzhuo810.zznote.R;

import picker.ViewBinder;

class DateOptionsInitializer implements ViewBinder {

    private final MarkdownAddImmersiveActivity activity;

    DateOptionsInitializer(MarkdownAddImmersiveActivity activity) {
        this.activity = activity;

    }

    @Override
    public void bindView(View v) {
        // consume clicks on the layout itself
        v.setOnClickListener(v1 -> {

        });
        // The found views are stored on the activity instead of in locals, so activity code
        // outside this binder can reach the same views later.
        activity.dateTextView = v.findViewById(R.id.date_view);
        activity.todayView = v.findViewById(R.id.today_view);
        activity.weekView = v.findViewById(R.id.weekday_view);
        activity.monthView = v.findViewById(R.id.month_view);
        activity.todayView.setOnClickListener(view -> {
            Calendar today = Calendar.getInstance();
            activity.timePicker.setDate(today);
            activity.refreshDateViews(today.getTime());
        });
        activity.weekView.setOnClickListener(view -> {
            // Calendar.add with a negative DAY_OF_YEAR rolls back across month and year
            // boundaries, so on 1 January this yields 31 December of the previous year.
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            activity.timePicker.setDate(yesterday);
            activity.refreshDateViews(yesterday.getTime());
        });
        activity.monthView.setOnClickListener(view -> {
            Calendar beforeYester = Calendar.getInstance();
            beforeYester.add(Calendar.DAY_OF_YEAR, -2);
            // The picker and the label are both set from the same Calendar, so they always show
            // the same day.
            activity.timePicker.setDate(beforeYester);
            activity.refreshDateViews(beforeYester.getTime());
        });
        ((TextView) v.findViewById(R.id.tv_title)).setText(2131886486);
        v.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.timePicker.dismiss();
            }
        });
        v.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the cancel button, this reports the picked date before closing.
                activity.timePicker.returnData();
                activity.timePicker.dismiss();
            }
        });
    }
}//end of DateOptionsInitializer
