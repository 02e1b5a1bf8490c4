/*
 * Floating figure for a plugin event whose icon comes from the event's top plugin type, resolved
 * through the viewer's components project type. Both image lookup and figure updates resolve the
 * type first, and the first non-null result is kept from then on.
 */
package com.cyderex.ide.ui.figures;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.core.IEventType;

import org.eclipse.swt.graphics.Image;

/**
 * The floating figure for a plugin event.
 *
 */
public final class PluginEventFloatingFigure extends FloatingEventFigure<IPluginEvent> implements IPluginEventFigure<IPluginEvent> {

	/**
	 * Once set, every later resolution must give an equal type, otherwise checkState throws
	 * IllegalStateException.
	 */
	private IEventType fEventType;

	@Override
	protected Image getImage(IPluginEvent model, MFScrollingGraphicalViewer editPartViewer) {
		updateEventType(model, editPartViewer);
		if (getEventType() == null) {
			// Generic plugin-event icon used when no type could be resolved.
			return WebMLImages.PLUGIN_EVENT_30_NO_BORDER.get();
		}
		return getEventType().getBigIconWithoutBorder();
	}

	@Override
	public IEventType getEventType() {
		return fEventType;
	}

	@Override
	protected void doUpdateFigure(IPluginEvent event, MFScrollingGraphicalViewer editPartViewer) {
		updateEventType(event, editPartViewer);
		// Resolved first so the cached type is current for the superclass update.
		super.doUpdateFigure(event, editPartViewer);
	}

	private void updateEventType(IPluginEvent event, MFScrollingGraphicalViewer editPartViewer) {
		if (event==null) {
			return;
		}
		ComponentsProjectType componentsProjectType = UnitFigureHelper.getComponentsProjectTypeFromViewer(editPartViewer);
		IEventType eventType = (IEventType)UnitHelper.getTopPluginType(event, componentsProjectType);
		if(fEventType == null) {
			fEventType = eventType;
		}
		else {
			Preconditions.checkState(fEventType.equals(eventType), "Invalid event type %s instead of %s", eventType, fEventType);
		}
	}

}
