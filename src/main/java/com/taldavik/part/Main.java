/*
 * Activity the part flavour starts with; it adds nothing to MainApp.
 */
package com.taldavik.part;

import com.taldavik.accapp.MainApp;

public class Main extends MainApp {
}
