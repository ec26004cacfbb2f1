package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

/**
 * Stand-in for the Sunmi service's result callback (AIDL shipped with Sunmi devices); the app
 * passes none.
 */
public interface ICallback extends IInterface {
}
