/*
 * Holds one input description read from an XML element: its "name" attribute, or an empty string
 * when absent, and the element's text as the description. Both values are captured once, in the
 * constructor.
 */
package com.cyderex.ide.units.internal.core;

import com.cyderex.ide.units.core.IInputDescription;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;

import org.dom4j.Element;

public class InputDescription extends AbstractPluginModelElement implements IInputDescription {

  private String name;
  private String descr;

  public InputDescription(Element elem, IPluginModel unitModel, IPluginModelElement parent) {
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
