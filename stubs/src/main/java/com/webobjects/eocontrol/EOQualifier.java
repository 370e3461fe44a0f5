// Stand-in for WebObjects 5's com.webobjects.eocontrol.EOQualifier: in-memory qualifier evaluation, binding and the qualifier-format parser.
package com.webobjects.eocontrol;

import com.webobjects.foundation.*;
import java.math.BigDecimal;
import java.util.Date;
import java.util.regex.Pattern;

public abstract class EOQualifier {

	public static final NSSelector QualifierOperatorEqual = new NSSelector("isEqualTo", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorNotEqual = new NSSelector("isNotEqualTo", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorLessThan = new NSSelector("isLessThan", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorGreaterThan = new NSSelector("isGreaterThan", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorLessThanOrEqualTo = new NSSelector("isLessThanOrEqualTo", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorGreaterThanOrEqualTo = new NSSelector("isGreaterThanOrEqualTo", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorLike = new NSSelector("isLike", new Class[] { Object.class });
	public static final NSSelector QualifierOperatorCaseInsensitiveLike = new NSSelector("isCaseInsensitiveLike", new Class[] { Object.class });

	private static final NSSelector[] Operators = { QualifierOperatorEqual, QualifierOperatorNotEqual, QualifierOperatorLessThan,
		QualifierOperatorGreaterThan, QualifierOperatorLessThanOrEqualTo, QualifierOperatorGreaterThanOrEqualTo,
		QualifierOperatorLike, QualifierOperatorCaseInsensitiveLike };
	private static final String[] OperatorStrings = { "=", "!=", "<", ">", "<=", ">=", "like", "caseInsensitiveLike" };

	public abstract boolean evaluateWithObject(Object object);

	/** A copy with every $variable replaced from bindings; a missing binding prunes its qualifier, or throws when requiresAll. */
	public abstract EOQualifier qualifierWithBindings(NSDictionary bindings, boolean requiresAll);

	public static NSArray filteredArrayWithQualifier(NSArray array, EOQualifier qualifier) {
		if (array == null) {
			return NSArray.EmptyArray;
		}
		if (qualifier == null) {
			return new NSArray(array.objects());
		}
		NSMutableArray result = new NSMutableArray();
		int count = array.count();
		for (int i = 0; i < count; i++) {
			Object o = array.objectAtIndex(i);
			if (qualifier.evaluateWithObject(o)) {
				result.addObject(o);
			}
		}
		return result;
	}

	public static EOQualifier qualifierToMatchAllValues(NSDictionary values) {
		return new EOAndQualifier(keyValueQualifiers(values));
	}

	private static NSArray keyValueQualifiers(NSDictionary values) {
		NSMutableArray qualifiers = new NSMutableArray();
		NSArray keys = values.allKeys();
		for (int i = 0; i < keys.count(); i++) {
			String key = (String) keys.objectAtIndex(i);
			qualifiers.addObject(new EOKeyValueQualifier(key, QualifierOperatorEqual, values.objectForKey(key)));
		}
		return qualifiers;
	}

	public static EOQualifier qualifierWithQualifierFormat(String format, NSArray args) {
		return new Parser(format, args).parse();
	}

	/**
	 * Only the eight operators in OperatorStrings, plus the "==" and "<>" spellings, are known in
	 * this stub. WebObjects also maps "contains" to QualifierOperatorContains, but here "contains"
	 * gives null, so a format such as "name contains 'x'" fails in parseOperator with "operator
	 * expected".
	 */
	public static NSSelector operatorSelectorForString(String op) {
		if ("==".equals(op)) {
			return QualifierOperatorEqual;
		}
		if ("<>".equals(op)) {
			return QualifierOperatorNotEqual;
		}
		for (int i = 0; i < OperatorStrings.length; i++) {
			if (OperatorStrings[i].equalsIgnoreCase(op)) {
				return Operators[i];
			}
		}
		return null;
	}

	public static String stringForOperatorSelector(NSSelector selector) {
		for (int i = 0; i < Operators.length; i++) {
			if (Operators[i].name().equals(selector.name())) {
				return OperatorStrings[i];
			}
		}
		return selector.name();
	}

	// ---- value helpers shared by the qualifiers and EOSortOrdering

	static Object valueForKeyPath(Object object, String keyPath) {
		Object value = NSKeyValueCodingAdditions.Utility.valueForKeyPath(object, keyPath);
		return value instanceof NSKeyValueCoding.Null ? null : value;
	}

	static Object normalized(Object value) {
		return value instanceof NSKeyValueCoding.Null ? null : value;
	}

	private static BigDecimal decimal(Object n) {
		if (n instanceof Boolean) {
			return ((Boolean) n).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (n instanceof BigDecimal) {
			return (BigDecimal) n;
		}
		if (n instanceof java.math.BigInteger) {
			return new BigDecimal((java.math.BigInteger) n);
		}
		if (n instanceof Double || n instanceof Float) {
			double d = ((Number) n).doubleValue();
			return Double.isNaN(d) || Double.isInfinite(d) ? null : BigDecimal.valueOf(d);
		}
		return BigDecimal.valueOf(((Number) n).longValue());
	}

	/** Compares two values (NullValue already turned into null); null when they cannot be ordered. */
	static Integer compareValues(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? Integer.valueOf(0) : null;
		}
		if ((a instanceof Number || b instanceof Number) && (a instanceof Number || a instanceof Boolean) && (b instanceof Number || b instanceof Boolean)) {
			BigDecimal x = decimal(a), y = decimal(b);
			if (x == null || y == null) {
				return Integer.valueOf(Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()));
			}
			return Integer.valueOf(x.compareTo(y));
		}
		if (a instanceof Date && b instanceof Date) {
			return Integer.valueOf(Long.compare(((Date) a).getTime(), ((Date) b).getTime()));
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return Integer.valueOf(((Comparable) a).compareTo(b));
		}
		if (b instanceof Comparable && b.getClass().isInstance(a)) {
			return Integer.valueOf(-((Comparable) b).compareTo(a));
		}
		return null;
	}

	/** Equality used when evaluating: numbers by value across classes (a Boolean counts as 1/0 against a number). */
	static boolean valuesEqual(Object a, Object b) {
		a = normalized(a);
		b = normalized(b);
		if (a == null || b == null) {
			return a == b;
		}
		if (a.equals(b)) {
			return true;
		}
		if ((a instanceof Number || a instanceof Boolean) && (b instanceof Number || b instanceof Boolean)
				|| a instanceof Date && b instanceof Date) {
			Integer c = compareValues(a, b);
			return c != null && c.intValue() == 0;
		}
		return false;
	}

	/** Equality of qualifier operands: null and NullValue alike, numbers by value, else equals. */
	static boolean sameValue(Object a, Object b) {
		a = normalized(a);
		b = normalized(b);
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number) {
			Integer c = compareValues(a, b);
			return c != null && c.intValue() == 0;
		}
		return a.equals(b);
	}

	static int valueHash(Object a) {
		a = normalized(a);
		if (a == null) {
			return 0;
		}
		if (a instanceof Number) {
			return Double.hashCode(((Number) a).doubleValue());
		}
		return a.hashCode();
	}

	static boolean sameSelector(NSSelector a, NSSelector b) {
		return a == b || (a != null && b != null && a.name().equals(b.name()));
	}

	/** Applies the operator: the left value is the object's, the right one the qualifier's (or the other key's). */
	static boolean evaluate(Object left, NSSelector selector, Object right) {
		left = normalized(left);
		right = normalized(right);
		String name = selector.name();
		if (name.equals(QualifierOperatorEqual.name())) {
			return valuesEqual(left, right);
		}
		if (name.equals(QualifierOperatorNotEqual.name())) {
			return !valuesEqual(left, right);
		}
		if (name.equals(QualifierOperatorLike.name()) || name.equals(QualifierOperatorCaseInsensitiveLike.name())) {
			if (left == null || right == null) {
				return left == right;
			}
			int flags = name.equals(QualifierOperatorLike.name()) ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
			return Pattern.compile(likeRegex(right.toString()), flags).matcher(left.toString()).matches();
		}
		Integer c = compareValues(left, right);
		if (c == null) {
			return false;
		}
		int r = c.intValue();
		if (name.equals(QualifierOperatorLessThan.name())) {
			return r < 0;
		}
		if (name.equals(QualifierOperatorGreaterThan.name())) {
			return r > 0;
		}
		if (name.equals(QualifierOperatorLessThanOrEqualTo.name())) {
			return r <= 0;
		}
		if (name.equals(QualifierOperatorGreaterThanOrEqualTo.name())) {
			return r >= 0;
		}
		throw new IllegalArgumentException("Unknown qualifier operator " + name);
	}

	private static String likeRegex(String pattern) {
		StringBuilder regex = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			char c = pattern.charAt(i);
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return regex.toString();
	}

	/** The operand as qualifier-format text. */
	static String formatValue(Object value) {
		value = normalized(value);
		if (value == null) {
			return "nil";
		}
		if (value instanceof EOQualifierVariable || value instanceof Number && !(value instanceof BigDecimal) || value instanceof Boolean) {
			return value.toString();
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		String s = value.toString();
		StringBuilder b = new StringBuilder("'");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'' || c == '\\') {
				b.append('\\');
			}
			b.append(c);
		}
		return b.append('\'').toString();
	}

	// ---- qualifier-format parser

	private static class Parser {
		private final String s;
		private final NSArray args;
		private int pos;
		private int argIndex;

		Parser(String format, NSArray args) {
			this.s = format;
			this.args = args;
		}

		EOQualifier parse() {
			EOQualifier q = parseOr();
			skipSpace();
			if (pos < s.length()) {
				throw error("unexpected text");
			}
			return q;
		}

		private IllegalArgumentException error(String message) {
			return new IllegalArgumentException("Cannot parse qualifier format \"" + s + "\" at " + pos + ": " + message);
		}

		private void skipSpace() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}

		private static boolean isWordChar(char c) {
			return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '@' || c == '#';
		}

		/** The word at the current position (not consumed), or null. */
		private String peekWord() {
			skipSpace();
			int end = pos;
			while (end < s.length() && isWordChar(s.charAt(end))) {
				end++;
			}
			return end == pos ? null : s.substring(pos, end);
		}

		private String readWord() {
			String w = peekWord();
			if (w == null) {
				throw error("key expected");
			}
			pos += w.length();
			return w;
		}

		private boolean acceptKeyword(String keyword) {
			String w = peekWord();
			if (w != null && w.equalsIgnoreCase(keyword)) {
				pos += w.length();
				return true;
			}
			return false;
		}

		private EOQualifier parseOr() {
			NSMutableArray list = new NSMutableArray();
			list.addObject(parseAnd());
			while (acceptKeyword("or")) {
				list.addObject(parseAnd());
			}
			return list.count() == 1 ? (EOQualifier) list.objectAtIndex(0) : new EOOrQualifier(list);
		}

		private EOQualifier parseAnd() {
			NSMutableArray list = new NSMutableArray();
			list.addObject(parseNot());
			while (acceptKeyword("and")) {
				list.addObject(parseNot());
			}
			return list.count() == 1 ? (EOQualifier) list.objectAtIndex(0) : new EOAndQualifier(list);
		}

		private EOQualifier parseNot() {
			if (acceptKeyword("not")) {
				return new EONotQualifier(parseNot());
			}
			skipSpace();
			if (pos < s.length() && s.charAt(pos) == '(') {
				pos++;
				EOQualifier q = parseOr();
				skipSpace();
				if (pos >= s.length() || s.charAt(pos) != ')') {
					throw error("')' expected");
				}
				pos++;
				return q;
			}
			return parseComparison();
		}

		private EOQualifier parseComparison() {
			skipSpace();
			String key = pos < s.length() && s.charAt(pos) == '%' ? parseArgument().toString() : readWord();
			NSSelector selector = parseOperator();
			skipSpace();
			if (pos >= s.length()) {
				throw error("value expected");
			}
			char c = s.charAt(pos);
			Object value;
			if (c == '\'' || c == '"') {
				value = parseString(c);
			} else if (Character.isDigit(c) || (c == '-' || c == '.') && pos + 1 < s.length() && (Character.isDigit(s.charAt(pos + 1)) || s.charAt(pos + 1) == '.')) {
				value = parseNumber();
			} else if (c == '$') {
				pos++;
				value = new EOQualifierVariable(readWord());
			} else if (c == '%') {
				value = parseArgument();
			} else {
				String word = readWord();
				if (word.equalsIgnoreCase("nil") || word.equalsIgnoreCase("null")) {
					value = NSKeyValueCoding.NullValue;
				} else if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false")) {
					value = Boolean.valueOf(word.equalsIgnoreCase("true"));
				} else {
					return new EOKeyComparisonQualifier(key, selector, word);
				}
			}
			return new EOKeyValueQualifier(key, selector, value);
		}

		private NSSelector parseOperator() {
			skipSpace();
			int start = pos;
			while (pos < s.length() && "=!<>".indexOf(s.charAt(pos)) >= 0) {
				pos++;
			}
			String op = s.substring(start, pos);
			if (op.length() == 0) {
				String w = peekWord();
				if (w != null && (w.equalsIgnoreCase("like") || w.equalsIgnoreCase("caseInsensitiveLike"))) {
					pos += w.length();
					op = w;
				}
			}
			NSSelector selector = operatorSelectorForString(op);
			if (selector == null) {
				pos = start;
				throw error("operator expected");
			}
			return selector;
		}

		private String parseString(char quote) {
			StringBuilder b = new StringBuilder();
			pos++;
			while (pos < s.length()) {
				char c = s.charAt(pos++);
				if (c == quote) {
					return b.toString();
				}
				if (c == '\\' && pos < s.length()) {
					c = s.charAt(pos++);
					if (c == 'n') {
						c = '\n';
					} else if (c == 't') {
						c = '\t';
					}
				}
				b.append(c);
			}
			throw error("unterminated string");
		}

		private Number parseNumber() {
			int start = pos;
			if (s.charAt(pos) == '-') {
				pos++;
			}
			boolean decimal = false;
			while (pos < s.length()) {
				char c = s.charAt(pos);
				if (Character.isDigit(c)) {
					pos++;
				} else if (c == '.' || c == 'e' || c == 'E') {
					decimal = true;
					pos++;
					if ((c == 'e' || c == 'E') && pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) {
						pos++;
					}
				} else {
					break;
				}
			}
			String text = s.substring(start, pos);
			try {
				if (!decimal) {
					long l = Long.parseLong(text);
					if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
						return Integer.valueOf((int) l);
					}
					return Long.valueOf(l);
				}
				return new BigDecimal(text);
			} catch (NumberFormatException e) {
				return new BigDecimal(text);
			}
		}

		private Object parseArgument() {
			if (pos + 1 >= s.length()) {
				throw error("format character expected after %");
			}
			char f = s.charAt(pos + 1);
			pos += 2;
			if (args == null || argIndex >= args.count()) {
				throw error("not enough arguments");
			}
			Object arg = args.objectAtIndex(argIndex++);
			if (f == '@' || arg instanceof NSKeyValueCoding.Null) {
				return arg;
			}
			if (f == 's') {
				return arg.toString();
			}
			if (f == 'd' || f == 'f') {
				if (arg instanceof Number) {
					return arg;
				}
				String text = arg.toString().trim();
				return f == 'd' ? (Object) Integer.valueOf(text) : (Object) Double.valueOf(text);
			}
			throw error("unknown format %" + f);
		}
	}
}
