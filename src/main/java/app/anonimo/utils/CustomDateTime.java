package app.anonimo.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing and formatting in the device's locale.
 */
public class CustomDateTime {

    /**
     * Parses the text with the pattern; null when it does not match.
     */
    public static Date getDateInFormat(String date, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Formats the date with the pattern; an empty text for no date.
     */
    public static String getFormattedDateAsString(Date date, String pattern) {
        if (date == null) return "";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /**
     * Minutes as hours and minutes, e.g. 90 gives "1 h 30 min" and 45 gives "0 h 45 min".
     */
    public static String getHourAndMinutes(int minutes) {
        return (minutes / 60) + " h " + (minutes % 60) + " min";
    }
}
