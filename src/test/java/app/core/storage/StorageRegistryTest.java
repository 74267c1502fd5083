/*
 * Checks that AppUtils.resolveFile wraps a path on the registered external volume in a VolumeFile.
 * The output stream FileUtil opens for it writes the real file. A path in the app's private files
 * directory stays a plain File.
 */
package app.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import app.core.AppContext;
import app.download.model.FileUtil;
import app.util2.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class StorageRegistryTest {

    @Test
    public void aFileOnAWritableVolumeIsWrittenThroughThatVolume() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // The stats are registered before StorageRegistry.init, so any StatFs query on the root
        // made during init already sees these block counts.
        ShadowStatFs.registerStats(root, 100, 50, 50);
        StorageRegistry.getInstance().init();

        File file = AppUtils.resolveFile(new File(root, "a.txt").getPath());
        assertTrue(file instanceof VolumeFile);
        OutputStream out = FileUtil.openOutputStream(file);
        out.write("hi".getBytes());
        out.close();
        // Reads the file back through java.nio, bypassing the volume, to show the bytes reached
        // the real path.
        assertEquals("hi", new String(Files.readAllBytes(new File(root, "a.txt").toPath())));

        assertFalse(AppUtils.resolveFile(new File(app.getFilesDir(), "b.txt").getPath()) instanceof VolumeFile);
    }
}
