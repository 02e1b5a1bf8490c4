/*
 * Adds to IDefinitionInfo a way to register an input port parameter for an implicit input, given
 * its field namespace and source element.
 */
package com.cyderex.ide.model.transform.webml2ifml.rules.chain;

import com.cyderex.ide.model.transform.webml2ifml.rules.ActionDefinitionHandler;

import org.dom4j.Element;

interface IOriginalInputDefinitionInfo extends IDefinitionInfo
{
	public void registerInputPortParameterForImplicitInputParam(ActionDefinitionHandler.ParameterHandler parameter, String fieldNamespace, Element srcElement);
}
