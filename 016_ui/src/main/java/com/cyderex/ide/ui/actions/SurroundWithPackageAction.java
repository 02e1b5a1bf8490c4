/*
 * Surround action wrapping the selection in a new package; it sets no text or icon itself.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.model.IPackage;

import org.eclipse.ui.IWorkbenchPart;

public final class SurroundWithPackageAction extends WebMLSurroundWithElementAction {

	public SurroundWithPackageAction(IWorkbenchPart part) {
		super(part, IPackage.class);
	}

}
