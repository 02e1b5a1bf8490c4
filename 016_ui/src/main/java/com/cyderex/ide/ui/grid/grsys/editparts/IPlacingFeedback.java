/*
 * Contract for placement feedback: a feedback figure, whether placement is available, the command
 * result it produced, and a test for pointing at the same zone.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.cyderex.ide.ui.grid.grsys.commands.CommandCreationResult;

import org.eclipse.draw2d.IFigure;

interface IPlacingFeedback {

	boolean isAvailable();

	void setCommandCreationResultType(CommandCreationResult.Type commandCreationResultType);

	IFigure getFigure();

	boolean hasSamePlacingZone(IPlacingFeedback other);

	CommandCreationResult getCommandCreationResult();

}
