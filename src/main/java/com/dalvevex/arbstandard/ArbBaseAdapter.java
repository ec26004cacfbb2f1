/*
 * Adapters that extend this can have their data changed on a worker thread and then call
 * refreshSystem, which posts notifyDataSetChanged to the UI thread of the given activity.
 */
package com.dalvevex.arbstandard;

import android.app.Activity;
import android.widget.BaseAdapter;

/**
 * Base of the list adapters; refreshSystem redraws the list from any thread.
 */
public abstract class ArbBaseAdapter extends BaseAdapter {

    //------------------------------------------------------------------------------------------------
    public void refreshSystem(Activity act) {
        //--------------------------------------------------------------------------------------------
        act.runOnUiThread(new Runnable() {
            public void run() {
                // The list must be told of changes on the UI thread, which is why the call is
                // posted rather than made directly.
                notifyDataSetChanged();
            }
        });
    }
}
