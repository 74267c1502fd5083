/*
 * A BaseItem with an added long time value.
 */
package app.model;

public class TimedItem extends BaseItem {
	public long time;
}
