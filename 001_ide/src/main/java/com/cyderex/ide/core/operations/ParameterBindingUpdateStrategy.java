/*
 * Cascades deletion of parameter bindings. When a binding is about to be deleted, the bindings
 * found with the parameterBindingsBySourceParameterBinding key for its id are queued for deletion
 * too. A marker attribute turns the cascade off for individual bindings; disableDelete sets it in
 * bulk and enableDelete clears it. Setting attributes or adding a binding triggers nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IParameterBinding;

import java.util.Collection;
import java.util.List;

public final class ParameterBindingUpdateStrategy extends
		AbstractInteractionElementUpdateStrategy<IParameterBinding> {

	/**
	 * Name of the marker attribute read by isEnable and written by the two bulk methods.
	 */
	private static final String disableDeleteUpdateStrategyAttrName = "disableDeleteUpdateStrategy";

	@SuppressWarnings("boxing")
	@Override
	void doAboutToDelete(IParameterBinding elem, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
		String id = elem.valueOf("@id");
		List<IMFElement> list = elem.selectElements(
				"key('parameterBindingsBySourceParameterBinding','" + id + "')");
		// With no dependent bindings there is nothing to queue.
		if (list == null || list.isEmpty()) {
			return;
		}
		for (IMFElement parameterBindings : list) {
			// Bindings marked by disableDelete are not queued.
			if (isEnable(parameterBindings)) {
				updater.prepareToDelete(parameterBindings, this.getClass(),
						debugInfo);
			}
		}
	}

	@Override
	void doAboutToSetAttribute(IParameterBinding elem, String attributeName,
			String attributeValue, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

	@Override
	void doAdded(IParameterBinding elem, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}
	
	/**
	 * True unless the marker holds exactly "true". For example, "TRUE" or any other text still
	 * counts as enabled.
	 */
	public static final boolean isEnable(IMFElement parameterBinding) {
		return !Boolean.TRUE.toString().equals(
				parameterBinding.valueOf("@" + 
						disableDeleteUpdateStrategyAttrName));
	}
	
	/**
	 * Writes the attribute directly through MFElement.setAttribute, not through the updater.
	 * Elements that are not IParameterBinding are skipped, and a null or empty collection does
	 * nothing.
	 */
	public static final void enableDelete(
			Collection<? extends IMFElement> parameterBindings) {
		if(parameterBindings == null || parameterBindings.isEmpty()) {
			return;
		}
		for (IMFElement parameterBinding : parameterBindings) {
			if(parameterBinding instanceof IParameterBinding) {
				((MFElement) parameterBinding).setAttribute(
						disableDeleteUpdateStrategyAttrName, null);
			}
		}
	}
	
	/**
	 * Mirror of enableDelete: it sets the marker to "true" on each IParameterBinding, so isEnable
	 * returns false for it.
	 */
	public static final
	void disableDelete(Collection<? extends IMFElement> parameterBindings) {
		if(parameterBindings == null || parameterBindings.isEmpty()) {
			return;
		}
		for (IMFElement parameterBinding : parameterBindings) {
			if(parameterBinding instanceof IParameterBinding) {
				((MFElement) parameterBinding).setAttribute(
						disableDeleteUpdateStrategyAttrName, 
						Boolean.TRUE.toString());
			}
		}
	}
}
