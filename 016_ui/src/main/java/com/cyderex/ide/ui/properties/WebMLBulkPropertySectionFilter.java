/*
 * Decides whether a property section applies to a selected model element, and whether it may be
 * edited, by routing on the natures of the project that holds the element's file.
 * evaluateModelForDescription first runs evaluateModel, which subclasses override to narrow the
 * selection. It then finds the project and hands the decision to the UI helper of the first
 * matching nature. The static evaluateEditablePropertySection does the same kind of routing for
 * editability and is called by sections such as the comment section.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.MFBulkPropertySectionFilter;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.ui.BusinessProjectUI;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;
import com.cyderex.ide.ui.mobile.DataServiceProjectUI;
import com.cyderex.ide.ui.mobile.MobileProjectUI;
import com.cyderex.ide.ui.web.WebProjectUI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public class WebMLBulkPropertySectionFilter extends
		MFBulkPropertySectionFilter {
	
	@Override
	protected boolean areHomogeneous(IMFElement lastModel, IMFElement model, ISectionDescriptor descriptor) {
		return super.areHomogeneous(lastModel, model, descriptor);
	}
	
	/**
	 * Returns false when evaluateModel rejects the element, when it has no root, or when no
	 * workspace file backs the root.
	 */
	@Override
	public final boolean evaluateModelForDescription(IMFElement model, ISectionDescriptor descriptor) {
		if (!evaluateModel(model, descriptor)) {
			return false;
		}
		try {
			IMFRootElement rootElement = model != null ? model.getRootElement()
					: null;
			if (rootElement == null) {
				return false;
			}
			IFile file = MFPlugin.getDefault().getFile(rootElement);
			if (file == null) {
				return false;
			}
			IProject project = file.getProject();
			// Mobile is tested before Web, so a project carrying both natures is handled by the
			// mobile rules.
			if (ProjectNatures.hasNature(project,
					"com.cyderex.ide.MobileNature")) { //$NON-NLS-1$
				return MobileProjectUI.acceptPropertySection(model, project, descriptor);
			} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) { //$NON-NLS-1$
				return WebProjectUI.acceptPropertySection(model, project, descriptor);
			} else {
				// Outside Mobile and Web projects the MOBILE tab is always hidden; projects with
				// wrprojectnature then accept every other section.
				if (WebMLPropertyGroup.MOBILE.getId().equals(descriptor.getTargetTab())) {
					return false;
				} else if (ProjectNatures.hasNature(project,
						"com.cyderex.ide.wrprojectnature")) { //$NON-NLS-1$
					return true;
				} else {
					if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) { //$NON-NLS-1$
						return DataServiceProjectUI.acceptPropertySection(model, project, descriptor);
					} else if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) { //$NON-NLS-1$
						return BusinessProjectUI.acceptPropertySection(model, project, descriptor);
					} 
					// The assert runs only when Java assertions are enabled; otherwise a project
					// matching none of the natures above falls through to the enterprise check
					// and, failing that, to false.
					assert CydeRexNatures.isGenericWebProject(project);
					if (EnterpriseCore.isEnabled() 
							&& EnterpriseUI.getDefault().acceptPropertySection(model, project, descriptor)) {
						return true;
					}
		
					return false;
				}
			}
		} catch (Throwable exception) {
			// Any failure, including errors thrown by the nature helpers, is logged against the UI
			// plugin's bundle and hides the section instead of propagating.
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
			return false;
		}
	}
	
	/**
	 * Base check run first by evaluateModelForDescription: only a non-null element with a root
	 * element qualifies.
	 */
	public boolean evaluateModel(IMFElement model, ISectionDescriptor descriptor) {
		if ((model == null) || (model.getRootElement() == null)) { 
			//invalid selection
			return false;
		}
		
		return true;
	}

	/**
	 * The routing order differs from evaluateModelForDescription: wrprojectnature is checked first
	 * and Web before Mobile. With no matching nature and Enterprise disabled a RuntimeException is
	 * thrown, so callers never get false for an unsupported project.
	 */
	public static boolean evaluateEditablePropertySection(IMFElement model, IProject project, ISection section) {
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.wrprojectnature")) { //$NON-NLS-1$
			return true;
		} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.WebNature")) { //$NON-NLS-1$
			return WebProjectUI.evaluateEditablePropertySection(model, project, section);
		} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) { //$NON-NLS-1$
			return MobileProjectUI.evaluateEditablePropertySection(model, project, section);
		} else if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) { //$NON-NLS-1$
			return DataServiceProjectUI.evaluateEditablePropertySection(model, project, section);
		} else if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) { //$NON-NLS-1$
			return BusinessProjectUI.evaluateEditablePropertySection(model, project, section);
		} else if (EnterpriseCore.isEnabled()) {
			return EnterpriseUI.getDefault().evaluateEditablePropertySection(model, project, section);
		} else {
			throw new RuntimeException("Unsupported project nature");
		}
		
	}

}
