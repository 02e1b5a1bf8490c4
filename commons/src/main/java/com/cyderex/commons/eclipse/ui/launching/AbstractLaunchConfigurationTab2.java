package com.cyderex.commons.eclipse.ui.launching;

import java.util.Collections;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTab;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;

/**
 * A launch configuration tab made of widget bindings (see {@link #getBinder()}): it shows the
 * configuration through them, writes them back, loads their defaults, and is valid while none
 * of them reports an error (the first error, else warning, is the tab's message).
 */
public abstract class AbstractLaunchConfigurationTab2 extends AbstractLaunchConfigurationTab implements ILaunchConfigurationTab2 {

	public static class LoadingDefaultsStartedEvent extends EventObject {
		private static final long serialVersionUID = 1L;

		public LoadingDefaultsStartedEvent(AbstractLaunchConfigurationTab2 source) {
			super(source);
		}
	}

	public static class LoadingDefaultsFinishedEvent extends EventObject {
		private static final long serialVersionUID = 1L;

		public LoadingDefaultsFinishedEvent(AbstractLaunchConfigurationTab2 source) {
			super(source);
		}
	}

	public interface ILoadingDefaultsListener extends EventListener {
		void loadingDefaultsStarted(LoadingDefaultsStartedEvent event);

		void loadingDefaultsFinished(LoadingDefaultsFinishedEvent event);
	}

	private final WidgetLaunchBinder binder = new WidgetLaunchBinder(this);
	private final ListenerList<ILoadingDefaultsListener> loadingListeners = new ListenerList<ILoadingDefaultsListener>();
	private ILaunchConfiguration currentConfiguration;
	private boolean initializing;
	private boolean loadingDefaults;
	private IStatus status;
	private IProject project;

	protected WidgetLaunchBinder getBinder() {
		return binder;
	}

	/** The configuration last shown or written (the dialog's working copy). */
	public ILaunchConfiguration getCurrentConfiguration() {
		return currentConfiguration;
	}

	public void setContext(ILaunchAttributeProviderContext context) {
		binder.setContext(context);
	}

	/**
	 * Sets the project the configuration is about, hands it to {@link #doSetProject(IProject)}, then tells
	 * {@link #projectChanged(IProject, IProject)} with the project set before.
	 */
	public void setProject(IProject project) {
		IProject oldProject = this.project;
		this.project = project;
		doSetProject(project);
		projectChanged(oldProject, project);
	}

	/** The project last set; null before. */
	public IProject getProject() {
		return project;
	}

	protected abstract void doSetProject(IProject project);

	/** The project has been set (the old one: the project set before, null at first); nothing by default. */
	protected void projectChanged(IProject oldProject, IProject newProject) {
	}

	/** Runs first when a configuration is shown, before the bindings read it. */
	protected void doAdditionalPreInitializeFrom(ILaunchConfiguration configuration) {
	}

	/** Runs last when a configuration (or its defaults) is shown, after the bindings read it (still initializing). */
	protected void doAdditionalInitializeFrom(ILaunchConfiguration configuration) {
	}

	/** Runs when the tab is written to the configuration, after the bindings. */
	protected void doAdditionalPerformApply(ILaunchConfigurationWorkingCopy configuration) {
	}

	/** Runs when the defaults are loaded, before the bindings write theirs. */
	protected void doAdditionalPrePerformDefault(ILaunchConfigurationWorkingCopy configuration) {
	}

	/** Runs when the defaults are loaded, after the bindings wrote theirs, with the available contexts. */
	protected void doAdditionalPerformDefault(ILaunchConfigurationWorkingCopy configuration,
			Iterable<ILaunchAttributeProviderContext> contexts) {
	}

	/**
	 * The contexts (e.g. sub-projects) the configuration's attributes may be about; by default the one "no
	 * context" (null), which the parts take as the configuration's own project.
	 */
	protected List<? extends ILaunchAttributeProviderContext> getAllAvailableContexts(ILaunchConfiguration configuration) {
		return Collections.<ILaunchAttributeProviderContext> singletonList(null);
	}

	/** A status of the tab's own (null: none), asked for when the bindings report no error. */
	protected IStatus computeAdditionalStatus(ILaunchConfiguration configuration,
			Iterable<ILaunchAttributeProviderContext> contexts) {
		return null;
	}

	/** Whether a configuration (or the defaults) is being shown. */
	protected boolean isInitializing() {
		return initializing;
	}

	private Iterable<ILaunchAttributeProviderContext> contexts(ILaunchConfiguration configuration) {
		List<? extends ILaunchAttributeProviderContext> contexts = getAllAvailableContexts(configuration);
		return contexts == null ? Collections.<ILaunchAttributeProviderContext> emptyList()
				: Collections.<ILaunchAttributeProviderContext> unmodifiableList(contexts);
	}

