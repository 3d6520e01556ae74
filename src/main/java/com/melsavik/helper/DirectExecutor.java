/*
 * Runs each task at once on the calling thread, before execute returns.
 */
package com.melsavik.helper;

import java.util.concurrent.Executor;

public class DirectExecutor implements Executor {
    @Override
    public void execute(Runnable r) {
        r.run();
    }
}
