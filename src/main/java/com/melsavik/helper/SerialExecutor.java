/*
 * Runs queued tasks one at a time on a delegate executor: each task is wrapped so that when it
 * ends, even by throwing, the next one is polled and handed on, and active is null only while
 * nothing runs.
 */
package com.melsavik.helper;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    final Queue<Runnable> tasks = new ArrayDeque<>();
    final Executor executor;
    Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    public synchronized void execute(final Runnable r) {
        prepareTask(r);

        if (active == null) {
            scheduleNext();
        }
    }

    /**
     * Only queues; if nothing is active, the task waits for a later execute call or for a running
     * task to finish.
     */
    public synchronized void addTask(final Runnable r) {
        prepareTask(r);
    }

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            executor.execute(active);
        }
    }

    private void prepareTask(final Runnable r) {
        tasks.add(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    scheduleNext();
                }
            }
        });
    }

}
