package com.cyderex.commons.mf.ui.editpolicies;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;

/** A policy that refines its target feedback once the command of the request is known. */
public interface PostUpdateTargetFeedbackEditPolicy {

	/** true when the feedback was changed. */
	boolean postUpdateTargetFeedback(Command command, Request request);
}
