/*
 * Lists the layout attribute ids that the layout model offers for a unit, and treats a node's
 * whole value as one reference to check against them. The parent class calls both hooks; this
 * class only points its model context at the unit before the query.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.model.query.Context;

import java.util.List;

/**
 * A node handler for layout attributes.
 */
final class LayoutAttributeAttributeHandler extends AbstractLayoutComponentPartDirtyRefAttributeHandler {
    
    private final Context modelContext;
    
    LayoutAttributeAttributeHandler(final InputRegistry inputRegistry,
            final ElementRetrieverProvider elementRetrieverProvider, final Context modelContext) {
        super(inputRegistry, elementRetrieverProvider);
        this.modelContext = Preconditions.checkNotNull(modelContext);
    }
    
    @Override
    protected List<String> computePossibleValues(final UnitContext unitContext) {
        try {
            // The context object lives across calls, so the retriever and project dir are reset
            // from each unit before the explorer reads the layout model.
            this.modelContext.setElementRetriever(unitContext.getElementRetriever());
            this.modelContext.setProjectDir(unitContext.getProjectDir());
            return this.modelContext.getExplorer().layoutModel()
                    .getAvailableLayoutAttributeIds(unitContext.getUnit());
        } catch (final Throwable e) {
            throw Throwables.propagate(e);
        }
    }
    
    @Override
    protected Iterable<SplitMatcher.Match> getDirtyValues(final NodeContext node) {
        return ImmutableList.<SplitMatcher.Match> of(WholeMatch.of(node.getValue()));
    }
}
