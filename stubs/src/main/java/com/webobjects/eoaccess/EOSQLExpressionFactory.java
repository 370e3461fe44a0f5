// Stand-in for WebObjects 5's com.webobjects.eoaccess.EOSQLExpressionFactory: makes the adaptor's SELECT expressions.
package com.webobjects.eoaccess;

import com.webobjects.eocontrol.EOFetchSpecification;
import com.webobjects.foundation.NSArray;

public class EOSQLExpressionFactory {

	/** A SELECT of the attributes of the entity (alias t0) qualified and sorted by the fetch specification. */
	public EOSQLExpression selectStatementForAttributes(NSArray attributes, boolean lock, EOFetchSpecification fetchSpecification, EOEntity entity) {
		EOSQLExpression expression = new EOSQLExpression(entity);
		expression.prepareSelectExpressionWithAttributes(attributes, lock, fetchSpecification);
		return expression;
	}
}
