/*
 * Carries the details of one transfer between callers, along with a callback interface whose
 * single method receives an id and a Uri once the file is ready.
 */
package app.download.model;

import android.net.Uri;

/**
 * Plain record for one transfer. Every field is public and mutable, and net starts at zero.
 */
public class DownloadEntry
{
    public String subCategory;
    public ResultCallback callback;
    public int net = 0;
    public String deviceName;
    public String apkInfo;
    public long totalBytes;
    public String userId;
    public String fromDevId;
    public int cloud;
    public String thumbDir;
    public String localPath;
    public String fileName;
    public String title;
    public String url;
    public String category;
    public String sessionId;

    public DownloadEntry()
    {
        // The construction time in milliseconds, as a decimal string; entries created in the same
        // millisecond share it.
        this.sessionId = "" + System.currentTimeMillis();
    }

    @Override
    public String toString()
    {
        // Labels follow the previous value with no separator, and null fields print as null.
        return new StringBuffer().append("localPath:")
                .append(this.localPath)
                .append("url:")
                .append(this.url)
                .append("fromDevId:")
                .append(this.fromDevId)
                .toString();
    }

    public interface ResultCallback
    {
        void onFileReady(long id, Uri uri);
    }
}
