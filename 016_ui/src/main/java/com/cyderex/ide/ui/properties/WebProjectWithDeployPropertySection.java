/*
 * After each refresh of the web project section, disables its items except the current local
 * deploy, the two URL fragment items and the default web model project item, which keep the state
 * the parent gave them. disabledDeployItem is static and package-visible so the I18N and services
 * sections reuse it. It records a DEPLOY_DISABLED flag in the section's data.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.List;

import org.eclipse.core.resources.IProject;

public class WebProjectWithDeployPropertySection extends WebProjectWebPropertySection {

	private static final String DEPLOY_DISABLED = "DEPLOY_DISABLED";
	

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refresh(models, model, commonParent, isEditableProject, rootElement, referencedProjects);
		disabledDeployItem(this, model);
	}

	/**
	 * Once the flag is set, items that are already disabled are skipped. The identity exemptions
	 * apply only to WebProjectWebPropertySection sections, and a null defaultWebModelProjectItem
	 * matches no item.
	 */
	static void disabledDeployItem(MFPropertySection section, IMFElement model) {
		try {
			for (IPropertyItem item : section.getPropertyItems()) {
				if (Boolean.TRUE.equals(section.getData(DEPLOY_DISABLED)) && item instanceof AbstractMFPropertyItem && !((AbstractMFPropertyItem) item).isEnabled()) {
					continue;
				}
				if (section instanceof WebProjectWebPropertySection) {
					WebProjectWebPropertySection webProjectPropertySection = (WebProjectWebPropertySection) section;
					if (webProjectPropertySection.currentLocalDeployPropertyItem == item || webProjectPropertySection.enableURLFragmentsItem == item
							||  webProjectPropertySection.globalURLFragmentItem == item || webProjectPropertySection.defaultWebModelProjectItem == item) {
						continue;
					}
				}
				item.setEnabled(false);
			}
		} catch (Throwable exception) {
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		} finally {
			section.setData(DEPLOY_DISABLED, Boolean.TRUE);
		}
		
	}
	

}
