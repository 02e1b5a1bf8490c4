package com.cyderex.commons.mf.operations;

/**
 * Copies and pastes the elements of one public type (see {@link AbstractMFClipboardHandler}).
 */
public interface IMFClipboardHandler {
}
