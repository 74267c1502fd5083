/*
 * Checks that a file name with no folder part comes back as the separator and the name, not nested
 * under a folder named after itself.
 */
package app.channel;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // naming needs no app start
public class DownloadUtilsTest {

    @Test
    public void aPlainFileNameHasNoFolderInsteadOfItselfAsTheFolder() throws Exception {
        // The URL, the name and three null arguments give the platform separator followed by
        // report.bin.
        assertEquals(File.separator + "report.bin", DownloadUtils.generateFileName(RuntimeEnvironment.getApplication(),
                "http://127.0.0.1/files/report.bin", "report.bin", null, null, null));
    }
}
