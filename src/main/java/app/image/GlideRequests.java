/*
 * A Glide RequestManager whose builders are GlideRequestBuilder. as creates them, and asBitmap and
 * asDrawable rely on that to cast. The load overloads each start from a fresh asDrawable builder.
 * setRequestOptions makes sure the options this manager stores are GlideRequestOptions.
 */
package app.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * as always builds a GlideRequestBuilder. The casts in asBitmap and asDrawable hold only while the
 * superclass creates its builders through as.
 */
public class GlideRequests extends RequestManager
{
    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context)
    {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass)
    {
        // Each call makes a new builder bound to this manager and its context. This is what lets
        // the casts elsewhere in this class and in GlideRequestBuilder hold.
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> asBitmap()
    {
        return (GlideRequestBuilder<Bitmap>)super.asBitmap();
    }

    @Override
    public GlideRequestBuilder<Drawable> asDrawable()
    {
        return (GlideRequestBuilder<Drawable>)super.asDrawable();
    }

    /**
     * Loads into the builder from asDrawable, the same way GlideRequestBuilder.load(File) and
     * load(String) do. Keep them in step.
     */
    @Override
    public GlideRequestBuilder<Drawable> load(File file)
    {
        GlideRequestBuilder<Drawable> rootBuilder = asDrawable();
        rootBuilder.load(file);
        return rootBuilder;
    }

    @Override
    public GlideRequestBuilder<Drawable> load(Integer resourceId)
    {
        // Relies on GlideRequestBuilder.load(Integer) returning a cast superclass result. A
        // builder of any other class there would fail this cast.
        return (GlideRequestBuilder<Drawable>)asDrawable().load(resourceId);
    }

    @Override
    public GlideRequestBuilder<Drawable> load(String string)
    {
        GlideRequestBuilder<Drawable> rootBuilder = asDrawable();
        rootBuilder.load(string);
        return rootBuilder;
    }

    @Override
    protected void setRequestOptions(RequestOptions newRequestOptions)
    {
        // Options that are already GlideRequestOptions are stored as they are. Any other
        // RequestOptions have their settings copied into a fresh GlideRequestOptions.
        if (newRequestOptions instanceof GlideRequestOptions)
        {
            super.setRequestOptions(newRequestOptions);
        }
        else
        {
            super.setRequestOptions(new GlideRequestOptions().applyOptions(newRequestOptions));
        }
    }

}
