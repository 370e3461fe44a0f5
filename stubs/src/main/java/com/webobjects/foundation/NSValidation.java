// Stand-in for WebObjects 5's com.webobjects.foundation.NSValidation: holds the exception validation throws.
package com.webobjects.foundation;

public interface NSValidation {

	public static class ValidationException extends RuntimeException {
		public ValidationException(String message) {
			super(message);
		}
	}
}
