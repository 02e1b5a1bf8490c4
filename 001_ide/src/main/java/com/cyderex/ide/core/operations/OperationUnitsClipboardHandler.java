/*
 * Handles clipboard work for an operation units container, reusing the generic units-container
 * behaviour.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IOperationUnit;

import java.util.Map;

public class OperationUnitsClipboardHandler extends UnitsContainerClipboardHandler {
    public OperationUnitsClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    @Override
    public Class<? extends IMFElement> getUnitPublicType() {
        return IOperationUnit.class;
    }
}
