/*
 * Helper for mobile checks: hands the explorer to the base helper and also keeps its own non-null
 * reference.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.base.Preconditions;
import com.cyderex.ide.model.validation.checks.IfmlCheckHelper;
import com.cyderex.model.query.mobile.MobileExplorer;

public final class MobileCheckHelper extends IfmlCheckHelper {

	private final MobileExplorer xp;
	
	public MobileCheckHelper(MobileExplorer explorer) {
		super(explorer);
		this.xp = Preconditions.checkNotNull(explorer);
	}
}
