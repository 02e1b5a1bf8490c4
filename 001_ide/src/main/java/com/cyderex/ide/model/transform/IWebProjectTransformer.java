/*
 * Contract for a transformer with an ordered, editable list of steps that runs one or several
 * Inputs through them and reports progress to the given monitor.
 */
package com.cyderex.ide.model.transform;

import com.cyderex.commons.dom4j.transform.InvalidInputException;
import com.cyderex.commons.dom4j.transform.Step;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IWebProjectTransformer {
    public void addStep(Step step);

    public void addStepAfter(Step previous, Step step);

    public void addStepBefore(Step next, Step step);

    public void addStepAt(int index, Step step);

    public void removeStep(Step step);

    public void transform(Input input, IProgressMonitor monitor)
        throws InvalidInputException;

    public void transform(Iterable<Input> inputs,
                          IProgressMonitor monitor)
        throws InvalidInputException;
}
