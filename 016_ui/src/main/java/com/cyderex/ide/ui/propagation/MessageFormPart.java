/*
 * Placeholder form part shown while no page is selected: an empty container with the toolkit's
 * inactive background, titled "Page Not Selected". It ignores page changes and selection
 * listeners, and its dispose does nothing.
 */
package com.cyderex.ide.ui.propagation;

import com.cyderex.ide.model.IGenericPage;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class MessageFormPart extends AbstractPropagationFormPart implements
		IPropagationFormPart {
	private Composite container;

	public MessageFormPart(ManagedForm mform, PropagationPart propagationPart) {
		super(mform, propagationPart);

		FormToolkit toolkit = mform.getToolkit();
		// The container is created in the form body, so it becomes one of the children the body's
		// StackLayout can bring to the top.
		this.container = toolkit.createComposite(mform.getForm().getBody());
		container.setLayout(new FillLayout());
		container.setBackground(toolkit.getColors().getInactiveBackground());
	}

	/**
	 * PropagationPart compares against this "MESSAGE" id to decide when to switch parts and when
	 * to disable its menu actions.
	 */
	public String getId() {
		return "MESSAGE";
	}

	public String getTitle() {
		return "Page Not Selected";
	}

	public Composite getControl() {
		return container;
	}

	protected void pageChanged(IGenericPage page) {
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
	}

	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
	}

	public void dispose() {
	}
}
