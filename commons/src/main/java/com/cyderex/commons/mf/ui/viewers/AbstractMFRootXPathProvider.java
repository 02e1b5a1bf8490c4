package com.cyderex.commons.mf.ui.viewers;

/**
 * Base of the root XPath providers of the model kinds.
 */
public abstract class AbstractMFRootXPathProvider implements IMFRootXPathProvider {
}
