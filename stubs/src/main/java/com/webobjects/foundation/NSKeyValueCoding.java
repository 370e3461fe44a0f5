// Stand-in for WebObjects 5's com.webobjects.foundation.NSKeyValueCoding: key-value coding by reflection (methods, then fields).
package com.webobjects.foundation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.concurrent.ConcurrentHashMap;

public interface NSKeyValueCoding {

	public static final Null NullValue = new Null();

	public Object valueForKey(String key);

	public void takeValueForKey(Object value, String key);

	/** The null placeholder stored where collections cannot hold null. A singleton. */
	public static final class Null {
		private Null() {
		}

		public String toString() {
			return "<null>";
		}
	}

	public static class UnknownKeyException extends RuntimeException {
		/**
		 * Only the message is kept; the WebObjects exception also records the target object and
		 * the key, which this stub cannot give back.
		 */
		public UnknownKeyException(String message) {
			super(message);
		}
	}

	public static class Utility {
		public static Object valueForKey(Object object, String key) {
			if (object == null) {
				return null;
			}
			if (object instanceof NSKeyValueCoding) {
				return ((NSKeyValueCoding)object).valueForKey(key);
			}
			return DefaultImplementation.valueForKey(object, key);
		}

		public static void takeValueForKey(Object object, Object value, String key) {
			if (object == null) {
				throw new IllegalArgumentException("takeValueForKey: null object for key '" + key + "'");
			}
			if (object instanceof NSKeyValueCoding) {
				((NSKeyValueCoding)object).takeValueForKey(value, key);
			} else {
				DefaultImplementation.takeValueForKey(object, value, key);
			}
		}
	}

	public static class DefaultImplementation {
		private static final Object NONE = new Object();
		private static final ConcurrentHashMap _getters = new ConcurrentHashMap();

		/** Public method key(), getKey(), isKey() or _key(); then a field key or _key; else UnknownKeyException. */
		public static Object valueForKey(Object object, String key) {
			if (key == null) {
				throw new IllegalArgumentException("valueForKey: null key");
			}
			Class c = object.getClass();
			ConcurrentHashMap perClass = (ConcurrentHashMap)_getters.computeIfAbsent(c, k -> new ConcurrentHashMap());
			Object accessor = perClass.get(key);
			if (accessor == null) {
				accessor = _findGetter(c, key);
				perClass.put(key, accessor);
			}
			try {
				if (accessor instanceof Method) {
					return ((Method)accessor).invoke(object);
				}
				if (accessor instanceof Field) {
					return ((Field)accessor).get(object);
				}
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				NSForwardException._throwIfUnchecked(t);
				throw new NSForwardException(t, "valueForKey(\"" + key + "\") on " + c.getName());
			} catch (IllegalAccessException e) {
				throw new NSForwardException(e, "valueForKey(\"" + key + "\") on " + c.getName());
			}
			// WebObjects first offers an unbound key to an object implementing
			// NSKeyValueCoding.ErrorHandling (handleQueryWithUnboundKey); this stub has no such
			// hook and throws at once.
			throw new UnknownKeyException("valueForKey: " + c.getName() + " has no key '" + key + "'");
		}

