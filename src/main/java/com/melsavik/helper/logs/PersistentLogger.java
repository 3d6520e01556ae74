/*
 * Gives the app a static entry point to one shared file logger. A build method creates a fresh
 * PersistentLoggerCore, sets its file path and opens the file. Every later static call delegates
 * to that instance.
 */
package com.melsavik.helper.logs;

import android.content.Context;

import com.melsavik.model.ColumnValue;

import java.io.File;

public class PersistentLogger
{
    /**
     * Null until a build method runs, so every static accessor needs a prior build, and each build
     * replaces the previous instance.
     */
    private static PersistentLogger _instance;

    private final PersistentLoggerCore core;

    private PersistentLogger(PersistentLoggerCore core)
    {
        this.core = core;
    }

    public static void buildWithDefaults(Context context, Boolean enabled)
    {
        init(context, enabled);
        PersistentLogger.getInstance().core.initWithDefaults();
    }

    public static void build(Context context, String path, String filename, Boolean enabled)
    {
        // Joins the directory and file name with the platform separator.
        String filePath = path + File.separator + filename;
        build(context, filePath, enabled);
    }

    public static void build(Context context, String filePath, Boolean enabled)
    {
        init(context, enabled);
        PersistentLogger.getInstance().core.setPath(filePath);
        PersistentLogger.getInstance().core.initialize();
    }

    private static void init(Context context, Boolean enabled)
    {
        _instance = new PersistentLogger(new PersistentLoggerCore(context, enabled));
    }

    ///// Logger methods (delegated) /////

    public static PersistentLogger getInstance()
    {
        return _instance;
    }

    public static boolean isEnabled()
    {
        return getInstance().core.isEnabled();
    }

    public static void setEnabled(boolean enabled)
    {
        // Changes only the flag, because the file handler is attached during build and only if
        // logging was enabled then.
        getInstance().core.setEnabled(enabled);
    }

    public static String getPath()
    {
        return getInstance().core.getPath();
    }

    public static void setPath(String path)
    {
        getInstance().core.setPath(path);
    }

    public static void log(String tag, String line)
    {
        // Tag and line are joined with a space, so a null line is written as the text null here,
        // while the one-argument log drops it.
        log(tag + " " + line);
    }

    public static void log(String line)
    {
        if (line != null)
        {
            getInstance().core.log(line);
        }
    }

    public static void logColumnValue(String title, ColumnValue column)
    {
        log(title, String.format("[%s, %s, %s]", column.getTextValue(), column.getNumericValue(), column.getIconNameValue()));
    }

}
