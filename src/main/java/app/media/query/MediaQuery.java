/*
 * Finds files on external storage by querying the platform's files table through a
 * ContentResolver, one category per call. The single enum instance builds the SQL selection
 * strings once, in its constructor, from the pattern arrays. queryFiles then picks the selection
 * and argument array for the requested type and asks only for the path column. It keeps each row
 * that is still a regular file on disk. Failures are printed, and the caller gets whatever list
 * had been collected up to that point.
 */
package app.media.query;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.core.AppContext;

import java.io.File;
import java.util.ArrayList;

public enum MediaQuery {
    INSTANCE;
    public Uri contentUri = Uri.parse("content://media/external/file");
    public String[] projection = {MediaStore.Files.FileColumns.DATA};
    public String apkSelection;
    public String docSelection;
    public String zipSelection;
    public String sizeSelection;

    public String[] apkPatterns = {"%.apk"};
    public String[] docPatterns = {"%.doc", "%.docx", "%.xls", "%.xlsx", "%.ppt", "%.wps", "%.pdf", "%.umd", "%.ebk", "%.chm", "%.html", "%.txt"};
    public String[] zipPatterns = {"%.zip", "%.tar", "%.rar", "%.iso", "%.7z"};
    /**
     * Threshold for the size category: 50 × 1024 × 1024 = 52,428,800 bytes, passed as a string
     * because selection arguments are strings.
     */
    public String[] sizeLimitArgs = {String.valueOf(50 * 1024 * 1024/* 50M  */)};

    /**
     * One StringBuilder is reused and cleared between selections. Each pattern array gets one
     * "like ?" clause per element, joined by "or", so the number of placeholders always equals the
     * number of arguments sent with it. For example, the 12 doc patterns give 12 clauses, each
     * bound in order to one pattern.
     */
    MediaQuery() {
        StringBuilder sb = new StringBuilder();
        sb.append(MediaStore.Files.FileColumns.DATA)
                .append(" like ? ");
        apkSelection = sb.toString();

        sb.delete(0, sb.length());
        for (int i = 0; i < docPatterns.length; i++) {
            if (i != 0) {
                sb.append(" or ");
            }
            sb.append(MediaStore.Files.FileColumns.DATA)
                    .append(" like ? ");
        }
        docSelection = sb.toString();

        sb.delete(0, sb.length());
        for (int i = 0; i < zipPatterns.length; i++) {
            if (i != 0) {
                sb.append(" or ");
            }
            sb.append(MediaStore.Files.FileColumns.DATA)
                    .append(" like ? ");
        }
        zipSelection = sb.toString();

        sb.delete(0, sb.length());
        sizeSelection = sb.append(MediaStore.Files.FileColumns.SIZE)
                .append(" >= ?")
                .toString();
    }

    /* FILE TYPE */
    private static final int APK = 4;
    /**
     * These codes are the values queryFiles accepts. Any other value reaches the default branch.
     */
    private static final int DOC = 6;
    private static final int ZIP = 5;
    private static final int SIZE = 8;

    /**
     * Query files base on their types.
     *
     * @param type type of file
     * @return list of files
     */
    public ArrayList<File> queryFiles(int type) {
        ArrayList<File> result = new ArrayList<>();
        try {
            Context context = AppContext.instance.context;
            if (context != null) {
                ContentResolver resolver = context.getContentResolver();
                Uri uri = contentUri;
                String[] proj = projection;
                String selection;
                String[] selectionArgs;
                switch (type) {

                    case APK:
                        selection = apkSelection;
                        selectionArgs = apkPatterns;
                        break;
                    case DOC:
                        selection = docSelection;
                        selectionArgs = docPatterns;
                        break;
                    case ZIP:
                        selection = zipSelection;
                        selectionArgs = zipPatterns;
                        break;
                    case SIZE:
                        selection = sizeSelection;
                        selectionArgs = sizeLimitArgs;
                        break;
                    default:
                        // This is thrown inside the outer try, so an unsupported type is printed
                        // by the outer catch and the caller receives an empty list rather than an
                        // exception.
                        throw new IllegalArgumentException("Unsupport filetype");
                }

                // The size category asks the provider for largest-first order. Other categories
                // come back in the provider's own order.
                String sortOrder = null;
                if (type == 3 || type == SIZE) {
                    sortOrder = MediaStore.Files.FileColumns.SIZE + " DESC";
                }

                Cursor cursor = resolver.query(uri, proj, selection, selectionArgs, sortOrder);
                // A null cursor ends the call with the still-empty list.
                if (cursor == null)
                    return result;

                try {
                    int dataIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);

                    // Each row's DATA value is a file path. Paths ending in xlsx are dropped for
                    // every type. Paths that no longer exist, or that name a directory, are also
                    // skipped.
                    for (; cursor.moveToNext(); ) {
                        String source = cursor.getString(dataIndex);
                        // ignore file's suffix name xlsx
                        if (source.endsWith("xlsx"))
                            continue;

                        File file = new File(source);
                        if (!file.exists() || !file.isFile())
                            continue;

                        // Length is checked again on disk, so a file whose real length is now
                        // below 52,428,800 bytes is left out even though the indexed size matched.
                        if (type == SIZE) {
                            if (file.length() >= 50 * 1024 * 1024 /* 50M  */)
                                result.add(file);
                        } else
                            result.add(file);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The cursor is closed whether iteration finished or threw, and rows gathered
                    // before an exception stay in the result.
                    cursor.close();
                }
            }

            return result;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
