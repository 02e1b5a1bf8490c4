/*
 * Sub-element for a conditional expression, holding the fixed predicate vocabulary that editors
 * and generators choose from. The value lists and their label lists are parallel by index, so
 * entries must be added or removed at the same position in each. An expression is built from
 * optional key, attributes and association role conditions reached through the getters.
 */
package com.cyderex.ide.components.core.model.validation;

import com.google.common.collect.ImmutableList;
import com.cyderex.mf.core.IModelProperty;

import java.util.List;

public interface IConditionalExpression extends ISubElement {
	/**
	 * Parallel to IN_PREDICATE_LABELS: "in" shows as "In" and "notIn" as "Not In".
	 */
	public List<String> IN_PREDICATE_VALUES = ImmutableList.of("in", "notIn");

	public List<String> IN_PREDICATE_LABELS = ImmutableList.of("In", "Not In");

	/**
	 * Fourteen predicates; index i matches ATTR_PREDICATE_LABELS and ATTR_PREDICATE_SHORT_LABELS
	 * at i, e.g. index 3 "eq" gives "Equal" and "=".
	 */
	public List<String> ATTR_PREDICATE_VALUES = ImmutableList.of("beginsWith",
			"contains", "endsWith", "eq", "gt", "gteq", "notNull", "null",
			"lt", "lteq", "notBeginsWith", "notContains", "notEndsWith", "neq");

	/**
	 * Subset of ATTR_PREDICATE_VALUES that take no comparison value.
	 */
	public List<String> UNARY_PREDICATE_VALUES = ImmutableList.of("notNull", "null");
	
	/**
	 * Long display labels, same order and count as ATTR_PREDICATE_VALUES.
	 */
	public List<String> ATTR_PREDICATE_LABELS = ImmutableList.of("Begins With",
			"Contains", "Ends With", "Equal", "Greater Than",
			"Greater or Equal", "Is Not Null", "Is Null", "Less Than",
			"Less or Equal", "Not Begins With", "Not Contains",
			"Not Ends With", "Not Equal");

	/**
	 * Compact labels using operator symbols for comparisons, e.g. "gteq" at index 5 becomes ">=".
	 */
	public List<String> ATTR_PREDICATE_SHORT_LABELS = ImmutableList.of(
			"Begins With", "Contains", "Ends With", "=", ">", ">=",
			"Is Not Null", "Is Null", "<", "<=", "Not Begins With",
			"Not Contains", "Not Ends With", "!=");
	
	/**
	 * The eight string-matching predicates from ATTR_PREDICATE_VALUES; ordering predicates (gt,
	 * lt) and the null checks are not included.
	 */
	public String[] CASE_AWARE_PREDICATES = { "beginsWith", "contains", "endsWith", "eq", "notBeginsWith", "notContains", "notEndsWith", "neq"};

	public interface Automatic extends IModelProperty {

	}

	public interface ClassIdExpr extends IModelProperty {

	}

	public interface DefaultPolicy extends IModelProperty {

	}

	public interface ElementName extends IModelProperty {

	}

	public interface Label extends IModelProperty {

	}

	/**
	 * The nested conditions are separate ISubElement kinds held by this expression.
	 */
	public IKeyCondition getKeyCondition();

	public IAttributesCondition getAttributesCondition();

	public IAssociationRoleCondition getAssociationRoleCondition();
}
