/*
 * Web counterpart of the action-event section; it adds nothing and only forwards the external
 * editors count to AbstractPortDefinitionReferencePropertySection.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.ide.model.IActionEvent;

abstract class AbstractActionEventWebPropertySection <A extends IActionEvent<?>> extends
      AbstractPortDefinitionReferencePropertySection<A> {

   AbstractActionEventWebPropertySection(int externalEditorsCount) {
      super(externalEditorsCount);
   }
   
}
