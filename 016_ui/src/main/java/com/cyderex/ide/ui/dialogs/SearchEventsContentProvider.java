/*
 * Supplies plugin-search content limited to the event types that the project references for the
 * given components project type. The constructor passes that list to the base provider, and
 * isSupported keeps only IEventType entries.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.ITopPluginType;

final class SearchEventsContentProvider extends
		AbstractSearchPluginContentProvider {

	public SearchEventsContentProvider(IWebProject project,
			ComponentsProjectType componentsProjectType) {
		super(project, UnitHelper.getReferencedEventTypes(project,
				componentsProjectType));
	}

	@Override
	boolean isSupported(ITopPluginType<?, ?, ?> pluginType) {
		return pluginType instanceof IEventType;
	}
}
