package app.channel;

/**
 * Plain holder. Referer defaults to "", priority to 1, and threadCount to 4.
 */
public class DownloadTask {
    public long totalSize;
    public String referer = "";
    public String uri;
    public String url;
    public int state;
    public String fileName;
    public int priority = 1;// 优先级
    public int threadCount = 4; // 分片数

    public DownloadTask(long totalSize, String uri) {
        this.totalSize = totalSize;
        this.uri = uri;
    }
}
