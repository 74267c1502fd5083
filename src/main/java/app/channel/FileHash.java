/*
 * A mutable record: only id and md5 come from the constructor, and callers assign every other
 * field directly.
 */
package app.channel;

/**
 * Plain holder. Referer defaults to "", priority to 1, and threadCount to 4.
 */
public class FileHash {
    public long id;
    public String referer = "";
    public String md5;
    public String url;
    public int state;
    public String fileName;
    public int priority = 1;// 优先级
    public int threadCount = 4; // 分片数

    public FileHash(long id, String md5) {
        this.id = id;
        this.md5 = md5;
    }
}
