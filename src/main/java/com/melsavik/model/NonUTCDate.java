package com.melsavik.model;

import java.util.Date;

/**
 * A date that is meant as local wall-clock time, not as an instant in UTC. It behaves like any
 * other Date; the separate type lets the JSON layer register its own (de)serializer for it, which
 * reads and writes the value without converting it to UTC.
 */
public class NonUTCDate extends Date {

	private static final long serialVersionUID = 1L;

	public NonUTCDate(Date date) {
		super(date.getTime());
	}

	public NonUTCDate(long time) {
		super(time);
	}
}
