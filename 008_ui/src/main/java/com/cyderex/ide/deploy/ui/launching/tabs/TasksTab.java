/*
 * Defines the launch-configuration tab that edits a deployment plan, together with the rules for
 * what that plan may hold in each kind of configuration. ConfType records three things per
 * configuration kind: the task types a plan must keep, the predefined steps shown after the plan,
 * and the types the user may not add. The tab builds one EditDeploymentTasksPart for the given
 * ConfType and passes each launch-dialog callback to it: the configuration to show, defaults,
 * applying edits and validation. A CoreException raised while setting defaults or applying edits
 * is logged to the plugin's bundle and is not rethrown.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import static com.cyderex.ide.deploy.core.DeploymentTaskType.BUILD_MOBILE_APP;
import static com.cyderex.ide.deploy.core.DeploymentTaskType.DEPLOY_APPLICATION;
import static com.cyderex.ide.deploy.core.DeploymentTaskType.DEPLOY_PROCESS_ARCHIVE;
import static com.cyderex.ide.deploy.core.DeploymentTaskType.GENERATE_BPM_ENGINE;
import static com.cyderex.ide.deploy.core.DeploymentTaskType.GENERATE_ENTERPRISE_APPLICATION;
import static com.cyderex.ide.deploy.core.DeploymentTaskType.GENERATE_MOBILE_APP_CODE;
import static com.cyderex.ide.deploy.core.DeploymentTaskType.GENERATE_MOBILE_APPLICATION;
import static com.cyderex.ide.deploy.core.DeploymentTaskType.GENERATE_PROCESS_ARCHIVE;
import static com.cyderex.ide.deploy.core.DeploymentTaskType.GENERATE_WEB_APPLICATION;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.core.DeploymentTaskType;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;
import com.cyderex.ide.deploy.ui.graphics.DeployImage;
import com.cyderex.ide.deploy.ui.launching.tabs.DefaultDeployTaskBuilder.IDeployTask;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * The deployment plan of a configuration: its tasks, stored as the maps
 * <code>TASKS.task0</code>, <code>TASKS.task1</code>... and edited through an
 * EditDeploymentTasksPart. What a plan may hold depends on the kind of configuration (ConfType).
 */
public final class TasksTab extends AbstractDeployTab {

