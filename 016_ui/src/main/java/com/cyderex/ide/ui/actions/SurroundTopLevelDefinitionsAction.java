/*
 * Moves a selection of module views, or of generic module definitions that sit directly in
 * top-level containers, into a newly created module view, reusing the move behaviour of its
 * superclass. Before each run a fresh module view is created in the web model, and the operations
 * that add it are recorded in two shared lists. The surround command copies those lists and
 * replays them after undo and before redo, so the new container is undone and redone together with
 * the moved elements.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.ui.commands.MFSurroundCommand;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;

import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;

public final class SurroundTopLevelDefinitionsAction extends MoveElementsAction {

	/**
	 * Filled by Operations.addNode in createNewModuleView and cleared at the start of each run;
	 * commands work on copies, so a later clear never empties an earlier command's operations.
	 */
	private final List<IMFOperation> redoOperations = Lists.newArrayList();
	private final List<IMFOperation> undoOperations = Lists.newArrayList();
	
	public SurroundTopLevelDefinitionsAction(IWorkbenchPart part) {
		super(part);
		setText("Surround with Package");
		setDescription(getText());
		setImageDescriptor(WebMLImages.MODULE_PACKAGE.getDescriptor());
	}

	/*
	 *  Enable if the selection is composed only by:
	 *  - ModuleView modules that are not top-level GenericModuleDefinitions containers
	 *  - GenericModule modules directly contained in top-level GenericModuleDefinitions containers
	 */
	@Override
	protected Set<? extends IMFElement> doComputeModelElements(ISelection selection) {
		// A null result rejects the selection, and one failing element rejects the whole set; e.g.
		// a module view plus any element that is neither a module view nor a generic module
		// definition returns null at that element.
		Set<? extends IMFElement> set = super.doComputeModelElements(selection);
		if (set == null || set.isEmpty()) return null;
		for (IMFElement e : set) {
			if (e instanceof IModuleView) {
				IModuleView v = (IModuleView) e;
				// A top-level container in the selection is logged as an unexpected state as well
				// as rejected.
				if (v.isTopLevelGenericModuleDefinitionsContainer()) {
					Logs.logError("Unexpected state", WRUIPlugin.getDefault().getBundle());
					return null;
				}
			} else if (e instanceof IGenericModuleDefinition) {
				IMFElement p = e.getParentElement();
				// A generic module definition qualifies only when its direct parent is a top-level
				// container.
				if (!(p instanceof IModuleView) || !((IModuleView) p).isTopLevelGenericModuleDefinitionsContainer()) return null;
			} else {
				return null;
			}
		}
		return set;
	};
	
	@Override
	protected boolean isSilent() {
		return true;
	}
	
	@Override
	protected boolean handlePreRun() {
		// Clearing first keeps operations from a previous run out of this run's command.
		undoOperations.clear();
		redoOperations.clear();
		// The target must be set before super.handlePreRun runs; if createNewModuleView fails it
		// sets null as the target.
		setChoosenTargetElement(createNewModuleView());
		return super.handlePreRun();
	}

	private IMFElement createNewModuleView() {
		// The first selected element is used only to reach its project; the cast assumes the root
		// element is an IWebProject.
		IMFElement anElement = SelectionHelper.getModelElement(getSelection(), false);
		if (anElement == null) {
			Logs.logError("Unexpected state", WRUIPlugin.getDefault().getBundle());
			return null;
		}
		IWebProject webProject = (IWebProject) anElement.getRootElement();
		IWebModel webModel = webProject.getWebModel();
		IModuleView newModuleView = (IModuleView) WebMLElementHelper.createElement(IModuleView.class, webModel, true, true);
		// Records the add of the new view into the two lists that the command replays on undo and
		// redo.
		Operations.addNode(newModuleView, webModel, null, false, undoOperations, redoOperations, webProject);
		
		return newModuleView;
	}
	
	@Override
	protected MFSurroundCommand createMFSurroundCommand(Class<? extends IMFElement> publicType, String label,
			String namePrefix, IMFRootElement targetRootElement,
			List<IMFElement> elems, IMFElement parentNewElem,
			String modelId) {
		// Snapshots taken here stay fixed even when handlePreRun clears the shared lists for a
		// later run.
		final List<IMFOperation> commandUndoOperations = Lists.newArrayList(undoOperations);
		final List<IMFOperation> commandRedoOperations = Lists.newArrayList(redoOperations);
		return new _Command(publicType, label, namePrefix, targetRootElement,
				getLocalReferencingUnitIds(),
				elems, parentNewElem,
				modelId) {
			
			@Override
			protected void postUndo() {
				// Runs the recorded undo operations once the moved elements are back, reverting
				// the addition of the new module view.
				executeOperations(commandUndoOperations);
			}
			
			@Override
			protected void preRedo() {
				// Runs the recorded redo operations before the move is redone, so the target view
				// exists again first.
				executeOperations(commandRedoOperations);
			}
		};
	};
	
}
