/*
 * Represents a clock time as hours and minutes, serialised as zero-padded "HH:MM" text that
 * parseFromString reads back, and shown in either 24-hour or am/pm form. Values are not
 * range-checked, and isValid rejects only negatives.
 */
package com.melrator.viira_android.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeOfDay {
    private static String TIME_FORMAT = "%02d:%02d";
    private static String DISPLAY_FORMAT_24HRS = "%02d:%02d";
    private static String DISPLAY_FORMAT_AMPM = "%d:%02d";
    private static Pattern TIME_PATTERN = Pattern.compile("([0-9]{2}):([0-9]{2})");

    private int m_hours;
    private int m_minutes;

    public TimeOfDay(int hours, int minutes) {
        this.m_hours = hours;
        this.m_minutes = minutes;
    }

    public int getHours() {
        return this.m_hours;
    }

    public void setHours(int hours) {
        this.m_hours = hours;
    }

    public int getMinutes() {
        return this.m_minutes;
    }

    public void setMinutes(int minutes) {
        this.m_minutes = minutes;
    }

    public boolean isValid() {
        return this.m_hours >= 0 && this.m_minutes >= 0;
    }

    public String getSerializeableString() {
        // Hours 9 and minutes 5 give "09:05".
        return String.format(TIME_FORMAT, this.m_hours, this.m_minutes);
    }

    public static TimeOfDay parseFromString(String timeString) {
        TimeOfDay time = null;

        if (timeString != null) {
            Matcher matcher = TIME_PATTERN.matcher(timeString);
            // find accepts the first two-digit pair anywhere in the text, so "at 09:30 today"
            // parses to 9:30; a null string or no match returns null.
            if (matcher.find()) {
                int hours = Integer.parseInt(matcher.group(1));
                int minutes = Integer.parseInt(matcher.group(2));
                time = new TimeOfDay(hours, minutes);
            }
        }

        return time;
    }

    public String getDisplayStr(boolean is24Hours) {
        String display;
        if (is24Hours) {
            display = String.format(DISPLAY_FORMAT_24HRS, this.m_hours, this.m_minutes);
        } else {
            String amPm;
            // Hours 12 and above are pm, so noon shows as "12:00 pm".
            if (this.m_hours >= 12) {
                amPm = "pm";
            } else {
                amPm = "am";
            }

            // Midnight shows as 12 on the 12-hour clock
            int displayHours = this.m_hours > 12 ? this.m_hours - 12 : (this.m_hours == 0 ? 12 : this.m_hours);
            // Hours 13 become "1:00 pm", and 9 with 5 minutes becomes "9:05 am"; hours are not
            // padded here, unlike the 24-hour form.
            display = String.format(DISPLAY_FORMAT_AMPM, displayHours, this.m_minutes) + " " + amPm;
        }

        return display;
    }

    @Override
    public boolean equals(Object that) {
        boolean equal = false;

        if (that instanceof TimeOfDay) {
            TimeOfDay thatTime = (TimeOfDay) that;
            if (thatTime.m_hours == this.m_hours && thatTime.m_minutes == this.m_minutes) {
                equal = true;
            }
        }

        return equal;
    }

    @Override
    public int hashCode() {
        // Hours 9 and minutes 30 give 9*37+30 = 363, consistent with equals, which compares both
        // fields.
        return this.m_hours * 37 + this.m_minutes;
    }
}
