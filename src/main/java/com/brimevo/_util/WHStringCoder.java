/*
 * Turns an object graph into a compact base-36 string and back. Encoding appends a one-byte type
 * tag and its payload to a growing buffer for each value, recursing into key values and NSCoding
 * objects; encodeRootObject then reads the whole buffer as one positive big integer printed in
 * base 36. Decoding reverses that: the string becomes a byte array again and a read pointer walks
 * it tag by tag, so values must be decoded in the order they were encoded. Global IDs are written
 * as entity numbers from WHEnterpriseObject's entity cache plus key values, with shorter forms for
 * single integer or binary keys.
 */
package com.brimevo._util;

import com.webobjects.eoaccess.EOAttribute;
import com.webobjects.eoaccess.EOEntity;
import com.webobjects.eoaccess.EOModelGroup;
import com.webobjects.eocontrol.EOKeyGlobalID;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSCoder;
import com.webobjects.foundation.NSCoding;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSForwardException;
import com.webobjects.foundation.NSLog;
import com.webobjects.foundation.NSMutableData;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSelector;
import com.brimevo.base.WHEnterpriseObject;

import java.math.BigInteger;

/**
 *  NSCoder that serializes object graphs into strings and back when used with decodeRootObject() and encodeRootObject().
 *
 */
public class WHStringCoder extends NSCoder {
	/**
	 * Type tags written before every object. All lie between 1 and 8, so the first byte of any
	 * encoding is positive and nonzero, and the BigInteger round trip keeps every byte without
	 * adding or dropping a sign byte.
	 */
	static final byte NSCODING   = (byte)1;
	static final byte STRING     = (byte)2;
	static final byte NULL       = (byte)3;
	static final byte NSDATA     = (byte)4;
	static final byte EOKEYGLOBALID = (byte)5;
	static final byte INTEGER    = (byte)6;
	static final byte BINARYID   = (byte)7;		// optimized pk for single binary attribute
	static final byte INTID      = (byte)8;		// optimized pk for single integer attribute
			
	/**
	 * Output of the encode methods. Only encodeRootObject sets it, so calling encodeObject or
	 * another encode method on a fresh coder throws a NullPointerException.
	 */
	NSMutableData buffer;
	
	/**
	 * Input and read position of the decode methods, set by decodeRootObject; every decode call
	 * advances ptr past what it consumed.
	 */
	byte[] bytes;
	int ptr;

	public WHStringCoder() {
		super();
	}

    public String encodeRootObject(NSCoding rootObject) {
		buffer = new NSMutableData();
		encodeObject(rootObject);
		// Encoding null gives the single byte 3, which prints as the string "3".
		return new BigInteger(buffer.bytes()).toString(36);
	}

	public Object decodeRootObject(String encodedObject) {
		// toByteArray gives back the exact buffer because its first byte is a positive tag; ptr
		// restarts at zero for each root.
		bytes = new BigInteger(encodedObject, 36).toByteArray();
		ptr = 0;
		return decodeObject();
	}

	public void encodeBoolean(boolean flag) {
		if (flag)
			encodeByte((byte)1);
		else
			encodeByte((byte)0);
	}

	public void encodeByte(byte value) {
		buffer.appendByte(value);
	}

    public void encodeBytes(byte[] value) {
		encodeCount(value.length);
		// no reason to write individual bytes via message send
		buffer.appendBytes(value);
	}

	// a count below 128 takes one byte, as it always has; a larger one a marker byte, then the count as an int
	private void encodeCount(int count) {
		if (count < 128)
			encodeByte((byte)count);
		else {
			// For 300 this writes the marker -1 and then 00 00 01 2C, five bytes in all.
			encodeByte((byte)-1);
			encodeInt(count);
		}
	}

	private int decodeCount() {
		int count = decodeByte();
		// A negative first byte can only be the -1 marker, since one-byte counts run from 0 to
		// 127.
		if (count < 0)
			count = decodeInt();
		return count;
	}

	/**
	 * Only bytes, booleans, ints and objects are supported; every other primitive throws here, and
	 * its decode counterpart throws too.
	 */
	public void encodeChar(char ch) {
		throw new IllegalArgumentException("Encoding chars is not supported.");
	}

	public void encodeDouble(double value) {
		throw new IllegalArgumentException("Encoding doubles is not supported.");
	}
  
	public void encodeLong(long value) {
		throw new IllegalArgumentException("Encoding longs is not supported.");
	}

	public void encodeFloat(float value) {
		throw new IllegalArgumentException("Encoding floats is not supported.");
	}

	public void encodeShort(short value) {
		throw new IllegalArgumentException("Encoding shorts is not supported.");
	}

	public void encodeInt(int value) {
		// Writes four bytes big-endian, high byte first, and decodeInt reassembles them in the
		// same order.
		buffer.appendByte((byte)(0xff & (value >> 24)));
		buffer.appendByte((byte)(0xff & (value >> 16)));
		buffer.appendByte((byte)(0xff & (value >> 8)));
		buffer.appendByte((byte)(0xff & value));
	}

