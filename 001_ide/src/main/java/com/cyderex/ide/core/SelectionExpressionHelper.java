package com.cyderex.ide.core;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAttributesRestrictionCondition;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGenericPluginComponent;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;
import com.cyderex.ide.units.core.IConditionalExpression;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Expressions join condition ids with AND and OR. Groups open with "(", "NOT(", "IFNULLTRUE(" or
 * "IFNULLFALSE(" and all close with ")".
 */
public class SelectionExpressionHelper {

	public static final Collection<String> CONDITION_QUALIFIED_NAMES = ImmutableSet
			.of("KeyCondition", "AttributesCondition",
					"AssociationRoleCondition",
					"AttributesRestrictionCondition",
					"UserAssociationRoleRestrictionCondition");

	public final static String BRACKET_OPEN = "(";
	public final static String BRACKET_CLOSE = ")";
	public final static String IMPLIED_TRUE = "IFNULLTRUE";
	public final static String IMPLIED_FALSE = "IFNULLFALSE";
	public final static String IMPLIED_TRUE_BR = "IFNULLTRUE(";
	public final static String IMPLIED_FALSE_BR = "IFNULLFALSE(";
	public final static String NOT = "NOT";
	public final static String BRACKET_NOT_OPEN = "NOT(";
	public final static String OP_AND = "AND";
	public final static String OP_OR = "OR";

	/**
	 * A bare NOT, IFNULLTRUE or IFNULLFALSE is not reserved and is treated as a condition id.
	 */
	public static final boolean isReservedWord(String word) {
		return IMPLIED_TRUE_BR.equals(word) || IMPLIED_FALSE_BR.equals(word)
				|| OP_AND.equals(word) || OP_OR.equals(word)
				|| BRACKET_OPEN.equals(word) || BRACKET_NOT_OPEN.equals(word)
				|| BRACKET_CLOSE.equals(word);
	}

	/**
	 * Used to tokenize the selection expression
	 * 
	 * @param xmlAttrValue
	 * @return the tokens of the expression
	 */
	public static final String[] tokenize(String xmlAttrValue) {
		// Brackets are padded first so the next replacements see exactly "NOT (". For example,
		// "NOT(a AND b)" gives the tokens NOT(, a, AND, b, ).
		xmlAttrValue = StringUtils.replace(xmlAttrValue, BRACKET_OPEN,
				" " + BRACKET_OPEN + " ");
		xmlAttrValue = StringUtils.replace(xmlAttrValue, BRACKET_CLOSE,
				" " + BRACKET_CLOSE + " ");
		xmlAttrValue = StringUtils.replace(xmlAttrValue, "NOT (", "NOT(");
		xmlAttrValue = StringUtils.replace(xmlAttrValue, "IFNULLTRUE (",
				"IFNULLTRUE(");
		xmlAttrValue = StringUtils.replace(xmlAttrValue, "IFNULLFALSE (",
				"IFNULLFALSE(");
		// Splits on whitespace. An empty input gives no tokens and a null input gives null.
		return StringUtils.split(xmlAttrValue);
	}

	/**
	 * Return the list of the available id refs to be referenced by selection
	 * expression in the siblings tags.
	 * 
	 * @param selector
	 *            the element holding the conditions
	 * @return the list of the available id refs to be referenced by selection
	 *         expression in the siblings tags.
	 */
	public static final Set<String> getAvailableIdRefs(IMFElement selector) {
		Set<String> availableIdRefs = new HashSet<String>();
		// Only direct children whose qualified name is in CONDITION_QUALIFIED_NAMES count.
		for (IMFElement condition : selector.selectElements("*")) {
			if (CONDITION_QUALIFIED_NAMES.contains(condition.getQualifiedName())) {
				availableIdRefs.add(condition.valueOf("@id"));
			}
		}
		return availableIdRefs;
	}

	/**
	 * Check if the specified idRef is one of the available condition ids
	 * 
	 * @param selector
	 * @param idRef
	 * @return true if the specified idRef is an available condition id
	 */
	public static final boolean isValidConditionIdRef(IMFElement selector,
			String idRef) {
		if (idRef == null || idRef.equals("")) {
			return false;
		}
		Set<String> availableIdRefs = getAvailableIdRefs(selector);
		return availableIdRefs.contains(idRef);
	}

