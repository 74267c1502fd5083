/*
 * Maps a transfer's category, sub-category and file name to a StorageManager directory, and sets
 * the inherited thumbDir to the cache directory when constructed. The plain categories app, image,
 * video and audio map straight to one directory each. "folder" entries are placed by sub-category
 * or by CategoryUtil's file type code. Everything else lands in the misc directory.
 */
package app.thumb.upload;

import app.download.model.DownloadEntry;
import app.storage.StorageManager;
import app.util.CategoryUtil;

public class CategoryPathResolver extends DownloadEntry {

    public CategoryPathResolver() {
        // Every new resolver starts with the inherited thumbDir field set to the cache directory.
        thumbDir = StorageManager.getInstance().getCacheDir();
    }

    // Picks the storage directory for a category, a sub-category and a file name.
    public final String resolvePath(String category, String subCategory, String fileName) {
        if ("app".equals(category)) {
            return StorageManager.getInstance().getAppDir();
        }
        if ("image".equals(category)) {
            return StorageManager.getInstance().getPhotoDir();
        }
        if ("video".equals(category)) {
            return StorageManager.getInstance().getVideoDir();
        }
        if ("audio".equals(category)) {
            return StorageManager.getInstance().getMusicDir();
        }
        // "dir" wins over the file name; otherwise type codes 4, 1, 3, 2, 6 and 5 pick the app,
        // photo, video, music, document and zip directories.
        if ("folder".equals(category)) {
            if ("dir".equals(subCategory)) {
                return StorageManager.getInstance().getFolderDir();
            }
            if (fileName != null) {
                int resolved = CategoryUtil.getFileType(fileName);
                if (resolved == 4) {
                    return StorageManager.getInstance().getAppDir();
                }
                if (resolved == 1) {
                    return StorageManager.getInstance().getPhotoDir();
                }
                if (resolved == 3) {
                    return StorageManager.getInstance().getVideoDir();
                }
                if (resolved == 2) {
                    return StorageManager.getInstance().getMusicDir();
                }
                if (resolved == 6) {
                    return StorageManager.getInstance().getDocumentDir();
                }
                if (resolved == 5) {
                    return StorageManager.getInstance().getZipDir();
                }
            }
        }
        // Reached for a null or unknown category, a folder with a null file name, or an unmatched
        // type code; e.g. ("folder", null, null) gives the misc directory.
        return StorageManager.getInstance().getMiscDir();
    }
}
