package com.cyderex.ide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.ui.wizards.EnterpriseProjectWizard;
import com.cyderex.ide.ui.wizards.NewGenericPluginElementWizard;
import com.cyderex.ide.ui.wizards.WebProjectWizard;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.IWizardRegistry;
import org.junit.Test;

/**
 * Jobs 016-61 and 016-56: the CydeRex perspective opens with the Explorer and the Generation
 * Errors view, and the CydeRex preference pages are in Window > Preferences. The perspective takes the wizards the
 * running edition has not (the perspective contributor's invalid wizards) out of the New dialog.
 */
public class WRPerspectiveTest {

	@Test
	public void perspectiveShowsTheExplorerAndTheGenerationErrors() throws Exception {
		IPerspectiveDescriptor perspective = PlatformUI.getWorkbench().getPerspectiveRegistry()
				.findPerspectiveWithId(WRPerspectiveFactory.PERSPECTIVE_ID);
		assertNotNull(perspective);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.setPerspective(perspective);
		assertNotNull(page.findViewReference(IWRUIConstants.ID_WR_EXPLORER_VIEW));
		assertNotNull(page.findViewReference(IWRUIConstants.ID_GENERATION_ERRORS_VIEW));

		IWizardRegistry wizards = PlatformUI.getWorkbench().getNewWizardRegistry();
		assertNotNull(wizards.findWizard(WebProjectWizard.class.getName()));
		assertEquals(NewGenericPluginElementWizard.ENABLE, wizards.findWizard(NewGenericPluginElementWizard.class.getName()) != null);
		assertEquals(EnterpriseCore.isEnabled(), wizards.findWizard(EnterpriseProjectWizard.class.getName()) != null);
	}

	@Test
	public void preferencePagesAreRegistered() {
		IPreferenceNode modeling = PlatformUI.getWorkbench().getPreferenceManager()
				.find("com.cyderex.ide.ui.preferences.ModelingPreferencePage");
		assertNotNull(modeling);
		assertNotNull(modeling.findSubNode("com.cyderex.ide.ui.preferences.RuntimePreferencePage"));
		assertNotNull(modeling.findSubNode("com.cyderex.ide.ui.preferences.PrefixesPreferencePage"));
	}
}
