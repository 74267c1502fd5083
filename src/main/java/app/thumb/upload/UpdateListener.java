package app.thumb.upload;

/**
 * Has no methods; the updaters cast the listener to ChatAdapter.
 */
public interface UpdateListener<T> {
}
