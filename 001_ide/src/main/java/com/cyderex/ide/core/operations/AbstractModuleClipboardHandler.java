/*
 * Base clipboard handler for module elements. It passes the handler map and public type up to the
 * container handler, and it treats every element as a top-level view through a final override.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

public abstract class AbstractModuleClipboardHandler extends
        AbstractContainerClipboardHandler {
    public AbstractModuleClipboardHandler(
            Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
            Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

    protected final boolean isTopLevelView(IMFElement element) {
        return true;
    }
}
