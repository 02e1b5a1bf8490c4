/*
 * Sub plugin type for conditional expressions. It holds the predicate codes, labels and figure
 * symbols offered for conditions, plus a class-id expression, an automatic flag and default
 * policies.
 */
package com.cyderex.ide.units.core;

public interface IConditionalExpression<P extends IPluginProperty<?>, T extends ITopPluginType<?, ?, ?>, S extends ISubPluginType<?, ?, ?, ?>, R extends ISubPluginTypeReference<S>>
		extends ISubPluginType<P, T, S, R> {

	/**
	 * Parallel to IN_PREDICATE_LABELS: "in" shows as "In", "notIn" as "Not In".
	 */
	String[] IN_PREDICATE_VALUES = { "in", "notIn" };

	String[] IN_PREDICATE_LABELS = { "In", "Not In" };

	/**
	 * Predicates taking no operand; all four also occur in ATTR_PREDICATE_VALUES.
	 */
	String[] UNARY_PREDICATE_VALUES = { "empty", "notEmpty", "notNull", "null" };

	/**
	 * Parallel to ATTR_PREDICATE_LABELS and ATTR_PREDICATE_FIGURE_VALUES, with 16 entries each
	 * matched by index: index 3 is "eq", "Equal", "="; index 10 is "lt", "Less Than", "<". An edit
	 * to one array needs the same edit at the same index in the other two.
	 */
	String[] ATTR_PREDICATE_VALUES = { "beginsWith", "contains", "endsWith", "eq", "gt", "gteq", "empty", "notEmpty",
			"notNull", "null", "lt", "lteq", "notBeginsWith", "notContains", "notEndsWith", "neq" };

	String[] ATTR_PREDICATE_LABELS = { "Begins With", "Contains", "Ends With", "Equal", "Greater Than",
			"Greater or Equal", "Is Empty", "Is Not Empty", "Is Not Null", "Is Null", "Less Than", "Less or Equal",
			"Not Begins With", "Not Contains", "Not Ends With", "Not Equal" };

	String[] ATTR_PREDICATE_FIGURE_VALUES = { "Begins With", "Contains", "Ends With", "=", ">", ">=", "Is Empty",
			"Is Not Empty", "Is Not Null", "Is Null", "<", "<=", "Not Begins With", "Not Contains", "Not Ends With",
			"!=" };

	/**
	 * The string-matching subset of ATTR_PREDICATE_VALUES; it excludes ordering tests and empty or
	 * null tests.
	 */
	String[] CASE_AWARE_PREDICATES = { "beginsWith", "contains", "endsWith", "eq", "notBeginsWith", "notContains",
			"notEndsWith", "neq" };

	String getClassIdExpr();

	boolean isAutomatic();

	public enum DefaultPolicy {

		/**
		 * Each constant pairs a code with a label, e.g. EmptyAlwaysApplied has code
		 * "emptyAlwaysApplied" and label "Empty".
		 */
		Fill("fill", "Fill"), EmptyAlwaysApplied("emptyAlwaysApplied", "Empty");

		public final String code;

		public final String label;

		private DefaultPolicy(String code, String label) {
			this.code = code;
			this.label = label;
		}

	}

}
