/*
 * Returns the device location through ArbLocation. Before the first lookup it asks once for coarse
 * location permission through the global activity. Any exception gives null.
 */
package com.dalvevex.arbdatabase;

import android.content.Context;

import com.dalvevex.arbstandard.ArbClass;
import com.dalvevex.arbstandard.ArbLocation;

public class ArbDbLocation
{
    /**
     * Static, so the permission request is made only once across all instances.
     */
    private static boolean isStartLocation = true;

    public ArbClass.ArbTLocation getLocation(Context ctx)
    {
        try
        {
            if (isStartLocation)
            {
                isStartLocation = false;
                ArbDbGlobal.activity.permissionACCESS_COARSE_LOCATION();
            }

            return new ArbLocation().execute(ctx);
        }
        catch (Exception ex)
        {

        }
        return null;
    }
}
