/*
 * Pastes copied validation-rule XML elements into a target model element, or refuses the paste by
 * returning null. getElementToPaste first checks that the target's validation container declares
 * the copied tag and respects a maximum cardinality of one. It then checks that the rule found at
 * the copied element's path is among the rules available for the target's owner. Only then does it
 * call createElement, which also rejects id-bearing copies whose path prefix is not a
 * validation-rule element. Afterwards it appends children, copies attributes and registers the
 * id-reference attributes that the rule's properties name.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentProjectSearchingFilter;
import com.cyderex.ide.components.core.ComponentsCore;
import com.cyderex.ide.components.core.model.validation.ICompanionProperty;
import com.cyderex.ide.components.core.model.validation.IOrderingProperty;
import com.cyderex.ide.components.core.model.validation.ISubElement;
import com.cyderex.ide.components.core.model.validation.ISubElementReference;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationLinksProperty;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.ide.components.core.model.validation.ValidationSearchCriteria;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.ISubVRule;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.model.IVRule;
import com.cyderex.ide.model.IVRuleSubElement;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IVRulesContainer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

abstract class AbstractSubVRuleClipboardHandler extends AbstractInteractionModelElementClipboardHandler {

    public AbstractSubVRuleClipboardHandler(
            Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
            Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    @Override
    void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) {
    }

    @Override
    void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
    }

    /** {@inheritDoc} */
    @Override
    protected final Class<? extends IMFElement> getPublicType(Element child) {
        // When the inherited lookup yields no type, the element is classified by whether it
        // carries an id: with one it is treated as a sub-rule, without one as a plain sub-element.
        // For example, a copied element with id="a" becomes ISubVRule.
        Class<? extends IMFElement> publicType = super.getPublicType(child);
        if (publicType == null) {
            if (child.attributeValue("id") != null) {
                publicType = ISubVRule.class;
            }
            else {
                publicType = IVRuleSubElement.class;
            }
        }
        return publicType;
    }

    /**
     * Builds a generic element of the given type and tag name and reports it to the clipboard
     * context before returning it; nothing in this method attaches it to a parent.
     */
    protected final IMFElement createElement(Class<? extends IMFElement> publicType, String elemName, ClipboardContext clipboardContext) {
        IMFElement newElem = WebMLElementHelper.createGenericElement(publicType, elemName);
        clipboardContext.notifyCreatedElement(newElem);
        return newElem;
    }

    /** {@inheritDoc} */
    @Override
    protected final IMFElement createElement(Element copy, ClipboardContext clipboardContext, String pathToUnit,
            Class<? extends IMFElement> publicType, String parentId, IMFElement targetElem) {
        // A copy with an id must have a path whose prefix the context identifies as a
        // validation-rule element. Otherwise the path is recorded as an unknown tag and null is
        // returned, so no element is created. Copies without an id skip this check.
        if (copy.attributeValue("id") != null) {
            MFAbstractClipboardContext.IdPrefixInfo idPrefixInfo = WRClipboardContext.getIdPrefix(pathToUnit,
                    clipboardContext.getProject(), clipboardContext.getReferencedProjects());
            if (idPrefixInfo == null || idPrefixInfo.type != WRClipboardContext.VRULE_ELEMENT) {
                clipboardContext.registerUnknownTag(pathToUnit);
                return null;
            }
        }
        String elemName = copy.getQName().getQualifiedName();
        // The cast assumes the generic factory returns an MFElement; the new element takes the
        // copied element's qualified tag name.
        MFElement newElem  = (MFElement) createElement(publicType, elemName, clipboardContext);
        if (newElem != null) {
            if (copy.attributeValue("id") != null) {
                // Only id-bearing copies register their id against the new element, under the
                // updated path and the parent id.
                clipboardContext.registerFullId(copy, newElem, pathToUnit, parentId);
            }
            copyAttributes(copy, newElem,
                    getAttributesToCopy(), clipboardContext, targetElem);
        }
        // A creation failure is only printed to standard output; the null still reaches the
        // caller, which then abandons the paste.
        if (newElem == null) {
            System.out.println(getClass().getSimpleName() +
                    ".createElement cannot create element for publicType='" + publicType + "'");
        }
        return newElem;
    }

    /** {@inheritDoc} */
    @Override
    public Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext clipboardContext,
            String pathToUnit, IMFElement targetElem, String parentId, IProgressMonitor monitor) {
        // The path is updated from the copied element first; the path-based rule lookup and
        // createElement below both use the updated value.
        pathToUnit = WRClipboardContext.updatePathToUnit(pathToUnit, copy);
        // Stays null throughout and is passed unchanged to both child-append helpers.
        Set<Class<? extends IMFElement>> publicTypesToSkip = null;
        // Defaults to this handler's public type and is replaced only when the target is an
        // IVRules list.
        Class<? extends IMFElement> publicType = getPublicType();
        Class<? extends IMFElement> tgPublicType = targetElem.getPublicType();

        IValidationContainer validationContainer = null;
        // Pasting into a rules list yields a top-level IVRule. Pasting into a rule or sub-rule
        // instead fetches the validation container that declares which sub-elements that target
        // allows. Other targets skip the container checks.
        if (tgPublicType ==  IVRules.class) {
            publicType = IVRule.class;
        }
        else if (tgPublicType ==  IVRule.class ||
                tgPublicType ==  ISubVRule.class) {
            // We want to explicitly disallow pasting a validation element that
            // is not related to its parent's one.
            validationContainer = VRuleHelper.getValidationContainer(
                    (ISubVRulesContainer) targetElem,
                    clipboardContext.getProject());
        }
        if (validationContainer != null) {
            // The copied tag must be declared by the container, either directly or, when the
            // container is itself a sub-element, through a sub-element reference resolved to the
            // element it references.
            ISubElement subElement = validationContainer.getSubElement(copy.getQualifiedName());
            if (subElement == null &&
                    (validationContainer instanceof ISubElement)) {
                ISubElementReference subUnitTypeReference =
                        ((ISubElement) validationContainer).getSubElementReference(copy.getQualifiedName());
                if (subUnitTypeReference != null) {
                    subElement = subUnitTypeReference.getReferencedSubElement();
                }
            }

            if (subElement == null) {
                return null;
            }
            // With a maximum cardinality of "1", the paste is refused if the target already has a
            // child with that element name.
            if ("1".equals(subElement.getStringValue(ISubElement.MaxCard.class))) {
                if (targetElem.selectSingleElement(subElement.getElementName()) != null) {
                    return null;
                }
            }
        }

        // Check whether the copied element should be inserted into the specific element
        IProject requiringProject = Preconditions.checkNotNull(clipboardContext.getProject());
        IProject[] refProjects =
                clipboardContext.getReferencedProjects();
        // propHolder is the validation rule found for the copied element's path. It is tested for
        // availability below and later read for id-reference properties.
        IValidationContainer propHolder = VRuleHelper.getValidationContainer(
                pathToUnit, clipboardContext.getProject(), refProjects);
        try {
            // For an IVRules list, the element that owns the list decides which rules are allowed.
            IMFElement parent = targetElem;
            if (parent instanceof IVRules) {
                parent = parent.getParentElement();
            }
            // Owners that are missing or not attached to a root skip the availability check.
            if (parent != null && parent.getRootElement() != null) {

                // The criteria are scoped to the requiring project and its referenced projects,
                // then narrowed by owner kind: sub-component of a plugin component, component,
                // domain class or attribute. Any other owner, or a sub unit without an enclosing
                // plugin component, leaves builder null and skips the check.
                ValidationSearchCriteria.Builder builder = null;
                if (parent instanceof ISubUnit) {
                    String subUnitTag = parent.getQName().getQualifiedName();
                    IPluginComponent<?> pluginComponent =
                            ((ISubUnit) parent).getClosestPluginComponent();
                    if (pluginComponent != null) {
                        String unitTag = pluginComponent.getQualifiedName();
                        builder = new ValidationSearchCriteria.Builder(ComponentProjectSearchingFilter.of(requiringProject, refProjects))
                                .subComponent(unitTag, subUnitTag);
                    }
                }
                else if (parent instanceof IPluginComponent) {
                    String unitTag = parent.getQualifiedName();
                    builder = new ValidationSearchCriteria.Builder(ComponentProjectSearchingFilter.of(requiringProject, refProjects))
                            .component(unitTag);
                }
                else if (parent instanceof IDomainClass) {
                    builder = new ValidationSearchCriteria.Builder(ComponentProjectSearchingFilter.of(requiringProject, refProjects))
                            .domainClass();
                }
                else if (parent instanceof IAttribute) {
                    builder = new ValidationSearchCriteria.Builder(ComponentProjectSearchingFilter.of(requiringProject, refProjects))
                            .attribute();
                }
                else {
                    // "VRulesContainer" elements are not expected as direct children here
                    Preconditions.checkState(!(parent instanceof IVRulesContainer), "Unexpected element %s", parent);
                }

                if (builder != null) {
                    ValidationSearchCriteria validationSearchCriteria = builder.build();
                    List<IValidationRule> availableValidationRules =
                            Lists.newArrayList(ComponentsCore.getDefault()
                                    .findValidationRules(validationSearchCriteria));
                    // A rule not among those found refuses the paste. A null propHolder is refused
                    // as well, unless the found rules contain null.
                    if (!availableValidationRules.contains(propHolder)) {
                        // The element cannot be pasted as child of the specified target
                        return null;
                    }
                }
            }
        } catch(Throwable e) {
            // Very strange, but anyway we don't want to prevent the paste if
            // there is an unexpected error
            Logs.logError(e, e.getLocalizedMessage(), WRCorePlugin.getDefault().getBundle());
        }
        // publicType may be IVRule here when the target is a rules list; a null result stops the
        // paste before any children are added.
        MFElement newElem = (MFElement) createElement(copy, clipboardContext, pathToUnit, publicType, parentId, targetElem);
        if (newElem == null) {
            return null;
        }
        // Required children are appended before the copied children, and both use the updated
        // path.
        appendRequiredChildren(newElem, copy, clipboardContext, publicTypesToSkip);
        appendChildren(newElem, copy, clipboardContext, pathToUnit, publicTypesToSkip, parentId, monitor);
        // After the children are in place, attributes are copied again, this time directly between
        // the two DOM elements.
        Element newCopy = newElem.getDOMElement();
        copyAttributes(copy, newCopy);
        // Attributes named by the rule's ordering and companion properties are registered with the
        // context as id-reference attributes on the new DOM element. When the rule has any
        // validation-links property, the linkId of each direct VRValidationLink child is
        // registered too.
        if (propHolder != null) {
            for (IOrderingProperty prop : propHolder.getPropertyList(IOrderingProperty.class)) {
                String xmlAttrId = prop.getStringValue(IOrderingProperty.AttributeName.class);
                clipboardContext.registerIdRefAttribute(newCopy, xmlAttrId);
            }

            for (ICompanionProperty prop : propHolder.getPropertyList(ICompanionProperty.class)) {
                String xmlAttrId = prop.getStringValue(ICompanionProperty.AttributeName.class);
                clipboardContext.registerIdRefAttribute(newCopy, xmlAttrId);
            }

            if (!propHolder.getPropertyList(IValidationLinksProperty.class).isEmpty()) {
                for(Object obj : newCopy.selectNodes("VRValidationLink")) {
                    clipboardContext.registerIdRefAttribute((Element) obj, "linkId");
                }
            }
        }
        // The pair holds the new element and the target it is to be pasted into.
        return new Pair<IMFElement, IMFElement>(newElem, targetElem);
    }

}
