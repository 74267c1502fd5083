/*
 * Content item holding one immutable text string along with its content type.
 */
package app.chat.model;

public class TextItem extends ContentItem {

    public final String text;

    public TextItem(String text, ContentType type) {
        super(type);
        this.text = text;
    }

}
