package com.cyderex.ide.ui.editors;

/**
 * Site view selection handling; all behaviour comes from InteractionViewSelectionHandler.
 */
public final class SiteViewSelectionHandler extends InteractionViewSelectionHandler {}
