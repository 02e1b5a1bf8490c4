/*
 * Translates a dom4j query tree of SQL elements into SQL text for the dialect of one database. The
 * constructor resolves a Hibernate Dialect from the database's type. getQuery then walks each
 * SelectStatement through select, from, where, group by and having, while getAttributeFormula
 * renders only the expression aliased DER_ATTR, without table aliases. Every process method
 * appends to one shared buffer, and several rewrite the tail they have just written
 * (concatenations, LIKE patterns, multi-column counts) by remembering the buffer length first.
 * Join conditions found while building the from clause are handed to the where clause, so from
 * must be processed before where.
 */
package com.cyderex.ide.derivation.generators;

import com.cyderex.commons.db.DBException;
import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.derivation.DerivationException;
import com.cyderex.ide.derivation.internal.sqldom.SQLAggregateOperator;
import com.cyderex.ide.derivation.internal.sqldom.SQLComparisonOperator;
import com.cyderex.ide.derivation.internal.sqldom.SQLConstant;
import com.cyderex.ide.derivation.internal.sqldom.SQLDomElement;
import com.cyderex.ide.derivation.internal.sqldom.SQLExpression;
import com.cyderex.ide.derivation.internal.sqldom.SQLFromClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLGroupByClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLHavingClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLLogicalOperand;
import com.cyderex.ide.derivation.internal.sqldom.SQLLogicalOperator;
import com.cyderex.ide.derivation.internal.sqldom.SQLOperand;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectStatement;
import com.cyderex.ide.derivation.internal.sqldom.SQLTable;
import com.cyderex.ide.derivation.internal.sqldom.SQLVariable;
import com.cyderex.ide.derivation.internal.sqldom.SQLWhereClause;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.function.SQLFunction;
import org.hibernate.sql.JoinFragment;
import org.hibernate.sql.JoinType;
import org.hibernate.type.TypeResolver;

public class ViewGenerator {

	/**
	 * Values come in true/false pairs, so toBoolean reads an even index as true and an odd index
	 * as false; "N" appears twice but indexOf finds its first, odd, position.
	 */
	private static final String[] VALID_BOOLEAN_VALUES = new String[] {"TRUE",
			"FALSE", "1", "0", "T", "F", "Y", "N", "YES", "NO", "S", "N"};

	/**
	 * Marker written into the buffer where a || operator stood, later split out to build the
	 * concat arguments; it must not occur in real SQL text.
	 */
	private static final String OPERAND_SEPARATOR = "_$$_OP_$$_";

	/**
	 * Root element whose SelectStatement children are rendered.
	 */
	private Element queryDoc;

	private Dialect sqlDialect;

	/**
	 * Output shared by all process methods; getQuery and getAttributeFormula replace it, so calls
	 * on one instance must not overlap.
	 */
	private StringBuffer sql;

	/**
	 * A SQL string literal, passed as a concat argument to build LIKE patterns.
	 */
	private static final String LIKE_CHAR = "'%'";
	
	/**
	 * Overwritten in the constructor with the dialect's cast type name for VARCHAR, used when
	 * casting aggregated columns.
	 */
	private String varcharType = "varchar";

	/**
	 * Supplies the database type in the constructor and resolves attribute ids found in Variable
	 * elements.
	 */
	private IDatabase db;

	/**
	 * True only while getAttributeFormula renders operands; getQName then omits the table alias
	 * prefix.
	 */
	private boolean ignoreAliases;

	public ViewGenerator(Element queryDoc, IDatabase db)
			throws DerivationException {
		this.queryDoc = queryDoc;
		this.db = db;
		try {
			IDBType dbType = DBPlugin.getDefault().getDBConfig()
					.getDBTypeByName(db.valueOf("@type"));
			sqlDialect = DBPlugin.getDefault().getDialect(dbType);
		} catch (DBException e) {
			throw new DerivationException(
					"Unable to load the SQL dialect class of the current database "
							+ db.valueOf("@id"), e);
		}
        varcharType = sqlDialect.getCastTypeName(Types.VARCHAR);
	}

