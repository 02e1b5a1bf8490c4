package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.units.core.IEventType;

import javax.annotation.Nullable;

/**
 * A specific IFigure for plugin events.
 * 
 */
public interface IPluginEventFigure<T extends IPluginEvent> extends
		IEventFigure<T> {

	/**
	 * Returns the type of an event. Can be null.
	 * 
	 * @return the type of this event.
	 */
	@Nullable
	IEventType getEventType();

	/**
	 * The model represented by this figure.
	 */
	T getModel();

	/**
	 * Provides a convenient method to get the viewer containing this figure.
	 * 
	 * @return the viewer where this figure is contained.
	 */
	MFScrollingGraphicalViewer getViewer();

}
