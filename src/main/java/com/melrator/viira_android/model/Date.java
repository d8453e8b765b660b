package com.melrator.viira_android.model;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A calendar day with no time of day. Its text form, yyyy/MM/dd, is the one the DB, the sync XML
 * and the activation codes store.
 */
public class Date {
    private static String SERIALIZE_FORMAT = "%04d/%02d/%02d";
    private static Pattern DATE_PATTERN = Pattern.compile("([0-9]{4})/([0-9]{2})/([0-9]{2})");

    private int m_day;
    private int m_month;
    private int m_year;

    /**
     * Today.
     */
    public Date() {
        this(System.currentTimeMillis());
    }

    /**
     * The local day of the given instant.
     */
    public Date(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        this.m_day = cal.get(Calendar.DAY_OF_MONTH);
        this.m_month = cal.get(Calendar.MONTH) + 1;
        this.m_year = cal.get(Calendar.YEAR);
    }

    /**
     * @param month 1 to 12
     */
    public Date(int day, int month, int year) {
        this.m_day = day;
        this.m_month = month;
        this.m_year = year;
    }

    /**
     * @return the day, or null for null or malformed text (a day such as 2015/02/30 included)
     */
    public static Date parseFromSerializeableString(String dateString) {
        Date date = null;

        if (dateString != null) {
            Matcher matcher = DATE_PATTERN.matcher(dateString);
            if (matcher.matches()) {
                Date parsed = new Date(Integer.parseInt(matcher.group(3)),
                        Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(1)));
                // A day that the calendar has to roll over into another is not a day
                if (parsed.equals(new Date(parsed.toMillis()))) {
                    date = parsed;
                }
            }
        }

        return date;
    }

    public String getSerializeableString() {
        return String.format(SERIALIZE_FORMAT, this.m_year, this.m_month, this.m_day);
    }

    public int getYear() {
        return this.m_year;
    }

    /**
     * @return 1 to 12
     */
    public int getMonth() {
        return this.m_month;
    }

    /**
     * @return the day of the month
     */
    public int getDay() {
        return this.m_day;
    }

    public String getMonthAsString() {
        return new DateFormatSymbols().getMonths()[this.m_month - 1];
    }

    /**
     * Noon of this local day: steps of 86,400,000 ms from it land on the next or previous day
     * across daylight-saving changes too.
     */
    public long toMillis() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(this.m_year, this.m_month - 1, this.m_day, 12, 0, 0);
        return cal.getTimeInMillis();
    }

    public Date addDays(int days) {
        return add(Calendar.DAY_OF_MONTH, days);
    }

    public Date addYears(int years) {
        return add(Calendar.YEAR, years);
    }

    private Date add(int field, int amount) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(toMillis());
        cal.add(field, amount);
        return new Date(cal.getTimeInMillis());
    }

    /**
     * @return less than 0 when this day comes before the other, 0 for the same day, else more than 0
     */
    public int compare(Date other) {
        return this.hashCode() - other.hashCode();
    }

    public boolean before(Date other) {
        return compare(other) < 0;
    }

    @Override
    public boolean equals(Object that) {
        return (that instanceof Date) && compare((Date) that) == 0;
    }

    @Override
    public int hashCode() {
        return this.m_year * 10000 + this.m_month * 100 + this.m_day;
    }

    @Override
    public String toString() {
        return getSerializeableString();
    }
}
