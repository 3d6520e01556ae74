// Stand-in for Play services' OptionalPendingResult: a pending result that may already be there.
package com.google.android.gms.common.api;

/**
 * A pending result that can be read at once when {@link #isDone()}.
 */
public abstract class OptionalPendingResult<R extends Result> extends PendingResult<R> {

    public abstract boolean isDone();

    /** The result; only when {@link #isDone()}. */
    public abstract R get();
}
