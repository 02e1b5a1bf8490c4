/*
 * Clipboard handler for action flows. It copies "code" and "codeRef" as flow attributes and
 * decides whether each copied flow may be pasted at all. A flow is dropped when its "to" target is
 * outside the copied set and is either absent from the project or external connections are
 * excluded. When cardinality checking is on and the target's unit type allows only one success or
 * error flow, a second flow of that kind is also dropped. Remaining flows go through the
 * parameter-flow paste logic.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class ActionFlowClipboardHandler extends ParameterFlowClipboardHandler {
    
    public static final IClipboardAttributeDescriptor CODE_REF = new ClipboardIdRefsAttributeDescriptor("codeRef",
            "Code Reference",
            false,
            ModelDocAttributeType.GENERAL,
            MFCommonPropertyGroup.GENERAL);
    
    public static final IClipboardAttributeDescriptor CODE = new ClipboardAttributeDescriptor("code",
            "Code",
            ModelDocAttributeType.GENERAL,
            MFCommonPropertyGroup.GENERAL) {
        // Marks the "code" attribute as usable by the extra search.
        public boolean canUsedByExtraSearch() {
            return true;
        }
    };

    @Override
    void fillFlowAttributesToCopy(final List<IClipboardAttributeDescriptor> list) {
        // The flow attribute list gets "code" first, then "codeRef".
        list.add(CODE);
        list.add(CODE_REF);
    }

    public ActionFlowClipboardHandler(final Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, final Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }
    
    @Override
    public final Pair<IMFElement, IMFElement> getElementToPaste(Element copy,
                                                                ClipboardContext clipboardContext,
                                                                String pathToUnit,
                                                                IMFElement targetElem,
                                                                String parentId,
                                                                IProgressMonitor monitor) {
        String toIdRef = copy.attributeValue("to");
        // A target id inside the copied set always passes. Otherwise the flow is dropped when the
        // id is unknown in the project or when external connections are excluded. For example, a
        // flow to an existing element outside the copied set survives only if external connections
        // are kept.
        if (!clipboardContext.isUsedInClipboardElementSet(toIdRef)) {
            if (!clipboardContext.isUsedInProject(toIdRef)) {
                return null;
            } else if (clipboardContext.excludeExternalConnections()) {
                return null;
            }
        }
        // Without a resolved unit type the cardinality check is skipped entirely.
        ITopPluginType unitType = UnitHelper.getTopPluginType(targetElem, ComponentsProjectType.getSupportedType(clipboardContext.getProject()));
        if (unitType != null && clipboardContext.checkMultipleCardinality()) {
            String qName = copy.getQualifiedName();
            boolean flagSuccessFlow = "SuccessFlow".equals(qName) && !unitType.isMultipleSuccessFlowCardinality();
            boolean flagErrorFlow = "ErrorFlow".equals(qName) && !unitType.isMultipleErrorFlowCardinality();
            // Example: copying a "SuccessFlow" onto a unit type with single success-flow
            // cardinality whose target already has a "SuccessFlow" child returns null, so nothing
            // is pasted.
            if ((flagSuccessFlow || flagErrorFlow) && targetElem.selectSingleElement(qName) != null) {
                return null;
            }
        }
        // Flows that pass both filters are handled by the parameter-flow paste logic.
        return super.getElementToPaste(copy, clipboardContext, pathToUnit, targetElem, parentId, monitor);
        
    }
}
