/*
 * Converts one plugin component into another by queuing paired redo/undo operations that move
 * references from the old element's id to the new one, and that delete what the target type cannot
 * hold. internalExecute gathers the old element's top-level page, its variables and the page's
 * incoming flows. It then fills the shared Operations lists and runs the attach operations before
 * the id-reference fixes. Last it executes the id fixes, removes links the new type cannot source
 * or target, and hands everything to finish. The static helpers rewrite layout events, fields and
 * parameter bindings, and the nested helper converts parameter names.
 */
package com.cyderex.ide.ui.commands;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.MFAbstractClipboardContext;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.operations.WRClipboardContext;
import com.cyderex.ide.model.IComponentComputation;
import com.cyderex.ide.model.IComponentLayoutConfigurator;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IErrorFlow;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISuccessFlow;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.model.layout.LayoutType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public final class ConvertComponentCommand extends AbstractConvertComponentCommand<IPluginComponent<?>> {

    public ConvertComponentCommand(ComponentConverterContext ctx, IPluginComponent<?> newElement, String label) {
        super(ctx, newElement, label);
    }

    protected void internalExecute(Operations operations, final MFUpdater updater) {
        // One debug info object is fetched up front and passed to every prepareToDelete call made
        // in this method.
        MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
        String newElementId = newElement.valueOf("@id");
        String oldElementId = ctx.oldElement.valueOf("@id");
        List<ILayoutComponent> layoutComponents = null;
        IGenericPanelLike topLevelPage = WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage(ctx.oldElement);
        // Array copy of the old link id set, passed as the ids to replace when rewriting the
        // custom-link-propagation and link-sequence attributes below.
        final String[] oldLinkIds = ctx.oldLinkIdSet.toArray(new String[0]);
        List<IVariable> variables;
        Collection<? extends IParameterFlow> incomingFlows;
        // With no top-level page, variables and incoming flows stay empty, so their loops do
        // nothing and the view-component block further down is skipped as well.
        if (topLevelPage != null) {
            variables = topLevelPage.selectElements("Variable[@componentId = \'" + oldElementId + "\']");
            incomingFlows = Flows.getIncomingFlowsDeeply(topLevelPage);
        } else {
            variables = Lists.newArrayList();
            incomingFlows = Lists.newArrayList();
        }

        Collection<ICustomLinkPropagations> customLinkPropagations = new HashSet<>();
        // Collects the distinct top-level pages that the new generic flows point at, so that each
        // page's custom link propagations are gathered into the set only once.
        if ((ctx.newInOutGenericFlows != null) && (!ctx.newInOutGenericFlows.isEmpty())) {
            Set<IGenericPage> tgTopLevelPages = new HashSet<>();
            for (IParameterFlow flow : ctx.newInOutGenericFlows) {
                // The flow's @to is resolved by id against the root; an unresolvable target or one
                // with no top-level generic page is skipped.
                IMFElement tgElem = ctx.rootElement.getElementById(flow.valueOf("@to"));
                IGenericPage p = tgElem != null ? WebModelHelper.getTopLevelGenericPage(tgElem) : null;
                if ((p != null) && (!tgTopLevelPages.contains(p))) {
                    tgTopLevelPages.add(p);
                }
            }

            Iterator<IGenericPage> i = tgTopLevelPages.iterator();
            while (i.hasNext()) {
                IGenericPage p = i.next();
                customLinkPropagations.addAll(p.getCustomLinkPropagations());
            }
        }

        createAttachOperations(operations);

        // fix incoming flows to point to the new id
        for (IParameterFlow flow : ctx.allIncFlows) {
            // Example: the old id is "c1" and the new id is "c2"; a flow with to="c1" gets a redo
            // that sets "c2" and an undo that restores "c1". Flows pointing elsewhere are left
            // alone.
            String to = flow.valueOf("@to");
            if (oldElementId.equals(to)) {
                operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(flow, "to", newElementId, ctx.rootElement));
                operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(flow, "to", oldElementId, ctx.rootElement));
            }
        }

        for (IParameterFlow flow : incomingFlows) {
            // Only navigation flows carry component computations, so other flow kinds are skipped.
            if (!(flow instanceof INavigationFlow)) {
                continue;
            }

            INavigationFlow navigationFlow = (INavigationFlow) flow;
            List<? extends IComponentComputation> unitComputationList = navigationFlow.getComponentComputationList();
            for (IComponentComputation unitComputation : unitComputationList) {
                String oldValue = unitComputation.getPageComponentId();
                // The old component id is the only id passed for replacement, with a space as
                // separator. An operation pair is queued only when the computed value differs, so
                // unchanged computations add no operations.
                String newValue = MFAbstractClipboardContext.computeNewValue(oldValue, ' ', ctx.oldId2newIdMap, new String[] { oldElementId }, true);
                if (!oldValue.equals(newValue)) {
                    operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(unitComputation, "componentId", newValue, ctx.rootElement));
                    operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(unitComputation, "componentId", oldValue, ctx.rootElement));
                }
            }
        }

        Iterator<ICustomLinkPropagations> i = customLinkPropagations.iterator();
        while (i.hasNext()) {
            ICustomLinkPropagations child = i.next();
            // The attribute is trimmed before conversion, so both the comparison and the undo
            // value use the trimmed text.
            String oldValue = child.valueOf("@navigatedLink").trim();
            String newValue = MFAbstractClipboardContext.computeNewValue(oldValue, ' ', ctx.oldId2newIdMap,
                    oldLinkIds, true);
            if (!oldValue.equals(newValue)) {
                operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(child, "navigatedLink", newValue, ctx.rootElement));
                operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(child, "navigatedLink", oldValue, ctx.rootElement));
            }
        }

        // Layout and variable rewriting happens only for view components on a page; the cast below
        // relies on the target type being a component type in that case.
        if (topLevelPage != null && ctx.used == ComponentConverterContext.Used.VIEW_COMPONENT) {
            IComponentType tgUnitType = (IComponentType) ctx.tgElementType;

            // Change unitID in layout
            layoutComponents = ctx.oldElement.selectElements("key('layoutComponents', '" + oldElementId + "')");
            // If the target type can place layout components, each one is kept and repointed, its
            // events and fields are rewritten, its layout template is cleared and its
            // component-type LayoutParameters are queued for deletion. Otherwise every one of them
            // is deleted through an immediate update.
            if (tgUnitType.canPlaceLayoutComponent()) {
                for (ILayoutComponent layoutComponent : layoutComponents) {
                    operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutComponent, "componentId", newElementId, ctx.rootElement));
                    operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutComponent, "componentId", oldElementId, ctx.rootElement));

                    fixChildrenUnderLayoutUnit(layoutComponent, "layout:Event", "event", ctx, operations, updater, newElementId, oldElementId);

                    fixChildrenUnderLayoutUnit(layoutComponent, "layout:Field", "field", ctx, operations, updater, newElementId, oldElementId);

                    String oldUnitLayouTemplate = layoutComponent
                            .valueOf(new StringBuilder()
                                    .append('@')
                                    .append(IComponentLayoutConfigurator.COMPONENT_LAYOUT_ATTRIBUTE_NAME)
                                    .toString());
                    // The template attribute is cleared only when it was set; undo restores the
                    // previous template.
                    if (!StringUtils.isEmpty(oldUnitLayouTemplate)) {
                        operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutComponent, IComponentLayoutConfigurator.COMPONENT_LAYOUT_ATTRIBUTE_NAME, null, ctx.rootElement));
                        operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutComponent, IComponentLayoutConfigurator.COMPONENT_LAYOUT_ATTRIBUTE_NAME, oldUnitLayouTemplate, ctx.rootElement));
                    }

                    // Delete the LayoutParameter children of type 'component'
                    List<IMFElement> layoutParameters = layoutComponent
                            .selectElements("layout:LayoutParameter[string(@type) = '" +
                                    LayoutType.COMPONENT.getTypeValue() + "']");
                    // The deletion is only prepared on the shared updater here; this branch makes
                    // no update call, unlike the else branch below.
                    updater.prepareToDelete(layoutParameters, getClass(), debugInfo);
                }
            } else {
                updater.prepareToDelete(layoutComponents, getClass(), debugInfo);
                // update(false) applies the prepared deletions now, and its redo/undo operations
                // go into the removing lists rather than the id-reference lists.
                RedoUndoOperations undoRedoOperations = updater.update(false);
                operations.redoAdjustRemovingOp.addAll(undoRedoOperations.getRedoOperations());
                operations.undoAdjustRemovingOp.addAll(undoRedoOperations.getUndoOperations());
            }

            // Standalone events, fields and attributes tied to the old component are repointed
            // when the target type allows each kind, and deleted otherwise.
            fixChildrenPlacedAlone("layout:Event", "event", ctx, operations, updater, tgUnitType.canPlaceLayoutEvents(), newElementId, oldElementId);

            fixChildrenPlacedAlone("layout:Field", "field", ctx, operations, updater, tgUnitType.canPlaceLayoutFields(), newElementId, oldElementId);

            fixChildrenPlacedAlone("layout:Attribute", "attribute", ctx, operations, updater, tgUnitType.canPlaceLayoutAttributes(), newElementId, oldElementId);

            // Link sequences exist only on generic pages; their space-separated @links values are
            // rewritten with the old link ids as replacement candidates.
            if (topLevelPage instanceof IGenericPage) {
                IGenericPage gp = (IGenericPage)topLevelPage;
                for (IMFElement child : gp.getLinkSequenceList())
                {
                    String oldValue = child.valueOf("@links").trim();
                    String newValue = MFAbstractClipboardContext.computeNewValue(oldValue, ' ', ctx.oldId2newIdMap,
                            oldLinkIds, true);
                    if (!oldValue.equals(newValue))
                    {
                        operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(child, "links", newValue, ctx.rootElement));
                        operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(child, "links", oldValue, ctx.rootElement));
                    }
                }
            }

            for (IVariable var : variables) {
                String oldValue = var.getPageComponentId();
                // Example: with the map c1->c2, a variable whose componentId is "c1" becomes "c2".
                // An id missing from the map or mapped to an empty string keeps its old value, so
                // no operation is queued.
                String newValue = StringUtils.isEmpty(ctx.oldId2newIdMap.get(oldValue)) ? oldValue : ctx.oldId2newIdMap.get(oldValue);
                if (!oldValue.equals(newValue)) {
                    operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(var, "componentId", newValue, ctx.rootElement));
                    operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(var, "componentId", oldValue, ctx.rootElement));
                }
            }
        }

        // Attach operations execute here, before the parameter-binding pass below reads the flows
        // and compares their source elements with the new element.
        executeOperations(operations.redoAttachOp);

        // redoAdjustExtIdRefOp - fix parameterBinding to new id
        IParameterConversionHelper parameterConversionHelper = new ParameterConversionHelper(newElement, (IPluginComponent<?>) ctx.oldElement);

        // Each conversion carries the binding, the attribute name and both values; only changed
        // values produce an operation pair.
        List<AbstractConvertComponentCommand.ParameterBindingIdRefConversion>
                idRefFixParameterBindings = getParameterBindingIdRefToFix(newElement, ctx, parameterConversionHelper);

        for (AbstractConvertComponentCommand.ParameterBindingIdRefConversion idRefConv : idRefFixParameterBindings) {
            IParameterBinding param = idRefConv.param;
            String oldValue = idRefConv.oldValue;
            String newValue = idRefConv.newValue;
            String idRefAttrName = idRefConv.attrName;

            if (!oldValue.equals(newValue)) {
                operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(param, idRefAttrName, newValue, ctx.rootElement));
                operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(param, idRefAttrName, oldValue, ctx.rootElement));
            }
        }

        // Uses the variables collected at the start, which are empty when the old element has no
        // top-level page.
        List<AbstractConvertComponentCommand.VariableParameterIdRefConversion>
                idRefFixVarParams = getVariableParameterConversion(ctx, variables, parameterConversionHelper);

        for (AbstractConvertComponentCommand.VariableParameterIdRefConversion idRefConv : idRefFixVarParams) {
            IVariable var = idRefConv.var;
            String oldValue = idRefConv.oldValue;
            String newValue = idRefConv.newValue;
            String idRefAttrName = idRefConv.attrName;

            if (!oldValue.equals(newValue)) {
                operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(var, idRefAttrName, newValue, ctx.rootElement));
                operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(var, idRefAttrName, oldValue, ctx.rootElement));
            }
        }

        // The id fixes are executed before the link check below, so incoming flows whose @to was
        // rewritten above are found as incoming to the new element.
        executeOperations(operations.redoAdjustExtIdRefOp);

        // The project type comes from the file that holds the root element; checkNotNull throws
        // NullPointerException when that project has no supported type.
        ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(MFPlugin
                .getDefault().getFile(getRootElement()).getProject());
        Preconditions.checkNotNull(componentsProjectType);
        List<IMFElement> linksToRemove = getGenericLinksToRemove(newElement,
                componentsProjectType);
        // Disallowed links are deleted immediately through update(false), and their redo/undo
        // operations are kept in the delete lists.
        if (linksToRemove != null && !linksToRemove.isEmpty()) {
            updater.prepareToDelete(linksToRemove, getClass(), debugInfo);
            RedoUndoOperations undoRedoOperations = updater.update(false);
            operations.redoDeleteOp.addAll(undoRedoOperations.getRedoOperations());
            operations.undoDeleteOp.addAll(undoRedoOperations.getUndoOperations());
        }
        // finish receives every list filled above, together with the updater.
        finish(operations, updater);
    }

    /**
     * Collects the flows that the new element's plugin type no longer accepts, either as target or
     * as source.
     */
    private static List<IMFElement> getGenericLinksToRemove(IPluginComponent<?> newUnit,
            ComponentsProjectType componentsProjectType)
    {
        List<IMFElement> linksToRemove = new ArrayList<IMFElement>();
        // Capabilities are looked up for the new element within the given project type.
        ITopPluginType unitType = UnitHelper.getTopPluginType(newUnit, componentsProjectType);
        // Remove incoming
        for (IParameterFlow flow : Flows.getIncomingFlowsPhysically(newUnit)) {
            if (flow instanceof IDataFlow && !unitType.isDataFlowTarget()) {
                linksToRemove.add(flow);
                continue;
            }
            if (flow instanceof INavigationFlow && !unitType.isNavigationFlowTarget()) {
                linksToRemove.add(flow);
                continue;
            }
            if (flow instanceof IErrorFlow && !unitType.isErrorFlowTarget()) {
                linksToRemove.add(flow);
                continue;
            }
            if (flow instanceof ISuccessFlow && !unitType.isSuccessFlowTarget()) {
                linksToRemove.add(flow);
            }
        }

        // Remove outgoing
        if (!unitType.isDataFlowSource()) {
            linksToRemove.addAll(newUnit.selectElements("DataFlow"));
        }
        if (!unitType.isNavigationFlowSource()) {
            linksToRemove.addAll(newUnit.selectElements("NavigationFlow"));
        }
        if (!unitType.isSuccessFlowSource()) {
            linksToRemove.addAll(newUnit.selectElements("SuccessFlow"));
        }
        if (!unitType.isErrorFlowSource()) {
            linksToRemove.addAll(newUnit.selectElements("ErrorFlow"));
        }
        return linksToRemove;
    }

    // Change '@event' and '@field' references
    private static void fixChildrenUnderLayoutUnit(ILayoutComponent layoutUnit, String childName, String idRefName, ComponentConverterContext ctx, Operations operations, MFUpdater updater, String newUnitId, String oldUnitId) {
        // Only "event" and "field" are handled; any other idRefName throws as soon as a matching
        // child exists.
        for (Iterator<IMFElement> i = layoutUnit.selectElements(childName).iterator(); i.hasNext();) {
            IMFElement layoutChild = i.next();
            if (idRefName.equals("event")) {
                ILayoutEvent layoutEvent = (ILayoutEvent)layoutChild;
                String oldValue, newValue;
                // Every map entry is tried without a break, so each entry that matches queues its
                // own operation pair, and these execute in map iteration order.
                for (Map.Entry<String, String> entry : ctx.oldId2newIdMap.entrySet()) {
                    oldValue = entry.getKey();
                    newValue = entry.getValue();
                    boolean enable = oldValue.equals(layoutChild.valueOf(new StringBuilder().append(String.valueOf('@')).append(idRefName).toString()));
                    if (!enable) {
                        // When @event does not equal the old id directly, the clipboard context
                        // decides whether the event is an auto-expanded form of it and supplies
                        // the old/new event pair to write.
                        if (WRClipboardContext.isAutoExpandedEvent(layoutEvent, oldValue)) {
                            WRClipboardContext.EventOld2NewValue p = WRClipboardContext.eventValues(layoutEvent, oldValue, newValue);
                            oldValue = p.oldEvent;
                            newValue = p.newEvent;
                            enable = true;
                        }
                    }
                    if (enable) {
                        operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutEvent, idRefName, newValue, ctx.rootElement));
                        operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutEvent, idRefName, oldValue, ctx.rootElement));
                    }
                }
            } else if (idRefName.equals("field")) {
                String oldValue = layoutChild.valueOf(new StringBuilder().append(String.valueOf('@')).append(idRefName).toString());
                // Fields use a direct map lookup; a field whose id is not in the map is left
                // unchanged.
                String newValue = ctx.oldId2newIdMap.get(oldValue);
                if (newValue != null) {
                    operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutChild, idRefName, newValue, ctx.rootElement));
                    operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutChild, idRefName, oldValue, ctx.rootElement));
                }
            } else {
                throw new RuntimeException(new StringBuilder().append("Unexpected child ").append(layoutChild).toString()
                       );
            }
        }
    }

    private static void fixChildrenPlacedAlone(String childName,
                                               String idRefName,
                                               ComponentConverterContext ctx,
                                               Operations operations,
                                               MFUpdater updater,
                                               boolean canPlaceAlone,
                                               String newUnitId,
                                               String oldUnitId) {
        // The key name is derived from the child name, for example "layout:Event" becomes
        // "layoutEventsByComponentId".
        String mapName = new StringBuilder().append(StringUtils.remove(childName, ':')).append("sByComponentId").toString();
        // The key result is copied into an ArrayList before it is iterated or handed to the
        // updater.
        List<IMFElement> list = new ArrayList<IMFElement>(ctx.rootElement.selectElements(new StringBuilder().append("key('").append(mapName).append("', '").append(oldUnitId).append("')").toString()));
        // When the target type can place this kind alone, each child is repointed; otherwise all
        // of them are deleted and the update is applied at once.
        if (canPlaceAlone) {
            for (Iterator<IMFElement> i = list.iterator(); i.hasNext();) {
                IMFElement layoutChild = i.next();
                String oldValue;
                String newValue;
                // componentId is repointed for every child, including attributes, which get no
                // other rewrite.
                operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutChild, "componentId", newUnitId, ctx.rootElement));
                operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutChild, "componentId", oldUnitId, ctx.rootElement));
                if (idRefName.equals("event")) {
                    boolean found = false;
                    ILayoutEvent layoutEvent = (ILayoutEvent)layoutChild;
                    String layoutEventIdRef = layoutChild.valueOf(new StringBuilder().append(String.valueOf('@')).append(idRefName).toString());
                    // An exact match on @event is preferred, and the first matching entry wins
                    // because of the break.
                    for (Map.Entry<String, String> entry : ctx.oldId2newIdMap.entrySet()) {
                        oldValue = entry.getKey();
                        if (oldValue.equals(layoutEventIdRef)) {
                            newValue = entry.getValue();
                            operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutEvent, idRefName, newValue, ctx.rootElement));
                            operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutEvent, idRefName, oldValue, ctx.rootElement));
                            found = true;
                            break;
                        }
                    }
                    // Only if no exact match exists is the map searched for an auto-expanded
                    // event, again stopping at the first hit.
                    if (!found) {
                        for (Map.Entry<String, String> entry : ctx.oldId2newIdMap.entrySet()) {
                            oldValue = entry.getKey();
                            if (WRClipboardContext.isAutoExpandedEvent(layoutEvent, oldValue)) {
                                found = true;
                                newValue = entry.getValue();
                                WRClipboardContext.EventOld2NewValue p = WRClipboardContext.eventValues(layoutEvent, oldValue, newValue);
                                operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutEvent, idRefName, p.newEvent, ctx.rootElement));
                                operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutEvent, idRefName, p.oldEvent, ctx.rootElement));
                                break;
                            }
                        }
                    }
                } else if (idRefName.equals("field")) {
                    String oldValue1 = layoutChild.valueOf(new StringBuilder().append(String.valueOf('@')).append(idRefName).toString());
                    // Same rule as for fields under a layout component: an unmapped field keeps
                    // its value.
                    String newValue1 = ctx.oldId2newIdMap.get(oldValue1);
                    if (newValue1 != null) {
                        operations.redoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutChild, idRefName, newValue1, ctx.rootElement));
                        operations.undoAdjustExtIdRefOp.add(new SetAttributeMFOperation(layoutChild, idRefName, oldValue1, ctx.rootElement));
                    }
                }
            }
        } else {
            // Deletions here go into the removing lists, matching the layout-component deletion in
            // internalExecute.
            MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
            updater.prepareToDelete(list, ConvertComponentCommand.class, debugInfo);
            RedoUndoOperations undoRedoOperations = updater.update(false);
            operations.redoAdjustRemovingOp.addAll(undoRedoOperations.getRedoOperations());
            operations.undoAdjustRemovingOp.addAll(undoRedoOperations.getUndoOperations());
        }
    }

    private static List<AbstractConvertComponentCommand.ParameterBindingIdRefConversion> getParameterBindingIdRefToFix(
            IPluginComponent<?> newUnit,
            ComponentConverterContext ctx,
            IParameterConversionHelper parameterConversionHelper)
    {
        List<AbstractConvertComponentCommand.ParameterBindingIdRefConversion> idRefFixLinks
                = new ArrayList<AbstractConvertComponentCommand.ParameterBindingIdRefConversion>();
        // Maps a converted source-binding id to its binding, taken from flows two hops out from
        // the old element (old element, then its targets, then their outgoing flows). Example: a
        // binding with sourceParameterBinding "p1" and the mapping p1->p2 yields the entry
        // "p2"->binding; empty or unmapped ids are skipped.
        Map<String, IParameterBinding> paramIdRef2LinkParam = new HashMap<String, IParameterBinding>();
        for (IParameterFlow flow : Flows.getOutgoingFlowsPhysically(ctx.oldElement)) {
            IMFElement tgElement = flow.getTargetElement();
            if (tgElement != null) {
                for (IParameterFlow flow2 : Flows.getOutgoingFlowsPhysically(tgElement)) {
                    for (IParameterBinding linkPar : flow2.getParameterBindingList()) {
                        String sourceParameterBinding = linkPar.valueOf("@sourceParameterBinding");
                        if (!Strings.isNullOrEmpty(sourceParameterBinding)) {
                            String newSourceParameterBinding =
                                    ctx.oldId2newIdMap.get(sourceParameterBinding);
                            if (newSourceParameterBinding != null
                                    && !newSourceParameterBinding.equals("")) {
                                paramIdRef2LinkParam.put(newSourceParameterBinding, linkPar);
                            }
                        }
                    }
                }
            }
        }

        // newInOutGenericFlows is iterated here without a null check, so this pass needs it
        // non-null.
        for (IParameterFlow flow : ctx.newInOutGenericFlows) {
            // A flow can match both tests: input bindings are fixed when it is among the incoming
            // flows, and output bindings when its source is the new element itself, compared by
            // reference.
            boolean inputBindingsToFix = ctx.allIncFlows.contains(flow);
            if (inputBindingsToFix) {
                fillParameterBindingIdRefToFix(parameterConversionHelper, true, ctx, flow, idRefFixLinks, paramIdRef2LinkParam);
            }
            if (flow.getSourceElement() == newUnit) {
                fillParameterBindingIdRefToFix(parameterConversionHelper, false, ctx, flow, idRefFixLinks, paramIdRef2LinkParam);
            }
        }
        return idRefFixLinks;
    }

    /**
     * Converts parameter names for bindings between the old and new unit, mapping names across the
     * "data." and "Array" forms when either side is a Details element.
     */
    private static class ParameterConversionHelper implements IParameterConversionHelper {
        private final String[] oldIdsToUseForParamConversion;
        private final IPluginComponent<?> oldUnit;
        private final IPluginComponent<?> newUnit;

        public ParameterConversionHelper(IPluginComponent<?> newUnit,
                                         IPluginComponent<?> oldUnit) {
            this.oldUnit = oldUnit;
            this.newUnit = newUnit;
            // The replaceable ids are computed once, from the old unit's DOM element; the cast
            // requires the old unit to be an MFElement.
            oldIdsToUseForParamConversion = WRClipboardContext.getIdsArrayForLinkParamReplace(((MFElement) oldUnit).getDOMElement(), null);
        }

        @Override
        public String convert(String oldName, Map<String, String> oldId2newIdMap) {
            // An empty name skips the renaming and goes straight to computeNewValue.
            if (!oldName.equals("")) {
                if ("Details".equals(oldUnit.getQName().getQualifiedName())) {
                    String tempV = oldName;
                    // Converting away from Details: "data.name" becomes "nameArray"; names without
                    // the prefix are unchanged.
                    if (tempV.startsWith("data.")) {
                        tempV = new StringBuilder().append(StringUtils.substringAfter(tempV, "data."))
                                .append("Array").toString();
                        oldName = tempV;
                    }
                } else if ("Details".equals(newUnit.getQName().getQualifiedName())) {
                    String tempV = oldName;
                    // Converting into Details: "nameArray" becomes "data.name".
                    // substringBeforeLast cuts at the last "Array".
                    if (tempV.endsWith("Array")) {
                        tempV = new StringBuilder().append("data.")
                                .append(StringUtils.substringBeforeLast(tempV, "Array"))
                                .toString();
                        oldName = tempV;
                    }
                }
            }
            // Ids are replaced with '.' as separator, using only the ids computed from the old
            // unit.
            return MFAbstractClipboardContext.computeNewValue(oldName, '.', oldId2newIdMap, oldIdsToUseForParamConversion, false);
        }
    }
}
