/*
 * Base update strategy that, when an element is added, first queues removal of attributes the
 * project's kind does not accept and then calls the addedWebMLElement hook. The attribute filter
 * is chosen from the project's natures in a fixed order. Static helpers queue elements for
 * post-update. One covers every service-related element, selected by tag. The other covers the
 * elements owning validation rules that a change to a domain-model element or view component can
 * affect.
 */
package com.cyderex.ide.core.operations;

import com.google.common.collect.Sets;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.BusinessProject;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.mobile.DataServiceProject;
import com.cyderex.ide.core.mobile.MobileProject;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutLocation;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IVRulesContainer;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebMLElement;

import java.util.Collection;
import java.util.Set;

import org.dom4j.Attribute;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

abstract class AbstractWebMLUpdateStrategy<T extends IWebMLElement> extends IMFUpdateStrategy.Stub<T> {

    /**
     * Queues every ServiceClass, UserServices, AttributesRestrictionCondition,
     * UserAssociationRoleRestrictionCondition and ServiceMethod element of the root for
     * post-update, recording sourceClass as the requester.
     */
    protected static void prepareToPostUpdateAllServicesElements(MFUpdater updater,
            IMFRootElement rootElement, Class<?> sourceClass, MFUpdater.MFUpdaterDebugInfo debugInfo) {
        updater.prepareToPostUpdate(rootElement.getElementsByQualifiedName(
                "ServiceClass"), sourceClass, debugInfo);
        updater.prepareToPostUpdate(rootElement.getElementsByQualifiedName(
                "UserServices"), sourceClass, debugInfo);
        updater.prepareToPostUpdate(rootElement.getElementsByQualifiedName(
                "AttributesRestrictionCondition"), sourceClass, debugInfo);
        updater.prepareToPostUpdate(rootElement.getElementsByQualifiedName(
                "UserAssociationRoleRestrictionCondition"), sourceClass, debugInfo);
        updater.prepareToPostUpdate(rootElement.getElementsByQualifiedName(
                "ServiceMethod"), sourceClass, debugInfo);
    }

    /** {@inheritDoc} */
    @Override
    public final void added(T elem, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
        // Attribute removal is queued before the subclass hook runs.
        removeUnsupportedAttributes(elem, updater, getClass(), debugInfo);
        addedWebMLElement(elem, updater, debugInfo);
    }

    /**
     * Subclasses override this to react to an added element after its unsupported attributes have
     * been queued for removal.
     */
    protected void addedWebMLElement(T elem,
            MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
        // override if needed, by default this method has an empty body
    }

    /**
     * Decides, for one attribute and the element's project, whether the attribute is kept.
     */
    private interface IAttributeFilter {
        boolean accept(Attribute attribute, IProject project);
    }

    private static void removeUnsupportedAttributes(IWebMLElement elem,
            MFUpdater updater, Class<?> sourceClass, MFUpdater.MFUpdaterDebugInfo debugInfo) {
        // The project comes from the file holding the updater's root; when that file is missing or
        // inaccessible, only an error is logged and nothing is removed.
        IFile modelFile = MFPlugin.getDefault().getFile(updater.getRootElement());
        if (modelFile != null && modelFile.isAccessible()) {
            IProject project = modelFile.getProject();
            IAttributeFilter attributeFilter = getAttributeFilter(project);
            if (attributeFilter == null) {
                return;
            }
            // Rejected attribute names are collected into a set first; each is then queued to be
            // set to null through the updater, which removes it.
            Set<String> attributesQualifiedNamesToRemove = Sets.newHashSet();
            for (Attribute attribute : Elements.attributes(((MFElement) elem).getDOMElement())) {
                if (!attributeFilter.accept(attribute, project)) {
                    attributesQualifiedNamesToRemove.add(attribute.getQualifiedName());
                }
            }
            for (String attributeName : attributesQualifiedNamesToRemove) {
                updater.prepareToSetAttribute(elem, attributeName, null, sourceClass, debugInfo);
            }
        } else {
            Logs.logError("Missing file", WRCorePlugin.getDefault().getBundle());
        }
    }

