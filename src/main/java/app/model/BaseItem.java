package app.model;

/**
 * Base of the app's list items; TimedItem adds a time to it.
 */
public class BaseItem {
}
