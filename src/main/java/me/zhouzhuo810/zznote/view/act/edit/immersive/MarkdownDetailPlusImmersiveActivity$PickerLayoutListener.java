/*
 * Fills the custom date picker layout of the Markdown editor. It looks up the date label and three
 * quick-pick views and stores them on the activity. Each quick pick moves the activity's time
 * picker and refreshes its date labels. The cancel and confirm views get listeners that are given
 * this binder, which carries the activity reference they need.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;
import android.widget.TextView;

import me.zhouzhuo810.zznote.R;

import java.util.Calendar;

import picker.ViewBinder;

/**
 * Binds the custom date picker layout and its quick-pick buttons to the activity.
 */
class MarkdownDetailPlusImmersiveActivity$PickerLayoutListener implements ViewBinder {
    final MarkdownDetailPlusImmersiveActivity activity;

    MarkdownDetailPlusImmersiveActivity$PickerLayoutListener(MarkdownDetailPlusImmersiveActivity markdownDetailPlusImmersiveActivity) {
        activity = markdownDetailPlusImmersiveActivity;
    }

    @Override
    public void bindView(View view) {
        // An empty click listener on the root view consumes taps, so they do not fall through to
        // the views below.
        view.setOnClickListener(v -> {});
        // The found views are kept in activity fields, so they stay reachable after binding;
        // binding another layout replaces them.
        activity.dateText = (TextView) view.findViewById(2131298291);
        activity.todayView = view.findViewById(2131298309);
        activity.yesterdayView = view.findViewById(2131298321);
        activity.dayBeforeYesterdayView = view.findViewById(2131298264);
        // Each quick pick updates both the picker wheel and the selected date shown, keeping the
        // two in step.
        activity.todayView.setOnClickListener(v -> {
            // Calendar.getInstance() is the current moment in the default time zone, so "today"
            // also keeps the current time of day.
            Calendar instance = Calendar.getInstance();
            activity.timePicker.setDate(instance);
            activity.updateDateLabels(instance.getTime());
        });
        activity.yesterdayView.setOnClickListener(v -> {

            // The same Calendar goes to both the picker and the labels, so the two always show the
            // same instant.
            Calendar instance = Calendar.getInstance();
            // yesterday
            instance.add(Calendar.DAY_OF_YEAR, -1);
            activity.timePicker.setDate(instance);
            activity.updateDateLabels(instance.getTime());
        });
        // Adding on DAY_OF_YEAR rolls over month and year bounds: on 1 March, -2 gives the
        // second-to-last day of February.
        activity.dayBeforeYesterdayView.setOnClickListener(v -> {
            Calendar instance = Calendar.getInstance();
            // the day before yesterday
            instance.add(Calendar.DAY_OF_YEAR, -2);
            activity.timePicker.setDate(instance);
            activity.updateDateLabels(instance.getTime());
        });
        ((TextView) view.findViewById(R.id.tv_title)).setText(2131886486);
        ((TextView) view.findViewById(2131298161)).setOnClickListener(new MarkdownDetailPlusImmersiveActivity$DialogDismissListener(this));
        ((TextView) view.findViewById(2131298251)).setOnClickListener(new MarkdownDetailPlusImmersiveActivity$DatePickerConfirmListener(this));
    }
}
