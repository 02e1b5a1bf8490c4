/*
 * Builds and drives a two-pane launch-configuration panel, with a project tree on the left and a
 * model-properties editor from PropertiesTabPart on the right. The constructor only wires the
 * collaborators. createControl must run once before select, performDefault, performApply or a tree
 * selection, because each of those first checks that the properties tab part exists. Selecting a
 * project in the tree calls back projectsTreeSelectionChanged, which looks up that project's
 * context and hands it to the properties tab part. When the tree's input changes, inputChanged
 * rebuilds the contexts from the tree's projects, and getAllAvailableContexts exposes them.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.widgets.Controls;
import com.cyderex.ide.deploy.core.IEnterpriseProjectContext;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

class EnterprisePropertiesPart
	implements EnterpriseProjectsTreePart.IProjectsTreePartListener
{
	/**
	 * Maps projects to contexts built on the MODEL attribute; rebuilt by inputChanged and read on
	 * every tree selection.
	 */
	private final EnterpriseProjectContextManager enterpriseProjectContextManager;
	private final AbstractDeployTab2 fTab;
	/**
	 * Root attribute, fixed to MODEL_PROPERTIES, given to both the provider-context manager and
	 * the properties tab part so they work on the same attribute subtree.
	 */
	public final DeployLaunchAttribute baseAttribute;
	/**
	 * Set when createControl finishes, even if it threw, so any second createControl call fails
	 * its state check.
	 */
	private boolean created;
	private final EnterpriseProjectsTreePart fEnterpriseProjectsTreePart;
	private final LaunchAttributeProviderContextManager launchAttributeProviderContextManager;
	private final PropertiesTabPart propertiesTabPart;

	public EnterprisePropertiesPart(AbstractDeployTab2 tab)
	{
		fTab = tab;
		Preconditions.checkNotNull(fTab);

		baseAttribute = DeployLaunchAttribute.MODEL_PROPERTIES;
		Preconditions.checkNotNull(baseAttribute);

		enterpriseProjectContextManager = new EnterpriseProjectContextManager(DeployLaunchAttribute.MODEL);
		fEnterpriseProjectsTreePart = new EnterpriseProjectsTreePart(tab);
		launchAttributeProviderContextManager = new LaunchAttributeProviderContextManager(
			baseAttribute);
		propertiesTabPart = new PropertiesTabPart(fTab, baseAttribute);
	}

	/**
	 * @return true if the visual part has been created, false otherwise
	 */
	boolean isCreated()
	{
		return created;
	}

	/**
	 * Forwards only to the provider-context manager; the properties tab part does not receive this
	 * context.
	 */
	final void setContext(ILaunchAttributeProviderContext newContext)
	{
		launchAttributeProviderContextManager.setContext(newContext);
	}

	final ILaunchAttributeProvider getAttribute()
	{
		return launchAttributeProviderContextManager.getAttribute();
	}

	public final void createControl(Composite parent, AbstractDeployTab2 tab,
		CTabItem item)
	{
		// Both checks throw IllegalStateException: the part may be built only once, and only for
		// the tab it was constructed with.
		Preconditions.checkState(!isCreated(), "Already created.");
		Preconditions.checkState(tab == fTab, "Invalid tab");

		try
		{
			final Composite mainArea = new Composite(parent, SWT.NONE);
			mainArea.setFont(mainArea.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.span(1, 1).applyTo(mainArea);
			GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.spacing(0, 0).margins(0, 0).applyTo(mainArea);

			// Splits the area into two composites: the first receives the project tree and the
			// second receives the properties tab part.
			ImmutablePair<Composite, Composite> parents = Controls.createSplit(
				mainArea, false, 26, 0, SWT.BORDER);

			GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0)
				.extendedMargins(0, 4, 0, 0).applyTo(parents.first);
			GridLayoutFactory.swtDefaults().spacing(0, 0).margins(0, 0)
				.extendedMargins(3, 0, 0, 0).applyTo(parents.second);

			final Composite leftPanel = new Composite(parents.first, SWT.NONE);
			leftPanel.setFont(leftPanel.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.span(1, 1).applyTo(leftPanel);
			GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.spacing(0, 0).margins(0, 0).applyTo(leftPanel);

			// The tree must exist before this part registers as its listener, so tree events reach
			// projectsTreeSelectionChanged and inputChanged only after the left side is built.
			fEnterpriseProjectsTreePart.createControl(leftPanel);
			fEnterpriseProjectsTreePart.addSelectionChangedListener(this);

			final Composite rightPanel = new Composite(parents.second, SWT.NONE);
			rightPanel.setFont(rightPanel.getParent().getFont());
			GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
				.span(1, 1).indent(2, 0).applyTo(rightPanel);
			GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.spacing(0, 0).margins(0, 0).extendedMargins(1, 6, 6, 6)
				.applyTo(rightPanel);

			propertiesTabPart.createControl(rightPanel, fTab);
		}
		finally
		{
			created = true;
		}
	}

	void refresh()
	{
		fEnterpriseProjectsTreePart.refreshTree();
	}

	void select(ILaunchConfiguration configuration) throws CoreException
	{
		// The tree is moved to the tab's current project first, and only then is the configuration
		// loaded into the properties tab part.
		fEnterpriseProjectsTreePart.select(fTab.getWebProjectPropertiesProvider().getProject());
		try
		{
			// Any failure, including this state check when createControl has not run, is logged to
			// the plugin bundle's log and not rethrown to the caller.
			Preconditions.checkState(propertiesTabPart.isCreated());
			propertiesTabPart.select(configuration);
		}
		catch (Throwable exception)
		{
			Logs.logError(exception, exception.getLocalizedMessage(),
				DeployUI.getDefault().getBundle());
		}
	}

	void performDefault(ILaunchConfigurationWorkingCopy configuration,
		Iterable<ILaunchAttributeProviderContext> contexts)
	{
		try
		{
			// Same pattern as select: the state check and any exception from the properties tab
			// part are logged and not rethrown.
			Preconditions.checkState(propertiesTabPart.isCreated());
			propertiesTabPart.performDefault(configuration, contexts);
		}
		catch (Throwable exception)
		{
			Logs.logError(exception, exception.getLocalizedMessage(),
				DeployUI.getDefault().getBundle());
		}
	}

	void performApply(ILaunchConfigurationWorkingCopy configuration)
	{
		try
		{
			Preconditions.checkState(propertiesTabPart.isCreated());
			propertiesTabPart.performApply(configuration);
		}
		catch (Throwable exception)
		{
			Logs.logError(exception, exception.getLocalizedMessage(),
				DeployUI.getDefault().getBundle());
		}
	}

	@Override
	public void projectsTreeSelectionChanged(IProject selectedProject)
	{
		// retrieve the context for the selection
		final IEnterpriseProjectContext projectContext = enterpriseProjectContextManager
			.getContext(selectedProject);

		// Not wrapped in a try, so a failed check here propagates to the tree part that fired the
		// event.
		Preconditions.checkState(propertiesTabPart.isCreated());
		propertiesTabPart.setContext(projectContext);
	}

	@Override
	public void inputChanged(EnterpriseProjectsTreePart.ContentTree contentTree)
	{
		// Rebuilds the contexts from every project in the new tree content, so later lookups by
		// projectsTreeSelectionChanged and getAllAvailableContexts reflect the new input.
		enterpriseProjectContextManager.recomputeContexts(contentTree.allProjects);
	}

	public List<? extends ILaunchAttributeProviderContext> getAllAvailableContexts()
	{
		return enterpriseProjectContextManager.getAllAvailableContexts();
	}
}
