// Stand-in for WebObjects 5's com.webobjects.foundation.NSNotificationCenter: synchronous delivery of notifications to registered observers.
package com.webobjects.foundation;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

public class NSNotificationCenter {

	private static final NSNotificationCenter _defaultCenter = new NSNotificationCenter();

	/** The registrations in registration order. */
	private ArrayList _observations = new ArrayList();

	private static class Observation {
		Object observer;
		NSSelector selector;
		String name;
		Object object;
		volatile boolean active = true;

		/** The observer, or null once a weakly held one is gone. */
		Object observer() {
			return observer instanceof WeakReference ? ((WeakReference)observer).get() : observer;
		}
	}

	protected NSNotificationCenter() {
	}

	public static NSNotificationCenter defaultCenter() {
		return _defaultCenter;
	}

	/**
	 * Registers the observer for notifications of that name (null: any) posted with an object equal to the given one (null: any).
	 * Instances are held weakly, Class observers (whose static method is called) strongly.
	 */
	public void addObserver(Object observer, NSSelector selector, String name, Object object) {
		if (observer == null || selector == null) {
			throw new IllegalArgumentException("addObserver: null observer or selector");
		}
		if (!selector.implementedByObject(observer)) {
			throw new IllegalArgumentException("addObserver: " + observer + " does not implement " + selector.name());
		}
		Observation o = new Observation();
		o.observer = observer instanceof Class ? observer : new WeakReference(observer);
		o.selector = selector;
		o.name = name;
		o.object = object;
		synchronized (this) {
			_observations.add(o);
		}
	}

	/** Removes every registration of the observer. */
	public void removeObserver(Object observer) {
		removeObserver(observer, null, null);
	}

	/** Removes the observer's registrations for that name and object (null: any). */
	public synchronized void removeObserver(Object observer, String name, Object object) {
		for (Iterator i = _observations.iterator(); i.hasNext();) {
			Observation o = (Observation)i.next();
			Object current = o.observer();
			if (current == null || (current == observer && (name == null || name.equals(o.name))
				&& (object == null || object.equals(o.object)))) {
				o.active = false;
				i.remove();
			}
		}
	}

	public void postNotification(String name, Object object) {
		postNotification(new NSNotification(name, object, null));
	}

	public void postNotification(String name, Object object, NSDictionary userInfo) {
		postNotification(new NSNotification(name, object, userInfo));
	}

	/** Calls each matching observer in turn, on this thread. */
	public void postNotification(NSNotification notification) {
		Object[] observations;
		synchronized (this) {
			observations = _observations.toArray();
		}
		for (int i = 0; i < observations.length; i++) {
			Observation o = (Observation)observations[i];
			if (!o.active || (o.name != null && !o.name.equals(notification.name()))
				|| (o.object != null && !o.object.equals(notification.object()))) {
				continue;
			}
			Object observer = o.observer();
			if (observer == null) {
				synchronized (this) {
					o.active = false;
					_observations.remove(o);
				}
				continue;
			}
			try {
				o.selector.invoke(observer, notification);
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				NSForwardException._throwIfUnchecked(t);
				throw new NSForwardException(t, "Exception posting " + notification.name() + " to " + observer);
			} catch (IllegalAccessException | NoSuchMethodException e) {
				throw new NSForwardException(e, "Exception posting " + notification.name() + " to " + observer);
			}
		}
	}
}
