package org.obredor.atlaskerb;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.ReadableInstant;

/**
 * Formats dates for the page templates ($dateTool). A date may be a Date, a joda instant or epoch
 * milliseconds (a number, or a string of digits); anything else formats as an empty string.
 */
public class DateTool {
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public String format(Object date) {
        return format(DEFAULT_PATTERN, date);
    }

    public String format(String pattern, Object date) {
        Date value = toDate(date);
        return value == null ? "" : new SimpleDateFormat(pattern).format(value);
    }

    private static Date toDate(Object date) {
        if (date instanceof Date) {
            return (Date) date;
        }
        if (date instanceof ReadableInstant) {
            return new Date(((ReadableInstant) date).getMillis());
        }
        if (date instanceof Number) {
            return new Date(((Number) date).longValue());
        }
        if (date instanceof String && ((String) date).matches("\\d+")) {
            return new Date(Long.parseLong((String) date));
        }
        return null;
    }
}
