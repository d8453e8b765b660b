package com.melrator.viira_android.calendar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Instances;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.melrator.viira_android.model.Date;

import java.util.ArrayList;
import java.util.List;

/** Use this provider for Ice Cream Sandwich and newer. */
@TargetApi(14)
public class ICSEventProvider implements EventProvider {

	@Override
	public List<AndroidCalendarEvent> getCalendarEventsForDay(Context context, Date day) {
		ArrayList<AndroidCalendarEvent> events = new ArrayList<AndroidCalendarEvent>();
		
		// Set the time format for the events.
		AndroidCalendarEvent.TIME_FORMAT_24HRS = DateFormat.is24HourFormat(context);
		AndroidCalendarEvent.TIME_FORMAT = DateFormat.getTimeFormat(context);
		
		// Projection array. Creating indices for this array instead of doing
		// dynamic lookups improves performance.
		final String[] EVENT_PROJECTION = new String[] {
		    Instances.EVENT_ID,      // 0
		    Instances.TITLE, 		 // 1
		    Instances.DESCRIPTION,	 // 2
		    Instances.BEGIN,         // 3
		    Instances.END            // 4
		};

		// Specify the date range you want to search for recurring event instances: those that begin or end
		// within the day, and those that begin before it and end after it
		String selection = "((" + Instances.BEGIN + " >= ?) AND (" + Instances.BEGIN + " < ?))"
							+ " OR ((" + Instances.END + " >= ?) AND (" + Instances.END + " <  ?))"
							+ " OR ((" + Instances.BEGIN + " < ?) AND (" + Instances.END + " >= ?))";
		
		
		Time start_time = new Time();
		start_time.second = 0;
		start_time.minute = 0;
		start_time.hour = 0;
		start_time.monthDay = day.getDay();
		start_time.month = day.getMonth()-1; // Months in android Time are zero-based
		start_time.year = day.getYear();
		
		Time end_time = new Time();
		end_time.second = 59;
		end_time.minute = 59;
		end_time.hour = 23;
		end_time.monthDay = day.getDay();
		end_time.month = day.getMonth()-1; // Months in android Time are zero-based
		end_time.year = day.getYear();
		
		String dtStart = Long.toString(start_time.toMillis(false));
		String dtEnd = Long.toString(end_time.toMillis(false));
		
		String[] selectionArgs = new String[] {dtStart, dtEnd, dtStart, dtEnd, dtStart, dtEnd};
		
		// Construct the query with the desired date range.
		Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
		String instancePath = dtStart + "/" + dtEnd;
		builder.appendEncodedPath(instancePath);
		final Uri uri = builder.build();

		Cursor calendarCursor = context.getContentResolver().query(uri, 
				EVENT_PROJECTION, 
				selection, 
				selectionArgs, 
				Instances.BEGIN);
		if (calendarCursor == null)
			return events;
				
		while (calendarCursor.moveToNext()) {
			AndroidCalendarEvent event = new AndroidCalendarEvent();
			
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
		intent.setData(Uri.parse("content://com.android.calendar/events/" + String.valueOf(event.getId())));
		activity.startActivity(intent);
	}

}
