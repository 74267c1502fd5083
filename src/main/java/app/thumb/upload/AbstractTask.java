/*
 * Empty abstract base for tasks; subclasses must implement Runnable.run themselves.
 */
package app.thumb.upload;

public abstract class AbstractTask implements Runnable {
}
