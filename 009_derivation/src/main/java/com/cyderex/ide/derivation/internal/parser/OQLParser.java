/*
 * Parses one OQL derivation query and builds the matching SQL select statement into a given query
 * document. The constructor or ReInit only reads the query text; each entry point then calls start
 * to reset the parse state and tokenize, reads the tokens with a small lookahead, and calls finish
 * to put select, from, where and group by into one statement added to the document. Paths are
 * resolved through a ParserHelper, and every translated path is merged into one shared from clause
 * whose aliases are rearranged at the end. The parse state lives in instance fields, and the alias
 * counter is static, is shared by every instance and is reset by each start.
 */
package com.cyderex.ide.derivation.internal.parser;

import com.cyderex.ide.derivation.DerivationPlugin;
import com.cyderex.ide.derivation.MappingProvider;
import com.cyderex.ide.derivation.internal.sqldom.SQLAggregateOperator;
import com.cyderex.ide.derivation.internal.sqldom.SQLComparisonOperator;
import com.cyderex.ide.derivation.internal.sqldom.SQLConstant;
import com.cyderex.ide.derivation.internal.sqldom.SQLDomElement;
import com.cyderex.ide.derivation.internal.sqldom.SQLExpression;
import com.cyderex.ide.derivation.internal.sqldom.SQLFromClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLGroupByClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLLogicalOperand;
import com.cyderex.ide.derivation.internal.sqldom.SQLLogicalOperator;
import com.cyderex.ide.derivation.internal.sqldom.SQLOperand;
import com.cyderex.ide.derivation.internal.sqldom.SQLOperator;
import com.cyderex.ide.derivation.internal.sqldom.SQLQuery;
import com.cyderex.ide.derivation.internal.sqldom.SQLQueryDoc;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectClause;
import com.cyderex.ide.derivation.internal.sqldom.SQLSelectStatement;
import com.cyderex.ide.derivation.internal.sqldom.SQLTable;
import com.cyderex.ide.derivation.internal.sqldom.SQLVariable;
import com.cyderex.ide.derivation.internal.sqldom.SQLWhereClause;
import com.cyderex.ide.model.IDomainClass;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Hand-written recursive-descent parser of OQL derivation queries. It fills the SQL query document
 * handed in with one select statement: for an attribute the keys of the owning class plus the
 * DER_ATTR expression, for a class all attributes of its superclass, for a role the source (S_) and
 * target (T_) key columns.
 * <p>
 * Grammar (keywords in any case):
 * 
 * <pre>
 * AttributeQuery    ::= Expression [WHERE Condition]
 * EntityQuery       ::= Path [WHERE Condition]
 * RelationshipQuery ::= Path [TO Path] [WHERE Condition]
 * Condition         ::= AndTerm (OR AndTerm)*
 * AndTerm           ::= Factor (AND Factor)*
 * Factor            ::= "(" Condition ")" | Expression (COMPARATOR Expression | IS [NOT] NULL
 *                       | [NOT] IN "(" Expression ("," Expression)* ")")
 * Expression        ::= Term (OPERATOR Term)*
 * Term              ::= NUMBER | STRING | TRUE | FALSE | SYSVARIABLE | "(" Expression ")"
 *                       | AGGRFUNCTION "(" Path ")" | Path
 * Path              ::= (Self | IDENTIFIER) ("." IDENTIFIER)* ["(" AS IDENTIFIER ")" | AS IDENTIFIER]
 * </pre>
 * 
 * A path starts from Self (the class handed in), from an alias, from a class id, or directly with
 * a role or attribute id of Self.
 */
public class OQLParser implements OQLParserConstants {

	/** Counter of the table aliases handed out by ParserHelper (AL1, AL2, ...). */
	public static int SQLAliasCount = 1;

	/** Kind of the "," separating the values of an IN list (the slot of the ";" image). */
	public static final int COMMA = 33;

