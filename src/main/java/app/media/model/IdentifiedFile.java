/*
 * A java.io.File that also carries a numeric id, which the constructor stores alongside the path.
 */
package app.media.model;

import java.io.File;

public class IdentifiedFile extends File {
    public long mId;

    public IdentifiedFile(String path, long id) {
        super(path);
        mId = id;
    }
}
