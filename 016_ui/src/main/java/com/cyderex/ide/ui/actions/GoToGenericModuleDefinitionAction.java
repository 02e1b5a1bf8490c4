/*
 * Navigates from a reference to the definition it points at, for generic module definition
 * references and service methods. `isAvailable` also renames the action "Go to <label>" and sets
 * the definition's icon every time it is asked, because the definition's public type can differ
 * between elements. The target is found with the XPath `id('<definitionIdRef>')`.
 * `checkGraphEditorElement` passes only generic module definitions that have a view on to the
 * inherited handling; anything else gets an information dialog.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.ide.model.IGenericDefinitionElement;
import com.cyderex.ide.model.IGenericDefinitionReference;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

/**
 * this action is responsible for open the appropriate editor for the
 * Definition Elements(Generic Module Definitions or Service Methods)
 **/
public final class GoToGenericModuleDefinitionAction extends WebMLGoToWebModelElementAction {

	public GoToGenericModuleDefinitionAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
	}

	public GoToGenericModuleDefinitionAction(IWorkbenchPart workbenchPart,
			IGenericDefinitionReference<?> context) {
		super(workbenchPart, context);
	}

	protected boolean isAvailable(IMFElement model) {
		if (!(model instanceof IGenericDefinitionReference)) {
			return false;
		}
		
		// Besides being a definition reference, the element must also be a module definition
		// reference or a service method.
		if (! (model instanceof IGenericModuleDefinitionReference) && ! (model instanceof IServiceMethod)) {
			return false;
		}
		
		IGenericDefinitionElement def  = ((IGenericDefinitionReference)model).getDefinition();
		// A reference whose definition does not resolve hides the action.
		if(def == null) { 
			return false;
		}
		
		//update the label each time for the public type can change
		try {
			// Text and image are reset first, so a failure while computing them leaves a blank
			// entry instead of the previous element's label.
			setText("");
			setImageDescriptor(MFImages.BLANK.getDescriptor());
			if(def != null) {
				setText("Go to " + WebMLElementLabelProvider.INSTANCE.getGenericText(def));
				setImageDescriptor(WebMLElementLabelProvider.INSTANCE.getImageDescriptorByPublicType((Class) def.getPublicType()));
			}
		} catch (Exception e) {
			// A failure while labelling is only logged, and the action is still reported as
			// available.
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
		}
		
		return true;
	}

	@Override
	protected boolean checkGraphEditorElement(IMFElement targetElement, IMFElement targetView) {
		// Only `IGenericModuleDefinition` targets pass, so a reference resolving to any other
		// definition type is stopped here with the dialog.
		if ((targetView == null) || ! (targetElement instanceof IGenericModuleDefinition)) {
			Shell shell = Workbenches.getActiveShell();
			MessageDialog.openInformation(shell, "Missing Definition",	"The definition is undefined or not correctly set");
			return false;			
		}
		return super.checkGraphEditorElement(targetElement, targetView);
	}

	protected String computeTargetXPath(IMFElement model) {
		if(!(model instanceof IGenericDefinitionReference)) {
			return null;
		}
		String defIdRef = ((IGenericDefinitionReference)model).getDefinitionIdRef();
		if (StringUtils.isBlank(defIdRef)) {
			return null;
		}
		// A definition id ref of d1 becomes `id('d1')`; a blank ref gives null.
		return "id('" + defIdRef + "')";
	}

    @Override
    public void update() {
        super.update();
    }	
	
}
