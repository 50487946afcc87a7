/*
 * Date and time picker built from a caller's layout, found by wheel ids. The constructor inflates
 * the layout, styles each wheel found, runs the binder and sets the first date. After that,
 * setDate and onWheelTurned keep the wheels consistent: the year wheel spans the range, and the
 * month and day wheels are refilled so that they never reach outside it or past the month's
 * length. getTime reads the six values back into a Date. show either puts the layout in a Dialog
 * or lays a dimmed overlay over the activity's content view. All closing paths pass through
 * onDismissed.
 */
package pickerview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.contrarywind.adapter.WheelAdapter;
import com.contrarywind.view.WheelView;

import java.util.Calendar;
import java.util.Date;

import me.zhouzhuo810.zznote.R;
import picker.ViewBinder;
import pickerlistener.OnDismissListener;
import pickerlistener.OnTimeSelectChangeListener;
import pickerlistener.OnTimeSelectListener;

/**
 * Time picker: wheels for year, month, day, hour, minute and second in a custom layout, shown
 * over the bottom of the activity (or in a dialog). The date wheels keep within the range.
 */
public class TimePickerView {

    /**
     * What the builder set. The title and button options belong to a picker's own title bar,
     * which the custom layout replaces.
     */
    public static class Options {
        public Context context;
        public OnTimeSelectListener timeSelectListener;
        public OnTimeSelectChangeListener timeSelectChangeListener;
        public int layoutRes;
        public ViewBinder binder;
        /**
         * By default only the year, month and day wheels show.
         */
        public boolean[] type = {true, true, true, false, false, false};
        public int contentTextSize = 17;
        public int titleSize = 18;
        public String titleText;
        public int titleColor;
        public int titleBgColor;
        public int submitColor;
        public int cancelColor;
        public boolean outSideCancelable = true;
        public boolean cyclic;
        public int dividerColor = 0xFFD5D5D5;
        public int textColorCenter = 0xFF2A2A2A;
        public int textColorOut = 0xFFA8A8A8;
        public int bgColor = 0xFFFFFFFF;
        public Calendar date;
        public Calendar startDate;
        public Calendar endDate;
        public String[] labels;
        public boolean centerLabel = true;
        public boolean dialog;
        /**
         * Default count of visible rows on each wheel.
         */
        public int itemVisibleCount = 9;
    }

    /**
     * Translucent black fill of the overlay, which dims the activity behind the picker.
     */
    private static final int OUTSIDE_COLOR = 0x60000000;

    private final Options options;
    /**
     * Clones, so that later changes to the builder's calendars leave the range unchanged.
     */
    private final Calendar start;
    private final Calendar end;
    /**
     * Slot 0 is year through slot 5 second; a slot is null when the layout has no view with that
     * id.
     */
    private final WheelView[] wheels = new WheelView[6];
    /**
     * Parallel to wheels; the min of each adapter turns a wheel position back into a value.
     */
    private final NumberAdapter[] adapters = new NumberAdapter[6];
    private final View content;
    private FrameLayout overlay;
    private Dialog dialog;
    private boolean showing;
    private OnDismissListener dismissListener;