	/**
	 * Statements are appended with no separator between them, so a document normally holds a
	 * single SelectStatement.
	 */
	public String getQuery() throws DerivationException {
		this.sql = new StringBuffer();

		List<Element> selectStmts = this.queryDoc
				.selectNodes("SelectStatement");
		for (Element selectStmt : selectStmts) {
			processSelectStatement((SQLSelectStatement) selectStmt);
		}
		return sql.toString();
	}

	/**
	 * Returns null when no expression carries the DER_ATTR alias; otherwise returns only that
	 * expression's text, without the alias and without table prefixes on columns.
	 */
	public String getAttributeFormula() throws DerivationException {
		this.sql = new StringBuffer();
		String derAttrColumnName = "DER_ATTR".toUpperCase();
		SQLSelectStatement selectStmt = (SQLSelectStatement) this.queryDoc
				.selectSingleNode("SelectStatement");
		SQLSelectClause selectClause = (SQLSelectClause) selectStmt
				.selectElement("SelectClause");
		SQLExpression expr = (SQLExpression) selectClause
				.selectElement("Expression[@alias='" + derAttrColumnName
						+ "']");
		// The alias is compared case-sensitively, so upper case is tried first and then lower
		// case; a mixed-case alias is not found.
		if (expr == null) {
			derAttrColumnName = derAttrColumnName.toLowerCase();
			expr = (SQLExpression) selectClause
					.selectElement("Expression[@alias='" + derAttrColumnName
							+ "']");
		}
		if (expr == null) {
			return null;
		}
		boolean concatOperand = false;
		for (Iterator iterator = expr.selectElements("Operand|Operator")
				.iterator(); iterator.hasNext();) {
			SQLDomElement elem = (SQLDomElement) iterator.next();
			if (elem instanceof SQLOperand) {
				// The flag is switched on only around each operand, so columns come out as bare
				// quoted names, and it is switched off again so later getQuery calls on this
				// instance still qualify columns.
				this.ignoreAliases = true;
				processOperand((SQLOperand) elem);
				this.ignoreAliases = false;
			} else if(!"||".equals(elem.valueOf("."))) {
				this.append(" " + elem.valueOf(".") + " ");
			} else {
				this.append(OPERAND_SEPARATOR);
				concatOperand = true;
			}
		}
		// The buffer holds only this formula, since it was reset above; splitting on the marker
		// gives one argument per side of each ||. For example, a || b yields the texts for a and
		// b, which the dialect's concat function renders in its own syntax.
		if(concatOperand) {
			List args = Arrays.asList(StringUtils.splitByWholeSeparator(sql.toString(), OPERAND_SEPARATOR));
			String typeName = args.getClass().getName(); 
			SQLFunction concat = sqlDialect.getFunctions().get("concat");
			return concat.render(new TypeResolver().heuristicType(typeName), args, null);
		}
		return sql.toString();
	}

	private void processSelectStatement(SQLSelectStatement selectStmt)
			throws DerivationException {
		// A statement nested in a LogicalOperand is a subquery and is wrapped in parentheses.
		boolean logicalOperand = selectStmt.getParentElement() instanceof SQLLogicalOperand;
		if (logicalOperand) {
			this.append("(");
		}
		processSelectClause((SQLSelectClause) selectStmt
				.selectElement("SelectClause"));
		// The from clause returns the join conditions of dialects that express outer joins in the
		// where clause; processWhereClause merges them with the user conditions.
		String joinContribution = processFromClause((SQLFromClause) selectStmt
				.selectElement("FromClause"));
		processWhereClause((SQLWhereClause) selectStmt
				.selectElement("WhereClause"), joinContribution);
		processGroupBy((SQLGroupByClause) selectStmt
				.selectElement("GroupByClause"));
		processHavingClause((SQLHavingClause) selectStmt
				.selectElement("HavingClause"));
		if (logicalOperand) {
			this.append(")");
		}
	}

	private void processSelectClause(SQLSelectClause selectClause)
			throws DerivationException {
		append("select ");
		if (selectClause.valueOf("@distinct").equals("true")) {
			append("distinct ");
		}
		List<SQLDomElement> exprs = selectClause
				.selectElements("Expression");
		for (Iterator<SQLDomElement> iter = exprs
				.iterator(); iter.hasNext();) {
			processExpression((SQLExpression) iter.next());
			if (iter.hasNext()) {
				append(", ");
			}
		}

	}

