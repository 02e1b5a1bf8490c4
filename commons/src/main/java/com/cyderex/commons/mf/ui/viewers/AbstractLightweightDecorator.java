package com.cyderex.commons.mf.ui.viewers;

import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Base of the lightweight decorators of the MF resources: can ask the viewers to decorate all
 * their elements again.
 */
public abstract class AbstractLightweightDecorator extends LabelProvider implements ILightweightLabelDecorator {

	/** Redecorates everything (in the UI thread). */
	public void refreshAll() {
		Display display = Display.getDefault();
		display.asyncExec(() -> fireLabelProviderChanged(new LabelProviderChangedEvent(this)));
	}

	/** Redecorates elements (in the UI thread). */
	public void refresh(final Object[] elements) {
		Display display = Display.getDefault();
		display.asyncExec(() -> fireLabelProviderChanged(new LabelProviderChangedEvent(this, elements)));
	}
}
