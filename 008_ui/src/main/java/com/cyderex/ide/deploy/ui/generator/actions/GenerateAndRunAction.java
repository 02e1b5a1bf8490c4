/*
 * Generate-and-run action that uses all generation phases and is enabled according to
 * configuration options. Mobile projects require mobile local emulation support, and every other
 * project requires local deploy support. Its run passes the root of the first selected element to
 * the inherited execute.
 */
package com.cyderex.ide.deploy.ui.generator.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.ConfigurationOptionsHelper;
import com.cyderex.ide.deploy.core.GenerationPhase;
import com.cyderex.ide.deploy.ui.DeployUI;

import java.util.List;

import org.eclipse.core.resources.IProject;

public final class GenerateAndRunAction extends AbstractGenerationAction {

	public GenerateAndRunAction() {
		setPhases(GenerationPhase.toList(GenerationPhase.ALL));
	}

	@Override
	protected boolean supportProject(IProject project) {
		// Replaces the default nature-based rule entirely with the configuration check.
		return computeEnabled(project);
	}

	static boolean computeEnabled(IProject project) {
		// Mobile projects depend on the mobile emulation option alone; every other project depends
		// on the local deploy option.
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
			return ConfigurationOptionsHelper.supportMobileLocalEmulation();
		}
		return ConfigurationOptionsHelper.supportLocalDeploy();
	}

	public void run() {
		try {
			List<IMFElement> selectedElements = SelectionHelper.getModelElements(getSelection(), true);
			// A null or empty selection does nothing.
			if (selectedElements == null || selectedElements.isEmpty()) {
				return;
			}
			// Only the first element's root is used, even when several elements are selected.
			IMFRootElement rootElement = selectedElements.iterator().next().getRootElement();
			execute(rootElement);
		} catch (Exception exception) {
			Logs.logError(exception, DeployUI.getDefault().getBundle());
		}
	}

}
