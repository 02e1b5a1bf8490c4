package com.cyderex.commons.eclipse.ui.launching;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;

/** Checks a configuration's value for a binding; null or an OK status when it is valid. */
public interface IWidgetLaunchBindingValidator {

	IStatus isValid(ILaunchConfiguration conf, ILaunchAttributeProviderContext context);
}
