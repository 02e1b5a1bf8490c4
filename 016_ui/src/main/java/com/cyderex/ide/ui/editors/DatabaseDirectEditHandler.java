/*
 * Allows direct renaming of a database element only when the base name check passes and its id is
 * not among WebMLElementHelper's unchangeable ids.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.ide.core.WebMLElementHelper;

public final class DatabaseDirectEditHandler extends NameDirectEditHandler {

  @Override
  public boolean isEnabled(IMFElement model) {
    if(!super.isEnabled(model)) {
      return false;
    }
    if (WebMLElementHelper.getUnchangeableIds().contains(model.valueOf("@id"))) {
      return false;
    }
    return true;
  }
}
