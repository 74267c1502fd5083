/*
 * One page of items with a separate size value; the item list starts empty and is never replaced.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class DataPage<T> {
    public int size;
    public final List<T> data = new ArrayList<T>();
}
