package com.cyderex.ide.model.validation.webclient;

import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.IIfmlFixFactory;

/**
 * The interface of a factory of fixes for problems of the Web domain.
 */
public interface IWebFixFactory extends IIfmlFixFactory {

  /*
   * Misconfigured elements
   * --------------------------------------------------
   */

  /**
   * Repairs a misconfigured association identifier.
   * 
   * @param parentId the global ID of the component containing the association.
   * @return the fix.
   */
  IFix<?> fixWrongAssociationId(String parentId);

}
