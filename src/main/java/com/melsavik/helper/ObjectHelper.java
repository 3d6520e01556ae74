package com.melsavik.helper;

public class ObjectHelper {

    /**
     * A utility to compare for equality 2 Objects
     *
     * @param o1 object 1
     * @param o2 object 2
     * @return true if the two objects are equal
     */
    public static boolean equals(Object o1, Object o2) {
        // Two nulls are equal. Otherwise o1's own equals decides, so o1 null with o2 non-null is
        // false.
        if (o1 == null) {
            return o2 == null;
        }
        return o1.equals(o2);
    }
}
