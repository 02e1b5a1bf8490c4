/*
 * Navigates from a model element to the default element it references, as long as the subclass
 * accepts it. No target is returned when the element has no default-element reference, is detached
 * from a root, has no default set, or fails the subclass's check.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IDefaultElement;
import com.cyderex.ide.model.IDefaultElementReference;

import org.eclipse.ui.IWorkbenchPart;

abstract class AbstractGoToDefaultElementAction
    extends WebMLGoToWebModelElementAction {
  /**
   * Constructor
   *
   * @param part The current workbench part
   */
  public AbstractGoToDefaultElementAction(IWorkbenchPart part) {
    super(part);
  }

	/**
	 * @see com.cyderex.commons.mf.ui.actions.GoToMFElementAction#computeTargetXPath(com.cyderex.commons.mf.IMFElement)
	 */
	protected final String computeTargetXPath(IMFElement model) {
	  IDefaultElement defaultElement = getDefaultElement(model);
	  return defaultElement != null ? defaultElement.getXPath() : null;
	}

  protected final IDefaultElement getDefaultElement(IMFElement model) {
    if(!(model instanceof IDefaultElementReference) || model.getRootElement() == null) {
      return null;
    }

    IDefaultElementReference defaultElementReference = (IDefaultElementReference) model;
    IDefaultElement defaultElement = defaultElementReference.getDefaultElement();
    if(defaultElement == null) {
      return null;
    }

    if(valuateDefaultElement(defaultElement)) {
      return defaultElement;
    }

    return null;
  }

  /**
   * Subclass test for whether a found default element is a valid target; returning false makes
   * both lookups return null.
   */
  abstract boolean valuateDefaultElement(IDefaultElement defaultElement);
}
