/*
 * Running profile element with no members beyond its qualified name.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

public interface IRunningProfile extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "RunningProfile";
}
