/*
 * Checks the ids written in the manualAttributeOrder attribute against the layout attribute ids
 * that the layout model offers for a unit. Unlike the single-reference layout handlers, this one
 * passes the value through the whitespace splitter, so an ordered list of ids yields one match per
 * piece.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.model.query.Context;

import java.util.List;

/**
 * A node handler for the manualAttributeOrder attribute.
 */
final class ManualAttributeOrderAttributeHandler extends AbstractLayoutComponentDirtyRefAttributeHandler {
    
    private final Context modelContext;
    
    ManualAttributeOrderAttributeHandler(final InputRegistry inputRegistry,
            final ElementRetrieverProvider elementRetrieverProvider, final Context modelContext) {
        super(inputRegistry, elementRetrieverProvider);
        this.modelContext = Preconditions.checkNotNull(modelContext);
    }
    
    @Override
    protected List<String> computePossibleValues(final UnitContext unitContext) {
        try {
            // The reused context is pointed at this unit before the query; without this the
            // explorer would answer for whatever unit was set last.
            this.modelContext.setElementRetriever(unitContext.getElementRetriever());
            this.modelContext.setProjectDir(unitContext.getProjectDir());
            return this.modelContext.getExplorer().layoutModel().getAvailableLayoutAttributeIds(
                    unitContext.getUnit());
        } catch (final Throwable e) {
            // Checked failures from the model query become a RuntimeException; unchecked ones are
            // rethrown as they are.
            throw Throwables.propagate(e);
        }
    }
    
    @Override
    protected Iterable<SplitMatcher.Match> getDirtyValues(final NodeContext node) {
        return SplitMatchers.WHITESPACE_SPLITTER.split(node.getValue());
    }
}
