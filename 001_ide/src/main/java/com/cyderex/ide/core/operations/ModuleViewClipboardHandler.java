/*
 * Clipboard handler for module views that copies no extra attributes or child types and reports no
 * diagram. createCopy builds the copy through the parent class, then renames the copied element
 * after the qualified name of IModulePackage. The clipboard therefore holds the copy under the
 * module package element name.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.UnknownElement;
import com.cyderex.ide.model.IModulePackage;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.dom4j.QName;

public final class ModuleViewClipboardHandler
	extends AbstractInteractionModelViewClipboardHandler {

	public ModuleViewClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> definitionClipboardHandlers,
			Class<? extends IMFElement> publicType) {
		super(definitionClipboardHandlers, publicType);
	}

	@Override
	void fillAttributesToCopy(
			List<IClipboardAttributeDescriptor> attributesToCopy) {
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> nodeTypeMap) {
	}

	/**
	 * Returns the type whose qualified name createCopy uses as the element name of each copy.
	 */
	static Class<? extends IMFElement> computePublicTypeForCopy() {
		return IModulePackage.class;
	}

	@Override
	public boolean hasDiagram() {
		return false;
	}

	@Override
	public IMFClipboardHandler.Copy createCopy(IMFElement elem,
			Collection<UnknownElement> unknownElements,
			Set<String> selectedPages) {
		IMFClipboardHandler.Copy copy = super.createCopy(elem, unknownElements, selectedPages);
		Element copyElement =
			copy.clipboardElement.copy;
		// The qualified name is turned into a QName with the "webml" argument and set on the
		// copied element, replacing its element name. Its attributes and children are not touched
		// here.
		String publicTypeForCopy = MFElementHelper.readQualifiedName(
				computePublicTypeForCopy());
		QName qName = MFElementHelper.getQName(publicTypeForCopy, "webml");
		copyElement.setQName(qName);
		return copy;
	}

}
