// Stand-in for WebObjects 5's com.webobjects.foundation.NSSelector: a method name and parameter types, invoked by reflection (a Class target calls the static method).
package com.webobjects.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

public class NSSelector {

	private static final Object NONE = new Object();

	private String _name;
	private Class[] _parameterTypes;
	private ConcurrentHashMap _methods = new ConcurrentHashMap();

	public NSSelector(String name, Class[] parameterTypes) {
		if (name == null) {
			throw new IllegalArgumentException("NSSelector: null name");
		}
		_name = name;
		_parameterTypes = parameterTypes == null ? new Class[0] : parameterTypes.clone();
	}

	public String name() {
		return _name;
	}

	/** The method of the class with this name and exactly these parameter types: public ones first, then declared ones up the hierarchy. */
	public Method methodOnClass(Class targetClass) throws NoSuchMethodException {
		Object method = _methods.get(targetClass);
		if (method == null) {
			method = _findMethod(targetClass);
			_methods.put(targetClass, method);
		}
		if (method == NONE) {
			throw new NoSuchMethodException(targetClass.getName() + "." + _name + Arrays.toString(_parameterTypes));
		}
		return (Method)method;
	}

	/** The method invoke would call on the target: for a Class target, its static method (or else a method of java.lang.Class). */
	public Method methodOnObject(Object target) throws NoSuchMethodException {
		if (target instanceof Class) {
			try {
				Method m = methodOnClass((Class)target);
				if (Modifier.isStatic(m.getModifiers())) {
					return m;
				}
			} catch (NoSuchMethodException e) {
				// fall back on the methods of java.lang.Class
			}
			try {
				return methodOnClass(Class.class);
			} catch (NoSuchMethodException e) {
				throw new NoSuchMethodException(((Class)target).getName() + "." + _name + Arrays.toString(_parameterTypes));
			}
		}
		return methodOnClass(target.getClass());
	}

	/** True if the class has (or inherits) such a method, static or not. */
	public boolean implementedByClass(Class targetClass) {
		return targetClass != null && _lookup(targetClass) != NONE;
	}

	public boolean implementedByObject(Object target) {
		if (target == null) {
			return false;
		}
		try {
			methodOnObject(target);
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	public Object invoke(Object target, Object[] arguments)
		throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		if (target == null) {
			throw new IllegalArgumentException("NSSelector " + _name + ": null target");
		}
		Method m = methodOnObject(target);
		Object receiver = Modifier.isStatic(m.getModifiers()) ? null : target;
		return m.invoke(receiver, arguments == null ? new Object[0] : arguments);
	}

	public Object invoke(Object target, Object argument)
		throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException {
		return invoke(target, new Object[] { argument });
	}

	private Object _lookup(Class targetClass) {
		try {
			return methodOnClass(targetClass);
		} catch (NoSuchMethodException e) {
			return NONE;
		}
	}

	private Object _findMethod(Class targetClass) {
		try {
			Method m = targetClass.getMethod(_name, _parameterTypes);
			if (Modifier.isPublic(m.getDeclaringClass().getModifiers()) || m.trySetAccessible()) {
				return m;
			}
		} catch (NoSuchMethodException e) {
			// look at the declared methods
		}
		for (Class c = targetClass; c != null; c = c.getSuperclass()) {
			try {
				Method m = c.getDeclaredMethod(_name, _parameterTypes);
				if (m.trySetAccessible()) {
					return m;
				}
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		return NONE;
	}

	public boolean equals(Object other) {
		return other instanceof NSSelector && _name.equals(((NSSelector)other)._name)
			&& Arrays.equals(_parameterTypes, ((NSSelector)other)._parameterTypes);
	}

	public int hashCode() {
		return _name.hashCode();
	}

	public String toString() {
		return _name;
	}
}
