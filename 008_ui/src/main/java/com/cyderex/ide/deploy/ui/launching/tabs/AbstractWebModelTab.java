/*
 * Base model tab for web launches. It hides the MOBILE category, both its attributes and its tab
 * item, and leaves the finer filtering to doIsSupported.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import org.eclipse.swt.custom.CTabFolder;

abstract class AbstractWebModelTab extends ModelTab {
	
	AbstractWebModelTab(WebProjectPropertiesProvider webProjectPropertiesProvider) {
		super(webProjectPropertiesProvider);
	}

	/**
	 * The category filter runs first, so doIsSupported never sees a MOBILE child.
	 */
	@Override
	final boolean isSupported(DeployLaunchAttribute attr) {
		if(!isSupportedCategory(attr.parent)) {
			return false;
		}
		return doIsSupported(attr);
	}

	private boolean isSupportedCategory(DeployLaunchAttribute cat) {
		if(DeployLaunchAttribute.MOBILE == cat) {
			return false;
		}
		return true;
	}
	
	@Override
	protected void addTabItem(CTabFolder folder, DeployLaunchAttribute cat, String data) {
		if(!isSupportedCategory(cat)) {
			return;
		}
		super.addTabItem(folder,cat,data);
	}

	abstract boolean doIsSupported(DeployLaunchAttribute attr);
}
