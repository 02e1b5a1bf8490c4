/*
 * Base for one panel of the definitions editor page, with a one-way lifecycle. createControl
 * builds the panel once through the subclass, and update and clear retitle the given form and then
 * forward to doUpdate. dispose ends the object, after which every guarded method throws
 * IllegalStateException.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.ScrolledForm;

abstract class AbstractDefinitionsEditorPanelPart {

	private boolean disposed;
	private Composite fControlPanel;
	private DefinitionsEditorPagePart fDefinitionsEditorPagePart;

	AbstractDefinitionsEditorPanelPart(DefinitionsEditorPagePart definitionsEditorPagePart) {
		fDefinitionsEditorPagePart = Preconditions.checkNotNull(definitionsEditorPagePart);
	}
	
	/**
	 * Shared guard; because disposed is set even when doDispose throws, a second dispose also
	 * fails here.
	 */
	private void checkState() {
		Preconditions.checkState(!disposed, "Disposed");
	}

	protected final DefinitionsEditorPagePart getDefinitionsEditorPagePart() {
		checkState();
		return fDefinitionsEditorPagePart;
	}
	
	public Composite createControl(Composite parent) {
		checkState();
		// A second call throws IllegalStateException. If the subclass returns null, the next check
		// throws NullPointerException and the field stays null, so creation can be attempted
		// again.
		Preconditions.checkState(fControlPanel == null, "Control already created");
		fControlPanel = createControlPanel(parent);
		Preconditions.checkNotNull(fControlPanel);
		return fControlPanel;
	}

	public final Composite getControlPanel() {
		checkState();
		return fControlPanel;
	}

	protected abstract Composite createControlPanel(Composite parent);

	public void dispose() {
		checkState();
		// The finally block marks the part disposed even when doDispose throws, so a failed
		// dispose cannot be retried. The page-part reference is cleared only when doDispose
		// succeeds.
		try {
			doDispose();
			fDefinitionsEditorPagePart = null;
		} finally {
			disposed = true;
		}
	}

	abstract void doDispose();

	public final void update(@Nonnull IMFElement graphEditorElement, @Nonnull IMFElement graphEditorInputElement, ISelection selection, @Nonnull ScrolledForm form) {
		checkState();
		form.setImage(WebMLElementLabelProvider.INSTANCE.getImage(graphEditorInputElement));
		// The input element's label is appended only when it is a different object (reference
		// comparison): distinct elements labelled A and B give the title "A - B", the same element
		// gives "A".
		String txt = graphEditorElement != graphEditorInputElement ? (" - " + WebMLElementLabelProvider.INSTANCE.getText(graphEditorInputElement)) : "";
		form.setText(WebMLElementLabelProvider.INSTANCE.getText(graphEditorElement) + txt);
		doUpdate(graphEditorInputElement, selection);
	}

	abstract void doUpdate(@Nullable IMFElement graphEditorSelectedElement, @Nullable ISelection selection);

	public final void clear(ScrolledForm form) {
		checkState();
		form.setImage(CommonImage.BACK.get());
		form.setText("");
		// Both arguments are null, so subclasses must handle the nullable case by emptying their
		// content.
		doUpdate(null, null);
	}

}
