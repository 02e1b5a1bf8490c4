/*
 * Wraps a DeploymentPlan element and exposes its DeploymentTask children as a typed list. It
 * supplies both an update strategy and a post-update strategy. Each strategy is a single static
 * instance shared by all plans.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.DeploymentPlanPostUpdateStrategy;
import com.cyderex.ide.core.operations.DeploymentPlanUpdateStrategy;
import com.cyderex.ide.model.IDeploymentPlan;
import com.cyderex.ide.model.IDeploymentTask;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public class DeploymentPlan extends WebMLElement implements IDeploymentPlan {
	
	public static final QName QNAME = getQName("DeploymentPlan", "webml");
	private static final Class<IDeploymentPlan> PUBLIC_TYPE = IDeploymentPlan.class;
	private static final IMFUpdateStrategy UPDATE_STRATEGY = new DeploymentPlanUpdateStrategy();
	/**
	 * Returned by getPostUpdateStrategy. Like UPDATE_STRATEGY it is created once when the class
	 * loads, not per element.
	 */
	private static final IMFPostUpdateStrategy POST_UPDATE_STRATEGY = new DeploymentPlanPostUpdateStrategy();

	public DeploymentPlan(Element elem, String modelId) {
		super(elem, modelId);
	}

	public IMFUpdateStrategy getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public IMFPostUpdateStrategy getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public Class<IDeploymentPlan> getPublicType() {
		return PUBLIC_TYPE;
	}

	/**
	 * Selects direct DeploymentTask children only. The null argument means no XPath variables are
	 * bound for this query.
	 */
	public List<IDeploymentTask> getDeploymentTaskList() {
		return selectElements("DeploymentTask", null);
	}

}
