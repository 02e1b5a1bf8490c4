package com.cyderex.ide.ui.wizards;

import com.cyderex.ide.ui.dialogs.DerivationTreeManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the text of a derivation query (without its kind prefix) into the parts the derivation
 * wizards edit: the navigated term ("Self.r1(as x).a3"), its aggregate operator ("sum(...)") and
 * the condition after "where".
 */
public final class DerivationQueryParser {

	private static final Pattern ALIAS = Pattern.compile("\\(\\s*as\\s+[^()]*\\)", Pattern.CASE_INSENSITIVE);

	private static final Pattern WHERE = Pattern.compile("\\swhere\\s", Pattern.CASE_INSENSITIVE);

	private DerivationQueryParser() {
	}

	/**
	 * {aggregate, operand}: "sum(Self.r1.a3)" gives {"sum", "Self.r1.a3"}; a term without one of
	 * the aggregate operators of DerivationTreeManager gives {"", term}. The operator is returned
	 * as listed there (lower case).
	 */
	public static String[] splitAggregateOp(String term) {
		String t = term == null ? "" : term.trim();
		for (String op : DerivationTreeManager.AGGREGATE_VALUES) {
			if (op.length() > 0 && t.regionMatches(true, 0, op, 0, op.length())) {
				String rest = t.substring(op.length()).trim();
				if (rest.startsWith("(") && rest.endsWith(")")) {
					return new String[] { op, rest.substring(1, rest.length() - 1).trim() };
				}
			}
		}
		return new String[] { "", t };
	}

	/** The path without its "(as alias)" parts: "r1(as x).a3" gives "r1.a3". */
	public static String removeAlias(String path) {
		return path == null ? "" : ALIAS.matcher(path).replaceAll("").trim();
	}

	/**
	 * {term, condition}: the query up to the first " where " outside quotes, and what follows it
	 * ("" when there is no condition).
	 */
	static String[] splitCondition(String query) {
		String q = query == null ? "" : query.trim();
		Matcher m = WHERE.matcher(q);
		while (m.find()) {
			if (!insideQuotes(q, m.start())) {
				return new String[] { q.substring(0, m.start()).trim(), q.substring(m.end()).trim() };
			}
		}
		return new String[] { q, "" };
	}

	/** The term followed by " where " and the condition when there is one. */
	static String joinCondition(String term, String condition) {
		String t = term == null ? "" : term.trim();
		String c = condition == null ? "" : condition.trim();
		return c.length() == 0 ? t : t + " where " + c;
	}

	private static boolean insideQuotes(String s, int index) {
		boolean inside = false;
		for (int i = 0; i < index; i++) {
			if (s.charAt(i) == '\'') {
				inside = !inside;
			}
		}
		return inside;
	}
}
