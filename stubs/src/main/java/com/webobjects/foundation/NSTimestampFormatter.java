// Stand-in for WebObjects 5's com.webobjects.foundation.NSTimestampFormatter: formats and parses timestamps with a SimpleDateFormat pattern.
package com.webobjects.foundation;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NSTimestampFormatter extends Format {

	private SimpleDateFormat _format;

	/**
	 * This stub reads the pattern as a SimpleDateFormat pattern, unlike WebObjects, which takes
	 * %-style patterns such as %Y-%m-%d.
	 */
	public NSTimestampFormatter(String pattern) {
		_format = new SimpleDateFormat(pattern);
	}

	public StringBuffer format(Object object, StringBuffer buffer, FieldPosition position) {
		if (!(object instanceof Date)) {
			throw new IllegalArgumentException("NSTimestampFormatter: cannot format " + object);
		}
		synchronized (_format) {
			return _format.format((Date)object, buffer, position);
		}
	}

	public Object parseObject(String string, ParsePosition position) {
		Date date;
		synchronized (_format) {
			date = _format.parse(string, position);
		}
		return date == null ? null : new NSTimestamp(date);
	}
}