	public void initializeFrom(ILaunchConfiguration configuration) {
		currentConfiguration = configuration;
		initializing = true;
		try {
			// a configuration kept in a project (its Deploy or Build folder) is about that project
			if (configuration.getFile() != null) {
				setProject(configuration.getFile().getProject());
			}
			doAdditionalPreInitializeFrom(configuration);
			binder.performSelect(configuration);
			binder.update(configuration);
			doAdditionalInitializeFrom(configuration);
		} finally {
			initializing = false;
		}
		updateStatus();
	}

	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		currentConfiguration = configuration;
		binder.performApply(configuration);
		doAdditionalPerformApply(configuration);
	}

	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		binder.update(launchConfig);
		IStatus current = updateStatus();
		return current == null || current.getSeverity() != IStatus.ERROR;
	}

	@Override
	public boolean canSave() {
		IStatus current = binder.getStatus();
		return current == null || current.getSeverity() != IStatus.ERROR;
	}

	private IStatus updateStatus() {
		IStatus newStatus = binder.getStatus();
		if ((newStatus == null || newStatus.getSeverity() != IStatus.ERROR) && currentConfiguration != null) {
			IStatus additional = computeAdditionalStatus(currentConfiguration, contexts(currentConfiguration));
			if (additional != null) {
				newStatus = additional;
			}
		}
		if (newStatus != null && newStatus.getSeverity() == IStatus.ERROR) {
			setErrorMessage(newStatus.getMessage());
			setMessage(null);
		} else {
			setErrorMessage(null);
			setMessage(newStatus != null ? newStatus.getMessage() : null);
		}
		IStatus oldStatus = status;
		status = newStatus;
		if (oldStatus != newStatus) {
			statusChanged(oldStatus, newStatus);
		}
		return newStatus;
	}

	/** The tab's status (first error, else first warning, else null) has changed. */
	protected void statusChanged(IStatus oldStatus, IStatus newStatus) {
	}

	@Override
	public void updateLaunchConfigurationDialog() {
		super.updateLaunchConfigurationDialog();
	}

	void bindingChanged(WidgetLaunchBinding<?> binding) {
		if (initializing || loadingDefaults) {
			return;
		}
		setDirty(true);
		if (getLaunchConfigurationDialog() != null) {
			updateLaunchConfigurationDialog();
		} else if (currentConfiguration != null) {
			if (currentConfiguration instanceof ILaunchConfigurationWorkingCopy) {
				binding.performApply((ILaunchConfigurationWorkingCopy) currentConfiguration);
			}
			isValid(currentConfiguration);
		}
	}

	public boolean isLoadingDefaults() {
		return loadingDefaults;
	}

	public void addLoadingDefaultsListener(ILoadingDefaultsListener listener) {
		loadingListeners.add(listener);
	}

	public void removeLoadingDefaultsListener(ILoadingDefaultsListener listener) {
		loadingListeners.remove(listener);
	}

	/** The working copy being edited, or null. */
	protected ILaunchConfigurationWorkingCopy getWorkingCopy() {
		return currentConfiguration instanceof ILaunchConfigurationWorkingCopy
				? (ILaunchConfigurationWorkingCopy) currentConfiguration : null;
	}

	/**
	 * Writes every binding's default into the working copy and shows the result, for this tab and then for the
	 * dialog's other tabs of this kind (the defaults of the whole configuration).
	 */
	public void loadDefault() {
		ILaunchConfigurationWorkingCopy wc = getWorkingCopy();
		if (wc == null) {
			return;
		}
		loadingDefaults = true;
		for (ILoadingDefaultsListener listener : loadingListeners) {
			listener.loadingDefaultsStarted(new LoadingDefaultsStartedEvent(this));
		}
		try {
			performDefaults(wc);
			if (getLaunchConfigurationDialog() != null && getLaunchConfigurationDialog().getTabs() != null) {
				for (ILaunchConfigurationTab tab : getLaunchConfigurationDialog().getTabs()) {
					if (tab != this && tab instanceof AbstractLaunchConfigurationTab2) {
						((AbstractLaunchConfigurationTab2) tab).performDefaults(wc);
					}
				}
			}
		} finally {
			loadingDefaults = false;
			for (ILoadingDefaultsListener listener : loadingListeners) {
				listener.loadingDefaultsFinished(new LoadingDefaultsFinishedEvent(this));
			}
		}
		updateStatus();
		setDirty(true);
		if (getLaunchConfigurationDialog() != null) {
			updateLaunchConfigurationDialog();
		}
	}

	private void performDefaults(ILaunchConfigurationWorkingCopy wc) {
		doAdditionalPrePerformDefault(wc);
		binder.performDefaults(wc);
		doAdditionalPerformDefault(wc, contexts(wc));
		initializing = true;
		try {
			binder.performSelect(wc);
			binder.update(wc);
			doAdditionalInitializeFrom(wc);
		} finally {
			initializing = false;
		}
	}

	/** Writes the widgets to the working copy and saves it. */
	public void saveCurrentWorkingCopyConfiguration() throws CoreException {
		ILaunchConfigurationWorkingCopy wc = getWorkingCopy();
		if (wc == null) {
			return;
		}
		performApply(wc);
		wc.doSave();
		setDirty(false);
	}
}
