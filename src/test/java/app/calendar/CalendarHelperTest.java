/*
 * Drives CalendarHelper against an in-memory calendar provider registered under the real calendar
 * authority. The test adds an event for a group, finds the group's calendar, reads the event back,
 * edits it and deletes it. The provider keeps the calendars, events and reminders tables that
 * CalendarContract's URIs name, so every row the helper writes can be inspected through plain
 * queries.
 */
package app.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.CalendarEvent;

@RunWith(RobolectricTestRunner.class)
public class CalendarHelperTest {

    /** The device's calendar provider: calendars, events and reminders in SQLite, by table and row id. */
    public static class DeviceCalendar extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lasts as long as this provider.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name, account_type, name, calendar_displayName,"
                    + " calendar_color, calendar_access_level, ownerAccount, visible, sync_events, calendar_timezone)");
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, _sync_id TEXT, title, description, eventLocation,"
                    + " dtstart, dtend, duration, allDay, eventTimezone, rrule, hasAlarm)");
            db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, minutes, method)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.getPathSegments().size() > 1) {
                // An id segment, as in events/5, becomes _id = 5, joined to any selection the
                // caller gave.
                selection = "_id = " + uri.getLastPathSegment() + (selection == null ? "" : " AND " + selection);
            }
            return db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String table = uri.getPathSegments().get(0);
            // The answer is the authority URI with the table and the new row id appended, such as
            // events/1, from which callers can take the id.
            return ContentUris.withAppendedId(CalendarContract.CONTENT_URI.buildUpon().appendPath(table).build(), db.insert(table, null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getPathSegments().get(0), selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    static Cursor rows(Activity activity, Uri uri) {
        // All rows of the table the URI names, unfiltered and unsorted.
        return activity.getContentResolver().query(uri, null, null, null, null);
    }

    @Test
    public void anEventIsWrittenToItsGroupsCalendarReadBackReplacedOnEditAndDeleted() {
        // Registering before the activity exists makes every resolver in the test reach this
        // provider.
        Robolectric.setupContentProvider(DeviceCalendar.class, CalendarContract.AUTHORITY);
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Both read and write calendar permissions are granted to the application before the
        // helper's check.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        assertTrue(CalendarHelper.hasPermission(activity));

        CalendarEvent event = new CalendarEvent();
        event.id = 77;
        event.group_id = "42";
        event.title = "Swimming";
        event.start = 1893488400000L;
        // The event is one hour long, repeats weekly, ends 30 days after its start and reminds 15
        // minutes before.
        event.end = event.start + 3600000;
        event.repeat = "W";
        event.finish = event.start + 30 * 86400000L;
        event.remind = true;
        event.minute_before = 15;
        CalendarHelper.addEvent(activity, event);

        long calendarId = CalendarHelper.getCalendarId(activity, "42");
        assertTrue(calendarId > 0);
        // A group that never had an event has no calendar and gives -1.
        assertEquals(-1, CalendarHelper.getCalendarId(activity, "43"));
        Cursor events = rows(activity, CalendarContract.Events.CONTENT_URI);
        assertEquals(1, events.getCount());
        events.moveToFirst();
        long deviceId = events.getLong(events.getColumnIndex(CalendarContract.Events._ID));
        // Repeat code W is written as a weekly rule with an end date.
        assertTrue(events.getString(events.getColumnIndex(CalendarContract.Events.RRULE)).startsWith("FREQ=WEEKLY;UNTIL="));

        // Read back by group, calendar and device row id, the event keeps id 77, its times and its
        // repeat code.
        CalendarEvent read = CalendarHelper.getCalendarEvent(activity, "42", calendarId, deviceId);
        assertEquals(77, read.id);
        assertEquals("Swimming", read.title);
        assertEquals(event.start, read.start);
        assertEquals(event.end, read.end);
        assertEquals("W", read.repeat);
        Cursor reminders = rows(activity, CalendarContract.Reminders.CONTENT_URI);
        reminders.moveToFirst();
        // The reminder points at the device event row, not at event.id.
        assertEquals(deviceId, reminders.getLong(reminders.getColumnIndex(CalendarContract.Reminders.EVENT_ID)));
        assertEquals(15, reminders.getInt(reminders.getColumnIndex(CalendarContract.Reminders.MINUTES)));

        // an edit (bus event 901) replaces the device copy in the same calendar
        event.title = "Swimming lesson";
        CalendarHelper.addEvent(activity, event);
        // The edit reuses the group's calendar instead of adding another.
        assertEquals(1, rows(activity, CalendarContract.Calendars.CONTENT_URI).getCount());
        events = rows(activity, CalendarContract.Events.CONTENT_URI);
        // The provider's update changes nothing, so a single row carrying the new title means the
        // old row was removed and a new one inserted.
        assertEquals(1, events.getCount());
        events.moveToFirst();
        assertEquals("Swimming lesson", events.getString(events.getColumnIndex(CalendarContract.Events.TITLE)));

        // Deleting by group and the app's event id 77 clears the device row.
        CalendarHelper.deleteEvent(activity, "42", 77L);
        assertEquals(0, rows(activity, CalendarContract.Events.CONTENT_URI).getCount());
    }
}