    private static IAttributeFilter getAttributeFilter(IProject project) {
        // Natures are checked in the order business, data service, mobile. A project with several
        // of them gets the first match, and a project with none gets the default filter.
        if (ProjectNatures.hasNature(project, "com.cyderex.bpm.businessmodelingnature")) {
            return BUSINESS_ATTRIBUTE_FILTER;
        }
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.DataServiceNature")) {
            return DATA_SERVICE_ATTRIBUTE_FILTER;
        }
        if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
            return MOBILE_ATTRIBUTE_FILTER;
        }
        return DEFAULT_ATTRIBUTE_FILTER;
    }

    /**
     * Rejects only the type attribute of ActionDefinition elements; for example, type on
     * ActionDefinition is removed, while type on any other element is kept.
     */
    private static final IAttributeFilter DEFAULT_ATTRIBUTE_FILTER = new IAttributeFilter() {
        
        @Override
        public boolean accept(Attribute attribute, IProject project) {
            if ("ActionDefinition".equals(attribute.getParent().getQualifiedName()) &&
                    "type".equals(attribute.getName())) {
                return false;
            }
            return true;
        }
    };

    /**
     * The mobile, business and data-service filters delegate to the acceptAttribute rule of the
     * matching project class.
     */
    private static final IAttributeFilter MOBILE_ATTRIBUTE_FILTER = new IAttributeFilter() {
        
        @Override
        public boolean accept(Attribute attribute, IProject project) {
            return MobileProject.acceptAttribute(attribute, project);
        }
    };

    private static final IAttributeFilter BUSINESS_ATTRIBUTE_FILTER = new IAttributeFilter() {

        @Override
        public boolean accept(Attribute attribute, IProject project) {
            return BusinessProject.acceptAttribute(attribute, project);
        }
    };

    private static final IAttributeFilter DATA_SERVICE_ATTRIBUTE_FILTER = new IAttributeFilter() {
        
        @Override
        public boolean accept(Attribute attribute, IProject project) {
            return DataServiceProject.acceptAttribute(attribute, project);
        }
    };

    /**
     * A change to a domain class, attribute, association role or association queues every domain
     * class that owns validation rules, directly or through one of its attributes. A change to a
     * view component or sub unit queues the view components holding validation rules inside the
     * top-level panel-like element enclosing it, content page included. Other element kinds queue
     * nothing.
     */
    public static void prepareToPostUpdateAllValidationRules(MFUpdater updater,
            IMFRootElement rootElement, IWebMLElement element, Class<?> sourceClass,
            MFUpdater.MFUpdaterDebugInfo debugInfo) {
        if (element instanceof IDomainClass || element instanceof IAttribute ||
                element instanceof IAssociationRole || element instanceof IAssociation) {
            updater.prepareToPostUpdate(
                    getDomainClassesWithValidationRules(rootElement),
                    sourceClass, debugInfo);
        } else if (element instanceof IViewComponent || element instanceof ISubUnit) {
                IGenericPanelLike genericPanelLike =
                        WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage(element);
                // With no enclosing panel-like element, nothing is queued.
                if (genericPanelLike != null) {
                    Collection<IViewComponent> viewComponents =
                            Sets.newHashSet();
                    collectViewComponentsWithValidationRules(genericPanelLike,
                            viewComponents);
                    updater.prepareToPostUpdate(viewComponents,
                            sourceClass, debugInfo);
                }
        }
    }

    /**
     * Walks every VRules element in the model. Rules under a domain class map to that class, rules
     * under an attribute map to the attribute's domain class, and rules under other containers are
     * ignored. The set removes duplicates: two attributes of one class yield that class once.
     */
    private static Collection<IDomainClass> getDomainClassesWithValidationRules(IMFRootElement rootElement) {
        Collection<IDomainClass> dClassToPostUpdate = Sets.newHashSet();
        for(IVRules vRules : rootElement.<IVRules>getElementsByQualifiedName("VRules")) {
            IVRulesContainer vRulesContainer = vRules.getParentVRulesContainer();
            IDomainClass dc = null;
            if (vRulesContainer instanceof IDomainClass) {
                dc = (IDomainClass) vRulesContainer;
            } else if (vRulesContainer instanceof IAttribute) {
                dc = ((IAttribute) vRulesContainer).getParentDomainClass();
            }
            if (dc != null) {
                dClassToPostUpdate.add(dc);
            }
        }
        return dClassToPostUpdate;
    }

    /**
     * Depth-first search that never enters layout locations or grids. A child view component with
     * a VRules element anywhere below it is collected, and its subtree is not searched further;
     * every other child is searched recursively.
     */
    private static void collectViewComponentsWithValidationRules(
            IMFElement parent, Collection<IViewComponent> viewComponents) {
        if (parent instanceof ILayoutLocation || parent instanceof IGrid) {
            return;
        }
        for (IMFElement child : parent.selectElements("*")) {
            if (child instanceof IViewComponent &&
                    child.selectSingleElement(".//VRules") != null) {
                viewComponents.add((IViewComponent) child);
            }
            else {
                collectViewComponentsWithValidationRules(child, viewComponents);
            }
        }
    }
}
