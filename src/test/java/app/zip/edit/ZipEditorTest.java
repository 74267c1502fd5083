/*
 * Checks ZipEditor.renameMatchingEntry on an APK-like archive written with java.util.zip. The
 * returned copy must list every entry in the original order, with the matched one renamed, and
 * zip4j must extract each entry with its original content. Two renames on the same editor show
 * that the second one works from the copy made by the first.
 */
package app.zip.edit;

import static org.junit.Assert.assertEquals;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipEditorTest {
    /**
     * assertReadsWhole expects exactly this order, with the certificate entry swapped for its new
     * name.
     */
    String[] names = {"AndroidManifest.xml", "META-INF/CERT.RSA", "classes.dex", "res/raw/notes.txt"};

    @Test
    public void aRenamedEntryLeavesAnArchiveZip4jReadsWhole() throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File apk = new File(dir, "Game.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                // Each entry holds its own name repeated 50 times, so content read from the wrong
                // offset comes out as the wrong text.
                out.write(("content of " + name + " ").repeat(50).getBytes("UTF-8"));
            }
        }

        ZipEditor editor = new ZipEditor(apk.getPath());
        assertReadsWhole(editor.renameMatchingEntry("CERT.RSA", "META-INF/.*\\.RSA", "META-INF/CHANNEL.RSA", 0), dir, "META-INF/CHANNEL.RSA");
        // The editor's parsed model must still count all 4 entries in the end-of-central-directory
        // record.
        assertEquals(4, editor.model.getEndCentralDirRecord().getTotNoOfEntriesInCentralDir());
        // a second rename on the same editor starts from the first copy, whose entries have moved
        assertReadsWhole(editor.renameMatchingEntry("CHANNEL.RSA", "META-INF/.*\\.RSA", "META-INF/C.RSA", 0), dir, "META-INF/C.RSA");
    }

    void assertReadsWhole(String copy, File dir, String renamed) throws Exception {
        ZipFile zip = new ZipFile(copy);
        List<String> read = new ArrayList<>();
        // Every entry is extracted under dir/out, and the second check overwrites what the first
        // wrote.
        File extracted = new File(dir, "out");
        for (Object header : zip.getFileHeaders()) {
            String name = ((FileHeader) header).getFileName();
            read.add(name);
            zip.extractFile((FileHeader) header, extracted.getPath()); // zip4j checks each entry's CRC
        }
        assertEquals(Arrays.asList("AndroidManifest.xml", renamed, "classes.dex", "res/raw/notes.txt"), read);
        // The renamed entry must still hold the certificate's bytes. Changing CERT.RSA (8
        // characters) to CHANNEL.RSA (11) shifts what follows, so res/raw/notes.txt, which comes
        // after it, is read back as well.
        assertEquals(("content of META-INF/CERT.RSA ").repeat(50), new String(Files.readAllBytes(new File(extracted, renamed).toPath()), "UTF-8"));
        assertEquals(("content of res/raw/notes.txt ").repeat(50), new String(Files.readAllBytes(new File(extracted, "res/raw/notes.txt").toPath()), "UTF-8"));
    }
}
