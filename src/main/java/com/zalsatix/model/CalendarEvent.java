package com.zalsatix.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * An event a web page asks to add to the user's calendar (Gson model): subject, location and the
 * start and end dates as UTC strings in the API's format "yyyy-MM-dd'T'HH:mm:ss".
 */
public class CalendarEvent {

    /** Date format of startDate and endDate. */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private String subject;
    private String location;
    private String startDate;
    private String endDate;

    public String getSubject() {
        return subject;
    }

    public String getLocation() {
        return location;
    }

    /**
     * The start date; throws ParseException when it is missing or malformed.
     */
    public Date getStartDate() throws ParseException {
        return parse(startDate);
    }

    /**
     * The end date; throws ParseException when it is missing or malformed.
     */
    public Date getEndDate() throws ParseException {
        return parse(endDate);
    }

    private static Date parse(String date) throws ParseException {
        if (date == null) {
            throw new ParseException("No date", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date);
    }
}