	/**
	 * Check if the specified expression is well formed and all the id refs are
	 * available. If no condition is specified the default behaviour implies a
	 * true condition.
	 * 
	 * @param selector
	 * @param xmlAttrValue
	 * @return true if the specified expression is valid
	 */
	public static final boolean isValidExpression(IMFElement selector,
			String xmlAttrValue) {
		Set<String> availableIdRefs = getAvailableIdRefs(selector);
		// An empty expression has no tokens and is valid, meaning true.
		String[] tokens = tokenize(xmlAttrValue);
		int brCnt = 0; // bracket count
		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];
			// Every non-reserved token must be the id of one of the selector's conditions.
			boolean tokenIsIdRef = !SelectionExpressionHelper.isReservedWord(token);
			if (tokenIsIdRef && !availableIdRefs.contains(token)) {
				return false;
			}
			if (i < tokens.length - 1) {
				String nextToken = tokens[i + 1];
				boolean nextTokenIsIdRef = !SelectionExpressionHelper
						.isReservedWord(nextToken);
				// valid
				// IDREF followed by 'AND' or 'OR' or ')' or nothing
				if (BRACKET_OPEN.equals(token) || BRACKET_NOT_OPEN.equals(token)
						|| "AND".equals(token) || "OR".equals(token)) {
					if (!nextTokenIsIdRef
							&& !ArrayUtils.contains(new String[] { BRACKET_OPEN,
									BRACKET_NOT_OPEN, IMPLIED_TRUE_BR,
									IMPLIED_FALSE_BR }, nextToken)) {
						return false;
					}
				} else if (BRACKET_CLOSE.equals(token)) {
					if (!ArrayUtils
							.contains(new String[] { BRACKET_CLOSE, "AND", "OR" }, nextToken)) {
						return false;
					}
				} else if (IMPLIED_TRUE_BR.equals(token)
						|| IMPLIED_FALSE_BR.equals(token)) {
					if (!nextTokenIsIdRef) {
						return false;
					}
				} else {
					// An id may be followed only by AND, OR or ")", so two adjacent ids are
					// rejected.
					if (tokenIsIdRef && !ArrayUtils.contains(new String[] { "AND",
							"OR", BRACKET_CLOSE }, nextToken)) {
						return false;
					}
				}
			} else {
				// The last token is checked here. A single token passes only if it is not AND, OR
				// or ")".
				if (i == 0) {
					if (ArrayUtils.contains(new String[] { "AND", "OR",
							BRACKET_CLOSE }, token)) {
						return false;
					}
				} else if (i == tokens.length - 1) {
					if (ArrayUtils.contains(new String[] { "AND", "OR",
							BRACKET_OPEN, IMPLIED_TRUE_BR, IMPLIED_FALSE_BR },
							token)) {
						return false;
					}
				}
			}

