/*
 * Holds one output description read from an XML element: its "name" attribute, or an empty string
 * when absent, and the element's text as the description. Both values are captured once, in the
 * constructor.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.IOutputDescription;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;

import org.dom4j.Element;

public class OutputDescription extends AbstractPluginModelElement implements IOutputDescription {

  private String name;
  private String descr;

  public OutputDescription(Element elem, IPluginModel unitModel, IPluginModelElement parent) {
    super(unitModel, parent);

    name = elem.attributeValue("name", "");

    descr = elem.getText();
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return descr;
  }

}
