/*
 * Keeps one device-calendar copy of each server calendar event, in a per-group local calendar
 * written through the sync-adapter form of the provider URIs. addEvent looks the calendar up with
 * getCalendarId, creating it with createCalendar when absent, deletes any copy with the same
 * _SYNC_ID and inserts a fresh row plus an optional reminder; deleteEvent removes by the same key.
 * ruleOf and repeatOf translate between the repeat codes D, W, M, Y, N and RRULE FREQ values, and
 * getCalendarEvent reads a row back. Provider failures are caught and end in -1, null or a printed
 * stack trace.
 */
package app.calendar;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import app.model.CalendarEvent;
import app.util.AppHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Mirrors a group's calendar events into the device calendar, in a local calendar of account
 * accountName + group id and type "LOCAL". Each device event keeps the server event id in
 * _SYNC_ID; its repeat becomes an RRULE, so the device expands the repeated instances.
 */
public class CalendarHelper {
    public static final Uri CALENDARS_URI = CalendarContract.Calendars.CONTENT_URI;
    public static final String ACCOUNT_TYPE = CalendarContract.ACCOUNT_TYPE_LOCAL;
    /**
     * Prefix of the account name; group "42" has the account "MyDearest42".
     */
    public static String accountName = "MyDearest";

    public static boolean hasPermission(Activity activity) {
        return AppHelper.hasCalendarPermission(activity);
    }

