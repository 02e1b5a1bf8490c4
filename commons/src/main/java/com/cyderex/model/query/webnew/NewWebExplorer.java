package com.cyderex.model.query.webnew;

import com.cyderex.model.query.Context;
import com.cyderex.model.query.WebExplorer;

/**
 * The explorer of web client projects (WEB nature, web components).
 */
public class NewWebExplorer extends WebExplorer {

	public NewWebExplorer(Context context) {
		super(context);
	}
}
