package com.cyderex.commons.mf.ui.editors.script;

import org.eclipse.core.runtime.IPath;

/**
 * Chooses the editor configuration of a file by its path.
 */
public interface IPathPredicate {

	boolean apply(IPath path);
}
