/*
 * Package-private integer constants; TARGET_BOTH has the value TARGET_STUDENTS | TARGET_PARENTS.
 */
package com.melsavik.helper;

class EdvoiceHelper {
    public static final int TARGET_STUDENTS = 1;
    public static final int TARGET_PARENTS = 2;
    public static final int TARGET_BOTH = 3;
}
