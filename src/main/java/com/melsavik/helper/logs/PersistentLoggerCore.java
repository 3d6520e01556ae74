/*
 * Writes log lines to logcat and to a file through a java.util.logging Logger. The Logger is
 * static, so all cores share it and the latest initialize decides which file receives lines. A
 * core gets a context and a flag, then a path, and initialize attaches the file handler.
 */
package com.melsavik.helper.logs;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class PersistentLoggerCore
{

    protected final static Logger logger = Logger.getLogger("AdditioLog");

    /**
     * Holds the context weakly so it is not kept alive, and initWithDefaults does nothing once it
     * is gone.
     */
    private final WeakReference<Context> weakReference;

    private boolean enabled = false;

    private String path = null;

    public PersistentLoggerCore(Context context, Boolean enabled)
    {
        this.weakReference = new WeakReference<>(context);
        // Unboxing means a null enabled argument throws here.
        this.enabled = enabled;

        // Without parent handlers, messages reach only the file handler added in initialize.
        logger.setUseParentHandlers(false);
    }

    public void initWithDefaults()
    {
        if(this.weakReference.get() != null)
        {
            String path = this.weakReference.get().getFilesDir().getAbsolutePath() + File.separator + "logs.txt";
            setPath(path);
            initialize();
        }


    }
    /**
     * When enabled with a path, creates the log file and hands the logger one handler that appends
     * each line to it, in place of the handler of an earlier core.
     */
    public void initialize()
    {
        if (isEnabled() && path != null)
        {
            try
            {
                // The file is created before old handlers are removed, so if creation fails the
                // previous handler stays attached, while a FileHandler failure leaves none.
                prepareLogFile();
                for (Handler handler : logger.getHandlers())
                {
                    logger.removeHandler(handler);
                    handler.close();
                }
                FileHandler fileHandler = new FileHandler(path, true);
                fileHandler.setFormatter(new Formatter()
                {
                    @Override
                    public String format(LogRecord record)
                    {
                        // Each record is written as its bare message and a line separator, with no
                        // timestamp or level.
                        return record.getMessage() + System.lineSeparator();
                    }
                });
                logger.addHandler(fileHandler);
            }
            catch (IOException e)
            {
                Log.e(getClass().getSimpleName(), "The log file cannot be opened", e);
            }
        }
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
            // Writes to logcat, tagged with the runtime class's simple name, and through the
            // logger's handler to the file at the path.
            Log.d(getClass().getSimpleName(), message);
            logger.info(message);
        }
    }

    private void prepareLogFile() throws IOException
    {
        File file = new File(path);
        // The result is ignored, so an existing file is kept, and a missing parent directory
        // raises IOException.
        file.createNewFile();
    }

}
