/*
 * Lays out a module view as stacked grids. Content, action and hybrid module definitions, sorted
 * by name, fill a near-square grid first, and module packages, sorted by name, fill a second grid
 * below it. Each package is laid out recursively before it is placed, and its node is then resized
 * to enclose its own contents, so its final width and height are known when the parent positions
 * it. Node x and y are set as centres, worked out from a running left edge and a running top edge.
 */
package com.cyderex.ide.ui.formatter;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.ide.model.IModulePackage;
import com.cyderex.ide.model.IModuleView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

class ModuleViewFormatter extends AbstractElementFormatter {

    private static final int H_PADDING = 40;
    private static final int V_PADDING = 40;

    public ModuleViewFormatter(Map<IMFElement, Node> nodeMap, Map<IMFElement, Edge> connectionMap) {
        super(nodeMap, connectionMap);
    }

    @Override
    protected void doLayout(IMFElement element) {
        doLayout(element, false);
    }

    private void doLayout(IMFElement container, boolean updateContainer) {
        int containerHeight = 0;
        int containerWidth = 0;
        List<IMFElement> elements = container.selectElements("ContentModuleDefinition|ActionDefinition|HybridModuleDefinition");
        List<IMFElement> packages = container.selectElements("ModulePackage");

        if (!elements.isEmpty()) {
            Collections.sort(elements, NAME_COMPARATOR);
            int index = 0;
            // The grid has floor(sqrt(n)) + 1 rows and as many slots per row, so it always has
            // more slots than elements; for 5 elements sqrt gives 2, the grid is 3 by 3, and the
            // rows hold 3, 2 and 0 elements.
            int squareSize = (int) Math.sqrt(elements.size()) + 1;
            int rowLength = squareSize;

            // A container that is not a package gets a 20-pixel top and left margin; inside a
            // package the grid starts at 0.
            containerHeight += container instanceof IModulePackage ? 0 : 20;

            for (int i = 0; i < squareSize; i++) {
                int leftX = container instanceof IModulePackage ? 0 : 20;
                int rowHeight = 0;
                for (int e = 0; e < rowLength; e++) {
                    if (index < elements.size()) {
                        Node node = getNode(elements.get(index++));
                        node.x = leftX + node.width / 2;
                        node.y = containerHeight + node.height / 2;
                        rowHeight = Math.max(rowHeight, node.height);
                        leftX += node.width + H_PADDING;
                    }
                }
                // Empty rows still add V_PADDING, so with 5 elements 30 high the height runs 20,
                // 90, 160, 200, and the package grid then starts at 200.
                containerHeight += rowHeight + V_PADDING;
                // leftX ends after the trailing H_PADDING, so the width includes that last gap.
                containerWidth = Math.max(containerWidth, leftX);
            }
        }

        if (!packages.isEmpty()) {
            Collections.sort(packages, NAME_COMPARATOR);
            int index = 0;
            int squareSize = (int) Math.sqrt(packages.size()) + 1;

            for (int i = 0; i < squareSize; i++) {
                int leftX = container instanceof IModulePackage ? 0 : 20;
                int rowHeight = 0;
                for (int e = 0; e < squareSize; e++) {
                    if (index < packages.size()) {
                        IMFElement modulePackage = packages.get(index++);
                        // The recursive call settles the package node's final size before it is
                        // read below; the position that fixContainer gave the node is then
                        // overwritten here.
                        doLayout(modulePackage, true);
                        Node node = getNode(modulePackage);
                        node.x = leftX + node.width / 2;
                        node.y = containerHeight + node.height / 2;
                        rowHeight = Math.max(rowHeight, node.height);
                        leftX += node.width + H_PADDING;
                    }
                }
                containerWidth = Math.max(containerWidth, leftX);
                containerHeight += rowHeight + V_PADDING;
            }

        }

        if (updateContainer && container instanceof IModulePackage) {
            Node containerNode = getNode(container);
            if (containerNode != null) {
                fixContainer(containerNode, containerWidth, containerHeight);
            }
        }
    }

    private void fixContainer(Node containerNode, int width, int height) {
        // x and y are centres, so shifting by half the size change keeps the left and top edges
        // fixed: a width of 100 grown to 300 moves x by 100.
        containerNode.x += (width - containerNode.width) / 2;
        containerNode.y += (height - containerNode.height) / 2;
        containerNode.width = width;
        containerNode.height = height;
    }

    @Override
    public boolean canBeApplied(IMFElement element) {
        // Applies only when the active graph editor's input is a module view; the element argument
        // is not consulted.
        return MFUIPlugin.getActiveGraphEditor().getGraphEditorInputElement() instanceof IModuleView;
    }
}
