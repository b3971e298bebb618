package lorlarex.cz.utils;

import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class DateHelper {

    /**
     * True when the date falls on the calendar day of the given calendar.
     */
    public static boolean isSameDay(Calendar calendar, Date date) {
        // Uses the device's default time zone, not the zone of the given calendar.
        Calendar other = Calendar.getInstance();
        other.setTime(date);
        return calendar.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && calendar.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * How long ago the date was, as text such as "5 minutes ago".
     */
    public static String getTimeElapsed(Date date) {
        // Minutes are the finest unit shown; a date in the future reads as "in ...".
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
