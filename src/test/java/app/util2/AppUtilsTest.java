package app.util2;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class AppUtilsTest {

    @Test
    public void todayStartsAtLocalMidnight() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // the dashboard's "today" calendars and its daily refresh rest on this boundary
            long start = AppUtils.getTodayStartMillis();
            assertEquals("00:00:00.000", new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(start)));
            assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()),
                    new SimpleDateFormat("yyyyMMdd").format(new Date(start)));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
