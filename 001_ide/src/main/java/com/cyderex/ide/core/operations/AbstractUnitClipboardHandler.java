/*
 * Base clipboard handler for units that decides whether a copied unit may be pasted onto a target
 * and, if so, hands off to the sub-unit paste logic. getElementToPaste first resolves the target
 * to its ContentUnits or OperationUnits container. It then rejects the paste when the unit type
 * does not fit that container, when the type is not enabled for the top-level target view's type,
 * or when a collector unit is not allowed at the target. isAvailableCollectorUnitFor holds the
 * collector placement rules and is public and static. Child node names map to model interfaces
 * through a fixed, ordered table.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFClipboardHandlerContributor;
import com.cyderex.commons.startup.WRUIStartupPlugin;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IContentModule;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.IHybridModule;
import com.cyderex.ide.model.IKOLink;
import com.cyderex.ide.model.ILink;
import com.cyderex.ide.model.IOKLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationModule;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IUnitType;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractUnitClipboardHandler extends
        SubUnitClipboardHandler {

    public static final String grIconAttrName = "gr:icon";

    public static final String grShowContentAttrName = "gr:showContent";

    /**
     * A LinkedHashMap keeps insertion order, so iteration follows VRules, Link, OKLink, KOLink,
     * Property, Comment. getChildNodeTypesMap returns this same static instance on every call.
     */
    private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();

    static {
        CHILD_NODE_TYPES.put("VRules", IVRules.class);
        CHILD_NODE_TYPES.put("Link", ILink.class);
        CHILD_NODE_TYPES.put("OKLink", IOKLink.class);
        CHILD_NODE_TYPES.put("KOLink", IKOLink.class);
        CHILD_NODE_TYPES.put("Property", IProperty.class);
        CHILD_NODE_TYPES.put("Comment", IComment.class);
    }

    public AbstractUnitClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    @Override
    public final Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
        return CHILD_NODE_TYPES;
    }

    /**
     * Tag names compared against the unit type name in isAvailableCollectorUnitFor; the three
     * output-side sub-unit constants share one tag value.
     */
    public static final String INPUT_COLLECTOR_UNIT_TAG_NAME = "InputCollectorUnit";
    public static final String INPUT_COLLECTOR_SUB_UNIT_TAG_NAME = "InputCollectorParameter";
    public static final String OUTPUT_COLLECTOR_UNIT_TAG_NAME = "OutputCollectorUnit";
    public static final String OUTPUT_COLLECTOR_SUB_UNIT_TAG_NAME = "OutputCollectorParameter";
    public static final String KO_COLLECTOR_UNIT_TAG_NAME = "KOCollectorUnit";
    public static final String KO_COLLECTOR_SUB_UNIT_TAG_NAME = "OutputCollectorParameter";
    public static final String OK_COLLECTOR_UNIT_TAG_NAME = "OKCollectorUnit";
    public static final String OK_COLLECTOR_SUBUNIT_TAG_NAME = "OutputCollectorParameter";
    public static final String MODULE_INSTANCE_UNIT_TAG_NAME = "ModuleInstanceUnit";

    @Override
    public final Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext clipboardContext, String pathToUnit, IMFElement targetElem, String parentId, IProgressMonitor monitor) {
        // check if target element is not an IContentUnits/IOperationUnits and
        // look for the IContentUnits/IOperationUnits node below it
        IMFElement newTargetElem = targetElem;
        boolean addAsContent = false;
        boolean addAsOperation = false;
        // locate the IContentUnits
        if (newTargetElem instanceof IContentUnits) {
            addAsContent = true;
        } else if (newTargetElem instanceof IOperationUnits) {
            addAsOperation = true;
        } else {
            IMFElement contentUnits = newTargetElem.selectSingleElement("ContentUnits");
            if (contentUnits != null) {
                newTargetElem = contentUnits;
                addAsContent = true;
            } else {
                IMFElement operationUnits = newTargetElem.selectSingleElement("OperationUnits");
                if (operationUnits != null) {
                    newTargetElem = operationUnits;
                    addAsOperation = true;
                }
            }
        }
        if (addAsContent || addAsOperation) {
            // The type is looked up by the copied element's tag name within the referenced
            // projects. A null type skips every check below and ends at the final return null.
            IUnitType unitType = UnitsPlugin.getUnitModel().getUnitType(copy.getQName().getName(), clipboardContext.getReferencedProjects());
            // For example, a unit type that is not a content type is refused when the resolved
            // container is ContentUnits.
            if (unitType != null && ((addAsContent && !unitType.isContent()) || (addAsOperation && !unitType.isOperation()))) {
                return null;
            }
            if (unitType != null && clipboardContext instanceof WRClipboardContext) {
                IMFElement topLevelTargetWebView = ((WRClipboardContext) (clipboardContext)).getTopLevelTargetView();
                // The view-type check applies only with a WRClipboardContext whose top-level
                // target view exists and has a root element; otherwise the view type does not
                // limit the paste.
                if (topLevelTargetWebView != null && topLevelTargetWebView.getRootElement() != null) {
                    String viewType = topLevelTargetWebView.getQName().getQualifiedName();
                    if (!unitType.isEnabledForViewType(viewType)) {
                        return null;
                    }
                }
            }

            // Collector rules are checked against the original targetElem, while the paste itself
            // is handed the resolved container newTargetElem.
            if (unitType != null && isAvailableCollectorUnitFor(unitType.getName(), targetElem)) {
                return super.getElementToPaste(copy, clipboardContext, pathToUnit, newTargetElem, parentId, monitor);
            }
        } else {
            // Reached when the target is neither container nor holds one as a child. The exception
            // is only logged with the target's id, and the paste yields null.
            String id = newTargetElem != null ? newTargetElem.valueOf("@id") : null;
            WRUIStartupPlugin.logException(new Exception("ContentUnits/OperationUnits node not found (id=" + id + ")"), "com.cyderex.ide.core");
            return null;
        }
        return null;
    }

    /**
     * Returns whether a unit with the given tag name may be placed at targetElem. Non-collector
     * names always pass. Input, output, OK and KO collectors must sit under a ModuleView when the
     * target has a root element, and then only on the target kinds listed in their branch; any
     * other target kind falls through to false.
     */
    public static final boolean isAvailableCollectorUnitFor(String unitTagName, IMFElement targetElem) {
        if (INPUT_COLLECTOR_UNIT_TAG_NAME.equals(unitTagName)) {
            // Do not paste if the webml element has already an input
            // collector unit.
            IMFElement targetParentModule = WebModelHelper.getParentModule(targetElem);
            if (targetParentModule != null) {
                if (targetParentModule.selectSingleElement(".//" + INPUT_COLLECTOR_UNIT_TAG_NAME) != null) {
                    return false;
                }
            }
            if (targetElem.getRootElement() != null) {
                // Only targets with a root element are tested; for a target without one, the
                // ModuleView requirement is skipped.
                if (targetElem.selectSingleElement("ancestor::ModuleView") == null) {
                    return false;
                }
            }
            if (targetElem instanceof IPage && ((IPage) targetElem).isContentPage()) {
                return true;
            } else if (targetElem instanceof IHybridModule) {
                // A hybrid module accepts an input collector only while its contentPage attribute
                // is blank.
                return StringUtils.isBlank(targetElem.valueOf("@contentPage"));
            } else if (targetElem instanceof IContentModule || targetElem instanceof IOperationModule || targetElem instanceof IOperationGroup) {
                return true;
            } else if (targetElem instanceof IContentUnits || targetElem instanceof IOperationUnits) {
                return true;
            }
        } else if (OUTPUT_COLLECTOR_UNIT_TAG_NAME.equals(unitTagName)) {
            if (targetElem.getRootElement() != null) {
                if (targetElem.selectSingleElement("ancestor::ModuleView") == null) {
                    return false;
                }
            }
            if (targetElem instanceof IPage && ((IPage) targetElem).isContentPage()) {
                return true;
            } else if (targetElem instanceof IContentModule) {
                return true;
            } else if (targetElem instanceof IContentUnits) {
                return true;
            }
        } else if (OK_COLLECTOR_UNIT_TAG_NAME.equals(unitTagName) || KO_COLLECTOR_UNIT_TAG_NAME.equals(unitTagName)) {
            if (targetElem.getRootElement() != null) {
                if (targetElem.selectSingleElement("ancestor::ModuleView") == null) {
                    return false;
                }
            }
            // OK and KO collectors are refused on or inside a HybridModule whose contentPage is
            // not blank. For example, pasting into the OperationUnits of such a module returns
            // false here.
            if (!StringUtils.isBlank(targetElem.valueOf("ancestor-or-self::HybridModule/@contentPage"))) {
                return false;
            }
            if (targetElem instanceof IHybridModule) {
                return true;
            } else if (targetElem instanceof IOperationModule || targetElem instanceof IOperationGroup) {
                return true;
            } else if (targetElem instanceof IOperationUnits) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public Set<IMFClipboardHandlerContributor> getClipboardHandlerContributors() {
        // The result is a new set: it copies the parent's contributors when there are any, and it
        // contains the default contributor even when the parent returns null or an empty set.
        Set<IMFClipboardHandlerContributor> superObject = super.getClipboardHandlerContributors();
        Set<IMFClipboardHandlerContributor> res = new HashSet<IMFClipboardHandlerContributor>();
        if (superObject != null && superObject.isEmpty() == false) {
            res.addAll(superObject);
        }
        res.add(DefaultClipboardHandlerContributor.INSTANCE);
        return res;
    }
}
