/*
 * Base for placing feedback around a figure. It remembers the figure's background when the figure
 * is set. On each change of command creation result it then shows the figure normally, shows it
 * red, or hides it. A missing figure makes the feedback unavailable and stops any change.
 */
package com.cyderex.ide.ui.grid.grsys.editparts;

import com.cyderex.ide.ui.grid.grsys.commands.CommandCreationResult;
import com.cyderex.ide.ui.grid.grsys.commands.CommandCreationResult.Type;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Color;

abstract class AbstractPlacingFeedback implements IPlacingFeedback {

	private IFigure figure;
	private Type commandCreationResultType = null;
	private CommandCreationResult commandCreationResult;

	private Color oldBackgroundColor;
	private String asString;

	protected final void setFigure( final IFigure figure) {
		this.figure = figure;
		if ( figure != null) {
			// Saved so that an OK result can restore the original background after a red one.
			oldBackgroundColor = figure.getBackgroundColor();
		} else {
			oldBackgroundColor = null;
		}
	}

	@Override
	public final IFigure getFigure() {
		return figure;
	}

	@Override
	public final boolean isAvailable() {
		return figure != null ? true : false;
	}

	@Override
	public final CommandCreationResult getCommandCreationResult() {
		return commandCreationResult;
	}

	protected final void setCommandCreationResult(final CommandCreationResult commandCreationResult) {
		this.commandCreationResult = commandCreationResult;
	}

	protected final boolean isReady() {
		// True only after an OK result was applied; results set while no figure was available are
		// not recorded.
		return Type.OK == commandCreationResultType ? true : false;
	}

	@Override
	public final void setCommandCreationResultType( final Type commandCreationResultType) {

		// Repeating the current type does nothing, and so does any type while no figure is set. A
		// null type is stored and only triggers a repaint.
		if ( isAvailable() && this.commandCreationResultType != commandCreationResultType) {

			this.commandCreationResultType = commandCreationResultType;
			final IFigure figure = getFigure();
			if ( figure == null) {
				return;
			}
			if ( Type.OK == commandCreationResultType) {
				figure.setVisible( true);
				figure.setBackgroundColor( oldBackgroundColor);
			} else if ( Type.KO_AND_SHOW_FEEDBACK == commandCreationResultType) {
				figure.setVisible( true);
				figure.setBackgroundColor( ColorConstants.red);
			} else if ( Type.KO_AND_HIDE_FEEDBACK == commandCreationResultType) {
				figure.setVisible( false);
			}
			figure.repaint();
		}
	}

	protected abstract String getDescription();

	@Override
	public final String toString() {
		// Built on the first call and cached, so later changes of figure or description are not
		// reflected.
		if ( asString == null) {
			asString = new StringBuilder( getClass().getSimpleName()) //
					.append( ' ') //
					.append( !isAvailable() ? "not available " : "") //
					.append( getDescription())//
					.toString()//
			;
		}
		if ( asString == null) {
			asString = super.toString();
		}
		return asString;
	}
}
