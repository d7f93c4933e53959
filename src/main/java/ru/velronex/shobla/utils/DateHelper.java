/*
 * Formats times as hours and minutes: one method re-reads a server date-time string, the other
 * formats the device's current time.
 */
package ru.velronex.shobla.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateHelper {

    /**
     * HH reads hours on the server's 24-hour clock, 00–23.
     */
    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * HH prints hours 00–23, so midnight shows as 00:00.
     */
    private static final String HUMAN_FORMAT = "HH:mm";

    public static final String convertServerDateTuHuman(String date) {
        SimpleDateFormat fmt = new SimpleDateFormat(SERVER_FORMAT);
        // If parsing throws, including on a null string, this keeps the current time, so bad input
        // yields the present HH:mm instead of an exception.
        Date result = new Date();
        try {
            result = fmt.parse(date);

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Both formatters use the default time zone, so parsing and printing apply no zone shift
        // between them.
        fmt = new SimpleDateFormat(HUMAN_FORMAT);
        return fmt.format(result);
    }

    public static final String convertCurrentTimeToHuman() {
        Calendar calendar = Calendar.getInstance();
        return new SimpleDateFormat(HUMAN_FORMAT).format(calendar.getTimeInMillis());
    }
}
