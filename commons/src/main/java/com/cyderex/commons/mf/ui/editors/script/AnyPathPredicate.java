/*
 * Always matches, so it takes any path earlier predicates leave.
 */
package com.cyderex.commons.mf.ui.editors.script;

import org.eclipse.core.runtime.IPath;

/**
 * Accepts every path.
 */
public class AnyPathPredicate implements IPathPredicate {

	@Override
	public boolean apply(IPath path) {
		return true;
	}
}
