/*
 * Landmark status command for landmark elements, built like the contributor variant except that it
 * passes the clipboard handler's LANDMARK constant.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.ILandmarkElement;

import javax.annotation.Nonnull;

import org.eclipse.gef.EditPartViewer;

public final class ChangeLandmarkStatusCommand extends AbstractChangeLandmarkStatusCommand<ILandmarkElement> {

	public ChangeLandmarkStatusCommand(@Nonnull final ILandmarkElement element, final EditPartViewer viewer) {
		super(AbstractWebMLElementClipboardHandler.LANDMARK, element, viewer);
	}
}
