package app.image;

import d.b.a.f_2;
import d.b.a.n.n;
import d.b.a.n.s;
import d.b.a.n.u.k_2;
import d.b.a.n.w.c.m;
import d.b.a.r.g_2;

/**
 * The overrides only recast each chained result to GlideRequestOptions, so a chain that starts
 * here keeps this type. Each cast throws ClassCastException if the superclass returns another
 * type.
 */
public final class GlideRequestOptions extends g_2 implements Cloneable
{

    @Override
    public d.b.a.r.a C(boolean newValue)
    {
        return (GlideRequestOptions)super.C(newValue);
    }

    /**
     * Copies the settings of another options object onto this one. GlideRequests uses it to
     * convert plain options.
     */
    public GlideRequestOptions applyOptions(d.b.a.r.a<?> other)
    {
        return (GlideRequestOptions)super.a(other);
    }

    @Override
    public d.b.a.r.a a(d.b.a.r.a other)
    {
        return (GlideRequestOptions)super.a(other);
    }

    @Override
    public d.b.a.r.a b()
    {
        return (GlideRequestOptions)super.b();
    }

    @Override
    public d.b.a.r.a c()
    {
        return (GlideRequestOptions)super.c();
    }

    /**
     * Goes through e_5 rather than Object.clone. e_5 declares no checked exception, so the
     * declared CloneNotSupportedException does not come from here.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return (GlideRequestOptions)super.e_5();
    }

    @Override
    public d.b.a.r.a e_5() {
        return (GlideRequestOptions)super.e_5();
    }

    @Override
    public d.b.a.r.a f(Class resourceClass) {
        return (GlideRequestOptions)super.f(resourceClass);
    }

    @Override
    public d.b.a.r.a g(k_2 diskCacheStrategy) {
        return (GlideRequestOptions)super.g(diskCacheStrategy);
    }

    @Override
    public d.b.a.r.a h() {
        return (GlideRequestOptions)super.h();
    }

    @Override
    public d.b.a.r.a i(m strategy) {
        return (GlideRequestOptions)super.i(strategy);
    }

    @Override
    public d.b.a.r.a j(int resourceId) {
        return (GlideRequestOptions)super.j(resourceId);
    }

    /**
     * Unlike the other overrides, this sets t directly and returns this without calling the
     * superclass.
     */
    @Override
    public d.b.a.r.a l() {
        t = true;
        return this;
    }

    @Override
    public d.b.a.r.a m() {
        return (GlideRequestOptions)super.m();
    }

    @Override
    public d.b.a.r.a n() {
        return (GlideRequestOptions)super.n();
    }

    @Override
    public d.b.a.r.a o() {
        return (GlideRequestOptions)super.o();
    }

    @Override
    public d.b.a.r.a r(int width, int height) {
        return (GlideRequestOptions)super.r(width, height);
    }

    @Override
    public d.b.a.r.a s(int resourceId) {
        return (GlideRequestOptions)super.s(resourceId);
    }

    @Override
    public d.b.a.r.a t(f_2 priority) {
        return (GlideRequestOptions)super.t(priority);
    }

    @Override
    public d.b.a.r.a v(n option, Object value) {
        return (GlideRequestOptions)super.v(option, value);
    }

    @Override
    public d.b.a.r.a w(d.b.a.n.m transformation) {
        return (GlideRequestOptions)super.w(transformation);
    }

    @Override
    public d.b.a.r.a x(boolean isTransient) {
        return (GlideRequestOptions)super.x(isTransient);
    }

    @Override
    public d.b.a.r.a y(s transformations) {
        return (GlideRequestOptions)z(transformations, true);
    }
}
