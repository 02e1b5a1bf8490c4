/*
 * Owns the managed form of the propagation view and switches between its form parts by string id.
 * Parts are kept in a map keyed by id. showPart flips the visible part, updates the form title,
 * refreshes stale content and reflows, and it enables the menu actions only when the shown part is
 * not "MESSAGE". Calls must come in order: init supplies the action bars, createControl builds the
 * form, parts and menu actions, and only after that may pages be set or parts shown.
 */
package com.cyderex.ide.ui.propagation;

import com.cyderex.ide.model.IGenericPage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class PropagationPart implements IPropagationConstants {

	private ManagedForm mform;
	/**
	 * Keyed by each part's getId; filled by defineParts and set to null by dispose.
	 */
	private Map<String, IPropagationFormPart> formParts;
	/**
	 * Null until the first showPart; setCurrentPage and setFocus dereference it, so a part must be
	 * shown first, as PropagationViewPage does with "MESSAGE".
	 */
	private IPropagationFormPart currentFormPart;
	private IActionBars actionBars;

	public void init(IActionBars actionBars) {
		this.actionBars = actionBars;
	}

	public void createControl(Composite parent, FormToolkit toolkit) {
		ScrolledForm form = toolkit.createScrolledForm(parent);
		// AbstractPropagationFormPart.setVisible relies on this StackLayout to bring one part's
		// control to the top.
		form.getBody().setLayout(new StackLayout());
		mform = new ManagedForm(toolkit, form);
		defineParts();
		// Actions are made after the parts because addFormPartAction looks each part up in
		// formParts.
		makeActions();
	}

	public Control getControl() {
		return mform.getForm();
	}

	/**
	 * Each part is both indexed by id for showPart and added to the managed form, which then takes
	 * part in the form's refresh and stale checks.
	 */
	private void defineParts() {
		formParts = new HashMap<String, IPropagationFormPart>(2);
		IPropagationFormPart messagePart = new MessageFormPart(mform, this);
		formParts.put(messagePart.getId(), messagePart);
		mform.addPart(messagePart);

		IPropagationFormPart linkSequencePart = new LinkSequenceFormPart(mform,
				this);
		formParts.put(linkSequencePart.getId(), linkSequencePart);
		mform.addPart(linkSequencePart);

		IPropagationFormPart sequenceAssociationPart = new SequenceAssociationFormPart(
				mform, this);
		formParts.put(sequenceAssociationPart.getId(),
				sequenceAssociationPart);
		mform.addPart(sequenceAssociationPart);
	}

	private void makeActions() {
		IMenuManager manager = actionBars.getMenuManager();
		// No action is made for the message part, so the menu offers only the two page-specific
		// views.
		addFormPartAction(manager, "LINK_SEQUENCE");
		addFormPartAction(manager, "SEQUENCE_ASSOCIATION");
	}

	private void addFormPartAction(IMenuManager manager,
			final String formPartId) {
		IPropagationFormPart formPart = formParts.get(formPartId);
		// An unknown id is skipped silently and no menu item is added.
		if (formPart == null)
			return;

		// Radio style makes the menu entries mutually exclusive; running one shows its part under
		// a busy cursor.
		Action action = new Action(formPartId, IAction.AS_RADIO_BUTTON) {
			public void run() {
				BusyIndicator.showWhile(mform.getForm().getDisplay(),
						new Runnable() {
							public void run() {
								showPart(formPartId);
							}
						});
			}
		};
		action.setText(formPart.getTitle());
		manager.add(action);
		// Handing the action to the part lets setVisible check or uncheck it.
		formPart.setAction(action);
	}

	public void setCurrentPage(IGenericPage page) {
		// Every part gets the new page, visible or not, so a part shown later already has current
		// content.
		for (IPropagationFormPart formPart : formParts.values()) {
			formPart.setCurrentPage(page);
		}

		if (page != null) {
			// With a page, the view leaves the message part for the link sequence part but keeps
			// any other part the user chose; with no page it falls back to "MESSAGE".
			if ("MESSAGE".equals(currentFormPart.getId())) {
				showPart("LINK_SEQUENCE");
			}
		} else {
			showPart("MESSAGE");
		}
	}

	public IPropagationFormPart showPart(String formPartId) {
		// Asking for the part already on top returns it without relayout; an unknown id returns
		// null and leaves the view unchanged.
		if (currentFormPart != null && currentFormPart.getId().equals(formPartId)) {
			return currentFormPart;
		}

		IPropagationFormPart formPart = formParts
				.get(formPartId);
		if (formPart != null) {
			flipParts(currentFormPart, formPart);
			return formPart;
		}

		return null;
	}

	private void flipParts(IPropagationFormPart oldFormPart,
			IPropagationFormPart newFormPart) {
		if (oldFormPart != null) {
			oldFormPart.setVisible(false);
		}

		mform.getForm().setText(newFormPart.getTitle());
		newFormPart.setVisible(true);
		currentFormPart = newFormPart;

		// Parts marked stale by setVisible are refreshed here, before layout and reflow.
		if (mform.isStale()) {
			mform.refresh();
		}

		mform.getForm().getBody().layout(true);
		mform.reflow(true);

		IContributionItem[] items = actionBars.getMenuManager().getItems();
		for (IContributionItem element : items) {
			// Every item in the menu is cast to ActionContributionItem, so any other kind of item
			// added to this menu would fail here.
			ActionContributionItem menuItem = (ActionContributionItem) element;
			// Example: showing "MESSAGE" disables both menu actions, and showing "LINK_SEQUENCE"
			// enables them again.
			menuItem.getAction().setEnabled(
					!newFormPart.getId().equals("MESSAGE"));
		}
		currentFormPart.setFocus();
	}

	public void dispose() {
		if (formParts != null) {
			for (IPropagationFormPart formPart : formParts.values()) {
				formPart.dispose();
			}
			// Clearing the fields makes a second dispose call do nothing.
			formParts = null;
		}

		if (mform != null) {
			mform.dispose();
			mform = null;
		}
	}

	public void setFocus() {
		currentFormPart.setFocus();
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// The same listener is added to every part, so a selection from any part reaches it.
		for (IPropagationFormPart formPart : formParts.values()) {
			formPart.addSelectionChangedListener(listener);
		}
	}

	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
		for (IPropagationFormPart formPart : formParts.values()) {
			formPart.removeSelectionChangedListener(listener);
		}
	}
}
