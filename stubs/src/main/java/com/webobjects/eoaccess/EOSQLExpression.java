// Stand-in for WebObjects 5's com.webobjects.eoaccess.EOSQLExpression: a SELECT for one entity (alias t0), with joins for key paths, the WHERE text of qualifiers, ORDER BY and SQL literals.
package com.webobjects.eoaccess;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOKeyComparisonQualifier;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EONotQualifier;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOQualifierVariable;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSSelector;

public class EOSQLExpression {
	protected EOEntity _entity;
	protected String _statement;
	protected String _listString = "";
	protected String _whereClauseString = "";
	protected String _orderByString;
	protected List _tables = new ArrayList();		// "TABLE alias"
	protected List _joins = new ArrayList();		// "t0.A = t1.B"
	protected Map _aliases = new HashMap();		// relationship path -> alias

	public EOSQLExpression(EOEntity entity) {
		_entity = entity;
		_aliases.put("", "t0");
		_tables.add(entity.externalName() + " t0");
	}

	public String statement() {
		return _statement;
	}

	public void setStatement(String statement) {
		_statement = statement;
	}

	/**
	 * Always false in this stub, so formatValueForAttribute writes every compared value into the
	 * SQL as a literal. In WebObjects the answer follows the flag set by
	 * EOSQLExpression.setUseBindVariables.
	 */
	public boolean useBindVariables() {
		return false;
	}

	public String listString() {
		return _listString;
	}

	/** The WHERE text without "WHERE": the fetch specification's qualifier AND the restricting qualifier; "" when none. */
	public String whereClauseString() {
		return _whereClauseString;
	}

