/*
 * Builds the context menu actions for validation rules by walking every rule's tree of sub
 * elements recursively. Every action gets an id made of ACTION_BASE_KEY followed by a running
 * number. The counter is an instance field that createActions does not reset, so a second call on
 * the same factory continues the numbering.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.ui.actions.ISelectionActionFactory;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.model.validation.IConditionalExpression;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.ISubElementReference;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationRule;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Utility class used to create possible actions on a Validation Rule
 */
public class VRuleActionFactory implements ISelectionActionFactory {
	/**
	 * Base key for Action
	 */
	private static final String ACTION_BASE_KEY = AddSubVRuleAction.class.getSimpleName() + '.';
	private int index = 1;

	public List<SelectionAction> createActions(MFGraphEditor part) {
		List<SelectionAction> actions = new ArrayList<SelectionAction>();
		for (IValidationRule validationRule : ComponentsCore.getDefault().getAllValidationRules()) {
			addSubActions(part, validationRule, actions);
		}
		return actions;
	}

	/**
	 * Per container, the work is done in this order. Each conditional expression first adds three
	 * actions, for its key, attributes and association role conditions, in that order. Every sub
	 * element is then descended into. After the loop come add actions for the non-conditional sub
	 * elements, and finally add actions for referenced sub elements.
	 */
	private void addSubActions(IWorkbenchPart part, IValidationContainer validationContainer,
			List<SelectionAction> actions) {
		List<ISubElement> otherSubElements = Lists.newArrayList();
		for (ISubElement subElement : validationContainer.getSubElementList()) {
			if (subElement instanceof IConditionalExpression) {
				IConditionalExpression selector = (IConditionalExpression) subElement;
				SelectionAction keyCondAction = new AddVRuleConditionalExpressionAction(part,
						selector.getKeyCondition(), validationContainer);
				keyCondAction.setId(ACTION_BASE_KEY + index);
				actions.add(keyCondAction);
				index++;
				SelectionAction attsCondAction = new AddVRuleConditionalExpressionAction(part,
						selector.getAttributesCondition(), validationContainer);
				attsCondAction.setId(ACTION_BASE_KEY + index);
				actions.add(attsCondAction);
				index++;
				SelectionAction roleCondAction = new AddVRuleConditionalExpressionAction(part,
						selector.getAssociationRoleCondition(), validationContainer);
				roleCondAction.setId(ACTION_BASE_KEY + index);
				actions.add(roleCondAction);
				index++;
			} else {
				otherSubElements.add(subElement);
			}
			// Recursion happens for every sub element, conditional ones included, and before this
			// container's own add actions are created; so nested actions get lower numbers.
			addSubActions(part, subElement, actions);
		}
		for (ISubElement subElement : otherSubElements) {
			AddSubVRuleAction action = new AddSubVRuleAction(part, subElement, validationContainer);
			action.setId(ACTION_BASE_KEY + index);
			actions.add(action);
			index++;
		}
		//add reference subelements
		if (validationContainer instanceof ISubElement) {
			for (ISubElementReference ref : ((ISubElement)validationContainer).getSubElementReferenceList()) {
				ISubElement refSubElement = ref.getReferencedSubElement();
				// References whose target is null are skipped and consume no number.
				if (refSubElement!=null) {
					AddSubVRuleAction action = new AddSubVRuleAction(part, refSubElement, validationContainer);
					action.setId(ACTION_BASE_KEY + index);
					actions.add(action);
					index++;
				}
			}
		}
	}
}
