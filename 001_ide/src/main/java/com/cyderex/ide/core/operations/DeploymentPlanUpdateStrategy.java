/*
 * Clears references to a deployment plan before it is deleted. It scans every task in every plan
 * of the project for attributes whose task type declares them as plan references and whose value
 * equals the deleted plan's id, then sets them to null. The other hooks do nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.DeploymentTaskType;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;
import com.cyderex.ide.model.IWebProject;

public class DeploymentPlanUpdateStrategy extends AbstractWebMLUpdateStrategy {

	public void added(IMFElement elem, MFUpdater updater) {
	}

	public void aboutToSetAttribute(IMFElement elem, String name, String value,
			MFUpdater updater) {
	}

	public void aboutToDelete(IMFElement elem, MFUpdater updater) {
		String id = elem.valueOf("@id");

		for (IDeploymentPlan deploymentPlan : ((IWebProject) elem
				.getRootElement()).getDeploymentPlanList()) {
			for (IDeploymentTask deploymentTask : deploymentPlan
					.getDeploymentTaskList()) {
				DeploymentTaskType type = DeploymentTaskType
						.getType(deploymentTask.valueOf("@type"));
				// A task with an unrecognised type string is skipped.
				if(type == null) {
					continue;
				}
				for (DeploymentTaskType.Property property : type
						.getProperties()) {						
					// Only attributes declared as plan references are checked, and this includes
					// tasks inside the plan being deleted.
					if (property instanceof DeploymentTaskType.DeploymentPlanProperty) {
						String attrName = property.attrName;
						String idRef = deploymentTask.valueOf("@"
								+ property.attrName);
						// The attribute is set to null through the updater, so the change is
						// prepared as part of the same update as the deletion.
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
