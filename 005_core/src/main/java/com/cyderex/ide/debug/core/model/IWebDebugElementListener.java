/*
 * Receives debug events for one debug model identifier: session start and disconnect, stack frame
 * changes per thread, and variables born, died or changed per frame. Each variable event passes
 * the affected variables together with the frame's full list.
 */
package com.cyderex.ide.debug.core.model;

import com.cyderex.debug.ModelURI;
import com.cyderex.debug.protocol.VariablePart;

import java.util.List;

public interface IWebDebugElementListener {

    /**
     * Gives the name and model location for a ModelURI; getVariablePropertiesProvider returns one
     * per debug target, and the two compute methods take it as input.
     */
    public interface IVariablePropertiesProvider {

        String getVariableName(ModelURI modelURI);
        
        String getVariableModelLocation(ModelURI modelURI);

    }

    String getModelIdentifier();
    
    void notifyStackFramesChanged(WebThread thread, List<WebStackFrame> newStackFrames, List<WebStackFrame> diedStackFrames);
    
    void notifyBornVariables(WebStackFrame stackFrame, List<WebVariable> bornFrames, List<WebVariable> variables);
    
    void notifyDiedVariables(WebStackFrame stackFrame, List<WebVariable> diedVariables, List<WebVariable> variables);

    void notifyChangedVariables(WebStackFrame stackFrame, List<WebVariable> changedVariables, List<WebVariable> variables);

    void notifyDebugStarted(WebDebugTarget debugTarget);

    void notifyDebugDisconnected(WebDebugTarget debugTarget);

    String computeVariableName(VariablePart variablePart, IVariablePropertiesProvider propertiesProvider);
    
    String computeVariableModelLocation(VariablePart variablePart, IVariablePropertiesProvider propertiesProvider);

    IVariablePropertiesProvider getVariablePropertiesProvider(WebDebugTarget debugTarget);
    
}
