/*
 * Checks ConfType's plan rules directly, without building any UI: which tasks a local web plan
 * keeps, how the cloud plan's deploy step is kept last and unsaved, and that a mobile plan accepts
 * no task from the user.
 */
package com.cyderex.ide.deploy.ui.launching.tabs;

import static com.cyderex.ide.deploy.core.DeploymentTaskType.ANT;
import static com.cyderex.ide.deploy.core.DeploymentTaskType.BUILD_MOBILE_APP;
import static com.cyderex.ide.deploy.core.DeploymentTaskType.DEPLOY_APPLICATION;
import static com.cyderex.ide.deploy.core.DeploymentTaskType.GENERATE_MOBILE_APP_CODE;
import static com.cyderex.ide.deploy.core.DeploymentTaskType.GENERATE_WEB_APPLICATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

import com.cyderex.ide.deploy.ui.launching.tabs.DefaultDeployTaskBuilder.IDeployTask;
import com.cyderex.ide.deploy.ui.launching.tabs.TasksTab.ConfType;

/** The rules of a deployment plan per kind of configuration. */
public class TasksTabTest {

	/**
	 * WEB_LOCAL's generation task is required, so it cannot be removed but is still saved, while
	 * an ordinary ANT task stays removable.
	 */
	@Test
	public void localPlanKeepsItsGenerationTask() {
		assertEquals(Arrays.asList(GENERATE_WEB_APPLICATION), ConfType.WEB_LOCAL.getRequiredTaskTypes());
		assertFalse(ConfType.WEB_LOCAL.canBeRemoved(GENERATE_WEB_APPLICATION));
		assertTrue(ConfType.WEB_LOCAL.canBeSaved(GENERATE_WEB_APPLICATION));
		assertTrue(ConfType.WEB_LOCAL.canBeRemoved(ANT));
		assertNull("nothing implicit: a new task goes last", ConfType.WEB_LOCAL.getPreferredPosition(ANT, Collections.<IDeployTask> emptyList()));
	}

	@Test
	public void implicitStepsStayLastAndAreNeverSaved() {
		assertFalse(ConfType.WEB_CLOUD.canBeSaved(DEPLOY_APPLICATION));
		assertFalse(ConfType.WEB_CLOUD.supports(DEPLOY_APPLICATION));
		assertFalse("the cloud launch generates by itself", ConfType.WEB_CLOUD.supports(GENERATE_WEB_APPLICATION));
		// With the implicit deploy step last the order is legal; swapped, ANT follows a predefined
		// step and isLegal rejects it.
		assertTrue(ConfType.WEB_CLOUD.isLegal(Arrays.asList(ANT, DEPLOY_APPLICATION)));
		assertFalse(ConfType.WEB_CLOUD.isLegal(Arrays.asList(DEPLOY_APPLICATION, ANT)));
		// Both sides are compared as sets, so only the members of the predefined list are checked,
		// not their order.
		assertEquals(new HashSet<Object>(Arrays.asList(GENERATE_MOBILE_APP_CODE, BUILD_MOBILE_APP)),
				new HashSet<Object>(ConfType.MOBILE.getPredefinedTypes()));
		// ANT is refused because MOBILE marks every available type unsupported.
		assertFalse("a mobile plan takes no task", ConfType.MOBILE.supports(ANT));
	}
}
