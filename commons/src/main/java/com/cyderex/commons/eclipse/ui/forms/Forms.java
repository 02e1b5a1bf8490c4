package com.cyderex.commons.eclipse.ui.forms;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.forms.widgets.Section;

public class Forms {

	protected Forms() {
	}

	/**
	 * A flat tool bar in the section's title (its text client); add the actions, then call
	 * update(true).
	 */
	public static ToolBarManager addToolBar(Section section) {
		ToolBarManager manager = new ToolBarManager(SWT.FLAT | SWT.HORIZONTAL);
		ToolBar toolBar = manager.createControl(section);
		toolBar.setBackground(section.getTitleBarGradientBackground() != null
				? section.getTitleBarGradientBackground() : section.getBackground());
		section.setTextClient(toolBar);
		return manager;
	}
}
