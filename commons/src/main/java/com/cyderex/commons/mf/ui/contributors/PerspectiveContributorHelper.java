package com.cyderex.commons.mf.ui.contributors;

import java.util.HashSet;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.dialogs.WizardCollectionElement;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;

/** Applies the perspective contributors to a perspective's initial layout. */
public final class PerspectiveContributorHelper {

	private PerspectiveContributorHelper() {
	}

	public static void createInitialLayout(IPageLayout layout) {
		String perspectiveId = layout.getDescriptor() == null ? null : layout.getDescriptor().getId();
		for (IMFPerspectiveContributor contributor : MFUIPlugin.getMFUIContributorsByType(IMFPerspectiveContributor.class)) {
			for (String wizardId : contributor.getNewWizardShortcutList(perspectiveId)) {
				layout.addNewWizardShortcut(wizardId);
			}
			for (String actionSetId : contributor.getActionSetList(perspectiveId)) {
				layout.addActionSet(actionSetId);
			}
		}
		removeInvalidWizards();
	}

	/**
	 * Takes the wizards that the contributors find invalid (the running edition's options) out of the wizard dialogs:
	 * when a perspective is made, and at each start of the workbench, whose restored perspectives are not made again.
	 */
	public static void removeInvalidWizards() {
		SetMultimap<String, String> invalidWizardIds = HashMultimap.create();
		for (IMFPerspectiveContributor contributor : MFUIPlugin.getMFUIContributorsByType(IMFPerspectiveContributor.class)) {
			contributor.getInvalidWizardIds(invalidWizardIds);
		}
		removeWizards(new HashSet<String>(invalidWizardIds.values()));
	}

	/** Takes the wizards out of the New, Import and Export dialogs and the New menu's shortcuts. */
	private static void removeWizards(Iterable<String> wizardIds) {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		for (IWizardRegistry registry : new IWizardRegistry[] { PlatformUI.getWorkbench().getNewWizardRegistry(),
				PlatformUI.getWorkbench().getImportWizardRegistry(), PlatformUI.getWorkbench().getExportWizardRegistry() }) {
			for (String wizardId : wizardIds) {
				IWizardDescriptor wizard = registry.findWizard(wizardId);
				if (wizard != null && wizard.getCategory() instanceof WizardCollectionElement) {
					((WizardCollectionElement) wizard.getCategory()).remove((IAdaptable) wizard);
				}
			}
		}
	}
}
