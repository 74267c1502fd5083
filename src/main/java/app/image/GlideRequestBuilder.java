/*
 * A Glide RequestBuilder whose overrides return GlideRequestBuilder, so that chained option calls
 * keep this type. Most overrides forward to the superclass and cast its result. load(File),
 * load(Object), load(String) and addListener return this instead. GlideRequests.as creates the
 * instances, so every builder from GlideRequests is of this class.
 */
package app.image;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.util.ArrayList;

public class GlideRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable
{

    /**
     * Takes the same arguments as RequestBuilder. GlideRequests.as passes its Glide instance,
     * itself as the manager, and its context.
     */
    public GlideRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context)
    {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> useAnimationPool(boolean newValue)
    {
        // The cast holds only while the superclass returns this builder or an object of the same
        // runtime class. A plain RequestBuilder result would throw ClassCastException.
        return (GlideRequestBuilder<TranscodeType>)super.useAnimationPool(newValue);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> addListener(RequestListener requestListener)
    {
        // A null listener is skipped and the builder is returned unchanged, so callers may chain
        // addListener with an optional listener.
        if (requestListener != null)
        {
            super.addListener(requestListener);
        }
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> apply(com.bumptech.glide.request.BaseRequestOptions<?> requestOptions)
    {
        return (GlideRequestBuilder<TranscodeType>)super.apply(requestOptions);
    }

    /**
     * load(File), load(Object) and load(String) all hand the model to the superclass and return
     * this. Keep them in step with each other and with GlideRequests.load(File) and load(String).
     */
    @Override
    public GlideRequestBuilder<TranscodeType> load(File file)
    {
        super.load(file);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Integer resourceId)
    {
        // Unlike the other load overloads, this returns the superclass result cast to this type
        // rather than this.
        return (GlideRequestBuilder<TranscodeType>)super.load(resourceId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(Object model)
    {
        super.load(model);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> load(String string)
    {
        super.load(string);
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // Returns a copy typed as GlideRequestBuilder. A shared base request can be branched this
        // way without changing the original builder's options.
        return (GlideRequestBuilder<TranscodeType>)super.clone();
    }

    public GlideRequestBuilder<TranscodeType> placeholder(int resourceId) {
        return (GlideRequestBuilder<TranscodeType>)super.placeholder(resourceId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> circleCrop()
    {
        return (GlideRequestBuilder<TranscodeType>)super.circleCrop();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> decode(Class resourceClass) {
        return (GlideRequestBuilder<TranscodeType>)super.decode(resourceClass);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestBuilder<TranscodeType>)super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> dontAnimate() {
        return (GlideRequestBuilder<TranscodeType>)super.dontAnimate();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
        return (GlideRequestBuilder<TranscodeType>)super.downsample(strategy);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> error(int resourceId) {
        return (GlideRequestBuilder<TranscodeType>)super.error(resourceId);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (GlideRequestBuilder<TranscodeType>)super.optionalCenterCrop();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalCenterInside() {
        return (GlideRequestBuilder<TranscodeType>)super.optionalCenterInside();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> optionalFitCenter() {
        return (GlideRequestBuilder<TranscodeType>)super.optionalFitCenter();
    }

    /**
     * Square size: override(100) is the same as override(100, 100).
     */
    @Override
    public GlideRequestBuilder<TranscodeType> override(int size) {
        // Calls this class's own two-argument override, not the superclass's. Any change made
        // there also applies to the square form.
        return (GlideRequestBuilder<TranscodeType>)override(size, size);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> override(int width, int height) {
        // Width and height go to the superclass unchanged. The superclass applies any checks on
        // their values.
        return (GlideRequestBuilder<TranscodeType>)super.override(width, height);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> priority(com.bumptech.glide.Priority priority) {
        return (GlideRequestBuilder<TranscodeType>)super.priority(priority);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> set(Option option, Object value) {
        return (GlideRequestBuilder<TranscodeType>)super.set(option, value);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> signature(com.bumptech.glide.load.Key key) {
        return (GlideRequestBuilder<TranscodeType>)super.signature(key);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        return (GlideRequestBuilder<TranscodeType>)super.skipMemoryCache(skip);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> transform(Transformation transformation) {
        // Takes a raw Transformation, so the compiler does not check its resource type against
        // this request.
        return (GlideRequestBuilder<TranscodeType>)super.transform(transformation);
    }
}
