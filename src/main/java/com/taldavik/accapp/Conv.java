/*
 * An empty subclass that makes ArbDbConv's members reachable as Conv.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbConv;

public class Conv extends ArbDbConv {

}
