/*
 * Abstract task base exposing a shared static set of album ids and the media provider's album-art
 * content URI.
 */
package app.thumb.upload;

import android.net.Uri;

import java.util.HashSet;

public abstract class AlbumArtCache extends AbstractTask {
    public static final HashSet<Long> failedAlbumIds = new HashSet<>();
    public static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
}
