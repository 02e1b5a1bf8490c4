/*
 * Surround action that wraps the selection in a new module package. It disables itself for module
 * views and for definitions inside top-level containers, and points the command it builds at the
 * graph editor's outline viewer.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.MFSurroundCommand;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.ui.WebMLImages;

import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

public final class SurroundWithModulePackageAction extends WebMLSurroundWithElementAction {

	public SurroundWithModulePackageAction(IWorkbenchPart part) {
		super(part, IModulePackage.class);
		setText("Surround with Package");
		setDescription(getText());
		setImageDescriptor(WebMLImages.MODULE_PACKAGE.getDescriptor());
	}

	
	/*
	 *  Disable if the selection contains:
	 *  - ModuleView modules
	 *  - GenericModule modules directly contained in top-level GenericModuleDefinitions containers
	 */
	@Override
	protected boolean calculateEnabled() {
		List<IMFElement> elems = SelectionHelper.getModelElements(getSelection(), false);
		// A null element list skips these checks and leaves the decision to the superclass; one
		// module view, or one definition under a top-level container, disables the action.
		if (elems != null)
			for (IMFElement e : elems) {
				if (e instanceof IModuleView) {
					return false;
				} else if (e instanceof IGenericModuleDefinition) {
					IMFElement p = e.getParentElement();
					if (p instanceof IModuleView && ((IModuleView) p).isTopLevelGenericModuleDefinitionsContainer()) return false;
				}
			} 
		return super.calculateEnabled();
	}
	
	
	@Override
	public MFSurroundCommand doBuildCommand() {
		MFSurroundCommand cmd = super.doBuildCommand();
		// Casts assume the part is an MFGraphEditor whose outline page is IAdaptable; a missing
		// EditPartViewer adapter makes checkNotNull throw before the command is returned.
		MFGraphEditor graphEditor = (MFGraphEditor) getWorkbenchPart();
		IContentOutlinePage page = graphEditor.getOutlinePage();
		EditPartViewer outlineEditPartViewer = ((IAdaptable)page).getAdapter(EditPartViewer.class);
		Preconditions.checkNotNull(outlineEditPartViewer);
		cmd.setEditPartViewer(outlineEditPartViewer);
		return cmd;
	}
}