	/**
	 * Each root table is listed with its alias, and the tables joining it are attached to it
	 * depth-first through processFromFragment. Tables already attached are skipped when the loop
	 * reaches them. Returns the collected join where-fragments with a leading "and " removed, or
	 * an empty string for dialects that place joins in the from clause.
	 */
	private String processFromClause(SQLFromClause fromClause) {
		StringBuffer joinContribution = new StringBuffer();
		append("\nfrom ");
		List<SQLDomElement> tables = fromClause.selectElements("Table");
		// Sorting puts join roots before the tables that join them, so joining tables are reached
		// through their root rather than being comma-listed.
		tables = sortTables(tables);
		Set<SQLDomElement> processedTables = new HashSet<SQLDomElement>();
		for (int i = 0; i < tables.size(); i++) {
			SQLTable table = (SQLTable) tables.get(i);
			if (!processedTables.contains(table)) {
				List<SQLTable> joinTables = getNextJoinedTables(table, tables,
						processedTables);
				processedTables.add(table);
				String alias = table.valueOf("@alias");
				String tableName = getQuotedName(table.valueOf("@name"));

				// Position 0 always holds an unprocessed table, so the comma goes before every
				// later root table.
				if (i > 0) {
					append(",\n        ");
				}
				append(" " + tableName + " " + alias + " ");
				if (!joinTables.isEmpty()) {
					for (SQLTable joinTable : joinTables) {
						if (!processedTables.contains(joinTable)) {
							processFromFragment(joinTable, table, tables,
									processedTables, joinContribution);
						}
					}
				}
			}
		}
		String result = joinContribution.toString().trim();
		if (result.startsWith("and ")) {
			result = result.substring(4);
		}
		return result;

	}

	private List<SQLTable> getNextJoinedTables(SQLTable table,
			List<SQLDomElement> tables, Set<SQLDomElement> processedTables) {
		String tableName = table.valueOf("@name");
		List<SQLTable> result = new ArrayList<SQLTable>();
		for (Iterator iter = tables.iterator(); iter.hasNext();) {
			SQLTable iTable = (SQLTable) iter.next();
			if (!processedTables.contains(iTable)
					&& iTable.valueOf("@join").equals(tableName)) {
				result.add(iTable);
			}
		}
		return result;
	}

	private void processFromFragment(SQLTable table, SQLTable joinTable,
			List<SQLDomElement> tables, Set<SQLDomElement> processedTables,
			StringBuffer joinContribution) {
		JoinFragment jf = sqlDialect.createOuterJoinFragment();
		List<String> fkCols = new ArrayList<String>();
		List<String> pkCols = new ArrayList<String>();
		for (SQLDomElement jc : table.selectElements("JoinColumn")) {
			fkCols.add(joinTable.valueOf("@alias") + "."
					+ getQuotedName(jc.valueOf("@targetColumn")));
			pkCols.add(getQuotedName(jc.valueOf("@column")));
		}
		int joinType = -1;
		if (table.valueOf("@joinType").equals("left")) {
			joinType = JoinFragment.LEFT_OUTER_JOIN;
		} else {
			joinType = JoinFragment.INNER_JOIN;
		}
		String alias = table.valueOf("@alias");
		String tableName = getQuotedName(table.valueOf("@name"));
		jf.addJoin(tableName, alias,
				fkCols.toArray(ArrayUtils.EMPTY_STRING_ARRAY),
				pkCols.toArray(ArrayUtils.EMPTY_STRING_ARRAY),
				JoinType.parse(joinType));
		// An empty where fragment means the dialect writes the join into the from fragment, so it
		// starts on its own indented line.
		String whereFragment = jf.toWhereFragmentString();
		if (StringUtils.isBlank(whereFragment)) {
			append("\n              ");
		}
		append(jf.toFromFragmentString());
		joinContribution.append(whereFragment);
		// Marking before recursing keeps getNextJoinedTables from returning this table again, then
		// the tables joining this one are attached in turn.
		processedTables.add(table);
		List<SQLTable> nextTables = getNextJoinedTables(table, tables,
				processedTables);
		if (!nextTables.isEmpty()) {
			for (SQLTable nextTable : nextTables) {
				if (!processedTables.contains(nextTable)) {
					processFromFragment(nextTable, table, tables,
							processedTables, joinContribution);
				}
			}
		}
	}

