/*
 * Converts pagination cursors to and from strings in two forms: a date in a fixed UTC pattern, or
 * an offset written as next:<n>. Unparseable cursors raise InvalidArgumentsException. A null or
 * empty cursor means no date, or offset 0.
 */
package com.telnevio.common.util;

import com.telnevio.common.InvalidArgumentsException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helper class to manipulate pagination cursor.
 *
 *
 **/
public final class CursorConverter {
    public static final String NEXT_STRING = "next";
    public static final String OFFSET_FORMAT = NEXT_STRING + ":%s";

    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss:SSS'Z'";

    private CursorConverter() {

    }

    public static String fromDate(Date cursor) {
        if (cursor == null) {
            return null;
        }
        return getDateFormat().format(cursor);
    }

    public static Date toDate(String cursor) {
        if (cursor == null || cursor.isEmpty()) {
            return null;
        }
        try {
            return getDateFormat().parse(cursor);
        } catch (ParseException e) {
            throw new InvalidArgumentsException("Unable to parse cursor = " + cursor);
        }
    }

    /**
     * Points at the next page, so offset 20 with limit 10 gives next:30. A null argument fails on
     * unboxing.
     */
    public static String fromOffset(Integer offset, Integer limit) {
        return String.format(OFFSET_FORMAT, offset + limit);
    }

    public static String fromNextOffset(Integer nextOffset) {
        return String.format(OFFSET_FORMAT, nextOffset);
    }

    /**
     * Splits on colons, so " next:30 " is trimmed and gives 30. next: and next:1:2 give a token
     * count other than 2, and x:30 has the wrong prefix; all three are rejected.
     */
    public static Integer toNextOffset(String cursor) {
        if (cursor == null || cursor.isEmpty()) {
            return 0;
        }
        String[] tokens = cursor.trim().split(":");
        if (tokens.length != 2 || !NEXT_STRING.equals(tokens[0])) {
            throw new InvalidArgumentsException("Unable to parse cursor = " + cursor);
        }
        try {
            return Integer.valueOf(tokens[1]);
        } catch (NumberFormatException e) {
            throw new InvalidArgumentsException("Unable to parse cursor = " + cursor);
        }
    }

    /**
     * Creates a new formatter per call because SimpleDateFormat is not thread-safe. UTC matches
     * the literal Z in the pattern.
     */
    private static SimpleDateFormat getDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }
}
