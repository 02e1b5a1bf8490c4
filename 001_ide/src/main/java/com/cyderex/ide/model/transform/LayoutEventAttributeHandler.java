/*
 * Lists the layout event ids that the layout model offers for a unit, and treats a node's whole
 * value as one reference to check against them. The parent class calls both hooks; this class only
 * points its model context at the unit first.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.model.query.Context;

import java.util.List;

/**
 * A node handler for layout events.
 */
final class LayoutEventAttributeHandler extends AbstractLayoutComponentPartDirtyRefAttributeHandler {
    
    private final Context modelContext;
    
    public LayoutEventAttributeHandler(final InputRegistry inputRegistry,
            final ElementRetrieverProvider elementRetrieverProvider, final Context modelContext) {
        super(inputRegistry, elementRetrieverProvider);
        this.modelContext = Preconditions.checkNotNull(modelContext);
    }
    
    @Override
    protected List<String> computePossibleValues(final UnitContext unitContext) {
        try {
            // Both setters run before the query, so ids are resolved against this unit's retriever
            // and project dir rather than a previous caller's.
            this.modelContext.setElementRetriever(unitContext.getElementRetriever());
            this.modelContext.setProjectDir(unitContext.getProjectDir());
            return this.modelContext.getExplorer().layoutModel().getAvailableLayoutEventIds(
                    unitContext.getUnit());
        } catch (final Throwable e) {
            // Checked exceptions are wrapped in a RuntimeException, because the override declares
            // none; unchecked ones pass through unchanged.
            throw Throwables.propagate(e);
        }
    }
    
    @Override
    protected Iterable<SplitMatcher.Match> getDirtyValues(final NodeContext node) {
        return ImmutableList.<SplitMatcher.Match> of(WholeMatch.of(node.getValue()));
    }
}
