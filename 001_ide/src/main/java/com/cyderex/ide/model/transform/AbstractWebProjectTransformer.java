/*
 * Wraps a single Transformer so that subclasses can register node handlers and ordered steps, then
 * run Input documents through it. Each run first sums the inputs' node estimates and puts every
 * input in the InputRegistry. It then attaches a ProgressListener with that total for the length
 * of the run and passes the inputs' documents to the transformer. Whether the run succeeds or
 * throws, the listener is detached, the inputs leave the registry and handleTransformDone is
 * called, so the registry holds inputs only while a transform is in progress.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.transform.InvalidInputException;
import com.cyderex.commons.dom4j.transform.NodeHandler;
import com.cyderex.commons.dom4j.transform.NodeInitializer;
import com.cyderex.commons.dom4j.transform.Step;
import com.cyderex.commons.dom4j.transform.TransformListener;
import com.cyderex.commons.dom4j.transform.Transformer;

import java.util.List;

import javax.annotation.Nonnull;

import org.dom4j.Document;
import org.dom4j.NodeFilter;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Simplifies the boilerplate associated with registering step and node
 * handlers with the encapsulated transformer.
 */
public abstract class AbstractWebProjectTransformer
    implements IWebProjectTransformer {

    /**
     * Created once per instance; registered handlers and steps accumulate on it and are reused by
     * every later transform call.
     */
    private final Transformer       transformer;
    private final InputRegistry     inputRegistry = new InputRegistry();

    public AbstractWebProjectTransformer() {
        this.transformer = new Transformer();
    }

    @Nonnull
    protected final Transformer getTransformer() {
        return transformer;
    }

    @Nonnull
    protected final InputRegistry getInputRegistry() {
        return inputRegistry;
    }

    /**
     * Associates the given handler with the given element filter. If the handler
     * implements appropriate interfaces it is also registered as node
     * initializer and transform listener.
     */
    protected final NodeHandler addHandler(NodeFilter filter,
                                           NodeHandler handler) {
        assert filter != null;
        assert handler != null;
        // Registers by runtime type: a handler that also implements NodeInitializer becomes the
        // initializer for the same filter, and one implementing TransformListener is added as a
        // listener that is not tied to the filter.
        transformer.addNodeHandler(filter, handler);
        if (handler instanceof NodeInitializer) {
            transformer.addNodeInitializer(filter, (NodeInitializer) handler);
        }
        if (handler instanceof TransformListener) {
            transformer.addListener((TransformListener) handler);
        }
        return handler;
    }

    public final void addStep(Step step) {
        transformer.addStep(step);
    }

    public final void addStepAfter(Step previous, Step step) {
        transformer.addStepAfter(previous, step);
    }

    public final void addStepBefore(Step next, Step step) {
        transformer.addStepBefore(next, step);
    }

    public final void addStepAt(int index, Step step) {
        transformer.addStepAt(index, step);
    }

    public final void removeStep(Step step) {
        transformer.removeStep(step);
    }

    public final void transform(Input input,
                          IProgressMonitor monitor)
        throws InvalidInputException {
        // A single input takes the same path as a batch of one.
        doTransform(ImmutableList.of(input), monitor);
    }

    public final void transform(Iterable<Input> inputs,
                          IProgressMonitor monitor)
        throws InvalidInputException {
        doTransform(inputs, monitor);
    }

    private void doTransform(Iterable<Input> inputs,
                          IProgressMonitor monitor)
        throws InvalidInputException {
        int totNodesEstimate = 0;
        // The inputs are iterated three times in one run, so the Iterable must yield the same
        // inputs on each pass.
        for (Input input : inputs) {
            int nodesEstimate = input.getNodesEstimate();
            // A negative estimate throws IllegalStateException before any document is transformed.
            // Example: estimates of 100 and 250 give a total of 350 for the ProgressListener.
            Preconditions.checkState(nodesEstimate >= 0);
            totNodesEstimate += nodesEstimate;
            inputRegistry.add(input);
        }
        ProgressListener progressListener = new ProgressListener(monitor,
            totNodesEstimate);
        // Added per run and removed in finally, so one run's progress never reaches another run's
        // monitor.
        transformer.addListener(progressListener);
        try {
            List<Document> documents = Lists.newArrayList();
            for (Input input : inputs) {
                documents.add(input.getDocument());
            }
            transformer.transform(documents);
        } finally {
            // Runs even when the transformer throws, so the shared Transformer and InputRegistry
            // are back to their pre-run state before the exception leaves; handleTransformDone
            // runs last, after the inputs are gone from the registry.
            transformer.removeListener(progressListener);
            for (Input input : inputs) {
                inputRegistry.remove(input);
            }
            handleTransformDone();
        }
    }

    /**
     * Subclasses may override for taking actions once transformation is done
     * (successful or not).
     */
    protected void handleTransformDone() {
        // Nothing to do
    }

}
