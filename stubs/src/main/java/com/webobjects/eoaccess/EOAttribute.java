// Stand-in for WebObjects 5's com.webobjects.eoaccess.EOAttribute: one column of an entity, its value class, and value coercion.
package com.webobjects.eoaccess;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.foundation.NSValidation;

public class EOAttribute {

	public static final int AdaptorNumberType = 0;
	public static final int AdaptorCharactersType = 1;
	public static final int AdaptorBytesType = 2;
	public static final int AdaptorDateType = 3;

	private String _name;
	private String _columnName;
	private String _externalType;
	private String _valueClassName;
	private String _valueType;
	private int _width;
	private int _precision;
	private int _scale;
	private boolean _allowsNull = true;
	private EOEntity _entity;

	public EOAttribute() {
	}

	/** Reads an attribute from its EOModeler property list; owner is the entity. */
	public EOAttribute(NSDictionary plist, Object owner) {
		_entity = (EOEntity) owner;
		_name = (String) plist.objectForKey("name");
		_columnName = (String) plist.objectForKey("columnName");
		_externalType = (String) plist.objectForKey("externalType");
		_valueClassName = (String) plist.objectForKey("valueClassName");
		_valueType = (String) plist.objectForKey("valueType");
		_width = EOEntity._intValue(plist.objectForKey("width"), 0);
		_precision = EOEntity._intValue(plist.objectForKey("precision"), 0);
		_scale = EOEntity._intValue(plist.objectForKey("scale"), 0);
		if (plist.objectForKey("allowsNull") != null) {
			_allowsNull = EOEntity._boolValue(plist.objectForKey("allowsNull"));
		}
	}

	public void encodeIntoPropertyList(NSMutableDictionary plist) {
		if (_name != null) plist.setObjectForKey(_name, "name");
		if (_columnName != null) plist.setObjectForKey(_columnName, "columnName");
		if (_externalType != null) plist.setObjectForKey(_externalType, "externalType");
		if (_valueClassName != null) plist.setObjectForKey(_valueClassName, "valueClassName");
		if (_valueType != null) plist.setObjectForKey(_valueType, "valueType");
		if (_width != 0) plist.setObjectForKey(String.valueOf(_width), "width");
		if (_precision != 0) plist.setObjectForKey(String.valueOf(_precision), "precision");
		if (_scale != 0) plist.setObjectForKey(String.valueOf(_scale), "scale");
		plist.setObjectForKey(_allowsNull ? "Y" : "N", "allowsNull");
	}

	public String name() { return _name; }
	public void setName(String name) { _name = name; }
	public String columnName() { return _columnName; }
	public void setColumnName(String columnName) { _columnName = columnName; }
	public String externalType() { return _externalType; }
	public void setExternalType(String externalType) { _externalType = externalType; }
	public String valueType() { return _valueType; }
	public void setValueType(String valueType) { _valueType = valueType; }
	public int width() { return _width; }
	public void setWidth(int width) { _width = width; }
	public int precision() { return _precision; }
	public void setPrecision(int precision) { _precision = precision; }
	public int scale() { return _scale; }
	public void setScale(int scale) { _scale = scale; }
	public boolean allowsNull() { return _allowsNull; }
	public EOEntity entity() { return _entity; }

	void _setEntity(EOEntity entity) { _entity = entity; }

	/** NSString, NSNumber, NSData or NSCalendarDate; guessed from the value type and external type when not set. */
	public String valueClassName() {
		if (_valueClassName != null) {
			return _valueClassName;
		}
		if (_valueType != null && _valueType.length() > 0) {
			return "NSNumber";
		}
		String type = _externalType == null ? "" : _externalType.toUpperCase();
		if (type.indexOf("BINARY") >= 0 || type.indexOf("BLOB") >= 0 || type.indexOf("BYTEA") >= 0 || type.indexOf("RAW") >= 0) {
			return "NSData";
		}
		if (type.indexOf("DATE") >= 0 || type.indexOf("TIME") >= 0) {
			return "NSCalendarDate";
		}
		if (type.indexOf("INT") >= 0 || type.indexOf("NUM") >= 0 || type.indexOf("DEC") >= 0 || type.indexOf("DOUBLE") >= 0
			|| type.indexOf("FLOAT") >= 0 || type.indexOf("REAL") >= 0 || type.indexOf("BOOL") >= 0) {
			return "NSNumber";
		}
		return "NSString";
	}

	/** The Java class of the attribute's values, by name. */
	public String className() {
		String vcn = valueClassName();
		if (vcn.equals("NSString")) return "java.lang.String";
		if (vcn.equals("NSNumber")) return "c".equals(_valueType) ? "java.lang.Boolean" : "java.lang.Number";
		if (vcn.equals("NSData")) return "com.webobjects.foundation.NSData";
		if (vcn.equals("NSCalendarDate") || vcn.equals("NSTimestamp") || vcn.equals("NSDate")) return "com.webobjects.foundation.NSTimestamp";
		return vcn;
	}

