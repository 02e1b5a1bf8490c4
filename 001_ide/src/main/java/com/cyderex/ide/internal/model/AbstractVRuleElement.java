/*
 * Abstract base for rule elements that lists those of its children which implement ISubVRule,
 * adding to what WebMLElement provides.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.ISubVRule;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public abstract class AbstractVRuleElement extends WebMLElement implements
    IAbstractVRuleElement {

  public AbstractVRuleElement(final Element elem, final String modelId) {
    super(elem, modelId);
  }

  /**
   * @return All children inheriting from ISubVRule
   */
  @SuppressWarnings("unchecked")
  public List<ISubVRule> getSubVRuleList() {
    // The list is typed as ISubVRule before it is filtered, so it may briefly hold other elements.
    // Iterator.remove below needs the list returned by selectElements to be modifiable.
    List<ISubVRule> elems = selectElements("*", null);
    for (Iterator<ISubVRule> i = elems.iterator(); i.hasNext();) {
      if (!(i.next() instanceof ISubVRule)) {
        i.remove();
      }
    }
    return elems;
  }
}
