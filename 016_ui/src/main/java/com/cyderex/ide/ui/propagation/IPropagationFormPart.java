package com.cyderex.ide.ui.propagation;

import com.cyderex.ide.model.IGenericPage;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.ui.forms.IFormPart;

/**
 * One part of the propagation view, stacked in the form body: PropagationPart shows one at a time
 * (by id) and hands each the current page.
 */
public interface IPropagationFormPart extends IFormPart {

	String getId();

	String getTitle();

	/** The radio menu action that shows this part (checked while it is shown). */
	void setAction(IAction action);

	void setCurrentPage(IGenericPage page);

	void setVisible(boolean visible);

	void addSelectionChangedListener(ISelectionChangedListener listener);

	void removeSelectionChangedListener(ISelectionChangedListener listener);
}
