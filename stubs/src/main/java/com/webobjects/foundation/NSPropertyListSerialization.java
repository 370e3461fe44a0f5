// Stand-in for WebObjects 5's com.webobjects.foundation.NSPropertyListSerialization: reads old-style ASCII property lists.
package com.webobjects.foundation;

public class NSPropertyListSerialization {

	private NSPropertyListSerialization() {
	}

	/** YES, true, Y or 1 (any case) is true; anything else, null included, false. */
	public static boolean booleanForString(String string) {
		if (string == null) {
			return false;
		}
		String s = string.trim();
		return s.equalsIgnoreCase("YES") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("Y") || s.equals("1");
	}

	/**
	 * Parses an old-style property list: { key = value; }, ( a, b ), quoted or bare strings, <hex> data, with comments.
	 * Dictionaries and arrays come back mutable; null for null or blank text. A syntax error throws IllegalArgumentException.
	 */
	public static Object propertyListFromString(String string) {
		if (string == null) {
			return null;
		}
		Parser parser = new Parser(string);
		parser.skipSpace();
		if (parser.atEnd()) {
			return null;
		}
		Object result = parser.value();
		parser.skipSpace();
		if (!parser.atEnd()) {
			throw parser.error("unexpected text after the property list");
		}
		return result;
	}

	private static class Parser {
		private String _text;
		private int _pos;

		Parser(String text) {
			_text = text;
		}

		boolean atEnd() {
			return _pos >= _text.length();
		}

		IllegalArgumentException error(String message) {
			int line = 1;
			for (int i = 0; i < _pos && i < _text.length(); i++) {
				if (_text.charAt(i) == '\n') {
					line++;
				}
			}
			return new IllegalArgumentException("Property list syntax error at line " + line + ": " + message);
		}

		void skipSpace() {
			while (_pos < _text.length()) {
				char c = _text.charAt(_pos);
				if (Character.isWhitespace(c)) {
					_pos++;
				} else if (_text.startsWith("/*", _pos)) {
					int end = _text.indexOf("*/", _pos + 2);
					if (end < 0) {
						throw error("unterminated comment");
					}
					_pos = end + 2;
				} else if (_text.startsWith("//", _pos)) {
					int end = _text.indexOf('\n', _pos);
					_pos = end < 0 ? _text.length() : end + 1;
				} else {
					return;
				}
			}
		}

		char peek() {
			skipSpace();
			if (atEnd()) {
				throw error("unexpected end of text");
			}
			return _text.charAt(_pos);
		}

		void expect(char c) {
			if (peek() != c) {
				throw error("expected '" + c + "' but found '" + _text.charAt(_pos) + "'");
			}
			_pos++;
		}

		Object value() {
			char c = peek();
			if (c == '{') {
				return dictionary();
			}
			if (c == '(') {
				return array();
			}
			// Any text that opens with '<' is read here as hex data, so an XML property list fails
			// in this stub, unlike WebObjects, which also parses XML property lists.
			if (c == '<') {
				return data();
			}
			return string();
		}

		NSMutableDictionary dictionary() {
			expect('{');
			NSMutableDictionary result = new NSMutableDictionary();
			while (peek() != '}') {
				String key = string();
				expect('=');
				Object value = value();
				result.setObjectForKey(value, key);
				if (peek() == ';') {
					_pos++;
				} else if (peek() != '}') {
					throw error("expected ';' after the value for key " + key);
				}
			}
			_pos++;
			return result;
		}

		NSMutableArray array() {
			expect('(');
			NSMutableArray result = new NSMutableArray();
			while (peek() != ')') {
				result.addObject(value());
				if (peek() == ',') {
					_pos++;
				} else if (peek() != ')') {
					throw error("expected ',' or ')' in an array");
				}
			}
			_pos++;
			return result;
		}

		NSData data() {
			expect('<');
			NSMutableData result = new NSMutableData();
			int high = -1;
			while (peek() != '>') {
				int digit = Character.digit(_text.charAt(_pos), 16);
				if (digit < 0) {
					throw error("bad character '" + _text.charAt(_pos) + "' in data");
				}
				_pos++;
				if (high < 0) {
					high = digit;
				} else {
					result.appendByte((byte)((high << 4) | digit));
					high = -1;
				}
			}
			if (high >= 0) {
				throw error("odd number of hex digits in data");
			}
			_pos++;
			return new NSData(result.bytes());
		}

		String string() {
			char c = peek();
			if (c == '"') {
				return quoted();
			}
			int start = _pos;
			while (_pos < _text.length() && _isWordChar(_text.charAt(_pos))) {
				_pos++;
			}
			if (start == _pos) {
				throw error("unexpected character '" + c + "'");
			}
			return _text.substring(start, _pos);
		}

		String quoted() {
			_pos++;
			StringBuilder s = new StringBuilder();
			while (true) {
				if (atEnd()) {
					throw error("unterminated string");
				}
				char c = _text.charAt(_pos++);
				if (c == '"') {
					return s.toString();
				}
				if (c == '\\') {
					if (atEnd()) {
						throw error("unterminated string");
					}
					char e = _text.charAt(_pos++);
					switch (e) {
					case 'n':
						s.append('\n');
						break;
					case 't':
						s.append('\t');
						break;
					default:
						s.append(e);
					}
				} else {
					s.append(c);
				}
			}
		}

		private static boolean _isWordChar(char c) {
			return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "_$+/:.-".indexOf(c) >= 0;
		}
	}
}
