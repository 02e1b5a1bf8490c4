/*
 * Renames an attribute or association role so that its name, after conversion to a valid field
 * name, no longer matches any attribute or outgoing association role name in its owning class,
 * that class's ancestors or its subclasses. execute works out the new name once. It then asks the
 * root element's model updater to set the "name" attribute and keeps the redo and undo operation
 * lists that the updater returns. undo and redo replay those lists. Each public entry point runs
 * its work under an SWT busy cursor when setShowBusyIndicator(true) was called beforehand.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.custom.BusyIndicator;

public final class FixFieldNameCommand extends AbstractMFCommand {
	// === Private Members ===

	private IMFElement modelElem;
	private String newName;
	private String oldName;
	/**
	 * Filled by internalExecute from the updater's result; both lists stay null when the element
	 * has no root element, and then undo and redo do nothing.
	 */
	private List<IMFOperation> undoOperations;
	private List<IMFOperation> redoOperations;
	private boolean showBusyIndicator;

	// === Constructors ===

	public FixFieldNameCommand(IMFElement modelElem, String qNameName,
			EditPartViewer viewer) {
		super(modelElem);
		this.modelElem = modelElem;
		// Captured once at construction, so later edits to the element's name are not seen by this
		// command.
		oldName = modelElem.valueOf("@name");
		setEditPartViewer(viewer);
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	// === Public Methods ===

	public void execute() {
		if (showBusyIndicator)
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					internalExecute();
				}
			});
		else
			internalExecute();
	}

	private void internalExecute() {
		// The new name is computed only on the first run, so a repeated execute reuses the same
		// name.
		if (newName == null)
			compute();

		// An unchanged name means nothing clashed, so no model update is made.
		if (!newName.equals(oldName)) {
			if (modelElem.getRootElement() != null) {
				MFUpdater updater = modelElem.getRootElement()
						.getModelUpdater();

				MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
				updater.prepareToSetAttribute(modelElem, "name", newName,
						getClass(), debugInfo);

				// Applies the prepared attribute change; the returned operations are the ones undo
				// and redo replay later.
				RedoUndoOperations undoRedoOperations = updater.update(true);

				redoOperations = undoRedoOperations.getRedoOperations();
				undoOperations = undoRedoOperations.getUndoOperations();
			}

			if (redoOperations != null)
				reveal(modelElem);
		}
	}

	/**
	 * For an attribute the owning class is its parent element, and for an association role it is
	 * the role's source class; any other element keeps its old name.
	 */
	private void compute() {
		newName = oldName;
		IDomainClass entity = null;

		if (modelElem instanceof IAttribute)
			entity = (IDomainClass) modelElem.getParentElement();
		else if (modelElem instanceof IAssociationRole)
			entity = ((IAssociationRole) modelElem).getSourceDomainClass();

		if (entity == null)
			return;
		newName = computeValidNewName(oldName, entity, modelElem);
	}

	/**
	 * Passes null as the element to skip, so every attribute and role in the hierarchy counts as a
	 * used name.
	 */
	public static final String computeValidNewName(String oldName,
			IDomainClass entity) {
		return computeValidNewName(oldName, entity, null);
	}

	private static final String computeValidNewName(String oldName,
			IDomainClass entity, IMFElement modelElem) {
		String newName = oldName;

		Set<String> usedNames = new HashSet<String>();
		// A HashSet, so a class that appears in both the ancestor and the subclass lists is
		// scanned only once.
		Set<IDomainClass> hierarchyEntities = new HashSet<IDomainClass>();
		hierarchyEntities.addAll(DomainClassHelper
				.getAncestorEntitiesAndSelf(entity));
		hierarchyEntities.addAll(DomainClassHelper
				.getSubEntitiesAndSelf(entity));

		for (IDomainClass hierarchyEntity : hierarchyEntities) {
			for (IAttribute attr : hierarchyEntity.getAttributeList()) {
				// The element being renamed is skipped so that its own current name does not count
				// as taken.
				if (attr != modelElem)
					usedNames.add(ClassHelper.toValidFieldName(attr
							.valueOf("@name")));
			}

			for (IAssociationRole role : DomainClassHelper
					.getDirectOutgoingAssociationRoles(hierarchyEntity)) {
				if (role != modelElem)
					usedNames.add(ClassHelper.toValidFieldName(role
							.valueOf("@name")));
			}
		}

		// Names are compared in toValidFieldName form, but the returned name is built from the raw
		// oldName. Suffixes start at 2: if "price" and "price_2" are taken, "price_2" is tried and
		// then "price_3" is returned. If the converted old name is free, it is returned unchanged.
		if (usedNames.contains(ClassHelper.toValidFieldName(oldName))) {
			String tempName;
			int index = 1;

			do {
				++index;
				tempName = oldName + "_" + index;
			} while (usedNames.contains(ClassHelper
					.toValidFieldName(tempName)));

			newName = tempName;
		}

		return newName;
	}

	public void undo() {
		if (showBusyIndicator)
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					internalUndo();
				}
			});
		else
			internalUndo();
	}

	private void internalUndo() {
		// Undo acts only when execute really changed the name and the updater produced operations.
		if (!newName.equals(oldName) && undoOperations != null) {
			executeOperations(undoOperations);
			endOperationSession();
			reveal(modelElem);
		}
	}

	public void redo() {
		if (showBusyIndicator)
			BusyIndicator.showWhile(null, new Runnable() {
				public void run() {
					internalRedo();
				}
			});
		else
			internalRedo();
	}

	private void internalRedo() {
		if (!newName.equals(oldName) && redoOperations != null) {
			executeOperations(redoOperations);
			endOperationSession();
			reveal(modelElem);
		}
	}

	public void setShowBusyIndicator(boolean showBusyIndicator) {
		this.showBusyIndicator = showBusyIndicator;
	}
}
