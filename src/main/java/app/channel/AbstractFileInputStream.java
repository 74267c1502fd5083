/*
 * Abstract base type for file-backed input streams; it adds no members to InputStream.
 */
package app.channel;

import java.io.InputStream;

public abstract class AbstractFileInputStream extends InputStream {
}