	/** One token of a query, with its place in the text. */
	public static class Token {
		/**
		 * One of the OQLParserConstants kinds, or COMMA for ",".
		 */
		public final int kind;
		public final String image;
		/**
		 * begin is the offset of the first character and end the offset just past the last; error
		 * messages add 1 to begin to give a one-based column.
		 */
		public final int begin;
		public final int end;

		public Token(int kind, String image, int begin, int end) {
			this.kind = kind;
			this.image = image;
			this.begin = begin;
			this.end = end;
		}

		public String toString() {
			return image;
		}
	}

	/**
	 * Keys are lower case and tokenize lowercases each word with the English locale before lookup,
	 * so "WHERE", "Where" and "where" all match. The word comparators become COMPARATOR tokens but
	 * keep their original image.
	 */
	private static final Map<String, Integer> KEYWORDS = new HashMap<String, Integer>();

	static {
		KEYWORDS.put("and", AND);
		KEYWORDS.put("or", OR);
		KEYWORDS.put("where", WHERE);
		KEYWORDS.put("isa", ISA);
		KEYWORDS.put("not", NOT);
		KEYWORDS.put("in", IN);
		KEYWORDS.put("to", TO);
		KEYWORDS.put("as", AS);
		KEYWORDS.put("is", IS);
		KEYWORDS.put("null", NULL);
		KEYWORDS.put("true", TRUE);
		KEYWORDS.put("false", FALSE);
		KEYWORDS.put("self", SELF);
		KEYWORDS.put("contains", COMPARATOR);
		KEYWORDS.put("beginswith", COMPARATOR);
		KEYWORDS.put("endswith", COMPARATOR);
	}

	/**
	 * These names become AGGRFUNCTION only when the next non-blank character is "("; on its own,
	 * "count" is an ordinary identifier.
	 */
	private static final String[] AGGREGATES = {"sum", "avg", "max", "min", "count"};

	private String text;
	/**
	 * Set when reading the query fails; start turns it into a ParseException, so the failure is
	 * reported at parse time, not at construction.
	 */
	private String readError;
	private IDomainClass selfEntity;
	private MappingProvider mp;
	private SQLQueryDoc queryDoc;
	private ParserHelper helper;

	/**
	 * pos indexes tokens and never moves past the final EOF token.
	 */
	private List<Token> tokens;
	private int pos;
	/**
	 * Maps each alias name to a copy of the path it was defined on. It is reset by start, and an
	 * alias can be used only after its definition has been parsed.
	 */
	private Map<String, List<String>> aliases;
	/**
	 * Seeded by start with Self's table and enlarged by every translate; parseFactor puts back an
	 * earlier value when it backtracks.
	 */
	private SQLFromClause from;
	private String selfAlias;
	/**
	 * Set by any aggregate term; AttributeQuery then adds a group by clause.
	 */
	private boolean aggregated;
	/**
	 * The single column of each non-aggregate path term, in parse order; AttributeQuery copies the
	 * ones from the selected expression into the group by clause.
	 */
	private List<SQLVariable> plainVariables;

	public OQLParser(Reader rd, IDomainClass selfEntity, MappingProvider mp, SQLQueryDoc queryDoc) {
		ReInit(rd, selfEntity, mp, queryDoc);
	}

	/**
	 * Resets the input only; nothing is parsed until an entry point is called.
	 */
	public void ReInit(Reader rd, IDomainClass selfEntity, MappingProvider mp, SQLQueryDoc queryDoc) {
		this.selfEntity = selfEntity;
		this.mp = mp;
		this.queryDoc = queryDoc;
		this.readError = null;
		StringBuilder buf = new StringBuilder();
		try {
			char[] chunk = new char[1024];
			int n;
			// Reads until read returns a non-positive count, which for a Reader means end of
			// stream.
			while ((n = rd.read(chunk)) > 0) {
				buf.append(chunk, 0, n);
			}
		} catch (IOException e) {
			// The text read before the failure is kept, but start refuses to parse it.
			readError = e.getMessage();
		}
		this.text = buf.toString();
	}

