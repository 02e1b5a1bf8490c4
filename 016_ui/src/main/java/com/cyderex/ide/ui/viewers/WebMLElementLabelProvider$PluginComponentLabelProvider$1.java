package com.cyderex.ide.ui.viewers;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IWebMLElement;

class WebMLElementLabelProvider$PluginComponentLabelProvider$1 implements
		Function<String, String> {
	final WebMLElementLabelProvider.PluginComponentLabelProvider provider;

	private final IWebMLElement element;

	WebMLElementLabelProvider$PluginComponentLabelProvider$1(
			WebMLElementLabelProvider.PluginComponentLabelProvider provider,
			IWebMLElement element) {
		this.provider = provider;
		this.element = element;
	}

	/**
	 * Gives the label of the element that the XPath selects relative to the owning element.
	 * Returns "?" when the XPath is null or empty, or selects nothing.
	 */
	@Override
	public String apply(String xPath) {
		IMFElement refElem = !Strings.isNullOrEmpty(xPath) ? element
				.selectSingleElement(xPath) : null;
		if (refElem == null)
			return "?"; //$NON-NLS-1$
		return WebMLElementLabelProvider.INSTANCE.getText(refElem);
	}
}
