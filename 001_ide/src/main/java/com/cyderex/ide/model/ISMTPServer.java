/*
 * SMTP server element that overrides the property list to return IProperty entries.
 */
package com.cyderex.ide.model;

import com.cyderex.commons.mf.IMFElement;

import java.util.List;

public interface ISMTPServer extends IMFElement, IWebMLElement {

	public static final String QUALIFIED_NAME = "SMTPServer";

	@Override
	public List<IProperty> getPropertyList();
}
