package com.melsavik.helper.logs;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.logging.Logger;

public class PersistentLoggerCore
{

    protected final static Logger logger = Logger.getLogger("AdditioLog");

    /**
     * Held weakly so the core does not keep the Context alive.
     */
    private final WeakReference<Context> weakReference;

    private boolean enabled = false;

    private String path = null;

    public PersistentLoggerCore(Context context, Boolean enabled)
    {
        this.weakReference = new WeakReference<>(context);
        // The Boolean is unboxed, so a null enabled throws NullPointerException.
        this.enabled = enabled;

        // Records sent to this logger do not reach the root handlers.
        logger.setUseParentHandlers(false);
    }

    public void initWithDefaults()
    {
        // If the Context has been collected, the path stays unset.
        if(this.weakReference.get() != null)
        {
            String path = this.weakReference.get().getFilesDir().getAbsolutePath() + File.separator + "logs.txt";
            setPath(path);
            initialize();
        }


    }
    public void initialize()
    {
        isEnabled();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }


    public void log(String message)
    {
        if (isEnabled())
        {
            // Writes to logcat only, tagged with the runtime class's simple name. The path is not
            // used here.
            Log.d(getClass().getSimpleName(), message);
        }
    }

    private void prepareLogFile() throws IOException
    {
        File file = new File(path);
        file.createNewFile();
    }

}
