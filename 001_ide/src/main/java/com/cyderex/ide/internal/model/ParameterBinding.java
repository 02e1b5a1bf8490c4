/*
 * Wraps a ParameterBinding DOM element as a model element: it reports its public interface type
 * and a shared update strategy, and finds the parameter flow that contains it by selecting its
 * parent element.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.ParameterBindingUpdateStrategy;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ParameterBinding extends WebMLElement implements IParameterBinding
{
	public final static QName QNAME;

	static
	{
		QNAME = getQName("ParameterBinding");
	}

	private static final Class<IParameterBinding> PUBLIC_TYPE = IParameterBinding.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ParameterBindingUpdateStrategy();

	public ParameterBinding(Element elem, String modelId)
	{
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy()
	{
		return UPDATE_STRATEGY;
	}

	@Override
	public final Class<IParameterBinding> getPublicType()
	{
		return PUBLIC_TYPE;
	}

	@Override
	public final IParameterFlow getParentParameterFlow()
	{
		// The binding must sit directly under a parameter flow, since the parent found through
		// ".." is cast without a check.
		return (IParameterFlow) selectSingleElement("..", null);
	}

}
