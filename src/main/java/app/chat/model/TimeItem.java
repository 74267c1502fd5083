/*
 * Content item fixed to TIME that carries one immutable long timestamp.
 */
package app.chat.model;

public class TimeItem extends ContentItem {

    public final long time;

    public TimeItem(long time) {
        super(ContentType.TIME);
        this.time = time;
    }

}
