package com.cyderex.commons.eclipse.ui.launching;

import java.util.Collection;

import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;

/** Default values of some (static) launch attributes, in a context. */
public interface IWidgetLaunchBindingDefaultProvider {

	/** The static attributes it has defaults for. */
	Collection<ILaunchAttributeProvider> getAttributes();

	/** The default of the attribute in the context; null for none. */
	IWidgetLaunchBindingDefaultValue get(ILaunchAttributeProviderContext context, ILaunchAttributeProvider attribute);
}
