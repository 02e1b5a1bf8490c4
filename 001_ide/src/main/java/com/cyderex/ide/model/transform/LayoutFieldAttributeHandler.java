/*
 * Lists the layout field ids that the layout model offers for a unit, and treats a node's whole
 * attribute value as one reference to check against them. The parent class calls both hooks, and
 * this class only points its model context at the unit first.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.model.query.Context;

import java.util.List;

/**
 * A node handler for layout fields.
 */
final class LayoutFieldAttributeHandler extends AbstractLayoutComponentPartDirtyRefAttributeHandler {
    
    private final Context modelContext;
    
    LayoutFieldAttributeHandler(final InputRegistry inputRegistry,
            final ElementRetrieverProvider elementRetrieverProvider, final Context modelContext) {
        super(inputRegistry, elementRetrieverProvider);
        // A null context fails here, at construction, instead of on the first query.
        this.modelContext = Preconditions.checkNotNull(modelContext);
    }
    
    @Override
    protected List<String> computePossibleValues(final UnitContext unitContext) {
        try {
            this.modelContext.setElementRetriever(unitContext.getElementRetriever());
            this.modelContext.setProjectDir(unitContext.getProjectDir());
            return this.modelContext.getExplorer().layoutModel().getAvailableLayoutFieldIds(
                    unitContext.getUnit());
        } catch (final Throwable e) {
            throw Throwables.propagate(e);
        }
    }
    
    @Override
    protected Iterable<SplitMatcher.Match> getDirtyValues(final NodeContext node) {
        // Only one match is returned, so a value that holds several ids is still checked as one
        // string.
        return ImmutableList.<SplitMatcher.Match> of(WholeMatch.of(node.getValue()));
    }
}
