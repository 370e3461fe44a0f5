// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOSortOrdering: a key path and direction, and stable in-memory sorting by them.
package com.webobjects.eocontrol;

import com.webobjects.foundation.*;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class EOSortOrdering {

	public static final NSSelector CompareAscending = new NSSelector("compareAscending", new Class[] { Object.class });
	public static final NSSelector CompareDescending = new NSSelector("compareDescending", new Class[] { Object.class });
	public static final NSSelector CompareCaseInsensitiveAscending = new NSSelector("compareCaseInsensitiveAscending", new Class[] { Object.class });
	public static final NSSelector CompareCaseInsensitiveDescending = new NSSelector("compareCaseInsensitiveDescending", new Class[] { Object.class });

	private final String _key;
	private final NSSelector _selector;

	public EOSortOrdering(String key, NSSelector selector) {
		_key = key;
		_selector = selector;
	}

	public static EOSortOrdering sortOrderingWithKey(String key, NSSelector selector) {
		return new EOSortOrdering(key, selector);
	}

	public String key() {
		return _key;
	}

	public NSSelector selector() {
		return _selector;
	}

	public String toString() {
		return "(" + _key + ", " + _selector.name() + ")";
	}

	private boolean isDescending() {
		String name = _selector.name();
		return name.equals(CompareDescending.name()) || name.equals(CompareCaseInsensitiveDescending.name());
	}

	private boolean isCaseInsensitive() {
		String name = _selector.name();
		return name.equals(CompareCaseInsensitiveAscending.name()) || name.equals(CompareCaseInsensitiveDescending.name());
	}

	/** Ascending comparison of two values: null first, then by value; unrelated values by their text. */
	private int compare(Object a, Object b) {
		a = EOQualifier.normalized(a);
		b = EOQualifier.normalized(b);
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (isCaseInsensitive() && a instanceof String && b instanceof String) {
			return ((String) a).compareToIgnoreCase((String) b);
		}
		Integer c = EOQualifier.compareValues(a, b);
		if (c != null) {
			return c.intValue();
		}
		return isCaseInsensitive() ? a.toString().compareToIgnoreCase(b.toString()) : a.toString().compareTo(b.toString());
	}

	public static NSArray sortedArrayUsingKeyOrderArray(NSArray array, NSArray sortOrderings) {
		Object[] objects = array.objects();
		if (sortOrderings != null && sortOrderings.count() > 0 && objects.length > 1) {
			final EOSortOrdering[] orderings = new EOSortOrdering[sortOrderings.count()];
			for (int i = 0; i < orderings.length; i++) {
				orderings[i] = (EOSortOrdering) sortOrderings.objectAtIndex(i);
			}
			// read each key path once per object, then sort the rows (Arrays.sort on objects is stable)
			final Object[][] rows = new Object[objects.length][];
			for (int i = 0; i < objects.length; i++) {
				Object[] row = new Object[orderings.length + 1];
				row[0] = objects[i];
				for (int k = 0; k < orderings.length; k++) {
					row[k + 1] = EOQualifier.valueForKeyPath(objects[i], orderings[k].key());
				}
				rows[i] = row;
			}
			Arrays.sort(rows, new Comparator() {
				public int compare(Object x, Object y) {
					Object[] a = (Object[]) x, b = (Object[]) y;
					for (int k = 0; k < orderings.length; k++) {
						int c = orderings[k].compare(a[k + 1], b[k + 1]);
						if (c != 0) {
							return orderings[k].isDescending() ? -c : c;
						}
					}
					return 0;
				}
			});
			for (int i = 0; i < objects.length; i++) {
				objects[i] = rows[i][0];
			}
		}
		return new NSArray(objects);
	}

	public static void sortArrayUsingKeyOrderArray(NSMutableArray array, NSArray sortOrderings) {
		array.setArray(sortedArrayUsingKeyOrderArray(array, sortOrderings));
	}
}
