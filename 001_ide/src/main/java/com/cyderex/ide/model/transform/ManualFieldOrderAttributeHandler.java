/*
 * Checks the ids written in the manualFieldOrder attribute against the layout field ids that the
 * layout model offers for a unit. The value goes through the whitespace splitter, so an ordered
 * list of field ids gives one match per piece, not one for the whole string.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.model.query.Context;

import java.util.List;

/**
 * A node handler for the manualFieldOrder attribute.
 */
final class ManualFieldOrderAttributeHandler extends AbstractLayoutComponentDirtyRefAttributeHandler {
    
    private final Context modelContext;
    
    ManualFieldOrderAttributeHandler(final InputRegistry inputRegistry,
            final ElementRetrieverProvider elementRetrieverProvider, final Context modelContext) {
        super(inputRegistry, elementRetrieverProvider);
        this.modelContext = Preconditions.checkNotNull(modelContext);
    }
    
    @Override
    protected List<String> computePossibleValues(final UnitContext unitContext) {
        try {
            // The context is reset from this unit on each call, so answers never come from a unit
            // that was set earlier.
            this.modelContext.setElementRetriever(unitContext.getElementRetriever());
            this.modelContext.setProjectDir(unitContext.getProjectDir());
            return this.modelContext.getExplorer().layoutModel().getAvailableLayoutFieldIds(
                    unitContext.getUnit());
        } catch (final Throwable e) {
            // Checked failures become a RuntimeException; unchecked ones pass through unchanged.
            throw Throwables.propagate(e);
        }
    }
    
    @Override
    protected Iterable<SplitMatcher.Match> getDirtyValues(final NodeContext node) {
        return SplitMatchers.WHITESPACE_SPLITTER.split(node.getValue());
    }
}
