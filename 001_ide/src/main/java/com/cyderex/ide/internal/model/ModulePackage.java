/*
 * A module package is itself a definition container, so it lists nested packages and definitions
 * through the inherited selections and reports IModulePackage as its public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IModulePackage;

import org.dom4j.Element;
import org.dom4j.QName;

public class ModulePackage extends ModuleDefinitionContainer implements IModulePackage {

	public static final QName QNAME = getQName("ModulePackage");

	private static final Class<IModulePackage> PUBLIC_TYPE = IModulePackage.class;

	public ModulePackage(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final Class<IModulePackage> getPublicType() {
		return PUBLIC_TYPE;
	}

}