			// Every opener, "NOT(" and the IFNULL forms included, is closed by the same ")". A
			// nonzero total at the end rejects the expression.
			if (ArrayUtils.contains(new String[] { BRACKET_OPEN, BRACKET_NOT_OPEN,
					IMPLIED_TRUE_BR, IMPLIED_FALSE_BR }, token)) {
				brCnt += 1;
			} else if (ArrayUtils.contains(new String[] { BRACKET_CLOSE }, token)) {
				brCnt -= 1;
				if (brCnt < 0) {
					return false;
				}
			}
		}
		if (brCnt != 0) {
			return false;
		}
		return true;
	}

	/**
	 * Return the list of the current id refs in the selection expression.
	 * Duplicates are preserved cause they should not occur!
	 * 
	 * @param xmlAttrValue
	 * @return the condition ids in the expression
	 */
	public static final List<String> getConditionIds(String xmlAttrValue) {
		// Ids are kept in expression order, with duplicates.
		List<String> res = new ArrayList<String>();
		String[] ss = tokenize(xmlAttrValue);
		for (String s : ss) {
			if (!SelectionExpressionHelper.isReservedWord(s)) {
				res.add(s);
			}
		}
		return res;
	}

	/**
	 * Builds the expression content with the condition ids replaced by the
	 * provider's content, each token followed by '$'
	 * 
	 * @param xmlAttrValue
	 * @return the '$'-separated content
	 */
	public static final String getContent(IMFElement selector,
			String xmlAttrValue, IConditionIdContentProvider conditionIdContentProvider) {
		// Opens with '$' and follows every token with '$'. "a AND b" gives "$A$AND$B$", where A
		// and B are the provider's content. Ids with no element keep their own text.
		StringBuffer sb = new StringBuffer();
		sb.append("$");
		String[] ss = tokenize(xmlAttrValue);
		for (String s : ss) {
			String v = s;
			if (!SelectionExpressionHelper.isReservedWord(s)) {
				IMFElement refElem = selector.getElementById(s);
				if (refElem != null) {
					v = conditionIdContentProvider.getIdContent(refElem);
				}
			}
			sb.append(v + "$");
		}
		return sb.toString();
	}

	/**
	 * Return the new SelectionExpression changing the IdRefs based on the
	 * oldId2NewIdMap and the oldId. If the oldId is specified just the
	 * correspondent IdRef has to be changed.
	 * 
	 * @param oldSelectionExpression
	 * @param oldId2newIdMap
	 * @param oldId
	 * @return the new selection expression
	 */
	public static final String getNewSelectionExpressionIdRefs(
			String oldSelectionExpression, Map<String, String> oldId2newIdMap,
			String oldId) {
		// Tokens are joined without spaces except around AND and OR. "( a AND b )" with a mapped
		// to x gives "(x AND b)".
		StringBuffer newValue = new StringBuffer();
		for (String s : tokenize(oldSelectionExpression)) {
			if (!isReservedWord(s) && (oldId == null || oldId.equals(s))) {
				// keep the current id when no new id is mapped
				s = StringUtils.defaultIfEmpty(oldId2newIdMap.get(s), s);
			} else if ("AND".equals(s) || "OR".equals(s)) {
				s = ' ' + s + ' ';
			}
			newValue.append(s);
		}
		String newSelectionExpression = newValue.toString().trim();
		return newSelectionExpression;
	}

	/**
	 * Return the first ID near the selected element
	 * 
	 * @param chain
	 *            chain of strings IDs
	 * @return first id near the selected element
	 */
	public static final String getMostFarRoleId(String chain) {
		// "r1.r2.r3" gives "r1"; a null or blank chain gives "".
		chain = StringUtils.defaultIfEmpty(chain, "").trim();
		String[] ids = StringUtils.split(chain, '.');
		if (ids.length > 0) {
			return ids[0];
		}
		// not found
		return "";

	}

	/**
	 * Returns a readable text for the condition, abbreviating attribute and
	 * value when abbreviateWidth is positive
	 * 
	 * @param condition
	 * @param keyAttrLabel
	 * @param abbreviateWidth
	 * @param labelProvider
	 * @return the condition text, or null if the condition is null or unexpected
	 */
	public static final String getExpandedCondition(IMFElement condition,
			String keyAttrLabel, int abbreviateWidth,
			IWebMLElementLabelProvider labelProvider) {
		if (condition == null) {
			return null;
		}
		String msg = null;
		String qualifiedName = condition.getQualifiedName();
		if (qualifiedName.equals("KeyCondition")) {
			// Key conditions show "=" for the "in" predicate and "!=" for any other; the value is
			// always "?".
			boolean isInPred = condition.valueOf("@predicate").equals("in");
			if (keyAttrLabel == null) {
				msg = "?" + qualifiedName + "?";
			} else {
				msg = (abbreviateWidth > 0 ? StringUtils.abbreviate(
						keyAttrLabel, abbreviateWidth) : keyAttrLabel)
						+ " "
						+ (isInPred ? "=" : "!=")
						+ " " + "?";
			}
		} else if (qualifiedName.equals("AttributesCondition")
				|| qualifiedName.equals("AttributesRestrictionCondition")) {
			String refsText = labelProvider.getIdRefsValueAsText(
					condition.getRootElement(),
					condition.valueOf("@attributes"), null, true);
			// No attribute label resolved, so a "?...?" placeholder is shown.
			if (refsText.equals("")) {
				if (qualifiedName.equals("AttributesRestrictionCondition")) {
					msg = "?"
							+ labelProvider
									.getGenericText(IAttributesRestrictionCondition.class)
							+ "?";
				} else {
					msg = "?" + qualifiedName + "?";
				}
			} else {
				String predicate = condition.valueOf("@predicate");
				String predMsg = predicate;
				// The predicate is shown by its symbol at the same index in the parallel array; an
				// unknown predicate is shown as is.
				int index = ArrayUtils.indexOf(
						IConditionalExpression.ATTR_PREDICATE_VALUES, predicate);
				if (index >= 0) {
					predMsg = IConditionalExpression.ATTR_PREDICATE_FIGURE_VALUES[index];
					if (ArrayUtils
							.contains(
									com.cyderex.ide.components.core.model.validation.IConditionalExpression.CASE_AWARE_PREDICATES,
									predicate)
							&& "true".equals(condition.valueOf("@ignoreCase"))) {
						predMsg += " (Ignore Case)";
					}
				}
				String value = "";
				// Unary predicates have no value part; an empty value shows as "?".
				if (!ArrayUtils
						.contains(
								IConditionalExpression.UNARY_PREDICATE_VALUES,
								predicate)) {
					String condValue = condition.valueOf("@value");
					value = " "
							+ StringUtils
									.defaultIfEmpty(
											(abbreviateWidth > 0 ? StringUtils
													.abbreviate(condValue,
															abbreviateWidth)
													: condValue), "?");
				}
				msg = refsText + " " + predMsg + value;
			}
		} else if (qualifiedName.equals("AssociationRoleCondition")
				|| qualifiedName.equals("UserAssociationRoleRestrictionCondition")) {
			String refsText = labelProvider.getIdRefsAttributeAsText(condition,
					"role");
			if (refsText.equals("")) {
				if (qualifiedName
						.equals("UserAssociationRoleRestrictionCondition")) {
					msg = "?"
							+ labelProvider
									.getGenericText(IUserAssociationRoleRestrictionCondition.class)
							+ "?";
				} else {
					msg = "?" + qualifiedName + "?";
				}
			} else {
				final boolean predEq = condition.valueOf("@predicate").equals(
						"in");
				// Any predicate other than "in" puts NOT before the role text.
				msg = (predEq ? "" : NOT + " ")
						+ (abbreviateWidth > 0 ? StringUtils.abbreviate(refsText,
								abbreviateWidth) : refsText);
			}
		} else {
			// An unexpected qualified name is logged, and null is returned.
			Logs.logError(
					"Unexpected condition " + condition,
					WRCorePlugin.getDefault().getBundle());
		}
		return msg;
	}

	/**
	 * Provides the content that replaces a condition id in the expression
	 */
	public interface IConditionIdContentProvider {
		String getIdContent(IMFElement idElem);
	}

	/**
	 * @param conditionalExpression
	 * @param component
	 * @return true if the selected concept is singleton
	 */
	public static boolean isBasedOnSingletonClass(
			IConditionalExpression<?, ?, ?, ?> conditionalExpression,
			IGenericPluginComponent component) {
		String classIdExpr = conditionalExpression.getClassIdExpr();
		if (Strings.isNullOrEmpty(classIdExpr)) {
			return false;
		}
		// The length check keeps text after the prefix. "../../X" reads attribute path "X" on the
		// component, and its value is looked up as an element id.
		if (classIdExpr.length() > 6 && classIdExpr.startsWith("../../")) {
			classIdExpr = classIdExpr.substring(6);
			IMFElement elem = component.getElementById(component
					.valueOf(classIdExpr));
			if (elem instanceof IDomainClass
					&& ((IDomainClass) elem).isSingleton()) {
				return true;
			}
		}
		return false;
	}
}
