package com.cyderex.ide.internal.model;

import com.cyderex.ide.model.ISubProject;

import org.dom4j.Element;
import org.dom4j.QName;

/** SubProject model element implementation. */
public final class SubProject extends WebMLElement implements ISubProject {

  /** QName of this element. */
  public static final QName QNAME = getQName("SubProject");

  /** Public type of this element. */
  private static final Class<ISubProject> PUBLIC_TYPE = ISubProject.class;

  /**
   * Constructor.
   *
   * @param elem   DOM element.
   * @param modelId model identifier.
   */
  public SubProject(Element elem, String modelId) {
    super(elem, modelId);
  }

  /**
   * {@inheritDoc}
   *
   * @see IWebMLElement#getPublicType()
   */
  @Override
  public final Class<ISubProject> getPublicType() {
    // Always the interface class, shared by every instance, so callers see the model type and not
    // this implementation class.
    return PUBLIC_TYPE;
  }
}
