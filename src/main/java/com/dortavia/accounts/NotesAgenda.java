/*
 * Holds a repeating agenda entry (start date, interval code, text) parsed from and encoded to
 * JSON, where null or off means none. next gives the first occurrence after the start falling on
 * or after a given day.
 */
package com.dortavia.accounts;

import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;

final class NotesAgenda {
    static final String OFF = "off", PREFIX = "agenda:", CAPABILITY = "agenda-capable";

    final LocalDate start;
    final int interval;
    final String text;

    NotesAgenda(LocalDate start, int interval, String text) {
        this.start = start;
        this.interval = interval;
        this.text = text;
    }

    /**
     * Rejects a start that does not round-trip to the same text, a year outside 1970 to 9800, an
     * interval NotesRepeat.valid rates 0, or text over 32,000 characters.
     */
    static NotesAgenda read(String value) throws Exception {
        if (value == null || OFF.equals(value)) return null;
        JSONObject json = new JSONObject(value);
        String raw = json.getString("start");
        LocalDate start = LocalDate.parse(raw);
        int interval = json.getInt("interval");
        String text = json.getString("text");
        if (!raw.equals(start.toString()) || start.getYear() < 1970 || start.getYear() > 9800
                || NotesRepeat.valid(interval) == 0 || text.length() > 32_000)
            throw new IOException("Invalid repeat rule");
        return new NotesAgenda(start, interval, text);
    }

    String encode() throws Exception {
        return new JSONObject().put("start", start.toString()).put("interval", interval)
                .put("text", text).toString();
    }

    LocalDate next(LocalDate today) {
        // Codes up to 5 repeat in days (4 weekly, 5 fortnightly, lower ones every that many days);
        // higher codes repeat in months (6 monthly, 7 quarterly, otherwise yearly).
        if (interval <= 5) {
            long days = interval == 4 ? 7 : interval == 5 ? 14 : interval;
            // Rounds elapsed periods up, at least one: start 1 Jan weekly, today 10 Jan gives
            // (9+6)/7 = 2, so 15 Jan.
            long elapsed = Math.max(1, (ChronoUnit.DAYS.between(start, today) + days - 1) / days);
            return start.plusDays(elapsed * days);
        }
        long months = interval == 6 ? 1
                : interval == 7 ? 3 : 12;
        long elapsed = Math.max(1, ((today.getYear() - start.getYear()) * 12L
                + today.getMonthValue() - start.getMonthValue()) / months);
        LocalDate date = start.plusMonths(elapsed * months);
        // Month counting ignores the day of month, so one more period is added when the candidate
        // lands before today.
        return date.isBefore(today) ? start.plusMonths((elapsed + 1) * months) : date;
    }
}
