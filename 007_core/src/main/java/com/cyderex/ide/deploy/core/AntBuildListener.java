/*
 * Forwards Ant build log messages for one deploy context to DeployCore's deploy notifications,
 * dropping messages whose priority number is above the threshold; build, target and task start and
 * finish events are ignored.
 */
package com.cyderex.ide.deploy.core;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

public class AntBuildListener implements BuildListener {
	private final DeployContext context;
	/**
	 * Compared with Ant's priority numbers, where a lower number is more severe: a threshold of
	 * Project.MSG_INFO drops verbose and debug lines.
	 */
	private final int threshold;

	public AntBuildListener(DeployContext context, int threshold) {
		this.context = context;
		this.threshold = threshold;
	}
	
	public void buildStarted(BuildEvent event) {
	}

	public void buildFinished(BuildEvent event) {
	}

	public void targetStarted(BuildEvent event) {
	}

	public void targetFinished(BuildEvent event) {
	}

	public void taskStarted(BuildEvent event) {
	}

	public void taskFinished(BuildEvent event) {
	}

	public void messageLogged(BuildEvent event) {
		if (event.getPriority() > threshold) {
			return;
		}
		// Ant's error, warning and info levels are passed on as 0, 1 and 2, and verbose and debug
		// both become 4.
		switch (event.getPriority()) {
		case Project.MSG_ERR:
			DeployCore.getDefault().notifyDeployMessage(context, event.getMessage(), 0);
			break;
		case Project.MSG_WARN:
			DeployCore.getDefault().notifyDeployMessage(context, event.getMessage(), 1);
			break;
		case Project.MSG_INFO:
			DeployCore.getDefault().notifyDeployMessage(context, event.getMessage(), 2);
			break;
		case Project.MSG_DEBUG:
		case Project.MSG_VERBOSE:
			DeployCore.getDefault().notifyDeployMessage(context, event.getMessage(), 4);
			break;
		}
	}
}
