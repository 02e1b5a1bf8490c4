package com.cyderex.ide.ui.viewers;

import com.google.common.base.Function;

class WebMLElementLabelProvider$PluginComponentLabelProvider$2 implements
		Function<String, String> {
	final WebMLElementLabelProvider.PluginComponentLabelProvider provider;

	WebMLElementLabelProvider$PluginComponentLabelProvider$2(
			WebMLElementLabelProvider.PluginComponentLabelProvider provider) {
		this.provider = provider;
	}

	/**
	 * Returns the XPath unchanged, except that null becomes the text "null".
	 */
	@Override
	public String apply(String xPath) {
		return new StringBuilder().append(xPath).toString();
	}
}
