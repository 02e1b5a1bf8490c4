/*
 * Describes how a master page element is copied and pasted: which attributes travel with it, which
 * child element names map to which model interfaces, and which child must exist. The static block
 * fills three tables once per class load, and the getters hand these same tables to the inherited
 * container handler logic. Pasting goes through the superclass except in one case: under a
 * WRClipboardContext, a paste onto a target that already holds a MasterPage child is refused.
 * Model doc sheets come from the same routine the page handler uses.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardOrderAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IConditionalAttributeLayout;
import com.cyderex.ide.model.IConditionalFieldLayout;
import com.cyderex.ide.model.IConditionalLinkLayout;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IContentUnits;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.ILayoutParameter;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.ILinkedResource;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.IUnitConfiguration;
import com.cyderex.ide.model.IVariable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public class MasterPageClipboardHandler extends AbstractContainerClipboardHandler {

    /**
     * Maps child element names, including prefixed ones such as "layout:CustomLocation", to model
     * types; the LinkedHashMap keeps the order of the put calls below, so "Page" comes first and
     * "LinkedResource" last.
     */
    private static final Map<String, Class<? extends IMFElement>> CHILD_NODE_TYPES = new LinkedHashMap<String, Class<? extends IMFElement>>();
    /**
     * Holds only "ContentUnits", the one child name listed as required for a master page.
     */
    private static final Map<String, Class<? extends IMFElement>> REQUIRED_CHILD_NODE_TYPES = new HashMap<String, Class<? extends IMFElement>>();
    /**
     * Attribute descriptors, each pairing an attribute name with a display label and a
     * documentation category; style references, id-ref conditions, booleans and the linked
     * resource order each use their own descriptor class.
     */
    private static final List<IClipboardAttributeDescriptor> ATTRIBUTES_TO_COPY = new ArrayList<IClipboardAttributeDescriptor>();
    

    static {
        // The static block runs once, so every handler instance shares these collections; the
        // getters below return them directly, not copies.
        ATTRIBUTES_TO_COPY.add(NAME_ATTRIBUTE_TO_COPY);
        ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("localized", "Localized", ModelDocAttributeType.GENERAL));
        ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:style", "Style", WebMLDocAttributeType.LAYOUT));
        ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:pageLayout", "Page Layout", WebMLDocAttributeType.LAYOUT));
        ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:gridLayout", "Grid Layout", WebMLDocAttributeType.LAYOUT));
        ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:gridVisibilityCondition", "Grid Visibility Cond.", WebMLDocAttributeType.CONDITION));
        ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:frameLayout", "Frame Layout", WebMLDocAttributeType.LAYOUT));
        ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:cellLayout", "Cell Layout", WebMLDocAttributeType.LAYOUT));
        ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:cellVisibilityCondition", "Cell Visibility Cond.", WebMLDocAttributeType.CONDITION));
        ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:attributeLayout", "Attribute Layout", WebMLDocAttributeType.LAYOUT));
        ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:attributeVisibilityCondition", "Attribute Visibility Cond.", WebMLDocAttributeType.CONDITION));
        ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:fieldLayout", "Field Layout", WebMLDocAttributeType.LAYOUT));
        ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:fieldVisibilityCondition", "Field Visibility Cond.", WebMLDocAttributeType.CONDITION));
        ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:fieldDisableCondition", "Field Disable Cond.", WebMLDocAttributeType.CONDITION));
        ATTRIBUTES_TO_COPY.add(new ClipboardStyleRefAttributeDescriptor("layout:linkLayout", "Link Layout", WebMLDocAttributeType.LAYOUT));
        ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:linkVisibilityCondition", "Link Visibility Cond.", WebMLDocAttributeType.CONDITION));
        ATTRIBUTES_TO_COPY.add(new ClipboardIdRefsAttributeDescriptor("layout:linkDisableCondition", "Link Disable Cond.", WebMLDocAttributeType.CONDITION));
        ATTRIBUTES_TO_COPY.add(new ClipboardOrderAttributeDescriptor("linkedResourceOrder", "Linked Resource Order", null, WebMLDocAttributeType.LAYOUT));
        ATTRIBUTES_TO_COPY.add(new ClipboardBooleanAttributeDescriptor("gr:hide", "Hide", ModelDocAttributeType.APPEARANCE));
        // The inherited position attributes go after the master page specific ones.
        ATTRIBUTES_TO_COPY.addAll(XY_ATTRIBUTES_TO_COPY);
        
        CHILD_NODE_TYPES.put("Page", IPage.class);
        CHILD_NODE_TYPES.put("Alternative", IAlternative.class);
        CHILD_NODE_TYPES.put("ContentUnits", IContentUnits.class);
        CHILD_NODE_TYPES.put("Variable", IVariable.class);
        CHILD_NODE_TYPES.put("ConditionExpression", IConditionExpression.class);
        CHILD_NODE_TYPES.put("Property", IProperty.class);
        CHILD_NODE_TYPES.put("Comment", IComment.class);
        CHILD_NODE_TYPES.put("LinkSequence", ILinkSequence.class);
        CHILD_NODE_TYPES.put("CustomLinkPropagations", ICustomLinkPropagations.class);
        CHILD_NODE_TYPES.put("layout:CustomLocation", ICustomLocation.class);
        CHILD_NODE_TYPES.put("layout:UnitConfiguration", IUnitConfiguration.class);
        CHILD_NODE_TYPES.put("layout:LayoutParameter", ILayoutParameter.class);
        CHILD_NODE_TYPES.put("layout:ConditionalAttributeLayout", IConditionalAttributeLayout.class);
        CHILD_NODE_TYPES.put("layout:ConditionalFieldLayout", IConditionalFieldLayout.class);
        CHILD_NODE_TYPES.put("layout:ConditionalLinkLayout", IConditionalLinkLayout.class);
        // The inherited conditional visibility entries are inserted here, between the conditional
        // layouts and "LinkedResource"; if one of their keys was already put above, the
        // LinkedHashMap replaces the type but keeps the earlier position.
        CHILD_NODE_TYPES.putAll(CONDITIONAL_VISIBILITY_CHILD_NODE_TYPES);
        CHILD_NODE_TYPES.put("LinkedResource", ILinkedResource.class);
        
        REQUIRED_CHILD_NODE_TYPES.put("ContentUnits", IContentUnits.class);
        
        // Called last, so it receives the list with every descriptor already added, including the
        // position ones.
        addNegatedConditionAttributes(ATTRIBUTES_TO_COPY);
    }

    /**
     * Both arguments go straight to the container base class; handlers maps model types to their
     * clipboard handlers.
     */
    public MasterPageClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
            Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    public Map<String, Class<? extends IMFElement>> getRequiredChildNodeTypesMap() {
        return REQUIRED_CHILD_NODE_TYPES;
    }

    public Map<String, Class<? extends IMFElement>> getChildNodeTypesMap() {
        return CHILD_NODE_TYPES;
    }

    @Override
    public List<IClipboardAttributeDescriptor> getAttributesToCopy() {
        return ATTRIBUTES_TO_COPY;
    }

    @Override
    final public Pair<IMFElement, IMFElement> getElementToPaste(Element copy, ClipboardContext clipboardContext,
            String pathToUnit, IMFElement targetElem, String parentId, IProgressMonitor monitor) {
        // Returning null declines the paste when the context is a WRClipboardContext and the
        // target already has a direct MasterPage child. For example, pasting a copied master page
        // onto an element that already contains a MasterPage gives null, while the same paste with
        // any other context type falls through to the superclass.
        if (clipboardContext instanceof WRClipboardContext && 
                targetElem.selectSingleElement("MasterPage") != null) {
            return null;
        }

        // Every other case uses the inherited paste logic.
        return super.getElementToPaste(copy, clipboardContext, pathToUnit, targetElem, parentId, monitor);

    }

    @Override
    final public Set<Class<? extends IMFElement>> getPublicTypes() {
        // Extends the set returned by the superclass with IContentUnit, adding to that set in
        // place and returning it.
        Set<Class<? extends IMFElement>> res = super.getPublicTypes();
        res.add(IContentUnit.class);
        return res;
    }
    
    public String getXPathCondition() {
        // XPath test that matches only when the context node itself is named MasterPage.
        return "self::MasterPage";
    }
    
    @Override
    public final ModelDocSheet createModelDocSheet(IMFElement model, String id, IModelDocContext modelDocContext,
            DocSheetKind sheetKind) {
        // Delegates to the static routine of PageClipboardHandler, so master pages are documented
        // by the same code as pages.
        return PageClipboardHandler.doCreateModelDocSheet(model, id, modelDocContext, sheetKind);
    }
}