		/** Public method setKey(x) or _setKey(x) taking the value; then a field key or _key; else UnknownKeyException. */
		public static void takeValueForKey(Object object, Object value, String key) {
			if (key == null) {
				throw new IllegalArgumentException("takeValueForKey: null key");
			}
			Class c = object.getClass();
			String cap = _capitalized(key);
			String[] names = { "set" + cap, "_set" + cap };
			boolean found = false;
			Method[] methods = c.getMethods();
			for (int n = 0; n < names.length; n++) {
				for (int i = 0; i < methods.length; i++) {
					Method m = methods[i];
					if (!m.getName().equals(names[n]) || m.getParameterCount() != 1 || Modifier.isStatic(m.getModifiers())) {
						continue;
					}
					found = true;
					Object arg = _coerce(m.getParameterTypes()[0], value, key);
					if (arg == NONE || _accessible(m) == null) {
						continue;
					}
					try {
						m.invoke(object, new Object[] { arg });
						return;
					} catch (InvocationTargetException e) {
						Throwable t = e.getTargetException();
						NSForwardException._throwIfUnchecked(t);
						throw new NSForwardException(t, "takeValueForKey(\"" + key + "\") on " + c.getName());
					} catch (IllegalAccessException e) {
						throw new NSForwardException(e, "takeValueForKey(\"" + key + "\") on " + c.getName());
					}
				}
			}
			Field f = _field(c, key);
			if (f == null) {
				f = _field(c, "_" + key);
			}
			if (f != null && !Modifier.isFinal(f.getModifiers())) {
				found = true;
				Object arg = _coerce(f.getType(), value, key);
				if (arg != NONE) {
					try {
						f.set(object, arg);
						return;
					} catch (IllegalAccessException e) {
						throw new NSForwardException(e, "takeValueForKey(\"" + key + "\") on " + c.getName());
					}
				}
			}
			if (found) {
				throw new IllegalArgumentException("takeValueForKey: value " + value + " does not fit key '" + key + "' of "
					+ c.getName());
			}
			throw new UnknownKeyException("takeValueForKey: " + c.getName() + " has no key '" + key + "'");
		}

		private static Object _findGetter(Class c, String key) {
			String cap = _capitalized(key);
			String[] names = { key, "get" + cap, "is" + cap, "_" + key };
			for (int i = 0; i < names.length; i++) {
				try {
					Method m = c.getMethod(names[i]);
					if (m.getReturnType() != void.class && !Modifier.isStatic(m.getModifiers()) && _accessible(m) != null) {
						return m;
					}
				} catch (NoSuchMethodException e) {
					// try the next name
				}
			}
			Field f = _field(c, key);
			if (f == null) {
				f = _field(c, "_" + key);
			}
			return f != null ? f : NONE;
		}

		private static Method _accessible(Method m) {
			if (Modifier.isPublic(m.getDeclaringClass().getModifiers()) || m.trySetAccessible()) {
				return m;
			}
			return null;
		}

		private static Field _field(Class c, String name) {
			for (Class k = c; k != null; k = k.getSuperclass()) {
				try {
					Field f = k.getDeclaredField(name);
					if (!Modifier.isStatic(f.getModifiers()) && f.trySetAccessible()) {
						return f;
					}
				} catch (NoSuchFieldException e) {
					// look in the superclass
				}
			}
			return null;
		}

		private static String _capitalized(String key) {
			return key.length() == 0 ? key : Character.toUpperCase(key.charAt(0)) + key.substring(1);
		}

		/** The value converted for a parameter or field of the type, or NONE when it does not fit. */
		private static Object _coerce(Class type, Object value, String key) {
			if (value == null) {
				if (type.isPrimitive()) {
					// WebObjects first hands a null for a primitive key to unableToSetNullForKey
					// on an ErrorHandling object; this stub throws directly.
					throw new IllegalArgumentException("takeValueForKey: null for primitive key '" + key + "'");
				}
				return null;
			}
			if (!type.isPrimitive()) {
				return type.isInstance(value) ? value : NONE;
			}
			if (type == boolean.class) {
				return value instanceof Boolean ? value : NONE;
			}
			if (type == char.class) {
				return value instanceof Character ? value : NONE;
			}
			if (!(value instanceof Number)) {
				return NONE;
			}
			Number n = (Number)value;
			if (type == int.class) {
				return Integer.valueOf(n.intValue());
			}
			if (type == long.class) {
				return Long.valueOf(n.longValue());
			}
			if (type == double.class) {
				return Double.valueOf(n.doubleValue());
			}
			if (type == float.class) {
				return Float.valueOf(n.floatValue());
			}
			if (type == short.class) {
				return Short.valueOf(n.shortValue());
			}
			if (type == byte.class) {
				return Byte.valueOf(n.byteValue());
			}
			return NONE;
		}
	}
}
