/*
 * Describes a selector sub-element through empty property marker types, three getters for its key,
 * attribute and relationship-role conditions, and fixed predicate vocabularies whose value and
 * label lists pair up by position.
 */
package com.cyderex.ide.components.core.model.validation;

import com.google.common.collect.ImmutableList;
import com.cyderex.mf.core.IModelProperty;

import java.util.List;

public interface ISelector extends ISubElement {
	public interface DefaultPolicy extends IModelProperty {
	}

	public interface Automatic extends IModelProperty {
	}

	public interface ElementName extends IModelProperty {
	}

	public interface EntityIdExpr extends IModelProperty {
	}

	public interface Label extends IModelProperty {
	}

	/**
	 * Pairs by index with IN_PREDICATE_LABELS, so "notIn" at index 1 shows as "Not In"; being an
	 * ImmutableList, any attempt to change it throws UnsupportedOperationException.
	 */
	public static final List<String> IN_PREDICATE_VALUES = ImmutableList.of("in", "notIn");

	public static final List<String> IN_PREDICATE_LABELS = ImmutableList.of("In", "Not In");

	/**
	 * Both entries also appear in ATTR_PREDICATE_VALUES, as its two null checks.
	 */
	public static final List<String> UNARY_PREDICATE_VALUES = ImmutableList.of("notNull", "null");

	/**
	 * Fourteen entries aligned by index with both label lists, e.g. index 3 "eq" shows as "Equal"
	 * or "=", so any reorder must be mirrored in all three.
	 */
	public static final List<String> ATTR_PREDICATE_VALUES = ImmutableList.of("beginsWith", "contains", "endsWith",
			"eq", "gt", "gteq", "notNull", "null", "lt", "lteq", "notBeginsWith", "notContains", "notEndsWith",
			"neq");

	public static final List<String> ATTR_PREDICATE_LABELS = ImmutableList.of("Begins With", "Contains", "Ends With",
			"Equal", "Greater Than", "Greater or Equal", "Is Not Null", "Is Null", "Less Than", "Less or Equal",
			"Not Begins With", "Not Contains", "Not Ends With", "Not Equal");

	public static final List<String> ATTR_PREDICATE_SHORT_LABELS = ImmutableList.of("Begins With", "Contains",
			"Ends With", "=", ">", ">=", "Is Not Null", "Is Null", "<", "<=", "Not Begins With", "Not Contains",
			"Not Ends With", "!=");

	/**
	 * Holds the eight text-matching and equality predicates from ATTR_PREDICATE_VALUES, leaving
	 * out the ordering and null predicates.
	 */
	public static final String[] CASE_AWARE_PREDICATES = new String[] { "beginsWith", "contains", "endsWith", "eq",
			"notBeginsWith", "notContains", "notEndsWith", "neq" };

	public IKeyCondition getKeyCondition();

	public IAttributesCondition getAttributesCondition();

	public IRelationshipRoleCondition getRelationshipRoleCondition();
}
