/*
 * Extends the project editor section with a registry of buttons keyed by id and with standard Add
 * and Remove actions. addButtons creates the two default buttons, and each routes its selection
 * through the matching action. That action calls the overridable perform hook and logs any
 * Throwable. refreshButtons disables every registered button while the section is disabled and
 * otherwise leaves their state to doRefreshButtons.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractProjectEditorSubPart2 extends AbstractProjectEditorSubPart {

	protected static final String ADD_BUTTON_ID = "ADD_BUTTON_ID";
	protected static final String REMOVE_BUTTON_ID = "REMOVE_BUTTON_ID";

	/**
	 * Filled only through createButton; getButtonById returns null for an id never created.
	 */
	private final Map<String, Button> fButtons = Maps.newHashMap();
	/**
	 * The actions can be placed in menus or toolbars as well as run by the buttons; exceptions
	 * from the perform hooks are logged, not thrown.
	 */
	protected final IAction fAddAction = new Action("Add") {

		@Override
		public void run() {
			try {
				performAddButton();
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	};
	protected final IAction fRemoveAction = new Action("Remove", CommonImage.DELETE.getDescriptor()) {

		@Override
		public void run() {
			try {
				performRemoveButton();
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	};

	public AbstractProjectEditorSubPart2(ProjectEditorMainPagePart mainPart, String title, String description) {
		super(mainPart, title, description);
	}

	@Override
	protected void addButtons(Composite buttonPanel) {
		createAddButton(buttonPanel, null).addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				fAddAction.run();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				// Default selection, such as pressing Enter on a focused button, is treated as a
				// normal click.
				widgetSelected(e);
			}
		});
		createRemoveButton(buttonPanel, null).addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				fRemoveAction.run();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
	}

	@Override
	protected final void refreshButtons() {
		try {
			// A disabled section locks all buttons without consulting the subclass.
			// doRefreshButtons runs only when the section is enabled, and its failures are logged.
			if (!isEnabled()) {
				for (Button btn : fButtons.values()) {
					btn.setEnabled(false);
				}
				return;
			}
			doRefreshButtons();
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}

	protected abstract void doRefreshButtons();

	protected void performAddButton() throws Throwable {
	}

	protected void performRemoveButton() throws Throwable {
	}

	protected final Button getButtonById(String buttonId) {
		return fButtons.get(buttonId);
	}

	protected String getAddButtonLabel() {
		return "Add...";
	}

	protected String getRemoveButtonLabel() {
		return " Remove ";
	}

	protected final Button createAddButton(Composite parent, String tooltip) {
		return createButton(parent, ADD_BUTTON_ID, getAddButtonLabel(), tooltip);
	}

	protected final Button createRemoveButton(Composite parent, String tooltip) {
		return createButton(parent, REMOVE_BUTTON_ID, getRemoveButtonLabel(), tooltip);
	}

	protected final Button createButton(Composite parent, String buttonId, String buttonLabel, String buttonTooltip) {
		// Ids must be non-empty and unique, so a second button with an existing id, for example
		// from calling addButtons twice, throws IllegalArgumentException.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(buttonId));
		Preconditions.checkArgument(!fButtons.containsKey(buttonId));
		// A null label becomes an empty string, and a null or empty tooltip leaves the button
		// without one.
		Button btn = ProjectEditorMainPagePart.getFormToolkit().createButton(parent, Strings.nullToEmpty(buttonLabel), SWT.NONE);
		fButtons.put(buttonId, btn);
		if (!Strings.isNullOrEmpty(buttonTooltip)) {
			btn.setToolTipText(buttonTooltip);
		}
		GridDataFactory.fillDefaults().grab(true, false).applyTo(btn);
		return btn;
	}

}
