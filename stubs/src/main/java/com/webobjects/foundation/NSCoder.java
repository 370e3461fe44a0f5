// Stand-in for WebObjects 5's com.webobjects.foundation.NSCoder: the abstract encoder/decoder of primitive values and objects.
package com.webobjects.foundation;

public abstract class NSCoder {

	public NSCoder() {
	}

	public abstract void encodeBoolean(boolean value);

	public abstract void encodeByte(byte value);

	public abstract void encodeBytes(byte[] value);

	public abstract void encodeChar(char value);

	public abstract void encodeShort(short value);

	public abstract void encodeInt(int value);

	public abstract void encodeLong(long value);

	public abstract void encodeFloat(float value);

	public abstract void encodeDouble(double value);

	public abstract void encodeObject(Object value);

	public abstract void encodeObjects(Object[] values);

	public abstract void encodeClass(Class value);

	public abstract boolean decodeBoolean();

	public abstract byte decodeByte();

	public abstract byte[] decodeBytes();

	public abstract char decodeChar();

	public abstract short decodeShort();

	public abstract int decodeInt();

	public abstract long decodeLong();

	public abstract float decodeFloat();

	public abstract double decodeDouble();

	public abstract Object decodeObject();

	public abstract Object[] decodeObjects();

	public abstract Class decodeClass();
}
