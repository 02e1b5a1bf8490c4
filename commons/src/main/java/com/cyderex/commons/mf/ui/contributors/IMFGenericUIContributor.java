package com.cyderex.commons.mf.ui.contributors;

import org.eclipse.core.runtime.IAdaptable;

/** A UI contributor asked for the interfaces it implements through getAdapter. */
public interface IMFGenericUIContributor extends IAdaptable {
}
