package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services (play-services-base): an OAuth scope a client asks for.
 */
public final class Scope {
}
