/*
 * Browser-control singleton registered under "GetIdentity" that replies with a product identity
 * string.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.browsercontrol.BrowserControlActionResultHelper;
import com.cyderex.commons.startup.ProductUtils;
import com.cyderex.commons.startup.WRUIStartupPlugin;

import java.util.Map;

public final class GetBrowserServerIdentityAction extends BrowserControlActionResultHelper.AbstractBrowserControlAction {
	public static final BrowserControlActionResultHelper.IBrowserControlAction INSTANCE = new GetBrowserServerIdentityAction();

	private GetBrowserServerIdentityAction() {
		super("GetIdentity");
	}

	@Override
	public BrowserControlActionResultHelper.IBrowserControlActionResult execute(Map<String, String> parameters) {
		// The parameters are ignored; the reply is a fixed prefix, the edition label and
		// ProductUtils.VERSION separated by single spaces, and it is always marked successful.
		String response = new StringBuilder("CydeRex ").append(WRUIStartupPlugin.EDITION_ID.label).append(" ").append(ProductUtils.VERSION).toString();
		return BrowserControlActionResultHelper.getBrowserControlActionResult(response, true);
	}
}
