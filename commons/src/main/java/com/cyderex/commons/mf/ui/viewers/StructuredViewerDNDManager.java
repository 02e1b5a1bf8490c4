package com.cyderex.commons.mf.ui.viewers;

/**
 * The drag-and-drop reordering of viewers, under its MF UI name (the same thing as
 * {@link com.cyderex.commons.eclipse.ui.viewers.StructuredViewerDNDManager}).
 */
public class StructuredViewerDNDManager extends com.cyderex.commons.eclipse.ui.viewers.StructuredViewerDNDManager {
}
