package com.cyderex.commons.mf.ui.views;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementChangedListener;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.ViewPart;

/**
 * Shows, in tabs, the documentation panels of the selected model element; the panels come from
 * the documentation view controller of the part holding the selection (its adapter).
 */
public class DocumentationView extends ViewPart {

	private CTabFolder folder;

	private IDocumentationViewController controller;

	private final List<DocumentationPanel> panels = new ArrayList<DocumentationPanel>();

	private final ISelectionListener listener = this::selectionChanged;

	/** The element of the last selection, whose model's changes (an undo, a redo, an edit elsewhere) the panels follow. */
	private IMFElement selected;

	private final IMFElementChangedListener modelListener = this::modelChanged;

	/** Clears the panels when the last editor of the shown element's model closes: nothing is written into it then. */
	private final IPartListener2 partListener = new IPartListener2() {
		@Override
		public void partClosed(IWorkbenchPartReference reference) {
			if (selected != null && MFUIPlugin.getDefault().getWorkingEditors(selected.getRootElement()).stream()
					.allMatch(editor -> editor == reference.getPart(false))) {
				follow(null);
				showInPanels(null);
			}
		}
	};

	@Override
	public void createPartControl(Composite parent) {
		folder = new CTabFolder(parent, SWT.BOTTOM);
		getSite().getPage().addPostSelectionListener(listener);
		getSite().getPage().addPartListener(partListener);
		// the panels of the first perspective contributor that documents its models
		if (com.cyderex.commons.mf.ui.MFUIPlugin.getDefault() != null) {
			for (com.cyderex.commons.mf.ui.contributors.IMFPerspectiveContributor contributor : com.cyderex.commons.mf.ui.MFUIPlugin
					.getMFUIContributorsByType(com.cyderex.commons.mf.ui.contributors.IMFPerspectiveContributor.class)) {
				IDocumentationViewController c = contributor.getDocumentationViewController();
				if (c != null) {
					setController(c);
					break;
				}
			}
		}
	}

	private void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// a part selecting nothing (the Properties view, where the shown element is edited too) leaves it shown
		if (part == this || selection.isEmpty() || folder == null || folder.isDisposed()) {
			return;
		}
		// what was typed for the shown element, before the text's focus-out (an editor's tab activated first)
		panels.forEach(DocumentationPanel::commit);
		IDocumentationViewController c = part.getAdapter(IDocumentationViewController.class);
		if (c != null && c != controller) {
			setController(c);
		}
		IMFElement model = SelectionHelper.getModelElement(selection, true);
		follow(model);
		showInPanels(model);
	}

	private void showInPanels(IMFElement element) {
		for (DocumentationPanel p : panels) {
			p.setInput(element);
		}
	}

	/** Follows the changes of the model of element (null: of none). */
	private void follow(IMFElement element) {
		if (selected != null) {
			MFRegistry.getOperationManager(selected.getModelId()).removeElementChangedListener(modelListener);
		}
		if (element != null) {
			MFRegistry.getOperationManager(element.getModelId()).addElementChangedListener(modelListener);
		}
		selected = element;
	}

	/** Shows the selected element's documentation again when its model changed and the controller says it concerns it. */
	private void modelChanged(MFElementChangedEvent event) {
		if (folder.isDisposed()) {
			return;
		}
		if (Display.getCurrent() == null) {
			folder.getDisplay().asyncExec(() -> modelChanged(event));
			return;
		}
		IMFRootElement root = selected == null ? null : selected.getRootElement();
		if (root != null && event.isRootAffected(root) && controller != null && controller.isAffected(selected)) {
			showInPanels(selected);
		}
	}

	/** Shows the panels of controller. */
	public void setController(IDocumentationViewController controller) {
		this.controller = controller;
		for (CTabItem item : folder.getItems()) {
			item.getControl().dispose();
			item.dispose();
		}
		panels.clear();
		panels.addAll(controller.createDocumentationPanels(this));
		for (DocumentationPanel p : panels) {
			CTabItem item = new CTabItem(folder, SWT.NONE);
			item.setText(p.getTitle() == null ? "" : p.getTitle());
			item.setImage(p.getImage());
			item.setToolTipText(p.getToolTip());
			item.setControl(p.createControl(folder));
		}
		if (folder.getItemCount() > 0) {
			folder.setSelection(0);
		}
	}

	public IDocumentationViewController getController() {
		return controller;
	}

	@Override
	public void setFocus() {
		if (folder != null) {
			folder.setFocus();
		}
	}

	@Override
	public void dispose() {
		getSite().getPage().removePostSelectionListener(listener);
		getSite().getPage().removePartListener(partListener);
		follow(null);
		super.dispose();
	}
}
