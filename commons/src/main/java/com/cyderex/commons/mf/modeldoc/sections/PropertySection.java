package com.cyderex.commons.mf.modeldoc.sections;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;

/**
 * The properties of the documented element (and of the element that stands in for it, e.g. the
 * web model of a project), one card per attribute type.
 */
public abstract class PropertySection extends AbstractSection {

	protected PropertySection(IMFElement model, ModelDocSheet ownerModelDocSheet, IModelDocContext modelDocContext) {
		super("PropertySection", model, ownerModelDocSheet, modelDocContext);
	}

	@Override
	public void fillSection() {
		addPropertyCard(mainModel.getQName().getName(), null, mainModel, mainModel, true, this,
				modelDocContext.getText(mainModel.getPublicType()));
		Object substitute = getSubstituteElement(mainModel);
		if (substitute instanceof IMFElement) {
			IMFElement element = (IMFElement) substitute;
			addPropertyCard(element.getQName().getName(), null, element, mainModel, true, this,
					modelDocContext.getText(element.getPublicType()));
		}
	}

	/** An element whose properties are also shown for the documented one, or null. */
	protected Object getSubstituteElement(Object child) {
		return null;
	}

	/**
	 * Adds the property cards of an element (see
	 * {@link AbstractSection#addPropertyCard(String, String, IMFElement, IMFElement, boolean, AbstractSection, AbstractContainer, String, boolean, java.util.Set)}).
	 */
	protected abstract void addPropertyCard(String localName, String sectionGroup, IMFElement element, IMFElement mainModel,
			boolean usedInPropertySection, AbstractContainer container, String elementType);
}
