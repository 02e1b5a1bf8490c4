/*
 * ActionDefinitionsBag is a container of action definitions identified by the qualified name
 * temp:ActionDefinitionsBag.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IActionDefinitionsBag;

import org.dom4j.Element;
import org.dom4j.QName;

public class ActionDefinitionsBag extends DefinitionsBag implements IActionDefinitionsBag {

	public static final QName QNAME = getQName("temp:ActionDefinitionsBag");

	private static final Class<IActionDefinitionsBag> PUBLIC_TYPE = 
		IActionDefinitionsBag.class;

	public ActionDefinitionsBag(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final Class<IActionDefinitionsBag> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final String getTopLevelGenericModuleDefinitionsContainerFinalId() {
		// A fixed final id is returned for the top-level container, whatever this element's own
		// attributes hold.
		return "tlads0";
	}

}
