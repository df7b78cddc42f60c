package cn.com.talrevex.wolf.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the maker's library: formats dates.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The day as yyyy-MM-dd.
     */
    public static String getDayStr(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
