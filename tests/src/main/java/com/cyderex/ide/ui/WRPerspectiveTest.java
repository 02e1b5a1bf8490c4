package com.cyderex.ide.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeFalse;

import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.ui.wizards.EnterpriseProjectWizard;
import com.cyderex.ide.ui.wizards.NewGenericPluginElementWizard;
import com.cyderex.ide.ui.wizards.WebProjectWizard;

import java.util.Map;

import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.dialogs.WizardCollectionElement;
import org.eclipse.ui.internal.dialogs.WorkbenchWizardElement;
import org.eclipse.ui.internal.registry.WizardsRegistryReader;
import org.eclipse.ui.wizards.IWizardRegistry;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * The CydeRex perspective opens with the Explorer and the Generation
 * Errors view, and the CydeRex preference pages are in Window > Preferences. The perspective takes the wizards the
 * running edition has not (the perspective contributor's invalid wizards) out of the New dialog, and so does each start,
 * whose restored perspectives are not made again.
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
	public void eachStartTakesTheWizardsTheEditionHasNotOutOfTheNewDialog() throws Exception {
		assumeFalse(EnterpriseCore.isEnabled());
		// the New dialog as a start reads it from the plug-ins, with the enterprise wizard
		IWizardRegistry wizards = PlatformUI.getWorkbench().getNewWizardRegistry();
		String id = EnterpriseProjectWizard.class.getName();
		if (wizards.findWizard(id) == null) {
			WizardCollectionElement category = (WizardCollectionElement) wizards.findCategory("com.cyderex.ide.ui");
			WorkbenchWizardElement wizard = new WizardsRegistryReader(PlatformUI.PLUGIN_ID, "newWizards").findWizard(id);
			wizard.setParent(category);
			category.add(wizard);
		}
		assertNotNull(wizards.findWizard(id));
		// the workbench's "started" event, as its handlers registered in the framework receive it
		BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
		String topic = UIEvents.UILifeCycle.APP_STARTUP_COMPLETE;
		for (ServiceReference<EventHandler> handler : context.getServiceReferences(EventHandler.class,
				"(" + EventConstants.EVENT_TOPIC + "=" + topic + ")")) {
			if ("com.cyderex.commons.base".equals(handler.getBundle().getSymbolicName())) {
				context.getService(handler).handleEvent(new Event(topic, Map.of()));
			}
		}
		while (PlatformUI.getWorkbench().getDisplay().readAndDispatch()) {
			// the handler's removal runs on the UI thread
		}
		assertNull(wizards.findWizard(id));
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
