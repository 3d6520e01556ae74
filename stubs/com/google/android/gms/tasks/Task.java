// Stand-in for Play services' Task: the outcome of an asynchronous call, already complete.
package com.google.android.gms.tasks;

/**
 * The outcome of a call: a result, or a failure thrown from {@link #getResult(Class)}.
 */
public abstract class Task<TResult> {

    /** The result, or the failure thrown as the given exception type. */
    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;
}
