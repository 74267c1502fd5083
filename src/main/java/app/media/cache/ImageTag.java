package app.media.cache;

/**
 * The tag an ImageTask's view carries; ImageTask only checks that it is there.
 */
public class ImageTag {
}
