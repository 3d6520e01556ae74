// Stand-in for fbjni's HybridData: the handle of a native peer (no native peers exist on this host).
package com.facebook.jni;

/**
 * Handle that keeps a Java object's native peer alive.
 */
public class HybridData {
}
