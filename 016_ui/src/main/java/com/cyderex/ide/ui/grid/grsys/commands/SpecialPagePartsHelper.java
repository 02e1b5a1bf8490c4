/*
 * Static helpers for the grid-system layout view. They jump to a page's master container and,
 * optionally, on to a custom location. They add or remove custom locations through the view's
 * command stack, so those changes can be undone. They also select model elements in the grid
 * outline and pass the same selection to the layout editor.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.viewers.StructuredSelectionWithData;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.ui.actions.GotoMasterContainerAction;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.grid.grsys.editparts.GrSysCustomLocationNode;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.GridViewHelper;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;

import java.util.Collection;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.PartInitException;

public final class SpecialPagePartsHelper {
	
	private SpecialPagePartsHelper() {
		// nothing
	}

	public static void jumpToCustomLocationOfMasterContainer(IGenericPanelLike localPage,
			ICustomLocation customLocation,
			final MFMultiEditor multiEditor) throws PartInitException {
		Preconditions.checkNotNull(localPage);
		
		// The anonymous subclass gives notifyTargetElementOpened an empty body, so run does only
		// its navigation.
		new GotoMasterContainerAction(Workbenches.getActivePart(), localPage) {
			@Override
			protected void notifyTargetElementOpened(
					IMFElement model) {
				// do nothing
			}
		}.run();
		
		// Without a custom location the jump stops at the master container.
		if (customLocation!=null) {
			UpGridAction.perform(customLocation, multiEditor);
		}
	}

	public static void removeCustomLocation(GrSysViewPageConfiguration conf, ICustomLocation customLocationToRemove, ICustomLocation customLocationToSelect) {
		Preconditions.checkNotNull(customLocationToRemove);
		DeleteCommandCustomLocation deleteCommand = new DeleteCommandCustomLocation(
				customLocationToRemove, customLocationToSelect, conf.layoutViewerEditorPart);
		// Throws IllegalStateException rather than pushing a command that cannot run onto the
		// stack.
		Preconditions.checkState(deleteCommand.canExecute());
		conf.getCommandStack().execute(deleteCommand);
	}

	public static void addCustomLocation(GrSysViewPageConfiguration conf,
			GrSysCustomLocationNode node) {
		Preconditions.checkNotNull(node);

		// UpGridAction runs on the node's page before the add command is built and executed.
		UpGridAction.perform(node.page, conf.getGraphEditor().getMultiEditor());

		AddCustomLocationCommand cmd = new AddCustomLocationCommand(node.page, node.name, conf.layoutViewerEditorPart);
		conf.getCommandStack().execute(cmd);
	}

	public static void selectGridOutline(IMFElement element, LayoutViewerEditorPart layoutViewerEditorPart) {
		selectGridOutline(Sets.newHashSet(element), layoutViewerEditorPart);
	}

	public static void selectGridOutline(Collection<IMFElement> elements, LayoutViewerEditorPart layoutViewerEditorPart) {
		// Returns without effect when the layout view has no current configuration; any other
		// configuration type fails the cast.
		final GrSysViewPageConfiguration conf = (GrSysViewPageConfiguration) layoutViewerEditorPart.getCurrentConfiguration();
		if (conf==null) {
			return;
		}

		final StructuredSelection structuredSelection = conf.setOutlineSelection(elements);

		// The first selected edit part serves only to reach the outline viewer; an empty selection
		// ends the call.
		final EditPart editPart = (EditPart) structuredSelection.getFirstElement();
		if (editPart==null) {
			return;
		}

		final EditPartViewer outlineViewer = editPart.getViewer();
		// All selected parts are wrapped in one StructuredSelectionWithData. That same object goes
		// to the outline viewer and to the layout editor, so both show one selection.
		StructuredSelectionWithData selection = new StructuredSelectionWithData(structuredSelection.toArray());
		outlineViewer.setSelection(selection);

		GridViewHelper.updateLayoutViewerEditorSelection(selection, conf.getGraphEditor().getMultiEditor());
	}

}
