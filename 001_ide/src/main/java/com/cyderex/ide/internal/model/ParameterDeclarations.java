/*
 * Models the Parameters container element, reporting its public type and listing the Parameter
 * child elements it holds.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IParameterDeclaration;
import com.cyderex.ide.model.IParameterDeclarations;

import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ParameterDeclarations extends WebMLElement implements IParameterDeclarations
{
	public final static QName QNAME;

	static
	{
		QNAME = getQName("Parameters");
	}

	private static final Class<IParameterDeclarations> PUBLIC_TYPE = IParameterDeclarations.class;

	public ParameterDeclarations(Element elem, String modelId)
	{
		super(elem, modelId);
	}

	@Override
	public final Class<IParameterDeclarations> getPublicType()
	{
		return PUBLIC_TYPE;
	}

	@Override
	public final List<IParameterDeclaration> getParameterDeclarationList()
	{
		// The relative path Parameter lists only children with that name, not deeper descendants;
		// other child elements are left out.
		return selectElements("Parameter", null);
	}

}
