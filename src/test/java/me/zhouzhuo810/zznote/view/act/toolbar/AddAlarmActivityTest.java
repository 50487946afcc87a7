/*
 * Drives the alarm tool end to end under Robolectric: text selected in the immersive editor is
 * handed to AddAlarmActivity, and its save button turns the wheel time and the text into an
 * ACTION_SET_ALARM intent. Robolectric starts no activities, so each step reads the next started
 * intent from the shadow and builds the following screen from it by hand. Before every test the
 * package manager is given an activity for that action. The main looper is idled after each click
 * so that posted work runs before the asserts.
 */
package me.zhouzhuo810.zznote.view.act.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.qmuiteam.qmui.widget.dialog.QMUIDialogMenuItemView;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordAddImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordAddImmersiveActivityTest;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

/** A system alarm for the selected text, set from the editor's alarm tool. */
@RunWith(RobolectricTestRunner.class)
public class AddAlarmActivityTest {

    @Before
    public void installClockApp() {
        // a clock app that takes ACTION_SET_ALARM
        ResolveInfo clock = new ResolveInfo();
        // A ResolveInfo needs an ActivityInfo with its package and class names filled in before
        // the shadow package manager will return it for a matching intent.
        clock.activityInfo = new ActivityInfo();
        clock.activityInfo.packageName = "com.android.deskclock";
        clock.activityInfo.name = "com.android.deskclock.HandleApiCalls";
        // Registered in @Before because Robolectric resets this state between tests. It makes a
        // query for ACTION_SET_ALARM resolve to one activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(AlarmClock.ACTION_SET_ALARM), clock);
    }

    @Test
    public void selectedTextBecomesASystemAlarmAtTheChosenTime() {
        ActivityController<SpanPicWordAddImmersiveActivity> editor = SpanPicWordAddImmersiveActivityTest.open(
                new Intent(RuntimeEnvironment.getApplication(), SpanPicWordAddImmersiveActivity.class).putExtra("dirId", 123L));
        FixSelectionEditTextPlus et = editor.get().findViewById(R.id.et_content);
        et.setText("Call the dentist today");
        // The selection 0..16 covers exactly "Call the dentist": four, three and seven letters
        // plus two spaces. The alarm screen and the intent are both expected to carry this text.
        et.setSelection(0, 16);
        SpanPicWordAddImmersiveActivityTest.tapTool(editor.get(), R.id.rvFunctionTool, FunctionEntity.FUNCTION_CODE_SET_ALARM);
        // alarm types: calendar event, system alarm, status bar
        Ui.pick(1);
        // Idling lets the menu pick's posted work run, so the AddAlarmActivity intent is queued
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(AddAlarmActivity.class.getName(), open.getComponent().getClassName());

        // The captured intent, with its extras, is replayed into a real AddAlarmActivity, so the
        // second half tests what the editor actually sent.
        ActivityController<AddAlarmActivity> c = Robolectric.buildActivity(AddAlarmActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AddAlarmActivity alarm = c.get();
        assertEquals("Call the dentist", ((EditText) alarm.findViewById(R.id.et_content)).getText().toString());
        ((com.contrarywind.view.WheelView) alarm.findViewById(R.id.hour_wheel)).setCurrentItem(7);
        ((com.contrarywind.view.WheelView) alarm.findViewById(R.id.minute_wheel)).setCurrentItem(30);
        alarm.findViewById(R.id.tv_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Saving does not set the alarm itself. It hands an intent to the clock activity, so the
        // asserts read that intent's extras.
        Intent set = shadowOf(alarm).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_ALARM, set.getAction());
        // Wheel item 7 reads back as hour 7 and item 30 as minute 30, so both wheels index from
        // zero.
        assertEquals(7, set.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(30, set.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
        assertEquals("Call the dentist", set.getStringExtra(AlarmClock.EXTRA_MESSAGE));
        assertTrue(set.getBooleanExtra(AlarmClock.EXTRA_VIBRATE, false));
        // no repeat days: a one-time alarm
        assertFalse(set.hasExtra(AlarmClock.EXTRA_DAYS));
        // The screen finishes after the hand-off.
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void repeatOnTheDayAfterTodayPreviewsTomorrowWhenTheLocaleWeekStartsThen() {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        Locale locale = Locale.getDefault();
        // the locale week starts tomorrow (on a Saturday, the week starts that day)
        Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-" + days[Math.min(today, 6)]));
        // The default locale is global to the JVM, so it is restored in finally even when an
        // assert fails.
        try {
            Intent open = new Intent(RuntimeEnvironment.getApplication(), AddAlarmActivity.class).putExtra("hintText", "Gym");
            AddAlarmActivity alarm = Robolectric.buildActivity(AddAlarmActivity.class, open).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ((com.contrarywind.view.WheelView) alarm.findViewById(R.id.hour_wheel)).setCurrentItem(23);
            ((com.contrarywind.view.WheelView) alarm.findViewById(R.id.minute_wheel)).setCurrentItem(59);
            // Tapping the repeat row opens a dialog of weekdays to choose from.
            alarm.findViewById(R.id.ll_days).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            View dialog = Ui.dialog().getWindow().getDecorView();
            // today % 7 maps Saturday (7) to 0, wrapping to the first entry of the week names.
            // Every other day keeps its own number as the index.
            View tomorrow = Ui.find(dialog, alarm.getResources().getStringArray(R.array.alarm_items_week)[today % 7]);
            // The view found is the item's label. Climbing its parents reaches the
            // QMUIDialogMenuItemView, whose click toggles that day.
            while (!(tomorrow instanceof QMUIDialogMenuItemView)) {
                tomorrow = (View) tomorrow.getParent();
            }
            // The day is toggled first, then label_confirm closes the dialog and applies the
            // choice.
            tomorrow.performClick();
            Ui.find(dialog, alarm.getString(R.string.label_confirm)).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            // tomorrow at 23:59 is one day and some hours away
            String preview = ((TextView) alarm.findViewById(R.id.tv_preview_time)).getText().toString();
            // The preview text is passed as the failure message, so an unexpected value shows up
            // in the report.
            assertTrue(preview, preview.startsWith("1天"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void blankTextSetsNoAlarm() {
        // The text is whitespace only, which must count as empty.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AddAlarmActivity.class).putExtra("hintText", "   ");
        ActivityController<AddAlarmActivity> c = Robolectric.buildActivity(AddAlarmActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        c.get().findViewById(R.id.tv_save).performClick();
        assertEquals(c.get().getString(R.string.toast_content_is_empty), Waits.lastToast());
        // No intent is started and the screen stays open, so the user can still type text.
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        assertFalse(c.get().isFinishing());
    }
}
