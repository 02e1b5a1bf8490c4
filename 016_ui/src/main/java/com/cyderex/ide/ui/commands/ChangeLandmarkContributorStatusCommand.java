/*
 * Landmark status command for landmark contributors. It passes the element and viewer to the
 * generic parent together with the clipboard handler's LANDMARK_CONTRIBUTOR constant.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.ILandmarkContributor;

import javax.annotation.Nonnull;

import org.eclipse.gef.EditPartViewer;

public final class ChangeLandmarkContributorStatusCommand extends AbstractChangeLandmarkStatusCommand<ILandmarkContributor> {

	public ChangeLandmarkContributorStatusCommand(@Nonnull final ILandmarkContributor element, final EditPartViewer viewer) {
		super(AbstractWebMLElementClipboardHandler.LANDMARK_CONTRIBUTOR, element, viewer);
	}
}
