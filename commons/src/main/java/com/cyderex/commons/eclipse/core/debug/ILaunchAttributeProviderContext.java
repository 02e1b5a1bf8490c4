package com.cyderex.commons.eclipse.core.debug;

/** Maps a generic (static) launch attribute to the attribute it stands for in one context. */
public interface ILaunchAttributeProviderContext {

	ILaunchAttributeProvider getAttribute(ILaunchAttributeProvider staticAttribute);
}
