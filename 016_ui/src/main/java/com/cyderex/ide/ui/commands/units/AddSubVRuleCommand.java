/*
 * Adds a sub validation rule under a given parent, driven by a validation sub-element descriptor.
 * execute creates the rule and assigns a first free id and a name under the parent. It copies
 * property defaults and preselects a lone entity attribute or incoming association role, then
 * attaches the rule and reports it to the model updater. The updater's returned operations are
 * kept so undo and redo can replay them around deleting and re-adding the same rule instance.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.components.core.model.validation.IAssociationRoleCondition;
import com.cyderex.ide.components.core.model.validation.IAttributesCondition;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public final class AddSubVRuleCommand
    extends AbstractMFCommand {

	private IMFElement parent;
	private ISubVRule newSubVRule;
	private ISubElement subElement;
	private RedoUndoOperations postOperations;

	public AddSubVRuleCommand(IMFElement parent, ISubElement subElement) {
		super(parent);
		this.parent = parent;
		this.subElement = subElement;
	}

	@Override
	public final void execute() {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		newSubVRule = (ISubVRule) createGenericElement(ISubVRule.class, subElement.getElementName(), getModelId());
		// The normalized id prefix of the descriptor scopes the id under the parent's id.
		IMFIdProvider.FirstFreeId firstFreeId = parent.getRootElement().getIdProvider().getFirstFreeId(parent.valueOf("@id"), subElement.getNormalizedIdPrefix(), null, true);
		setAttribute(newSubVRule, "id", firstFreeId.idValue);
		// Unlike sub-elements, a rule always gets a name: the normalized name prefix plus idIndex,
		// so index 1 gives the prefix followed by "1".
		setAttribute(newSubVRule, "name", subElement.getNormalizedNamePrefix() + firstFreeId.idIndex);

		for (IValidationProperty prop : subElement.getPropertyList()) {
			// Descriptor properties are model elements, so their settings are read as attributes
			// through valueOf.
			String attrName = prop.valueOf("@attributeName");
			if (StringUtils.isBlank(attrName)) {
				continue;
			}
			String defaultValue = prop.valueOf("@defaultValue");
			// Only non-empty defaults are written; there is no site-view handling for rules.
			if (!defaultValue.equals("")) {
				setAttribute(newSubVRule, attrName, defaultValue);
			}
			// Both helpers run for every non-blank attribute and keep only the attribute name each
			// one handles.
			if (subElement instanceof IAttributesCondition) {
				updateAttributesCondition(newSubVRule, subElement, parent, attrName);
			}
			if (subElement instanceof IAssociationRoleCondition) {
				updateAssociationRoleCondition(newSubVRule, subElement, parent, attrName);
			}
		}
		addChild(newSubVRule, parent, null);
		MFUpdater updater = parent.getRootElement().getModelUpdater();
		updater.added(newSubVRule, this.getClass(), debugInfo);
		// The follow-up operations are stored for undo and redo before the session is closed.
		postOperations = updater.update(false);
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newSubVRule));
		// Every new rule opens in direct edit, with no label-provider check.
		directEdit(newSubVRule);
	}

	public static final void updateAttributesCondition(ISubVRule subVRule, ISubElement subElement, IMFElement parent, String attrName) {
		// Callers must test the descriptor type first, or this assertion fails.
		Assert.isTrue(subElement instanceof IAttributesCondition);
		if (!"attributes".equals(attrName)) {
			return;
		}
		// The entity id comes from the parent's parent via "../@entity" and is resolved to an
		// element by id.
		IMFElement refElem = parent.getElementById(parent.valueOf("../@entity"));
		if (refElem instanceof IDomainClass) {
			IDomainClass entity = (IDomainClass) refElem;
			List<IAttribute> attributes = entity.getAllAttributeList();
			// Only a lone attribute is preselected; with zero or several the attribute keeps its
			// default or stays unset.
			if (attributes.size() == 1) {
				((MFElement) subVRule).setAttribute(attrName, attributes.get(0).valueOf("@id"));
			}
		}
	}

	public static final void updateAssociationRoleCondition(ISubVRule subVRule, ISubElement subElement, IMFElement parent, String attrName) {
		Assert.isTrue(subElement instanceof IAssociationRoleCondition);
		if (!"role".equals(attrName)) {
			return;
		}
		IMFElement refElem = parent.getElementById(parent.valueOf("../@entity"));
		if (refElem instanceof IDomainClass) {
			// A lone incoming association role of the entity is preselected; otherwise nothing is
			// written.
			List<IAssociationRole> roles = DomainClassHelper.getAllIncomingAssociationRoles((IDomainClass) refElem);
			if (roles.size() == 1) {
				((MFElement) subVRule).setAttribute(attrName, roles.get(0).valueOf("@id"));
			}
		}
	}

	@Override
	public final void undo() {
		// The updater's operations are undone before the rule is deleted, reversing execute.
		if (postOperations != null) {
			executeOperations(postOperations.getUndoOperations());
		}
		delete(newSubVRule);
		endOperationSession();
		select(parent);
	}

	@Override
	public final void redo() {
		// Redo re-attaches the same rule and then replays the stored operations.
		addChild(newSubVRule, parent, null);
		if (postOperations != null) {
			executeOperations(postOperations.getRedoOperations());
		}
		endOperationSession();
		select(newSubVRule);
	}
}
