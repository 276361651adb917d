/*
 * Holds two compile-time flags, one for debugging and one for logging, both switched off.
 */
package com.zenveria.android;

public class Constants
{
    public static final boolean DEBUG = false;

    public static final boolean LOG = false;
}
