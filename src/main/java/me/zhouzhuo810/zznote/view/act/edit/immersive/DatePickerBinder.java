/*
 * Wires the date picker panel when ViewBinder hands over its view: it stores four text views on
 * the activity, gives three of them shortcuts that move the helper date and the labels to today,
 * one day back or two days back, sets the title, and attaches the two closing handlers. bindView
 * must run before the activity uses those fields, since they are assigned only here.
 */
package me.zhouzhuo810.zznote.view.act.edit.immersive;

import android.view.View;
import android.widget.TextView;

import me.zhouzhuo810.zznote.R;

import java.util.Calendar;

import picker.ViewBinder;

/**
 * Binds the date picker layout to views held on the activity; the activity keeps these references
 * for later label updates.
 */
class DatePickerBinder implements ViewBinder {
  final SpanPicWordDetailImmersiveActivity activity;

  DatePickerBinder(SpanPicWordDetailImmersiveActivity activity) {
    this.activity = activity;
  }

  @Override
  public void bindView(View view) {
    // An empty click listener consumes taps on the panel so they do not reach views behind it.
    view.setOnClickListener(v -> {

    });

    // Fields are assigned before any listener is set, because the calls below read them back from
    // the activity.
    activity.dateText = (TextView) view.findViewById(2131298291);
    activity.todayLabel = (TextView) view.findViewById(2131298309);
    activity.matchCountView = (TextView) view.findViewById(2131298321);
    activity.monthLabel = (TextView) view.findViewById(2131298264);

    activity.todayLabel.setOnClickListener(v -> {
      // Each shortcut sets both the helper date and the labels so they stay in step.
      Calendar today = Calendar.getInstance();
      // Calendar.getInstance gives the current moment in the default time zone and locale.
      activity.helper.setDate(today);
      activity.bindDateLabels(today.getTime());
    });

    activity.matchCountView.setOnClickListener(v -> {
      Calendar temp = Calendar.getInstance();
      // Yesterday: the date is moved back one day of the year, which also crosses month and year
      // ends.
      temp.add(Calendar.DAY_OF_YEAR, -1);
      activity.helper.setDate(temp);
      activity.bindDateLabels(temp.getTime());
    });

    activity.monthLabel.setOnClickListener(v -> {
      Calendar temp = Calendar.getInstance();
      // Two days back, for example from March 1 to February 27 or 28.
      temp.add(Calendar.DAY_OF_YEAR, -2);
      activity.helper.setDate(temp);
      activity.bindDateLabels(temp.getTime());
    });

    TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
    tvTitle.setText(2131886486);

    // The two closing buttons share this binder, through which they reach the activity's helper.
    TextView tvFirstDay = (TextView) view.findViewById(2131298161);
    tvFirstDay.setOnClickListener(new DatePickerBinder$FirstDayClickListener(this));

    TextView tvReset = (TextView) view.findViewById(2131298251);
    tvReset.setOnClickListener(new DatePickerBinder$ResetAndDismissClickListener(this));
  }
}
