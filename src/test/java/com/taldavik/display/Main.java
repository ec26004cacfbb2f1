package com.taldavik.display;

import com.taldavik.accapp.MainApp;

/**
 * Entry activity of the display flavour, which the tree does not ship (it has smartpos, delivery and
 * activation): TypeApp takes the mode from this package, as for the others. Used by
 * PosClientJobsTest.
 */
public class Main extends MainApp {
}
