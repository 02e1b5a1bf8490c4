package com.cyderex.ide.core;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IEntity;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.units.core.ISelector;
import com.cyderex.ide.core.SelectionExpressionHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class SelectorExpressionHelper {

	/**
	 * This method retrieves information on the condition of a selector.
	 * 
	 * @param condition the condition retrieved from a selector by id refs
	 * @param labelProvider the label provider to get a description of the entity
	 *            and of the key
	 * @return first: the entity related to the condition selector; second:
	 *         the description of the key attributes for the entity
	 */
	public static final Pair<IEntity, String> retrieveStaticInfos(IMFElement condition,
			IMFElementLabelProvider labelProvider) {
		IEntity refEntity = null;
		String keyAttrLabel = null;
		String entityIdExpr = null;
		// The entity comes from the id found through the entityIdExpr of the parent's selector or
		// validation container. Any other parent leaves both parts of the pair null.
		IMFElement parentElement = condition.getParentElement();
		if (parentElement instanceof ISubUnit) {
			ISelector selector = (ISelector) UnitHelper.getSubUnitType((ISubUnit) parentElement);
			entityIdExpr = selector.getEntityIdExpr();
		} else if (parentElement instanceof IAbstractVRuleElement) {
			com.cyderex.ide.components.core.model.validation.ISelector validationContainer = (com.cyderex.ide.components.core.model.validation.ISelector) VRuleHelper
					.getValidationContainer((IAbstractVRuleElement) parentElement);
			if (validationContainer != null) {
				entityIdExpr = validationContainer
						.getStringValue(com.cyderex.ide.components.core.model.validation.ISelector.EntityIdExpr.class);
			}
		}
		if (!Strings.isNullOrEmpty(entityIdExpr)) {
			IMFElement elem = condition.getElementById(condition.valueOf(entityIdExpr));
			if (elem instanceof IEntity) {
				refEntity = (IEntity) elem;
				List<String> atts = new ArrayList<String>();
				for (IAttribute attr : DataModelHelper.getKeyAttributes(refEntity)) {
					atts.add(labelProvider.getText(attr));
				}
				// Key attribute labels are joined with commas and no spaces, e.g. "id,code".
				keyAttrLabel = StringUtils.join(atts, ',');
			}
		}
		return new Pair<IEntity, String>(refEntity, keyAttrLabel);
	}

	/**
	 * Compose a description of the specified condition
	 * 
	 * @param condition the condition extracted from a XML selector
	 * @param keyAttrLabel the label to display for the key attributes
	 * @param abbreviateWidth the max width of the text returned by this method (-1
	 *            to avoid abbreviation)
	 * @param labelProvider the label provider used
	 * @return a textual description of this condition.
	 */
	public static final String getExpandedCondition(IMFElement condition, String keyAttrLabel, int abbreviateWidth,
			IWebMLElementLabelProvider labelProvider) {
		// Returns null for a null condition and also for any condition name not handled below.
		if (condition == null) {
			return null;
		}
		String msg = null;
		String name = condition.getQName().getName();
		if (name.equals("KeyCondition")) {
			boolean isInPred = condition.valueOf("@predicate").equals("in");
			// A missing key label is shown as "?KeyCondition?". For label "oid", the "in"
			// predicate gives "oid = ?" and any other predicate gives "oid != ?".
			if (keyAttrLabel == null) {
				msg = "?" + name + "?";
			} else {
				String value = keyAttrLabel;
				msg = (abbreviateWidth > 0 ? StringUtils.abbreviate(value, abbreviateWidth) : value) + " "
						+ (isInPred ? "=" : "!=") + " ?";
			}
		} else if (name.equals("AttributesCondition")) {
			String valueText = labelProvider.getIdRefsValueAsText(condition.getRootElement(), condition.valueOf
				(
						"@attributes"), null, true);
			
			if (valueText.equals("")) {
				msg = "?" + name + "?";
			} else {
				String predicate = condition.valueOf("@predicate");
				String predMsg = predicate;
				// A known predicate is shown by the figure at the same index in the parallel
				// array. An unknown predicate is shown as stored, with no ignore-case note.
				int index = ArrayUtils.indexOf(ISelector.ATTR_PREDICATE_VALUES, predicate);
				if (index >= 0) {
					predMsg = ISelector.ATTR_PREDICATE_FIGURE_VALUES[index];
					if (ArrayUtils.contains(
							com.cyderex.ide.components.core.model.validation.ISelector.CASE_AWARE_PREDICATES,
							predicate)) {
						if ("true".equals(condition.valueOf("@ignoreCase"))) {
							predMsg += " (Ignore Case)";
						}
					}
				}
				String value = "";
				// Unary predicates take no value. An empty value is shown as "?".
				if (!ArrayUtils.contains(ISelector.UNARY_PREDICATE_VALUES, predicate)) {
					String condValue = condition.valueOf("@value");
					value = " " + StringUtils.defaultIfEmpty(
							abbreviateWidth > 0 ? StringUtils.abbreviate(condValue, abbreviateWidth) : condValue, "?");
				}
				msg = valueText + " " + predMsg + value;
			}
		} else if (name.equals("RelationshipRoleCondition")) {
			String roleText = labelProvider.getIdRefsAttributeAsText(condition, "role");
			if (roleText.equals("")) {
				msg = "?" + name + "?";
			} else {
				// A predicate other than "in" prefixes the role with "NOT ", e.g. "NOT Author".
				msg = (condition.valueOf("@predicate").equals("in") ? "" : "NOT ")
						+ (abbreviateWidth > 0 ? StringUtils.abbreviate(roleText, abbreviateWidth) : roleText);
			}
		}
		return msg;
	}

	/**
	 * Rebuilds the expression with each condition id replaced by its description. An invalid
	 * expression returns the raw value paired with "Invalid value"; otherwise the second part is
	 * null.
	 */
	public static final Pair<String, String> getLabelSelectorExpression(IMFElement selector, String xmlAttrValue,
			int abbreviateWidth, IWebMLElementLabelProvider labelProvider) {
		if (!SelectionExpressionHelper.isValidExpression(selector, xmlAttrValue)) {
			return new Pair<String, String>(xmlAttrValue, "Invalid value");
		}
		String[] tokens = SelectionExpressionHelper.tokenize(xmlAttrValue);
		StringBuffer sb = new StringBuffer();
		for (String s : tokens) {
			if (!SelectionExpressionHelper.isReservedWord(s)) {
				IMFElement condition = selector.getElementById(s);
				String coreMsg = s;
				// A token that names no element in this selector is kept as written.
				if (condition != null) {
					coreMsg = getExpandedCondition(condition,
							retrieveStaticInfos(condition, labelProvider).second,
							abbreviateWidth, labelProvider);
				}
				sb.append(coreMsg);
			} else {
				// AND and OR get a space on each side; other reserved words are appended as they
				// are.
				if ("AND".equals(s) || "OR".equals(s)) {
					sb.append(" " + s + " ");
				} else {
					sb.append(s);
				}
			}
		}
		return new Pair<String, String>(sb.toString().trim(), null);
	}
}