	public void encodeObject(Object obj) {
		if (obj == null)
			encodeByte(NULL);
		else if (obj instanceof EOKeyGlobalID) {
			String entityName = ((EOKeyGlobalID)obj).entityName();
			EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
			
			// entities with an entityType attribute and a single binary pk attribute are encoded as the raw pk bytes;
			// the entity is then identified from the last four bytes of the pk when decoding
			if (entity.attributeNamed("entityType") != null && entity.primaryKeyAttributeNames().count() == 1 &&
			   ((EOAttribute)entity.primaryKeyAttributes().objectAtIndex(0)).adaptorValueType() == EOAttribute.AdaptorBytesType) {
				encodeByte(BINARYID);
				encodeBytes(((NSData)((EOKeyGlobalID)obj).keyValuesArray().objectAtIndex(0)).bytes());
			}
			else if (entity.primaryKeyAttributeNames().count() == 1 &&
			   ((EOKeyGlobalID)obj).keyValuesArray().objectAtIndex(0) instanceof Integer) {
				encodeByte(INTID);
				// The entity cache maps an entity name to an Integer here and is read the other
				// way, Integer to name, when decoding, so both directions must hold the same
				// pairs.
				encodeInt(((Integer)WHEnterpriseObject.entityCache().objectForKey(entityName)).intValue());
				encodeInt(((Integer)((EOKeyGlobalID)obj).keyValuesArray().objectAtIndex(0)).intValue());
			}
			else {
				encodeByte(EOKEYGLOBALID);
				encodeInt(((Integer)WHEnterpriseObject.entityCache().objectForKey(entityName)).intValue());
				NSArray keyValues = ((EOKeyGlobalID)obj).keyValuesArray();
				// Each key value is encoded recursively with its own tag, in keyValuesArray order;
				// decoding assigns them in primaryKeyAttributes order, so the two orders must
				// match.
				int cnt = keyValues.count();
				for (int i = 0; i < cnt; i++)
					encodeObject(keyValues.objectAtIndex(i));
			}
		}
		else if (obj instanceof NSData) {
			// Branches are tested in order and the first match wins, so an NSData takes this
			// compact form even if it also passes the NSCoding test below.
			encodeByte(NSDATA);
			encodeBytes(((NSData)obj).bytes());
		}
		else if (obj instanceof NSCoding) {
			encodeByte(NSCODING);
			// The class name goes first, as a tagged STRING, so decodeClass can load the class
			// before the object's own fields are read.
			encodeClass(obj.getClass());
			((NSCoding)obj).encodeWithCoder(this);
		}
		else if (obj instanceof String) {
			encodeByte(STRING);
			// getBytes and the matching new String in decodeObject both use the platform default
			// charset, so decoding under a different default can change non-ASCII text.
			encodeBytes(((String)obj).getBytes());
		}
		else if (obj instanceof Integer) {
			encodeByte(INTEGER);
			encodeInt(((Integer)obj).intValue());
		}
		else 
			throw new IllegalArgumentException("WHStringCoder.encodeObject() - don't know how to handle a " + 
					obj.getClass().getName() + ", especially this: " + obj);
	}

