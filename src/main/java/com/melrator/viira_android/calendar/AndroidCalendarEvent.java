/*
 * Holds one calendar event instance read by an EventProvider: its id, title, description, and
 * start and end times in epoch milliseconds, plus display strings for those times that are built
 * on demand. The time strings use the static TIME_FORMAT, which each provider's
 * getCalendarEventsForDay sets from the device settings. So that call must run before
 * getStartTimeStr or getEndTimeStr is used.
 */
package com.melrator.viira_android.calendar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AndroidCalendarEvent {
	public static boolean TIME_FORMAT_24HRS;
	public static DateFormat TIME_FORMAT;
	private static SimpleDateFormat _24hrTimeFormat = new SimpleDateFormat("HH:mm");
	private static SimpleDateFormat _timeFormat = new SimpleDateFormat("K:mm aa");
	
	private int id;
	private String title;
	private String description;
	private long _dtStart;
	private long _dtEnd;
	
	private String _startTimeStr;
	private String _endTimeStr;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String name) {
		this.title = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public long getDtStart() {
		return _dtStart;
	}
	public void setDtStart(long dtStart) {
		_dtStart = dtStart;
	}
	public long getDtEnd() {
		return _dtEnd;
	}
	public void setDtEnd(long dtEnd) {
		_dtEnd = dtEnd;
	}
	
	/**
	 * The string is built on the first call and then cached, so a later setDtStart or a change to
	 * TIME_FORMAT does not alter what is returned.
	 */
	public String getStartTimeStr() {
		if (_startTimeStr == null) {
			_startTimeStr = formatMillisTime(_dtStart);
		}
		return _startTimeStr;
	}
	
	public String getEndTimeStr() {
		if (_endTimeStr == null) {
			_endTimeStr = formatMillisTime(_dtEnd);
		}
		return _endTimeStr;
	}
	
	/**
	 * Puts the epoch milliseconds into a Calendar and formats only the time of day with the shared
	 * TIME_FORMAT.
	 */
	private String formatMillisTime(long time_ms) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time_ms);
		return TIME_FORMAT.format(cal.getTime());
	}
	
}
