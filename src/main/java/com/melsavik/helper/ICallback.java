/*
 * Generic single-method callback that hands over a result of type T.
 */
package com.melsavik.helper;

public interface ICallback<T> {

	void onSuccess(T consume);

}
