/*
 * Sets up the plugin search for event types, labelled "Events Search" with the events image. It
 * builds its own result and engine, and keeps only plugin event elements.
 */
package com.cyderex.ide.ui.search;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.core.IEventType;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.resource.ImageDescriptor;

public final class EventSearchQuery
		extends
			AbstractPluginSearchQuery<IEventType, EventSearchQueryEngine, EventSearchResult> {

	public EventSearchQuery(List<IEventType> types, IProject project) {
		super(types, project, "Events Search");
	}

	@Override
	ImageDescriptor getImageDescriptor() {
		return WebMLImages.EVENTS.getDescriptor();
	}

	@Override
	protected EventSearchResult buildResult() {
		return new EventSearchResult(this);
	}

	@Override
	protected EventSearchQueryEngine buildSearchQueryEngine() {
		return new EventSearchQueryEngine(this);
	}

	@Override
	boolean isSupported(IMFElement element) {
		return element instanceof IPluginEvent;
	}

}
