/*
 * Extends the IFML fix factory with a fix built from a wrong association id.
 */
package com.cyderex.ide.model.validation.web;

import com.cyderex.commons.mf.ui.validation.IFix;
import com.cyderex.ide.model.validation.IIfmlFixFactory;

public interface IWebFixFactory extends IIfmlFixFactory {
  IFix<?> fixWrongAssociationId(String wrongId);
}
