/*
 * Clipboard handler for comments that takes all its behaviour from the text-container base class.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;

import java.util.Map;

public final class CommentClipboardHandler extends AbstractTextContainerClipboardHandler {

    /**
     * Passes the handler registry and public type through unchanged.
     */
    public CommentClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
        super(handlers, publicType);
    }

}
