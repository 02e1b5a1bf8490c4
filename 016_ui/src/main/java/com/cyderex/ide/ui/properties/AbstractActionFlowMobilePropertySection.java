/*
 * Mobile variant of the action-flow section: it forwards showCodeItem to
 * AbstractActionFlowPropertySection and leaves both inner-control hooks empty, so only the base
 * section's controls are created and refreshed.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IActionFlow;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractActionFlowMobilePropertySection extends AbstractActionFlowPropertySection {

   protected AbstractActionFlowMobilePropertySection(boolean showCodeItem) {
      super(showCodeItem);
   }

   /**
    * gridComposite is left untouched, so no mobile-specific rows appear.
    */
   @Override
   protected void createInnerControls(Composite gridComposite, int externalEditorsCount) {
	   ; // nothing to do here
   }

   /**
    * Matches the empty createInnerControls: there are no inner controls to refresh.
    */
   @Override
   protected void refreshInnerControls(List<IMFElement> models,
         IActionFlow flow, IMFElement commonParent,
         boolean isEditableProject, IMFRootElement rootElement,
         IProject[] referencedProjects) {
      ; // nothing here too
   }

}
