package com.cyderex.ide.ui.actions;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.editors.EventFormEditor;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IWorkbenchPart;

public final class GoToEventDescriptorAction extends AbstractGoToPluginDescriptorAction<IEventType> {

	public GoToEventDescriptorAction(IWorkbenchPart part) {
		super(part,
				EventFormEditor.class.getName(),
				"Event Definition",
				WebMLImages.EVENT_DEFINITION.getDescriptor());
	}

	@Override
	protected IFile computeFileToOpen(IEventType type) {
		// The descriptor always has this fixed name inside the event type's folder.
		return type.getFolder().getFile("Event.xml");
	}

	@Override
	protected IEventType getType(
			Object element,
			List<IUnitProject> pluginProjects,
			ComponentsProjectType componentsProjectType) {
		// extract event
		if (element instanceof ISubEvent) {
			// A sub-event is resolved to its closest plugin event. If none is found, the
			// instanceof check below fails and null is returned.
			element = ((ISubEvent) element).getClosestPluginEvent();
		}
		if (element instanceof IPluginEvent) {
			IPluginEvent event = (IPluginEvent) element;
			// The cast assumes the top plugin type of an event is an IEventType.
			IEventType type = (IEventType) UnitHelper.getTopPluginType(event, componentsProjectType);
			// check event declared in available plug-ins
			if (type != null && pluginProjects.contains(type.getParent())) {
				return type;
			}
		}
		return null;
	}

}
