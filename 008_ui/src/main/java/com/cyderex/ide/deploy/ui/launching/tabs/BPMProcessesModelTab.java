/*
 * Model tab limited to the GENERAL and MODEL_PROPERTIES categories, whose properties page is
 * handled by one PropertiesTabPart bound to MODEL_PROPERTIES. The doAdditional hooks pass load,
 * default and apply calls to that part. Each one first checks that the part's control was created,
 * and it logs any failure rather than throwing it. isSupported filters attributes so GENERAL shows
 * only the output path, the thread pool size and the four engine attributes.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import static com.google.common.base.Preconditions.checkState;
import static com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute.BPM_ENGINE_DATABASE;
import static com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute.BPM_ENGINE_SCHEMA;
import static com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute.BPM_ENGINE_SMTP_SERVER;
import static com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute.BPM_ENGINE_TABLE_PREFIX;
import static com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute.GENERAL;
import static com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute.MODEL_PROPERTIES;
import static com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute.OUTPUT_PATH;
import static com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute.THREAD_POOL_SIZE;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;
import com.cyderex.ide.deploy.ui.DeployUI;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

final class BPMProcessesModelTab extends ModelTab {
	/**
	 * Created with the tab, but its widgets exist only after createPropertiesControl has run; the
	 * hooks below check this through isCreated.
	 */
	private final PropertiesTabPart fPropertiesTabPart = new PropertiesTabPart(
			this, MODEL_PROPERTIES);

	BPMProcessesModelTab(WebProjectPropertiesProvider wcpProvider) {
		super(wcpProvider);
	}

	@Override
	protected String getBaseWebProjectNodeTag() {
		return "WebProject";
	}

	@Override
	protected void createPropertiesControl(Composite parent,
			DeployLaunchAttribute modelCategory, CTabItem ti) {
		fPropertiesTabPart.createControl(parent, this);
	}

	protected void doAdditionalInitializeFrom(ILaunchConfiguration configuration) {
		try {
			// checkState throws IllegalStateException if the control is missing; the catch below
			// logs it, and the configuration is then not loaded into the part.
			checkState(fPropertiesTabPart.isCreated());
			fPropertiesTabPart.select(configuration);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault()
					.getBundle());
		}
	}

	protected void doAdditionalPerformDefault(
			ILaunchConfigurationWorkingCopy config,
			Iterable<ILaunchAttributeProviderContext> contexts) {
		try {
			checkState(fPropertiesTabPart.isCreated());
			fPropertiesTabPart.performDefault(config, contexts);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault()
					.getBundle());
		}
	}

	protected void doAdditionalPerformApply(
			ILaunchConfigurationWorkingCopy config) {
		try {
			checkState(fPropertiesTabPart.isCreated());
			fPropertiesTabPart.performApply(config);
		} catch (Throwable e) {
			Logs.logError(e, e.getLocalizedMessage(), DeployUI.getDefault()
					.getBundle());
		}
	}

	@Override
	final boolean isSupported(DeployLaunchAttribute attr) {
		// don't add other attributes of general
		if (attr.parent == GENERAL
				&& attr != OUTPUT_PATH
				&& attr != THREAD_POOL_SIZE
				&& !isReservedOnlyForBPMProcesses(attr))
			return false;
		// An attribute whose parent is GENERAL reaches here only if it is OUTPUT_PATH,
		// THREAD_POOL_SIZE or one of the four engine attributes; any parent other than GENERAL or
		// MODEL_PROPERTIES is then rejected.
		return isSupportedCategory(attr.parent);
	}

	private boolean isSupportedCategory(DeployLaunchAttribute cat) {
		if (GENERAL != cat && MODEL_PROPERTIES != cat)
			return false;
		return true;
	}

	@Override
	protected void addTabItem(CTabFolder tabFolder, DeployLaunchAttribute cat,
			String name) {
		// Tab items for other categories are never created, which matches the isSupported filter.
		if (!isSupportedCategory(cat))
			return;
		super.addTabItem(tabFolder, cat, name);
	}

	/**
	 * Returns true only for the four BPM_ENGINE attributes (database, schema, table prefix and
	 * SMTP server); isSupported uses it to keep them under GENERAL.
	 */
	static final boolean isReservedOnlyForBPMProcesses(DeployLaunchAttribute attr) {
		if (BPM_ENGINE_DATABASE == attr || BPM_ENGINE_SCHEMA == attr
				|| BPM_ENGINE_TABLE_PREFIX == attr
				|| BPM_ENGINE_SMTP_SERVER == attr)
			return true;
		return false;
	}

}
