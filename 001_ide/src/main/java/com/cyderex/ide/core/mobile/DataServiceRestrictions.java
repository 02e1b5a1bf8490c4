/*
 * Defines the code/label enumerations used to build data service restrictions: comparison
 * predicates, boolean operators joining conditions, default policies and an implied flag. Each
 * enum implements IEnumItem, and its static initializer registers every constant in an
 * unmodifiable map keyed by code. getItemByCode uses that map to turn a stored code back into a
 * constant, and gives null for an unknown code. The shared notEmpty helper rejects a null or empty
 * code or label when a constant is built, and register rejects a duplicate code, so either mistake
 * fails the enum's class initialization.
 */
package com.cyderex.ide.core.mobile;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.model.domain.AttributePredicate;
import com.cyderex.model.domain.KeyPredicate;

import java.util.Collections;
import java.util.Map;

/**
 * Utility class collecting data service restrictions enumeration items helpers.
 */
public final class DataServiceRestrictions {

	/**
	 * Private, so the holder of the nested enums cannot be instantiated.
	 */
	private DataServiceRestrictions() {
	}

	/**
	 * Represents the available predicates in WR Studio restrictions.
	 */
	public static enum Predicate implements IEnumItem {
		/**
		 * The third argument fills supportIgnoreCase. It is true only for the text comparisons
		 * (begins with, contains, ends with, their negations, EQ and NEQ). Unary status is not
		 * given here; the constructor reads it from the matching AttributePredicate.
		 */
		BEGINS_WITH("beginsWith", "Begins With", true),
		CONTAINS("contains", "Contains", true),
		ENDS_WITH("endsWith", "Ends With", true),
		EQ("eq", "Equal", true),
		GT("gt", "Greater Than", false),
		GTEQ("gteq", "Greater or Equal", false),
		EMPTY("empty", "Is Empty", false),
		NOT_EMPTY("notEmpty", "Is Not Empty", false),
		NOT_NULL("notNull", "Is Not Null", false),
		NULL("null", "Is Null", false),
		LT("lt", "Less Than", false),
		LTEQ("lteq", "Less or Equal", false),
		NOT_BEGINS_WITH("notBeginsWith", "Not Begins With", true),
		NOT_CONTAINS("notContains", "Not Contains", true),
		NOT_ENDS_WITH("notEndsWith", "Not Ends With", true),
		NEQ("neq", "Not Equal", true),
		IN("in", "In", false),
		NOT_IN("notIn", "Not In", false);

		public static Predicate getDefaultItemForAttributesRestrictionCondition() {
			return EQ;
		}

		public static Predicate getDefaultItemForUserAssociationRoleRestrictionCondition() {
			return IN;
		}

		/**
		 * Looks the code up in PREDICATE_BY_CODE; a code that no constant has gives null.
		 */
		public static Predicate getItemByCode(String code) {
			return PREDICATE_BY_CODE.get(code);
		}

		private final String fCode, fLabel;
		private final boolean fUnary, fSupportIgnoreCase, fUsedByAttributes, fUsedByAssociation;

		/**
		 * Each code is resolved twice, once as an AttributePredicate and once as a KeyPredicate. A
		 * lookup that throws is swallowed and only marks that side as unused. For example, a code
		 * that resolves only as a KeyPredicate gives fUsedByAssociation true, fUsedByAttributes
		 * false and fUnary false.
		 */
		Predicate(String code, String label, boolean supportIgnoreCase) {
			fCode = notEmpty(code);
			fLabel = notEmpty(label);
			/* Used by attributes restriction AND/OR association role restriction. */
			AttributePredicate attrPredicate = null;
			boolean unary = false;
			try {
				attrPredicate = AttributePredicate.forAttributeValue(fCode);
				// unary keeps its false default when the attribute lookup fails, since only
				// AttributePredicate supplies it.
				unary = attrPredicate.isUnary();
			} catch (Exception e) {
			}
			KeyPredicate propPredicate = null;
			try {
				propPredicate = KeyPredicate.forAttributeValue(fCode);
			} catch (Exception e) {
			}

			fUnary = unary;
			fSupportIgnoreCase = supportIgnoreCase;
			/* Used by attributes restriction. */
			fUsedByAttributes = attrPredicate != null;
			/* Used by association role restriction. */
			fUsedByAssociation = propPredicate != null;
			// A code known to neither model type throws IllegalStateException here, which aborts
			// initialization of the whole enum.
			Preconditions.checkState(fUsedByAttributes || fUsedByAssociation);
		}

		/**
		 * Gets predicate code.
		 * 
		 * @return the predicate code.
		 */
		@Override
		public String getCode() {
			return fCode;
		}

		/**
		 * Gets predicate label.
		 * 
		 * @return the predicate label.
		 */
		@Override
		public String getLabel() {
			return fLabel;
		}

		/**
		 * Checks whether the predicate is unary.
		 * 
		 * @return true if the predicate is unary, otherwise false.
		 */
		public boolean isUnary() {
			return fUnary;
		}

		/**
		 * Checks whether the predicate supports {@link IAttributePredicate#isIgnoreCase()}.
		 * 
		 * @return true if the predicate supports {@link IAttributePredicate#isIgnoreCase()},
		 *         otherwise false.
		 */
		public boolean supportIgnoreCase() {
			return fSupportIgnoreCase;
		}

