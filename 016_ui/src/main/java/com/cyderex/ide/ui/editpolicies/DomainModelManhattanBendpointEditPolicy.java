/*
 * Manhattan bendpoint policy for domain model connections: a loop connection gets no bendpoint
 * handles, and every other connection defers to the base policy.
 */
package com.cyderex.ide.ui.editpolicies;

import com.cyderex.commons.mf.ui.editpolicies.ManhattanBendpointEditPolicy;
import com.cyderex.commons.mf.ui.figures.FigureHelper;

import java.util.Collections;
import java.util.List;

public final class DomainModelManhattanBendpointEditPolicy extends
        ManhattanBendpointEditPolicy {

    public DomainModelManhattanBendpointEditPolicy(String bendpointsQName) {
        super(bendpointsQName);
    }

    @Override
    protected List<ManhattanBendpointCreationHandle> createSelectionHandles() {
        // An empty list means a selected loop shows no handles, so its bendpoints cannot be
        // dragged through this policy.
        if (FigureHelper.isLoopConnection(getConnection())) {
            return Collections.emptyList();
        }
        return super.createSelectionHandles();
    }

}