	private List<SQLDomElement> sortTables(List<SQLDomElement> tables) {
		List<SQLDomElement> result = new ArrayList<SQLDomElement>();
		List<SQLDomElement> unJoined = new ArrayList<SQLDomElement>();
		List<SQLDomElement> joining = new ArrayList<SQLDomElement>();
		for (Iterator iterator = tables.iterator(); iterator.hasNext();) {
			SQLDomElement table = (SQLDomElement) iterator.next();
			if (StringUtils.isBlank(table.valueOf("@join"))) {
				String name = table.valueOf("@name");
				boolean joined = false;
				for (SQLDomElement t : tables) {
					if (name.equals(t.valueOf("@join"))) {
						joined = true;
						break;
					}
				}
				if (joined) {
					result.add(table);
				} else {
					unJoined.add(table);
				}
			} else {
				joining.add(table);
			}
		}
		result.addAll(joining);
		// Tables that neither join nor are joined go in front, keeping their order, and the rest
		// follow, with joined tables ahead of the tables that join them. Example: A, B(join=A), C
		// gives C, A, B.
		result.addAll(0, unJoined);
		return result;
	}

	private void processWhereClause(SQLWhereClause whereClause,
			String joinContribution) throws DerivationException {
		// Without a where clause a "where" keyword is still needed when joins produced conditions.
		if (whereClause == null) {
			if (!StringUtils.isBlank(joinContribution)) {
				append("\nwhere ");
				append(joinContribution);
			}
			return;
		}
		// A where clause nested in a LogicalOperand is a parenthesised condition group and takes
		// no keyword.
		if (!(whereClause.getParentElement() instanceof SQLLogicalOperand)) {
			append("\nwhere ");
		}
		boolean bracketed = whereClause.valueOf("@bracketed").equals("true");
		// When join conditions precede, the user conditions are forced into parentheses after "
		// and ", so an "or" among them cannot bind to the join conditions.
		if (!StringUtils.isBlank(joinContribution)) {
			append(joinContribution + "\n");
			bracketed = true;
		}
		if (bracketed) {
			if (StringUtils.isNotBlank(joinContribution)) {
				append(" and \n     ");
			}
			append("(");
		}
		for (Iterator iterator = whereClause.selectElements(
				"LogicalOperand|LogicalOperator").iterator(); iterator
				.hasNext();) {
			SQLDomElement elem = (SQLDomElement) iterator.next();
			if (elem instanceof SQLLogicalOperand) {
				processLogicalOperand((SQLLogicalOperand) elem);
			} else if (elem instanceof SQLLogicalOperator) {
				processLogicalOperator((SQLLogicalOperator) elem);
			}
		}
		if (bracketed) {
			append(")");
		}
	}

	/**
	 * The start position lets a concatenation replace exactly the text this expression wrote; a
	 * nested expression has already turned its own markers into concat text, so the outer split
	 * sees only its own. After the optional alias, an extra select column DER_ATTR_BLOB is added
	 * when the first variable names a blob column.
	 */
	private void processExpression(SQLExpression expr)
			throws DerivationException {
		int expressionStart = sql.length();
		boolean concatOperand = false;
		for (Iterator iterator = expr.selectElements("Operand|Operator")
				.iterator(); iterator.hasNext();) {
			SQLDomElement elem = (SQLDomElement) iterator.next();
			if (elem instanceof SQLOperand) {
				processOperand((SQLOperand) elem);
			} else if(!"||".equals(elem.valueOf(".")) ) {
				append(" " + elem.valueOf(".") + " ");
			} else {
				this.append(OPERAND_SEPARATOR);
				concatOperand = true;
			}
		}
		if(concatOperand) {
			SQLFunction concat = sqlDialect.getFunctions().get("concat");
			String lastChunck = sql.substring(expressionStart);
			List args = Arrays.asList(StringUtils.splitByWholeSeparator(lastChunck, OPERAND_SEPARATOR));
			String typeName = args.getClass().getName();
			String concatExpression = concat.render(new TypeResolver().heuristicType(typeName), args, null);
			// The leading space stands in for the space lost when the chunk is replaced.
			sql.replace(expressionStart, sql.length(), " "+concatExpression);
		}
		if (StringUtils.isNotBlank(expr.valueOf("@alias"))) {
			append(" as " + getQuotedName(expr.valueOf("@alias")));
		}
		SQLVariable var = (SQLVariable) expr.selectElement("Operand/Variable");
		if (var != null && !StringUtils.isBlank(var.getBlobColumn())) {			
			append(", "+ var.getTable()+"."+getQuotedName(var.getBlobColumn()) + " as " + getQuotedName("DER_ATTR_BLOB"));
		}
	}

