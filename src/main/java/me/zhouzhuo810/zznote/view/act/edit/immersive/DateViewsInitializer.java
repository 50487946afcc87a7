/*
 * Fills in the custom layout of the activity's time picker. It stores the date label and three
 * quick-pick tag views on the activity. Each tag sets both the picker and the date labels to a day
 * relative to now. It also wires the title, cancel and confirm controls. The views must be stored
 * before the listeners run, because every tag listener reads them back through the activity.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;
import android.widget.TextView;

import me.zhouzhuo810.zznote.R;

import java.util.Calendar;

import picker.ViewBinder;

class DateViewsInitializer implements ViewBinder {

    final MarkdownDetailImmersiveActivity activity;

    DateViewsInitializer(MarkdownDetailImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindView(View v) {
        // An empty listener still makes the root clickable, so taps on the panel's blank area are
        // consumed there.
        v.setOnClickListener(view -> {
        });
        // These assignments must come first, because the listeners below dereference the same
        // activity fields.
        activity.dateView = v.findViewById(R.id.date_view);
        activity.todayTagView = v.findViewById(R.id.today_view);
        activity.yesterdayTagView = v.findViewById(R.id.weekday_view);
        activity.tomorrowTagView = v.findViewById(R.id.month_view);

        activity.todayTagView.setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            // Sets the picker first and then refreshes the labels from the same Calendar, so both
            // show the same instant.
            activity.timePicker.setDate(calendar);
            activity.updateDateViews(calendar.getTime());
        });
        activity.yesterdayTagView.setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            // Today minus one day; DAY_OF_YEAR rolls over months and years, so 1 March becomes the
            // last day of February.
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            activity.timePicker.setDate(calendar);
            activity.updateDateViews(calendar.getTime());
        });
        activity.tomorrowTagView.setOnClickListener(view -> {
            Calendar calendar = Calendar.getInstance();
            // Moves two days back from now, for example from the 10th to the 8th.
            calendar.add(Calendar.DAY_OF_YEAR, -2);
            activity.timePicker.setDate(calendar);
            activity.updateDateViews(calendar.getTime());
        });

        ((TextView) v.findViewById(R.id.tv_title)).setText(R.string.m_txt_select_time_prefix);
        ((TextView) v.findViewById(R.id.tv_cancel)).setOnClickListener(new ClearDateClickListener(this));
        ((TextView) v.findViewById(R.id.tv_confirm)).setOnClickListener(new ClearAndRefreshClickListener(this));
    }
}
