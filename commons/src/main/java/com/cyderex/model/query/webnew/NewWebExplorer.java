package com.cyderex.model.query.webnew;

import com.cyderex.model.query.Context;
import com.cyderex.model.query.webold.OldWebExplorer;

/**
 * The explorer of IFML web projects (and of the BPM and data service projects built on them);
 * it answers every web query.
 */
public class NewWebExplorer extends OldWebExplorer {

	public NewWebExplorer(Context context) {
		super(context);
	}
}
