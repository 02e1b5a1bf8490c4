/*
 * Model element for a module view, reporting IModuleView as its public type.
 */
package com.cyderex.ide.internal.model;

import com.google.common.base.Strings;
import com.cyderex.ide.model.IModuleView;

import org.dom4j.Element;
import org.dom4j.QName;

public class ModuleView extends ModuleDefinitionContainer implements
		IModuleView {
	/**
	 * The <i>MF definition</i> element qualified name.
	 */
	public static final QName QNAME = getQName("ModuleView");

	private static final Class<IModuleView> PUBLIC_TYPE = IModuleView.class;

	public ModuleView(Element elem, String id) {
		super(elem, id);
	}

	@Override
	public final Class<IModuleView> getPublicType() {
		return ModuleView.PUBLIC_TYPE;
	}

	@Override
	public final boolean isTopLevelGenericModuleDefinitionsContainer() {
		// True only when the @definitionsBagType path yields a non-null, non-empty string; without
		// the attribute, or with it empty, the result is false.
		final String t = valueOf("@definitionsBagType");
		return !Strings.isNullOrEmpty(t);
	}
}
