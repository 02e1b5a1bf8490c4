package com.cyderex.ide.ui.editors;

/**
 * WebML web view specialized implementation of
 * {@link org.eclipse.gef.requests.CreationFactory} used by commands.
 */
public abstract class WebViewToolCommandCreationFactory
		extends
		AbstractCydeRexViewToolCommandCreationFactory {
}
