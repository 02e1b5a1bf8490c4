/*
 * Checks the ids written in the manualEventOrder attribute against the layout event ids that the
 * layout model offers for a unit. Because the value goes through the whitespace splitter, an
 * ordered list of event ids gives one match per piece, not one for the whole string.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.model.query.Context;

import java.util.List;

/**
 * A node handler for the manualEventOrder attribute.
 */
final class ManualEventOrderAttributeHandler extends AbstractLayoutComponentDirtyRefAttributeHandler {
    
    private final Context modelContext;
    
    ManualEventOrderAttributeHandler(final InputRegistry inputRegistry,
            final ElementRetrieverProvider elementRetrieverProvider, final Context modelContext) {
        super(inputRegistry, elementRetrieverProvider);
        this.modelContext = Preconditions.checkNotNull(modelContext);
    }
    
    @Override
    protected List<String> computePossibleValues(final UnitContext unitContext) {
        try {
            // Both setters must run before the explorer is queried, since the context keeps
            // whatever unit was set last.
            this.modelContext.setElementRetriever(unitContext.getElementRetriever());
            this.modelContext.setProjectDir(unitContext.getProjectDir());
            return this.modelContext.getExplorer().layoutModel().getAvailableLayoutEventIds(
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
