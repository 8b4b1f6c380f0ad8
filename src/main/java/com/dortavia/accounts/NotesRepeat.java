package com.dortavia.accounts;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Repeat codes say how often a note comes back, by the table NotesAgenda.next also reads: 1 to 3
 * that many days, 4 a week, 5 two weeks, 6 a month, 7 three months and 8 a year.
 */
final class NotesRepeat {
    /**
     * Unknown codes become 0, which means no repeat.
     */
    static int valid(int repeat) {
        return repeat >= 1 && repeat <= 8 ? repeat : 0;
    }

    /**
     * Counts in the zone's calendar, so a daylight-saving change keeps the clock time.
     */
    static long due(long removed, int repeat, ZoneId zone) {
        ZonedDateTime start = Instant.ofEpochMilli(removed).atZone(zone);
        ZonedDateTime due = switch (repeat) {
            case 1, 2, 3 -> start.plusDays(repeat);
            case 4 -> start.plusWeeks(1);
            case 5 -> start.plusWeeks(2);
            case 6 -> start.plusMonths(1);
            case 7 -> start.plusMonths(3);
            case 8 -> start.plusYears(1);
            default -> throw new IllegalArgumentException("Ongeldige herhaling");
        };
        return due.toInstant().toEpochMilli();
    }

    private NotesRepeat() {
    }
}
