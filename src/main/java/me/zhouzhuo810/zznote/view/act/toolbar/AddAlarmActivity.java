/*
 * Lets the user set up a reminder: the hour and minute come from two wheels whose item index
 * equals the value, the repeat days come from a multi-choice dialog and are stored in selectedDays
 * as numbers 1 to 7, and there is also content text and an enabled flag. Each wheel selection and
 * each confirmed day choice calls updateAlarmTime, which finds the next firing time and shows a
 * countdown in previewTimeText. saveAlarm passes the same wheel indexes, selectedDays and flag to
 * AlarmHelper.setSystemAlarm, then shows the preview text and closes. initView must create
 * selectedDays and the theme holder before the first calls to updateAlarmTime and
 * switchDayNightMode.
 */
package me.zhouzhuo810.zznote.view.act.toolbar;

import theme.DisposableHolder;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import com.contrarywind.adapter.WheelAdapter;

import com.contrarywind.listener.OnItemSelectedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.utils.AlarmHelper;
import me.zhouzhuo810.zznote.utils.DateTimeUtils;
import me.zhouzhuo810.zznote.utils.DrawableUtils;
import me.zhouzhuo810.zznote.utils.ToastHelper;
import me.zhouzhuo810.zznote.view.act.BaseActivity;

import swipeback.PageSettings;
import swipeback.SwipeBackSupport;

public class AddAlarmActivity extends BaseActivity {

    private DisposableHolder skinManager;
    private TextView saveButton;
    private TextView previewTimeText;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private TextView repeatText;
    private LinearLayout repeatLayout;
    private CheckBox enabledCheckBox;
    private LinearLayout switchLayout;
    private EditText contentEdit;
    /**
     * Raw list of Integer day numbers from 1 to 7, compared directly with Calendar.DAY_OF_WEEK;
     * empty means no repeat, and the order is the order in which the dialog reported the checked
     * items.
     */
    private ArrayList selectedDays;
    private LinearLayout bottomLayout;

    @Override
    public void initEvent() {
    }

    @Override
    protected void onSwipeBack() {
    }

