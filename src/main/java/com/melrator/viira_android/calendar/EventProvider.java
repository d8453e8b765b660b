/*
 * Contract for reading one day's calendar event instances as AndroidCalendarEvent objects, and for
 * showing one event from an Activity.
 */
package com.melrator.viira_android.calendar;

import android.app.Activity;
import android.content.Context;

import com.melrator.viira_android.model.Date;

import java.util.List;

public interface EventProvider {
	public List<AndroidCalendarEvent> getCalendarEventsForDay(Context context, Date day);
	public void viewEventInCalendar(Activity activity, AndroidCalendarEvent event);
}
