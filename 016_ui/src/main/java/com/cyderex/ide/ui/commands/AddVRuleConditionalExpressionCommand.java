/*
 * Undoable command that adds a condition to a validation rule element, based on a condition
 * sub-element template whose parent is cast to a conditional expression (selector). The
 * constructor chooses the target. If the rule already has a child with the selector's element
 * name, the condition goes there; otherwise execute first creates that selector under the rule and
 * puts the condition inside it. Both new elements get free ids and template defaults, the model
 * updater runs, and its follow-up operations are kept for undo and redo.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.components.core.model.validation.IAssociationRoleCondition;
import com.cyderex.ide.components.core.model.validation.IConditionalExpression;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

public final class AddVRuleConditionalExpressionCommand extends
		AbstractMFCommand {

	private IMFElement parent;

	private ISubVRulesContainer vRuleElement;

	private IMFElement newElem;

	/**
	 * The condition element, which is direct-edited after execute and selected after redo; it
	 * differs from newElem only when a selector was created.
	 */
	private IMFElement elemToSelect;

	private IConditionalExpression selType;

	private ISubElement conditionSubElement;

	private RedoUndoOperations postOperations;

	/**
	 * True when no matching selector exists yet, so execute must create one.
	 */
	private boolean addConditionalExpression;

	public AddVRuleConditionalExpressionCommand(
			ISubVRulesContainer vRuleElement, ISubElement conditionSubElement) {
		super(vRuleElement);
		this.vRuleElement = vRuleElement;
		this.conditionSubElement = conditionSubElement;
		selType = (IConditionalExpression) conditionSubElement
				.getParentElement();
		// The lookup goes by element name, so at most one existing selector of that kind is
		// reused.
		IMFElement sel = vRuleElement.selectSingleElement(selType
				.getElementName());
		if (sel != null) {
			parent = sel;
			addConditionalExpression = false;
		} else {
			parent = vRuleElement;
			addConditionalExpression = true;
		}
	}

	@Override
	public final void execute() {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo
				.get();
		MFUpdater updater = parent.getRootElement().getModelUpdater();

		// When the selector is created, newElem is the selector and undo removes it together with
		// the condition inside it; otherwise newElem and elemToSelect are both the condition.
		if (addConditionalExpression) {
			newElem = createGenericElement(ISubVRule.class, selType
					.getElementName(), "webml");

			IMFIdProvider.FirstFreeId idd = parent
					.getRootElement()
					.getIdProvider()
					.getFirstFreeId(parent.valueOf("@id"),
							selType.getNormalizedIdPrefix(), null, true);

			setAttribute(newElem, "id", idd.idValue);
			addDefaultProperties(newElem, selType);
			addChild(newElem, parent, null);
			// The condition is added after the selector has its id, because the condition's id is
			// allocated under the selector's id.
			elemToSelect = addCondition(newElem);
		} else {
			newElem = elemToSelect = addCondition(parent);
		}
		// Only newElem is reported to the updater, so a created selector is reported rather than
		// its condition.
		updater.added(newElem, getClass(), debugInfo);
		postOperations = updater.update(false);
		endOperationSession();
		setLabel("Add "
				+ WebMLElementLabelProvider.INSTANCE.getText(newElem));
		directEdit(elemToSelect);

	}

	/**
	 * Builds one condition under the given selector. Its name uses the unnormalized name prefix
	 * plus the index, so a prefix "Cond" with index 1 gives "Cond1".
	 */
	private IMFElement addCondition(IMFElement selector) {
		IMFElement cond = createGenericElement(ISubVRule.class,
				conditionSubElement.getElementName(), getModelId());
		IMFIdProvider.FirstFreeId idd = selector
				.getRootElement()
				.getIdProvider()
				.getFirstFreeId(selector.valueOf("@id"),
						conditionSubElement.getNormalizedIdPrefix(), null, true);
		setAttribute(cond, "id", idd.idValue);
		setAttribute(cond, "name", conditionSubElement
				.getNamePrefix()
				+ idd.idIndex);
		addDefaultProperties(cond, conditionSubElement);
		addChild(cond, selector, null);
		return cond;
	}

	/**
	 * Copies each template property that has both a non-empty attribute name and a non-empty
	 * default onto the element.
	 */
	private void addDefaultProperties(IMFElement elem, ISubElement subElement) {
		for (IValidationProperty prop : subElement.getPropertyList()) {
			String attrName = prop.valueOf("@attributeName");
			String defaultValue = prop.valueOf("@defaultValue");
			if (!defaultValue.equals("") && !attrName.equals("")) {
				setAttribute(elem, attrName, defaultValue);
			}
			// For association role conditions, the role default is replaced by the id of the rule
			// entity's only incoming association role. The entity is found through the rule's
			// entity attribute; with zero or several incoming roles, role keeps whatever was set
			// above.
			if (conditionSubElement instanceof IAssociationRoleCondition
					&& "role".equals(attrName)) {
				// Set default if there is only one incoming association role
				IMFElement refElem = vRuleElement.getElementById(vRuleElement
						.valueOf("@entity"));
				if (refElem instanceof IDomainClass) {
					List<IAssociationRole> roles = DomainClassHelper
							.getAllIncomingAssociationRoles((IDomainClass) refElem);
					if (roles.size() == 1) {
						setAttribute(elem, "role", roles.get(0).valueOf("@id"));
					}
				}

			}
		}
	}

	@Override
	public final void undo() {
		// Undoes the follow-up operations before deleting newElem, the reverse of redo's order.
		if (postOperations != null) {
			executeOperations(postOperations.getUndoOperations());
		}
		delete(newElem);
		endOperationSession();
		select(parent);
	}

	@Override
	public final void redo() {
		// Reattaches newElem to the parent chosen in the constructor, then replays the follow-up
		// operations.
		addChild(newElem, parent, null);
		if (postOperations != null) {
			executeOperations(postOperations.getRedoOperations());
		}
		endOperationSession();
		select(elemToSelect);
	}
}
