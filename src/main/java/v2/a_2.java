package v2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Binder che è la sua stessa interfaccia, registrata sotto il descrittore. */
public class a_2 extends Binder implements IInterface {
    public a_2(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
