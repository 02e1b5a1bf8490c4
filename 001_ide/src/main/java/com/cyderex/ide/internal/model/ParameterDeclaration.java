/*
 * Models a Parameter DOM element. It supplies its public type and update and post-update
 * strategies shared by every instance, and walks two levels up the tree to reach the element that
 * holds the declaration.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.ParameterDeclarationPostUpdateStrategy;
import com.cyderex.ide.core.operations.ParameterDeclarationUpdateStrategy;
import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarationHolder;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ParameterDeclaration extends WebMLElement implements IParameterDeclaration
{
	public final static QName QNAME;

	static
	{
		QNAME = getQName("Parameter");
	}

	private static final Class<IParameterDeclaration> PUBLIC_TYPE = IParameterDeclaration.class;

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ParameterDeclarationUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ParameterDeclarationPostUpdateStrategy();

	public ParameterDeclaration(Element elem, String modelId)
	{
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy()
	{
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy()
	{
		return POST_UPDATE_STRATEGY;
	}

	@Override
	public final Class<IParameterDeclaration> getPublicType()
	{
		return PUBLIC_TYPE;
	}

	@Override
	public final IParameterDeclarationHolder getParameterDeclarationHolder()
	{
		// The immediate parent is skipped, as with the Parameters element whose list selects
		// Parameter children, and the grandparent is returned. With no parent, null is returned
		// instead of failing.
		IMFElement parent = getParentElement();
		if (parent == null)
		{
			return null;
		}
		// The grandparent is cast without a check, so it must implement
		// IParameterDeclarationHolder; a parent that has no parent of its own yields null.
		return (IParameterDeclarationHolder) parent.getParentElement();
	}

}
