/*
 * Bag for module definitions, identified by a temp-prefixed qualified name. It reports
 * IModuleDefinitionsBag as its public type and returns one fixed final id for the top-level
 * generic definitions container.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IModuleDefinitionsBag;

import org.dom4j.Element;
import org.dom4j.QName;

public class ModuleDefinitionsBag extends DefinitionsBag implements IModuleDefinitionsBag {

	public static final QName QNAME = getQName("temp:ModuleDefinitionsBag");
	private static final Class<IModuleDefinitionsBag> PUBLIC_TYPE = IModuleDefinitionsBag.class;

	public ModuleDefinitionsBag(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final Class<IModuleDefinitionsBag> getPublicType() {
		return PUBLIC_TYPE;
	}

	public final String getTopLevelGenericModuleDefinitionsContainerFinalId() {
		return "tlmds0";
	}

}
