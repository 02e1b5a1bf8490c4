/*
 * Post-update base for plugin components. It resolves the component's top plugin type for the
 * project behind the root, then fixes the properties of the component and of each sub-unit
 * descendant against their plugin types. Sub-units whose conditional type is based on a singleton
 * class are removed instead of fixed. After that, the subclass's doPostUpdate runs, and all
 * changes go into one RedoUndoOperations returned to the caller.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.SelectionExpressionHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPluginComponentLike;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import javax.annotation.Nonnull;

abstract class PluginComponentPostUpdateStrategy<P extends IPluginComponent<?>> extends AbstractWebModelElementPostUpdateStrategy<P> {

	@Override
	final RedoUndoOperations postUpdate(P pluginComponent, IMFRootElement root) {
		RedoUndoOperations result = new RedoUndoOperations();
		// checkNotNull throws NullPointerException when the root's project has no supported
		// components project type, so nothing is recorded in that case.
		ComponentsProjectType projectType =
				Preconditions.checkNotNull(ComponentsProjectType.getSupportedType(MFPlugin.getDefault().getFile(root).getProject()));
		ITopPluginType unitType = UnitHelper.getTopPluginType(pluginComponent, projectType);
		// Property fixing needs a resolved unit type, but doPostUpdate runs even when unitType is
		// null, so subclasses receive null in that case.
		if (unitType != null) {
			postUpdatePluginComponent(pluginComponent, unitType, root, result);
		}
		doPostUpdate(pluginComponent, unitType, root, result);
		return result;
	}
	
	abstract void doPostUpdate(P pluginComponent, ITopPluginType unitType, IMFRootElement root, RedoUndoOperations result);
	
	private void postUpdatePluginComponent(@Nonnull P pluginComponent, 
			@Nonnull ITopPluginType unitType, @Nonnull IMFRootElement root, 
			@Nonnull RedoUndoOperations result) {
		// The cast requires the root to be a web project; any other root throws ClassCastException
		// here.
		IWebProject webProject = (IWebProject) root;
		// The component itself serves as the closest plugin component, both for its own fix and
		// for every sub-unit fix.
		IPluginComponent<?> closestPluginComponent = pluginComponent;
		UnitPropertiesFixer.fixProperties(pluginComponent, closestPluginComponent, 
				unitType, webProject, result);
		for(ISubUnit subUnit : UnitHelper.getSubUnitDescendants(pluginComponent)) {
			ISubPluginType subComponentType = (ISubPluginType) 
					UnitHelper.getSubComponentType(subUnit, unitType.getPluginModel().getType());
			// A sub-unit with no matching sub plugin type is left unchanged.
			if (subComponentType == null) {
				continue;
			}
			if (subComponentType instanceof IConditionalExpression) {
				// The expression is evaluated against the sub-unit's parent, cast to a
				// component-like element. When it holds, the sub-unit is removed and its
				// properties are not fixed.
				IPluginComponentLike componentLike = (IPluginComponentLike) subUnit.getParentElement();
				if (SelectionExpressionHelper.isBasedOnSingletonClass((IConditionalExpression) subComponentType, componentLike)) {
					Operations.removeNode(subUnit, result, webProject);
					continue;
				}
			}
			UnitPropertiesFixer.fixProperties(subUnit, closestPluginComponent, 
					subComponentType, webProject, result);
		}
	}

}
