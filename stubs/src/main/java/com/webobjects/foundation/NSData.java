// Stand-in for WebObjects 5's com.webobjects.foundation.NSData: an immutable byte string with content equality.
package com.webobjects.foundation;

import java.util.Arrays;

public class NSData {

	byte[] _bytes;
	int _length;

	public NSData() {
		_bytes = new byte[0];
	}

	/** A copy of the bytes (none for null). */
	public NSData(byte[] bytes) {
		_bytes = bytes == null ? new byte[0] : bytes.clone();
		_length = _bytes.length;
	}

	public int length() {
		return _length;
	}

	/** A copy of all the bytes. */
	public byte[] bytes() {
		return Arrays.copyOf(_bytes, _length);
	}

	/** A copy of length bytes from offset. */
	public byte[] bytes(int offset, int length) {
		if (offset < 0 || length < 0 || offset + length > _length) {
			throw new IllegalArgumentException("bytes: range (" + offset + ", " + length + ") out of bounds for length " + _length);
		}
		return Arrays.copyOfRange(_bytes, offset, offset + length);
	}

	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof NSData)) {
			return false;
		}
		NSData data = (NSData)other;
		return Arrays.equals(_bytes, 0, _length, data._bytes, 0, data._length);
	}

	public int hashCode() {
		int h = 1;
		for (int i = 0; i < _length; i++) {
			h = 31 * h + _bytes[i];
		}
		return h;
	}

	/** The bytes in hexadecimal, as a property list writes them: <0a1b…>. */
	public String toString() {
		StringBuilder s = new StringBuilder("<");
		for (int i = 0; i < _length; i++) {
			s.append(Character.forDigit((_bytes[i] >> 4) & 0xf, 16)).append(Character.forDigit(_bytes[i] & 0xf, 16));
		}
		return s.append(">").toString();
	}
}
