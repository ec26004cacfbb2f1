package com.dalvevex.arbstandard;

/**
 * Constants of the standard library.
 */
public class ArbConst {
    // Longest message log (in characters) that ArbGlobal keeps; older text is dropped first.
    // Raised at run time before long jobs whose whole log must be kept.
    public static int maxMessage = 50000;
}
