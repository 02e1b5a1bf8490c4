/*
 * Reports a MISSING problem on a WebServiceProvider element when both its file and uri attributes
 * are empty or absent; either one alone passes.
 */
package com.cyderex.ide.model.validation.web.checks;

import com.google.common.base.Strings;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.ide.model.validation.web.AbstractWebCheck;

import org.dom4j.Element;

public class WebServiceProviderCheck extends AbstractWebCheck {

  public WebServiceProviderCheck() {
    super("WebServiceProvider");
  }

  @Override
  protected void doCheck(Element webServiceProvider) {
    if (Strings.isNullOrEmpty(webServiceProvider.attributeValue("file")) 
        && Strings.isNullOrEmpty(webServiceProvider.attributeValue("uri"))) {
      // The name defaults to "" so the message still formats when the provider has no name.
      createProblem(StructureProblem.MISSING, "Neither WSDL File nor WSDL URL are specified on Web Service Provider %s.", 
          webServiceProvider.attributeValue("name", "")).add();
    }
  }

}
