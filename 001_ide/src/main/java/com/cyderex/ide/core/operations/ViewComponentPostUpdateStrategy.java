/*
 * After a view component has changed, it repairs the model parts that depend on it, recording each
 * edit in the shared undo/redo operations. The steps run in a fixed order. First it drops the
 * custom descriptor inside content or hybrid modules, then removes useless boundary events and
 * reorders events for the plugin type. Next it fixes layout parts when the unit is a component
 * type. Finally it fixes the properties of each validation-rule element at or below the component.
 * With a null unit type nothing is done.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.IVRuleLike;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.core.resources.IProject;

public final class ViewComponentPostUpdateStrategy
		extends
			PluginComponentPostUpdateStrategy<IViewComponent> {

	@Override
	void doPostUpdate(@Nonnull IViewComponent element,
			@Nullable ITopPluginType unitType,
			@Nonnull IMFRootElement rootElement, @Nonnull RedoUndoOperations operations) {
		if (unitType == null) {
			return;
		}

		// checkNotNull throws NullPointerException when the root's file has no project; the
		// project is needed for the validation-container lookups at the end.
		IProject project = Preconditions.checkNotNull(
				MFPlugin.getDefault().getFile(rootElement).getProject());

		if (element.useCustomDescriptor()) {
			IGenericModuleDefinition<?> moduleDefinition = WebModelHelper.getAncestorOrSelfGenericModuleDefinition(element);
			// The custom descriptor is cleared only when the nearest module definition is content
			// or hybrid; any other ancestor, or none, keeps it.
			if (moduleDefinition instanceof IContentModuleDefinition || moduleDefinition instanceof IHybridModuleDefinition) {
				Operations.changeAttributeValue(element, "customDescriptor", null, operations, rootElement);
			}
		}
		
		PostUpdateStrategyOperationHelper.removeUselessBoundaryEvents(
				element, rootElement, operations);

		// fixEventOrder needs the plugin model's type, which is why a null unitType returned
		// early.
		PostUpdateStrategyOperationHelper.fixEventOrder(element,
				unitType.getPluginModel().getType(), rootElement, operations);

		if (unitType instanceof IComponentType) {
			// fixes the layout parts of the component; failures are only logged
			try {
				String viewComponentId = element.valueOf("@id");
				List<ILayoutComponent> layoutComponents = element.selectElements(
						"key('layoutComponents', '" + viewComponentId + "')");
				LayoutPartsFixer.fixByViewComponent(element, layoutComponents,
						(IComponentType) unitType, rootElement, operations);
			} catch (Throwable e) {
				Logs.logError(e, WRCorePlugin.getDefault().getBundle());
			}
		}

		for (IVRuleLike vRuleElement : VRuleHelper
				.getVRuleElementDescendantsOrSelf(element)) {
			IValidationContainer vContainer = VRuleHelper
					.getValidationContainer(vRuleElement, project);
			// Rule elements with no validation container in this project are skipped, not treated
			// as errors.
			if (vContainer == null) {
				continue;
			}
			VRulePropertiesFixer.fixProperties(vRuleElement, element, vContainer,
					(IWebProject) rootElement, operations);
		}
	}

}
