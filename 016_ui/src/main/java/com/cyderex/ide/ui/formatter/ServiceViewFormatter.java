/*
 * Lays out a service view as two grids sorted by name: jobs first, starting 40 pixels down, then
 * service ports starting one V_PADDING below where the job grid ends. updateElements places each
 * node by its centre and returns the running height after its last row, padding included.
 */
package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.model.IServiceView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

class ServiceViewFormatter extends AbstractElementFormatter {

    private static final int H_PADDING = 40;
    private static final int V_PADDING = 40;

    public ServiceViewFormatter(Map<IMFElement, Node> nodeMap, Map<IMFElement, Edge> connectionMap) {
        super(nodeMap, connectionMap);
    }

    @Override
    protected void doLayout(IMFElement element) {
        doLayout(element, false);
    }

    private void doLayout(IMFElement container, boolean updateContainer) {
        int vPos = updateElements( container.selectElements("Job"), V_PADDING);
        updateElements( container.selectElements("ServicePort"), vPos + V_PADDING);
    }
    
    private int updateElements(List<IMFElement> elements, int delatY) {
        if (elements.isEmpty()) {
            // With no jobs this 0 makes the ports start at y 40, where the jobs would have
            // started.
            return 0;
        }
        
        int containerHeight = delatY;
        int containerWidth = 0;      
        Collections.sort(elements, NAME_COMPARATOR);
        int index = 0;
        // The grid is near-square as in the module view: 3 jobs 50 high give a 2 by 2 grid with
        // rows of 2 and 1, a height of 40 + 90 + 90 = 220, and ports starting at 260.
        int squareSize = (int) Math.sqrt(elements.size()) + 1;
        for (int i = 0; i < squareSize; i++) {
            int leftX = 0;
            int rowHeight = 0;
            for (int e = 0; e < squareSize; e++) {
                if (index < elements.size()) {
                    IMFElement job = elements.get(index++);
                    Node node = getNode(job);
                    node.x = leftX + node.width/2;
                    node.y = containerHeight + node.height/2;
                    rowHeight = Math.max(rowHeight, node.height);
                    leftX += node.width + H_PADDING;
                }
            }
            containerWidth = Math.max(containerWidth, leftX);
            // Each row, empty or not, adds V_PADDING, so the returned height ends one gap below
            // the last row.
            containerHeight += rowHeight + V_PADDING;
        }

        return containerHeight;
    }

    @Override
    public boolean canBeApplied(IMFElement element) {
        // Applies only when the active graph editor's input is a service view; the element
        // argument is not consulted.
        return MFUIPlugin.getActiveGraphEditor().getGraphEditorInputElement() instanceof IServiceView;
    }
}
