/*
 * Checks how the editor's "calendar event" alarm and CalendarUtils write to the system calendar
 * through the content resolver. A test provider, Calendars, is registered under the calendar
 * authority and keeps every insert in static lists. It gives each row an id equal to its one-based
 * position and filters queries by account. The tests can then assert which calendar, event and
 * reminder rows were written and which event was deleted. Some tests go through the editor UI with
 * remindFromEditor, which returns the last toast, and others call CalendarUtils directly. One test
 * registers no provider at all, to cover a device with no calendar.
 */
package me.zhouzhuo810.zznote.view.act.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.zhouzhuo810.zznote.R;
import me.zhouzhuo810.zznote.Ui;
import me.zhouzhuo810.zznote.Waits;
import me.zhouzhuo810.zznote.common.bean.FunctionEntity;
import me.zhouzhuo810.zznote.utils.CalendarUtils;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordAddImmersiveActivity;
import me.zhouzhuo810.zznote.view.act.edit.immersive.SpanPicWordAddImmersiveActivityTest;
import me.zhouzhuo810.zznote.widget.FixSelectionEditTextPlus;

/** Calendar reminders made from the editor's alarm tool, written to the system calendar. */
@RunWith(RobolectricTestRunner.class)
public class CalendarReminderTest {

    /** Test-only system calendar: keeps what is inserted, per table, in memory. */
    public static class Calendars extends ContentProvider {
        /**
         * Static so that test code can read and preload rows without holding the provider
         * instance. Index i holds the row whose id is i + 1.
         */
        static final List<ContentValues> calendars = new ArrayList<>();
        static final List<ContentValues> events = new ArrayList<>();
        static final List<ContentValues> reminders = new ArrayList<>();
        /**
         * Only the URIs passed to delete are kept; no row is removed from the lists.
         */
        static final List<Uri> deleted = new ArrayList<>();

        private static List<ContentValues> table(Uri uri) {
            // The first path segment picks the table. Any other segment, such as a reminders URI,
            // falls through to the reminders list.
            switch (uri.getPathSegments().get(0)) {
                case "calendars":
                    return calendars;
                case "events":
                    return events;
                default:
                    return reminders;
            }
        }

        @Override
        public boolean onCreate() {
            // Each test's setupContentProvider makes a new provider. Because the lists are static,
            // clearing them here stops rows left by an earlier test from leaking into the next.
            calendars.clear();
            events.clear();
            reminders.clear();
            deleted.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<ContentValues> rows = table(uri);
            // Every result has just an id column and a title column, whatever projection is asked
            // for. The id is the row's list position plus one.
            MatrixCursor cursor = new MatrixCursor(new String[]{CalendarContract.Calendars._ID, CalendarContract.Events.TITLE});
            for (int i = 0; i < rows.size(); i++) {
                // The selection text is ignored. When arguments are given, the first two are taken
                // as account name and type and matched against the row's account, so a lookup of
                // the app's calendar or its events skips the user's own. Without arguments, every
                // row is returned.
                if (selectionArgs == null || account(rows.get(i)).equals(selectionArgs[0] + "/" + selectionArgs[1])) {
                    cursor.addRow(new Object[]{i + 1, rows.get(i).getAsString(CalendarContract.Events.TITLE)});
                }
            }
            return cursor;
        }

        /** The account of a calendar, or of the calendar an event belongs to. */
        private static String account(ContentValues row) {
            // Events carry CALENDAR_ID, which is one-based, so id 2 maps to calendars.get(1) and
            // the event takes that calendar's account.
            if (row.containsKey(CalendarContract.Events.CALENDAR_ID)) {
                row = calendars.get(row.getAsInteger(CalendarContract.Events.CALENDAR_ID) - 1);
            }
            return row.getAsString(CalendarContract.Calendars.ACCOUNT_NAME) + "/" + row.getAsString(CalendarContract.Calendars.ACCOUNT_TYPE);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<ContentValues> rows = table(uri);
            rows.add(values);
            // The returned id is the new list size, which matches the ids that query hands out.
            // Clearing the query drops any parameters from the insert URI, so the id is appended
            // straight to the path.
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The URI is recorded and one deleted row is reported. Tests check the id at the end
            // of the URI.
            deleted.add(uri);
            return 1;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void grantCalendar() {
        // Both calendar permissions are granted up front, so the code under test goes straight to
        // the provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    private static View lastWithId(View view, int id) {
        // Searches the tree depth-first, and a later match replaces an earlier one. The last view
        // in tree order wins, which is the newest picker when another has been added to the same
        // window.
        View found = view.getId() == id ? view : null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = lastWithId(((ViewGroup) view).getChildAt(i), id);
                if (child != null) {
                    found = child;
                }
            }
        }
        return found;
    }

