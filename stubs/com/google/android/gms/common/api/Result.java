// Stand-in for Play services' Result: the type of what a pending call gives.
package com.google.android.gms.common.api;

/**
 * The outcome of a Play services call.
 */
public interface Result {
}