    /**
     * The id of the group's local calendar, or -1 when there is none or it cannot be read.
     */
    public static long getCalendarId(Activity activity, String groupId) {
        Cursor cursor = null;
        try {
            // Matches both account name and type; the first matching row wins, and any provider
            // exception, such as one for a missing permission, ends in -1 like an empty result.
            cursor = activity.getContentResolver().query(CALENDARS_URI, new String[]{CalendarContract.Calendars._ID},
                    "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" + CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))",
                    new String[]{accountName + groupId, ACCOUNT_TYPE}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Reads one device event back as the server event it mirrors, or null.
     */
    public static CalendarEvent getCalendarEvent(Activity activity, String groupId, long calendarId, long eventId) {
        Cursor cursor = null;
        try {
            // The URI names one event by device id, and the selection also requires it to belong
            // to calendarId, so an event of another calendar yields null.
            cursor = activity.getContentResolver().query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                    new String[]{CalendarContract.Events._SYNC_ID, CalendarContract.Events.TITLE,
                            CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART,
                            CalendarContract.Events.DTEND, CalendarContract.Events.DURATION,
                            CalendarContract.Events.ALL_DAY, CalendarContract.Events.EVENT_LOCATION,
                            CalendarContract.Events.RRULE},
                    CalendarContract.Events.CALENDAR_ID + " = ?", new String[]{String.valueOf(calendarId)}, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            CalendarEvent event = new CalendarEvent();
            String syncId = cursor.getString(0);
            // _SYNC_ID holds the server id written by addEvent; a row without one falls back to
            // its device id.
            event.id = syncId != null ? Long.parseLong(syncId) : eventId;
            event.title = cursor.getString(1);
            event.content = cursor.getString(2);
            event.start = cursor.getLong(3);
            String duration = cursor.getString(5);
            // Repeating rows store DURATION instead of DTEND; P3600S read back gives end = start +
            // 3600 * 1000 ms. Other duration forms leave end unset.
            if (!cursor.isNull(4)) {
                event.end = cursor.getLong(4);
            } else if (duration != null && duration.startsWith("P") && duration.endsWith("S")) {
                event.end = event.start + Long.parseLong(duration.substring(1, duration.length() - 1)) * 1000;
            }
            event.all_day = cursor.getInt(6) == 1;
            event.loc_name = cursor.getString(7);
            event.repeat = repeatOf(cursor.getString(8));
            event.group_id = groupId;
            return event;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes the event into its group's calendar, creating the calendar first if needed. A device
     * copy of the same event is replaced.
     */
    public static void addEvent(Activity activity, CalendarEvent event) {
        try {
            long calendarId = getCalendarId(activity, event.group_id);
            // Created on the first event of a group; -1 after creation means the insert failed and
            // nothing is written.
            if (calendarId < 0) {
                calendarId = createCalendar(activity, event.group_id);
            }
            if (calendarId < 0) {
                return;
            }
            ContentResolver resolver = activity.getContentResolver();
            Uri eventsUri = asSyncAdapter(CalendarContract.Events.CONTENT_URI, event.group_id);
            // Deleting by calendar and server id first keeps at most one device row per server
            // event, so adding an edited event again replaces it.
            resolver.delete(eventsUri, CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events._SYNC_ID + " = ?",
                    new String[]{String.valueOf(calendarId), String.valueOf(event.id)});

            ContentValues values = new ContentValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            values.put(CalendarContract.Events._SYNC_ID, String.valueOf(event.id));
            values.put(CalendarContract.Events.TITLE, event.title);
            values.put(CalendarContract.Events.DESCRIPTION, event.content);
            values.put(CalendarContract.Events.EVENT_LOCATION, event.loc_name);
            values.put(CalendarContract.Events.DTSTART, event.start);
            values.put(CalendarContract.Events.ALL_DAY, event.all_day ? 1 : 0);
            // The provider requires all-day events in UTC; timed events use the device's current
            // zone.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, event.all_day ? "UTC" : TimeZone.getDefault().getID());
            String rule = ruleOf(event);
            // The provider wants DURATION rather than DTEND on repeating events. Seconds are
            // whole: start 0 and end 5400500 give P5400S, and an end before the start gives P0S.
            if (rule != null) {
                values.put(CalendarContract.Events.RRULE, rule);
                values.put(CalendarContract.Events.DURATION, "P" + Math.max(0, (event.end - event.start) / 1000) + "S");
            } else {
                values.put(CalendarContract.Events.DTEND, event.end);
            }
            // minute_before 0 is a valid reminder at the start time; a negative value or remind
            // off means no alarm.
            values.put(CalendarContract.Events.HAS_ALARM, event.remind && event.minute_before >= 0 ? 1 : 0);
            Uri uri = resolver.insert(eventsUri, values);
            // The reminder needs the new row's id, taken from the returned URI; a null URI means
            // no event and no reminder.
            if (uri != null && event.remind && event.minute_before >= 0) {
                ContentValues reminder = new ContentValues();
                reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(uri));
                reminder.put(CalendarContract.Reminders.MINUTES, event.minute_before);
                reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                resolver.insert(asSyncAdapter(CalendarContract.Reminders.CONTENT_URI, event.group_id), reminder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the device copy of a server event from the group's calendar.
     */
    public static void deleteEvent(Activity activity, String groupId, Long eventId) {
        try {
            long calendarId = getCalendarId(activity, groupId);
            if (calendarId < 0) {
                return;
            }
            // Uses the sync-adapter URI as addEvent does; the _SYNC_ID match removes only the copy
            // of this server event.
            activity.getContentResolver().delete(asSyncAdapter(CalendarContract.Events.CONTENT_URI, groupId),
                    CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events._SYNC_ID + " = ?",
                    new String[]{String.valueOf(calendarId), String.valueOf(eventId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserting into Calendars is allowed only for a sync adapter, hence asSyncAdapter; the
     * account name doubles as calendar name, display name and owner. Returns the new id, or -1
     * when the insert returns no URI.
     */
    public static long createCalendar(Context context, String groupId) {
        String name = accountName + groupId;
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, name);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff4caf50);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, name);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        Uri uri = context.getContentResolver().insert(asSyncAdapter(CALENDARS_URI, groupId), values);
        return uri != null ? ContentUris.parseId(uri) : -1;
    }

    /**
     * Marks the call as coming from a sync adapter; the provider expects the account name and type
     * as query parameters alongside CALLER_IS_SYNCADAPTER, here the group's local account.
     */
    public static Uri asSyncAdapter(Uri uri, String groupId) {
        return uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName + groupId)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
                .build();
    }

    /**
     * The RRULE of the event's repeat code (RepeatRule.repeatCodes), or null for "N". A finish
     * time above 0 ends the repeat.
     */
    public static String ruleOf(CalendarEvent event) {
        String freq;
        if ("D".equals(event.repeat)) {
            freq = "DAILY";
        } else if ("W".equals(event.repeat)) {
            freq = "WEEKLY";
        } else if ("M".equals(event.repeat)) {
            freq = "MONTHLY";
        } else if ("Y".equals(event.repeat)) {
            freq = "YEARLY";
        } else {
            return null;
        }
        // Example: W with no finish gives FREQ=WEEKLY; a finish in ms appends ;UNTIL= with that
        // instant formatted in UTC as yyyyMMddTHHmmssZ.
        String rule = "FREQ=" + freq;
        if (event.finish > 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            rule += ";UNTIL=" + format.format(new Date(event.finish));
        }
        return rule;
    }

    /**
     * Reverses ruleOf by substring search, so extra rule parts are ignored and a null rule or
     * unknown frequency maps to N.
     */
    public static String repeatOf(String rule) {
        if (rule == null) {
            return "N";
        }
        if (rule.contains("FREQ=DAILY")) {
            return "D";
        }
        if (rule.contains("FREQ=WEEKLY")) {
            return "W";
        }
        if (rule.contains("FREQ=MONTHLY")) {
            return "M";
        }
        if (rule.contains("FREQ=YEARLY")) {
            return "Y";
        }
        return "N";
    }
}
