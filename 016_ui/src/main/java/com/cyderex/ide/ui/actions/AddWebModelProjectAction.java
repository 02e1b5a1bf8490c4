/*
 * Enterprise-project add action with its own label, tooltip and icon. createWizard supplies the
 * base class with a new WebModelProjectWizard on every call.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.wizards.WebModelProjectWizard;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWizard;

public final class AddWebModelProjectAction extends AbstractAddEnterpriseProjectAction {

	public AddWebModelProjectAction(IWorkbenchPart workbenchPart) {
		super( workbenchPart );
		setText( "Add WebModel Project" );
		setToolTipText( getText() );
		setImageDescriptor( WebMLImages.ADD_WEBMODEL_PROJECT.getDescriptor() );
	}

	@Override
	protected IWorkbenchWizard createWizard() {
		return new WebModelProjectWizard();
	}

}
