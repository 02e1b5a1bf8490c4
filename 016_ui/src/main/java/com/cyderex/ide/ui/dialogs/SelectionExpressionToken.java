/*
 * Turns a selector element's condition children into a flat list of value/label tokens, with the
 * selector's boolean operator placed between them. Each condition gives its id as the value and an
 * expanded, abbreviated description as the label. A condition marked implied is wrapped in a
 * null-handling function that depends on the operator. Tokens are equal when both their value and
 * label match.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.ConditionalExpressionStaticInfo;
import com.cyderex.ide.core.SelectionExpressionHelper;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Iterator;
import java.util.List;

public final class SelectionExpressionToken {
	public final String value;
	public final String label;

	public SelectionExpressionToken(String value, String label) {
		this.value = value;
		this.label = label;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj instanceof SelectionExpressionToken) {
			SelectionExpressionToken other = (SelectionExpressionToken) obj;
			if (Objects.equal(value, other.value)
					&& Objects.equal(label, other.label)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(value, label);
	}

	public static final String getExpandedCondition(IMFElement condition, String keyAttrLabel, int abbreviateWidth) {
		return SelectionExpressionHelper.getExpandedCondition(condition, keyAttrLabel, abbreviateWidth, WebMLElementLabelProvider.INSTANCE);
	}

	public static final String getIdLabelFromCondition(IMFElement condition) {
		// The key-attribute label comes from the condition's static info, and the description is
		// cut to the label provider's default abbreviation width.
		ConditionalExpressionStaticInfo conditionalExpressionStaticInfo = ConditionalExpressionStaticInfo.retrieveStaticInfos(
				condition, WebMLElementLabelProvider.INSTANCE);
		return getExpandedCondition(condition, conditionalExpressionStaticInfo.keyAttrLabel,
				WebMLElementLabelProvider.DEFAULT_ABBREVIATE_WIDTH);
	}

	public static final List<SelectionExpressionToken> getResultAsToken(IMFElement selector) {
		List<SelectionExpressionToken> temp = Lists.newArrayList();
		// Any operator attribute other than "or", including a missing one, is treated as AND.
		boolean boolOpOr = "or".equals(selector.valueOf("@booleanOperator"));
		String op = boolOpOr ? "OR" : "AND";
		List<IMFElement> conditions = Lists.newArrayList();
		for (IMFElement condition : selector.selectElements("*")) {
			// Only children whose qualified name is in the helper's condition set are kept, so
			// separators go only between real conditions.
			if (SelectionExpressionHelper.CONDITION_QUALIFIED_NAMES.contains(condition.getQualifiedName())) {
				conditions.add(condition);
			}
		}
		for (Iterator<IMFElement> i = conditions.iterator(); i.hasNext();) {
			IMFElement condition = i.next();
			String idValue = condition.valueOf("@id");
			String idLabel = getIdLabelFromCondition(condition);
			String value = idValue, label = idLabel;
			String impliedText = null;
			// An implied condition id "c1" becomes "IFNULLFALSE(c1)" under OR and "IFNULLTRUE(c1)"
			// under AND, and its label is wrapped the same way.
			if ("true".equals(condition.valueOf("@implied"))) {
				if (boolOpOr) {
					impliedText = "IFNULLFALSE(";
				} else {
					impliedText = "IFNULLTRUE(";
				}
			}
			if (impliedText != null) {
				value = impliedText + idValue + ")";
				label = impliedText + idLabel + ")";
			}
			SelectionExpressionToken p = new SelectionExpressionToken(value, label);
			temp.add(p);
			// The operator is added only between conditions: three conditions under AND give c1,
			// AND, c2, AND, c3, five tokens in all, and an empty selector gives an empty list.
			if (i.hasNext()) {
				temp.add(new SelectionExpressionToken(op, op));
			}
		}
		return temp;
	}
	
}
