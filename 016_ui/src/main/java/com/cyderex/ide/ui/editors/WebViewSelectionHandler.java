package com.cyderex.ide.ui.editors;

/**
 * Default selection handler for WebML web view graph editor. 
 */
public final class WebViewSelectionHandler
		extends
		InteractionViewSelectionHandler {
}
