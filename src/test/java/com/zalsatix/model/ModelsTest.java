/*
 * Reads backend JSON with a default Gson and checks the values and defaults the model classes give
 * for present, absent and malformed fields.
 */
package com.zalsatix.model;

import static org.junit.Assert.*;

import com.google.gson.Gson;

import org.junit.Test;

import java.text.ParseException;

/**
 * The JSON models as Gson reads the backend's answers.
 */
public class ModelsTest {

    /**
     * A plain Gson with no adapters, so every default checked here comes from the model classes
     * themselves.
     */
    private final Gson gson = new Gson();

    @Test
    public void readsSettings() {
        Settings settings = gson.fromJson("{\"xSettings\":[{\"title\":\"Terms\",\"url\":\"http://localhost/t\"}],"
                + "\"languages\":[\"en\",\"ar\"],\"credits\":true}", Settings.class);
        assertEquals("Terms", settings.getXSettings().get(0).getTitle());
        assertTrue(settings.hasManyLanguages());
        assertTrue(settings.hasCredits());
        assertFalse(settings.hasPushNotifications());

        // With no fields at all, the lists come back empty rather than null and the flags read
        // false.
        Settings empty = gson.fromJson("{}", Settings.class);
        assertTrue(empty.getXSettings().isEmpty());
        assertFalse(empty.hasManyLanguages());
    }

    @Test
    public void readsLocationsWithDefaultRadius() {
        Locations locations = gson.fromJson("{\"locations\":[{\"_id\":\"beirut\",\"name\":\"Beirut\",\"latitude\":33.89,"
                + "\"longitude\":35.5,\"radius\":250},{\"_id\":\"tyre\",\"name\":\"Tyre\",\"latitude\":33.27,\"longitude\":35.2}]}",
                Locations.class);
        assertEquals(2, locations.getLocations().size());
        assertEquals(250f, locations.getLocations().get(0).getRadius(), 0f);
        // The second location has no radius, so it gets DEFAULT_RADIUS.
        assertEquals(Location.DEFAULT_RADIUS, locations.getLocations().get(1).getRadius(), 0f);
        assertEquals(35.2, locations.getLocations().get(1).getLongitude(), 1e-9);
        assertTrue(gson.fromJson("{}", Locations.class).getLocations().isEmpty());
    }

    @Test
    public void readsCalendarEventDatesInUtc() throws ParseException {
        CalendarEvent event = gson.fromJson("{\"subject\":\"Match\",\"location\":\"Stadium\","
                + "\"startDate\":\"2026-01-02T10:00:00\",\"endDate\":\"2026-01-02T12:30:00\"}", CalendarEvent.class);
        assertEquals("Match", event.getSubject());
        // Read as UTC: 2026-01-02T10:00:00 is 1767348000 s after the epoch, so 1767348000000 ms;
        // 10:00 to 12:30 is 2.5 h, so 9000000 ms.
        assertEquals(1767348000000L, event.getStartDate().getTime());
        assertEquals(9000000L, event.getEndDate().getTime() - event.getStartDate().getTime());
        try {
            // Gson stores the text as given; parsing happens in the getter, which throws
            // ParseException for a malformed date.
            gson.fromJson("{\"startDate\":\"tomorrow\"}", CalendarEvent.class).getStartDate();
            fail("a malformed date must throw");
        } catch (ParseException expected) {
        }
    }
}
