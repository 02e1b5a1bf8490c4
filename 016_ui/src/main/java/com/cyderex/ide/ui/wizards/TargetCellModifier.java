/*
 * Handles edits in the two action columns of the missing modules table. Only the properties at
 * indexes 2 and 3 of PROPERTY_NAMES are editable. Index 2 opens the target chooser at the module's
 * current target and stores the chosen full id in the page data's target map. Index 3 removes the
 * module's entry from that map. The table is refreshed after either edit.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.ui.WRUIPlugin;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.swt.widgets.TableItem;

class TargetCellModifier implements ICellModifier {

	final ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage page;
	
	TargetCellModifier(ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage page)
	{
		this.page = page;
	}
	
	public boolean canModify(Object element, String property) {
		if (ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage.PROPERTY_NAMES[2].equals(property) || ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage.PROPERTY_NAMES[3].equals(property)) return true;
		return false;
	}

	public Object getValue(Object element, String property) {
		if (ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage.PROPERTY_NAMES[2].equals(property) || ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage.PROPERTY_NAMES[3].equals(property)) return true;
		return "";
	}

	public void modify(Object element, String property, Object value) {
		// The element here is the table item, so the module is read from its data. This cast sits
		// outside any try block.
		IGenericModuleDefinition missingRequiredModule = (IGenericModuleDefinition)((TableItem) element).getData();
		if (ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage.PROPERTY_NAMES[2].equals(property))
		{
			try
			{
				String initialId = page.data.getTargetMissingRequiredOtherElementsMap().get(missingRequiredModule);
				ImportProjectFragmentsContext.TargetNode n = page.chooseTargetNode(initialId);
				// A null node keeps the current mapping, but the table is still refreshed below.
				if (n != null)
				{
					page.data.getTargetMissingRequiredOtherElementsMap().put(missingRequiredModule, n.fullId);
				}
			}
			catch (Throwable e) {
				Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			}
		}
		else if (ImportProjectFragmentsWizard.MissingRequiredModulesWizardPage.PROPERTY_NAMES[3].equals(property))
		{
			page.data.getTargetMissingRequiredOtherElementsMap().remove(missingRequiredModule);
		}
		else
		{
			// Other properties return before the refresh, so the table is left alone.
			return;
		}
		page.viewer.refresh();
	}
	
}
