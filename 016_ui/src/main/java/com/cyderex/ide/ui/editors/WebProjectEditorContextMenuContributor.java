/*
 * Supplies the context menu for the project graph editor. It turns off the generated-code and
 * log-view entries and orders the actions of the "group.add" group.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.AbstractContextMenuContributor;
import com.cyderex.ide.ui.actions.AbstractAddDatabaseAction;
import com.cyderex.ide.ui.actions.AddPropertyAction;
import com.cyderex.ide.ui.actions.AddSMTPServerAction;
import com.cyderex.ide.ui.actions.AddServiceDataProviderAction;
import com.cyderex.ide.ui.actions.AddWebServiceProviderAction;
import com.cyderex.ide.ui.actions.AddXsdProviderAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

public final class WebProjectEditorContextMenuContributor extends
		AbstractWREditorContextMenuContributor {

	public WebProjectEditorContextMenuContributor(MFGraphEditor graphEditor) {
		super(graphEditor);
	}
	
	@Override
	protected boolean supportOpenGeneredCode() {
		return false;
	}

	@Override
	protected boolean supportLogView() {
		return false;
	}
	
	@Override
	protected AbstractContextMenuContributor.ICategoryProvider buildCategoryProvider(String groupName) {
		// Only the "group.add" group gets a custom category provider; every other group gets null.
		if("group.add".equals(groupName)) {			
			return new AbstractContextMenuContributor.AbstractCategoryProvider() {
				
				@Override
				public int getCategory(IAction action, ISelection currentSelection) {
					// Categories rank the actions: databases 10, providers 20, anything else 1000,
					// and AddPropertyAction Integer.MAX_VALUE - 1, above every other value used.
					// Because the database test runs first, it decides the category of an action
					// that also matches a later test.
					if(action instanceof AbstractAddDatabaseAction) {
						return 10;
					} else if(isAddProviderAction(action)) {
						return 20;
					} else if(action instanceof AddPropertyAction) {
						return Integer.MAX_VALUE - 1;						
					} else {
						return 1000;
					}
				}
				
				private boolean isAddProviderAction(IAction action) {
					if(action instanceof AddSMTPServerAction
							|| action instanceof AddWebServiceProviderAction
							|| action instanceof AddXsdProviderAction
							|| action instanceof AddServiceDataProviderAction) {
						return true;
					}
					return false;
				}

				@Override
				public int compare(IAction action0, IAction action1) {					
					// Two provider actions are ordered by their labels, ignoring case. Any other
					// pair uses the inherited comparison.
					if(isAddProviderAction(action0) && isAddProviderAction(action1)) {
						return action0.getText().compareToIgnoreCase(action1.getText());
					}	
					return super.compare(action0, action1);
				}
			};
		}
		return null;
	}
}
