package com.cyderex.model.query.webold;

import com.cyderex.model.query.Context;
import com.cyderex.model.query.WebExplorer;

/**
 * The explorer of web projects (and of the enterprise, data model, web model, module, data service
 * and BPM projects built with the same components).
 */
public class OldWebExplorer extends WebExplorer {

	public OldWebExplorer(Context context) {
		super(context);
	}
}
