/*
 * Base for parameter flow elements, sharing one update strategy, reading the customDescriptor flag
 * and listing bindings. It also resolves a flow's logical endpoints: when an endpoint is a
 * boundary element, the container holding that element stands in for it.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.ParameterFlowUpdateStrategy;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IParameterHolder;
import com.cyderex.ide.model.ISourceParameterFlowElement;
import com.cyderex.ide.model.ITargetParameterFlowElement;

import java.util.List;

import org.dom4j.Element;

abstract class ParameterFlow extends WebMLElement implements IParameterFlow
{
	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ParameterFlowUpdateStrategy();

	public ParameterFlow(Element elem, String modelId)
	{
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy()
	{
		return UPDATE_STRATEGY;
	}

	@Override
	public final boolean useCustomDescriptor()
	{
		// Only the exact string "true" turns the flag on, so a missing attribute or any other
		// value, "TRUE" included, counts as false.
		return "true".equals( valueOf("@customDescriptor") );
	}

	@Override
	public final List<IParameterBinding> getParameterBindingList()
	{
		return selectElements("ParameterBinding", null);
	}

	@Override
	public final IParameterHolder getSourceElementLogically() {
		// A boundary source is swapped for its parent boundary elements container; any other
		// source, null included, is returned as is.
		ISourceParameterFlowElement source = getSourceElement();
		if (source instanceof IBoundaryElement) {
			return ((IBoundaryElement)source).getParentBoundaryElementsContainer();
		}
		return source;
	}

	@Override
	public final IParameterHolder getTargetElementLogically() {
		// The target follows the same rule as the source.
		ITargetParameterFlowElement target = getTargetElement();
		if (target instanceof IBoundaryElement) {
			return ((IBoundaryElement)target).getParentBoundaryElementsContainer();
		}
		return target;
	}

}
