/*
 * Keeps one app-owned local calendar in the system calendar provider and writes reminder events
 * into it. addCalendarEvent gets the calendar id from getOrCreateCalendarId. That method queries
 * by the fixed account name and type, and only when nothing is found does it insert a new calendar
 * as a sync adapter and query again. addCalendarEvent then inserts the event and one alert
 * reminder tied to the new event id. deleteEventsByTitle queries events under the same account
 * name and type and deletes matching rows one at a time. The account name and type literals must
 * stay identical across the insert and both queries, or the calendar will not be found again.
 */
package me.zhouzhuo810.zznote.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class CalendarUtils {

    /**
     * Creates this app's calendar row and returns its new row id, or -1 when the provider returns
     * no Uri. The insert Uri carries caller_is_syncadapter plus the account name and type because
     * the calendar provider lets only a sync adapter create calendars, and those query parameters
     * repeat the values stored in the row.
     */
    private static long insertLocalCalendar(Context context) {
        TimeZone timeZone = TimeZone.getDefault();
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Calendars.NAME, "zznote");
        String accountName = "admin@notes.example";
        value.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        value.put(CalendarContract.Calendars.ACCOUNT_TYPE, "example.zznote");
        value.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "便签账户");
        value.put(CalendarContract.Calendars.VISIBLE, 1);
        value.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.BLUE);
        value.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        value.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        // The calendar takes the device's default zone id at creation time, while events set their
        // own zone separately below.
        value.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, timeZone.getID());
        value.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
        value.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);

        Uri calendarUri = Uri.parse("content://com.android.calendar/calendars");
        calendarUri = calendarUri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "example.zznote")
                .build();
        Uri result = context.getContentResolver().insert(calendarUri, value);
        // parseId reads the trailing numeric segment of the returned Uri, for example 5 from
        // ".../calendars/5".
        long id = result == null ? -1 : ContentUris.parseId(result);
        return id;
    }

    /**
     * 添加日历事件
     *
     * @param title        日程标题
     * @param description  日程描述
     * @param startTime    开始时间(long型:millis)
     * @param isReminder   是否设置重复规则
     * @param rrule        重复规则
     * @param reminderTime 提前提醒的时间 (分钟)
     * @return 是否添加成功
     */
    public static boolean addCalendarEvent(Context context, String title, String description,
                                           long startTime, boolean isReminder, String rrule, int reminderTime) {
        if(context == null){
            return false;
        }
        // 获取日历账户的id
        int calId = getOrCreateCalendarId(context);
        if (calId < 0) {
            // 获取账户id失败直接返回，添加日历事件失败
            return false;
        }

        // 添加日历事件
        Calendar mCalendar = Calendar.getInstance();
        // The end is always 10 minutes (600,000 ms) after the start; passing through Calendar
        // leaves the millisecond value unchanged.
        mCalendar.setTimeInMillis(startTime);
        long start = mCalendar.getTime().getTime();
        mCalendar.setTimeInMillis(start + 10 * 60 * 1000);
        long end = mCalendar.getTime().getTime();

        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.TITLE, title);
        event.put(CalendarContract.Events.DESCRIPTION, description);
        event.put(CalendarContract.Events.CALENDAR_ID, calId); // 插入账户的id
        event.put(CalendarContract.Events.DTSTART, start);
        // A one-off event stores DTEND, while a recurring event with a rule stores DURATION, which
        // the provider expects for recurring events. For example, 600,000 ms / 1000 = 600, giving
        // "P600S".
        if (!isReminder || TextUtils.isEmpty(rrule)) {
            event.put(CalendarContract.Events.DTEND, end);
        } else {
            event.put(CalendarContract.Events.DURATION, "P" + ((end - start) / 1000) + "S");
        }
        event.put(CalendarContract.Events.HAS_ALARM, 1);// 设置有闹钟提醒
        // The event zone is fixed to Asia/Shanghai whatever the device zone is.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, "Asia/Shanghai"); // 这个是时区，必须有
        // RRULE is written whenever isReminder is true, even if rrule is empty, in which case
        // DTEND was used above.
        if(isReminder) {
            event.put(CalendarContract.Events.RRULE, rrule);
        }
        Uri newEvent = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), event); // 添加事件
        if (newEvent == null) { // 添加日历事件失败直接返回
            return false;
        }

        // 事件提醒的设定
        ContentValues values = new ContentValues();
        // The reminder links to the event through the id parsed from the inserted event Uri. If
        // this insert fails, the event stays in the calendar and the method returns false.
        values.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(newEvent));
        // 提前多少分钟有提醒
        values.put(CalendarContract.Reminders.MINUTES, reminderTime);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        Uri uri = context.getContentResolver().insert(Uri.parse("content://com.android.calendar/reminders"), values);
        return uri != null;
    }

    /**
     * Returns the id of this app's calendar and creates one only when none exists. After
     * creating it, the table is queried again for this app's calendar.
     */
    private static int getOrCreateCalendarId(Context context) {
        // 查询是否已经创建了账户
        int calendarId = queryCalendarId(context);
        if (calendarId >= 0) {
            // 账户已存在，返回账户id
            return calendarId;
        } else {
            // 账户不存在，创建一个账户，再返回账户id
            long id = insertLocalCalendar(context);

            if (id < 0) {
                //创建账户失败，直接返回-1
                return -1;
            } else {
                // The result comes from the follow-up query rather than the inserted id, so it is
                // -1 if the new calendar is not matched by account name and type.
                calendarId = queryCalendarId(context);
            }
        }
        return calendarId;
    }

    private static int queryCalendarId(Context context) {
        // Rows are matched only by account name and type. With several such calendars, the first
        // row in the provider's default order is used, since no sort order is given.
        Cursor userCursor = context.getContentResolver().query(
                Uri.parse("content://com.android.calendar/calendars"), null,
                CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?",
                new String[]{"admin@notes.example", "example.zznote"}, null);
        if (userCursor == null) {
            // 查询返回空值
            if (userCursor != null) {
                userCursor.close();
            }
            return -1;
        }
        try {
            int count = userCursor.getCount();
            // 存在现有账户，取第一个账户的id返回
            if (count > 0) {
                userCursor.moveToFirst();
                // Takes the first row among this app's calendars.
                return userCursor.getInt(userCursor.getColumnIndex(CalendarContract.Calendars._ID));
            } else {
                return -1;
            }
        } finally {
            userCursor.close();
        }
    }

    /**
     * 根据 title 刪除事件
     *
     * @param title 事件标题
     * @return 是否删除成功
     */
    public static boolean deleteEventsByTitle(Context context, String title) {
        // Scans every event in this app's calendar and deletes each one whose title matches exactly. A null or empty
        // title deletes nothing and still returns true.
        if(context == null){
            return false;
        }
        // Only events under the account name and type used when creating the calendar are scanned,
        // so events in other calendars are never deleted.
        Cursor query = context.getContentResolver().query(
                Uri.parse("content://com.android.calendar/events"), null,
                CalendarContract.Events.ACCOUNT_NAME + " = ? AND " + CalendarContract.Events.ACCOUNT_TYPE + " = ?",
                new String[]{"admin@notes.example", "example.zznote"}, null);
        if (query == null) {
            if (query != null) {
                query.close();
            }
            return false;
        }
        try {
            int count = query.getCount();
            if (count > 0) {
                query.moveToFirst();
                while (!query.isAfterLast()) {
                    String titleTemp = query.getString(query.getColumnIndex(CalendarContract.Events.TITLE));
                    if (!TextUtils.isEmpty(title)) {
                        if (title.equals(titleTemp)) {
                            int eventId = query.getInt(query.getColumnIndex(CalendarContract.Events._ID));
                            Uri deleteUri = ContentUris.withAppendedId(Uri.parse("content://com.android.calendar/events"), eventId);
                            // Each match is deleted through its own id Uri while iteration
                            // continues, so several events sharing the title are all deleted.
                            int rows = context.getContentResolver().delete(deleteUri, null, null);
                            if (rows == -1) {
                                //事件删除失败
                                return false;
                            }
                        }
                    }
                    query.moveToNext();
                }
            }
            // True when no delete call returned -1, including when nothing matched.
            return true;
        } finally {
            query.close();
        }
    }
}
