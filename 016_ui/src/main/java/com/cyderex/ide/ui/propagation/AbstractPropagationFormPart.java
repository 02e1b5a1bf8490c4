/*
 * Base for the form parts stacked in the propagation view's form body. Each subclass supplies one
 * control, and setVisible puts that control on top of the body's StackLayout. The part keeps the
 * page it currently shows and a radio menu action whose checked state follows its visibility.
 * Subclasses react to page changes through pageChanged, and they can ask the owning
 * PropagationPart to switch to another part by id.
 */
package com.cyderex.ide.ui.propagation;

import com.cyderex.ide.model.IGenericPage;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public abstract class AbstractPropagationFormPart extends AbstractFormPart
		implements IPropagationFormPart {
	private IAction action;
	private ManagedForm mform;
	private PropagationPart propagationPart;
	private IGenericPage page;

	public AbstractPropagationFormPart(ManagedForm mform,
			PropagationPart propagationPart) {
		this.mform = mform;
		this.propagationPart = propagationPart;
	}

	public final void setAction(IAction action) {
		this.action = action;
	}

	public final void setCurrentPage(IGenericPage page) {
		this.page = page;
		pageChanged(page);
	}

	protected IGenericPage getCurrentPage() {
		return page;
	}

	protected abstract void pageChanged(IGenericPage page);

	public final void setVisible(boolean visible) {
		if (visible) {
			Composite body = mform.getForm().getBody();
			// Precondition: the form body must use a StackLayout, as PropagationPart.createControl
			// sets up; any other layout makes this cast fail.
			StackLayout layout = (StackLayout) body.getLayout();
			layout.topControl = getControl();
			body.layout();
			// Marking the part stale lets the managed form refresh it when
			// PropagationPart.flipParts checks isStale.
			markStale();
		}

		// This runs for both true and false, so hiding a part also unchecks its menu action.
		setActionEnabled(visible);
	}

	/**
	 * Nothing happens until setAction has been called, so parts with no menu action are skipped.
	 */
	protected void setActionEnabled(boolean enabled) {
		if (action != null) {
			action.setChecked(enabled);
		}
	}

	protected abstract Control getControl();

	/**
	 * Creates a composite with a 4-pixel margin and numCols columns, installs it as the section's
	 * client, and paints toolkit borders on it.
	 */
	protected Composite createGridComposite(Section section, int numCols,
			FormToolkit toolkit) {
		Composite client = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 4;
		layout.marginHeight = 4;
		layout.numColumns = numCols;
		client.setLayout(layout);
		section.setClient(client);
		toolkit.paintBordersFor(client);
		return client;
	}

	protected void showFormPart(String formPartId) {
		propagationPart.showPart(formPartId);
	}
}
