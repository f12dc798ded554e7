/*
 * Adds a CalendarEvent to the device calendar by building an insert intent from its subject,
 * location and start and end dates, and launching it from the given activity so the user can
 * confirm the entry. If the event's dates cannot be parsed, a toast is shown and nothing is
 * launched.
 */
package com.zalsatix.utils;

import android.content.Intent;
import android.provider.CalendarContract;
import android.widget.Toast;

import com.zalsatix.eventbrowser.IliActivity;
import com.zalsatix.model.CalendarEvent;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class IliCalendarManager {

    public static void setCalendarEvent(IliActivity activity, CalendarEvent calendarEvent) {
        String title = calendarEvent.getSubject();
        String eventLocation = calendarEvent.getLocation();
        Date startDate;
        Date endDate;

        // The date getters declare ParseException, so every step through startActivity is skipped
        // when either date fails to parse.
        try {
            startDate = calendarEvent.getStartDate();
            endDate = calendarEvent.getEndDate();
            Calendar startTime = Calendar.getInstance();
            Calendar endTime = Calendar.getInstance();
            startTime.setTime(startDate);
            endTime.setTime(endDate);
            // Begin and end go in as epoch milliseconds, the subject fills both title and
            // description, and the entry is marked busy.
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.getTimeInMillis())
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, title)
                    .putExtra(CalendarContract.Events.DESCRIPTION, title)
                    .putExtra(CalendarContract.Events.EVENT_LOCATION, eventLocation)
                    .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);


            activity.startActivity(intent);

        } catch (ParseException pe) {
            Toast.makeText(activity, "Error parsing calendar event dates", Toast.LENGTH_LONG).show();
        }
    }
}
