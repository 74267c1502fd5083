/*
 * Checks two AppUtils helpers under Robolectric. The start of today must be local midnight of the
 * current day. openFile must start nothing when AppContext has no current activity, even though a
 * viewer is registered for the file.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.AppContext;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void todayStartsAtLocalMidnight() {
        TimeZone saved = TimeZone.getDefault();
        // The zone is pinned for this test and restored in finally, so other tests keep the JVM
        // default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // the dashboard's "today" calendars and its daily refresh rest on this boundary
            long start = AppUtils.getTodayStartMillis();
            // SimpleDateFormat also uses the default zone, so the value must read as midnight in
            // Shanghai and fall on today's date there.
            assertEquals("00:00:00.000", new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(start)));
            assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()),
                    new SimpleDateFormat("yyyyMMdd").format(new Date(start)));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void aFileOpenedWithNoScreenInFrontOpensNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File notes = new File(app.getFilesDir(), "notes.txt");
        Files.write(notes.toPath(), "x".getBytes("UTF-8"));
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "viewer.View";
        // A resolver is registered for this exact view intent, so an empty result cannot come from
        // there being no app that opens the file.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(AppUtils.getFileUri(notes), "text/plain"), viewer);
        // A null current activity is the case under test: openFile then has no screen to start
        // from.
        AppContext.currentActivity = null;
        AppUtils.openFile(notes.getPath());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
