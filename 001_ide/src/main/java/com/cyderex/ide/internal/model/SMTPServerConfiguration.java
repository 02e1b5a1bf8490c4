/*
 * Wraps a dom4j element as an SMTP server configuration model element. It adds nothing to
 * WebMLElement beyond its QName, built from "SMTPServerConfiguration" and "webml", and the
 * ISMTPServerConfiguration public type.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ISMTPServerConfiguration;

import org.dom4j.Element;
import org.dom4j.QName;

public class SMTPServerConfiguration extends WebMLElement implements
    ISMTPServerConfiguration {
  public static final QName QNAME = getQName("SMTPServerConfiguration", //$NON-NLS-1$
      "webml"); //$NON-NLS-1$

  private static final Class<ISMTPServerConfiguration> PUBLIC_TYPE = ISMTPServerConfiguration.class;

  public SMTPServerConfiguration(Element elem, String modelId) {
    super(elem, modelId);
  }

  @Override
  public Class<ISMTPServerConfiguration> getPublicType() {
    return PUBLIC_TYPE;
  }
}