    /**
     * Content is trimmed, so whitespace-only text is rejected with a toast and the page stays
     * open.
     */
    private void saveAlarm() {
        String content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastHelper.show(getString(R.string.toast_content_is_empty));
            return;
        }
        try {
            // The wheel indexes are passed as hour and minute, which holds because each adapter
            // lists 0 to 23 or 0 to 59 in order.
            AlarmHelper.setSystemAlarm(this, content,
                    hourWheel.getCurrentItem(),
                    minuteWheel.getCurrentItem(),
                    selectedDays, enabledCheckBox.isChecked());
            // The toast repeats the countdown last computed by updateAlarmTime rather than a fresh
            // one.
            String showTime = previewTimeText.getText().toString();
            ToastHelper.show(showTime);
            finish();
            overridePendingTransition(R.anim.anim_do_no_thing, R.anim.anim_do_no_thing);
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.show(getString(R.string.toast_alarm_no_way));
        }
    }

    /**
     * Computes the next firing moment from the current time and the wheel values, then shows a
     * countdown built by DateTimeUtils.formatReminderCountdown from that moment and currentMillis,
     * which is captured before the calendar is changed.
     */
    private void updateAlarmTime() {
        Calendar calendar = Calendar.getInstance();

        int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        int selectedHour = hourWheel.getCurrentItem();
        int selectedMinute = minuteWheel.getCurrentItem();

        // Zero-padded HHMM strings compare in the same order as the times: for example, 09:05
        // gives 0905, which sorts before 1430.
        String currentTimeStr = String.format(Locale.getDefault(), "%02d%02d", currentHour, currentMinute);
        String selectedTimeStr = String.format(Locale.getDefault(), "%02d%02d", selectedHour, selectedMinute);

        int nextAlarmDay = currentDayOfWeek;
        long currentMillis = calendar.getTimeInMillis();

        if (CollectionUtils.isEmpty(selectedDays)) {
            // 如果没有选择重复日期，直接设置今天的时间
            calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
            calendar.set(Calendar.MINUTE, selectedMinute);
            calendar.set(Calendar.SECOND, 0);

            // With no repeat days, this branch never adds a day, so a chosen time earlier than now
            // gives a target before currentMillis; seconds are zeroed but milliseconds are kept.
            String displayTime = DateTimeUtils.formatReminderCountdown(calendar.getTimeInMillis(), currentMillis);
            previewTimeText.setText(displayTime);
            return;
        }

        // 检查本周内是否还有闹钟
        boolean hasAlarmToday = false;
        // Stops at the first listed day later in the week than today, or at today itself when the
        // chosen HHMM is strictly later than now; an equal time does not count. Example: today 4
        // at 10:30 with days [2, 6] at 08:00 picks 6, two days ahead.
        for (int i = 0; i < selectedDays.size(); i++) {
            Integer day = (Integer) selectedDays.get(i);
            if (day == currentDayOfWeek) {
                if (currentTimeStr.compareTo(selectedTimeStr) < 0) {
                    hasAlarmToday = true;
                    nextAlarmDay = day;
                    break;
                }
            } else if (day > currentDayOfWeek) {
                nextAlarmDay = day;
                hasAlarmToday = true;
                break;
            }
        }

        // When nothing is left this week, the first listed day up to today is used and the date
        // moves on by 7 days before the day offset is added.
        if (!hasAlarmToday) {
            // 查找下一周的闹钟
            for (int i = 0; i < selectedDays.size(); i++) {
                // Every listed day is at most today when this loop runs, so it always takes the
                // first element. Example: today 4 with days [2] gives 2, and adding 7 and then 2 -
                // 4 moves the date 5 days ahead.
                Integer day = (Integer) selectedDays.get(i);
                if (day <= currentDayOfWeek) {
                    nextAlarmDay = day;
                    break;
                }
            }
            // 增加一周
            calendar.add(Calendar.DAY_OF_YEAR, 7);
        }

        // The day offset, hour, minute and second are all applied after any week shift, so seconds
        // are zero while milliseconds keep their current value.
        calendar.add(Calendar.DAY_OF_YEAR, nextAlarmDay - currentDayOfWeek);
        calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
        calendar.set(Calendar.MINUTE, selectedMinute);
        calendar.set(Calendar.SECOND, 0);

        String displayTime = DateTimeUtils.formatReminderCountdown(calendar.getTimeInMillis(), currentMillis);
        previewTimeText.setText(displayTime);
    }

    /**
     * Week labels come from a string array whose index i maps to day number weekNums[i], which is
     * i + 1; the previous choice is prechecked through getSelectedDayIndexes.
     */
    private void showDayPicker() {
        String[] weeks = getResources().getStringArray(R.array.alarm_items_week);
        int[] weekNums = new int[]{1, 2, 3, 4, 5, 6, 7};

        final QMUIDialog.MultiCheckableDialogBuilder builder = new QMUIDialog.MultiCheckableDialogBuilder(this)
                .addItems(weeks, null);
        builder.setTitle(R.string.label_dialog_alarm_week_choose);
        if (!CollectionUtils.isEmpty(selectedDays)) {
            builder.setCheckedItems(getSelectedDayIndexes());
        }
        // Cancel only dismisses the dialog, leaving selectedDays and the repeat text as they were.
        builder.addAction(0, getString(R.string.label_cancel),
                QMUIDialogAction.ACTION_PROP_NEGATIVE,
                new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                });
        builder.addAction(0, getString(R.string.label_confirm),
                QMUIDialogAction.ACTION_PROP_POSITIVE,
                new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        // selectedDays is cleared before the checked items are read, so confirming
                        // with nothing checked leaves the alarm as once-only and the label shows
                        // that text.
                        selectedDays.clear();
                        if (builder.getCheckedItemIndexes().length == 0) {
                            repeatText.setText(getString(R.string.label_week_just_once));
                            return;
                        }
                        // Builds the comma-joined label and the day list in the same pass: for
                        // example, checked indexes 0 and 2 add days 1 and 3. The trailing comma is
                        // removed below, which works because at least one item was appended.
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < builder.getCheckedItemIndexes().length; i++) {
                            int item = builder.getCheckedItemIndexes()[i];
                            sb.append(weeks[item]).append(",");
                            selectedDays.add(weekNums[item]);
                        }
                        sb.deleteCharAt(sb.length() - 1);
                        repeatText.setText(sb.toString());
                        updateAlarmTime();
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Inverse of the weekNums mapping, turning day number d into dialog index d - 1; for example,
     * day 3 gives index 2.
     */
    private int[] getSelectedDayIndexes() {
        int[] result = new int[selectedDays.size()];
        for (int i = 0; i < selectedDays.size(); i++) {
            Integer integer = (Integer) selectedDays.get(i);
            result[i] = integer - 1;
        }
        return result;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_alarm;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // Swipe-back is turned off for this page, so it is left through the back button, system
        // back or save.
        PageSettings pageSettings = SwipeBackSupport.getPage(this);
        pageSettings.setEnabled(false);

        saveButton = findViewById(R.id.tv_save);
        previewTimeText = findViewById(R.id.tv_preview_time);
        hourWheel = findViewById(R.id.hour_wheel);
        minuteWheel = findViewById(R.id.minute_wheel);
        repeatText = findViewById(R.id.tv_week_days);
        repeatLayout = findViewById(R.id.ll_days);
        enabledCheckBox = findViewById(R.id.cb_enabled);
        switchLayout = findViewById(R.id.ll_switch);
        bottomLayout = findViewById(R.id.bottom_ll);
        contentEdit = findViewById(R.id.et_content);

        DrawableUtils.setCheckBoxTheme(this, enabledCheckBox);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_do_no_thing, R.anim.anim_do_no_thing);
            }
        });

        repeatLayout.setVisibility(View.VISIBLE);
        switchLayout.setVisibility(View.VISIBLE);

        // New alarms start enabled with no repeat days; selectedDays must exist before the first
        // updateAlarmTime call below.
        enabledCheckBox.setChecked(true);
        selectedDays = new ArrayList();

        // Built before switchDayNightMode runs at the end of this method, because that method
        // calls setTheme on it.
        skinManager = new DisposableHolder.Builder(this)
                .textColor(R.id.tv_title, R.attr.titlebar_content)
                .backgroundColor(R.id.tv_version, R.attr.themeCardBg)
                .textColor(R.id.tv_days_hint, R.attr.content)
                .textColor(R.id.tv_switch_desc, R.attr.content)
                .textColor(R.id.tv_switch_hint, R.attr.content)
                .textColor(R.id.tv_week_days, R.attr.content)
                .textColor(R.id.et_content, R.attr.content)
                .backgroundColor(R.id.ll_back, R.attr.custom_titlebar_btn_selector)
                .backgroundColor(R.id.bottom_view, R.attr.label_blue)
                .textColor(R.id.tv_preview_time, R.attr.content)
                .create();

        // The lists hold 0 to 23 and 0 to 59 with each index equal to its value, which
        // updateAlarmTime and saveAlarm rely on when they read getCurrentItem.
        final List<Integer> hours = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            hours.add(i);
        }
        final List<Integer> minutes = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            minutes.add(i);
        }

        hourWheel.setLabel(getString(R.string.label_hour));
        minuteWheel.setLabel(getString(R.string.label_minute));
        hourWheel.setItemsVisibleCount(5);
        minuteWheel.setItemsVisibleCount(5);
        hourWheel.setAdapter(new WheelAdapter() {
            @Override
            public int getItemsCount() {
                return hours.size();
            }

            @Override
            public Integer getItem(int index) {
                return hours.get(index);
            }
        });
        minuteWheel.setAdapter(new WheelAdapter() {
            @Override
            public int getItemsCount() {
                return minutes.size();
            }

            @Override
            public Integer getItem(int index) {
                return minutes.get(index);
            }
        });
        // Each wheel selection recomputes the preview from both wheels' current items.
        hourWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateAlarmTime();
            }
        });
        minuteWheel.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateAlarmTime();
            }
        });
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        // Both wheels start at the current hour and minute, and the preview is then computed once
        // explicitly.
        hourWheel.setCurrentItem(currentHour);
        minuteWheel.setCurrentItem(currentMinute);

        updateAlarmTime();

        // Prefills the content from the hintText extra when the caller supplies one.
        String content = getIntent().getStringExtra("hintText");
        contentEdit.setText(content);

        repeatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDayPicker();
            }
        });

        // Tapping anywhere on the row toggles the check box.
        switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enabledCheckBox.setChecked(!enabledCheckBox.isChecked());
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAlarm();
            }
        });
        try {
            switchDayNightMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initData() {

    }

    /**
     * Closes without calling super, using the same no-op transition as the back button.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_do_no_thing, R.anim.anim_do_no_thing);
    }

    @Override
    public void switchDayNightMode() throws Exception {
        super.switchDayNightMode();
        transBar(this);
        // The wheels are null-checked but the three layouts are not, so this must run after
        // initView has found them.
        if (isNightMode()) {
            skinManager.setTheme(R.style.TranslucentTheme_dark);
            if (hourWheel != null) {
                hourWheel.setTextColorCenter(Color.WHITE);
            }
            if (minuteWheel != null) {
                minuteWheel.setTextColorCenter(Color.WHITE);
            }
            switchLayout.setBackgroundResource(R.drawable.selector_group_list_item_content_bg_dark);
            repeatLayout.setBackgroundResource(R.drawable.selector_group_list_item_content_bg_dark);
            bottomLayout.setBackgroundResource(R.drawable.selector_group_list_item_content_bg_dark);
        } else {
            skinManager.setTheme(R.style.TranslucentTheme);
            if (hourWheel != null) {
                hourWheel.setTextColorCenter(Color.BLACK);
            }
            if (minuteWheel != null) {
                minuteWheel.setTextColorCenter(Color.BLACK);
            }
            switchLayout.setBackgroundResource(R.drawable.selector_group_list_item_content_bg);
            repeatLayout.setBackgroundResource(R.drawable.selector_group_list_item_content_bg);
            bottomLayout.setBackgroundResource(R.drawable.selector_group_list_item_content_bg);
        }
    }
}
