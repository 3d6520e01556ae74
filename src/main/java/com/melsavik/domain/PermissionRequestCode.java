/*
 * Four distinct int constants, 0 to 3; each must stay unique so a code identifies exactly one
 * request.
 */
package com.melsavik.domain;

public class PermissionRequestCode {
    public final static int MY_PERMISSIONS_REQUEST_WRITE_CALENDAR = 0;
    public final static int MY_PERMISSIONS_REQUEST_RECORD_AUDIO=1;
    public final static int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE=2;
    public final static int MY_PERMISSIONS_REQUEST_CAMERA=3;
}
