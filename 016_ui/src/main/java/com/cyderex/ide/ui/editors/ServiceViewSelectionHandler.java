/*
 * Service view selection handling, inheriting all behavior from AbstractViewSelectionHandler
 * unchanged.
 */
package com.cyderex.ide.ui.editors;

public final class ServiceViewSelectionHandler extends AbstractViewSelectionHandler {}
