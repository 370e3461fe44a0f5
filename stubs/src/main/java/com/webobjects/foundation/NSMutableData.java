// Stand-in for WebObjects 5's com.webobjects.foundation.NSMutableData: the NSData that bytes can be appended to.
package com.webobjects.foundation;

import java.util.Arrays;

public class NSMutableData extends NSData {

	public NSMutableData() {
		super();
	}

	public void appendByte(byte value) {
		_ensure(1);
		_bytes[_length++] = value;
	}

	public void appendBytes(byte[] bytes) {
		if (bytes != null) {
			_ensure(bytes.length);
			System.arraycopy(bytes, 0, _bytes, _length, bytes.length);
			_length += bytes.length;
		}
	}

	private void _ensure(int more) {
		if (_length + more > _bytes.length) {
			_bytes = Arrays.copyOf(_bytes, Math.max(_length + more, _bytes.length * 2 + 16));
		}
	}
}
