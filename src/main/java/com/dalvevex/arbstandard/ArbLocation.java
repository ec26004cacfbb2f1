/*
 * Reads the device's last cached position and never asks for a new fix. It returns an
 * ArbClass.ArbTLocation left at its defaults unless a location permission is granted. It tries the
 * GPS provider first and the network provider only when GPS gives nothing, logging a failure of
 * either under its own error code.
 */
package com.dalvevex.arbstandard;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known position (GPS first, then network); 0, 0 when unknown or not allowed.
 */
public class ArbLocation {

    //------------------------------------------------------------------------------------------------
    public ArbClass.ArbTLocation execute(Context context) {
        //--------------------------------------------------------------------------------------------
        ArbClass.ArbTLocation result = new ArbClass.ArbTLocation();
        // Either fine or coarse permission is enough; only when both are refused does it return
        // the untouched result.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return result;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            ArbGlobal.addError("ArbStandard160", ex);
        }
        // A GPS call that throws and a GPS with no cached fix both leave location null, so both
        // fall through to the network provider.
        if (location == null) {
            try {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                ArbGlobal.addError("ArbStandard161", ex);
            }
        }
        // With no fix from either provider the result keeps its default coordinates.
        if (location != null) {
            result.lat = location.getLatitude();
            result.lon = location.getLongitude();
        }
        return result;
    }
}
