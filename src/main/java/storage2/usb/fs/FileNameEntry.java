/*
 * Holds the name and extension parts of a short name and joins them with a dot.
 */
package storage2.usb.fs;

/**
 * An 8.3 short name of a FAT directory entry: up to eight name characters and a three-character
 * extension.
 */
public class FileNameEntry {
    public final String name;
    public final String ext;

    public FileNameEntry(String name, String ext) {
        this.name = name;
        this.ext = ext;
    }

    /**
     * NAME.EXT, or NAME alone when the extension is empty.
     */
    public String getShortName() {
        // ("README", "") gives README; ("A", "TXT") gives A.TXT.
        return ext.length() == 0 ? name : name + "." + ext;
    }
}
