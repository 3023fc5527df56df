/*
 * Wraps any object in a SelfBinder created with the IObjectWrapper interface descriptor.
 */
package app.wrapper;

public final class ObjectWrapper extends SelfBinder {
    public final Object binder;

    public ObjectWrapper(Object obj) {
        super("com.google.android.gms.dynamic.IObjectWrapper");
        this.binder = obj;
    }
}
