package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.figures.IMFFigure;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.units.core.IComponentType;

import javax.annotation.Nullable;

import org.eclipse.draw2d.IFigure;

/**
 * Common interface for the general figure of all kind of units.
 * 
 */
public interface IPluginComponentFigure extends IMFFigure {

	/**
	 * Returns the type of a unit. May be null.
	 */
	@Nullable
	IComponentType getUnitType();

	/**
	 * Returns the model object represented by this figure.
	 */
	IPluginComponent<?> getModel();

	/**
	 * Returns the {@link MFScrollingGraphicalViewer} that contains this figure.
	 */
	MFScrollingGraphicalViewer getViewer();

	/**
	 * Returns the default figure for "standard" units.
	 */
	ViewComponentPartFigureTemp getViewComponentPartFigure();

	/**
	 * Process a figure provided by a stack figure interact with it in order to
	 * allows transfer figure (usually property figures) chosen by the
	 * {@link PropertyFigure} logic.
	 * 
	 * @param processed
	 *            the processed property figure.
	 */
	public abstract void processStackFigure(IFigure processed);

}
