/*
 * Base of the master-details blocks of the validation rule editor. The master tree has one root,
 * the page's rule, and under each element lists the child validation elements that isShown
 * accepts. Tree selections go to the managed form, which lets the details part choose a page keyed
 * by the selected element's public type and built by newPage. modelChanged refreshes the tree,
 * then hands the event to the current details page through forwardModelChanged. createMasterPart,
 * run through createContent, must come before select or getSelectedElement, which use the viewer.
 */
package com.cyderex.ide.components.ui.editors.validation;

import com.cyderex.ide.components.core.model.validation.IValidationElement;
import com.cyderex.ide.components.ui.viewers.ComponentsViewers;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.ModelChangedEvent;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Tree of the validation rule (master) beside the details page of the selected element, chosen
 * by the element's public type.
 */
abstract class AbstractValidationMasterDetailsBlock extends MasterDetailsBlock {

	/**
	 * Supplies the rule that becomes the tree's input.
	 */
	private final AbstractEditorPage page;

	private final String title;

	/**
	 * Null until createMasterPart runs.
	 */
	private TreeViewer viewer;

	AbstractValidationMasterDetailsBlock(AbstractEditorPage page, String title) {
		this.page = page;
		this.title = title;
	}

	/** Whether the element is shown in the tree (children of hidden elements are hidden too). */
	protected abstract boolean isShown(IValidationElement element);

	/**
	 * Builds the details page for one public type; the page provider calls it with the key that
	 * getPageKey returned.
	 */
	protected abstract IDetailsPage newPage(Class<? extends IModelElement> type);

	/** Forwards a model change to the details page, if it is one of this block's pages. */
	protected abstract void forwardModelChanged(IDetailsPage detailsPage, ModelChangedEvent event);

	@Override
	protected void createMasterPart(final IManagedForm managedForm, Composite parent) {
		FormToolkit toolkit = managedForm.getToolkit();
		Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setText(title);
		section.marginWidth = 3;
		Composite client = toolkit.createComposite(section, SWT.NONE);
		GridLayoutFactory.fillDefaults().margins(2, 2).applyTo(client);
		section.setClient(client);
		viewer = new TreeViewer(toolkit.createTree(client, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL));
		GridDataFactory.fillDefaults().grab(true, true).hint(200, 300).applyTo(viewer.getControl());
		toolkit.paintBordersFor(client);
		final SectionPart sectionPart = new SectionPart(section);
		managedForm.addPart(sectionPart);
		// The input is an Object[] holding the rule, so the rule itself is the root; children come
		// from select("*") and only shown validation elements are kept.
		viewer.setContentProvider(new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return (Object[]) input;
			}

			public Object[] getChildren(Object parent) {
				List<Object> children = new ArrayList<Object>();
				for (IModelElement child : ((IModelElement) parent).select("*")) {
					if (child instanceof IValidationElement && isShown((IValidationElement) child)) {
						children.add(child);
					}
				}
				return children.toArray();
			}

			public Object getParent(Object element) {
				return ((IModelElement) element).getParent();
			}

			// Builds the full filtered child list, so an element whose children are all hidden
			// gets no expand arrow.
			public boolean hasChildren(Object element) {
				return getChildren(element).length > 0;
			}
		});
		viewer.setLabelProvider(ComponentsViewers.LABEL_PROVIDER);
		// Forwarding the selection to the managed form is what makes the details part switch its
		// page.
		viewer.addSelectionChangedListener(event -> managedForm.fireSelectionChanged(sectionPart, event.getSelection()));
		viewer.setInput(new Object[] { page.getValidationRule() });
		// Level 2 opens the rule and shows its direct children.
		viewer.expandToLevel(2);
	}

	@Override
	protected void registerPages(DetailsPart part) {
		part.setPageProvider(new IDetailsPageProvider() {
			// Keying by public type lets all elements of one type share a page; anything that is
			// not a model element gets a null key.
			public Object getPageKey(Object object) {
				return object instanceof IModelElement ? ((IModelElement) object).getPublicType() : null;
			}

			@SuppressWarnings("unchecked")
			public IDetailsPage getPage(Object key) {
				// The cast holds because keys come from getPageKey, which only gives public type
				// classes or null.
				return key instanceof Class ? newPage((Class<? extends IModelElement>) key) : null;
			}
		});
	}

	@Override
	protected void createToolBarActions(IManagedForm managedForm) {
	}

	void modelChanged(ModelChangedEvent event) {
		// Before createMasterPart the viewer is null, and once the form is gone its control is
		// disposed.
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.refresh();
		}
		// detailsPart comes from MasterDetailsBlock and is null before the content is created.
		if (detailsPart != null && detailsPart.getCurrentPage() != null) {
			forwardModelChanged(detailsPart.getCurrentPage(), event);
		}
	}

	/** Selects and reveals the element (null: clears the selection). */
	void select(IModelElement element) {
		// true reveals the element; the selection listener then updates the details page as well.
		viewer.setSelection(element != null ? new StructuredSelection(element) : StructuredSelection.EMPTY, true);
	}

	IValidationElement getSelectedElement() {
		// The tree allows a single selection, so the first element is the only one; an empty
		// selection or a non-validation element gives null.
		Object first = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		return first instanceof IValidationElement ? (IValidationElement) first : null;
	}
}
