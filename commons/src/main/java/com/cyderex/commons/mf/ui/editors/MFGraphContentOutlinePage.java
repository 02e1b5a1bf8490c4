package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.ContentOutlinePage;
import org.eclipse.gef.ui.parts.TreeViewer;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.actions.ActionFactory;

/** The outline of a graph editor: a GEF tree of the shown element, sharing the editor's edit domain. */
public class MFGraphContentOutlinePage extends ContentOutlinePage implements org.eclipse.core.runtime.IAdaptable {

	/** The workbench's edit actions the outline hands to the editor's actions of the same ids. */
	static final String[] EDIT_ACTION_IDS = { ActionFactory.UNDO.getId(), ActionFactory.REDO.getId(),
			ActionFactory.CUT.getId(), ActionFactory.COPY.getId(), ActionFactory.PASTE.getId(),
			ActionFactory.DELETE.getId(), ActionFactory.SELECT_ALL.getId() };

	private final MFGraphEditor graphEditor;

	public MFGraphContentOutlinePage(MFGraphEditor graphEditor) {
		this(graphEditor, new TreeViewer());
	}

	public MFGraphContentOutlinePage(MFGraphEditor graphEditor, EditPartViewer viewer) {
		super(viewer);
		this.graphEditor = graphEditor;
	}

	public MFGraphEditor getGraphEditor() {
		return graphEditor;
	}

	@Override
	public EditPartViewer getViewer() {
		return super.getViewer();
	}

	@Override
	public void createControl(Composite parent) {
		getViewer().createControl(parent);
		if (graphEditor.getEditDomain() != null) {
			getViewer().setEditDomain(graphEditor.getEditDomain());
		}
		graphEditor.getSelectionSynchronizer().addViewer(getViewer());
		if (getViewer().getEditPartFactory() == null) {
			// a tree node per element, as the editor's tree configuration of its type shows it
			getViewer().setEditPartFactory((context, model) -> {
				IMFTreeNodeConfig<? extends com.cyderex.commons.mf.IMFElement> config = model instanceof com.cyderex.commons.mf.IMFElement
						&& graphEditor.getTreeNodeConfigs() != null
								? graphEditor.getTreeNodeConfigs().get(((com.cyderex.commons.mf.IMFElement) model).getPublicType())
								: null;
				org.eclipse.gef.EditPart part = new DefaultTreeNodeEditPart(config) {
					// a child whose type has no tree configuration in this editor gets no node (a site view's page lists no
					// parameters); the page's element lists the elements its editor adds (data and user services under a domain model)
					@Override
					protected java.util.List<?> getModelChildren() {
						java.util.List<Object> children = new java.util.ArrayList<Object>(super.getModelChildren());
						children.removeIf(child -> child instanceof com.cyderex.commons.mf.IMFElement
								&& !graphEditor.getTreeNodeConfigs().containsKey(((com.cyderex.commons.mf.IMFElement) child).getPublicType()));
						java.util.List<com.cyderex.commons.mf.IMFElement> extra = model != graphEditor.getGraphEditorElement()
								|| graphEditor.getExtraChildrenProvider() == null ? null
										: graphEditor.getExtraChildrenProvider().getExtraChildren(graphEditor.getGraphEditorInputElement(), graphEditor);
						if (extra != null) {
							children.addAll(extra);
						}
						return children;
					}
				};
				part.setModel(model);
				return part;
			});
		}
		getViewer().setContents(graphEditor.getGraphEditorElement());
		// the editor's registry actions and its selection actions for the tree
		getViewer().setContextMenu(new com.cyderex.commons.mf.ui.viewers.MFContextMenuProvider(getViewer(),
				graphEditor.getActionRegistry(), graphEditor.getTreeContextMenuActions(), null,
				graphEditor.getMultiEditor() != null ? graphEditor.getMultiEditor().getClipboardManager() : null));
		// and its actions answer the edit keys and the Edit menu while the Outline shows this page
		for (String id : EDIT_ACTION_IDS) {
			getSite().getActionBars().setGlobalActionHandler(id, graphEditor.getActionRegistry().getAction(id));
		}
		// the workbench's Rename (F2) edits the selected node in place, as a second click on it does
		getSite().getActionBars().setGlobalActionHandler(ActionFactory.RENAME.getId(), new Action() {
			@Override
			public void run() {
				if (getViewer().getSelectedEditParts().size() == 1) {
					((EditPart) getViewer().getSelectedEditParts().get(0)).performRequest(new DirectEditRequest());
				}
			}
		});
		getSite().getActionBars().updateActionBars();
	}

	@Override
	public Control getControl() {
		return getViewer().getControl();
	}

	@Override
	public void dispose() {
		graphEditor.getSelectionSynchronizer().removeViewer(getViewer());
		super.dispose();
	}

	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class type) {
		if (type == EditPartViewer.class) {
			return getViewer();
		}
		if (type == ActionRegistry.class) {
			return graphEditor.getActionRegistry();
		}
		return null;
	}
}
