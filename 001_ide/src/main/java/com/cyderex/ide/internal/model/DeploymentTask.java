/*
 * Wraps a DeploymentTask element, reports IDeploymentTask as its public type and supplies a shared
 * DeploymentTaskUpdateStrategy.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.DeploymentTaskUpdateStrategy;
import com.cyderex.ide.model.IDeploymentTask;

import org.dom4j.Element;
import org.dom4j.QName;

public class DeploymentTask extends WebMLElement implements IDeploymentTask {
	
	public static final QName QNAME = getQName("DeploymentTask", "webml");
	private static final Class<IDeploymentTask> PUBLIC_TYPE = IDeploymentTask.class;
	/**
	 * A single instance serves every DeploymentTask, so it holds no data for any one task.
	 */
	private static final IMFUpdateStrategy UPDATE_STRATEGY = new DeploymentTaskUpdateStrategy();

	public DeploymentTask(Element elem, String modelId) {
		super(elem, modelId);
	}

	public IMFUpdateStrategy getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public Class<IDeploymentTask> getPublicType() {
		return PUBLIC_TYPE;
	}

}