		/**
		 * Checks whether the predicate is used by attributes restriction.
		 * 
		 * @return true if the predicate is used by attributes restriction, otherwise false.
		 */
		public boolean isUsedByAttributes() {
			return fUsedByAttributes;
		}

		/**
		 * Checks whether the predicate is supported by association role keys restriction.
		 * 
		 * @return true if the predicate is used by association role keys restriction, otherwise
		 *         false.
		 */
		public boolean isUsedByAssociation() {
			return fUsedByAssociation;
		}

		/**
		 * Filled by the static block below, which runs only after every constant has been
		 * constructed, so a constructor cannot use getItemByCode.
		 */
		private static final Map<String, Predicate> PREDICATE_BY_CODE;

		static {
			final Map<String, Predicate> map = Maps.newHashMap();
			// register throws IllegalStateException if two constants share a code, which keeps the
			// codes unique map keys.
			for (Predicate predicate : values()) {
				register(map, predicate);
			}
			PREDICATE_BY_CODE = Collections.unmodifiableMap(map);
		}
	}

	/**
	 * Operator joining restriction conditions. A data service restriction defaults to And, while
	 * conditions inside an attributes restriction default to Or.
	 */
	public static enum BooleanOperator implements IEnumItem {
		And("and", "And"),
		Or("or", "Or");

		public static BooleanOperator getDefaultItemForDataServiceRestriction() {
			return And;
		}

		public static BooleanOperator getDefaultItemForAttributesRestrictionCondition() {
			return Or;
		}

		public static BooleanOperator getItemByCode(String code) {
			return BOOLEAN_OPERATOR_BY_CODE.get(code);
		}

		private final String fCode, fLabel;

		BooleanOperator(String code, String label) {
			fCode = notEmpty(code);
			fLabel = notEmpty(label);
		}

		@Override
		public String getCode() {
			return fCode;
		}

		@Override
		public String getLabel() {
			return fLabel;
		}

		private static final Map<String, BooleanOperator> BOOLEAN_OPERATOR_BY_CODE;

		static {
			final Map<String, BooleanOperator> map = Maps.newHashMap();
			for (BooleanOperator operator : values()) {
				register(map, operator);
			}
			BOOLEAN_OPERATOR_BY_CODE = Collections.unmodifiableMap(map);
		}
	}

	/**
	 * Mirrors IConditionalExpression.DefaultPolicy: each constant copies that type's code and
	 * label, so codes stored here match those of the expression model.
	 */
	public static enum DefaultPolicy implements IEnumItem {
		Fill(IConditionalExpression.DefaultPolicy.Fill),
		EmptyAlwaysApplied(IConditionalExpression.DefaultPolicy.EmptyAlwaysApplied);

		public static DefaultPolicy getDefaultItem() {
			return Fill;
		}

		public static DefaultPolicy getItemByCode(String code) {
			return DEFAULT_POLICY_BY_CODE.get(code);
		}

		private final String fCode, fLabel;

		/**
		 * Delegates to the string constructor so the copied code and label go through the same
		 * non-empty checks.
		 */
		DefaultPolicy(IConditionalExpression.DefaultPolicy dp) {
			this(dp.code, dp.label);
		}

		DefaultPolicy(String code, String label) {
			fCode = notEmpty(code);
			fLabel = notEmpty(label);
		}

		@Override
		public String getCode() {
			return fCode;
		}

		@Override
		public String getLabel() {
			return fLabel;
		}

		private static final Map<String, DefaultPolicy> DEFAULT_POLICY_BY_CODE;

		static {
			final Map<String, DefaultPolicy> map = Maps.newHashMap();
			for (DefaultPolicy defPolicy : values()) {
				register(map, defPolicy);
			}
			DEFAULT_POLICY_BY_CODE = Collections.unmodifiableMap(map);
		}
	}

	/**
	 * Boolean flag as an enum item whose codes are the strings "true" and "false".
	 */
	public static enum Implied implements IEnumItem {
		False("false", "False"),
		True("true", "True");

		public static Implied getDefaultItem() {
			return False;
		}

		public static Implied getItemByCode(String code) {
			return IMPLIED_BY_CODE.get(code);
		}

		private final String fCode, fLabel;

		Implied(String code, String label) {
			fCode = notEmpty(code);
			fLabel = notEmpty(label);
		}

		@Override
		public String getCode() {
			return fCode;
		}

		@Override
		public String getLabel() {
			return fLabel;
		}

		private static final Map<String, Implied> IMPLIED_BY_CODE;

		static {
			final Map<String, Implied> map = Maps.newHashMap();
			for (Implied implied : values()) {
				register(map, implied);
			}
			IMPLIED_BY_CODE = Collections.unmodifiableMap(map);
		}
	}

	/**
	 * Common contract that lets register key any of these enums by code and lets callers show the
	 * label.
	 */
	public static interface IEnumItem {
		public String getCode();

		public String getLabel();
	}

	/**
	 * Throws IllegalArgumentException for null or "", and otherwise returns the value unchanged so
	 * it can be assigned in one step.
	 */
	private static String notEmpty(String value) {
		Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
		return value;
	}

	/**
	 * Generic over the four enums. Checking containsKey before put turns a duplicate code into an
	 * IllegalStateException instead of silently replacing the earlier constant.
	 */
	private static <E extends IEnumItem> void register(Map<String, E> map, E enumItem) {
		String code = enumItem.getCode();
		Preconditions.checkState(!map.containsKey(code));
		map.put(code, enumItem);
	}
}
