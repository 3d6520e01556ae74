/*
 * Integer codes 0 to 5 for report visibility, one per audience named below, from private up to
 * all.
 */
package com.melsavik.helper;

public class ReportVisibility {

    public static final int VISIBILITY_PRIVATE    = 0;
    public static final int VISIBILITY_SUPERVISOR = 1;
    public static final int VISIBILITY_STUDENTS   = 2;
    public static final int VISIBILITY_PARENTS    = 3;
    public static final int VISIBILITY_USERCHATS    = 4;
    public static final int VISIBILITY_ALL        = 5;

}
