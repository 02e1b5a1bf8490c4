/*
 * When a context parameter is about to be deleted, schedules a post-update for every
 * SetContextEvent element. It also schedules one for every element whose qualified name
 * UnitsPlugin reports as holding context-parameter properties, so the elements that can refer to
 * parameters are revisited.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

public final class ContextParameterUpdateStrategy
		extends
			AbstractWebMLUpdateStrategy<IContextParameter> {
	@Override
	public void aboutToDelete(IContextParameter contextParameter,
			MFUpdater changesRegistry, MFUpdater.MFUpdaterDebugInfo dbg) {

		IMFRootElement rootElement = changesRegistry.getRootElement();
		// Only post-updates are queued; no attribute is changed at this point.
		changesRegistry.prepareToPostUpdate(rootElement
				.getElementsByQualifiedName("SetContextEvent"),
				getClass(), dbg);

		// Each tag returned by UnitsPlugin gets its own query over the whole model.
		for (String tag : UnitsPlugin
				.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.CONTEXT_PARAMETERS)) {
			changesRegistry.prepareToPostUpdate(
					rootElement.getElementsByQualifiedName(tag), getClass(),
					dbg);
		}
	}
}
