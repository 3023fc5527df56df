package app.wrapper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Binder che è la sua stessa interfaccia, registrata sotto il descrittore. */
public class SelfBinder extends Binder implements IInterface {
    public SelfBinder(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