	/** The join conditions of the key paths used, AND-ed; "" when none. */
	public String joinClauseString() {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < _joins.size(); i++) {
			s.append(i > 0 ? " AND " : "").append(_joins.get(i));
		}
		return s.toString();
	}

	/** The ORDER BY text without "ORDER BY"; null when there are no sort orderings. */
	public String orderByString() {
		return _orderByString;
	}

	public String sqlStringForSchemaObjectName(String name) {
		return name;
	}

	public String sqlStringForAttribute(EOAttribute attribute) {
		return "t0." + attribute.columnName();
	}

	/** Builds the whole SELECT: list, tables, joins, WHERE and ORDER BY. */
	public void prepareSelectExpressionWithAttributes(NSArray attributes, boolean lock, EOFetchSpecification fetchSpecification) {
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < attributes.count(); i++) {
			list.append(i > 0 ? ", " : "").append(sqlStringForAttribute((EOAttribute)attributes.objectAtIndex(i)));
		}
		_listString = list.toString();

		NSMutableArray parts = new NSMutableArray();
		if (fetchSpecification != null && fetchSpecification.qualifier() != null) {
			parts.addObject(fetchSpecification.qualifier());
		}
		EOQualifier restricting = _restrictingQualifier(fetchSpecification);
		if (restricting != null) {
			parts.addObject(restricting);
		}
		StringBuffer where = new StringBuffer();
		for (int i = 0; i < parts.count(); i++) {
			where.append(i > 0 ? " AND " : "").append(_sqlStringForTerm((EOQualifier)parts.objectAtIndex(i), true));
		}
		_whereClauseString = where.toString();

		NSArray orderings = fetchSpecification != null ? fetchSpecification.sortOrderings() : null;
		_orderByString = null;
		if (orderings != null && orderings.count() > 0) {
			StringBuffer order = new StringBuffer();
			for (int i = 0; i < orderings.count(); i++) {
				order.append(i > 0 ? ", " : "").append(_sqlStringForSortOrdering((EOSortOrdering)orderings.objectAtIndex(i)));
			}
			_orderByString = order.toString();
		}

		StringBuffer s = new StringBuffer("SELECT ");
		if (fetchSpecification != null && fetchSpecification.usesDistinct()) {
			s.append("DISTINCT ");
		}
		s.append(_listString).append(" FROM ");
		for (int i = 0; i < _tables.size(); i++) {
			s.append(i > 0 ? ", " : "").append(_tables.get(i));
		}
		String joins = joinClauseString();
		if (joins.length() > 0 || _whereClauseString.length() > 0) {
			s.append(" WHERE ");
			if (joins.length() > 0) {
				s.append(joins);
				if (_whereClauseString.length() > 0) {
					s.append(" AND ");
				}
			}
			s.append(_whereClauseString);
		}
		if (_orderByString != null) {
			s.append(" ORDER BY ").append(_orderByString);
		}
		if (lock) {
			s.append(" FOR UPDATE");
		}
		_statement = s.toString();
	}

	/** The entity's restricting qualifier; for a deep fetch the OR of those of the concrete entities sharing its table. */
	protected EOQualifier _restrictingQualifier(EOFetchSpecification fetchSpecification) {
		EOQualifier own = _entity.restrictingQualifier();
		if (own == null || fetchSpecification == null || !fetchSpecification.isDeep() || _entity.subEntities().count() == 0) {
			return own;
		}
		NSMutableArray qualifiers = new NSMutableArray();
		if (!_addRestrictingQualifiers(_entity, qualifiers)) {
			return null;
		}
		if (qualifiers.count() == 0) {
			return own;
		}
		return qualifiers.count() == 1 ? (EOQualifier)qualifiers.objectAtIndex(0) : new EOOrQualifier(qualifiers);
	}

	// false when a concrete entity on the table has no restriction (then nothing restricts)
	protected boolean _addRestrictingQualifiers(EOEntity entity, NSMutableArray qualifiers) {
		if (!entity.isAbstractEntity()) {
			EOQualifier q = entity.restrictingQualifier();
			if (q == null) {
				return false;
			}
			if (!qualifiers.containsObject(q)) {
				qualifiers.addObject(q);
			}
		}
		NSArray subEntities = entity.subEntities();
		for (int i = 0; i < subEntities.count(); i++) {
			EOEntity sub = (EOEntity)subEntities.objectAtIndex(i);
			String table = sub.externalName();
			if (table != null && table.equalsIgnoreCase(_entity.externalName()) && !_addRestrictingQualifiers(sub, qualifiers)) {
				return false;
			}
		}
		return true;
	}

	// ---- qualifiers

	/** The SQL condition of a qualifier, adding joins for the key paths it uses. */
	public String sqlStringForQualifier(EOQualifier qualifier) {
		if (qualifier instanceof EOKeyValueQualifier) {
			return _sqlStringForKeyValueQualifier((EOKeyValueQualifier)qualifier);
		}
		if (qualifier instanceof EOKeyComparisonQualifier) {
			EOKeyComparisonQualifier q = (EOKeyComparisonQualifier)qualifier;
			String left = _columnForKeyPath(q.leftKey());
			String right = _columnForKeyPath(q.rightKey());
			NSSelector selector = q.selector();
			if (_is(selector, EOQualifier.QualifierOperatorCaseInsensitiveLike)) {
				return "UPPER(" + left + ") LIKE UPPER(" + right + ")";
			}
			return left + " " + _operator(selector) + " " + right;
		}
		if (qualifier instanceof EOAndQualifier || qualifier instanceof EOOrQualifier) {
			boolean and = qualifier instanceof EOAndQualifier;
			NSArray qualifiers = and ? ((EOAndQualifier)qualifier).qualifiers() : ((EOOrQualifier)qualifier).qualifiers();
			if (qualifiers.count() == 0) {
				return and ? "1 = 1" : "1 = 0";
			}
			StringBuffer s = new StringBuffer();
			for (int i = 0; i < qualifiers.count(); i++) {
				s.append(i > 0 ? (and ? " AND " : " OR ") : "").append(_sqlStringForTerm((EOQualifier)qualifiers.objectAtIndex(i), and));
			}
			return s.toString();
		}
		if (qualifier instanceof EONotQualifier) {
			return "NOT (" + sqlStringForQualifier(((EONotQualifier)qualifier).qualifier()) + ")";
		}
		throw new IllegalArgumentException("EOSQLExpression: cannot turn " + qualifier + " into SQL");
	}

	// a qualifier as one term of an AND (ORs parenthesized) or of an OR (ANDs parenthesized)
	protected String _sqlStringForTerm(EOQualifier qualifier, boolean inAnd) {
		String sql = sqlStringForQualifier(qualifier);
		boolean compound = inAnd ? (qualifier instanceof EOOrQualifier) : (qualifier instanceof EOAndQualifier);
		if (compound && ((inAnd ? ((EOOrQualifier)qualifier).qualifiers() : ((EOAndQualifier)qualifier).qualifiers()).count() > 1)) {
			return "(" + sql + ")";
		}
		return sql;
	}

	protected String _sqlStringForKeyValueQualifier(EOKeyValueQualifier qualifier) {
		Object value = qualifier.value();
		NSSelector selector = qualifier.selector();
		if (value instanceof EOQualifierVariable) {
			throw new IllegalStateException("EOSQLExpression: qualifier " + qualifier + " has an unbound variable");
		}
		Object[] resolved = _resolveKeyPath(qualifier.key());
		String alias = (String)resolved[0];
		if (resolved[2] instanceof EOAttribute) {
			EOAttribute attribute = (EOAttribute)resolved[2];
			return _comparison(alias + "." + attribute.columnName(), selector, value, attribute);
		}
		EORelationship relationship = (EORelationship)resolved[2];
		boolean equal = _is(selector, EOQualifier.QualifierOperatorEqual);
		if (!equal && !_is(selector, EOQualifier.QualifierOperatorNotEqual)) {
			throw new IllegalArgumentException("EOSQLExpression: relationship key " + qualifier.key() + " takes only = and <>");
		}
		NSArray joins = relationship.joins();
		NSDictionary key = null;
		if (value != null && value != NSKeyValueCoding.NullValue) {
			key = _primaryKeyForObject(value, relationship.destinationEntity());
			if (key == null) {
				// an object not yet saved: no row refers to it
				return equal ? "1 = 0" : "1 = 1";
			}
		}
		StringBuffer s = new StringBuffer();
		if (relationship.isToMany()) {
			// compare the destination's primary key through a join
			String destinationAlias = _aliasForRelationship((String)resolved[1], alias, relationship);
			NSArray keyAttributes = relationship.destinationEntity().primaryKeyAttributes();
			for (int i = 0; i < keyAttributes.count(); i++) {
				EOAttribute attribute = (EOAttribute)keyAttributes.objectAtIndex(i);
				Object v = key != null ? key.objectForKey(attribute.name()) : null;
				s.append(i > 0 ? (equal ? " AND " : " OR ") : "").append(_comparison(destinationAlias + "." + attribute.columnName(), selector, v, attribute));
			}
		} else {
			for (int i = 0; i < joins.count(); i++) {
				EOJoin join = (EOJoin)joins.objectAtIndex(i);
				Object v = null;
				if (key != null) {
					v = key.objectForKey(join.destinationAttribute().name());
					if (v == null) {
						v = NSKeyValueCoding.Utility.valueForKey(value, join.destinationAttribute().name());
					}
				}
				s.append(i > 0 ? (equal ? " AND " : " OR ") : "").append(_comparison(alias + "." + join.sourceAttribute().columnName(), selector, v, join.sourceAttribute()));
			}
		}
		return (joins.count() > 1 || relationship.isToMany()) ? "(" + s + ")" : s.toString();
	}

	protected NSDictionary _primaryKeyForObject(Object value, EOEntity destination) {
		if (value instanceof EOEnterpriseObject) {
			EOEnterpriseObject eo = (EOEnterpriseObject)value;
			if (eo.editingContext() == null) {
				return null;
			}
			EOGlobalID gid = eo.editingContext().globalIDForObject(eo);
			return gid != null ? destination.primaryKeyForGlobalID(gid) : null;
		}
		if (value instanceof EOGlobalID) {
			return destination.primaryKeyForGlobalID((EOGlobalID)value);
		}
		if (value instanceof NSDictionary) {
			return (NSDictionary)value;
		}
		throw new IllegalArgumentException("EOSQLExpression: cannot compare a relationship with " + value);
	}

	protected String _comparison(String column, NSSelector selector, Object value, EOAttribute attribute) {
		boolean isNull = value == null || value == NSKeyValueCoding.NullValue;
		if (_is(selector, EOQualifier.QualifierOperatorLike) || _is(selector, EOQualifier.QualifierOperatorCaseInsensitiveLike)) {
			if (isNull) {
				return column + " IS NULL";
			}
			String pattern = _quote(value.toString().replace('*', '%').replace('?', '_'));
			if (_is(selector, EOQualifier.QualifierOperatorCaseInsensitiveLike)) {
				return "UPPER(" + column + ") LIKE UPPER(" + pattern + ")";
			}
			return column + " LIKE " + pattern;
		}
		String operator = _operator(selector);
		if (isNull) {
			if (operator.equals("=")) {
				return column + " IS NULL";
			}
			if (operator.equals("<>")) {
				return column + " IS NOT NULL";
			}
		}
		return column + " " + operator + " " + formatValueForAttribute(value, attribute);
	}

	protected String _operator(NSSelector selector) {
		if (_is(selector, EOQualifier.QualifierOperatorEqual)) {
			return "=";
		}
		if (_is(selector, EOQualifier.QualifierOperatorNotEqual)) {
			return "<>";
		}
		if (_is(selector, EOQualifier.QualifierOperatorLessThan)) {
			return "<";
		}
		if (_is(selector, EOQualifier.QualifierOperatorGreaterThan)) {
			return ">";
		}
		if (_is(selector, EOQualifier.QualifierOperatorLessThanOrEqualTo)) {
			return "<=";
		}
		if (_is(selector, EOQualifier.QualifierOperatorGreaterThanOrEqualTo)) {
			return ">=";
		}
		if (_is(selector, EOQualifier.QualifierOperatorLike)) {
			return "LIKE";
		}
		throw new IllegalArgumentException("EOSQLExpression: unknown operator " + (selector != null ? selector.name() : null));
	}

	protected static boolean _is(NSSelector selector, NSSelector operator) {
		return selector != null && operator != null && selector.name().equals(operator.name());
	}

	// ---- key paths

	protected String _columnForKeyPath(String keyPath) {
		Object[] resolved = _resolveKeyPath(keyPath);
		if (!(resolved[2] instanceof EOAttribute)) {
			throw new IllegalArgumentException("EOSQLExpression: " + keyPath + " is not an attribute of " + _entity.name());
		}
		return resolved[0] + "." + ((EOAttribute)resolved[2]).columnName();
	}

	/** {alias, relationship path, EOAttribute or EORelationship} for a key path: relationships before the last key become joins. */
	protected Object[] _resolveKeyPath(String keyPath) {
		String[] keys = keyPath.split("\\.");
		EOEntity entity = _entity;
		String path = "";
		String alias = "t0";
		for (int i = 0; i < keys.length; i++) {
			boolean last = i == keys.length - 1;
			if (last) {
				EOAttribute attribute = entity.attributeNamed(keys[i]);
				if (attribute != null) {
					return new Object[] { alias, path, attribute };
				}
			}
			EORelationship relationship = entity.relationshipNamed(keys[i]);
			if (relationship == null) {
				throw new IllegalArgumentException("EOSQLExpression: no attribute or relationship '" + keys[i] + "' in key path '" + keyPath + "' of " + _entity.name());
			}
			NSArray components = relationship.isFlattened() ? relationship.componentRelationships() : new NSArray(relationship);
			int count = components.count();
			for (int j = 0; j < count; j++) {
				EORelationship component = (EORelationship)components.objectAtIndex(j);
				if (last && j == count - 1) {
					return new Object[] { alias, path, component };
				}
				alias = _aliasForRelationship(path, alias, component);
				path = path.length() > 0 ? path + "." + component.name() : component.name();
				entity = component.destinationEntity();
			}
		}
		throw new IllegalArgumentException("EOSQLExpression: empty key path");
	}

	/** The alias of a relationship's destination table, adding the table and its join conditions the first time. */
	protected String _aliasForRelationship(String path, String sourceAlias, EORelationship relationship) {
		String newPath = path.length() > 0 ? path + "." + relationship.name() : relationship.name();
		String alias = (String)_aliases.get(newPath);
		if (alias == null) {
			alias = "t" + _aliases.size();
			_aliases.put(newPath, alias);
			_tables.add(relationship.destinationEntity().externalName() + " " + alias);
			NSArray joins = relationship.joins();
			for (int i = 0; i < joins.count(); i++) {
				EOJoin join = (EOJoin)joins.objectAtIndex(i);
				_joins.add(sourceAlias + "." + join.sourceAttribute().columnName() + " = " + alias + "." + join.destinationAttribute().columnName());
			}
		}
		return alias;
	}

	protected String _sqlStringForSortOrdering(EOSortOrdering ordering) {
		String column = _columnForKeyPath(ordering.key());
		NSSelector selector = ordering.selector();
		boolean caseInsensitive = _is(selector, EOSortOrdering.CompareCaseInsensitiveAscending) || _is(selector, EOSortOrdering.CompareCaseInsensitiveDescending);
		boolean descending = _is(selector, EOSortOrdering.CompareDescending) || _is(selector, EOSortOrdering.CompareCaseInsensitiveDescending);
		return (caseInsensitive ? "UPPER(" + column + ")" : column) + (descending ? " DESC" : " ASC");
	}

	// ---- literals

	/** The SQL literal of a value: 'text', numbers as they are, TRUE/FALSE, TIMESTAMP '...', X'hex', NULL. */
	public String formatValueForAttribute(Object value, EOAttribute attribute) {
		if (value == null || value == NSKeyValueCoding.NullValue) {
			return "NULL";
		}
		if (value instanceof String) {
			return _quote((String)value);
		}
		if (value instanceof NSData || value instanceof byte[]) {
			byte[] bytes = value instanceof NSData ? ((NSData)value).bytes() : (byte[])value;
			StringBuffer s = new StringBuffer("X'");
			for (int i = 0; i < bytes.length; i++) {
				s.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16)).append(Character.forDigit(bytes[i] & 0xf, 16));
			}
			return s.append("'").toString();
		}
		if (value instanceof Boolean) {
			// H2 compares no BOOLEAN with a number or text column: 1/0 and 'Y'/'N' there (the project's stored booleans)
			boolean b = ((Boolean)value).booleanValue();
			String type = attribute != null && attribute.externalType() != null ? attribute.externalType().toLowerCase() : "boolean";
			if (type.startsWith("char") || type.startsWith("varchar")) {
				return b ? "'Y'" : "'N'";
			}
			if (!type.startsWith("bool") && !type.startsWith("bit")) {
				return b ? "1" : "0";
			}
			return b ? "TRUE" : "FALSE";
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal)value).toPlainString();
		}
		if (value instanceof Number) {
			return value.toString();
		}
		if (value instanceof java.util.Date) {
			return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((java.util.Date)value) + "'";
		}
		return _quote(value.toString());
	}

	protected String _quote(String s) {
		StringBuffer quoted = new StringBuffer("'");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			quoted.append(c);
			if (c == '\'') {
				quoted.append('\'');
			}
		}
		return quoted.append("'").toString();
	}
}
