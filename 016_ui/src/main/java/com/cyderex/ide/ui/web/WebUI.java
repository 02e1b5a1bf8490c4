/*
 * A lazily created singleton. Its constructor first gets WebCore's default instance, so core setup
 * happens before WebUI is used.
 */
package com.cyderex.ide.ui.web;

import com.cyderex.ide.core.web.WebCore;

public final class WebUI {
	
	/*
	 * INSTANCE 
	 */
	
	private static WebUI instance;
	private WebUI() {
		WebCore.getDefault();
	}
	public static final WebUI getDefault() {
		if (instance == null)
			instance = new WebUI();
		return instance;
	}
	
}
