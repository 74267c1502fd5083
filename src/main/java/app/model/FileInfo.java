/*
 * Holds a file's path, two sizes, a URL and a status that starts at 0.
 */
package app.model;

public class FileInfo {
    public int status = 0;

    /**
     * 文件路径
     */
    public String path;

    /**
     * 文件大小
     */
    public long fileSize;

    public long realSize;

    public String url;
}
