/*
 * Wires up the custom layout of the activity's date picker. It stores the date label and three
 * quick-pick labels as activity fields. Each quick pick moves the picker and the activity's labels
 * to today, yesterday or two days ago. It also attaches cancel and confirm handlers that share
 * this binder to reach the activity's timePickerView.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;
import android.widget.TextView;

import me.zhouzhuo810.zznote.R;

import java.util.Calendar;

import picker.ViewBinder;

class DatePickerViewBinder implements ViewBinder {

    final MarkdownAddPlusImmersiveActivity activity;

    DatePickerViewBinder(MarkdownAddPlusImmersiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void bindView(View view) {
        // A click listener that does nothing makes the root view clickable, so taps on the
        // picker's own surface are consumed there.
        view.setOnClickListener(v -> {

        });
        // These views are stored on the activity rather than kept locally, so the activity's own
        // code can reach them after binding.
        activity.pickerDateView = (TextView) view.findViewById(2131298291);
        activity.todayView = (TextView) view.findViewById(2131298309);
        activity.yesterdayView = (TextView) view.findViewById(2131298321);
        activity.dayBeforeYesterdayView = (TextView) view.findViewById(2131298264);

        // Each quick pick builds a fresh Calendar at the current time and moves it back 0, 1 or 2
        // days. It then pushes the same instant to both the picker and the activity's labels, so
        // the two agree.
        activity.todayView.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            activity.timePickerView.setDate(calendar);
            activity.updateDateViews(calendar.getTime());
        });
        activity.yesterdayView.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            // Adding -1 to DAY_OF_YEAR rolls across month and year boundaries, e.g. 1 March
            // becomes the last day of February.
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            activity.timePickerView.setDate(calendar);
            activity.updateDateViews(calendar.getTime());
        });
        activity.dayBeforeYesterdayView.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, -2);
            activity.timePickerView.setDate(calendar);
            activity.updateDateViews(calendar.getTime());
        });

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(2131886486);
        TextView tvCancel = (TextView) view.findViewById(2131298161);
        // Cancel only closes the picker, while confirm first returns the picked date (see
        // ApplyDateClickListener).
        tvCancel.setOnClickListener(new DismissClickListener(this));
        TextView tvConfirm = (TextView) view.findViewById(2131298251);
        tvConfirm.setOnClickListener(new ApplyDateClickListener(this));
    }
}
