/*
 * Tests FileActivity's category counts and its document picking over a MediaStoreProvider
 * registered under the media authority. file creates a file of a given length and registers its
 * path and size as a media row, so the screen's queries return it. tap lays the RecyclerView out
 * at a fixed size and clicks the holder at an adapter position. The first test counts the
 * categories, opens the documents list, picks a file and relays the result back to FileActivity;
 * the second checks that row 0 asks for the all-files list.
 */
package com.brivanix.kuaibao.localfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivanix.kuaibao.gp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import app.localfile.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class FileActivityTest {
    Application app = RuntimeEnvironment.getApplication();

    File file(File dir, String name, long length) throws Exception {
        File file = new File(dir, name);
        // setLength gives the file its size without writing any content, so even the 60 MiB movie
        // needs no data written.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_size", length);
        // Registers the file with the provider that the activity queries.
        app.getContentResolver().insert(Uri.parse("content://media/external/file"), values);
        return file;
    }

    /** Lays the list out and taps one of its rows. */
    void tap(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.listview);
        // Exact specs give the list a 320×470 box; findViewHolderForAdapterPosition returns null
        // for a row not laid out, so a row beyond that box would fail here.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void documentsAndABigFileAreCountedAndTheChosenDocumentIsReturned() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File dir = Files.createTempDirectory("sdcard").toFile();
        File report = file(dir, "report.pdf", 1000);
        file(dir, "notes.txt", 10);
        // 60L << 20 is 62914560 bytes (60 MiB); the long literal keeps the shift in long
        // arithmetic, and this file is the one expected in the big-files count.
        file(dir, "movie.mkv", 60L << 20);
        file(dir, "photos.zip", 100);

        FileActivity activity = Robolectric.buildActivity(FileActivity.class).setup().get();
        // The counts load off the main thread, so the loop idles the main looper up to 250 times,
        // 20 ms apart (about five seconds), until volumeInfos is set.
        for (int i = 0; i < 250 && activity.categoryAdapter.volumeInfos == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // apps, documents, archives, big files
        assertEquals(Arrays.asList("0", "2", "1", "1"), activity.categoryAdapter.volumeInfos.subList(1, 5));

        // Position 2 is the documents row, which starts TypeFileActivity for a result with
        // type_file_code 2.
        tap(activity, 2);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2, started.intent.getIntExtra("type_file_code", 0));
        TypeFileActivity documents = Robolectric.buildActivity(TypeFileActivity.class, started.intent).setup().get();
        for (int i = 0; i < 250 && documents.fileAdapter.getItemCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(2, documents.fileAdapter.getItemCount());
        // The test does not fix the row order, so the report's position is looked up in the
        // adapter's items.
        int row = documents.fileAdapter.items.indexOf(report);
        tap(documents, row);

        ShadowActivity chosen = shadowOf(documents);
        // The pick is relayed by hand; FileActivity then returns the path under file_select_result
        // as its own OK result and finishes.
        shadowOf(activity).receiveResult(started.intent, chosen.getResultCode(), chosen.getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(Collections.singletonList(report.getPath()), shadowOf(activity).getResultIntent().getStringArrayListExtra("file_select_result"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAllFilesRowOpensItsList() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        FileActivity activity = Robolectric.buildActivity(FileActivity.class).setup().get();
        tap(activity, 0);
        // Row 0 asks for the list with type code 0; the default of -1 makes a missing extra fail.
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("type_file_code", -1));
    }
}
