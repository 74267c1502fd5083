/*
 * Supplies Glide with a request manager factory that builds a GlideRequests from the same glide,
 * lifecycle, tree node and context that Glide passes in, and asks for no module classes to be
 * excluded; the context handed to the constructor is not kept.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;

import app.image.GlideRequests;

import java.util.Collections;
import java.util.Set;

/**
 * Kept by hand in the style of the class Glide's annotation processor generates: Glide finds it by
 * this name and builds every RequestManager through its factory, so Glide.with hands out
 * GlideRequests.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule
{
    public GeneratedAppGlideModuleImpl(Context context)
    {
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses()
    {
        return Collections.emptySet();
    }

    /**
     * This override can live only in package com.bumptech.glide, because the method it overrides
     * has package access.
     */
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory()
    {
        return new RequestManagerRetriever.RequestManagerFactory()
        {
            @Override
            public RequestManager build(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context)
            {
                return new GlideRequests(glide, lifecycle, treeNode, context);
            }
        };
    }
}
