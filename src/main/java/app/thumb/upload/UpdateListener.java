package app.thumb.upload;

/**
 * Hears how a request's transfer advances; the updaters cast the listener to ChatAdapter.
 */
public interface UpdateListener<T> {
    void onLoadProgress(AsyncLoader.LoadRequest request, Object view);
}
