package com.cyderex.ide.styles.internal.editors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A part of the resources page: builds its controls once, refreshes them, is disposed once.
 */
public interface IResourcesPart {

	Composite createControl(Composite parent, FormToolkit toolkit);

	void update();

	void dispose();
}
