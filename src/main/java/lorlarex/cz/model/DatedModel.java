package lorlarex.cz.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base of the models that carry a date as text in the form the app writes, "yyyy-MM-dd HH:mm:ss".
 */
public abstract class DatedModel {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private String date;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The date parsed; null when it is missing or not in DATE_FORMAT.
     */
    public Date getDateFormat() {
        try {
            // A new formatter each call, since SimpleDateFormat is not thread-safe. It parses in
            // the device's default zone.
            return new SimpleDateFormat(DATE_FORMAT).parse(date);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }
}
