/*
 * Declares an empty class with no fields or methods.
 */
package com.taldavik.accapp;

public class HelpText {
}
