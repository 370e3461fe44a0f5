// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOKeyValueQualifier: compares the value at a key path with a constant.
package com.webobjects.eocontrol;

import com.webobjects.foundation.*;

public class EOKeyValueQualifier extends EOQualifier {

	private final String _key;
	private final NSSelector _selector;
	private final Object _value;

	public EOKeyValueQualifier(String key, NSSelector selector, Object value) {
		_key = key;
		_selector = selector;
		_value = value == null ? NSKeyValueCoding.NullValue : value;
	}

	public String key() {
		return _key;
	}

	public NSSelector selector() {
		return _selector;
	}

	public Object value() {
		return _value;
	}

	public boolean evaluateWithObject(Object object) {
		if (_value instanceof EOQualifierVariable) {
			throw new IllegalStateException("Qualifier " + this + " has an unbound variable");
		}
		return EOQualifier.evaluate(EOQualifier.valueForKeyPath(object, _key), _selector, _value);
	}

	public EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll) {
		if (!(_value instanceof EOQualifierVariable)) {
			return this;
		}
		String variable = ((EOQualifierVariable) _value).key();
		Object value = bindings == null ? null : NSKeyValueCodingAdditions.Utility.valueForKeyPath(bindings, variable);
		if (value == null) {
			if (requiresAll) {
				// A missing binding throws IllegalStateException in this stub, while WebObjects
				// throws EOQualifier.QualifierVariableSubstitutionException.
				throw new IllegalStateException("No binding for qualifier variable $" + variable);
			}
			return null;
		}
		return new EOKeyValueQualifier(_key, _selector, value);
	}

	public boolean equals(Object other) {
		if (!(other instanceof EOKeyValueQualifier)) {
			return false;
		}
		EOKeyValueQualifier q = (EOKeyValueQualifier) other;
		return _key.equals(q._key) && EOQualifier.sameSelector(_selector, q._selector) && EOQualifier.sameValue(_value, q._value);
	}

	public int hashCode() {
		return _key.hashCode() * 31 + EOQualifier.valueHash(_value);
	}

	public String toString() {
		return "(" + _key + " " + EOQualifier.stringForOperatorSelector(_selector) + " " + EOQualifier.formatValue(_value) + ")";
	}
}
