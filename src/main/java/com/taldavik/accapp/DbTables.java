package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbTables;

/**
 * The application's table names; all of them, and the tablesAll list, come from ArbDbTables.
 */
public class DbTables extends ArbDbTables {
}
