/*
 * Trims the thumbnail directory named by StorageManager to under 5 MB, deleting files with the
 * oldest modification time first. The base run returns at once here, because the task is built
 * with no image view. Any exception ends the pass silently.
 */
package app.media.cache;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.storage.StorageManager;
import app.util2.AppUtils;

public class CacheCleaner extends ImageTask {

    public CacheCleaner() {
        super(null, null, null, 0);
    }

    @Override
    public void run() {
        super.run();
        try {

            File dir = AppUtils.resolveFile(StorageManager.getInstance().getTbDir());
            if (dir.exists() && dir.isDirectory()) {
                File[] files = dir.listFiles();
                // 5 MB, that is 5,242,880 bytes.
                long clean_size = 5 * 1024 * 1024L;
                long total_size = 0;

                ArrayList<File> listToSorted = new ArrayList<File>(files.length);
                for (File f : files) {
                    total_size += f.length();
                    listToSorted.add(f);
                }

                // oldest files first
                Collections.sort(listToSorted, new Comparator<File>() {
                    @Override
                    public int compare(File f1, File f2) {
                        // Returns only the sign of the difference, because casting a long
                        // difference to int could overflow and flip the order.
                        long result = f1.lastModified() - f2.lastModified();
                        if (result > 0) {
                            return 1;
                        } else if (result < 0) {
                            return -1;
                        }

                        return 0;
                    }
                });

                // delete the oldest files until the cache is below the limit
                if (total_size > clean_size) {
                    for (File f : listToSorted) {
                        // The size is subtracted before deleting, and the loop stops only once the
                        // total is strictly below the limit. For example, with 7 MB total and
                        // oldest files of 1 MB and 1.5 MB, the totals go to 6 MB and then 4.5 MB,
                        // so two files are deleted.
                        total_size -= f.length();
                        f.delete();
                        if (total_size < clean_size) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
