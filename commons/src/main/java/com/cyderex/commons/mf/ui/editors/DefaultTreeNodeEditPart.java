/*
 * Shows one model element as a node of an outline tree and delegates children, text, image,
 * container policy, double-click and direct editing to an IMFTreeNodeConfig. Each delegate is
 * guarded. With no config, no presentation, or a model that is not an IMFElement, the node shows
 * String.valueOf of the model, with no image and no children. performRequest routes requests. An
 * open request goes to the config's double-click handler. A direct-edit request opens an in-place
 * text editor over the tree item. Anything else goes to GEF's default handling. A committed direct
 * edit runs its command on the viewer's command stack, so it joins the undo history.
 */
package com.cyderex.commons.mf.ui.editors;

import java.util.Collections;
import java.util.List;

import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.jface.viewers.ICellEditorListener;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editpolicies.DefaultComponentEditPolicy;

/** A model element in an outline tree: text, image, children and policies from its tree configuration. */
public class DefaultTreeNodeEditPart extends AbstractTreeEditPart {

	/**
	 * Held with the wildcard removed so that getMFElement() can be passed to its methods. It may
	 * be null, and each use checks for that.
	 */
	private final IMFTreeNodeConfig<IMFElement> treeNodeConfig;

	@SuppressWarnings("unchecked")
	public DefaultTreeNodeEditPart(IMFTreeNodeConfig<? extends IMFElement> treeNodeConfig) {
		this.treeNodeConfig = (IMFTreeNodeConfig<IMFElement>) treeNodeConfig;
	}

	public IMFTreeNodeConfig<? extends IMFElement> getTreeNodeConfig() {
		return treeNodeConfig;
	}

	/**
	 * This cast throws ClassCastException when the model is not an IMFElement. getModelChildren,
	 * getText and getImage test with instanceof before calling it.
	 */
	public IMFElement getMFElement() {
		return (IMFElement) getModel();
	}

	@Override
	protected void createEditPolicies() {
		// The component policy is installed on every node. A tree container policy is installed
		// only when the config supplies one.
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new DefaultComponentEditPolicy());
		EditPolicy container = treeNodeConfig == null ? null : treeNodeConfig.createTreeContainerEditPolicy();
		if (container != null) {
			installEditPolicy(EditPolicy.TREE_CONTAINER_ROLE, container);
		}
	}

	@Override
	protected List<?> getModelChildren() {
		// Children come from the config rather than the element, so the same element type can show
		// different subtrees under different configs.
		return treeNodeConfig == null || !(getModel() instanceof IMFElement) ? Collections.emptyList()
				: treeNodeConfig.getModelChildren(getMFElement());
	}

	@Override
	protected String getText() {
		if (treeNodeConfig == null || treeNodeConfig.getPresentation() == null || !(getModel() instanceof IMFElement)) {
			return String.valueOf(getModel());
		}
		return treeNodeConfig.getPresentation().getText(getMFElement());
	}

	@Override
	protected org.eclipse.swt.graphics.Image getImage() {
		return treeNodeConfig == null || treeNodeConfig.getPresentation() == null || !(getModel() instanceof IMFElement)
				? null
				: treeNodeConfig.getPresentation().getImage(getMFElement());
	}

	/** A click selects the node, a double-click opens it (performRequest below). */
	@Override
	public org.eclipse.gef.DragTracker getDragTracker(Request request) {
		return new org.eclipse.gef.tools.SelectEditPartTracker(this);
	}

	@Override
	public void performRequest(Request request) {
		if (RequestConstants.REQ_OPEN.equals(request.getType()) && treeNodeConfig != null
				&& treeNodeConfig.getDoubleClickHandler() != null) {
			// The request passed carries nothing of its own; the handler gets this edit part as
			// its first argument.
			treeNodeConfig.getDoubleClickHandler().handleDoubleClick(this, new IMFDoubleClickHandler.ITreeNodeRequest() {
			});
		} else if (RequestConstants.REQ_DIRECT_EDIT.equals(request.getType()) && treeNodeConfig != null
				&& getWidget() instanceof TreeItem) {
			// Direct editing needs three things: a TreeItem widget (showDirectEdit casts to it), a
			// handler available for tree nodes, and a handler enabled for this element. Otherwise
			// the request is dropped and not passed to super.
			IMFDirectEditHandler handler = treeNodeConfig.getDirectEditHandler();
			if (handler != null && handler.isAvailableForTreeNode() && handler.isEnabled(getMFElement())) {
				showDirectEdit(handler);
			}
		} else {
			super.performRequest(request);
		}
	}

	/**
	 * Edits the node in place, as DefaultDirectEditManager does a graph node: a text cell editor over its tree item,
	 * which the handler fills; Enter or leaving it runs the handler's command on the viewer's command stack, Escape
	 * cancels.
	 */
	private void showDirectEdit(final IMFDirectEditHandler handler) {
		Tree tree = ((TreeItem) getWidget()).getParent();
		final TextCellEditor cellEditor = new TextCellEditor(tree);
		final TreeEditor treeEditor = new TreeEditor(tree);
		// Makes the text field as wide as the item's cell, not just its text.
		treeEditor.grabHorizontal = true;
		treeEditor.setEditor(cellEditor.getControl(), (TreeItem) getWidget());
		// The handler fills the text field before the listener is attached and the field is shown.
		handler.initialText((Text) cellEditor.getControl(), getMFElement(), this);
		cellEditor.addListener(new ICellEditorListener() {
			public void applyEditorValue() {
				// The value is read and the command built before cancelEditor disposes the cell
				// editor.
				Command command = handler.getCommand(String.valueOf(cellEditor.getValue()), getMFElement());
				cancelEditor();
				// A null or non-executable command closes the editor and leaves the model
				// unchanged.
				if (command != null && command.canExecute()) {
					getViewer().getEditDomain().getCommandStack().execute(command);
				}
			}

			public void cancelEditor() {
				// Teardown is shared by commit and Escape. Both editors are disposed, so each
				// direct edit builds fresh ones.
				cellEditor.removeListener(this);
				treeEditor.dispose();
				cellEditor.dispose();
			}

			public void editorValueChanged(boolean oldValidState, boolean newValidState) {
			}
		});
		// Shown and focused only after the editor, its initial text and its listener are all in
		// place.
		cellEditor.getControl().setVisible(true);
		cellEditor.setFocus();
	}
}
