package unnamed;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Formats a time in milliseconds as a date in the device's date format.
 */
public class TimeFormatter {

    public static String format(Context context, long time) {
        return DateFormat.getDateFormat(context).format(new Date(time));
    }
}
