/*
 * Activity that shows the test layout when created and inherits everything else from
 * ArbCompatActivity.
 */
package com.taldavik.test;

import android.os.Bundle;

import com.taldavik.accapp.R;
import com.dalvevex.arbactivity.ArbCompatActivity;

public class Main extends ArbCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
    }
}
