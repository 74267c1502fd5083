package app.image;

import android.content.Context;

import d.b.a.c_2;
import d.b.a.h_2;
import d.b.a.i_2;
import d.b.a.n.n;
import d.b.a.n.s;
import d.b.a.n.u.k_2;
import d.b.a.n.w.c.m;
import d.b.a.r.f_2;

import java.io.File;
import java.util.ArrayList;

/**
 * The overrides recast chained results to GlideRequestBuilder so callers keep this type. The casts
 * fail if the superclass returns a different type.
 */
public class GlideRequestBuilder<TranscodeType> extends h_2<TranscodeType> implements Cloneable
{

    public GlideRequestBuilder(c_2 imageLoader, i_2 requestManager, Class<TranscodeType> transcodeClass, Context context)
    {
        super(imageLoader, requestManager, transcodeClass, context);
    }

    @Override
    public d.b.a.r.a C(boolean newValue)
    {
        return (GlideRequestBuilder<TranscodeType>)super.C(newValue);
    }

    /**
     * Null listeners are ignored. The list is created on the first non-null one. Repeated
     * listeners are added again, not deduplicated.
     */
    @Override
    public h_2 D(f_2 requestListener)
    {
        if (requestListener != null)
        {
            if (H == null)
            {
                H = new ArrayList<>();
            }
            H.add(requestListener);
        }
        return this;
    }

    @Override
    public h_2 E_2(d.b.a.r.a requestOptions)
    {
        return (GlideRequestBuilder<TranscodeType>)super.E_2(requestOptions);
    }

    /**
     * J, L and M all store the model in G and set J without calling the superclass. Keep them in
     * step with each other and with GlideRequests.m and o.
     */
    @Override
    public h_2 J(File file)
    {
        G = file;
        J = true;
        return this;
    }

    @Override
    public h_2 K(Integer resourceId)
    {
        return (GlideRequestBuilder<TranscodeType>)super.K(resourceId);
    }

    @Override
    public h_2 L(Object model)
    {
        G = model;
        J = true;
        return this;
    }

    @Override
    public h_2 M(String string)
    {
        G = string;
        J = true;
        return this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder<TranscodeType>)super.clone();
    }

    public GlideRequestBuilder<TranscodeType> placeholder(int resourceId) {
        return (GlideRequestBuilder<TranscodeType>)super.s(resourceId);
    }

    /**
     * Forwards to E_2 rather than super.a, so both entry points apply options the same way.
     */
    @Override
    public d.b.a.r.a a(d.b.a.r.a requestOptions)
    {
        return (GlideRequestBuilder<TranscodeType>)super.E_2(requestOptions);
    }

    @Override
    public d.b.a.r.a d()
    {
        return (GlideRequestBuilder<TranscodeType>)super.d();
    }

    /**
     * e_5 and clone return the same kind of copy, both built by super.clone.
     */
    @Override
    public d.b.a.r.a e_5() {
        return this.clone();
    }

    @Override
    public d.b.a.r.a f(Class resourceClass) {
        return (GlideRequestBuilder<TranscodeType>)super.f(resourceClass);
    }

    @Override
    public d.b.a.r.a g(k_2 diskCacheStrategy) {
        return (GlideRequestBuilder<TranscodeType>)super.g(diskCacheStrategy);
    }

    @Override
    public d.b.a.r.a h() {
        return (GlideRequestBuilder<TranscodeType>)super.h();
    }

    @Override
    public d.b.a.r.a i(m strategy) {
        return (GlideRequestBuilder<TranscodeType>)super.i(strategy);
    }

    @Override
    public d.b.a.r.a j(int resourceId) {
        return (GlideRequestBuilder<TranscodeType>)super.j(resourceId);
    }

    @Override
    public d.b.a.r.a m() {
        return (GlideRequestBuilder<TranscodeType>)super.m();
    }

    @Override
    public d.b.a.r.a n() {
        return (GlideRequestBuilder<TranscodeType>)super.n();
    }

    @Override
    public d.b.a.r.a o() {
        return (GlideRequestBuilder<TranscodeType>)super.o();
    }

    /**
     * Square size: q(100) is the same as r(100, 100).
     */
    @Override
    public d.b.a.r.a q(int theSize) {
        return (GlideRequestBuilder<TranscodeType>)r(theSize, theSize);
    }

    @Override
    public d.b.a.r.a r(int width, int height) {
        return (GlideRequestBuilder<TranscodeType>)super.r(width, height);
    }

    @Override
    public d.b.a.r.a s(int resourceId) {
        return (GlideRequestBuilder<TranscodeType>)super.s(resourceId);
    }

    @Override
    public d.b.a.r.a t(d.b.a.f_2 priority) {
        return (GlideRequestBuilder<TranscodeType>)super.t(priority);
    }

    @Override
    public d.b.a.r.a v(n option, Object value) {
        return (GlideRequestBuilder<TranscodeType>)super.v(option, value);
    }

    @Override
    public d.b.a.r.a w(d.b.a.n.m transformation) {
        return (GlideRequestBuilder<TranscodeType>)super.w(transformation);
    }

    @Override
    public d.b.a.r.a x(boolean isTransient) {
        return (GlideRequestBuilder<TranscodeType>)super.x(isTransient);
    }

    @Override
    public d.b.a.r.a y(s transformations) {
        return (GlideRequestBuilder<TranscodeType>)z(transformations, true);
    }
}