	/**
	 * The kinds of configuration and the rules of their plans. Required types are saved tasks that
	 * a new configuration starts with and that cannot be removed. Predefined types stand for the
	 * steps the launch runs by itself after the plan (JobsFactory): they are shown at the end of the
	 * plan, never saved, added or removed.
	 */
	public static enum ConfType {
		/**
		 * A local web plan must keep one web-generation task and has no predefined steps; types
		 * outside the unsupported set, such as ANT or DEPLOY_APPLICATION, may still be added by
		 * the user.
		 */
		WEB_LOCAL(ImmutableList.of(GENERATE_WEB_APPLICATION), ImmutableList.<DeploymentTaskType> of(), ImmutableSet.of(
				GENERATE_ENTERPRISE_APPLICATION, GENERATE_MOBILE_APPLICATION, GENERATE_MOBILE_APP_CODE, BUILD_MOBILE_APP,
				GENERATE_BPM_ENGINE, GENERATE_PROCESS_ARCHIVE, DEPLOY_PROCESS_ARCHIVE)),
		LOCAL_ENTERPRISE(ImmutableList.of(GENERATE_ENTERPRISE_APPLICATION), ImmutableList.<DeploymentTaskType> of(), ImmutableSet.of(
				GENERATE_WEB_APPLICATION, GENERATE_MOBILE_APPLICATION, GENERATE_MOBILE_APP_CODE, BUILD_MOBILE_APP, GENERATE_BPM_ENGINE,
				GENERATE_PROCESS_ARCHIVE, DEPLOY_PROCESS_ARCHIVE)),
		/**
		 * Nothing is required here, and DEPLOY_APPLICATION is a predefined last step; since web
		 * generation is also unsupported, the user adds only other tasks, which run before the
		 * deploy.
		 */
		WEB_CLOUD(ImmutableList.<DeploymentTaskType> of(), ImmutableList.of(DEPLOY_APPLICATION), ImmutableSet.of(GENERATE_WEB_APPLICATION,
				GENERATE_ENTERPRISE_APPLICATION, GENERATE_MOBILE_APPLICATION, GENERATE_MOBILE_APP_CODE, BUILD_MOBILE_APP,
				GENERATE_BPM_ENGINE, GENERATE_PROCESS_ARCHIVE, DEPLOY_PROCESS_ARCHIVE)),
		BPM_ENGINE_LOCAL(ImmutableList.<DeploymentTaskType> of(), ImmutableList.of(GENERATE_BPM_ENGINE), ImmutableSet.of(
				GENERATE_WEB_APPLICATION, GENERATE_ENTERPRISE_APPLICATION, GENERATE_MOBILE_APPLICATION, GENERATE_MOBILE_APP_CODE,
				BUILD_MOBILE_APP, GENERATE_PROCESS_ARCHIVE, DEPLOY_PROCESS_ARCHIVE)),
		/**
		 * The two predefined steps appear at the end of the plan in list order: engine generation
		 * first, then deployment.
		 */
		BPM_ENGINE_CLOUD(ImmutableList.<DeploymentTaskType> of(), ImmutableList.of(GENERATE_BPM_ENGINE, DEPLOY_APPLICATION),
				ImmutableSet.of(GENERATE_WEB_APPLICATION, GENERATE_ENTERPRISE_APPLICATION, GENERATE_MOBILE_APPLICATION,
						GENERATE_MOBILE_APP_CODE, BUILD_MOBILE_APP, GENERATE_PROCESS_ARCHIVE, DEPLOY_PROCESS_ARCHIVE)),
		BPM_PROCESSES(ImmutableList.of(DEPLOY_PROCESS_ARCHIVE), ImmutableList.<DeploymentTaskType> of(), ImmutableSet.of(
				GENERATE_WEB_APPLICATION, GENERATE_ENTERPRISE_APPLICATION, GENERATE_MOBILE_APPLICATION, GENERATE_MOBILE_APP_CODE,
				BUILD_MOBILE_APP, GENERATE_BPM_ENGINE, GENERATE_PROCESS_ARCHIVE)),
		/**
		 * Every type that getAvailableTypes returns is unsupported, so supports is false for each
		 * of them and the plan shows only the two predefined mobile steps.
		 */
		MOBILE(ImmutableList.<DeploymentTaskType> of(), ImmutableList.of(GENERATE_MOBILE_APP_CODE, BUILD_MOBILE_APP), ImmutableSet.copyOf(
				DeploymentTaskType.getAvailableTypes()));

		/**
		 * The three collections are Guava immutable types and the getters return them as they are,
		 * so callers cannot change the rules of a constant.
		 */
		private final List<DeploymentTaskType> requiredTypes;
		private final List<DeploymentTaskType> predefinedTypes;
		private final Set<DeploymentTaskType> unsupportedTypes;

		private ConfType(List<DeploymentTaskType> requiredTypes, List<DeploymentTaskType> predefinedTypes,
				Set<DeploymentTaskType> unsupportedTypes) {
			this.requiredTypes = requiredTypes;
			this.predefinedTypes = predefinedTypes;
			this.unsupportedTypes = unsupportedTypes;
		}

		public boolean hasRequiredTaskTypes() {
			return !requiredTypes.isEmpty();
		}

		public List<DeploymentTaskType> getRequiredTaskTypes() {
			return requiredTypes;
		}

		public List<DeploymentTaskType> getPredefinedTypes() {
			return predefinedTypes;
		}

		/** A step the launch runs by itself: shown, not editable. */
		public boolean isImplicit(DeploymentTaskType type) {
			return predefinedTypes.contains(type);
		}

