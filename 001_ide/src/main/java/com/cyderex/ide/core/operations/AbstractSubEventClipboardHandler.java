/*
 * Pastes copied XML as plugin events and their sub-events. getElementToPaste checks the copied tag
 * against the target's plugin type and builds the element through createElement. It then appends
 * required and copied children, copies the XML attributes, and registers ordering, module and
 * action attributes as id references so the context can remap them. createElement refuses
 * id-bearing tags whose unit path does not resolve to a plugin event or plugin sub-event.
 * getPublicType classifies unregistered tags by whether they carry an id.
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
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubEventElement;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ISubPluginTypeReference;

import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

abstract class AbstractSubEventClipboardHandler extends AbstractInteractionModelElementClipboardHandler {

	public AbstractSubEventClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlerMap, Class<? extends IMFElement> expectedClass) {
		super(handlerMap, expectedClass);
	}
	
	@Override
    protected final Class<? extends IMFElement> getPublicType(Element child) {
		// The registered mapping wins; the id test below applies only to tags it does not know.
		Class<? extends IMFElement> publicType = super.getPublicType(child);
    	if (publicType == null) {
    		// no registered type: an id attribute means a sub-event, otherwise a plain sub-element
        	if (child.attributeValue("id") != null) {
        		publicType = ISubEvent.class;
        	} else {
        		publicType = ISubEventElement.class;
        	}
    	}
    	return publicType;
    }	

	/**
	 * Creates a generic element for the tag and notifies the context, so the context learns of
	 * each element built through this helper.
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
    		// An id-bearing copy must map, by its unit path, to a plugin event or plugin
    		// sub-event. Otherwise the path is registered as an unknown tag and null is returned,
    		// which makes getElementToPaste return null.
    		MFAbstractClipboardContext.IdPrefixInfo prefixInfo = WRClipboardContext.getIdPrefix(pathToUnit, context.getProject(), context.getReferencedProjects());
        	if (prefixInfo == null || (prefixInfo.type!=WRClipboardContext.PLUGIN_EVENT && prefixInfo.type!=WRClipboardContext.PLUGIN_SUB_EVENT)) {
        		context.registerUnknownTag(pathToUnit);
        		return null;
        	}
    	}
    	
		String tagName = copy.getQName().getQualifiedName();
		final MFElement newElement = (MFElement)createElement(publicType, tagName, context);
		if (newElement != null) {
    	    // The full id is registered before attributes are copied, and only for copies that
    	    // carry an id.
    	    if (copy.attributeValue("id") != null) {
    	    	context.registerFullId(copy, newElement, pathToUnit, refTag);
    	    }

			copyAttributes(copy, newElement, getAttributesToCopy(), context, target);
		}
		if (newElement == null) System.out.println(this.getClass().getSimpleName()+".createElement cannot create element for publicType='"+publicType+"'");
		return newElement;
	}

	@Override
    public Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext context, String originalXmlPath, IMFElement existingTarget, String greatestElementId, IProgressMonitor op) {
		// The unit path is extended with the copied element, and the id-prefix and type lookups
		// below use this extended path.
		String pathToUnit = WRClipboardContext.updatePathToUnit(originalXmlPath, copy);

		Set<Class<? extends IMFElement>> publicTypesToSkip = null;

		Class<? extends IMFElement> parametricPublicType = getPublicType();
		Class<? extends IMFElement> existingTargetPublicType = existingTarget.getPublicType();
		IPluginPropertyHolder pluginTypel = null;
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(context.getProject());
		// The target decides the type. Into an events container the copy becomes a plugin event
		// with no plugin-type check. Into a sub-event it is checked against the sub-event's type.
		// Into anything else it is checked against the top plugin type, unless this handler's own
		// type is the sub-event element type.
		if(existingTargetPublicType == IEvents.class) {
			parametricPublicType = IPluginEvent.class; 
		} else if(existingTargetPublicType == ISubEvent.class) {
			pluginTypel = (IPluginPropertyHolder) UnitHelper.getSubEventType((ISubEvent)existingTarget, componentsProjectType);
		} else if(parametricPublicType != ISubEventElement.class) {
			pluginTypel = UnitHelper.getTopPluginType(existingTarget, componentsProjectType); 
		}
		
		// The tag must name a sub-plugin type, directly or through a reference, or nothing is
		// pasted. A single-cardinality sub-type is also refused when the target already has a
		// child of that element name, so pasting a second one returns null.
		if(pluginTypel != null) {
			ISubPluginType<?, ?, ?, ?> stl = pluginTypel.getSubPluginType(copy.getQualifiedName());
			// if not found, search for reference
			if(stl == null && pluginTypel instanceof ISubPluginType) {
				ISubPluginTypeReference<?> refl = ((ISubPluginType)pluginTypel).getSubPluginTypeReference(copy.getQualifiedName());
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
		
		// The greatest element id is passed as the reference tag used when the full id is
		// registered.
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

		// The type is looked up by the extended unit path across referenced projects; without one,
		// no id-reference attributes are registered.
		IPluginPropertyHolder<?, ?, ?> pluginType = UnitHelper.getTypeByName(
    			pathToUnit, 
    			context.getReferencedProjects(), 
    			componentsProjectType);

		if (pluginType != null) {
			// register the attributes of ordering, module and action properties as id references
			for(IPluginProperty pp : pluginType.getProperties(IEventProperty.Type.ORDERING)) {
				// Each property names, under its attributeName key, the XML attribute on the
				// pasted element that holds an id reference.
				String xmlAttrId = pp.get("attributeName"); 			
				context.registerIdRefAttribute(newCopy, xmlAttrId);
			}
			
			for(IPluginProperty pp: pluginType.getProperties(IEventProperty.Type.MODULE)) {
				String xmlAttrId = pp.get("attributeName"); 			
				context.registerIdRefAttribute(newCopy, xmlAttrId);
			}
		
			for(IPluginProperty pp: pluginType.getProperties(IEventProperty.Type.ACTION)) {
				String xmlAttrId = pp.get("attributeName"); 			
				context.registerIdRefAttribute(newCopy, xmlAttrId);
			}
		}
		
		// The pair holds the new element first and the unchanged target second.
		return new Pair<IMFElement, IMFElement>(newElement, existingTarget);
	}
}