	/**
	 * An operand holding a nested expression is parenthesised; its Variable, Constant and
	 * Expression children are rendered in document order.
	 */
	private void processOperand(SQLOperand operand) throws DerivationException {
		boolean expression = !operand.selectElements("Expression").isEmpty();
		if (expression) {
			append("(");
		}
		for (Iterator iterator = operand.selectElements(
				"Variable|Constant|Expression").iterator(); iterator.hasNext();) {
			SQLDomElement elem = (SQLDomElement) iterator.next();
			if (elem instanceof SQLVariable) {
				processVariable((SQLVariable) elem);
			} else if (elem instanceof SQLConstant) {
				processConstant((SQLConstant) elem);
			} else {
				processExpression((SQLExpression) elem);
			}
		}
		if (expression) {
			append(")");
		}
	}

	/**
	 * Without a preceding AggregateOperator sibling the variable is rendered as a plain qualified
	 * column. Otherwise the first variable opens the lowercased function, with "distinct " for
	 * count; a lone variable goes in as is, while several are each cast to the dialect's varchar
	 * type and separated by commas, and the last one closes the parenthesis.
	 */
	private void processVariable(SQLVariable variable) {
		SQLAggregateOperator agrOperator = (SQLAggregateOperator) variable
				.selectElement("preceding-sibling::AggregateOperator");
		if (agrOperator != null) {
			boolean count = agrOperator.valueOf(".").equalsIgnoreCase("count");
			SQLVariable lastVar = (SQLVariable) variable.selectElement("preceding-sibling::Variable[1]");
			SQLVariable nextVar = (SQLVariable) variable.selectElement("following-sibling::Variable[1]");
			if(lastVar == null) {
				append(agrOperator.valueOf(".").toLowerCase());
				append("(");
				if(count) {
					append("distinct ");
				}
			} 
			if(lastVar == null && nextVar == null) {
				append(getQName(variable));
			} else {
				SQLFunction cast = sqlDialect.getFunctions().get("cast");
				if(cast != null) {
					append("cast(" + getQName(variable) + " as " + varcharType + ")");
				}
			}
			// With count over several columns, the text after the last "count(distinct" is split
			// on commas and rejoined through concat with '_$$_' between the parts, so
			// count(distinct ...) receives one argument. For example, casts of a.x and b.y become
			// concat(cast(a.x ...), '_$$_', cast(b.y ...)) in the dialect's syntax.
			if(nextVar == null) {
				  if(lastVar!=null && count) {
					SQLFunction concat = sqlDialect.getFunctions().get("concat");
					String toSearch = "count(distinct";
					int distinctVarsPos = sql.lastIndexOf(toSearch) + toSearch.length();
					String lastChunck = sql.substring(distinctVarsPos);
					String[] vars = StringUtils.split(lastChunck, ",");
					List args = new ArrayList();
					for (int i = 0; i < vars.length; i++) {
						args.add(vars[i]);
						if(i < vars.length-1) {
							args.add("'_$$_'");
						}
					}
					String typeName = args.getClass().getName(); 
					sql.replace(distinctVarsPos, sql.length(), " "+concat.render(new TypeResolver().heuristicType(typeName), args, null));
				  }
				  append(")");
			} else {
				  append(",");
			}
		} else {
			append(getQName(variable));
		}
	}

