/*
 * Offers three ways to turn a piece of note text into a reminder: a wheel time picker that writes
 * a calendar event, a separate add-alarm screen, or an immediate status-bar notification.
 * showAlarmOptions is the entry point, and its list index picks the path; the picker path runs
 * only after calendar write permission is granted. The picker is kept on the BaseActivity, and its
 * callbacks share state through that activity's fields. The layout binder stores the spinners,
 * checkbox and target-time view there, and the select callback later reads them together with
 * hintText and selectedHintTime. setSystemAlarm separately hands an hour and minute to the system
 * clock app.
 */
package me.zhouzhuo810.zznote.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import me.zhouzhuo810.magpiex.utils.AppContextHolder;
import me.zhouzhuo810.magpiex.utils.CollectionUtils;
import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.view.act.BaseActivity;
import me.zhouzhuo810.zznote.view.act.toolbar.AddAlarmActivity;

/**
 * 闹钟相关
 */
public abstract class AlarmHelper {


    /**
     * 创建状态栏提醒
     *
     * @param activity 上下文
     */
    private static void createReminderNotification(BaseActivity activity, String msg) {
        // Without the alarm permission nothing is posted: the user is told, a permission request
        // starts, and the method returns, so the reminder has to be created again after granting.
        if(!NotificationPermissionUtils.hasAlarmPermission(activity)){
            ToastHelper.showShortToast(activity.getString(R.string.permission_special_notice));
            NotificationPermissionUtils.requestAlarmPermission(activity);
            return;
        }
        Intent intent = new Intent();
        // Android 12 and later require a PendingIntent to declare its mutability, so
        // FLAG_IMMUTABLE is added there; FLAG_UPDATE_CURRENT lets repeat calls with request code 0
        // refresh the existing PendingIntent instead of failing.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, AndroidVersionUtils.isAndroid12OrLater() ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        // Built on the application context and posted to the "ZzNote" channel id. Ongoing plus
        // auto-cancel means the user cannot swipe the notification away, but tapping it removes
        // it.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(AppContextHolder.getContext(), "ZzNote")
                .setTicker(activity.getString(R.string.new_msg)) //和状态栏图标一起显示在状态栏
                .setContentTitle(activity.getString(R.string.hint))  //设置标题
                .setContentText(msg)
                .setWhen(System.currentTimeMillis())    //显示时间
                .setAutoCancel(true)      //清除点击就消失
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)  //小图标
                .setDefaults(Notification.DEFAULT_SOUND);


        final NotificationManagerCompat managerCompat = NotificationManagerCompat.from(AppContextHolder.getContext());
        // The id is the current time in milliseconds narrowed to int, so successive calls almost
        // always get different ids and each reminder is added as a new notification rather than
        // replacing the previous one.
        managerCompat.notify((int) System.currentTimeMillis(), builder.build());

