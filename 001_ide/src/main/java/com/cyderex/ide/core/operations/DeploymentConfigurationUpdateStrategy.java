/*
 * Keeps deployment configurations and the elements that point at them consistent while the model
 * changes. Before the job store type is set to Database with no job database chosen, it fills in
 * the one database when exactly one exists. Before a configuration is deleted, it walks every task
 * of every deployment plan in the project. It clears each task attribute that is declared a
 * configuration property and holds the deleted id. The added and reorder hooks do nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.DeploymentTaskType;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DeploymentConfigurationUpdateStrategy extends
		AbstractWebMLUpdateStrategy {

	public void added(IMFElement elem, MFUpdater updater) {
	}

	public void aboutToSetAttribute(IMFElement elem, String name, String value,
			MFUpdater updater) {

		// All three conditions must hold. If a job database is already set, it is left alone.
		if("jobStoreType".equals(name)
				&& "Database".equals(value)
				&& StringUtils.isEmpty(elem.valueOf("@db:jobDatabase"))) {
			List<IDatabase> dbList = ((IWebMLElement)elem).getWebProject().getDataModel().getDatabaseList();
			// The database is picked only when it cannot be ambiguous. For example, if the data
			// model lists just one database with id db1, db:jobDatabase is set to db1. With zero
			// or two databases nothing is set.
			if(dbList!=null && dbList.size()==1) {
				updater.prepareToSetAttribute(elem, "db:jobDatabase", dbList.get(0).valueOf("@id"));
			}
		}	
	}

	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		String id = elem.valueOf("@id");

		for (IDeploymentPlan deploymentPlan : ((IWebProject) elem
				.getRootElement()).getDeploymentPlanList()) {
			for (IDeploymentTask deploymentTask : deploymentPlan
					.getDeploymentTaskList()) {
				DeploymentTaskType type = DeploymentTaskType
						.getType(deploymentTask.valueOf("@type"));
				// A task whose type string does not match any known task type is skipped, since
				// there are no property declarations to check.
				if(type == null) {
					continue;
				}
				for (DeploymentTaskType.Property property : type
						.getProperties()) {						
					// Only properties declared as deployment-configuration references are cleared,
					// so another attribute holding the same id string is left untouched.
					if (property instanceof DeploymentTaskType.DeploymentConfigurationProperty) {
						String attrName = property.attrName;
						String idRef = deploymentTask.valueOf("@"
								+ property.attrName);
						if (id.equals(idRef)) {
							updater.prepareToSetAttribute(deploymentTask,
									attrName, null);
						}
					}
				}
			}
		}
	}

	public void aboutToReorder(IMFElement elem, IMFElement newParent,
			IMFElement newNextSibling, MFUpdater updater) {
	}

}
