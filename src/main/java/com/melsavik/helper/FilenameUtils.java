package com.melsavik.helper;

/**
 * Splits file paths into name, base name and extension. Both '/' and '\' count as separators.
 */
public class FilenameUtils {

    /**
     * The part after the last separator: "/a/b/list.xls" gives "list.xls". Null stays null.
     */
    public static String getName(String path) {
        if (path == null) {
            return null;
        }

        int separator = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(separator + 1);
    }

    /**
     * The name without its extension: "/a/b/list.xls" gives "list". Null stays null.
     */
    public static String getBaseName(String path) {
        String name = getName(path);
        if (name == null) {
            return null;
        }

        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * The text after the last dot of the name, without the dot: "/a/b/list.xls" gives "xls". A name
     * without a dot gives "", and null stays null.
     */
    public static String getExtension(String path) {
        String name = getName(path);
        if (name == null) {
            return null;
        }

        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

}
