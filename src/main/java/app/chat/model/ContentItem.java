/*
 * Base for message content, carrying only a fixed content type; subclasses add the payload.
 */
package app.chat.model;

public class ContentItem {

    public final ContentType type;

    public ContentItem(ContentType type) {
        this.type = type;
    }

}
