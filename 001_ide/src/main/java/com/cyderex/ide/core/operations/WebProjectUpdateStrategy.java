/*
 * Adjusts related attributes just before a project element attribute is written. Setting the job
 * store type to "Database" fills an empty job database reference, and clearing the module domain
 * name fills a default taken from the project's natures. Both follow-up writes are queued through
 * the same updater and debug info.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IWebProject;

import java.util.List;

import org.eclipse.core.resources.IProject;

public final class WebProjectUpdateStrategy extends
		AbstractWebMLUpdateStrategy<IWebProject> {
	public WebProjectUpdateStrategy() {
		//NOP
	}
	
	@Override
	public void aboutToSetAttribute(IWebProject elem, java.lang.String attribute, java.lang.String value,
			MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// Fills the reference only when none is set and the domain model holds exactly one
		// database. For example, with one database whose id is "main", db:jobDatabase becomes
		// "main"; with zero or several databases it stays empty.
		if ("jobStoreType".equals(attribute)  //$NON-NLS-1$
			&& "Database".equals(value)  //$NON-NLS-1$
			&& Strings.isNullOrEmpty(elem.valueOf("@db:jobDatabase"))) { //$NON-NLS-1$
				List<IDatabase> dbList = elem.getDomainModel().getDatabaseList();
				if(dbList != null && dbList.size() == 1) {
					updater.prepareToSetAttribute(elem, "db:jobDatabase", dbList.get(0).valueOf("@id"), this.getClass(), debugInfo); //$NON-NLS-1$
				}
				
		} else if ("moduleDomainName".equals(attribute) && Strings.isNullOrEmpty(value)) { //$NON-NLS-1$
			IProject project = MFPlugin.getDefault().getFile(elem).getProject();
			String defaultValue = computeDefaultValue(project);
			if(!Strings.isNullOrEmpty(defaultValue)) {
				updater.prepareToSetAttribute(elem, "moduleDomainName", defaultValue, this.getClass(), debugInfo); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Never returns null. An empty result makes aboutToSetAttribute skip the write, so the
	 * attribute stays empty.
	 */
	public static String computeDefaultValue(IProject project) {
		if(ProjectNatures.hasNature(project, "com.cyderex.ide.WebModelNature") //$NON-NLS-1$
				|| ProjectNatures.hasNature(project, "com.cyderex.ide.ModuleNature")) { //$NON-NLS-1$
			return "${project_name}"; //$NON-NLS-1$
		} else {
			return ""; //$NON-NLS-1$
		}		
	}

}
