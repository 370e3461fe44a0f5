// Stand-in for WebObjects 5's com.webobjects.foundation.NSKeyValueCodingAdditions: key paths ("a.b.c") walked one key at a time.
package com.webobjects.foundation;

public interface NSKeyValueCodingAdditions extends NSKeyValueCoding {

	public Object valueForKeyPath(String keyPath);

	public void takeValueForKeyPath(Object value, String keyPath);

	public static class Utility {
		public static Object valueForKeyPath(Object object, String keyPath) {
			if (object == null) {
				return null;
			}
			if (object instanceof NSKeyValueCodingAdditions) {
				return ((NSKeyValueCodingAdditions)object).valueForKeyPath(keyPath);
			}
			return DefaultImplementation.valueForKeyPath(object, keyPath);
		}
	}

	public static class DefaultImplementation {
		/** Each key of the path in turn through NSKeyValueCoding.Utility.valueForKey; a null step answers null. */
		public static Object valueForKeyPath(Object object, String keyPath) {
			if (keyPath == null) {
				throw new IllegalArgumentException("valueForKeyPath: null key path");
			}
			Object current = object;
			int start = 0;
			while (current != null) {
				int dot = keyPath.indexOf('.', start);
				String key = dot < 0 ? keyPath.substring(start) : keyPath.substring(start, dot);
				current = NSKeyValueCoding.Utility.valueForKey(current, key);
				if (dot < 0) {
					return current;
				}
				start = dot + 1;
			}
			return null;
		}

		/** Walks to the object before the last key and sets the last key there; nothing when a step is null. */
		public static void takeValueForKeyPath(Object object, Object value, String keyPath) {
			if (keyPath == null) {
				throw new IllegalArgumentException("takeValueForKeyPath: null key path");
			}
			int dot = keyPath.lastIndexOf('.');
			if (dot < 0) {
				NSKeyValueCoding.Utility.takeValueForKey(object, value, keyPath);
				return;
			}
			Object target = valueForKeyPath(object, keyPath.substring(0, dot));
			if (target != null) {
				NSKeyValueCoding.Utility.takeValueForKey(target, value, keyPath.substring(dot + 1));
			}
		}
	}
}
