package com.dalvevex.arbactivity;

/**
 * Base of the screens of this package.
 */
public class ArbBaseActivity extends ArbCompatActivity {
}
