/*
 * Base for grid-structure commands: fEndOperationSession ends the operation session while the tab
 * updater of the tabbed property sheet, if one is found, is switched off.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;

public class AbstractChangeGridStructureCommand extends AbstractMFCommand {
	public AbstractChangeGridStructureCommand(IMFElement refElem) {
		super(refElem);
	}
	
	protected final void fEndOperationSession() {
		TabbedPropertySheetPage tabbedPropertySheetPage = SelectionHelper.retrieveTabbedPropertySheetPage(true);
		try {
			if (tabbedPropertySheetPage != null) {
				tabbedPropertySheetPage.setDisableTabsUpdater(true);				
			}
			endOperationSession();
		} finally { 
			if (tabbedPropertySheetPage != null) {
				tabbedPropertySheetPage.setDisableTabsUpdater(false);				
			}
		}
	}

}
