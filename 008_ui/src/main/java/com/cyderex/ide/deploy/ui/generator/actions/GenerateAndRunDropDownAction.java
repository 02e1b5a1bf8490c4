/*
 * Builds the entries of the generate-and-run drop-down menu: a local generate-and-run entry,
 * followed by a cloud entry when cloud commands are supported. Each entry is an anonymous
 * SubGenerationAction. Its enablement is delegated to GenerateAndRunAction or
 * GenerateAndRunOnCloudAction. Its run takes the root of the first selected model element and
 * hands it to the matching execute method. Both factories are public and static, so other menus
 * can reuse the same configured actions.
 */
package com.cyderex.ide.deploy.ui.generator.actions;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.deploy.core.GenerationPhase;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.IAction;

public class GenerateAndRunDropDownAction extends
		AbstractGenerationDropDownAction {

	@Override
	protected List<IAction> createActions() {
		List<IAction> actions = Lists.newArrayList();

		actions.add(createGenerateAndRunAction());
		// The no-argument computeEnabled checks only the global cloud switch, so when cloud
		// commands are unsupported the cloud entry is left out of the menu instead of being shown
		// disabled.
		if (GenerateAndRunOnCloudAction.computeEnabled())
			actions.add(createGenerateAndRunOnCloudAction());

		return actions;
	}

	/**
	 * @return an initialized generate and run {@link SubGenerationAction}
	 */
	public static SubGenerationAction createGenerateAndRunAction() {
		SubGenerationAction generateAndRunAction = new SubGenerationAction() {
			@Override
			protected boolean doCalculateEnabled(IProject project,
					IMFRootElement element, List<IMFElement> selection) {
				return GenerateAndRunAction.computeEnabled(project);
			}

			@Override
			public void run() {
				try {
					List<IMFElement> elements = getSelectedElements();
					// An empty or missing selection leaves nothing to generate, so the action does
					// nothing.
					if (elements == null || elements.isEmpty())
						return;

					// Only the first selected element is used, and only to reach its root, so
					// several elements from one model behave like a single one.
					IMFRootElement rootElement = elements.iterator().next()
							.getRootElement();
					AbstractGenerationAction.execute(rootElement);
				} catch (Exception ex) {
					// Failures are logged against the deploy UI bundle and are not passed back to
					// the menu.
					Logs.logError(ex, DeployUI.getDefault().getBundle());
				}
			}
		};

		generateAndRunAction.setText("Generate and Run");
		generateAndRunAction.setToolTipText(generateAndRunAction.getText());
		generateAndRunAction.setImageDescriptor(DeployImage.GEN_AND_RUN_TOOL
				.getDescriptor());
		generateAndRunAction.setPhases(GenerationPhase
				.toList(GenerationPhase.ALL));

		return generateAndRunAction;
	}

	/**
	 * @return an initialized generate and run on cloud
	 *         {@link SubGenerationAction}
	 */
	public static SubGenerationAction createGenerateAndRunOnCloudAction() {
		SubGenerationAction generateAndRunOnCloudAction = new SubGenerationAction() {
			@Override
			protected boolean doCalculateEnabled(IProject project,
					IMFRootElement element, List<IMFElement> selection) {
				return GenerateAndRunOnCloudAction.computeEnabled(element);
			}

			@Override
			public void run() {
				List<IMFElement> elements = getSelectedElements();
				if (elements == null || elements.isEmpty())
					return;

				IMFRootElement rootElement = elements.iterator().next()
						.getRootElement();

				// This is rechecked against the actual root at run time because
				// GenerateAndRunOnCloudAction.execute throws UnsupportedOperationException when
				// cloud support is off; unlike the local entry, exceptions here are not caught.
				if (GenerateAndRunOnCloudAction.computeEnabled(rootElement))
					GenerateAndRunOnCloudAction.execute(rootElement);
			}
		};

		generateAndRunOnCloudAction.setText("Generate and Run on Cloud");
		generateAndRunOnCloudAction.setToolTipText(generateAndRunOnCloudAction
				.getText());
		generateAndRunOnCloudAction
				.setImageDescriptor(DeployImage.GEN_AND_RUN_ON_CLOUD_TOOL
						.getDescriptor());
		generateAndRunOnCloudAction.setPhases(GenerationPhase
				.toList(GenerationPhase.ALL));

		return generateAndRunOnCloudAction;
	}
}
