/*
 * Resolves the element at one end of the single selected diagram connection (a parameter flow,
 * generalization, association or association role) and selects and reveals it in the graph viewer.
 * The constructor flag chooses the source or the target end. calculateEnabled stores the resolved
 * element in modelToSelect, and run uses that stored value, so run does nothing until an
 * enablement check has found an element.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.model.IParameterFlow;

import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.ui.IWorkbenchPart;

public abstract class AbstractGoToSourceTargetAction extends LazySelectionAction {
	private final boolean goToSourceFlag;
	/**
	 * Written by calculateEnabled and read by run; null means there is nothing to navigate to.
	 */
	private Object modelToSelect;

	protected AbstractGoToSourceTargetAction(IWorkbenchPart part,
			boolean goToSourceFlag) {
		super(part);
		this.goToSourceFlag = goToSourceFlag;
	}
	
	@Override
	protected final boolean calculateEnabled() {
		// Reset first so that a target left over from an earlier selection cannot outlive a
		// selection that no longer resolves.
		modelToSelect = null;
		List<?> selection = getSelectedObjects();
		if (selection.size() == 1) {
			EditPart editPart = (EditPart) selection.get(0);
			if (editPart != null) {
				Object model = editPart.getModel();
				if (model instanceof IMFElement) {
					modelToSelect = getTargetElement((IMFElement) model, goToSourceFlag);
				}
			}
		}
		if (modelToSelect != null) {
			return true;
		}
		return false;
	}

	private static IMFElement getTargetElement(IMFElement elem, boolean goToSourceFlag) {
		IMFElement modelToSelect = null;
		if (elem instanceof IParameterFlow) {
			if (goToSourceFlag) {
				modelToSelect = elem.getParentElement();
			} else {
				modelToSelect = elem.getElementById(elem.valueOf("@to"));
			}
		} else if (elem instanceof IGeneralization) {
			if (goToSourceFlag) {
				modelToSelect = elem.getParentElement();
			} else {
				modelToSelect = ((IGeneralization) elem).getSuperDomainClass();
			}
		} else if (elem instanceof IAssociation) {
			if (goToSourceFlag) {
				modelToSelect = ((IAssociation)elem).getSourceDomainClass();
			} else {
				modelToSelect = ((IAssociation)elem).getTargetDomainClass();
			}
		} else if (elem instanceof IAssociationRole) {
			// The role's parent element is resolved with the same flag; if that parent is none of
			// the handled types, the result is null.
			modelToSelect = getTargetElement(elem.getParentElement(), goToSourceFlag);
		}
		return modelToSelect;
	}

	@Override
	public final void run() {
		if (modelToSelect == null) {
			return;
		}

		MFGraphEditor editor = (MFGraphEditor) getWorkbenchPart();
		if (editor == null) {
			return;
		}

		EditPartViewer viewer = (EditPartViewer) editor
				.getAdapter(EditPartViewer.class);
		if (viewer == null) {
			return;
		}

		// The registry is keyed by model object, so an element that has no edit part in this
		// viewer leaves the action without effect.
		GraphicalEditPart editPart = (GraphicalEditPart) viewer
				.getEditPartRegistry().get(modelToSelect);
		if (editPart == null) {
			return;
		}

		// Flushing first applies pending viewer updates before the edit part is selected and
		// scrolled into view.
		viewer.flush();
		viewer.select(editPart);
		viewer.reveal(editPart);
	}
}
