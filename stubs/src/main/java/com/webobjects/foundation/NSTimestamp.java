// Stand-in for WebObjects 5's com.webobjects.foundation.NSTimestamp: a point in time, a java.sql.Timestamp.
package com.webobjects.foundation;

import java.sql.Timestamp;
import java.util.Date;

public class NSTimestamp extends Timestamp {

	/** Now. */
	public NSTimestamp() {
		this(System.currentTimeMillis());
	}

	public NSTimestamp(long milliseconds) {
		super(milliseconds);
	}

	public NSTimestamp(Date date) {
		super(date.getTime());
		if (date instanceof Timestamp) {
			setNanos(((Timestamp)date).getNanos());
		}
	}
}
