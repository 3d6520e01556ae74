// Stand-in for Play services' PendingResult: a call's result that may come later.
package com.google.android.gms.common.api;

/**
 * The result of a call, delivered to a callback when it is there.
 */
public abstract class PendingResult<R extends Result> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