	/**
	 * Children are rendered in document order, so a left expression, the comparison operator and
	 * the right side come out as written.
	 */
	private void processLogicalOperand(SQLLogicalOperand logicalOperand)
			throws DerivationException {
		List<SQLDomElement> elems = logicalOperand
				.selectElements("WhereClause|HavingClause|Expression|ComparisonOperator|SelectStatement");
		for (SQLDomElement elem : elems) {
			if (elem instanceof SQLWhereClause) {
				processWhereClause((SQLWhereClause) elem, null);
			} else if (elem instanceof SQLHavingClause) {
				processHavingClause((SQLHavingClause) elem);
			} else if (elem instanceof SQLExpression) {
				processConcatenate(elem);
			} else if (elem instanceof SQLComparisonOperator) {
				processComparisonOperator((SQLComparisonOperator) elem);
			} else if (elem instanceof SQLSelectStatement) {
				processConcatenate(elem);
			}
		}
	}

	/**
	 * Renders the element, then checks whether it follows a CONTAINS, BEGINSWITH or ENDSWITH
	 * operator, which processComparisonOperator turns into like. If so, and the dialect has
	 * concat, the just-written text is rebuilt as a pattern: CONTAINS gives '%', value, '%';
	 * BEGINSWITH gives value, '%'; ENDSWITH gives '%', value.
	 */
	private void processConcatenate(SQLDomElement elem) throws DerivationException {
		int pos = sql.length();
		if(elem instanceof SQLExpression) {
			processExpression((SQLExpression) elem);
		} else if(elem instanceof SQLSelectStatement) {
			processSelectStatement((SQLSelectStatement) elem);
		}
		SQLDomElement prec = elem.selectElement("preceding-sibling::*[1]");
		if(!(prec instanceof SQLComparisonOperator)) return;
		String op = prec.valueOf(".");
		if(!("CONTAINS".equalsIgnoreCase(op) ||	"BEGINSWITH".equalsIgnoreCase(op) || "ENDSWITH".equalsIgnoreCase(op))) return;
		SQLFunction function = sqlDialect.getFunctions().get("concat");
		if(function == null) return;
		List<String> args = new ArrayList<String>();
		if("CONTAINS".equalsIgnoreCase(op) || "ENDSWITH".equalsIgnoreCase(op)) args.add(LIKE_CHAR);
		String lastAppend = sql.substring(pos);
		args.add(lastAppend);
		if("CONTAINS".equalsIgnoreCase(op) || "BEGINSWITH".equalsIgnoreCase(op)) args.add(LIKE_CHAR);
		String typeName = args.getClass().getName();
		lastAppend = function.render(new TypeResolver().heuristicType(typeName), args, null);
		sql.replace(pos, sql.length(), lastAppend);
	}

	/**
	 * Nothing is written when there is no clause or it has no Variable children.
	 */
	private void processGroupBy(SQLGroupByClause groupbyClause) {
		if (groupbyClause == null){
			return;
		}
		List<SQLDomElement> vars = groupbyClause.selectElements("Variable");
		if (vars.isEmpty()){
			return;
		}
		this.append("\ngroup by ");
		for (Iterator<SQLDomElement> iter = vars.iterator(); iter
				.hasNext();) {
			processVariable((SQLVariable) iter.next());
			if (iter.hasNext()) {
				this.append(", ");
			}
		}
	}

	private void processHavingClause(SQLHavingClause havingClause)
			throws DerivationException {
		if(havingClause == null) return;
		append("\nhaving ");
		boolean bracheted = havingClause.valueOf("@bracketed").equals("true");
		if (bracheted)
			append("(");
		List<SQLDomElement> elems = havingClause
				.selectElements("LogicalOperand|LogicalOperator");
		for (Iterator iterator = elems.iterator(); iterator.hasNext();) {
			SQLDomElement elem = (SQLDomElement) iterator.next();
			if (elem instanceof SQLLogicalOperand) {
				processLogicalOperand((SQLLogicalOperand) elem);
			} else if (elem instanceof SQLLogicalOperator) {
				processLogicalOperator((SQLLogicalOperator) elem);
			}
		}
		if (bracheted)
			append(")");
	}