		/** Whether the user may add a task of this type. */
		public boolean supports(DeploymentTaskType type) {
			return !unsupportedTypes.contains(type) && !isImplicit(type);
		}

		/**
		 * A type that is required or predefined may appear only once; in WEB_LOCAL,
		 * GENERATE_WEB_APPLICATION is a singleton and ANT is not.
		 */
		public boolean isSingleton(DeploymentTaskType type) {
			return requiredTypes.contains(type) || isImplicit(type);
		}

		public boolean canBeRemoved(DeploymentTaskType type) {
			return !isSingleton(type);
		}

		/**
		 * Only predefined steps are kept out of the saved TASKS maps; required tasks are saved
		 * like user tasks.
		 */
		public boolean canBeSaved(DeploymentTaskType type) {
			return !isImplicit(type);
		}

		/** A new task goes before the predefined steps; null: at the end. */
		public Integer getPreferredPosition(DeploymentTaskType type, List<IDeployTask> tasks) {
			// Only the task list decides the result, not the type: it is the index of the first
			// predefined task. For WEB_CLOUD with tasks [ANT, DEPLOY_APPLICATION] the result is 1,
			// so the new task goes just before the deploy.
			for (int i = 0; i < tasks.size(); i++) {
				if (isImplicit(tasks.get(i).getType())) {
					return i;
				}
			}
			return null;
		}

		/** An order is legal while the predefined steps stay together at the end. */
		public boolean isLegal(List<DeploymentTaskType> types) {
			// Set once the first predefined type is seen; any later non-predefined type breaks the
			// order. For WEB_CLOUD, [ANT, DEPLOY_APPLICATION] passes, while [DEPLOY_APPLICATION,
			// ANT] fails when ANT comes after the flag is set.
			boolean predefined = false;
			for (DeploymentTaskType type : types) {
				if (isImplicit(type)) {
					predefined = true;
				} else if (predefined) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Holds the editing widgets and the plan state; every dialog callback below delegates to it.
	 */
	private final EditDeploymentTasksPart tasksPart;

	public TasksTab(WebProjectPropertiesProvider webProjectPropertiesProvider, ConfType confType) {
		super(DeployLaunchAttribute.TASKS, webProjectPropertiesProvider);
		// The part is built in the constructor, so it exists for every callback, even one made
		// before createControl.
		this.tasksPart = new EditDeploymentTasksPart(confType, webProjectPropertiesProvider, "Deployment Plan");
	}

	@Override
	public void createControl(Composite parent) {
		// The part builds its controls inside the base class's main area and receives this tab so
		// it can report back to it.
		tasksPart.createControl(createMainArea(parent), this);
	}

	@Override
	protected void doAdditionalPreInitializeFrom(ILaunchConfiguration configuration) {
		tasksPart.setInitializeConfiguration(configuration);
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		try {
			// Errors are logged, not passed on, so a failed default leaves the configuration
			// without a plan rather than stopping the dialog.
			tasksPart.performDefault(configuration);
		} catch (CoreException e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
		}
	}

	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// The base class applies its own attributes first; the part then writes the plan's task
		// entries into the same working copy.
		super.performApply(configuration);
		try {
			tasksPart.writeConfiguration(configuration);
		} catch (CoreException e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault().getBundle());
		}
	}

	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		if (!super.isValid(launchConfig)) {
			return false;
		}
		IStatus status = tasksPart.validate(launchConfig);
		// Only an ERROR status makes the tab invalid; a warning or info status is shown as a plain
		// message and the tab stays valid, and a null status means nothing to report.
		if (status != null && status.getSeverity() == IStatus.ERROR) {
			setErrorMessage(status.getMessage());
			return false;
		}
		if (status != null) {
			setMessage(status.getMessage());
		}
		return true;
	}

	@Override
	public Image getImage() {
		return DeployImage.BUILD.get();
	}
}