    public Object decodeObject() {
		// the type of the next bytes is that byte
		byte type = decodeByte();
		
		if (type == NULL)
			return null;
		else if (type == BINARYID) {
			// the last four bytes of the binary pk identify the entity
			byte[] pkBytes = decodeBytes();
			// A key shorter than four bytes makes this index negative and throws
			// ArrayIndexOutOfBoundsException.
			int pkptr = pkBytes.length - 4;

			int entityPK = ((pkBytes[pkptr++] & 0xff) << 24) | 
		                   ((pkBytes[pkptr++] & 0xff) << 16) | 
		                   ((pkBytes[pkptr++] & 0xff) << 8)  | 
		                   (pkBytes[pkptr++] & 0xff);

			EOEntity entity = EOModelGroup.defaultGroup().entityNamed((String)WHEnterpriseObject.entityCache().objectForKey(new Integer(entityPK)));
			return entity.globalIDForRow(new NSDictionary(new NSData(pkBytes),
					((EOAttribute)entity.primaryKeyAttributes().objectAtIndex(0)).name()));
        }
		else if (type == INTID) {
			// The entity number is read before the key value, matching the order encodeObject
			// wrote them.
			EOEntity entity = EOModelGroup.defaultGroup().entityNamed((String)WHEnterpriseObject.entityCache().objectForKey(new Integer(decodeInt())));
			return entity.globalIDForRow(new NSDictionary(new Integer(decodeInt()),
					((EOAttribute)entity.primaryKeyAttributes().objectAtIndex(0)).name()));
		}
		else if (type == EOKEYGLOBALID) {
			String entityName = (String)WHEnterpriseObject.entityCache().objectForKey(new Integer(decodeInt()));
			EOEntity entity = EOModelGroup.defaultGroup().entityNamed(entityName);
			NSArray pkAttrs = entity.primaryKeyAttributes();
			int pkCount = pkAttrs.count();
			NSMutableDictionary pk = new NSMutableDictionary(pkCount);
			// One decodeObject call per primary key attribute consumes exactly one tagged key
			// value.
			for (int i = 0; i < pkCount; i++) 
				pk.setObjectForKey(decodeObject(), ((EOAttribute)pkAttrs.objectAtIndex(i)).name());
			return entity.globalIDForRow(pk);
		}
		else if (type == NSDATA)
			return new NSData(decodeBytes());
		else if (type == NSCODING) {
            Class objectClass = decodeClass();
            // decode through the class's static decodeObject(NSCoder)
            NSSelector altDecodeObjectSel = new NSSelector("decodeObject", new Class[] {NSCoder.class});
            // When the class has no such static method, control falls past this block to the final
            // IllegalArgumentException, which then reports the NSCODING tag as unknown.
            if(altDecodeObjectSel.implementedByClass(objectClass)) {
                try {
                    return altDecodeObjectSel.invoke(objectClass, this);
                } catch (Throwable e) {
                    String msg = this.getClass().getName() + " [" + Integer.toHexString(System.identityHashCode(this)) +
					"].decodeObject() - exception decoding NSCoding object: ";
					// Logging happens only when critical debug logging is allowed for this group
					// mask; the error is rethrown wrapped either way.
					if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 1125899906842624L)) {
						NSLog.err.appendln(msg + e.getMessage());
						if (NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical)
							NSLog.debug.appendln(msg + e);
					}

					throw new NSForwardException(e, msg);
                }
            }
		}
		else if (type == STRING)
			return new String(decodeBytes());
		else if (type == INTEGER)
			return new Integer(decodeInt());

		// ptr already points past the tag byte, so the reported position is one beyond it.
		throw new IllegalArgumentException("WHStringCoder.decodeObject() - unknown type " + type + " at position " + ptr);
	}

	public void encodeObjects(Object[] objects) {
		// Count first, then each element; decodeObjects reads them back in the same order.
		encodeCount(objects.length);

		for (int i = 0; i < objects.length; i++) 
			encodeObject(objects[i]);
	}
	
	public void encodeClass(Class c) {
		encodeObject(c.getName());
	}
	
	public boolean decodeBoolean() {
		// Any byte other than 1 reads as false, not only 0.
		if (decodeByte() == 1)
			return true;
		else
			return false;
	}

	public byte decodeByte() {
		// Reading past the end of bytes throws ArrayIndexOutOfBoundsException, which is how
		// truncated input shows up.
		return bytes[ptr++];
	}

	public byte[] decodeBytes() {
		int count = decodeCount();
		byte[] returnBytes = new byte[count];
		// Copies count bytes from the current position, then moves ptr past them.
		System.arraycopy(bytes, ptr, returnBytes, 0, count);
		ptr += count;

		return returnBytes;
	}

	public char decodeChar() {
		throw new IllegalArgumentException("Decoding chars is not supported.");
	}

	public short decodeShort() {
		throw new IllegalArgumentException("Decoding shorts is not supported.");
	}

	public int decodeInt() {
		return (((bytes[ptr++] & 0xff) << 24) | ((bytes[ptr++] & 0xff) << 16) |
		     ((bytes[ptr++] & 0xff) << 8) | (bytes[ptr++] & 0xff));
	}

	public long decodeLong() {
		throw new IllegalArgumentException("Decoding longs is not supported.");
	}

	public float decodeFloat() {
		throw new IllegalArgumentException("Decoding floats is not supported.");
	}

	public double decodeDouble() {
		throw new IllegalArgumentException("Decoding doubles is not supported.");
	}

	public Class decodeClass() {
        // encodeClass wrote the name as a tagged STRING, so decodeObject reads it back.
        String className = (String)decodeObject();

		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class is logged under the same conditions as an NSCoding failure and
			// rethrown as NSForwardException.
			String msg = this.getClass().getName() + " [" + Integer.toHexString(System.identityHashCode(this)) + 
								"].decodeClass() - exception decoding class named \"" + className + "\": ";
			if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 1125899906842624L)) {
                NSLog.err.appendln(msg + e.getMessage());
                if (NSLog.debug.allowedDebugLevel() > NSLog.DebugLevelCritical)
                    NSLog.debug.appendln(msg + e);
            }
            throw new NSForwardException(e, msg);
		}
	}

	public Object[] decodeObjects() {
		int count = decodeCount();
		Object[] returnObjects = new Object[count];

		for (int i = 0; i < count; i++) 
			returnObjects[i] = decodeObject();

		return returnObjects;
	}
}