	public int adaptorValueType() {
		String cn = className();
		if (cn.equals("java.lang.String")) return AdaptorCharactersType;
		if (cn.equals("com.webobjects.foundation.NSData")) return AdaptorBytesType;
		if (cn.equals("com.webobjects.foundation.NSTimestamp")) return AdaptorDateType;
		return AdaptorNumberType;
	}

	/** Coerces a value (a String in particular) to the attribute's Java class, checking null and width. */
	public Object validateValue(Object value) throws NSValidation.ValidationException {
		if (value == null || value == NSKeyValueCoding.NullValue) {
			if (!_allowsNull) {
				throw new NSValidation.ValidationException("The " + _name + " property of " + _entityName() + " must have a value");
			}
			return value;
		}
		String cn = className();
		Object result;
		try {
			if (cn.equals("java.lang.String")) {
				result = value.toString();
			} else if (cn.equals("java.lang.Boolean")) {
				result = _booleanValue(value);
			} else if (cn.equals("java.lang.Number")) {
				result = _numberValue(value);
			} else if (cn.equals("com.webobjects.foundation.NSTimestamp")) {
				result = _timestampValue(value);
			} else if (cn.equals("com.webobjects.foundation.NSData")) {
				result = _dataValue(value);
			} else {
				result = value;
			}
		} catch (NSValidation.ValidationException e) {
			throw e;
		} catch (RuntimeException e) {
			throw _invalid(value);
		}
		if (_width > 0) {
			if (result instanceof String && ((String) result).length() > _width) {
				throw new NSValidation.ValidationException("The " + _name + " property of " + _entityName() + " is longer than " + _width + " characters");
			}
			if (result instanceof NSData && ((NSData) result).length() > _width) {
				throw new NSValidation.ValidationException("The " + _name + " property of " + _entityName() + " is longer than " + _width + " bytes");
			}
		}
		return result;
	}

	private String _entityName() {
		return _entity == null ? "?" : _entity.name();
	}

	private NSValidation.ValidationException _invalid(Object value) {
		return new NSValidation.ValidationException("Invalid value '" + value + "' for the " + _name + " property of " + _entityName());
	}

	private Boolean _booleanValue(Object value) {
		if (value instanceof Boolean) return (Boolean) value;
		if (value instanceof Number) return Boolean.valueOf(((Number) value).intValue() != 0);
		String s = value.toString().trim();
		if (s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("Y") || s.equalsIgnoreCase("true") || s.equals("1")) return Boolean.TRUE;
		if (s.equalsIgnoreCase("NO") || s.equalsIgnoreCase("N") || s.equalsIgnoreCase("false") || s.equals("0")) return Boolean.FALSE;
		throw _invalid(value);
	}

	private Number _numberValue(Object value) {
		BigDecimal d;
		if (value instanceof Boolean) {
			d = ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		} else if (value instanceof BigDecimal) {
			d = (BigDecimal) value;
		} else if (value instanceof Number) {
			d = new BigDecimal(value.toString());
		} else {
			d = new BigDecimal(value.toString().trim());
		}
		// Only the value types i, l and d get their own class here, so others such as f or s leave
		// a BigDecimal, whereas WebObjects converts the number to the class the value type names
		// (Float for f, Short for s).
		String type = _valueType == null ? "" : _valueType;
		if (type.equals("i")) return Integer.valueOf(d.intValueExact());
		if (type.equals("l")) return Long.valueOf(d.longValueExact());
		if (type.equals("d")) return Double.valueOf(d.doubleValue());
		return d;
	}

	private NSTimestamp _timestampValue(Object value) {
		if (value instanceof NSTimestamp) return (NSTimestamp) value;
		if (value instanceof Date) return new NSTimestamp((Date) value);
		String s = value.toString().trim();
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
		for (int i = 0; i < patterns.length; i++) {
			SimpleDateFormat format = new SimpleDateFormat(patterns[i]);
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(s, pos);
			if (date != null && pos.getIndex() == s.length()) {
				return new NSTimestamp(date);
			}
		}
		throw _invalid(value);
	}

	private NSData _dataValue(Object value) {
		if (value instanceof NSData) return (NSData) value;
		if (value instanceof byte[]) return new NSData((byte[]) value);
		String s = value.toString().trim();
		if (s.startsWith("<") && s.endsWith(">")) s = s.substring(1, s.length() - 1);
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isWhitespace(c)) {
				if (Character.digit(c, 16) < 0) throw _invalid(value);
				hex.append(c);
			}
		}
		if (hex.length() % 2 != 0) throw _invalid(value);
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new NSData(bytes);
	}

	public String toString() {
		return "<EOAttribute " + _name + ">";
	}
}
