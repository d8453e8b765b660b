/*
 * Reads one day's calendar event instances from the calendar content provider's
 * instances/whenbyday URI, which is addressed by Julian day, and turns each row into an
 * AndroidCalendarEvent. viewEventInCalendar opens an event by its id with an ACTION_VIEW intent.
 * getCalendarEventsForDay first sets the shared time format on AndroidCalendarEvent from the
 * device settings, so the events it returns format their times the user's way.
 */
package com.melrator.viira_android.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.melrator.viira_android.model.Date;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PreICSEventProvider implements EventProvider {

	@Override
	public List<AndroidCalendarEvent> getCalendarEventsForDay(Context context, Date day) {
		ArrayList<AndroidCalendarEvent> events = new ArrayList<AndroidCalendarEvent>();
		
		// Set the time format for the events.
		AndroidCalendarEvent.TIME_FORMAT_24HRS = DateFormat.is24HourFormat(context);
		AndroidCalendarEvent.TIME_FORMAT = DateFormat.getTimeFormat(context);
		
		// Projection array. Creating indices for this array instead of doing
		// dynamic lookups improves performance.
		final String[] EVENT_PROJECTION = new String[] {
			"event_id",    // 0
		    "title", // 1
		    "description",	 // 2
		    "begin",         // 3
		    "end"            // 4
		};

		// The day's milliseconds come from day.toMillis(); the Calendar here only supplies the
		// zone offset.
		Calendar time_calendar = Calendar.getInstance();
		time_calendar.setTimeInMillis(day.toMillis());
		
		long current_time_ms = time_calendar.getTimeInMillis();
		// Time.getJulianDay takes the offset in seconds, so the ZONE_OFFSET milliseconds are
		// divided by 1000: an offset of 7,200,000 ms becomes 7200.
		int julian_day = Time.getJulianDay(current_time_ms, time_calendar.get(Calendar.ZONE_OFFSET) / 1000);		
		
		// Build the instances URI for the requested Julian day
		final Uri CALENDAR_URI = Uri.parse("content://com.android.calendar/instances/whenbyday");
		Uri.Builder builder = CALENDAR_URI.buildUpon();
		// Using the same Julian day as both start and end limits the query to that single day.
		String uriWhenData = julian_day + "/" + julian_day;
		builder.appendEncodedPath(uriWhenData);
		Uri uri = builder.build();
		
		// No selection is passed because the day range is in the URI; rows come back sorted by
		// their begin column.
		Cursor calendarCursor = context.getContentResolver().query(uri, EVENT_PROJECTION, null, null, "begin");
				
		while (calendarCursor.moveToNext()) {
			AndroidCalendarEvent event = new AndroidCalendarEvent();
			
			// Columns are read by position, so this order must match EVENT_PROJECTION. A null
			// title or description stays null, and a null begin or end stays 0.
			event.setId(calendarCursor.getInt(0));
			
			if (!calendarCursor.isNull(1)) {
				event.setTitle( calendarCursor.getString(1) );
			}
			
			if (!calendarCursor.isNull(2)) {
				event.setDescription( calendarCursor.getString(2) );
			}
			
			if (!calendarCursor.isNull(3)) {
				event.setDtStart( calendarCursor.getLong(3) );
			}
			
			if (!calendarCursor.isNull(4)) {
				event.setDtEnd( calendarCursor.getLong(4) );
			}
			
			events.add(event);
		}
		
		calendarCursor.close();
		
		return events;
	}

	@Override
	public void viewEventInCalendar(Activity activity, AndroidCalendarEvent event) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The id read from the event_id column picks the event the intent shows.
		intent.setData(Uri.parse("content://com.android.calendar/events/" + String.valueOf(event.getId())));
		activity.startActivity(intent);
	}

}