    public TimePickerView(Options options) {
        this.options = options;
        // Default range is 1 January 1900, 00:00:00, to 31 December 2100, 23:59:59.
        start = options.startDate != null ? (Calendar) options.startDate.clone() : year(1900, false);
        end = options.endDate != null ? (Calendar) options.endDate.clone() : year(2100, true);
        // Inflated without a parent, so content can later go into either the dialog or the
        // overlay.
        content = LayoutInflater.from(options.context).inflate(options.layoutRes, null, false);
        View wheelsLayout = content.findViewById(R.id.timepicker);
        if (wheelsLayout != null) {
            wheelsLayout.setBackgroundColor(options.bgColor);
        }
        int[] ids = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min, R.id.second};
        for (int i = 0; i < wheels.length; i++) {
            WheelView wheel = content.findViewById(ids[i]);
            wheels[i] = wheel;
            if (wheel == null) {
                continue;
            }
            // A type array shorter than 6 counts as false for the missing entries, so those wheels
            // are hidden.
            wheel.setVisibility(options.type.length > i && options.type[i] ? View.VISIBLE : View.GONE);
            // A labels array with fewer than 6 entries throws here; the builder always makes 6.
            if (options.labels != null && options.labels[i] != null) {
                wheel.setLabel(options.labels[i]);
            }
            wheel.setItemsVisibleCount(options.itemVisibleCount);
            wheel.setTextSize(options.contentTextSize);
            wheel.setTextColorCenter(options.textColorCenter);
            wheel.setTextColorOut(options.textColorOut);
            wheel.setDividerColor(options.dividerColor);
            // Copied into a final local so that each listener remembers its own wheel index.
            final int field = i;
            wheel.setOnItemSelectedListener(index -> onWheelTurned(field));
        }
        // Runs after the wheel set-up, so the binder sees the wheels already styled.
        if (options.binder != null) {
            options.binder.bindView(content);
        }
        // Comes last, because setting the wheels needs them found and styled.
        setDate(options.date != null ? options.date : Calendar.getInstance());
    }

    /**
     * clear zeroes every field, milliseconds included, before the date is set, so the bounds are
     * exact.
     */
    private static Calendar year(int year, boolean last) {
        Calendar c = Calendar.getInstance();
        c.clear();
        if (last) {
            c.set(year, Calendar.DECEMBER, 31, 23, 59, 59);
        } else {
            c.set(year, Calendar.JANUARY, 1, 0, 0, 0);
        }
        return c;
    }

    /**
     * Turns the wheels to the date, kept within the range.
     */
    public void setDate(Calendar date) {
        // Works on a copy, so the caller's calendar is never changed; a date before start or after
        // end is replaced by that bound.
        Calendar c = (Calendar) date.clone();
        if (c.before(start)) {
            c = (Calendar) start.clone();
        } else if (c.after(end)) {
            c = (Calendar) end.clone();
        }
        // The year wheel is set before updateMonthAndDay, which reads the year back with value(0).
        setWheel(0, start.get(Calendar.YEAR), end.get(Calendar.YEAR), c.get(Calendar.YEAR));
        setWheel(3, 0, 23, c.get(Calendar.HOUR_OF_DAY));
        setWheel(4, 0, 59, c.get(Calendar.MINUTE));
        setWheel(5, 0, 59, c.get(Calendar.SECOND));
        // Calendar months count from 0, and the wheels from 1; for example, MONTH 1 becomes wheel
        // value 2, February.
        updateMonthAndDay(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Reports the wheels' time to the select listener.
     */
    public void returnData() {
        if (options.timeSelectListener != null) {
            // Passes null as the view; nothing is reported when no select listener was set.
            options.timeSelectListener.onTimeSelect(getTime(), null);
        }
    }

    public void show() {
        // A second show while open does nothing, so the overlay is never added twice.
        if (showing) {
            return;
        }
        showing = true;
        if (options.dialog) {
            dialog = new Dialog(options.context);
            // A view that still has a parent cannot be added again, and setContentView would
            // throw.
            detach(content);
            dialog.setContentView(content);
            dialog.setCanceledOnTouchOutside(options.outSideCancelable);
            // Routes a back press, an outside tap and dismiss alike through onDismissed, so
            // showing is reset in every case.
            dialog.setOnDismissListener(d -> onDismissed());
            dialog.show();
            return;
        }
        ViewGroup decor = decorOf(options.context);
        // The overlay is built on the first show and reused; later shows only attach it again.
        if (overlay == null) {
            overlay = new FrameLayout(options.context);
            overlay.setBackgroundColor(OUTSIDE_COLOR);
            // Clickable, so taps on the dimmed area stop here and never reach the activity
            // beneath.
            overlay.setClickable(true);
            overlay.setOnClickListener(v -> {
                if (options.outSideCancelable) {
                    dismiss();
                }
            });
            detach(content);
            // Makes the picker itself take its taps, so a tap inside it does not reach the
            // overlay's listener and dismiss it.
            content.setClickable(true);
            overlay.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        // Added on each show to android.R.id.content, so the overlay covers the whole content
        // area, and removed again in dismiss.
        decor.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.requestFocus();
    }

    public void dismiss() {
        if (!showing) {
            return;
        }
        if (dialog != null) {
            // Returns here because the dialog's dismiss listener already calls onDismissed.
            dialog.dismiss();
            return;
        }
        // Checked because the overlay may already have been taken off its parent.
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) {
            parent.removeView(overlay);
        }
        onDismissed();
    }

    public boolean isShowing() {
        return showing;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    private void onDismissed() {
        showing = false;
        // Cleared, so a later show in dialog mode makes a new Dialog.
        dialog = null;
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private static ViewGroup decorOf(Context context) {
        // Unwraps context wrappers until an Activity is found; a context with no Activity beneath
        // ends as a non-Activity, and the cast throws.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return ((Activity) context).findViewById(android.R.id.content);
    }

    private void onWheelTurned(int field) {
        // Only the year and month change which months and days are allowed. For example, turning
        // to February 2023 with day 31 refills day as 1 to 28 and keeps 28.
        if (field == 0 || field == 1) {
            updateMonthAndDay(value(1), value(2));
        }
        if (options.timeSelectChangeListener != null) {
            options.timeSelectChangeListener.onTimeSelectChanged(getTime());
        }
    }

    /**
     * Refills the month and day wheels for the chosen year (and month), keeping the wanted month
     * and day where the range and the month's length allow.
     */
    private void updateMonthAndDay(int month, int day) {
        int year = value(0);
        // In a bound year the month list starts or stops at that bound's month. For example, with
        // start 15 March 1900 and year 1900, the months are 3 to 12.
        int firstMonth = year == start.get(Calendar.YEAR) ? start.get(Calendar.MONTH) + 1 : 1;
        int lastMonth = year == end.get(Calendar.YEAR) ? end.get(Calendar.MONTH) + 1 : 12;
        // Clamps the wanted month into the list, so a month that drops out falls back to the
        // nearest allowed one.
        month = Math.max(firstMonth, Math.min(lastMonth, month));
        setWheel(1, firstMonth, lastMonth, month);
        Calendar c = Calendar.getInstance();
        c.clear();
        // Day 1 of the chosen month, used only to ask for its real length, such as 29 for February
        // 2024.
        c.set(year, month - 1, 1);
        int firstDay = year == start.get(Calendar.YEAR) && month == start.get(Calendar.MONTH) + 1
                ? start.get(Calendar.DAY_OF_MONTH) : 1;
        int lastDay = year == end.get(Calendar.YEAR) && month == end.get(Calendar.MONTH) + 1
                ? end.get(Calendar.DAY_OF_MONTH) : c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The day is clamped the same way; with start 15 March 1900, day 3 in March 1900 becomes
        // 15.
        setWheel(2, firstDay, lastDay, Math.max(firstDay, Math.min(lastDay, day)));
    }

    private void setWheel(int field, int min, int max, int value) {
        WheelView wheel = wheels[field];
        if (wheel == null) {
            return;
        }
        // A fresh adapter each time, because the list of values can change; the position is the
        // value minus min.
        adapters[field] = new NumberAdapter(min, max);
        wheel.setAdapter(adapters[field]);
        wheel.setCurrentItem(value - min);
    }

    /**
     * The value on a wheel; a field without a wheel counts as its lowest value.
     */
    private int value(int field) {
        WheelView wheel = wheels[field];
        if (wheel == null) {
            // A field without a wheel reads as the first year of the range, month or day 1, or 0
            // for hour, minute and second.
            return field == 0 ? start.get(Calendar.YEAR) : field <= 2 ? 1 : 0;
        }
        // Position 0 holds min, so position plus min gives back the value.
        return adapters[field].min + wheel.getCurrentItem();
    }

    private Date getTime() {
        Calendar c = Calendar.getInstance();
        // clear zeroes the milliseconds, so the result differs only in the six fields set.
        c.clear();
        c.set(value(0), value(1) - 1, value(2), value(3), value(4), value(5));
        return c.getTime();
    }

    private static class NumberAdapter implements WheelAdapter<Integer> {
        final int min;
        final int max;

        NumberAdapter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        @Override
        public int getItemsCount() {
            // Bounds are inclusive: min 0 and max 59 give 60 items.
            return max - min + 1;
        }

        @Override
        public Integer getItem(int index) {
            return min + index;
        }
    }
}
