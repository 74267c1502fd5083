/*
 * Gathers one month of schedule entries from two sources: instances read from the device calendar
 * tied to a care id, then entries fetched from the server. The device part runs synchronously
 * inside loadEvents; the server part arrives later in the observer, which appends to the same
 * list, caches it by the month's start millis and hands it to every listener. One shared instance
 * is reached through getInstance.
 */
package app.calendar.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import app.calendar.CalendarHelper;
import app.model.CalendarEvent;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.util2.AppUtils;
import app.util.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.LocalDate;

public class CalendarEventLoader {
    /**
     * Created on the first getInstance call.
     */
    public static CalendarEventLoader instance;
    /**
     * Keyed by start-of-month millis; an entry is written only when a server reply arrives.
     */
    public HashMap<Long, List<CalendarEvent>> eventsByMonth;
    /**
     * Holds the observer of the latest request; each loadEvents call overwrites it.
     */
    public io.reactivex.disposables.Disposable subscription;
    /**
     * Each listener receives the combined month list, with the server retcode, after every server
     * reply.
     */
    public List<EventsListener> listeners = new ArrayList<EventsListener>();

    public interface EventsListener {
        void onEventsLoaded(int retcode, List<CalendarEvent> events);
    }

    public static CalendarEventLoader getInstance() {
        if (instance == null) {
            instance = new CalendarEventLoader();
        }
        return instance;
    }

    public CalendarEventLoader() {
        eventsByMonth = new HashMap<Long, List<CalendarEvent>>();
    }

    /**
     * Listeners get nothing until the server callback runs; even if the server returns no list
     * they still receive the device entries found here.
     */
    public void loadEvents(final Activity activity, LocalDate date, final String careId, final boolean force) {
        final long startMillis = AppHelper.startOfMonthMillis(date);
        final long endMillis = AppHelper.endOfMonthMillis(date);

        final List<CalendarEvent> events = new ArrayList<CalendarEvent>();
        long calendarId = CalendarHelper.getCalendarId(activity, careId);

        // The column order here fixes the indexes 0, 1 and 2 read from the cursor below.
        final String[] instanceProjection = new String[] { CalendarContract.Instances.EVENT_ID, // 0
                CalendarContract.Instances.BEGIN, // 1
                CalendarContract.Instances.END // 2
        };
        String where = CalendarContract.Instances.CALENDAR_ID + "=" + calendarId;
        ContentResolver cr = activity.getContentResolver();
        // The Instances URI takes the range as two appended path segments, begin then end, so the
        // query covers instances within this month.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);

        Cursor instanceCursor = null;
        CalendarEvent calendarEvent = null;
        try {
            instanceCursor = cr.query(builder.build(), instanceProjection, where, null, null);
            if (instanceCursor != null) {
                if (instanceCursor.getCount() > 0) {
                    // The event lookup is repeated only when the id changes from the previous row,
                    // or when the previous lookup returned null, so consecutive rows of one event
                    // share one lookup; starting with id 0 and a null event forces a lookup on the
                    // first row.
                    long calendarEventId = 0;
                    while (instanceCursor.moveToNext()) {
                        long eventId = instanceCursor.getLong(0);
                        long instanceBegin = instanceCursor.getLong(1);
                        long instanceEnd = instanceCursor.getLong(2);
                        if (eventId != calendarEventId || calendarEvent == null) {
                            calendarEvent = CalendarHelper.getCalendarEvent(activity, careId, calendarId, eventId);
                            calendarEventId = eventId;
                        }
                        if (calendarEvent != null) {
                            // Each instance gets its own copy carrying its own times, so entries
                            // never share one object.
                            CalendarEvent cloned = new CalendarEvent(calendarEvent);
                            // A copy is added only when both its begin and its end differ from the
                            // stored event's, e.g. an event stored as 09:00 to 10:00 adds its
                            // instance a week later but not an instance at 09:00 to 10:00.
                            if (calendarEvent.start != instanceBegin && calendarEvent.end != instanceEnd) {
                                cloned.start = instanceBegin;
                                cloned.end = instanceEnd;
                                events.add(cloned);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed here whether the loop finishes or throws.
            if (instanceCursor != null) {
                instanceCursor.close();
            }
        }

        // HTTP请求获取数据
        io.reactivex.Observable request = ApiClient.applySchedulers(ApiClient.apiService.getCalendarEvents(careId,
                AppHelper.startOfMonthMillis(date), AppHelper.endOfMonthMillis(date), ""));
        AuthObserver observer = new AuthObserver() {
            @Override
            public void onResult(int retcode, Object data) {
                List<CalendarEvent> result = (List<CalendarEvent>) data;
                // Only this reply's own observer: a later month's request may be in the field.
                dispose();
                if (result != null) {
                    // Server entries go after the device entries, in the same list object.
                    events.addAll(result);

                    // check any self study
                    for (CalendarEvent o : result) {
                        // The first entry of type 2 sets the preference and ends the loop.
                        if (o.type == 2) {
                            AppUtils.putBoolPref(activity, "pref_app", "self_study_set", true);
                            break;
                        }
                    }
                }
                // This runs even when the reply has no list, so the cache can hold a device-only
                // month.
                eventsByMonth.put(startMillis, events);
                if (listeners != null && listeners.size() > 0) {
                    for (EventsListener l : listeners) {
                        l.onEventsLoaded(retcode, events);
                    }
                }
            }
        };
        request.subscribe(observer);
        // The field is set after subscribing, so it always refers to the latest request.
        subscription = observer;
    }
}
