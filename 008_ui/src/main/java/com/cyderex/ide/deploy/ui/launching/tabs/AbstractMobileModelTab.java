/*
 * Base model tab for mobile launches. Its behaviour is driven by NO_TAB_FOLDERS. When the flag is
 * set, all children of the MOBILE attribute are bound on one panel and adding tab items is
 * refused. When it is clear, the superclass layout is used, limited to the MOBILE category.
 * Subclasses refine support through doIsSupported.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.cyderex.ide.deploy.core.WebProjectPropertiesProvider;
import com.cyderex.ide.deploy.core.launching.DeployLaunchAttribute;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractMobileModelTab extends ModelTab {
	
	private static final boolean NO_TAB_FOLDERS = "".equals("");
	
	AbstractMobileModelTab(WebProjectPropertiesProvider webProjectPropertiesProvider) {
		super(webProjectPropertiesProvider);
	}

	@Override
	public void createControl(Composite parent) {
		// All MOBILE child attributes are bound onto one two-column area under a single folder
		// key, instead of one tab per category.
		if(NO_TAB_FOLDERS) {
			Composite area = createMainArea(parent);
			Composite panel = createFillGrabArea(area,2);
			AbstractDeployTab2.TabFolderKey tabKey = new AbstractDeployTab2.TabFolderKey("UNIQUE");
			addBindings(DeployLaunchAttribute.MOBILE.getChildren(),tabKey,panel,"$UNIQUE_TAB_FOLDER_DATA$");
		}
		else {
			super.createControl(parent);
		}
	}

	@Override
	protected final String getBaseWebProjectNodeTag() {
		return "WebProject";
	}

	/**
	 * Left empty on purpose, so that no per-category properties controls are built.
	 */
	@Override
	protected final void createPropertiesControl(Composite area, DeployLaunchAttribute cat, CTabItem item) {
	}

	@Override
	final boolean isSupported(DeployLaunchAttribute attr) {
		// With the flag set, the category filter is skipped. The checkArgument below still throws
		// IllegalArgumentException for any attribute whose parent is not MOBILE.
		if(!NO_TAB_FOLDERS && !isSupportedCategory(attr.parent)) {
			return false;
		}
		Preconditions.checkArgument(DeployLaunchAttribute.MOBILE == attr.parent);
		if(!doIsSupported(attr)) {
			return false;
		}
		return true;
	}

	private boolean isSupportedCategory(DeployLaunchAttribute cat) {
		// Valid only in tab-folder mode; calling it with the flag set throws
		// IllegalStateException.
		Preconditions.checkState(!NO_TAB_FOLDERS);
		if(DeployLaunchAttribute.MOBILE == cat) {
			return true;
		}
		return false;
	}
	
	@Override
	protected final void addTabItem(CTabFolder folder, DeployLaunchAttribute cat, String data) {
		if(!NO_TAB_FOLDERS) {
			if(!isSupportedCategory(cat)) {
				return;
			}
			super.addTabItem(folder,cat,data);
		}
		else {
			// Tab items belong only to folder mode, so the single-panel mode rejects this call.
			throw new UnsupportedOperationException();
		}
	}

	abstract boolean doIsSupported(DeployLaunchAttribute attr);
}