    private static SpanPicWordAddImmersiveActivity openEditor() {
        return SpanPicWordAddImmersiveActivityTest.open(
                new Intent(RuntimeEnvironment.getApplication(), SpanPicWordAddImmersiveActivity.class).putExtra("dirId", 123L)).get();
    }

    /**
     * Opens a fresh editor for a single reminder.
     */
    private static String remindFromEditor(String text) {
        return remindFromEditor(openEditor(), text);
    }

    /** Selects the text, picks "calendar event" on the alarm tool and confirms the picker's time. */
    private static String remindFromEditor(SpanPicWordAddImmersiveActivity editor, String text) {
        FixSelectionEditTextPlus et = editor.findViewById(R.id.et_content);
        et.setText(text);
        // Selects the whole text, so all of it becomes the event's description.
        et.setSelection(0, et.length());
        SpanPicWordAddImmersiveActivityTest.tapTool(editor, R.id.rvFunctionTool, FunctionEntity.FUNCTION_CODE_SET_ALARM);
        // alarm types: calendar event, system alarm, status bar
        Ui.pick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // the time picker opens on the next whole minute; confirm it
        lastWithId(editor.getWindow().getDecorView(), R.id.tv_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast is the only visible outcome: success starts with alarm_has_set, and failure is
        // alarm_set_error.
        return Waits.lastToast();
    }

    @Test
    public void selectedTextBecomesACalendarEventWithAReminder() {
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        // Taken before the picker opens, so a start on the next whole minute lands within 60
        // seconds after it.
        long before = System.currentTimeMillis();
        String toast = remindFromEditor("Pay the rent");

        assertTrue(toast.startsWith(RuntimeEnvironment.getApplication().getString(R.string.alarm_has_set)));
        // the app's own calendar was made, since there was none
        assertEquals(1, Calendars.calendars.size());
        assertEquals("zznote", Calendars.calendars.get(0).getAsString(CalendarContract.Calendars.NAME));
        assertEquals(1, Calendars.events.size());
        ContentValues event = Calendars.events.get(0);
        assertEquals("Pay the rent", event.getAsString(CalendarContract.Events.DESCRIPTION));
        // The app calendar was the first row inserted, so its id is 1.
        assertEquals(1, (int) event.getAsInteger(CalendarContract.Events.CALENDAR_ID));
        long start = event.getAsLong(CalendarContract.Events.DTSTART);
        assertTrue(start > before && start <= before + 60_000);
        // A one-off event ends ten minutes after it starts: 10 × 60,000 = 600,000 ms.
        assertEquals(start + 10 * 60_000, (long) event.getAsLong(CalendarContract.Events.DTEND));
        // not repeated: no rule
        assertFalse(event.containsKey(CalendarContract.Events.RRULE));
        assertEquals(1, Calendars.reminders.size());
        // Event id 1 is the id that insert returned for the first event.
        assertEquals(1L, (long) Calendars.reminders.get(0).getAsLong(CalendarContract.Reminders.EVENT_ID));
        assertEquals(CalendarContract.Reminders.METHOD_ALERT, (int) Calendars.reminders.get(0).getAsInteger(CalendarContract.Reminders.METHOD));
    }

    @Test
    public void repeatingEventKeepsItsRuleAndUsesTheExistingCalendar() {
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        // A preloaded calendar with this account stands for an existing app calendar. The count
        // staying at 1 shows that addCalendarEvent found it by account instead of making another.
        ContentValues appCalendar = new ContentValues();
        appCalendar.put(CalendarContract.Calendars.ACCOUNT_NAME, "admin@notes.example");
        appCalendar.put(CalendarContract.Calendars.ACCOUNT_TYPE, "example.zznote");
        Calendars.calendars.add(appCalendar);
        long start = System.currentTimeMillis() + 3_600_000;
        // Judging by the asserts below, the rule string is stored as RRULE and the last argument,
        // 5, as the reminder's MINUTES.
        assertTrue(CalendarUtils.addCalendarEvent(RuntimeEnvironment.getApplication(), "Hint", "Water plants", start, true, "FREQ=WEEKLY;INTERVAL=2", 5));
        assertEquals(1, Calendars.calendars.size());
        assertEquals("FREQ=WEEKLY;INTERVAL=2", Calendars.events.get(0).getAsString(CalendarContract.Events.RRULE));
        assertEquals(5, (int) Calendars.reminders.get(0).getAsInteger(CalendarContract.Reminders.MINUTES));
    }

    @Test
    public void repeatingEventIsStoredWithADurationInsteadOfAnEnd() {
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        assertTrue(CalendarUtils.addCalendarEvent(RuntimeEnvironment.getApplication(), "Hint", "Water plants", System.currentTimeMillis() + 3_600_000, true, "FREQ=DAILY;INTERVAL=1", 0));
        // P600S is the same ten minutes written as a duration. A repeating event is stored with
        // DURATION and without DTEND.
        assertEquals("P600S", Calendars.events.get(0).getAsString(CalendarContract.Events.DURATION));
        assertFalse(Calendars.events.get(0).containsKey(CalendarContract.Events.DTEND));
    }

    @Test
    public void theUsersOwnCalendarsAndEventsAreLeftAlone() {
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        ContentValues work = new ContentValues();
        work.put(CalendarContract.Calendars.ACCOUNT_NAME, "me@mail.example");
        work.put(CalendarContract.Calendars.ACCOUNT_TYPE, "com.google");
        Calendars.calendars.add(work);
        ContentValues meeting = new ContentValues();
        meeting.put(CalendarContract.Events.CALENDAR_ID, 1);
        // The user's event has the same title the app uses for its own, so only the account filter
        // keeps it from being deleted.
        meeting.put(CalendarContract.Events.TITLE, "zznote7");
        Calendars.events.add(meeting);

        assertTrue(CalendarUtils.addCalendarEvent(RuntimeEnvironment.getApplication(), "zznote7", "Water plants", System.currentTimeMillis() + 3_600_000, false, null, 0));
        // the reminder goes into the app's own calendar, made next to the user's
        assertEquals(2, Calendars.calendars.size());
        // The app calendar was inserted second, so it has id 2, and the new event points at it.
        assertEquals(2, (int) Calendars.events.get(1).getAsInteger(CalendarContract.Events.CALENDAR_ID));
        // cancelling it deletes the app's event only
        assertTrue(CalendarUtils.deleteEventsByTitle(RuntimeEnvironment.getApplication(), "zznote7"));
        assertEquals(1, Calendars.deleted.size());
        // Id 2 is the app's event, second in the events list. The user's meeting, id 1, is kept.
        assertEquals(2, ContentUris.parseId(Calendars.deleted.get(0)));
    }

    @Test
    public void aSecondReminderFromTheSameEditorTakesItsOwnText() {
        Robolectric.setupContentProvider(Calendars.class, "com.android.calendar");
        // One editor is reused, so both reminders go through the same window. lastWithId picks the
        // newest submit button.
        SpanPicWordAddImmersiveActivity editor = openEditor();
        remindFromEditor(editor, "Pay the rent");
        remindFromEditor(editor, "Water plants");
        assertEquals(2, Calendars.events.size());
        // The second event's description is the second text, not a leftover of the first.
        assertEquals("Water plants", Calendars.events.get(1).getAsString(CalendarContract.Events.DESCRIPTION));
    }

    @Test
    public void withoutASystemCalendarTheUserIsToldNoReminderWasSet() {
        // Robolectric has no calendar provider
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alarm_set_error), remindFromEditor("Pay the rent"));
    }
}