        // A failing toast is only logged, so it cannot interrupt anything after the notification
        // has been posted.
        try {
            ToastHelper.showShortToast(activity.getString(R.string.noti_created));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示提醒选择器
     *
     * @param hintText 提醒内容
     */
    public static void showAlarmPicker(BaseActivity activity, EditText editText, String hintText) {
        // The field stays disabled while the picker is open; cancel, submit and dismiss each
        // enable it again. Keyboard or enable failures are only logged, so the picker still opens.
        try {
            KeyboardUtils2.hideSoftInputForView(editText);
            editText.setEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The picker is built once per activity and reused on later calls, so the closures keep
        // the first editText passed in; the hint text is taken from the latest call.
        activity.hintText = hintText;
        // Only the first call builds the picker, so the start and end dates below are computed
        // from the time of that first call and stay fixed afterwards.
        if (activity.pvTime == null) {
            Calendar selectedDate = Calendar.getInstance();
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            // The selectable range runs from the first day of the current month, at the current
            // time of day, to exactly one year from now. A first call on 15 March allows 1 March
            // this year through 15 March next year.
            endDate.add(Calendar.YEAR, 1);
            startDate.set(Calendar.DAY_OF_MONTH, 1);
            //时间选择器
            activity.pvTime = new pickerbuilder.TimePickerBuilder(activity, new pickerlistener.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    //选中事件回调
                    activity.selectedHintTime = date.getTime();
                    // A time before now is rejected with a toast, and no calendar event is
                    // written.
                    if (activity.selectedHintTime < System.currentTimeMillis()) {
                        ToastHelper.showShortToast(activity.getString(R.string.time_invalid));
                    } else {
                        // Spinner positions start at zero, so position 0 means every 1 unit and
                        // position 2 gives INTERVAL=3.
                        int inv = activity.mSpDays.getSelectedItemPosition() + 1;
                        final int selectedUnitPos = activity.mSpUnits.getSelectedItemPosition();
                        String period = null;
                        // Unit positions 0 to 3 map to daily, weekly, monthly and yearly rules in
                        // iCalendar RRULE form; any other position leaves period null.
                        switch (selectedUnitPos) {
                            case 0:
                                //Daily
                                period = "FREQ=DAILY;INTERVAL=" + inv;
                                break;
                            case 1:
                                //Weekly
                                period = "FREQ=WEEKLY;INTERVAL=" + inv;
                                break;
                            case 2:
                                //Monthly
                                period = "FREQ=MONTHLY;INTERVAL=" + inv;
                                break;
                            case 3:
                                //Annually
                                period = "FREQ=YEARLY;INTERVAL=" + inv;
                                break;
                        }
                        boolean addEvent;
                        try {
                            // The title appends the current milliseconds to the hint label, so
                            // each event gets a distinct title. The repeat checkbox state is
                            // passed along with the period, and any exception from the calendar
                            // write counts as a failure.
                            addEvent = CalendarUtils.addCalendarEvent(activity,
                                    activity.getString(R.string.hint) + System.currentTimeMillis(),
                                    activity.hintText,
                                    activity.selectedHintTime,
                                    activity.mCbRepeat.isChecked(), period, 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            addEvent = false;
                        }
                        if (addEvent) {
                            ToastHelper.showShortToast(activity.getString(R.string.alarm_has_set) + DateTimeUtils.formatDateTime(date.getTime()) + activity.getString(R.string.alarm_last_desc));
                        } else {
                            ToastHelper.showShortToast(activity.getString(R.string.alarm_set_error));
                        }
                    }
                }
            }).setTimeSelectChangeListener(new pickerlistener.OnTimeSelectChangeListener() {
                @Override
                public void onTimeSelectChanged(Date date) {
                    if (activity.mTvTargetTime != null) {
                        activity.mTvTargetTime.setText(DateTimeUtils.formatDateTime(date.getTime()) + " (" + DateTimeUtils.formatWeek(date.getTime()) + ")");
                    }
                }
            }).setLayoutRes(R.layout.layout_pickerview_custom_time, new picker.ViewBinder() {
                @Override
                public void bindView(final View v) {
                    v.findViewById(R.id.ll_root).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //空白区域消费事件
                        }
                    });
                    // These views are stored on the activity because the select callback reads the
                    // spinners and checkbox from there when the user submits.
                    activity.mSpDays = v.findViewById(R.id.sp_days);
                    activity.mSpUnits = v.findViewById(R.id.sp_units);
                    activity.mCbRepeat = v.findViewById(R.id.cb_repeat);
                    activity.mCbRepeat.setBackground(DrawableUtils.createCheckableDrawable(activity,
                            R.drawable.cb_normal, R.drawable.cb_checked, DrawableUtils.getThemeIconColor()));
                    activity.mTvTargetTime = v.findViewById(R.id.tv_target_time);
                    TextView tvCancel = v.findViewById(R.id.tv_cancel);
                    TextView tvSubmit = v.findViewById(R.id.tv_submit);
                    tvCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (editText != null) {
                                editText.setEnabled(true);
                            }
                            activity.pvTime.dismiss();
                        }
                    });
                    //确认按钮
                    tvSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (editText != null) {
                                editText.setEnabled(true);
                            }
                            // returnData hands the wheel's current date to the select callback,
                            // which still reads the bound spinners, before dismiss closes the
                            // picker.
                            activity.pvTime.returnData();
                            activity.pvTime.dismiss();
                        }
                    });
                }
            }).setType(new boolean[]{true, true, true, true, true, false})
                    .setContentTextSize(18)
                    .setTitleSize(20)
                    .setTitleText("Title")
                    .setOutSideCancelable(true)
                    .isCyclic(true)
                    .setTitleColor(0xFF000000)
                    .setDividerColor(DrawableUtils.getThemeIconColor())
                    .setTextColorCenter(DrawableUtils.getThemeIconColor())
                    .setTextColorOut(ResourceUtils.getResourceInt(R.color.white))
                    .setSubmitColor(0xFF0000FF)
                    .setCancelColor(0xFF0000FF)
                    .setTitleBgColor(0xFF666666)
                    .setBgColor(0xFFFFFFFF)
                    .setDate(selectedDate)
                    .setRangDate(startDate, endDate)
                    .setLabel(me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.year),
                            me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.month),
                            me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.day),
                            me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.hour),
                            me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.minute),
                            me.zhouzhuo810.magpiex.utils.ResourceUtils.getString(R.string.second))
                    .isCenterLabel(false)
                    .isDialog(false)
                    .setItemVisibleCount(5)
                    .build();
        }

        // Each opening preselects the next whole minute: 10:42:37 becomes 10:42:00 and then
        // 10:43:00. If the user confirms promptly, this default passes the not-in-the-past check
        // in onTimeSelect.
        Calendar defaultSelectedDate = Calendar.getInstance();
        defaultSelectedDate.set(Calendar.SECOND, 0);
        defaultSelectedDate.add(Calendar.MINUTE, 1);
        // This listener is registered on every call, outside the build-once block, so dismissing
        // re-enables the EditText passed in this call.
        activity.pvTime.setOnDismissListener(new pickerlistener.OnDismissListener() {
            @Override
            public void onDismiss(Object o) {
                if(editText != null){
                    editText.setEnabled(true);
                }
            }
        });
        activity.pvTime.setDate(defaultSelectedDate);
        activity.pvTime.show();
        // mTvTargetTime exists only once the layout binder has run, hence the null check; the
        // header is written for the preset date here as well.
        if (activity.mTvTargetTime != null) {
            activity.mTvTargetTime.setText(DateTimeUtils.formatDateTimeOfDate(defaultSelectedDate.getTime()) + " (" + DateTimeUtils.formatWeek(defaultSelectedDate.getTime()) + ")");
        }
    }

    /**
     * 设置系统闹钟
     *
     * @param context       上下文
     * @param message       闹钟信息
     * @param hour          小时
     * @param minutes       分钟
     * @param alarmDayList  星期列表，表示哪些天会提醒
     * @param vibrateIfLong 是否震动提醒
     */
    public static void setSystemAlarm(Context context, String message, int hour, int minutes, ArrayList<Integer> alarmDayList, boolean vibrateIfLong) {
        // EXTRA_SKIP_UI asks the clock app to create the alarm without showing its own screen.
        Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_HOUR, hour)
                .putExtra(AlarmClock.EXTRA_MINUTES, minutes)
                .putExtra(AlarmClock.EXTRA_MESSAGE, message)
                .putExtra(AlarmClock.EXTRA_SKIP_UI, true);
        intent.putExtra(AlarmClock.EXTRA_VIBRATE, vibrateIfLong);

        // Days are attached only for a non-empty list, so null or empty input sends an intent with
        // no repeat days.
        if (!CollectionUtils.isEmpty(alarmDayList)) {
            intent.putExtra(AlarmClock.EXTRA_DAYS, alarmDayList);
        }

        // When no installed app handles ACTION_SET_ALARM, the method returns silently instead of
        // throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * 弹出选择闹钟类型对话框
     *
     * @param activity 上下文
     * @param hintText 提醒内容
     */
    public static void showAlarmOptions(BaseActivity activity, EditText editText, String hintText) {
        // The which index follows the order of R.array.alarm_types. 0 opens the picker only after
        // calendar write permission is granted, 1 opens AddAlarmActivity with the text under the
        // extra "hintText", and 2 posts a notification at once; any other index does nothing.
        activity.showListDialog(activity.getString(R.string.lab_select), me.zhouzhuo810.magpiex.utils.ResourceUtils.getStringArray(R.array.alarm_types), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        activity.requestCalendarWritePermission(()-> showAlarmPicker(activity, editText, hintText));
                        break;
                    case 1:
                        Intent intent = new Intent(activity, AddAlarmActivity.class);
                        intent.putExtra("hintText", hintText);
                        activity.startActivity(intent);
                        break;
                    case 2:
                        // Any exception while posting is logged, and the dialog click still
                        // completes normally.
                        try {
                            createReminderNotification(activity, hintText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

}
