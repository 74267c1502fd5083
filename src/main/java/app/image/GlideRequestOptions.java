/*
 * A final RequestOptions subclass whose overrides return GlideRequestOptions, so chained option
 * calls keep this type. GlideRequests.setRequestOptions converts plain options through
 * applyOptions, so any options that reach the superclass through that override are
 * GlideRequestOptions. Nearly every method forwards to the superclass and casts the result. lock
 * is the exception: it returns this.
 */
package app.image;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions implements Cloneable
{

    @Override
    public GlideRequestOptions useAnimationPool(boolean newValue)
    {
        return (GlideRequestOptions)super.useAnimationPool(newValue);
    }

    /**
     * Does the same as apply: it merges other's settings into this instance and returns it. It has
     * its own name and is not an override, and GlideRequests uses it to convert plain
     * RequestOptions.
     */
    public GlideRequestOptions applyOptions(com.bumptech.glide.request.BaseRequestOptions<?> other)
    {
        return (GlideRequestOptions)super.apply(other);
    }

    @Override
    public GlideRequestOptions apply(com.bumptech.glide.request.BaseRequestOptions<?> other)
    {
        // The cast depends on the superclass returning this instance or a copy of the same class.
        // Another result would throw ClassCastException.
        return (GlideRequestOptions)super.apply(other);
    }

    @Override
    public GlideRequestOptions autoClone()
    {
        // Keeps the GlideRequestOptions type after the superclass marks these options for
        // automatic cloning.
        return (GlideRequestOptions)super.autoClone();
    }

    @Override
    public GlideRequestOptions centerCrop()
    {
        // Forwards the centre-crop setting to the superclass and keeps the subclass type for
        // further chaining.
        return (GlideRequestOptions)super.centerCrop();
    }

    /**
     * Goes through the superclass's clone rather than Object.clone, so no
     * CloneNotSupportedException comes from here.
     */
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions)super.clone();
    }

    @Override
    public GlideRequestOptions decode(Class resourceClass) {
        return (GlideRequestOptions)super.decode(resourceClass);
    }

    @Override
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions)super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions)super.dontAnimate();
    }

    @Override
    public GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions)super.downsample(strategy);
    }

    @Override
    public GlideRequestOptions error(int resourceId) {
        return (GlideRequestOptions)super.error(resourceId);
    }

    /**
     * Unlike the other overrides, this returns this rather than the superclass's result.
     */
    @Override
    public GlideRequestOptions lock() {
        super.lock();
        // The superclass result is dropped, so a caller chaining lock() always gets this same
        // instance back.
        return this;
    }

    @Override
    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions)super.optionalCenterCrop();
    }

    @Override
    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions)super.optionalCenterInside();
    }

    @Override
    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions)super.optionalFitCenter();
    }

    @Override
    public GlideRequestOptions override(int width, int height) {
        // Width and height go to the superclass as given. This class has no single-size form,
        // unlike GlideRequestBuilder.
        return (GlideRequestOptions)super.override(width, height);
    }

    @Override
    public GlideRequestOptions placeholder(int resourceId) {
        return (GlideRequestOptions)super.placeholder(resourceId);
    }

    @Override
    public GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions)super.priority(priority);
    }

    @Override
    public GlideRequestOptions set(Option option, Object value) {
        // The option and value are untyped here, so the compiler does not check that they match
        // each other.
        return (GlideRequestOptions)super.set(option, value);
    }

    @Override
    public GlideRequestOptions signature(com.bumptech.glide.load.Key key) {
        return (GlideRequestOptions)super.signature(key);
    }

    @Override
    public GlideRequestOptions skipMemoryCache(boolean skip) {
        return (GlideRequestOptions)super.skipMemoryCache(skip);
    }

    @Override
    public GlideRequestOptions transform(Transformation transformation) {
        return (GlideRequestOptions)super.transform(transformation);
    }
}
