/*
 * Pairs a name with an int index.
 */
package app.model;

public class IndexedName {
    public String name;
    public int index;

    public IndexedName(String name, int index) {
        this.name = name;
        this.index = index;
    }
}
