/*
 * Creates new model elements from a pool node and places them relative to a target grid cell
 * through ElementsPlacer. Validity is decided once in the constructor by preTest and cached, while
 * element creation is deferred and happens at most once, so execution and selection reuse the same
 * instances. The static preTest and createNewElements are also used by
 * PlaceNewElementIntoGridContainerCommand and PlaceNewElementIntoLayoutPart.
 */
package com.cyderex.ide.ui.grid.grsys.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.grid.GridCell;
import com.cyderex.ide.core.grid.grsys.converter.GridType;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.grid.grsys.editparts.PlacingZone;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.GridTreeLabelProvider;
import com.cyderex.ide.ui.grid.views.GridTreeNodes;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class PlaceNewElementCommand extends AbstractPlaceElementsCommand {
    private final Object poolNode;
    /**
     * Cached result of preTest; canExecute returns only this.
     */
    private final boolean prePoolNodeValidation;
    /**
     * The target's model cell, handed to the element factory together with the pool node.
     */
    private final IMFElement columnCountOwner;
    /**
     * Null until the first getNewElements call creates the elements.
     */
    private Collection<IMFElement> newElements;

    /**
     * The constructor is private; instances come from here so the grid viewer is always set from
     * conf.
     */
    public static final PlaceNewElementCommand get(Object poolNode,
            GridCell myTargetCell, PlacingZone placingZone,
            GrSysViewPageConfiguration conf) {
        final PlaceNewElementCommand cmd = new PlaceNewElementCommand(poolNode,
                myTargetCell, placingZone);
        cmd.setEditPartViewer(conf.getGridGraphicalViewer());
        return cmd;
    }

    private PlaceNewElementCommand(Object poolNode, GridCell myTargetCell,
            PlacingZone placingZone) {
        super(myTargetCell, placingZone);
        this.poolNode = poolNode;
        Preconditions.checkNotNull(poolNode);
        this.columnCountOwner = myTargetCell.modelCell;
        Preconditions.checkNotNull(this.columnCountOwner);

        this.setLabel("Place "
                + GridTreeLabelProvider.INSTANCE.getText(poolNode));
        prePoolNodeValidation = preTest(poolNode, myTargetCell, placingZone);
    }

    static boolean preTest(Object poolNode, GridCell myTargetCell,
            PlacingZone placingZone) {
        if (!ElementByPoolNodeFactory.isSupported(poolNode)) {
            return false;
        }
        // Only targets whose parent grid is GRID-type accept new elements.
        if (GridType.GRID != GridType.getParentGridType(myTargetCell.modelCell)) {
            return false;
        }
        if (poolNode instanceof GridTreeNodes.Spacer) {
            if (placingZone == PlacingZone.INSIDE) {
                return false;
            }
            // Spacers are rejected INSIDE, to the RIGHT, and to the LEFT of an empty cell; for
            // example a spacer LEFT of a non-empty cell passes these checks and goes on to the
            // replacing-mode test.
            if (placingZone == PlacingZone.RIGHT || (placingZone == PlacingZone.LEFT && myTargetCell.modelCell
                    .isEmpty())) {
                return false;
            }
        }

        if (ReplacingMode.computeMode(null, myTargetCell, placingZone) == null) {
            return false;
        }
        return true;
    }

    @Override
    public boolean canExecute() {
        if (!prePoolNodeValidation) {
            return false;
        }

        return true;
    }

    private Collection<IMFElement> getNewElements() {
        if (newElements == null) {
            newElements = createNewElements(poolNode, columnCountOwner);
            Preconditions.checkNotNull(newElements);
        }
        return newElements;
    }

    /**
     * Returns an unmodifiable set: a Spacer gives a set whose single entry is null, an
     * IAlternative one element per page, a custom location node an empty set, any other supported
     * node one element, and an unsupported node an empty set.
     */
    public static Collection<IMFElement> createNewElements(Object poolNode,
            IMFElement columnCountOwner) {
        Set<IMFElement> elements = Sets.newHashSet();
        if (poolNode instanceof GridTreeNodes.Spacer) {
            elements.add(null);
        } else if (poolNode instanceof IAlternative) {
            IAlternative alt = (IAlternative) poolNode;
            for (IPage pg : alt.getPageList()) {
                IMFElement newElement = ElementByPoolNodeFactory.get(pg,
                        columnCountOwner);
                Preconditions.checkNotNull(newElement);
                elements.add(newElement);
            }
        } else if (poolNode instanceof GridTreeNodes.CustomLocationGridTreeNode) {
            // no element is created for custom locations
        } else if (ElementByPoolNodeFactory.isSupported(poolNode)) {
            IMFElement newElement = ElementByPoolNodeFactory.get(poolNode,
                    columnCountOwner);
            Preconditions.checkNotNull(newElement);
            elements.add(newElement);
        }
        return Collections.unmodifiableSet(elements);
    }

    protected void doExecute(List<IMFOperation> undoOperations,
            List<IMFOperation> redoOperations, IMFRootElement rootElement,
            MFUpdater.MFUpdaterDebugInfo debugInfo) {
        Preconditions.checkState(canExecute());
        // An empty element set, as a custom location node yields, fails this argument check
        // instead of executing.
        Preconditions.checkArgument(!getNewElements().isEmpty());

        new ElementsPlacer(getNewElements(), myTargetCell,
                ReplacingMode.REPLACE_CONTENT_ELEMENTS_TOGETHER, placingZone)
                .place(undoOperations, redoOperations, rootElement,
                        this.getClass(), debugInfo);
    }

    /**
     * A single new element is returned for selection, which for a spacer is null itself; several
     * elements, such as a multi-page alternative, give null.
     */
    protected Object getNewSelectedElement() {
        return getNewElements().size() == 1 ? getNewElements().iterator().next()
                : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getLabel() + " in "
                + placingZone + "]";
    }
}
