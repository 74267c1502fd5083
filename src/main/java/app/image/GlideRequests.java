package app.image;

import android.content.Context;

import d.b.a.c_2;
import d.b.a.i_2;
import d.b.a.o.h_2;
import d.b.a.o.m;
import d.b.a.r.g_2;

import java.io.File;

/**
 * d always builds a GlideRequestBuilder. The casts in j and k hold only while the superclass
 * creates its builders through d.
 */
public class GlideRequests extends i_2
{
    public GlideRequests(c_2 imageLoader, h_2 connectivityMonitor, m treeNode, Context context)
    {
        super(imageLoader, connectivityMonitor, treeNode, context);
    }

    @Override
    public d.b.a.h_2 d(Class resourceClass)
    {
        return new GlideRequestBuilder<>(a_3, this, resourceClass, b);
    }

    @Override
    public d.b.a.h_2 j()
    {
        return (GlideRequestBuilder)super.j();
    }

    @Override
    public d.b.a.h_2 k()
    {
        return (GlideRequestBuilder)super.k();
    }

    /**
     * Sets the model fields directly, the same way GlideRequestBuilder.J and M do. Keep them in
     * step.
     */
    @Override
    public d.b.a.h_2 m(File file)
    {
        d.b.a.h_2 rootBuilder = k();
        GlideRequestBuilder mGlideRequestBuilder = (GlideRequestBuilder)rootBuilder;
        mGlideRequestBuilder.G = file;
        mGlideRequestBuilder.J = true;
        return mGlideRequestBuilder;
    }

    @Override
    public d.b.a.h_2 n(Integer resourceId)
    {
        return (GlideRequestBuilder)k().K(resourceId);
    }

    @Override
    public d.b.a.h_2 o(String string)
    {
        d.b.a.h_2 rootBuilder = k();
        GlideRequestBuilder mGlideRequestBuilder = (GlideRequestBuilder)rootBuilder;
        mGlideRequestBuilder.G = string;
        mGlideRequestBuilder.J = true;
        return mGlideRequestBuilder;
    }

    /**
     * Options that are not already GlideRequestOptions are copied into a new instance first, so
     * the stored options always have that type.
     */
    @Override
    public void r(g_2 newRequestOptions)
    {
        if (newRequestOptions instanceof GlideRequestOptions)
        {
            super.r(newRequestOptions);
        }
        else
        {
            super.r(new GlideRequestOptions().applyOptions(newRequestOptions));
        }
    }

}
