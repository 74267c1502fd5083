/*
 * Wraps a generic list in a public final ArrayList that starts empty.
 */
package app.util.collection;

import java.util.ArrayList;

public class ItemList<T> {
    public final ArrayList<T> items = new ArrayList<>();
}
