/*
 * Fluent builder for TimePickerView. Each setter writes one field of a single Options object and
 * returns this for chaining. build passes that same Options object to the TimePickerView
 * constructor, which inflates the layout and reads the values at once. Values set after build have
 * no effect on the view already built. Anything never set keeps the default declared in Options.
 */
package pickerbuilder;

import android.content.Context;

import java.util.Calendar;

import picker.ViewBinder;
import pickerlistener.OnTimeSelectChangeListener;
import pickerlistener.OnTimeSelectListener;
import pickerview.TimePickerView;

/**
 * Builds a TimePickerView: wheels for year, month, day, hour, minute and second inside a custom
 * layout, with the picked time reported to the listener.
 */
public class TimePickerBuilder {

    /**
     * The constructor of the picker keeps this same object, so a second build shares these options
     * with the first picker.
     */
    private final TimePickerView.Options options = new TimePickerView.Options();

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        // Needed by build, which inflates the layout with this context; for the non-dialog mode it
        // must wrap an Activity.
        options.context = context;
        options.timeSelectListener = listener;
    }

    /**
     * Which wheels show: year, month, day, hour, minute, second.
     */
    public TimePickerBuilder setType(boolean[] type) {
        // Indexes 0 to 5 are year, month, day, hour, minute, second; an array shorter than 6 hides
        // the wheels past its end.
        options.type = type;
        return this;
    }

    /**
     * The layout holding the wheels (ids timepicker, year ... second); the binder sets up the
     * rest of it.
     */
    public TimePickerBuilder setLayoutRes(int layoutRes, ViewBinder binder) {
        // Required: the default of 0 is not a layout, and build inflates this at once.
        options.layoutRes = layoutRes;
        // May be null; the picker then binds nothing beyond the wheels.
        options.binder = binder;
        return this;
    }

    /**
     * Called with the whole time after any wheel stops on a new item.
     */
    public TimePickerBuilder setTimeSelectChangeListener(OnTimeSelectChangeListener listener) {
        options.timeSelectChangeListener = listener;
        return this;
    }

    /**
     * Text size of the wheels, in sp.
     */
    public TimePickerBuilder setContentTextSize(int size) {
        // Applied to every wheel that the layout contains.
        options.contentTextSize = size;
        return this;
    }

    public TimePickerBuilder setTitleSize(int size) {
        options.titleSize = size;
        return this;
    }

    public TimePickerBuilder setTitleText(String text) {
        options.titleText = text;
        return this;
    }

    public TimePickerBuilder setTitleColor(int color) {
        options.titleColor = color;
        return this;
    }

    public TimePickerBuilder setTitleBgColor(int color) {
        options.titleBgColor = color;
        return this;
    }

    public TimePickerBuilder setSubmitColor(int color) {
        options.submitColor = color;
        return this;
    }

    public TimePickerBuilder setCancelColor(int color) {
        options.cancelColor = color;
        return this;
    }

    /**
     * Whether a tap outside the picker dismisses it.
     */
    public TimePickerBuilder setOutSideCancelable(boolean cancelable) {
        options.outSideCancelable = cancelable;
        return this;
    }

    /**
     * Stored in the options like every other setting.
     */
    public TimePickerBuilder isCyclic(boolean cyclic) {
        options.cyclic = cyclic;
        return this;
    }

    public TimePickerBuilder setDividerColor(int color) {
        options.dividerColor = color;
        return this;
    }

    public TimePickerBuilder setTextColorCenter(int color) {
        options.textColorCenter = color;
        return this;
    }

    public TimePickerBuilder setTextColorOut(int color) {
        options.textColorOut = color;
        return this;
    }

    /**
     * Background of the wheels (the layout's timepicker).
     */
    public TimePickerBuilder setBgColor(int color) {
        options.bgColor = color;
        return this;
    }

    /**
     * Left null, the picker starts at the current time; any date is clamped into the range.
     */
    public TimePickerBuilder setDate(Calendar date) {
        options.date = date;
        return this;
    }

    /**
     * A null start falls back to 1 January 1900, 00:00:00, and a null end to 31 December 2100,
     * 23:59:59.
     */
    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        options.startDate = startDate;
        options.endDate = endDate;
        return this;
    }

    /**
     * Kept in wheel order; a null entry leaves that wheel without a label.
     */
    public TimePickerBuilder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
        options.labels = new String[]{year, month, day, hours, mins, seconds};
        return this;
    }

    /**
     * Whether only the centre item carries the label.
     */
    public TimePickerBuilder isCenterLabel(boolean centerLabel) {
        // Stored in the options like every other setting.
        options.centerLabel = centerLabel;
        return this;
    }

    /**
     * Shows the picker in a dialog instead of over the bottom of the activity.
     */
    public TimePickerBuilder isDialog(boolean dialog) {
        // Dialog mode lets the picker work from a context that is not an Activity; overlay mode
        // needs one.
        options.dialog = dialog;
        return this;
    }

    /**
     * Number of rows each wheel shows.
     */
    public TimePickerBuilder setItemVisibleCount(int count) {
        // Default is 9 rows when not set.
        options.itemVisibleCount = count;
        return this;
    }

    /**
     * Inflation happens inside this call, so build must run on the main thread.
     */
    public TimePickerView build() {
        return new TimePickerView(options);
    }
}
