/*
 * Configures clipboard copy and paste for one model element type. It registers no child node types
 * and copies only the scriptFile attribute. It maps XML elements named "TextValue" to ITextValue.
 * It refuses a paste onto a page that sits directly inside a generic page or an alternative, and
 * defers every other case to the superclass.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ITextValue;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class ConditionExpressionClipboardHandler extends
		AbstractInteractionModelElementClipboardHandler {
	public ConditionExpressionClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> registry,
			Class<? extends IMFElement> elementType) {
		super(registry, elementType);
	}

	/**
	 * Nothing is added to the map, so no child node types are registered for this element.
	 */
	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodeTypes) {
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributes) {
		// This is the only attribute copied; its key is the same string as SCRIPT_FILE_ATTR_NAME.
		attributes.add(new ClipboardAttributeDescriptor("scriptFile",
				"Script File", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
	}

	@Override
	protected final Class<? extends IMFElement> getPublicType(Element elem) {
		// A null element, or one with any other qualified name, falls through to the superclass
		// lookup.
		if (elem != null && "TextValue".equals(elem.getQualifiedName())) {
			return ITextValue.class;
		} else {
			return super.getPublicType(elem);
		}
	}

	@Override
	public Pair<IMFElement, IMFElement> getElementToPaste(Element element,
			ClipboardContext clipboardContext, String projectLocation,
			IMFElement paste, String publicType,
			IProgressMonitor progressMonitor) {
		// Returns null instead of delegating only when the paste target is an IPage whose parent
		// is an IGenericPage or IAlternative.
		if ((paste instanceof IPage)
				&& (paste.getParentElement() instanceof IGenericPage || paste
						.getParentElement() instanceof IAlternative)) {
			return null;
		}
		return super.getElementToPaste(element, clipboardContext,
				projectLocation, paste, publicType, progressMonitor);
	}

	public static final String SCRIPT_FILE_ATTR_NAME = "scriptFile";
}
