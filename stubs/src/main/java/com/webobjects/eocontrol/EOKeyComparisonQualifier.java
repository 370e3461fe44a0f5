// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOKeyComparisonQualifier: compares the values at two key paths of one object.
package com.webobjects.eocontrol;

import com.webobjects.foundation.*;

/**
 * Implements neither NSCoding nor key-value archiving here, unlike the WebObjects class.
 */
public class EOKeyComparisonQualifier extends EOQualifier {

	private final String _leftKey;
	private final NSSelector _selector;
	private final String _rightKey;

	public EOKeyComparisonQualifier(String leftKey, NSSelector selector, String rightKey) {
		_leftKey = leftKey;
		_selector = selector;
		_rightKey = rightKey;
	}

	public String leftKey() {
		return _leftKey;
	}

	public NSSelector selector() {
		return _selector;
	}

	public String rightKey() {
		return _rightKey;
	}

	public boolean evaluateWithObject(Object object) {
		return EOQualifier.evaluate(EOQualifier.valueForKeyPath(object, _leftKey), _selector, EOQualifier.valueForKeyPath(object, _rightKey));
	}

	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		return this;
	}

	public boolean equals(Object other) {
		if (!(other instanceof EOKeyComparisonQualifier)) {
			return false;
		}
		EOKeyComparisonQualifier q = (EOKeyComparisonQualifier) other;
		return _leftKey.equals(q._leftKey) && EOQualifier.sameSelector(_selector, q._selector) && _rightKey.equals(q._rightKey);
	}

	public int hashCode() {
		return _leftKey.hashCode() * 31 + _rightKey.hashCode();
	}

	public String toString() {
		return "(" + _leftKey + " " + EOQualifier.stringForOperatorSelector(_selector) + " " + _rightKey + ")";
	}
}
