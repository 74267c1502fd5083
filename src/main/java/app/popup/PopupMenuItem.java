/*
 * Immutable data for one popup row. PopupMenuAdapter hides the comment line when comment is null.
 */
package app.popup;

/**
 * One row of a popup menu: a title and an optional comment line under it.
 */
public class PopupMenuItem {
    public final int titleRes;
    public final CharSequence comment;

    public PopupMenuItem(int titleRes, CharSequence comment) {
        this.titleRes = titleRes;
        this.comment = comment;
    }
}
