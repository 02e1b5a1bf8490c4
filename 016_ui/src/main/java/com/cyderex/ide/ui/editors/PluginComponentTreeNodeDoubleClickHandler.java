/*
 * Handles a double click on a plugin component in the tree, and, through the shared static method,
 * in the graph too. It resolves the component's top plugin type from the project of the file
 * holding its root. It then looks up a per-type handler in the graph or tree registry and
 * delegates to it. Any step that finds nothing returns false, so the click counts as not handled.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.IMFDoubleClickHandler;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.TreeEditPart;

public final class PluginComponentTreeNodeDoubleClickHandler implements IMFDoubleClickHandler.IMFTreeNodeDoubleClickHandler {
	
	@Override
	public boolean handleDoubleClick(TreeEditPart editPart, IMFDoubleClickHandler.ITreeNodeRequest request) {
		return handleDoubleClick(editPart, false);
	}
	
	/**
	 * A graphVsTree value of true selects the graph registry, and false selects the tree registry;
	 * the edit part's model must be an IMFElement or the cast fails.
	 */
	static boolean handleDoubleClick(EditPart editPart, boolean graphVsTree) {
		IMFElement model = (IMFElement)editPart.getModel();
		if(!(model instanceof IPluginComponent)) {
			return false;
		}
		IPluginComponent<?> pluginComponent = (IPluginComponent<?>)model;
		if(MFPlugin.getDefault().getFile(pluginComponent.getRootElement())==null) {
			return false;
		}
		// Fails with NullPointerException if the project's type is unsupported; the case with no
		// file was already rejected above.
		ComponentsProjectType componentsProjectType = Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(MFPlugin.getDefault().getFile(pluginComponent.getRootElement()).getProject()));
		IComponentType componentType = (IComponentType) UnitHelper.getTopPluginType(pluginComponent, componentsProjectType);
		if(componentType==null) {
			return false;
		}
		try {
			IComponentDoubleClickHandler handler = graphVsTree?GraphComponentDoubleClickHandlers.get((ITopPluginType<?,?,?>)componentType):TreeComponentDoubleClickHandlers.get((ITopPluginType<?,?,?>)componentType);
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
