/*
 * Model tab for local enterprise deploys that adds a security part and a properties part to the
 * web model tab. The initialize, default, apply and status hooks are forwarded to both parts in
 * the same order. Each call is guarded, so a part that was not created, or that fails, only logs
 * an error and does not stop the other part. The configuration last passed to pre-initialization
 * is remembered, so a change of project selection in either part can re-initialize the whole tab
 * from it.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

final class LocalEnterpriseModelTab extends
		AbstractWebModelTab {
		
	/**
	 * When the project selection in this part changes, the part handles it first, then the whole
	 * tab is re-initialized from the remembered configuration.
	 */
	private final EnterpriseSecurityPart fEnterpriseSecuritTabPart = new EnterpriseSecurityPart(this) {
		@Override
		public void projectsTreeSelectionChanged(IProject selectedProject) {
			super.projectsTreeSelectionChanged(selectedProject);
			LocalEnterpriseModelTab.this.projectsTreeSelectionChanged();
		}
	};
	/**
	 * Same re-initialization hook as the security part, here for the properties part.
	 */
	private final EnterprisePropertiesPart fEnterprisePropertiesPart = new EnterprisePropertiesPart(this) {
		@Override
		public void projectsTreeSelectionChanged(IProject selectedProject) {
			super.projectsTreeSelectionChanged(selectedProject);
			LocalEnterpriseModelTab.this.projectsTreeSelectionChanged();
		}
	};
	
	/**
	 * Set in doAdditionalPreInitializeFrom; null until the first initialization.
	 */
	private ILaunchConfiguration initializingConfiguration;

	LocalEnterpriseModelTab(WebProjectPropertiesProvider webProjectPropertiesProvider) {
		super(webProjectPropertiesProvider);
	}
	
	@Override
	protected String getBaseWebProjectNodeTag() {
		// The base web project node tag is SubWebProject, the same child tag that the context
		// manager matches enterprise projects against.
		return "SubWebProject";
	}
	
	/**
	 * Re-reads the remembered configuration into the controls, then refreshes the dialog and the
	 * status image, in that order, so the status follows the re-read values.
	 */
	private void projectsTreeSelectionChanged() {
		initializeFrom(initializingConfiguration);
		updateLaunchConfigurationDialog();
		updateStatusImage();
	}
	
	@Override
	protected void createPropertiesControl(Composite area, DeployLaunchAttribute attr, CTabItem item) {
		// Only the properties part's base attribute may reach here; any other attribute throws
		// IllegalArgumentException.
		Preconditions.checkArgument(fEnterprisePropertiesPart.baseAttribute == attr);
		fEnterprisePropertiesPart.createControl(area, this, item);
	}
	
	@Override
	boolean doIsSupported(DeployLaunchAttribute attr) {
		return true;
	}
	
	@Override
	protected void addTabItem(CTabFolder folder, DeployLaunchAttribute cat,
			String data) {
		// The security category gets a tab item with no data. Its grid layout is copied and given
		// a 5-pixel left margin with no width margin, then filled by the security part. Other
		// categories fall through to the default handling.
		if (fEnterpriseSecuritTabPart.baseAttribute == cat) {
			CTabItem item = createTabItem(folder, cat, null);
			Composite area = (Composite) item.getControl();
			// Allineo il suo layout con quello degli altri tab
			GridLayout gridLayout = (GridLayout) area.getLayout();
			// Copying keeps the changes off the layout object that the tab item was created with.
			gridLayout = GridLayoutFactory.copyLayout(gridLayout);
			gridLayout.marginWidth = 0;
			gridLayout.marginLeft = 5;
			area.setLayout(gridLayout);
			fEnterpriseSecuritTabPart.createControl(area, this, item);
			return;
		}
		super.addTabItem(folder, cat, data);
	}
	
	@Override
	protected void doAdditionalPreInitializeFrom(ILaunchConfiguration configuration) {
		super.doAdditionalPreInitializeFrom(configuration);
		initializingConfiguration = configuration;
	}
	
	/**
	 * Requires the same configuration instance that was last initialized, compared by identity,
	 * and re-initializes from it before defaults are applied.
	 */
	protected void doAdditionalPrePerformDefault(ILaunchConfigurationWorkingCopy configuration) {
		Preconditions.checkArgument(initializingConfiguration == configuration);
		initializeFrom(initializingConfiguration);
	}
	
	/**
	 * Refreshes both parts and contributes no status of its own.
	 */
	protected IStatus computeAdditionalStatus(
			ILaunchConfiguration configuration,
			Iterable<ILaunchAttributeProviderContext> contexts) {
		try {
			Preconditions.checkState(fEnterpriseSecuritTabPart.isCreated());
			fEnterpriseSecuritTabPart.refresh();
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					DeployUI.getDefault().getBundle());
		}
		try {
			Preconditions.checkState(fEnterprisePropertiesPart.isCreated());
			fEnterprisePropertiesPart.refresh();
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(),
					DeployUI.getDefault().getBundle());
		}		
		return null;
	};
	
	protected void doAdditionalInitializeFrom(ILaunchConfiguration configuration) {
		try {
			Preconditions.checkState(fEnterpriseSecuritTabPart.isCreated());
			fEnterpriseSecuritTabPart.select(configuration);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
		}
		try {
			Preconditions.checkState(fEnterprisePropertiesPart.isCreated());
			fEnterprisePropertiesPart.select(configuration);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
		}
	};
	
	/**
	 * The null context stands for the base attributes. A HashSet merges it with both parts'
	 * contexts, so a context offered by both appears once, in no fixed order.
	 */
	protected List<? extends ILaunchAttributeProviderContext> getAllAvailableContexts(ILaunchConfiguration configuration) {
		Set<ILaunchAttributeProviderContext> allContexts = Sets.newHashSet();
		allContexts.add(null);
		allContexts.addAll(fEnterpriseSecuritTabPart.getAllAvailableContexts());
		allContexts.addAll(fEnterprisePropertiesPart.getAllAvailableContexts());
		return Lists.newArrayList(allContexts);
	}
	
	protected void doAdditionalPerformDefault(
			final ILaunchConfigurationWorkingCopy configuration,
			Iterable<ILaunchAttributeProviderContext> contexts) {
		try {
			Preconditions.checkState(fEnterpriseSecuritTabPart.isCreated());
			fEnterpriseSecuritTabPart.performDefault(configuration, contexts);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
		}
		try {
			Preconditions.checkState(fEnterprisePropertiesPart.isCreated());
			fEnterprisePropertiesPart.performDefault(configuration, contexts);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
		}
	};
	
	protected void doAdditionalPerformApply(
			final ILaunchConfigurationWorkingCopy configuration) {
		try {
			Preconditions.checkState(fEnterpriseSecuritTabPart.isCreated());
			fEnterpriseSecuritTabPart.performApply(configuration);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
		}
		try {
			Preconditions.checkState(fEnterprisePropertiesPart.isCreated());
			fEnterprisePropertiesPart.performApply(configuration);
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), DeployUI.getDefault().getBundle());
		}
	};
	
	/**
	 * True for exactly the five blob digest attributes and false for every other attribute.
	 */
	final static boolean isReservedOnlyForEnterpriseProject(DeployLaunchAttribute attr) {
		if (DeployLaunchAttribute.BLOB_DIGEST_ID == attr
			|| DeployLaunchAttribute.BLOB_DIGEST_WITH_SESSION_ID == attr
			|| DeployLaunchAttribute.BLOB_DIGEST_TYPE == attr
			|| DeployLaunchAttribute.BLOB_DIGEST_PROVIDER == attr
			|| DeployLaunchAttribute.BLOB_DIGEST_ALGORITHM == attr) {
			return true;
		}
		return false;
	}
}
