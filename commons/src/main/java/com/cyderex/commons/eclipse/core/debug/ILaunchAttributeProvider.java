package com.cyderex.commons.eclipse.core.debug;

/** An attribute of launch configurations, stored under its key. */
public interface ILaunchAttributeProvider {

	String getKey();
}
