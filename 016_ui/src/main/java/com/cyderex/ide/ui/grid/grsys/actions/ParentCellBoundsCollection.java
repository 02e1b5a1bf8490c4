/*
 * Gets each clipboard element's parent cell bounds from the set's copy info, along with the
 * smallest row and column index among them. The paste action and its checker subtract these
 * minimums to place the pasted block relative to its top-left corner.
 */
package com.cyderex.ide.ui.grid.grsys.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.ide.core.grid.managers.GridSystem;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

public final class ParentCellBoundsCollection {

    /**
     * Read-only view, keyed by clipboard element.
     */
    public final Map<ClipboardElement, GridSystem.ParentCellBounds> map;
    public final int minRowIndex;
    public final int minColumnIndex;

    private ParentCellBoundsCollection(
            Map<ClipboardElement, GridSystem.ParentCellBounds> map,
            int minRowIndex, int minColumnIndex) {

        this.minRowIndex = minRowIndex;
        this.minColumnIndex = minColumnIndex;

        Preconditions.checkNotNull(map);

        // Wrapped as unmodifiable, so the map cannot be changed through this public field.
        this.map = Collections.unmodifiableMap(map);
    }

    /**
     * Collects the parent cell bounds of every clipboard element and their
     * minimum row and column indexes.
     * 
     * @param clipboardElementSet
     * @return
     */
    public static final ParentCellBoundsCollection get(
            @Nonnull ClipboardElementSet clipboardElementSet) {

        // They start at the maximum so the first element's indices replace them; with no elements
        // they stay at Integer.MAX_VALUE and the map is empty.
        int minRowIndex = Integer.MAX_VALUE;
        int minColumnIndex = Integer.MAX_VALUE;

        Map<ClipboardElement, GridSystem.ParentCellBounds> map = Maps
                .newHashMap();

        for (ClipboardElement srcElem : clipboardElementSet.elements) {

            final Collection<?> contributions = clipboardElementSet.copyInfoContributor
                    .get(srcElem);
            if (contributions == null || contributions.isEmpty()) {
                throw new RuntimeException("Contributions not found for "
                        + srcElem.copy.asXML());
            }

            GridSystem.ParentCellBounds bounds = null;
            // Only the first ParentCellBounds among the contributions is used; the rest are
            // ignored.
            for (Object contribution : contributions) {
                if (contribution instanceof GridSystem.ParentCellBounds) {
                    bounds = (GridSystem.ParentCellBounds) contribution;
                    break;
                }
            }

            map.put(srcElem, bounds);

            // E.g. elements at (2,5) and (4,1) give minimums of row 2 and column 1.
            minRowIndex = Math.min(minRowIndex, bounds.rowIndex);
            minColumnIndex = Math.min(minColumnIndex, bounds.columnIndex);
        }

        if (!clipboardElementSet.elements.isEmpty()) {
            Preconditions.checkState(!map.isEmpty());
        }

        return new ParentCellBoundsCollection(map, minRowIndex, minColumnIndex);
    }
}
