/*
 * Clipboard handling for layout cells. Copies row and column span alongside the base
 * layout-location attributes. Lets the active layout system decide whether a cell may be cut.
 * Delegates copy-info contribution to the grid system.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.core.grid.managers.LayoutSystemManager;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.ICell;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CellClipboardHandler extends AbstractLayoutLocationClipboardHandler {

    public CellClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    /**
     * Both span attributes are tagged as layout data in the layout property group.
     */
    @Override
    void fillLayoutLocationAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
        list.add(new ClipboardAttributeDescriptor("rowspan", "Row Span", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
        list.add(new ClipboardAttributeDescriptor("colspan", "Column Span", WebMLDocAttributeType.LAYOUT, WebMLPropertyGroup.LAYOUT));
    }
    
    /**
     * When a layout system is active, its verdict decides alone; the base check runs only when
     * there is none.
     */
    @Override
    public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
        ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(elem);
        if (layoutSystem != null) {
            // The cast assumes this handler receives only ICell elements.
            return layoutSystem.canCutCell((ICell)elem);
        }
    	return super.canCut(elem, elems);
    }
    
    /**
     * Delegates to the static form so the same logic can run without a handler instance.
     */
    public void contribute(ClipboardElementSet.CopyInfoContributor copyInfoContributor, IMFElement elem, ClipboardElement clipboardElement) {
    	doContribute(copyInfoContributor, elem, clipboardElement);
    }
    
    static void doContribute(ClipboardElementSet.CopyInfoContributor copyInfoContributor, IMFElement elem, ClipboardElement clipboardElement) {
        ILayoutSystem layoutSystem = LayoutSystemManager.INSTANCE.getCurrentLayoutSystem(elem);
        // Only a grid system adds copy info; other layout systems, or none, leave the contributor
        // untouched.
        if (layoutSystem instanceof GridSystem) {
            GridSystem gridSystem = (GridSystem)layoutSystem;
        	gridSystem.contributeToCopyInfoContributor(copyInfoContributor, elem, clipboardElement);
        }
    }
}
