/*
 * Pastes copied XML as view components, operations or their sub-units. getElementToPaste validates
 * the tag against the target's plugin type and builds the element through createElement. It then
 * appends required and copied children, copies the XML attributes, and registers ordering, module
 * and action attributes as id references. For components with validation-link properties, it also
 * registers the linkId of each validation link. createElement accepts id-bearing tags only when
 * their unit path resolves to a component or sub-unit. getPublicType classifies unregistered tags
 * by whether they carry an id.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IOperation;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ISubPluginTypeReference;

import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

abstract class AbstractSubUnitClipboardHandler extends AbstractInteractionModelElementClipboardHandler {
    public AbstractSubUnitClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlerMap, Class<? extends IMFElement> expectedClass) {
		super(handlerMap, expectedClass);
	}
	
	@Override
    protected final Class<? extends IMFElement> getPublicType(Element child) {
		// Unregistered tags fall back to a sub-unit or a unit sub-element, depending on the id
		// attribute.
		Class<? extends IMFElement> publicType = super.getPublicType(child);
    	if (publicType == null) {
    		// this is a pseudo-custom/third-party component     	
        	if (child.attributeValue("id") != null) {
        		// it has an id attribute, so it is treated as a sub-unit
        		publicType = ISubUnit.class;
        	} else {
        		publicType = IUnitSubElement.class;
        	}
    	}
    	return publicType;
    }	

	/**
	 * Creates a generic element for the tag and notifies the context, so the context learns of
	 * each element built here.
	 */
	private final IMFElement createElement(Class<? extends IMFElement> publicType, String tagName, ClipboardContext context) {
		IMFElement element = WebMLElementHelper.createGenericElement(publicType, tagName);
		context.notifyCreatedElement(element);
		return element;
	}

	@Override
	protected final IMFElement createElement(Element copy, ClipboardContext context, String pathToUnit, Class<? extends IMFElement> publicType, String refTag, IMFElement target) {
    	// check if this must be inserted or unknown (custom, ...)
    	if (copy.attributeValue("id") != null) {
    		// An id-bearing copy must resolve, by its unit path, to a component or sub-unit
    		// prefix. Otherwise the path is recorded as unknown and the null return makes
    		// getElementToPaste return null.
    		MFAbstractClipboardContext.IdPrefixInfo prefixInfo = WRClipboardContext.getIdPrefix(pathToUnit, context.getProject(), context.getReferencedProjects());
        	if (prefixInfo == null || (prefixInfo.type!=WRClipboardContext.COMPONENT && prefixInfo.type!=WRClipboardContext.SUB_UNIT)) {
        		context.registerUnknownTag(pathToUnit);
        		return null;
        	}
    	}

		String tagName = copy.getQName().getQualifiedName();
		final MFElement newElement = (MFElement)createElement(publicType, tagName, context);
		if (newElement != null) {
    	    // Only copies with an id register a full id, and they do so before attributes are
    	    // copied.
    	    if (copy.attributeValue("id") != null) {
    	    	context.registerFullId(copy, newElement, pathToUnit, refTag);
    	    }

			copyAttributes(copy, newElement, getAttributesToCopy(), context, target);
		}
		// The message goes only to standard output; the null is still returned to the caller.
		if (newElement == null) System.out.println(this.getClass().getSimpleName()+".createElement cannot create element for publicType='"+publicType+"'");
		return newElement;
	}

	@Override
    public Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext context, String originalXmlPath, IMFElement existingTarget, String greatestElementId, IProgressMonitor op) {
		String pathToUnit = WRClipboardContext.updatePathToUnit(originalXmlPath, copy);

		Set<Class<? extends IMFElement>> publicTypesToSkip = null;

		Class<? extends IMFElement> parametricPublicType = getPublicType();
		Class<? extends IMFElement> existingTargetPublicType = existingTarget.getPublicType();
		IPluginPropertyHolder pluginTypel = null;
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(context.getProject());
		// Into a view-components container the copy becomes a view component, and into an
		// operations container an operation, with no plugin-type check in either case. Into a
		// sub-unit it is checked against the sub-unit's component type. Elsewhere it is checked
		// against the top plugin type, unless this handler's type is the unit sub-element type.
		if(existingTargetPublicType == IViewComponents.class) {
			parametricPublicType = IViewComponent.class; 
		} else if(existingTargetPublicType == IOperations.class) {
			parametricPublicType = IOperation.class; 
		} else if(existingTargetPublicType == ISubUnit.class) {
			pluginTypel = (IPluginPropertyHolder) UnitHelper.getSubComponentType((ISubUnit)existingTarget, componentsProjectType);
		} else if(parametricPublicType != IUnitSubElement.class){
			pluginTypel = UnitHelper.getTopPluginType(existingTarget, componentsProjectType);
		}
			
		// The tag must match a sub-plugin type, directly or through a reference, or nothing is
		// pasted. For a single-cardinality sub-type, pasting a second copy onto a target that
		// already holds a child with that element name also returns null.
		if(pluginTypel != null) {
			ISubPluginType stl = pluginTypel.getSubPluginType(copy.getQualifiedName());
			// if not found, search for reference
			if(stl == null && pluginTypel instanceof ISubPluginType) {
				ISubPluginTypeReference refl = ((ISubPluginType)pluginTypel).getSubPluginTypeReference(copy.getQualifiedName());
				if(refl != null)
					stl = refl.getReferencedSubPluginType();
			}
			if(stl == null) {
				return null;
			} else if(!stl.isMultipleCardinality()) {
				if(existingTarget.selectSingleElement(stl.getElementName()) != null)
					return null;				
			}
		}
		
		// The greatest element id becomes the reference tag for full-id registration.
		MFElement newElement = (MFElement) createElement(copy, context, pathToUnit, parametricPublicType, greatestElementId, existingTarget);

		if (newElement == null) {
			return null;
		}
		
		appendRequiredChildren(newElement, copy, context, publicTypesToSkip);

		appendChildren(newElement, copy, context, pathToUnit, publicTypesToSkip, greatestElementId, op);

		final Element newCopy = newElement.getDOMElement();
		// after the element has been created, its properties must be copied. this can happen only after 
		// we register the xml id in the copy/paste context, so the elements that this unit is referencing
		// will be updated accordingly
		copyAttributes(copy, newCopy);

		// Looked up by the extended unit path across referenced projects; a null result skips
		// every id-reference registration below.
		IPluginPropertyHolder<?, ?, ?> pluginType = UnitHelper.getTypeByName(
    			pathToUnit, 
    			context.getReferencedProjects(), 
    			componentsProjectType);

		if (pluginType != null) {
			// register the attributes of ordering, module and action properties as id references
			for(IPluginProperty pp : pluginType.getProperties(IComponentProperty.Type.ORDERING)) {
				String xmlAttrId = pp.get("attributeName"); 			
				context.registerIdRefAttribute(newCopy, xmlAttrId);
			}
			
			for(IPluginProperty pp: pluginType.getProperties(IComponentProperty.Type.MODULE)) {
				String xmlAttrId = pp.get("attributeName"); 			
				context.registerIdRefAttribute(newCopy, xmlAttrId);
			}
		
			for(IPluginProperty pp: pluginType.getProperties(IComponentProperty.Type.ACTION)) {
				String xmlAttrId = pp.get("attributeName"); 			
				context.registerIdRefAttribute(newCopy, xmlAttrId);
			}

			// Only the presence of validation-link properties is tested; if any exist, the linkId
			// of every direct VRValidationLink child of the pasted element is registered.
			if(!pluginType.getProperties(IComponentProperty.Type.VALIDATION_LINKS).isEmpty()) {
				// this is a component with validations: register all validation links ids
				for(Object n: newCopy.selectNodes("VRValidationLink"))
					context.registerIdRefAttribute(((Element) n), "linkId");
			}
		}
		
		// New element first, unchanged target second.
		return new Pair<IMFElement, IMFElement>(newElement, existingTarget);
	}
}
