// Stand-in for React Native's JavaScriptContextHolder: handle of the JavaScript context (none runs on this host).
package com.facebook.react.bridge;

/**
 * Handle of the running JavaScript context.
 */
public class JavaScriptContextHolder {
}
