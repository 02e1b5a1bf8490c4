/*
 * Clipboard handler for sub events whose main job is choosing where a paste really lands.
 * recomputeTargetElement checks whether the copied elements share one parent whose path resolves
 * to a conditional-expression type. If so, it redirects the paste into a matching
 * conditional-expression child of the target, creating one through a recorded add operation when
 * none fits; otherwise it leaves the target as is. The class also caches the id-reference
 * attribute descriptors, adds an ordering contributor to the inherited contributors, builds an
 * XPath for sibling sub events, and gathers attribute descriptors from configured extensions.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.contributors.IClipboardHandlerContributor;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFClipboardHandlerContributor;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class SubEventClipboardHandler extends AbstractSubEventClipboardHandler {

    public SubEventClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
        Class<? extends IMFElement> relatedType) {
        super(clipboardHandlers, relatedType);
    }

    /**
     * Lazily filled cache of the id-reference descriptors. It stays null until the first call to
     * getIdRefsAttributeDescriptors and is not rebuilt afterwards.
     */
    private List<ClipboardIdRefsAttributeDescriptor> fIdRefAttributesToCopy = null;

    /**
     * Keeps, in their original order, the descriptors that both report the id-refs type and are
     * ClipboardIdRefsAttributeDescriptor instances. A flagged descriptor of any other class is
     * dropped silently.
     */
    private static final void extractIdRefAttributeDescriptors(List<IClipboardAttributeDescriptor> attrsToCopy,
        List<ClipboardIdRefsAttributeDescriptor> idRefsAttrsToCopy) {
        for (IClipboardAttributeDescriptor attrDescriptor : attrsToCopy) {
            if (attrDescriptor.isIdRefsType()) {
                if (attrDescriptor instanceof ClipboardIdRefsAttributeDescriptor)
                    idRefsAttrsToCopy.add((ClipboardIdRefsAttributeDescriptor) attrDescriptor);
            }
        }
    }

    public final List<ClipboardIdRefsAttributeDescriptor> getIdRefsAttributeDescriptors() {
        // The list is built from the copy list on first use and wrapped as unmodifiable. Later
        // changes to what getAttributesToCopy returns are therefore not reflected, and callers
        // cannot modify the cached list.
        if (this.fIdRefAttributesToCopy == null) {
            List<ClipboardIdRefsAttributeDescriptor> idRefsAttrsToCopy = Lists.newArrayList();
            SubEventClipboardHandler.extractIdRefAttributeDescriptors(this.getAttributesToCopy(), idRefsAttrsToCopy);
            this.fIdRefAttributesToCopy = Collections.unmodifiableList(idRefsAttrsToCopy);
            Preconditions.checkNotNull(this.fIdRefAttributesToCopy);
        }

        return this.fIdRefAttributesToCopy;
    }

    /**
     * This override contributes no attributes to the copy list.
     */
    @Override
    void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {}

    @Override
    void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> childTypesByTagName) {}

    public static final String getAjaxAutocompleteDependingXPath(IMFElement subElem) {
        StringBuilder expr;

        expr = new StringBuilder();
        expr.append("../");
        expr.append(subElem.getQName().getQualifiedName());
        expr.append("[string(@id) != '");
        expr.append(subElem.valueOf("@id")).append("']");

        return expr.toString();
    }

    /**
     * Returns the element the paste should go into, possibly a newly created
     * conditional-expression child. Any creation is appended to the redo and undo lists and has
     * already been executed on return.
     */
    @Override
    public final IMFElement recomputeTargetElement(IMFElement targetElem, ClipboardElementSet copiedElements,
        List<IMFOperation> redoOperations, List<IMFOperation> undoOperations) {
        ComponentsProjectType projectType = ComponentsProjectType.getSupportedType(copiedElements.project);
        String selectedOperator = null;
        String selectedPath = null;
        String elemPath;
        IMFElement selectorNode;
        
        // we check whether all the selected elements have the same parent
        for (ClipboardElement element : copiedElements.elements) {
            // Elements without a parent are ignored. The first one with a parent fixes the
            // candidate parent name and path, and any later mismatch clears both: parents A, null,
            // A keep A, while A, B give null.
            if (element.parentQName == null) {
                continue;
            }
            if (selectedOperator == null) {
                selectedOperator = element.parentQName;
                selectedPath = element.parentNamePath;
                continue;
            }
            if (!selectedOperator.equals(element.parentQName)) {
                selectedOperator = null;
                selectedPath = null;
                break;
            }
        }
        
        IMFRootElement rootElem = targetElem.getRootElement();
        IProject[] refProjects = MFPlugin.getDefault().getReferencedProjects(rootElem);
        // If there is no shared parent path, or that path does not resolve to a
        // conditional-expression type in the referenced projects, the original target is returned
        // untouched.
        if (selectedPath == null || !(UnitHelper.getTypeByName(
                selectedPath, refProjects, projectType) instanceof IConditionalExpression)) {
            // we are not pasting in a conditional expression
            return targetElem;
        }
        List<IMFElement> children = null;
        if (selectedOperator != null) {
            // Looks for existing children of the target named like the copied elements' shared
            // parent.
            children = targetElem.selectElements(selectedOperator);
        }
        if (children == null || children.isEmpty()) {
            // no matching children: look for the conditional expression type to create
            elemPath = UnitHelper.getNamePath(targetElem) + "/" + selectedOperator;
            IPluginPropertyHolder<?, ?, ?> selectedInstance = UnitHelper.getTypeByName(
                    elemPath, refProjects, projectType);
            // When that path is not a conditional expression, an existing conditional-expression
            // child that accepts the paste is preferred over creating a new one.
            if (!(selectedInstance instanceof IConditionalExpression)) {
				selectorNode = lookForConditionalExpression(targetElem,
						copiedElements, children);
				if (selectorNode != null) {
					// we have found one: nothing to do here
					return selectorNode;
				}
				// fall back to the first conditional expression sub type
				IPluginPropertyHolder<?, ?, ?> type = null;
				// Otherwise the type to create is the first conditional-expression sub type of the
				// target's own type. That type comes from the sub-event type for sub events and
				// from the top plugin type for anything else; if none is found, nothing is
				// created.
				if (targetElem instanceof ISubEvent) {
					type = (IPluginPropertyHolder<?, ?, ?>) UnitHelper.getSubEventType((ISubEvent) targetElem,
							projectType);
				} else {
					type = UnitHelper.getTopPluginType(targetElem, projectType);
				}
				if (type != null) {
					for (ISubPluginType<?, ?, ?, ?> subType : type
							.getSubPluginTypes()) {
						if (subType instanceof IConditionalExpression) {
							selectedInstance = subType;
							break;
						}
					}
				}
            }
            if (selectedInstance instanceof IConditionalExpression) {
                // The new element is a generic sub event named after the conditional expression.
                // It gets the first free id derived from the target's id and the expression's id
                // prefix, then is filled with default property values before being attached.
                IMFElement newElem = MFRegistry.getModelFactory("webml").createGenericElement(
                        ISubEvent.class, ((IConditionalExpression) selectedInstance).getElementName());
                ((MFElement) newElem).setAttribute(
                        "id",
                        rootElem.getIdProvider().getFirstFreeId(targetElem.valueOf("@id"),
                                ((IConditionalExpression) selectedInstance).getIdPrefix(),
                                null, true).idValue);
                SubEventClipboardHandler.addDefaultProperties(newElem, (IConditionalExpression) selectedInstance);
                // The add is recorded for redo and its matching delete for undo before it runs, so
                // both lists describe the change even though it is applied right away.
                AddChildMFOperation createOp = new AddChildMFOperation(newElem, targetElem, null, rootElem);
                redoOperations.add(createOp);
                undoOperations.add(new DeleteMFOperation(newElem, rootElem));
                createOp.execute();
                return newElem;
            }
        }
        // Reached when matching children exist or no conditional-expression type could be created.
        // A suitable child is returned if found, otherwise the target itself.
        selectorNode = lookForConditionalExpression(targetElem, copiedElements, children);
        if (selectorNode != null) {
            return selectorNode;
        }
        return targetElem;
    }
    
	/**
	 * Finds the first child, in qualified-name order, that is a sub event of a
	 * conditional-expression type and whose clipboard handler accepts the copied elements. Returns
	 * null when none qualifies.
	 */
	@SuppressWarnings("unchecked")
	private static final IMFElement lookForConditionalExpression(
			IMFElement targetElem, ClipboardElementSet copiedElements,
			List<IMFElement> children) {
		// With no candidates supplied, every child of the target is searched instead.
		if (children == null || children.isEmpty()) {
			children = targetElem.selectElements("*");
		}
		// we need to sort the children to get always the same order
		children = new ArrayList<IMFElement>(children);
		// The candidates are sorted on a copy, leaving the caller's list unchanged. The sort is
		// stable, so children with the same qualified name keep their selection order.
		Collections.sort(children, new Comparator<IMFElement>() {
			@Override
			public int compare(IMFElement o1, IMFElement o2) {
				String name1 = o1.getQName().getQualifiedName();
				String name2 = o2.getQName().getQualifiedName();
				return name1.compareTo(name2);
			}
		});
		for (IMFElement element : children) {
			if (element instanceof ISubEvent) {
				IPluginPropertyHolder<?, ?, ?> selectedTypeDef = UnitHelper
						.getSubEventType(
								(ISubEvent) element,
								ComponentsProjectType
										.getSupportedType(copiedElements.project));
				if (selectedTypeDef instanceof IConditionalExpression) {
					// check whether the copied elements can be pasted into this element
					IMFElement selectorNode = element;
					IMFClipboardHandler selClipHandler = selectorNode
							.getClipboardHandler();
					// A candidate without a clipboard handler is skipped rather than accepted.
					if (selClipHandler != null
							&& selClipHandler.canPaste(selectorNode,
									copiedElements)) {
						return selectorNode;
					}
				}
			}
		}
		return null;
	}

    /**
     * Copies each property's default value onto the element under the property's attribute name.
     * Properties whose default value or attribute name is the empty string are skipped.
     */
    private static void addDefaultProperties(IMFElement subElem, ISubPluginType<?, ?, ?, ?> unitType) {
        for (IPluginProperty propDef : unitType.getProperties()) {
            String value = propDef.get("defaultValue");
            if(!value.equals("")) {
                String attrName = propDef.get("attributeName");
                if(!attrName.equals("")) {
                    ((MFElement)subElem).setAttribute(attrName, value);
                }
            }
        }
    }

    @Override
    public Set<IMFClipboardHandlerContributor> getClipboardHandlerContributors() {
        // The inherited set is merged into a new HashSet, tolerating a null or empty result, and
        // the ordering contributor is always added. Being a set, a contributor already present is
        // not duplicated.
        Set<IMFClipboardHandlerContributor> handlers = super.getClipboardHandlerContributors();
        Set<IMFClipboardHandlerContributor> res = new HashSet<>();
        if(handlers != null && !handlers.isEmpty()) {
            res.addAll(handlers);
        }
        res.add(OrderingClipboardHandlerContributor.INSTANCE);
        return res;
    }

    /**
     * Collects attribute descriptors from every configured extension, in the order returned by
     * getConfElements. Each call creates new contributor instances from each extension's class
     * attribute.
     */
    public final List<IClipboardAttributeDescriptor> getExternalPropertyDescriptors(IMFElement element) {
        List<IClipboardAttributeDescriptor> res = new ArrayList<IClipboardAttributeDescriptor>();
        List<IConfigurationElement> extensions = getConfElements();
        for(IConfigurationElement extension : extensions) {
            try {
                IClipboardHandlerContributor contributor = (IClipboardHandlerContributor) extension.createExecutableExtension("class");
                res.addAll(contributor.getExternalPropertyDescriptors(element));
            } catch (CoreException e) {
                // A contributor that cannot be created is logged and skipped, so one failing
                // extension does not stop the others from contributing.
                Logs.logError(e, "Unable to instantiate the extension " + extension, 
                    WRCorePlugin.getDefault().getBundle());
            }
        }
        return res;
    }
    
}
