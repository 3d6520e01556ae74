/*
 * Serializable holder for the two sync counters the server returns: a general counter and a
 * pictures counter, both kept as strings.
 */
package com.melsavik.synchronization;

import java.io.Serializable;

public class SynchronizationServerCounter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as strings, not numbers.
	 */
	private String counter;
	private String picturesCounter;
	
	public SynchronizationServerCounter() {
		super();
	}

	public String getCounter() {
		return counter;
	}

	public void setCounter(String counter) {
		this.counter = counter;
	}

	public String getPicturesCounter() {
		return picturesCounter;
	}

	public void setPicturesCounter(String picturesCounter) {
		this.picturesCounter = picturesCounter;
	}

}
