/*
 * Gives subclasses every workbench part lifecycle callback, from opened and activated through
 * hidden and closed, as an empty body, so one writes only the handlers it uses; the class keeps no
 * state.
 */
package com.cyderex.commons.eclipse.ui;

import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;

/** An IPartListener2 that does nothing: override what is needed. */
public class PartAdapter2 implements IPartListener2 {

	public void partActivated(IWorkbenchPartReference partRef) {
	}

	public void partBroughtToTop(IWorkbenchPartReference partRef) {
	}

	public void partClosed(IWorkbenchPartReference partRef) {
	}

	public void partDeactivated(IWorkbenchPartReference partRef) {
	}

	public void partOpened(IWorkbenchPartReference partRef) {
	}

	public void partHidden(IWorkbenchPartReference partRef) {
	}

	public void partVisible(IWorkbenchPartReference partRef) {
	}

	public void partInputChanged(IWorkbenchPartReference partRef) {
	}
}
