/*
 * Pastes service data provider elements, whose type attribute is the only attribute copied.
 * getElementToPaste resolves that type against the referenced projects and the project's supported
 * components type, and refuses a second instance of a single-instance type in the target. It then
 * creates the element, appends required and other children, and copies the attributes. Last, it
 * registers the attributes named by the type's ordering, module and action properties, of both
 * component and event kinds, as id references in the clipboard context. Any failed step returns
 * null.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IServiceDataProviderType;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public final class ServiceDataProviderClipboardHandler extends AbstractWebMLElementClipboardHandler {

    public ServiceDataProviderClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    @Override
    void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) {}

    @Override
    void fillAttributesToCopy(List<IClipboardAttributeDescriptor> writeAttributeList) {
        writeAttributeList.add(new ClipboardAttributeDescriptor("type", "Type", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
    }

    @Override
    public Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext clipboardContext, String pathToUnit, IMFElement targetElem, String parentId, IProgressMonitor monitor) {
        Class<? extends IMFElement> publicType = getPublicType();
        IProject[] refProjects = clipboardContext.getReferencedProjects();
        String type = copy.valueOf("@type");
        ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(clipboardContext.getProject());
        // Without a supported components project type, the paste is logged as an error and yields
        // null.
        if (componentsProjectType == null) {
            Logs.logError("Missing supported components project type", WRCorePlugin.getDefault().getBundle());
            return null;
        }
        IServiceDataProviderType<?, ?, ?> serviceDataProviderType = UnitHelper.getServiceDataProviderType(type, refProjects, componentsProjectType);
        // A type that cannot be resolved in the referenced projects yields null without logging.
        if (serviceDataProviderType == null) {
            return null;
        }
        // single-instance providers are not pasted when the target already has one of the same type
        if (!serviceDataProviderType.canHaveMultipleInstances()) {
            // The resolved type is spliced into the XPath, which matches direct
            // ServiceDataProvider children of the target with that type; for example, pasting a
            // single-instance type X into a target that already holds one returns null.
            if ((targetElem.selectSingleElement("ServiceDataProvider[string(@type) = '" + serviceDataProviderType.getType() + "']")) != null) {
                return null;
            }
        }
        // createElement can return null, in which case no children or attributes are added.
        MFElement newElem = (MFElement) createElement(copy, clipboardContext, pathToUnit, publicType, parentId, targetElem);
        if (newElem == null) {
            return null;
        }
        // Required children are appended before the copied children, and the attributes are copied
        // onto the new DOM element after both.
        appendRequiredChildren(newElem, copy, clipboardContext, null);
        appendChildren(newElem, copy, clipboardContext, pathToUnit, null, parentId, monitor);
        Element newCopy = newElem.getDOMElement();
        copyAttributes(copy, newCopy);
        if (serviceDataProviderType != null) {
            // Each property's attributeName value names an XML attribute of the new element that
            // holds ids; registering it marks that attribute as an id reference in the clipboard
            // context.
            for (IPluginProperty prop : serviceDataProviderType.getProperties(IComponentProperty.Type.ORDERING)) {
                String xmlAttrId = prop.get("attributeName");
                clipboardContext.registerIdRefAttribute(newCopy, xmlAttrId);
            }
            for (IPluginProperty prop : serviceDataProviderType.getProperties(IComponentProperty.Type.MODULE)) {
                String xmlAttrId = prop.get("attributeName");
                clipboardContext.registerIdRefAttribute(newCopy, xmlAttrId);
            }
            for (IPluginProperty prop : serviceDataProviderType.getProperties(IComponentProperty.Type.ACTION)) {
                String xmlAttrId = prop.get("attributeName");
                clipboardContext.registerIdRefAttribute(newCopy, xmlAttrId);
            }
            // The same registration is repeated for the event-property counterparts of the
            // ordering, module and action kinds.
            for (IPluginProperty prop : serviceDataProviderType.getProperties(IEventProperty.Type.ORDERING)) {
                String xmlAttrId = prop.get("attributeName");
                clipboardContext.registerIdRefAttribute(newCopy, xmlAttrId);
            }
            for (IPluginProperty prop : serviceDataProviderType.getProperties(IEventProperty.Type.MODULE)) {
                String xmlAttrId = prop.get("attributeName");
                clipboardContext.registerIdRefAttribute(newCopy, xmlAttrId);
            }
            for (IPluginProperty prop : serviceDataProviderType.getProperties(IEventProperty.Type.ACTION)) {
                String xmlAttrId = prop.get("attributeName");
                clipboardContext.registerIdRefAttribute(newCopy, xmlAttrId);
            }
        }
        // The pair holds the newly created element and the target it was created under.
        return new Pair<IMFElement, IMFElement>(newElem, targetElem);
    }

}