	private void processComparisonOperator(
			SQLComparisonOperator comparisonOperator) {
		String compOp = comparisonOperator.valueOf(".");
		if (compOp.equals("!=")) {
			compOp = "<>";
		} else if (compOp.equalsIgnoreCase("ISNULL")) {
			if (comparisonOperator.valueOf("@not").equals("true")) {
				compOp = "is not null";
			} else {
				compOp = "is null";
			}
		} else if (compOp.equalsIgnoreCase("IN")) {
			compOp = "in";
			if (comparisonOperator.valueOf("@not").equals("true")) {
				compOp = "not " + compOp;
			}
		} else if (compOp.equalsIgnoreCase("CONTAINS")) {
			compOp = "like";
		} else if (compOp.equalsIgnoreCase("BEGINSWITH")) {
			compOp = "like";
		} else if (compOp.equalsIgnoreCase("ENDSWITH")) {
			compOp = "like";
		}
		append(" " + compOp + " ");
	}

	/**
	 * Only != is rewritten, to <>; other operators such as and and or are copied as they are.
	 */
	private void processLogicalOperator(SQLLogicalOperator logicalOperator) {
		String op = logicalOperator.valueOf(".");
		if (op.equals("!=")) {
			op = "<>";
		}
		append(" " + op + " ");
	}

	private void processConstant(SQLConstant constant)
			throws DerivationException {
		String parentOperandPath = "parent::Operand/parent::Expression/parent::LogicalOperand";
		String opXpath = parentOperandPath + "/" + "ComparisonOperator";
		String operator = constant.valueOf(opXpath);
		String value = constant.valueOf(".");
		boolean numericType = false;
		if (ArrayUtils.contains(new String[] {"=", "!=", ">", "<", ">=", "<="},
				operator)) {
			opXpath = parentOperandPath + "/" + "Expression" + "[1]/"
					+ "Operand" + "/" + "Variable" + "/@attId";
			String aggrOpXpath = parentOperandPath + "/" + "Expression" + "[1]/"
					+ "Operand" + "/" + "AggregateOperator";
			String attId = constant.valueOf(opXpath);
			numericType = constant.valueOf(aggrOpXpath).equalsIgnoreCase("count");
			if (!StringUtils.isBlank(attId)) {
				IAttribute attribute = (IAttribute) db.getElementById(attId);
				if (attribute != null) {
					String type = attribute.valueOf("@type");
					if (type.equals(DomainModelHelper.AttributeType.BOOLEAN
							.getName())) {
						String trueValue = attribute.valueOf("@db:trueValue");
						String falseValue = attribute
								.valueOf("@db:falseValue");
						value = StringUtils.removeStart(value, "'");
						value = StringUtils.removeEnd(value, "'");
						if (ArrayUtils.contains(VALID_BOOLEAN_VALUES, value
								.toUpperCase())) {
							boolean boolValue = toBoolean(value);
							// The database values apply unless both are blank, in which case "1"
							// and "0" are used. For example, 'yes' against a blank mapping is
							// written as '1'; an unrecognised value stays as given, still quoted.
							if (!StringUtils.isBlank(trueValue + falseValue)) {
								value = boolValue ? trueValue : falseValue;
							} else {
								value = boolValue ? "1" : "0";
							}
						}
						append("'" + value + "'");
						return;
					} else if(type.equals(DomainModelHelper.AttributeType.INTEGER
							.getName())
							|| type.equals(DomainModelHelper.AttributeType.FLOAT
									.getName())
							|| type.equals(DomainModelHelper.AttributeType.DECIMAL
									.getName())) {
						numericType = true;
					}
				}
			}
			// Quotes are stripped so a quoted number such as '5' is written as 5.
			if (numericType) {
				value = StringUtils.removeStart(value, "'");
				value = StringUtils.removeEnd(value, "'");
				append(value);
				return;
			}
		}
		String constantType = constant.valueOf("@type").toLowerCase();
		String varAttIdXpath = parentOperandPath + "/" + "Expression" + "[1]/"
				+ "Operand" + "[1]/" + "Variable" + "[1]/@attId";
		IAttribute variableAttribute = (IAttribute) db.getElementById(constant
				.valueOf(varAttIdXpath));
		if (variableAttribute != null) {
			constantType = variableAttribute.valueOf("@type").toLowerCase();
		}
		if ("boolean".equals(constantType)) {
			append("'" + value.toLowerCase() + "'");
		} else if ("date".equals(constantType) || "time".equals(constantType)
				|| "timestamp".equals(constantType)) {
			// The shape of the value picks the kind: a space means timestamp, else a colon means
			// time, else date. A slash marks month/day/year input, which is reparsed and written
			// in the JDBC form year-month-day; a parse failure becomes a DerivationException. The
			// result is wrapped in a JDBC escape such as {d '...'}.
			boolean isTimestamp = StringUtils.contains(value, " ");
			boolean isTime = !isTimestamp && StringUtils.contains(value, ":");
			boolean isDate = !isTimestamp && !isTime;
			boolean oldStyle = StringUtils.contains(value, "/");

			if (oldStyle) {
				try {
					if (isTimestamp) {
						value = nomalizeDateTime(value,
								"MM/dd/yyyy HH:mm:ss", true, true);
					} else if (isDate) {
						value = nomalizeDateTime(value, "MM/dd/yyyy", true,
								false);
					} else {
						value = nomalizeDateTime(value, "HH:mm:ss", false, true);
					}
				} catch (Exception e) {
					throw new DerivationException("Invalid datetime format '"
							+ value + "'", e);
				}
			}
			if (isTimestamp) {
				append("{ts '" + value + "'}");
			} else if (isDate) {
				append("{d '" + value + "'}");
			} else {
				append("{t '" + value + "'}");
			}
		} else if ("string".equals(constantType)) {
			append("'" + value + "'");
		} else {
			append(constant.valueOf("."));
		}

	}

