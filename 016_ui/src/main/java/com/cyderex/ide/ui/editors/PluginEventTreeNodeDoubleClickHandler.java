/*
 * Handles a double click on a plugin event in the tree, and, through the shared static method, in
 * the graph. It resolves the event's top plugin type from the project of the file holding its
 * root, then takes a per-type handler from the graph or tree registry and delegates to it. Every
 * dead end returns false, so the click counts as not handled.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.TreeEditPart;

public final class PluginEventTreeNodeDoubleClickHandler implements IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler {
	
	@Override
	public boolean handleDoubleClick(TreeEditPart editPart, IMFDoubleClickHandler.ITreeNodeRequest request) {
		return handleDoubleClick(editPart, false);
	}
	
	/**
	 * A graphVsTree value of true selects the graph registry, and false the tree registry; the
	 * edit part's model must be an IMFElement or the cast fails.
	 */
	static boolean handleDoubleClick(EditPart editPart, boolean graphVsTree) {
		IMFElement model = (IMFElement)editPart.getModel();
		if(!(model instanceof IPluginEvent)) {
			return false;
		}
		IPluginEvent pluginEvent = (IPluginEvent)model;
		if(MFPlugin.getDefault().getFile(pluginEvent.getRootElement())==null) {
			return false;
		}
		// Fails with NullPointerException if the project's type is unsupported; the case with no
		// file was rejected above.
		ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(MFPlugin.getDefault().getFile(pluginEvent.getRootElement()).getProject()));
		IEventType eventType = (IEventType) UnitHelper.getTopPluginType(pluginEvent, componentsProjectType);
		if(eventType==null) {
			return false;
		}
		try {
			IComponentDoubleClickHandler handler = graphVsTree?GraphComponentDoubleClickHandlers.get((ITopPluginType<?,?,?>)eventType):TreeComponentDoubleClickHandlers.get((ITopPluginType<?,?,?>)eventType);
			if(handler==null) {
				return false;
			}
			return handler.handleDoubleClick(editPart);
		} catch(Exception e) {
			Logs.logError(e, WRUIPlugin.getDefault().getBundle());
			return false;
		}
	}

}
