/*
 * Subclass of ArbDbMaterials; others call its static price and cost helpers.
 */
package com.taldavik.accapp;

import com.dalvevex.arbdatabase.ArbDbMaterials;

public class Materials extends ArbDbMaterials {
	
}
