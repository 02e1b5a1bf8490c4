/*
 * Lists the three kinds of parts a layout component can hold: attributes, fields and events. Each
 * constant carries a display label, the name of the attribute that points a part at its
 * interaction element, the manual-list and order attribute names, and the model interface whose
 * qualified name is read in the constructor. getAvailableElementsIds builds an
 * AvailableLayoutComponentPartIdsProvider from the layout component's referenced view component
 * and asks it for the ids that fit that kind. createElemnt builds a new part that refers to a
 * given id.
 */
package com.cyderex.ide.core;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutComponentPart;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.IViewComponent;

import java.util.List;

public enum LayoutComponentPartType {

    /**
     * Attribute parts offer the ids that the provider reports as available layout attributes for
     * the referenced view component.
     */
    ATRIBUTE("Attribute", "attribute", "manualAttributes", "manualAttributeOrder", ILayoutAttribute.class) {
        @Override
        public List<String> getAvailableElementsIds(ILayoutComponent layoutComponent,
                ComponentsProjectType componentsProjectType) {
            IViewComponent viewComponent = layoutComponent.getReferenceElement();
            return new AvailableLayoutComponentPartIdsProvider(viewComponent, componentsProjectType)
                    .getAvailableLayoutAttributeIds();
        }
    },
    FIELD("Field", "field", "manualFields", "manualFieldOrder", ILayoutField.class) {
        @Override
        public List<String> getAvailableElementsIds(ILayoutComponent layoutComponent,
                ComponentsProjectType componentsProjectType) {
            IViewComponent viewComponent = layoutComponent.getReferenceElement();
            return new AvailableLayoutComponentPartIdsProvider(viewComponent, componentsProjectType)
                    .getAvailableLayoutFieldIds();
        }
    },
    EVENT("Event", "event", "manualEvents", "manualEventOrder", ILayoutEvent.class) {
        @Override
        public List<String> getAvailableElementsIds(ILayoutComponent layoutComponent, ComponentsProjectType componentsProjectType) {
            IViewComponent viewComponent = layoutComponent.getReferenceElement();
            return new AvailableLayoutComponentPartIdsProvider(viewComponent, componentsProjectType)
                    .getAvailableLayoutEventIds();
        }

        // Events also need an eventType. It is set after the shared reference attribute, to the
        // qualified name of the referenced interaction element, or to "OnSelectEvent" when the id
        // is not found under the root.
        @Override
        public IMFElement createElemnt(IMFRootElement rootElement, String interactionElementId) {
            IMFElement newEvent = super.createElemnt(rootElement, interactionElementId);
            IMFElement interactionElement = rootElement.getElementById(interactionElementId);
            String eventType = interactionElement != null ? interactionElement.getQualifiedName() 
                    : "OnSelectEvent";
            ((MFElement) newEvent).setAttribute("eventType", eventType);
            return newEvent;
        }
    };

    LayoutComponentPartType(String label, String referenceAttributeName, String manualAttributeName,
            String orderAttributeName, Class<? extends ILayoutComponentPart> publicType) {
        this.label = label;
        this.referenceAttributeName = referenceAttributeName;
        this.manualAttributeName = manualAttributeName;
        this.orderAttributeName = orderAttributeName;
        this.elementPublicType = publicType;
        // Read from the interface class when each constant is built, so every constant keeps one
        // fixed qualified name.
        this.elementQualifiedName = MFElementHelper.readQualifiedName(publicType);
    }

    public abstract List<String> getAvailableElementsIds(ILayoutComponent layoutComponent,
            ComponentsProjectType componentsProjectType);

    /**
     * Every call logs a warning but still returns the constant name. Display and lookup use label
     * and the other fields instead.
     */
    @Override
    public String toString() {
    	Logs.logWarning("Unexpected call", WRCorePlugin.getDefault().getBundle());
    	return super.toString();
    }

	/**
	 * Creates an element of the constant's public type and sets its reference attribute to the
	 * given id. Only the EVENT override uses rootElement.
	 */
	public IMFElement createElemnt(IMFRootElement rootElement, String interactionElementId) {
        IMFElement newElem = WebMLElementHelper.createElement(elementPublicType);
        ((MFElement) newElem).setAttribute(referenceAttributeName, interactionElementId);
		return newElem;
	}
    
    public final String label ;
    /**
     * The attribute that createElemnt fills with the interaction element id, for example "field"
     * for FIELD.
     */
    public final String referenceAttributeName ;
    public final String manualAttributeName ;
    public final String orderAttributeName ;
    /**
     * The model interface instantiated by createElemnt and used to derive elementQualifiedName.
     */
    public final Class<? extends ILayoutComponentPart> elementPublicType ;
    public final String elementQualifiedName ;
}
