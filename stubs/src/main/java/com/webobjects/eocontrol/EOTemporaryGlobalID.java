// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOTemporaryGlobalID: the identity of an object inserted but not yet saved.
package com.webobjects.eocontrol;

import com.webobjects.foundation.NSCoder;
import com.webobjects.foundation.NSCoding;

import java.security.SecureRandom;

public class EOTemporaryGlobalID extends EOGlobalID implements NSCoding {

	public static final int UniqueBinaryKeyLength = 24;

	private static final SecureRandom _random = new SecureRandom();
	private static long _counter = 0;

	/** Fills the first 24 bytes of the buffer with bytes no other call returns: a counter, the time and random bytes. */
	public static void assignGloballyUniqueBytes(byte[] buffer) {
		long count;
		synchronized (EOTemporaryGlobalID.class) {
			count = ++_counter;
		}
		long time = System.currentTimeMillis();
		byte[] random = new byte[UniqueBinaryKeyLength - 16];
		_random.nextBytes(random);
		for (int i = 0; i < 8; i++) {
			buffer[i] = (byte) (count >>> (56 - 8 * i));
			buffer[8 + i] = (byte) (time >>> (56 - 8 * i));
		}
		System.arraycopy(random, 0, buffer, 16, random.length);
	}

	@Override
	public boolean isTemporary() {
		return true;
	}

	public Class classForCoder() {
		return EOTemporaryGlobalID.class;
	}

	/** Nothing to encode: a temporary global ID means something only in its own editing context. */
	public void encodeWithCoder(NSCoder coder) {
	}

	@Override
	public String toString() {
		return "<EOTemporaryGlobalID " + Integer.toHexString(System.identityHashCode(this)) + ">";
	}
}
