package com.cyderex.ide.ui.ant;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * Passes the messages of an Ant run to a log4j logger, at the level matching the Ant priority;
 * a failed build is logged as an error with its exception.
 */
public class LoggerBuildListener implements BuildListener {

	private final Logger logger;

	public LoggerBuildListener(Logger logger) {
		this.logger = logger;
	}

	public void buildStarted(BuildEvent event) {
	}

	public void buildFinished(BuildEvent event) {
		if (event.getException() != null) {
			logger.error("BUILD FAILED: " + event.getException().getMessage(), event.getException()); //$NON-NLS-1$
		}
	}

	public void targetStarted(BuildEvent event) {
		logger.debug(event.getTarget().getName() + ":"); //$NON-NLS-1$
	}

	public void targetFinished(BuildEvent event) {
	}

	public void taskStarted(BuildEvent event) {
	}

	public void taskFinished(BuildEvent event) {
	}

	public void messageLogged(BuildEvent event) {
		logger.log(toLevel(event.getPriority()), event.getMessage(), event.getException());
	}

	static Level toLevel(int priority) {
		switch (priority) {
		case Project.MSG_ERR:
			return Level.ERROR;
		case Project.MSG_WARN:
			return Level.WARN;
		case Project.MSG_INFO:
			return Level.INFO;
		default:
			return Level.DEBUG;
		}
	}
}
