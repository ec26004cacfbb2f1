package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Sunmi printer/display service interface (woyou.aidlservice.jiuiv5, AIDL shipped
 * with Sunmi devices). The service exists only on a Sunmi device; elsewhere binding to it fails and
 * the app never gets a binder, so asInterface has no remote proxy and answers only for a binder in
 * this process that implements the interface.
 */
public interface IWoyouService extends IInterface {

    void sendLCDBitmap(Bitmap pic, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IWoyouService)
                return (IWoyouService) iin;
            // Returns null for a remote binder, where generated AIDL code returns a Proxy over it.
            return null;
        }
    }
}