	/**
	 * Returns the text of java.sql.Timestamp, Date or Time for the parsed value, chosen by the two
	 * flags; with both false, the input comes back unchanged.
	 */
	private String nomalizeDateTime(String toNormalize, String pattern,
			boolean isDate, boolean isTime) throws Exception {
		SimpleDateFormat df = new SimpleDateFormat(pattern);
		Date date = df.parse(toNormalize);
		if (isDate && isTime) {
			Timestamp ts = new Timestamp(date.getTime());
			return ts.toString();
		} else if (isDate) {
			java.sql.Date d = new java.sql.Date(date.getTime());
			return d.toString();
		} else if (isTime) {
			Time t = new Time(date.getTime());
			return t.toString();
		}
		return toNormalize;
	}

	/**
	 * Builds table alias, a dot and the quoted column, leaving out the alias while ignoreAliases
	 * is set.
	 */
	private String getQName(SQLVariable variable) {
		String alias = variable.valueOf("@table");
		String column = variable.valueOf("@column");
		StringBuffer buf = new StringBuffer();
		if (!this.ignoreAliases) {
			buf.append(alias);
			buf.append('.');
		}
		// A column whose name contains a dot gets literal double quotes around its dialect-quoted
		// name, unless the dialect itself quotes with double quotes.
		if(StringUtils.contains(column, '.') && sqlDialect.openQuote() != '\"') {
			buf.append('\"');
		}
		buf.append(getQuotedName(column));
		if(StringUtils.contains(column, '.') && sqlDialect.openQuote() != '\"') {
			buf.append('\"');
		}
		return buf.toString();
	}

	private void append(String string) {
		sql.append(string);
	}

	/**
	 * Unknown values give false; otherwise the parity of the index decides, e.g. "YES" at index 8
	 * is true and "N" at index 7 is false.
	 */
	private boolean toBoolean(String value) {
		int index = ArrayUtils.indexOf(VALID_BOOLEAN_VALUES, value
				.toUpperCase());
		return index == -1 ? false : (index % 2 == 0 ? true : false);
	}
	
	
	/**
	 * A name containing backticks is split on them, and each part is quoted except "." parts,
	 * which stay as separators; for example `s`.`t` becomes s and t each quoted and joined by a
	 * dot. Any other name is quoted whole, so a dotted name without backticks becomes one
	 * identifier.
	 */
	protected String getQuotedName(String name) {
		if(StringUtils.contains(name, '`')) {
			String[] tokens = StringUtils.split(name, '`');
			name = "";
			for (String token : tokens) {
				if(token.equals(".")) {
					name+=token;
				} else {
					name+= sqlDialect.openQuote() + token + sqlDialect.closeQuote();
				}
			}
			return name;
		}
		return sqlDialect.openQuote() + name + sqlDialect.closeQuote();
	}

}