	/** Splits a query into tokens; the last one is EOF. */
	public static List<Token> tokenize(String query) throws ParseException {
		List<Token> result = new ArrayList<Token>();
		int i = 0;
		int len = query == null ? 0 : query.length();
		while (i < len) {
			char c = query.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			}
			if (c == '(') {
				result.add(new Token(LEFTBRACKET, "(", start, ++i));
			} else if (c == ')') {
				result.add(new Token(RIGHTBRACKET, ")", start, ++i));
			} else if (c == '.') {
				result.add(new Token(DOT, ".", start, ++i));
			} else if (c == ',') {
				result.add(new Token(COMMA, ",", start, ++i));
			} else if (c == '\'') {
				// A doubled quote inside a string is skipped as an escape and stays in the image,
				// along with the outer quotes. The input 'it''s' becomes one STRING token with
				// exactly that image.
				i++;
				while (true) {
					if (i >= len) {
						throw new ParseException("Unterminated string starting at column " + (start + 1) + ": " + query);
					}
					if (query.charAt(i) == '\'') {
						if (i + 1 < len && query.charAt(i + 1) == '\'') {
							i += 2;
							continue;
						}
						i++;
						break;
					}
					i++;
				}
				result.add(new Token(STRING, query.substring(start, i), start, i));
			} else if (Character.isDigit(c)) {
				while (i < len && Character.isDigit(query.charAt(i))) {
					i++;
				}
				// A dot counts as a decimal point only when a digit follows it: "3.5" is one
				// NUMBER, while "3.x" gives NUMBER "3", then DOT. Numbers carry no sign; parseTerm
				// folds a leading "-" into them.
				if (i + 1 < len && query.charAt(i) == '.' && Character.isDigit(query.charAt(i + 1))) {
					i++;
					while (i < len && Character.isDigit(query.charAt(i))) {
						i++;
					}
				}
				result.add(new Token(NUMBER, query.substring(start, i), start, i));
			} else if (query.startsWith("||", i)) {
				i += 2;
				result.add(new Token(OPERATOR, "||", start, i));
			} else if (c == '+' || c == '-' || c == '*' || c == '/') {
				result.add(new Token(OPERATOR, String.valueOf(c), start, ++i));
			} else if (query.startsWith("!=", i) || query.startsWith("<>", i) || query.startsWith("<=", i)
					|| query.startsWith(">=", i)) {
				i += 2;
				result.add(new Token(COMPARATOR, query.substring(start, i), start, i));
			} else if (c == '=' || c == '<' || c == '>') {
				result.add(new Token(COMPARATOR, String.valueOf(c), start, ++i));
			} else if (c == '$' || isWordStart(c)) {
				i++;
				while (i < len && isWordPart(query.charAt(i))) {
					i++;
				}
				String word = query.substring(start, i);
				int kind = IDENTIFIER;
				if (c == '$') {
					kind = SYSVARIABLE;
				} else if (KEYWORDS.containsKey(word.toLowerCase(Locale.ENGLISH))) {
					kind = KEYWORDS.get(word.toLowerCase(Locale.ENGLISH)).intValue();
				} else if (isAggregate(word) && nextNonBlank(query, i) == '(') {
					kind = AGGRFUNCTION;
				}
				result.add(new Token(kind, word, start, i));
			} else {
				throw new ParseException("Lexical error at column " + (start + 1) + ": unexpected character '" + c
						+ "' in " + query);
			}
		}
		// EOF sits at offset len, so an error at the end of the query reports column len + 1.
		result.add(new Token(EOF, "<EOF>", len, len));
		return result;
	}

	private static boolean isWordStart(char c) {
		return Character.isLetter(c) || c == '_' || c == '#';
	}

	private static boolean isWordPart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '#';
	}

	private static boolean isAggregate(String word) {
		for (String aggr : AGGREGATES) {
			if (aggr.equalsIgnoreCase(word)) {
				return true;
			}
		}
		return false;
	}

	private static char nextNonBlank(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		// Returns the character 0 when only blanks remain, which never equals "(".
		return i < s.length() ? s.charAt(i) : 0;
	}

	// ---------------------------------------------------------------- entry points

	/** Derived attribute attrId of the self class: its keys and the DER_ATTR expression. */
	public void AttributeQuery(String attrId) throws ParseException {
		start();
		SQLExpression expr = parseExpression();
		// only the columns of the selected expression need grouping, not those of the condition
		List<SQLVariable> selected = new ArrayList<SQLVariable>(plainVariables);
		SQLWhereClause where = parseOptionalWhere();
		expect(EOF);
		String selfId = selfEntity.valueOf("@id");
		// The select list starts with the key columns of Self under Self's alias, followed by the
		// derived expression.
		SQLSelectClause select = helper.selectOidAttribute(selfId, selfAlias);
		expr.addAlias(DerivationPlugin.DER_COL_NAME);
		select.add(expr);
		SQLGroupByClause groupBy = null;
		// When an aggregate is present, the group by holds Self's keys plus every plain column of
		// the selected expression not already in it. In "sum(Orders.amount) + bonus", the column
		// of bonus is added. Each one is cloned, so the same element is not placed in two clauses.
		if (aggregated) {
			groupBy = helper.groupByOidAttribute(selfId, selfAlias);
			for (SQLVariable var : selected) {
				if (!groupBy.hasVariable(var)) {
					groupBy.add((SQLVariable) ((SQLDomElement) var).clone());
				}
			}
		}
		finish(select, where, groupBy);
	}

	/** Derived class entityId: every attribute of its superclass (the self class) that meets the condition. */
	public void EntityQuery(String entityId) throws ParseException {
		start();
		List<String> path = parsePath();
		// The query must start with exactly one element that is a class: "Customer WHERE ..."
		// passes, while "Customer.orders" or a bare attribute is rejected.
		if (path.size() != 1 || !helper.isEntity(path.get(0))) {
			throw new ParseException("A class derivation must start from a class, not " + path + " (" + entityId + ")");
		}
		SQLWhereClause where = parseOptionalWhere();
		expect(EOF);
		// translate adds the class's table, marked apart from Self's when the class is not Self,
		// and every attribute is selected from the alias of that table.
		SQLSelectClause select = helper.selectAllAttributes(path.get(0), translate(path));
		finish(select, where, null);
	}

	/**
	 * Derived role roleId towards targetId: the pairs of source (S_) and target (T_) keys, either
	 * along a path of roles or, with TO, between Self and the target class meeting the condition.
	 */
	public void RelationshipQuery(String roleId, String targetId) throws ParseException {
		start();
		List<String> sourcePath = parsePath();
		List<String> targetPath = sourcePath;
		boolean crossJoin = false;
		// Two forms are accepted. With TO, the text before it must be exactly Self and the text
		// after it a single class. Without TO, the path needs at least two elements and must end
		// in an association role, and its own end is the target.
		if (peek().kind == TO) {
			next();
			if (sourcePath.size() != 1 || !sourcePath.get(0).equals(selfEntity.valueOf("@id"))) {
				throw new ParseException("Only Self may stand before TO in the derivation of role " + roleId);
			}
			targetPath = parsePath();
			crossJoin = true;
			if (targetPath.size() != 1 || !helper.isEntity(targetPath.get(0))) {
				throw new ParseException("TO must be followed by a class, not " + targetPath);
			}
		} else if (sourcePath.size() < 2 || !helper.isAssociationRole(sourcePath.get(sourcePath.size() - 1))) {
			throw new ParseException("The derivation of role " + roleId + " must end with a relationship: " + sourcePath);
		}
		// The target is translated before WHERE is read, so the condition joins onto the same from
		// clause and can use aliases defined in the paths.
		String targetAlias = translate(targetPath);
		List<SQLVariable> targetVars = helper.getSQLTarget(targetPath);
		SQLWhereClause where = parseOptionalWhere();
		expect(EOF);

		SQLSelectClause select = (SQLSelectClause) queryDoc.createElement("SelectClause");
		// DISTINCT keeps each pair of source and target keys once, even when the joins repeat it.
		select.setDistinct(true);
		// Each key column of Self is pointed at Self's alias and named SOURCE_PREFIX plus its
		// column; the target keys get TARGET_PREFIX the same way.
		for (SQLVariable var : helper.getVariables(selfEntity.valueOf("@id"))) {
			var.setTable(selfAlias);
			select.add(aliasedExpression(var, DerivationPlugin.SOURCE_PREFIX + var.getColumn()));
		}
		for (SQLVariable var : targetVars) {
			var.setTable(targetAlias);
			select.add(aliasedExpression(var, DerivationPlugin.TARGET_PREFIX + var.getColumn()));
		}
		finish(select, where, null);
	}

	// ---------------------------------------------------------------- statement assembly

	private void start() throws ParseException {
		// Both checks come before any helper or token work, so a read failure or a missing Self is
		// reported first.
		if (readError != null) {
			throw new ParseException("Unable to read the derivation query: " + readError);
		}
		if (selfEntity == null) {
			throw new ParseException("The derived element has no class to start from (Self)");
		}
		helper = new ParserHelper(mp, queryDoc);
		tokens = tokenize(text);
		pos = 0;
		aliases = new HashMap<String, List<String>>();
		aggregated = false;
		plainVariables = new ArrayList<SQLVariable>();
		// The static alias counter is reset before Self's path is translated, so each query
		// numbers its aliases from the start again.
		SQLAliasCount = 1;
		from = helper.translatePath(single(selfEntity.valueOf("@id")));
		selfAlias = firstAlias(from.getTableList().get(0));
	}

	private void finish(SQLSelectClause select, SQLWhereClause where, SQLGroupByClause groupBy) {
		SQLSelectStatement stmt = (SQLSelectStatement) queryDoc.createElement("SelectStatement");
		// ParserHelper.rearrangeSQLAliases reads the from clause at position 1.
		stmt.add(select);
		stmt.add(from);
		if (where != null) {
			stmt.add(where);
		}
		// An empty group by is left out of the statement.
		if (groupBy != null && !groupBy.getVariableList().isEmpty()) {
			stmt.add(groupBy);
		}
		SQLQuery query = (SQLQuery) queryDoc.createElement("Query");
		query.add(stmt);
		queryDoc.add(query);
		// The aliases are rearranged only after the statement is complete and inside the document,
		// and the select-clause aliases are updated last.
		helper.resetAliasRearrangeCount();
		helper.rearrangeSQLAliases(stmt);
		queryDoc.updateSelectClauseAliases();
	}

	/**
	 * Wraps one column in an Operand and an Expression, because the column alias is attached to
	 * the expression.
	 */
	private SQLExpression aliasedExpression(SQLVariable var, String alias) {
		SQLExpression expr = (SQLExpression) queryDoc.createElement("Expression");
		SQLOperand op = (SQLOperand) queryDoc.createElement("Operand");
		op.add(var);
		expr.add(op);
		expr.addAlias(alias);
		return expr;
	}

	// ---------------------------------------------------------------- paths

	private List<String> parsePath() throws ParseException {
		// The first token is resolved in this order: the Self keyword, a known alias, a class id,
		// then an attribute or role of Self, which gets Self placed before it. An alias therefore
		// hides a class with the same id.
		Token first = next();
		List<String> path = new ArrayList<String>();
		String selfId = selfEntity.valueOf("@id");
		if (first.kind == SELF) {
			path.add(selfId);
		} else if (first.kind == IDENTIFIER) {
			if (aliases.containsKey(first.image)) {
				path.addAll(aliases.get(first.image));
			} else if (helper.isEntity(first.image)) {
				path.add(first.image);
			} else if (helper.isAttribute(first.image) || helper.isAssociationRole(first.image)) {
				path.add(selfId);
				path.add(first.image);
			} else {
				throw new ParseException("Unknown element or alias '" + first.image + "' at column " + (first.begin + 1));
			}
		} else {
			throw unexpected(first, "Self, an alias or an element id");
		}
		while (peek().kind == DOT) {
			next();
			Token step = next();
			if (step.kind != IDENTIFIER) {
				throw unexpected(step, "an element id");
			}
			if (!helper.isAttribute(step.image) && !helper.isAssociationRole(step.image)) {
				throw new ParseException("Unknown relationship or attribute '" + step.image + "' at column "
						+ (step.begin + 1));
			}
			path.add(step.image);
		}
		// Two tokens of lookahead tell "(AS x)" apart from a "(" that starts something else after
		// the path.
		boolean bracketed = peek().kind == LEFTBRACKET && peek(1).kind == AS;
		if (bracketed || peek().kind == AS) {
			if (bracketed) {
				next();
			}
			next();
			Token alias = next();
			// The alias name may be an identifier or the Self keyword, and it is stored under its
			// image as written.
			if (alias.kind != IDENTIFIER && alias.kind != SELF) {
				throw unexpected(alias, "an alias name");
			}
			if (bracketed) {
				expect(RIGHTBRACKET);
			}
			// A copy is stored, so later changes to the returned list do not alter the alias.
			aliases.put(alias.image, new ArrayList<String>(path));
		}
		return path;
	}


	/**
	 * Adds the tables of an OQL path to the from clause (left joins) and returns the alias of its
	 * last table. A path rooted in another class than Self is marked so that it does not merge with
	 * Self's table when both classes share one table.
	 */
	private String translate(List<String> path) throws ParseException {
		SQLFromClause sqlPath = helper.translatePath(path);
		// Every path joins as a left join.
		sqlPath.setJoinType(SQLFromClause.LEFT_JOIN);
		List<SQLTable> tables = sqlPath.getTableList();
		if (!path.get(0).equals(selfEntity.valueOf("@id"))) {
			tables.get(0).setSelf(true);
		}
		// The merged clause replaces the shared one. The alias returned is that of the path's last
		// table, the one whose columns the caller reads.
		from = helper.mergeSQLPaths(from, sqlPath);
		return firstAlias(tables.get(tables.size() - 1));
	}

	private static String firstAlias(SQLTable table) {
		return (String) table.getSQLAliases().get(0);
	}

	private static List<String> single(String id) {
		List<String> l = new ArrayList<String>();
		l.add(id);
		return l;
	}

	// ---------------------------------------------------------------- expressions

	private SQLExpression parseExpression() throws ParseException {
		// Terms and operators are added in source order as one flat list; no operator precedence
		// is applied here.
		SQLExpression expr = (SQLExpression) queryDoc.createElement("Expression");
		expr.add(parseTerm());
		while (peek().kind == OPERATOR) {
			SQLOperator op = (SQLOperator) queryDoc.createElement("Operator");
			op.add(next().image);
			expr.add(op);
			expr.add(parseTerm());
		}
		return expr;
	}

	private SQLOperand parseTerm() throws ParseException {
		SQLOperand operand = (SQLOperand) queryDoc.createElement("Operand");
		Token t = peek();
		switch (t.kind) {
		case NUMBER:
			operand.add(constant(next().image, SQLConstant.NUM));
			break;
		case STRING:
			String image = next().image;
			// Only the outer quotes are stripped, so a doubled quote inside stays doubled in the
			// constant.
			operand.add(constant(image.substring(1, image.length() - 1), SQLConstant.STR));
			break;
		case TRUE:
		case FALSE:
			// TRUE and FALSE are stored in lower case, whatever case the query used.
			operand.add(constant(next().image.toLowerCase(Locale.ENGLISH), SQLConstant.BOOL));
			break;
		case SYSVARIABLE:
			operand.add(constant(next().image, SQLConstant.SYSVAR));
			break;
		case OPERATOR:
			// A minus sign is accepted only just before a number: "-3" becomes the constant "-3",
			// while "-x" is rejected.
			if (!"-".equals(t.image) || peek(1).kind != NUMBER) {
				throw unexpected(t, "a value");
			}
			next();
			operand.add(constant("-" + next().image, SQLConstant.NUM));
			break;
		case LEFTBRACKET:
			next();
			operand.add(parseExpression());
			expect(RIGHTBRACKET);
			break;
		case AGGRFUNCTION:
			next();
			expect(LEFTBRACKET);
			SQLAggregateOperator aggr = (SQLAggregateOperator) queryDoc.createElement("AggregateOperator");
			// The aggregate name is stored in lower case. Unlike a plain path, every column of the
			// path is added, so a path ending in a role may bring several columns.
			aggr.add(t.image.toLowerCase(Locale.ENGLISH));
			operand.add(aggr);
			List<String> path = parsePath();
			expect(RIGHTBRACKET);
			String alias = translate(path);
			for (SQLVariable var : helper.getSQLTarget(path)) {
				var.setTable(alias);
				operand.add(var);
			}
			aggregated = true;
			break;
		case SELF:
		case IDENTIFIER:
			List<String> p = parsePath();
			List<SQLVariable> vars = helper.getSQLTarget(p);
			// A plain path must map to exactly one column; for example, a path ending in a role
			// with a two-column key is rejected here.
			if (vars.size() != 1) {
				throw new ParseException("Path " + p + " stands for " + vars.size()
						+ " columns: use it inside count() or in a condition on one attribute");
			}
			SQLVariable var = vars.get(0);
			var.setTable(translate(p));
			operand.add(var);
			// Recorded so that AttributeQuery can group by it when an aggregate appears in the
			// same expression.
			plainVariables.add(var);
			break;
		default:
			throw unexpected(t, "a value, a path or an aggregate function");
		}
		return operand;
	}

	private SQLConstant constant(String value, int type) {
		SQLConstant c = (SQLConstant) queryDoc.createElement("Constant");
		c.add(value, type);
		return c;
	}

	// ---------------------------------------------------------------- conditions

	private SQLWhereClause parseOptionalWhere() throws ParseException {
		if (peek().kind != WHERE) {
			return null;
		}
		next();
		return parseCondition();
	}

	/**
	 * AND and OR factors go into one flat list of items. "a = 1 OR b = 2 AND c = 3" gives the
	 * items factor, OR, factor, AND, factor.
	 */
	private SQLWhereClause parseCondition() throws ParseException {
		SQLWhereClause where = (SQLWhereClause) queryDoc.createElement("WhereClause");
		parseAndTerm(where);
		while (peek().kind == OR) {
			next();
			where.add(logicalOperator(SQLLogicalOperator.OR));
			parseAndTerm(where);
		}
		return where;
	}

	private void parseAndTerm(SQLWhereClause where) throws ParseException {
		where.add(parseFactor());
		while (peek().kind == AND) {
			next();
			where.add(logicalOperator(SQLLogicalOperator.AND));
			where.add(parseFactor());
		}
	}

	private SQLLogicalOperator logicalOperator(int type) {
		SQLLogicalOperator op = (SQLLogicalOperator) queryDoc.createElement("LogicalOperator");
		op.add(type);
		return op;
	}

	private SQLLogicalOperand parseFactor() throws ParseException {
		SQLLogicalOperand operand = (SQLLogicalOperand) queryDoc.createElement("LogicalOperand");
		if (peek().kind == LEFTBRACKET) {
			// "(" opens either a nested condition or a bracketed expression: try the condition
			// first and go back (with the from clause as it was) when it is not one.
			int savedPos = pos;
			SQLFromClause savedFrom = from;
			int savedVars = plainVariables.size();
			try {
				next();
				SQLWhereClause nested = parseCondition();
				expect(RIGHTBRACKET);
				operand.add(nested);
				return operand;
			} catch (ParseException e) {
				// Rewinding restores the cursor, the from clause and the plain columns recorded
				// since the "(". With "(a + 1) = 2", the nested condition fails at ")" because no
				// comparator follows "a + 1", so the bracket is parsed again as part of an
				// expression.
				pos = savedPos;
				from = savedFrom;
				while (plainVariables.size() > savedVars) {
					plainVariables.remove(plainVariables.size() - 1);
				}
			}
		}
		SQLExpression left = parseExpression();
		operand.add(left);
		SQLComparisonOperator cmp = (SQLComparisonOperator) queryDoc.createElement("ComparisonOperator");
		Token t = next();
		// IS NULL and IS NOT NULL both become the ISNULL operator; NOT only sets its negate flag.
		if (t.kind == IS) {
			boolean not = false;
			if (peek().kind == NOT) {
				next();
				not = true;
			}
			expect(NULL);
			cmp.add("ISNULL");
			cmp.setNegate(not);
			operand.add(cmp);
		} else if (t.kind == IN || (t.kind == NOT && peek().kind == IN)) {
			if (t.kind == NOT) {
				next();
			}
			cmp.add("IN");
			// t is still the first token read, so negate is true only for NOT IN.
			cmp.setNegate(t.kind == NOT);
			operand.add(cmp);
			expect(LEFTBRACKET);
			// The values go into one expression separated by "," operators. Each value is a single
			// term, so "1 + 2" is not accepted as a list item.
			SQLExpression list = (SQLExpression) queryDoc.createElement("Expression");
			list.add(parseTerm());
			while (peek().kind == COMMA) {
				next();
				SQLOperator comma = (SQLOperator) queryDoc.createElement("Operator");
				comma.add(",");
				list.add(comma);
				list.add(parseTerm());
			}
			expect(RIGHTBRACKET);
			SQLOperand wrapper = (SQLOperand) queryDoc.createElement("Operand");
			wrapper.add(list);
			SQLExpression right = (SQLExpression) queryDoc.createElement("Expression");
			right.add(wrapper);
			operand.add(right);
		} else if (t.kind == COMPARATOR) {
			String op = t.image;
			// Word comparators are upper-cased (contains becomes CONTAINS), "<>" becomes "!=", and
			// the symbol comparators are kept as written.
			if (Character.isLetter(op.charAt(0))) {
				op = op.toUpperCase(Locale.ENGLISH);
			} else if ("<>".equals(op)) {
				op = "!=";
			}
			cmp.add(op);
			operand.add(cmp);
			operand.add(parseExpression());
		} else {
			throw unexpected(t, "a comparison (=, !=, <, >, contains, is null, in ...)");
		}
		return operand;
	}

	// ---------------------------------------------------------------- token access

	private Token peek() {
		return peek(0);
	}

	private Token peek(int ahead) {
		// Lookahead is clamped to the last token, so reading past the end keeps returning EOF.
		int i = Math.min(pos + ahead, tokens.size() - 1);
		return tokens.get(i);
	}

	private Token next() {
		Token t = peek();
		// The cursor stops on EOF, so repeated next calls at the end keep returning EOF rather
		// than failing.
		if (pos < tokens.size() - 1) {
			pos++;
		}
		return t;
	}

	private Token expect(int kind) throws ParseException {
		Token t = next();
		if (t.kind != kind) {
			// The expected token is named through tokenImage for the given kind.
			throw unexpected(t, tokenImage[kind]);
		}
		return t;
	}

	private ParseException unexpected(Token t, String expected) {
		// The reported column is one-based, and EOF is reported as "end of query".
		String found = t.kind == EOF ? "end of query" : "\"" + t.image + "\"";
		return new ParseException("Encountered " + found + " at column " + (t.begin + 1) + ", expecting " + expected
				+ " in: " + text);
	}
}
