/*
 * Formats and compares times for notes, reminders and the editor, making a new SimpleDateFormat or
 * Calendar in the default locale on each call, so no formatter is cached or shared between calls
 * or threads. Timestamps and Dates are shown in fixed patterns, in the note-list style or insert
 * style read from preferences, or as 12-hour time with AM, PM and noon labels from string
 * resources. Day checks compare "yyyy-MM-dd" strings, the reminder text counts down in days,
 * hours, minutes and seconds, and isNightTime tests the minute of the day against a stored window.
 * The insert-time methods share INSERT_TIME_PATTERNS, whose index is the stored style.
 */
package me.zhouzhuo810.zznote.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.zhouzhuo810.magpiex.utils.ResourceUtils;
import me.zhouzhuo810.zznote.R;

public abstract class DateTimeUtils {

    public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        return sdf.format(new Date());
    }

    public static String formatDateTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        return sdf.format(new Date(time));
    }

    /**
     * 根据时间戳获取格式化的日期 yyyy_MM_dd
     */
    public static String formatDateWithSeparator(long time, String separator) {
        // The separator goes into the pattern unquoted, so it must hold no letters, which
        // SimpleDateFormat would read as pattern fields; "_" gives "yyyy_MM_dd".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy" + separator + "MM" + separator + "dd", Locale.getDefault());
        return sdf.format(new Date(time));
    }

    /**
     * 获取当前日期 yyyy_MM_dd
     */
    public static String getCurrentDateWithSeparator(String separator) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy" + separator + "MM" + separator + "dd", Locale.getDefault());
        return sdf.format(new Date());
    }

    public static String formatDateTimeOfDate(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        return sdf.format(date);
    }

    public static String getCurrentMonthDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.getDefault());
        return sdf.format(new Date());
    }

    public static String formatMonthDay(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd", Locale.getDefault());
        return sdf.format(new Date(time));
    }

    public static String getCurrentDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        return sdf.format(new Date());
    }

    public static String formatDateTimeMillis(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
        return sdf.format(new Date(time));
    }

    public static String formatDateTimeSeconds(long time, String separator) {
        // Same as formatDateTimeWithSeparator but with seconds, in 24-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy" + separator + "MM" + separator + "dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(time));
    }

    /**
     * 获取当前时间 yyyy_MM_dd HH:mm
     */
    public static String getCurrentDateTimeWithSeparator(String separator) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy" + separator + "MM" + separator + "dd HH:mm", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * 根据时间戳获取格式化的时间 yyyy_MM_dd HH:mm
     */
    public static String formatDateTimeWithSeparator(long time, String separator) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy" + separator + "MM" + separator + "dd HH:mm", Locale.getDefault());
        return sdf.format(new Date(time));
    }

    /**
     * 获取当前时间 yyyy_MM_dd_HH_mm_ss
     */
    public static String getCurrentTimestampForFileName() {
        // Underscores only, so the result has no "/" or ":" and can be used in a file name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * 获取提醒时间倒计时
     */
    public static String formatReminderCountdown(long remindTime, long now) {
        String abstractText;
        // A reminder exactly at now takes the else branch, where the elapsed time is 0 and the
        // text becomes "24小时后提醒".
        if (remindTime > now) {
            // 还没超过提醒时间
            long diff = (remindTime - now) / 1000;

            // The gap is cut to whole seconds, then split by remainders; zero parts are left out.
            // For 90061000 ms: 90061 s gives 1 day, 3661 s left gives 1 hour, 61 s gives 1 minute
            // and 1 second, so "1天1小时1分钟1秒后提醒". Under one second gives only "后提醒".
            long day = diff / (24 * 3600);
            long hour = diff % (24 * 3600) / 3600;
            long minute = diff % 3600 / 60;
            long second = diff % 60;
            StringBuilder sb = new StringBuilder();
            if (day > 0) {
                sb.append(day);
                sb.append("天");
            }
            if (hour > 0) {
                sb.append(hour);
                sb.append("小时");
            }
            if (minute > 0) {
                sb.append(minute);
                sb.append("分钟");
            }
            if (second > 0) {
                sb.append(second);
                sb.append("秒");
            }
            sb.append("后提醒");

            abstractText = sb.toString();
        } else {
            // 提醒时间已过，则为一天的倒计时
            long diff = (24 * 3600) - (((now - remindTime) / 1000) % (24 * 3600));

            // Time to the next daily repeat: 90 s past the reminder gives 86400 - 90 = 86310 s,
            // that is 23 hours, 58 minutes, 30 seconds. A whole number of days past gives 86400 s
            // and so "24小时后提醒".
            long hour = diff / 3600;
            long minute = diff % 3600 / 60;
            long second = diff % 60;
            StringBuilder sb = new StringBuilder();
            if (hour > 0) {
                sb.append(hour);
                sb.append("小时");
            }
            if (minute > 0) {
                sb.append(minute);
                sb.append("分钟");
            }
            if (second > 0) {
                sb.append(second);
                sb.append("秒");
            }
            sb.append("后提醒");

            abstractText = sb.toString();
        }
        return abstractText;
    }

    public static String getCurrentDateString() {
        // Same result as getCurrentDate.
        return getCurrentDate();
    }

    public static String getCurrentAmPmTime() {
        Calendar now = Calendar.getInstance();
        int indexOfAmPm = now.get(Calendar.AM_PM);
        int hour = now.get(Calendar.HOUR);
        int minute = now.get(Calendar.MINUTE);
        String time;
        // Calendar.HOUR runs 0 to 11, so 12:05 in the afternoon reads as HOUR 0 with PM and is
        // shown with the noon label and 12; 15:04 reads as HOUR 3 with PM and is shown as the pm
        // label and 03:04. Midnight stays 00 with the am label.
        if (hour == 0 && indexOfAmPm == Calendar.PM) {
            time = String.format(Locale.getDefault(), ResourceUtils.getString(R.string.noon) + " %02d:%02d", 12, minute);
        } else {
            time = String.format(Locale.getDefault(), (indexOfAmPm == Calendar.AM ? ResourceUtils.getString(R.string.am) : ResourceUtils.getString(R.string.pm)) + " %02d:%02d", hour, minute);
        }

        return time;
    }

    public static String formatAmPmTime(Date date) {
        Calendar now = Calendar.getInstance();
        now.setTime(date);
        int indexOfAmPm = now.get(Calendar.AM_PM);
        int hour = now.get(Calendar.HOUR);
        int minute = now.get(Calendar.MINUTE);
        String time;
        if (hour == 0 && indexOfAmPm == Calendar.PM) {
            // Same 12-hour rule as getCurrentAmPmTime, applied to the given Date, which must not
            // be null.
            time = String.format(Locale.getDefault(), ResourceUtils.getString(R.string.noon) + " %02d:%02d", 12, minute);
        } else {
            time = String.format(Locale.getDefault(), (indexOfAmPm == Calendar.AM ? ResourceUtils.getString(R.string.am) : ResourceUtils.getString(R.string.pm)) + " %02d:%02d", hour, minute);
        }

        return time;
    }

    public static String getCurrentHourMinute() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        return String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
    }

    public static String formatAmPmTimeMillis(long millis) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(millis);
        int indexOfAmPm = now.get(Calendar.AM_PM);
        int hour = now.get(Calendar.HOUR);
        int minute = now.get(Calendar.MINUTE);
        String time;
        if (hour == 0 && indexOfAmPm == Calendar.PM) {
            time = String.format(Locale.getDefault(), ResourceUtils.getString(R.string.noon) + " %02d:%02d", 12, minute);
        } else {
            // Same noon rule as the other 12-hour methods, but with the am_2 and pm_2 labels.
            time = String.format(Locale.getDefault(), (indexOfAmPm == Calendar.AM ? ResourceUtils.getString(R.string.am_2) : ResourceUtils.getString(R.string.pm_2)) + " %02d:%02d", hour, minute);
        }

        return time;
    }

    public static boolean isDayBeforeYesterday(Date date) {
        if (date == null) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so two days before the first of a month
        // lands in the previous month.
        calendar.add(Calendar.DAY_OF_YEAR, -2);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String yeaStr = sdf.format(calendar.getTime());
        String str = sdf.format(date);
        // Comparing "yyyy-MM-dd" strings makes any time within that calendar day match, in the
        // default time zone.
        return yeaStr.equals(str);
    }

    public static boolean isToday(Date date) {
        if (date == null) {
            return false;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String todayStr = sdf.format(new Date());
        String str = sdf.format(date);
        // True for any time within the current calendar day, in the default time zone.
        return todayStr.equals(str);
    }

    public static boolean isYesterday(Date date) {
        if (date == null) {
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String yeaStr = sdf.format(calendar.getTime());
        String str = sdf.format(date);
        // Same day-string test as isDayBeforeYesterday, one day back.
        return yeaStr.equals(str);
    }

    /**
     * Night by the clock: from the start to the end time kept in preferences as "HH:mm" (19:00 to
     * 07:00 unless changed), across midnight when the start is later than the end.
     */
    public static boolean isNightTime() {
        int start = toMinutes(PreferenceUtils.getStringOrDefault("sp_key_of_custom_night_mode_start_time", "19:00"), 19 * 60);
        int end = toMinutes(PreferenceUtils.getStringOrDefault("sp_key_of_custom_night_mode_end_time", "07:00"), 7 * 60);
        Calendar now = Calendar.getInstance();
        // Current time as minutes since midnight, the same unit toMinutes returns.
        int current = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        if (start == end) {
            // Equal start and end mean the window is empty, so it is never night.
            return false;
        }
        if (start < end) {
            return current >= start && current < end;
        }
        // Start after end wraps past midnight: with 19:00 (1140) and 07:00 (420), 23:30 (1410) and
        // 06:59 (419) are night, 07:00 (420) is not.
        return current >= start || current < end;
    }

    private static int toMinutes(String hourMinute, int defaultMinutes) {
        // A null value, no colon or non-digits throw, and any exception gives the default; "7:5"
        // gives 7*60+5 = 425.
        try {
            String[] parts = hourMinute.split(":");
            return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
        } catch (Exception e) {
            return defaultMinutes;
        }
    }

    /**
     * The day of the week in the default language, for example "Wednesday".
     */
    public static String formatWeek(long time) {
        return formatWeek(new Date(time));
    }

    public static String formatWeek(Date date) {
        // "EEEE" gives the full day name in the default locale; the Date must not be null.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE", Locale.getDefault());
        return sdf.format(date);
    }

    /**
     * The editor's time line: month/day, day of the week and the 12-hour time, for example
     * "03/05 Tuesday PM 03:04".
     */
    public static String formatFriendlyTime(long time) {
        // Three pieces joined by spaces, each formatted on its own from the same timestamp.
        return formatMonthDay(time) + " " + formatWeek(time) + " " + formatAmPmTimeMillis(time);
    }

    /**
     * A note's time in the list, in the style chosen under "sp_key_of_note_time_format"; the
     * styles follow the order of the time_format array.
     */
    public static String formatDate(long time, int timeFormat) {
        String pattern;
        switch (timeFormat) {
            case 1:
                pattern = "yyyy-MM-dd";
                break;
            case 2:
                pattern = "MM-dd HH:mm";
                break;
            case 3:
                pattern = "yyyy/MM/dd HH:mm";
                break;
            case 4:
                pattern = "yyyy/MM/dd";
                break;
            case 5:
                pattern = "HH:mm";
                break;
            case 6:
                pattern = "yyyy-MM-dd HH:mm:ss";
                break;
            case 7:
                // Style 7 is relative text against the current time, counted in minutes, from the
                // Android framework, and skips the SimpleDateFormat below.
                return android.text.format.DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                        android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
            case 8:
                // The note lists hide the date in this format; elsewhere it keeps the year and
                // month.
                pattern = "yyyy/MM";
                break;
            case 0:
            default:
                // Style 0 and any unknown value share this pattern.
                pattern = "yyyy-MM-dd HH:mm";
                break;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(new Date(time));
    }

    /**
     * Short day of the week for the time line, in the list's language.
     */
    public static String getWeekName(long time, Locale locale) {
        // Uses the given locale rather than the default, unlike the other methods here.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", locale);
        return sdf.format(new Date(time));
    }

    /**
     * Day of the month for the time line, two digits.
     */
    public static String getDayOfMonth(long time, Locale locale) {
        // Given locale, zero-padded to two digits.
        SimpleDateFormat sdf = new SimpleDateFormat("dd", locale);
        return sdf.format(new Date(time));
    }

    /**
     * The styles offered when a time is inserted into a note; the index is stored under
     * "sp_key_of_note_edit_fast_time_style".
     */
    private static final String[] INSERT_TIME_PATTERNS = {
            "yyyy/MM/dd HH:mm",
            "yyyy/MM/dd",
            "HH:mm",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "MM/dd EEEE HH:mm"
    };

    /**
     * Each insert style shown with the current time, in style order.
     */
    public static String[] getTimeFormatLabels() {
        // One instant for all labels, so every style shows the same time.
        Date now = new Date();
        String[] labels = new String[INSERT_TIME_PATTERNS.length];
        for (int i = 0; i < INSERT_TIME_PATTERNS.length; i++) {
            labels[i] = new SimpleDateFormat(INSERT_TIME_PATTERNS[i], Locale.getDefault()).format(now);
        }
        return labels;
    }

    /**
     * The current time in insert style {@code which}, or null for an unknown style. With
     * endWithCursor and the auto line break on, a line break follows so typing goes on below.
     */
    public static String getTimeText(boolean endWithCursor, int which) {
        // An index outside the table, such as a stale stored value, yields null, and callers must
        // handle it.
        if (which < 0 || which >= INSERT_TIME_PATTERNS.length) {
            return null;
        }
        String text = new SimpleDateFormat(INSERT_TIME_PATTERNS[which], Locale.getDefault()).format(new Date());
        // The auto line break is on unless the preference is set to false.
        if (endWithCursor && PreferenceUtils.getBoolean2("sp_key_of_is_enable_time_auto_break", true)) {
            text += "\n";
        }
        return text;
    }

    /**
     * The current time in the style chosen in settings.
     */
    public static String getDefaultTimeText(boolean endWithCursor) {
        // The stored style index goes straight to getTimeText, so an unknown index yields null
        // here too.
        return getTimeText(endWithCursor, PreferenceUtils.getIntOrDefault("sp_key_of_note_edit_fast_time_style", 0));
    }
}
