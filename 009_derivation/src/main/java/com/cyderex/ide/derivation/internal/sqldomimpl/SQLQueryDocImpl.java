/*
 * Serves as the owning document of the SQL DOM: it builds typed elements from tag names by
 * reflection, takes them as children, and finally rewrites the top-level select aliases.
 * createElement maps a tag to its implementation class and passes this document to that class's
 * constructor, so each created element knows its owner. The alias map belongs to the document and
 * survives across calls, so each alias is shortened and made unique once and then reused.
 */
package com.cyderex.ide.derivation.internal.sqldomimpl;

import com.cyderex.ide.derivation.internal.sqldom.SQLDomElement;
import com.cyderex.ide.derivation.internal.sqldom.SQLExpression;
import com.cyderex.ide.derivation.internal.sqldom.SQLQueryDoc;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.tree.DefaultDocument;

public class SQLQueryDocImpl extends DefaultDocument implements SQLQueryDoc {
	
	private static final int MAX_ALIAS_LENGTH = 30;
	
	/**
	 * Keys are tag names and values are implementation classes; each class must have a public
	 * constructor taking a SQLQueryDocImpl.
	 */
	private static HashMap DOM_ELEMENT_TYPES_MAP = new HashMap(11);
	

	
	static {
		DOM_ELEMENT_TYPES_MAP.put("AggregateOperator", SQLAggregateOperatorImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("ComparisonOperator", SQLComparisonOperatorImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("Constant", SQLConstantImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("Expression", SQLExpressionImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("FromClause", SQLFromClauseImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("GroupByClause", SQLGroupByClauseImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("HavingClause", SQLHavingClauseImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("LogicalOperand", SQLLogicalOperandImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("LogicalOperator", SQLLogicalOperatorImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("Operand", SQLOperandImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("Operator", SQLOperatorImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("SelectClause", SQLSelectClauseImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("SelectStatement", SQLSelectStatementImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("Query", SQLQueryImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("Table", SQLTableImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("Variable", SQLVariableImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("WhereClause", SQLWhereClauseImpl.class);
		DOM_ELEMENT_TYPES_MAP.put("JoinColumn", SQLJoinColumnImpl.class);
	}
	
	/**
	 * Maps each alias seen to its final, length-limited unique form; its values are what later
	 * aliases are checked against.
	 */
	private Map<String, String> queryAliases = new HashMap<String, String>();
	
	
	public SQLDomElement createElement(String tagName) {
		Class elemClass = (Class) DOM_ELEMENT_TYPES_MAP.get(tagName);
		if( elemClass != null ) {
			try {
		        Constructor cnst = elemClass.getConstructor(new Class[] {SQLQueryDocImpl.class});
		        return (SQLDomElement) cnst.newInstance(new Object[] { this });
			} catch( Exception e ) {
				e.printStackTrace();
				// Reached when a registered class lacks the expected constructor or fails while
				// constructing; unknown tags return null instead.
				throw new IllegalStateException("No class associated found for tag '" + tagName + "'");
			}
		} else {
			return null;
		}
	}
	
	public void add(SQLDomElement element) {
		super.add((SQLDomElementImpl)element);
	}
	
	public void updateSelectClauseAliases() {
		// The select expressions of the top-level statement are renamed (the parser calls this last).
		List<SQLExpression> expressions = this.selectNodes("Query/SelectStatement/SelectClause/Expression");
		for (SQLExpression expr: expressions) {
			expr.addAlias(getRealAlias(expr.valueOf("@alias")));			
		}	
	}
	
	private String getRealAlias(String alias){
		String result = queryAliases.get(alias);
		if(result==null){
			result = StringUtils.substring(alias, 0, MAX_ALIAS_LENGTH);
			int suffix = 2;
			// Example: two different 35-character aliases sharing their first 30 characters give
			// the first 30, then the first 29 plus "2"; a third gives the first 29 plus "3", since
			// each pass trims as many characters as the new number has.
			while (queryAliases.containsValue(result)){
				result = result.substring(0,result.length() - Integer.toString(suffix).length()) + suffix;
				suffix ++;
			}
			queryAliases.put(alias, result);
			return result;
		}
		else
			return result;
	}


}
