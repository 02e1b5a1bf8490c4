/*
 * Reference view for events, with all behaviour inherited from the base view.
 */
package com.cyderex.ide.ui.views;

public final class EventReferenceView extends AbstractPluginElementReferenceView {
}
