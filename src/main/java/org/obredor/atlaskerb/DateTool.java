package org.obredor.atlaskerb;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the dates of recorded tests for the page templates ($dateTool); no date gives "".
 */
public class DateTool {

    public String format(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
