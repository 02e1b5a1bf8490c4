/*
 * Wraps a ModuleMapping element; beyond what WebMLElement provides, it only declares its qualified
 * name and reports IModuleMapping as its statically shared public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IModuleMapping;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ModuleMapping extends WebMLElement implements IModuleMapping {

	public static final QName QNAME = getQName("ModuleMapping");

	private static final Class<IModuleMapping> PUBLIC_TYPE = IModuleMapping.class;

	public ModuleMapping(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final Class<IModuleMapping> getPublicType() {
		return PUBLIC_TYPE;
	}

}
