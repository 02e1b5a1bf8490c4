/*
 * Refreshes the database that a selected domain model element maps to, by resolving its mapping
 * database and passing it to RefreshDatabaseAction.refresh, which runs the same checks and jobs as
 * refreshing the database directly.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;

import org.eclipse.ui.IWorkbenchPart;

public class RefreshReferredDatabaseAction extends LazySelectionAction {
	
	public RefreshReferredDatabaseAction(IWorkbenchPart part) {
		super(part);
		
		setText("Refresh");
		setToolTipText(getText());
		setImageDescriptor(WebMLImages.REFRESH_DB.getDescriptor());
	}
	
	@Override
	protected final boolean calculateEnabled() {
		// Enabled only for attributes, classes, associations, association roles and
		// generalizations whose mapping database resolves to non-null.
		IMFElement elem = SelectionHelper.getModelElement(getSelection(), true);
		if((elem instanceof IAttribute) || (elem instanceof IDomainClass) || (elem instanceof IAssociation) || (elem instanceof IAssociationRole)
				|| (elem instanceof IGeneralization)) {
			if(DomainModelHelper.getMappingDatabase(elem) != null){
				return true;
			}
		}
		return false; 
	}
	
	/**
	 * Refreshes the database mapped by the selected domain model element.
	 */
	@Override
	public void run() {
		// Exceptions raised before the jobs thread starts are logged against this plugin's bundle
		// instead of being shown to the user.
		try {
			IMFElement elem = SelectionHelper.getModelElement(getSelection(), true);
			IDatabase db = DomainModelHelper.getMappingDatabase(elem);
			if(db != null){
				RefreshDatabaseAction.refresh(db);
			}
		} catch (Exception e) {
			Logs.logError(e, "An error occurred refreshing database", WRUIPlugin.getDefault()
					.getBundle());
		}
	}
}
