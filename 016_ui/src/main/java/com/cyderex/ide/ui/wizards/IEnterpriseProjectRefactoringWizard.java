/*
 * Marker type: a workbench wizard that adds no methods of its own.
 */
package com.cyderex.ide.ui.wizards;

import org.eclipse.ui.IWorkbenchWizard;

public interface IEnterpriseProjectRefactoringWizard extends IWorkbenchWizard {

}
