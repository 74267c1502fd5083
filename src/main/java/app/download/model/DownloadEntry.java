package app.download.model;

import android.net.Uri;

/**
 * Plain record for one transfer. Every field is public and mutable, and direction starts at zero.
 */
public class DownloadEntry
{
    public String category;
    public ResultCallback callback;
    public int direction = 0;
    public String deviceName;
    public String apkInfo;
    public long totalBytes;
    public String md5;
    public String fromDevId;
    public int status;
    public String device;
    public String localPath;
    public String thumbCache;
    public String thumbUrl;
    public String url;
    public String title;
    public String sessionId;

    public DownloadEntry()
    {
        // The session id is the creation time in milliseconds, so two entries built in the same
        // millisecond share an id.
        this.sessionId = "" + System.currentTimeMillis();
    }

    @Override
    public String toString()
    {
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
