/*
 * Adds a condition element under a plugin element, creating the conditional-expression element
 * first when the plugin has none. The constructor decides which case applies and which element
 * becomes the parent. execute builds the elements, fills them, reports the addition to the model
 * updater, keeps the updater's follow-up operations and starts direct editing of the condition.
 * undo and redo reuse newElem and postOperations from execute, so they depend on execute having
 * run.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IAssociationRoleCondition;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.List;

public final class AddConditionalExpressionCommand extends AbstractAddPluginComponentCommand {
	private IMFElement newElem;
	private IMFElement elemToSelect;
	private RedoUndoOperations postOperations;
	private final IMFElement fParent;
	private final IMFElement fPlugin;
	private final IConditionalExpression<?, ?, ?, ?> fSelType;
	private final ISubPluginType<?, ?, ?, ?> fCondType;
	/**
	 * True when the plugin has no expression child yet; fParent is then the plugin itself,
	 * otherwise the existing expression element.
	 */
	private final boolean fAddConditionalExpression;
	private final Class<? extends IMFElement> genericSubPluginType;

	public AddConditionalExpressionCommand(IMFElement plugin, ISubPluginType<?, ?, ?, ?> condType,
			Class<? extends IMFElement> genericSubPluginType) {
		super("webml");
		fPlugin = plugin;
		this.setRootElement(fPlugin);
		fCondType = condType;
		fSelType = (IConditionalExpression<?, ?, ?, ?>) condType.getParent();
		IMFElement sel = plugin.selectSingleElement(fSelType.getElementName());
		if (sel != null) {
			fParent = sel;
			fAddConditionalExpression = false;
		} else {
			fParent = plugin;
			fAddConditionalExpression = true;
		}
		this.genericSubPluginType = genericSubPluginType;
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public final void execute() {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		MFUpdater updater = fParent.getRootElement().getModelUpdater();
		if (fAddConditionalExpression) {
			// Here newElem is the new expression holding the condition, so undo removes both;
			// elemToSelect is the inner condition.
			newElem = createGenericElement(genericSubPluginType, fSelType.getElementName(), "webml");
			IMFIdProvider.FirstFreeId firstFreeId = fParent.getRootElement().getIdProvider()
					.getFirstFreeId(fParent.valueOf("@id"), fSelType.getIdPrefix(), null, true);
			setAttribute(newElem, "id", firstFreeId.idValue);
			addDefaultProperties(newElem, fSelType);
			addChild(newElem, fParent, null);
			elemToSelect = addCondition(newElem);
		} else {
			// The expression already exists, so the new condition is both the element to undo and
			// the one to select.
			newElem = elemToSelect = addCondition(fParent);
		}

		fillNewElement(newElem);
		
		updater.added(newElem, getClass(), debugInfo);
		// These follow-up operations are kept so undo and redo can reverse and replay them.
		postOperations = updater.update(false);
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newElem));
		directEdit(elemToSelect);
	}

	/**
	 * The id is the first free one below the selector's id with the condition type's prefix. The
	 * name appends that id's index directly, so index 2 gives the name prefix followed by "2" with
	 * no space.
	 */
	private IMFElement addCondition(IMFElement selector) {
		IMFElement cond = createGenericElement(genericSubPluginType, fCondType.getElementName(), getModelId());
		IMFIdProvider.FirstFreeId firstFreeId = selector.getRootElement().getIdProvider().getFirstFreeId(selector.valueOf("@id"),
				fCondType.getIdPrefix(), null, true);
		setAttribute(cond, "id", firstFreeId.idValue);
		setAttribute(cond, "name", fCondType.getNamePrefix() + firstFreeId.idIndex);
		addDefaultProperties(cond, fCondType);
		addChild(cond, selector, null);
		return cond;
	}

	/**
	 * Copies each property's default value into its attribute when both the default and the
	 * attribute name are non-empty.
	 */
	private void addDefaultProperties(IMFElement elem, ISubPluginType<?, ?, ?, ?> subType) {
		for (IPluginProperty<?> prop : subType.getProperties()) {
			String defaultValue = prop.get("defaultValue");
			if (!defaultValue.equals("")) {
				String attrName = prop.get("attributeName");
				if (!attrName.equals("")) {
					setAttribute(elem, attrName, defaultValue);
				}
			}
			// For association-role conditions, the role is resolved from the plugin's data
			// binding. If that is a domain class with exactly one incoming association role, the
			// role's id is set; otherwise the attribute keeps any default.
			if (fCondType instanceof IAssociationRoleCondition) {
				String attrName = prop.get("attributeName");
				if ("role".equals(attrName)) {
					IMFElement refElem = fPlugin.getElementById(fPlugin.valueOf("@dataBinding"));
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
	}

	@Override
	public final void undo() {
		if (postOperations != null) {
			executeOperations(postOperations.getUndoOperations());
		}
		// Follow-up operations are undone before the element is deleted, reversing the order used
		// by execute.
		delete(newElem);
		endOperationSession();
		select(fParent);
	}

	@Override
	public final void redo() {
		// The same element is re-added before the follow-up operations are replayed, matching the
		// order of execute.
		addChild(newElem, fParent, null);
		if (postOperations != null) {
			executeOperations(postOperations.getRedoOperations());
		}
		endOperationSession();
		select(elemToSelect);
	}

}
