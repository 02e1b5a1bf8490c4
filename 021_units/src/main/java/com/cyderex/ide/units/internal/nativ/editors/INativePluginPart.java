package com.cyderex.ide.units.internal.nativ.editors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A part of the <code>Native Plugin</code> tab of a component or event editor.
 */
interface INativePluginPart {

	Composite createControl(Composite parent, FormToolkit toolkit);

	void update();

	void dispose();
}
