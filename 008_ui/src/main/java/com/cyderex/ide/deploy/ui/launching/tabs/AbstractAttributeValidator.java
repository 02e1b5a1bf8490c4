package com.cyderex.ide.deploy.ui.launching.tabs;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProvider;
import com.cyderex.commons.eclipse.core.debug.ILaunchAttributeProviderContext;
import com.cyderex.commons.eclipse.ui.launching.IWidgetLaunchBindingValidator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * An attribute validator.
 *
 */
abstract class AbstractAttributeValidator implements IWidgetLaunchBindingValidator {

  /** the attribute */
  protected final ILaunchAttributeProvider fAttribute;

  /**
   * @param attribute the attribute to validate
   */
  AbstractAttributeValidator(ILaunchAttributeProvider attribute) {
    // The check runs after the assignment. A null attribute still makes the constructor throw a
    // NullPointerException, so fAttribute is never null afterwards.
    fAttribute = attribute;
    Preconditions.checkNotNull(fAttribute);
  }

  /**
   * Returns null when the context has no matching attribute. A CoreException from the subclass
   * check is returned as its status, so callers get a status instead of the exception.
   */
  @Override
  public final IStatus isValid(ILaunchConfiguration conf,
      ILaunchAttributeProviderContext context) {
    ILaunchAttributeProvider attr = getAttribute(context, fAttribute);
    if (attr == null) {
      return null;
    }
    try {
      return isValid(attr, conf);
    } catch (CoreException e) {
      return e.getStatus();
    }
  }

  /**
   * Retrieve an attribute from context.
   */
  ILaunchAttributeProvider getAttribute(
      ILaunchAttributeProviderContext context, ILaunchAttributeProvider attribute) {
    // With no context, the attribute given at construction is validated directly.
    if (context != null) {
      return context.getAttribute(attribute);
    }
    return attribute;
  }

  /**
   * Validates the attribute.
   * 
   * @param attr the attribute
   * @param launchConfiguration the launch configuration
   * @return returns null or the status
   */
  abstract IStatus isValid(ILaunchAttributeProvider attr, ILaunchConfiguration launchConfiguration) throws CoreException;

}
