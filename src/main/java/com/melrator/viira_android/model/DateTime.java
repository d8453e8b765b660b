/*
 * Pairs a date with a minute-precision time of day and converts it to and from a space-joined text
 * form and to epoch milliseconds. Parsing returns null instead of throwing, and equality needs
 * both parts to match.
 */
package com.melrator.viira_android.model;

import java.util.Calendar;

public class DateTime {
	private Date _date;
	private TimeOfDay _time;
	
	/**
	 * The date is read from characters 0 to 9 and the time from 11 to 15; index 10 is skipped
	 * unchecked and anything past 16 is ignored. Null comes back for null or short input, or when
	 * either part fails to parse.
	 */
	public static DateTime parseFromString(String dateTimeString) {
		DateTime dateTime = null;
		
		if ((dateTimeString != null) && (dateTimeString.length() >= 16)) {
			String dateStr = dateTimeString.substring(0, 10);
			String timeStr = dateTimeString.substring(11, 16);
			
			Date date = Date.parseFromSerializeableString(dateStr);
			TimeOfDay time = TimeOfDay.parseFromString(timeStr);
			
			if ((date != null) && (time != null)) {
				dateTime = new DateTime(date, time);
			}
		}
		
		return dateTime;
	}
	
	public DateTime(Date date, TimeOfDay time) {
		_date = date;
		_time = time;
	}
	
	public Date getDate() {
		return _date;
	}
	
	public void setDate(Date date) {
		this._date = date;
	}
	
	public TimeOfDay getTime() {
		return _time;
	}
	
	public void setTime(TimeOfDay time) {
		this._time = time;
	}
	
	public String getSerializableString() {
		return _date.getSerializeableString() + " " + _time.getSerializeableString();
	}
	
	@Override
	public String toString() {
		return getSerializableString();
	}
	
	/**
	 * Calendar months start at 0, hence the minus one. The default time zone applies, and the
	 * zeroed seconds and milliseconds make the result a whole minute.
	 */
	public long getTimeMillis() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, _date.getYear());
		cal.set(Calendar.MONTH, _date.getMonth() - 1);
		cal.set(Calendar.DAY_OF_MONTH, _date.getDay());
		cal.set(Calendar.HOUR_OF_DAY, _time.getHours());
		cal.set(Calendar.MINUTE, _time.getMinutes());
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		return cal.getTimeInMillis();
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		
		if (o instanceof DateTime) {
			DateTime other = (DateTime)o;
			if (other._date.equals(this._date)
					&& other._time.equals(this._time)) {
				result = true;
			}
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		return ((_date != null) && (_time != null))
				? _date.hashCode() * _time.hashCode() : 0;
	}
}
