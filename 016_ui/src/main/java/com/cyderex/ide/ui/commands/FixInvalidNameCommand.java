/*
 * Renames an attribute by always appending a numeric suffix to its current name. It picks the
 * first suffix whose valid-field-name form, lower-cased, matches no other attribute in the owning
 * class, its ancestors or its subclasses. The execute, undo and redo flow is the same as for the
 * field-name command: compute the name once, set "name" through the root element's model updater,
 * keep the returned operation lists and replay them, optionally under an SWT busy cursor.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.lang.ClassHelper;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.swt.custom.BusyIndicator;

public final class FixInvalidNameCommand extends AbstractMFCommand {
	// === Private Members ===

	private IMFElement modelElem;
	private String newName;
	private String oldName;
	private List<IMFOperation> undoOperations;
	private List<IMFOperation> redoOperations;
	private boolean showBusyIndicator;

	// === Constructors ===

	public FixInvalidNameCommand(IMFElement modelElem, String qNameName,
			EditPartViewer viewer) {
		super(modelElem);
		this.modelElem = modelElem;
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
		if (newName == null)
			compute();

		if (!newName.equals(oldName)) {
			// Without a root element no update is made, the operation lists stay null, and undo
			// and redo do nothing.
			if (modelElem.getRootElement() != null) {
				MFUpdater updater = modelElem.getRootElement()
						.getModelUpdater();

				MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
				updater.prepareToSetAttribute(modelElem, "name", newName,
						getClass(), debugInfo);

				RedoUndoOperations undoRedoOperations = updater.update(true);

				redoOperations = undoRedoOperations.getRedoOperations();
				undoOperations = undoRedoOperations.getUndoOperations();
			}

			if (redoOperations != null)
				reveal(modelElem);
		}
	}

	private void compute() {
		newName = oldName;

		Set<String> usedNames = new HashSet<String>();
		// The parent is cast to IDomainClass, so the renamed element must be a direct child of a
		// domain class.
		IDomainClass entity = (IDomainClass) modelElem.getParentElement();
		Set<IDomainClass> hierarchyEntities = new HashSet<IDomainClass>();
		hierarchyEntities.addAll(DomainClassHelper
				.getAncestorEntitiesAndSelf(entity));
		hierarchyEntities.addAll(DomainClassHelper
				.getSubEntitiesAndSelf(entity));

		for (IDomainClass hierarchyEntity : hierarchyEntities) {
			for (IAttribute attr : hierarchyEntity.getAttributeList()) {
				// Only attributes are collected here, not association roles, and the element being
				// renamed is left out.
				if (attr != modelElem)
					usedNames.add(ClassHelper.toValidFieldName(attr
							.valueOf("@name")).toLowerCase());
			}
		}

		// Starting at 0 makes "_1" the first candidate, and a suffix is added even when the old
		// name itself is free. For example, "code" with "code_1" taken becomes "code_2".
		int index = 0;
		String tempName;

		do {
			++index;
			tempName = oldName + "_" + index;
		} while (usedNames.contains(ClassHelper.toValidFieldName(tempName)
				.toLowerCase()));

		newName = tempName;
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
		// Undo acts only when execute changed the name and received operations from the updater.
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
