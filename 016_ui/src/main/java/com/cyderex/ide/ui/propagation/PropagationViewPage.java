/*
 * Page for the propagation view attached to a web project editor; it hosts a PropagationPart and
 * keeps it in step with the editor. Selections in the editor arrive through
 * updateSelectedElements, which finds the top-level page of the selected element and passes it to
 * the part. Selections made in the propagation parts go the other way and select the matching edit
 * parts in the editor's graphical viewer. A shared syncing flag stops these two directions from
 * triggering each other. The page also registers editor actions as global handlers and reapplies
 * the current page whenever the web project model changes.
 */
package com.cyderex.ide.ui.propagation;

import com.google.common.collect.Iterables;
import com.cyderex.commons.eclipse.gef.actions.ActionRegistries;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementChangedListener;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.actions.ConfirmDeleteAction;
import com.cyderex.commons.mf.ui.actions.MFRedoAction;
import com.cyderex.commons.mf.ui.actions.MFUndoAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IArea;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.editors.WebProjectEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.SaveAction;
import org.eclipse.gef.ui.actions.SelectAllAction;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.part.Page;

public class PropagationViewPage extends Page implements IAdaptable,
		ISelectionProvider, IMFElementChangedListener, CommandStackListener {

	private WebProjectEditor webProjectEditor;
	private IWebProject webProject;
	private FormToolkit toolkit;
	private PropagationPart propagationPart;
	/**
	 * The top-level page currently shown, chosen in updateSelectedElements; null until a suitable
	 * element is selected.
	 */
	private IGenericPage modelPage;
	private PropagationSelectionSynchronizer selectionSynchronizer;
	private ActionRegistry actionRegistry;

	public PropagationViewPage(WebProjectEditor editor) {
		this.webProjectEditor = editor;
		// Assumes the editor's input model is an IWebProject.
		this.webProject = (IWebProject) editor.getInputModel();
	}

	public void init(IPageSite pageSite) {
		super.init(pageSite);
		selectionSynchronizer = new PropagationSelectionSynchronizer();
		propagationPart = new PropagationPart();
		// The part must receive the action bars here, before createControl builds its menu actions
		// from them.
		propagationPart.init(pageSite.getActionBars());
		// Undo and redo follow the editor's command stack through commandStackChanged.
		getCommandStack().addCommandStackListener(this);
		initActions(pageSite);
		pageSite.setSelectionProvider(this);
		// Listening to the "webml" operation manager makes model edits re-run setCurrentPage;
		// dispose removes this listener and the command stack listener.
		MFRegistry.getOperationManager("webml").addElementChangedListener(this);
	}

	private void initActions(IPageSite pageSite) {
		ActionRegistry registry = getActionRegistry();
		registry.registerAction(new MFUndoAction(webProjectEditor));
		registry.registerAction(new MFRedoAction(webProjectEditor));
		registry.registerAction(new SelectAllAction(webProjectEditor));
		registry.registerAction(new ConfirmDeleteAction(webProjectEditor, null));
		registry.registerAction(new SaveAction(webProjectEditor));
		registry.registerAction(webProjectEditor
				.createPrintAction(webProjectEditor));
		for (IAction ga : webProjectEditor
				.createGlobalActionHandlers(webProjectEditor)) {
			registry.registerAction(ga);
		}

		IActionBars bars = pageSite.getActionBars();
		// Every registered action becomes the page's global handler for its id, so edit commands
		// act on the editor while this view has focus.
		for (IAction a : ActionRegistries.actionIterable(registry)) {
			bars.setGlobalActionHandler(a.getId(), a);
		}
		bars.updateActionBars();

		// Selection actions read their selection from this page instead of from the editor.
		for (SelectionAction sa : Iterables.filter(ActionRegistries
				.actionIterable(registry), SelectionAction.class)) {
			sa.setSelectionProvider(this);
		}
	}

	public void createControl(Composite parent) {
		toolkit = new FormToolkit(parent.getDisplay());
		toolkit.getColors().initializeSectionToolBarColors();
		propagationPart.createControl(parent, toolkit);
		// Showing the message part first sets the part's current form part before any page
		// arrives.
		propagationPart.showPart("MESSAGE");
		// The synchronizer receives selections from every form part.
		propagationPart.addSelectionChangedListener(selectionSynchronizer);
	}

	public void setFocus() {
		if (getControl() != null) {
			getControl().setFocus();
		}
	}

	protected ActionRegistry getActionRegistry() {
		if (actionRegistry == null) {
			actionRegistry = new ActionRegistry();
		}

		return actionRegistry;
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		propagationPart.addSelectionChangedListener(listener);
	}

	public ISelection getSelection() {
		return null;
	}

	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
		propagationPart.removeSelectionChangedListener(listener);
	}

	public void setSelection(ISelection selection) {

	}

	public void updateSelectedElements(IStructuredSelection sel) {
		selectionSynchronizer.updateSelectedElements(sel);
	}

	public Control getControl() {
		return propagationPart.getControl();
	}

	/**
	 * Climbs from elem through its parents and returns the first IGenericPage whose parent is an
	 * area, a hybrid module definition or a site view, so a page nested inside another page
	 * resolves to the outer one. Example: for a unit inside a page that sits directly in an area,
	 * the loop passes over the unit and returns the page. Null comes back when no such page
	 * exists.
	 */
	private IGenericPage getTopAncestorPage(IMFElement elem) {
		for (; elem != null; elem = elem.getParentElement()) {
			if (elem instanceof IGenericPage) {
				IMFElement parent = elem.getParentElement();
				if (parent instanceof IArea
						|| parent instanceof IHybridModuleDefinition
						|| parent instanceof ISiteView)
					return (IGenericPage) elem;
			}
		}

		return null;
	}

	public void elementChanged(MFElementChangedEvent event) {
		// Only changes that touch this project's root matter; the flag keeps selection events
		// caused by re-setting the page from being pushed back into the editor.
		if (event.isRootAffected(webProject)) {
			selectionSynchronizer.syncing = true;
			try {
				propagationPart.setCurrentPage(modelPage);
			} finally {
				selectionSynchronizer.syncing = false;
			}
		}
	}

	private CommandStack getCommandStack() {
		return (CommandStack) webProjectEditor.getAdapter(CommandStack.class);
	}

	/**
	 * Any change on the command stack refreshes undo and redo; both are cast to UpdateAction, as
	 * registered in initActions.
	 */
	public void commandStackChanged(EventObject event) {
		((UpdateAction) getActionRegistry().getAction(
				ActionFactory.UNDO.getId())).update();
		((UpdateAction) getActionRegistry().getAction(
				ActionFactory.REDO.getId())).update();
	}

	private void updateSelectionActions() {
		ActionRegistry registry = getActionRegistry();
		for (UpdateAction ua : Iterables.filter(ActionRegistries
				.actionIterable(registry), UpdateAction.class)) {
			ua.update();
		}
	}

	/**
	 * Listeners are removed before the part and toolkit are disposed, and the part's dispose also
	 * disposes its managed form.
	 */
	public void dispose() {
		propagationPart.removeSelectionChangedListener(selectionSynchronizer);
		getCommandStack().removeCommandStackListener(this);
		MFRegistry.getOperationManager("webml")
				.removeElementChangedListener(this);
		modelPage = null;
		webProject = null;
		if (actionRegistry != null)
			actionRegistry.dispose();
		super.dispose();
		if (propagationPart != null) {
			propagationPart.dispose();
			propagationPart = null;
		}
		if (toolkit != null) {
			toolkit.dispose();
			toolkit = null;
		}
	}

	private final class PropagationSelectionSynchronizer implements
			ISelectionChangedListener {
		/**
		 * Set while either direction of syncing runs; elementChanged also sets it from the outer
		 * class.
		 */
		private boolean syncing = false;

		public boolean isSyncing() {
			return syncing;
		}

		public void selectionChanged(SelectionChangedEvent event) {
			// Nothing is pushed to the editor before a page has been picked, or while a sync is
			// already in progress.
			if (modelPage != null && !syncing) {
				try {
					syncing = true;
					List<IMFElement> selectedElems = getModelElements(event
							.getSelection(), false);

					// The editor for the page's enclosing site view is found with an XPath
					// ancestor query; when none is found, no selection is set but the actions are
					// still updated.
					MFGraphEditor graphEditor = webProjectEditor
							.getEditor(modelPage
									.selectSingleElement("ancestor::SiteView"));
					if (graphEditor != null) {
						GraphicalViewer graphicalViewer = (GraphicalViewer) graphEditor
								.getAdapter(GraphicalViewer.class);
						Map<?, ?> editPartRegistry = graphicalViewer.getEditPartRegistry();
						List<EditPart> newEditParts = new ArrayList<EditPart>(
								selectedElems.size());
						// Elements without an edit part in that viewer are dropped, so the viewer
						// only receives parts it knows.
						for (IMFElement selectedElem : selectedElems) {
							Object newEditPart = editPartRegistry
									.get(selectedElem);
							if (newEditPart != null)
								newEditParts.add((EditPart) newEditPart);
						}
						graphicalViewer.setSelection(new StructuredSelection(
								newEditParts));
						// A selected edit part is scrolled into view only when it is the only one.
						if (newEditParts.size() == 1) {
							graphicalViewer.reveal(newEditParts.get(0));
						}
					}
					updateSelectionActions();
				} finally {
					syncing = false;
				}
			}
		}

		/**
		 * A non-structured selection gives an empty list; association rows contribute their flow,
		 * and rows built from a string id are skipped.
		 */
		private List<IMFElement> getModelElements(ISelection selection, boolean b) {
			if (!(selection instanceof IStructuredSelection))
				return Collections.emptyList();

			IStructuredSelection structuredSelection = (IStructuredSelection) selection;
			List<?> selectedObjects = structuredSelection.toList();
			List<IMFElement> modelElems = new ArrayList<IMFElement>(
					selectedObjects.size());
			for (Iterator<?> i = selectedObjects.iterator(); i.hasNext();) {
				Object selectedObject = i.next();
				if (selectedObject instanceof IMFElement) {
					modelElems.add((IMFElement) selectedObject);
				} else if (selectedObject instanceof LinkSequenceAssociation) {
					LinkSequenceAssociation assoc = (LinkSequenceAssociation) selectedObject;
					if (assoc.getFlow() != null)
						modelElems.add(assoc.getFlow());
				}
			}

			return modelElems;
		}

		/**
		 * Receives selections from the editor; only the first element is examined, and it must be
		 * an edit part whose model is an IWebMLElement.
		 */
		public void updateSelectedElements(IStructuredSelection sel) {
			if (syncing)
				return;

			try {
				syncing = true;
				// A return inside the try still runs the finally block, so the flag is cleared on
				// every path.
				if (!(sel.getFirstElement() instanceof EditPart))
					return;

				EditPart firstEditPart = (EditPart) sel.getFirstElement();
				if (!(firstEditPart.getModel() instanceof IWebMLElement))
					return;

				IGenericPage page = getTopAncestorPage((IWebMLElement) firstEditPart
						.getModel());
				// The part is told about the page only when the top-level page changes, so
				// selecting another element of the same page leaves the view as it is.
				if (page != modelPage) {
					modelPage = page;
					propagationPart.setCurrentPage(page);
				}

				updateSelectionActions();
			} finally {
				syncing = false;
			}
		}
	}
}
