package app.wrapper;

public final class ObjectWrapper extends v2.a_2 {
    public final Object binder;

    /**
     * The descriptor names the Play services dynamic IObjectWrapper interface. The wrapped object
     * is kept in binder.
     */
    public ObjectWrapper(Object obj) {
        super("com.google.android.gms.dynamic.IObjectWrapper");
        this.binder = obj;
    }
}
