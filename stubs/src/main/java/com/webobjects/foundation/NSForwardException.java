// Stand-in for WebObjects 5's com.webobjects.foundation.NSForwardException: an unchecked wrapper around another exception.
package com.webobjects.foundation;

import java.lang.reflect.InvocationTargetException;

public class NSForwardException extends RuntimeException {

	private Throwable _originalException;

	public NSForwardException(Throwable exception) {
		this(exception, null);
	}

	/** (wrapped exception, extra message); an InvocationTargetException is unwrapped to its target. */
	public NSForwardException(Throwable exception, String message) {
		super(message == null ? String.valueOf(_original(exception)) : message + " " + _original(exception), _original(exception));
		_originalException = _original(exception);
	}

	private static Throwable _original(Throwable exception) {
		if (exception instanceof InvocationTargetException && ((InvocationTargetException)exception).getTargetException() != null) {
			return ((InvocationTargetException)exception).getTargetException();
		}
		return exception;
	}

	/** Throws an unchecked exception or error as it is, so that only a checked one is left for the caller to forward. */
	public static void _throwIfUnchecked(Throwable t) {
		if (t instanceof RuntimeException) {
			throw (RuntimeException)t;
		}
		if (t instanceof Error) {
			throw (Error)t;
		}
	}

	public Throwable originalException() {
		return _originalException;
	}
}
