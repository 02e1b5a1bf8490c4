/*
 * Resolves the selected model element to its top plugin type and opens a reference view for that
 * type. calculateEnabled and run both do the same resolution. The components project type comes
 * from the project that holds the element's model file. Sub units and sub events are resolved
 * through their closest plugin component or event, and service data providers through their
 * provider type. Subclasses decide in evaluateType whether a resolved type enables the action; run
 * then shows the component or event reference view and passes it the type.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.IServiceDataProvider;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.views.AbstractPluginElementReferenceView;
import com.cyderex.ide.ui.views.ComponentReferenceView;
import com.cyderex.ide.ui.views.EventReferenceView;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IServiceDataProviderType;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractPluginElementReferenceAction extends LazySelectionAction {

	public AbstractPluginElementReferenceAction(IWorkbenchPart part) {
		super(part);
	}

	@Override
	protected final boolean calculateEnabled() {
		IMFElement element = SelectionHelper.getModelElement(getSelection(),
				true);
		if (element == null) {
			return false;
		}
		ITopPluginType<?, ?, ?> type = computeTopPluginType(element);
		if (type == null) {
			return false;
		}
		return evaluateType(type);
	}

	/**
	 * Subclass hook that decides enablement; it is only called with a non-null resolved type.
	 */
	abstract boolean evaluateType(ITopPluginType<?, ?, ?> type);

	@Override
	public final void run() {
		try {
			IMFElement element = SelectionHelper.getModelElement(getSelection(),
					true);
			if (element == null) {
				return;
			}
			ITopPluginType<?, ?, ?> type = computeTopPluginType(element);
			// A resolved type that has no parent opens no view.
			if (type == null || type.getParent() == null) {
				return;
			}
			String viewId;
			// The view id is the view class's fully qualified name. Only component and event types
			// have a view; any other type throws, and the exception is logged below.
			if (type instanceof IComponentType) {
				viewId = ComponentReferenceView.class.getName();
			} else if (type instanceof IEventType) {
				viewId = EventReferenceView.class.getName();
			} else {
				throw new RuntimeException("Unexpected type " + type);
			}
			// The view that is shown is cast to a reference view and given the type to display.
			IViewPart viewPart = Workbenches.getActivePage().showView(viewId);
			((AbstractPluginElementReferenceView) viewPart).update(type);
		} catch (Exception exception) {
			// Every failure, including the unexpected-type case, is logged rather than propagated.
			Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
		}
	}

	/**
	 * Logs and returns null when no supported components project type matches; an element with no
	 * model file gives a null project, which is passed on to getSupportedType as is.
	 */
	private static ComponentsProjectType getComponentsProjectType(
			IMFElement element) {
		IFile modelFile = MFPlugin.getDefault().getFile(element.getRootElement());
		IProject project = modelFile != null ? modelFile.getProject() : null;
		ComponentsProjectType componentsProjectType = ComponentsProjectType
				.getSupportedType(project);
		if (componentsProjectType == null) {
			Logs.logError("Missing supported components project type",
					WRCorePlugin.getDefault().getBundle());
		}
		return componentsProjectType;
	}

	private static ITopPluginType<?, ?, ?> computeTopPluginType(
			IMFElement element) {
		ComponentsProjectType componentsProjectType = getComponentsProjectType(element);
		if (componentsProjectType == null) {
			return null;
		}
		// Sub units and sub events recurse on their enclosing plugin component or event, and the
		// project type is looked up again at each level.
		if (element instanceof ISubUnit) {
			return computeTopPluginType(((ISubUnit) element)
					.getClosestPluginComponent());
		} else if (element instanceof ISubEvent) {
			return computeTopPluginType(((ISubEvent) element)
					.getClosestPluginEvent());
		} else if (element instanceof IPluginComponent) {
			// Plugin components and plugin events are resolved directly by the unit helper with
			// the project type.
			return UnitHelper.getTopPluginType(element, componentsProjectType);
		} else if (element instanceof IPluginEvent) {
			return UnitHelper.getTopPluginType(element, componentsProjectType);
		} else if (element instanceof IServiceDataProvider) {
			IServiceDataProviderType<?, ?, ?> serviceDataProviderType = UnitHelper
					.getServiceDataProviderType(
							(IServiceDataProvider) element,
							componentsProjectType);
			// A service data provider resolves through its provider type's top plugin type.
			return serviceDataProviderType.getTopPluginType();
		} else {
			// Any other element has no plugin type, which disables the action.
			return null;
		}
	}
}
