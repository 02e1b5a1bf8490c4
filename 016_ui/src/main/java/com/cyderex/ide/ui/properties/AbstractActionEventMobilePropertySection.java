/*
 * Adds, for mobile action events, an optional notification-message text field to the
 * port-definition reference section. fillGridComposite creates the field only when its guard
 * holds, and refresh touches it only if it was created. When the field has no value of its own, it
 * falls back to the value found on the event's port definition.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IActionPortDefinition;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractActionEventMobilePropertySection<A extends IActionEvent<?>> extends
      AbstractPortDefinitionReferencePropertySection<A> {
   private TextFieldPropertyItem notificationMessageItem;

   AbstractActionEventMobilePropertySection(int externalEditorsCount) {
      super(externalEditorsCount);
   }
   
   @Override
   protected void fillGridComposite(Composite gridComposite, int externalEditorsCount, TabbedPropertySheetPage aTabbedPropertySheetPage) {
      // The base section's items are laid out first, so the notification field, when present,
      // comes after them.
      super.fillGridComposite(gridComposite, externalEditorsCount, aTabbedPropertySheetPage);

      if ("".equals("xxxx")) {
         notificationMessageItem = new TextFieldPropertyItem(
               AbstractWebMLElementClipboardHandler.NOTIFICATION_MESSAGE_PROPERTY.getAttributeName(), 
               AbstractWebMLElementClipboardHandler.NOTIFICATION_MESSAGE_PROPERTY.getLabel(),
               false, externalEditorsCount) {
            @Override
            protected String getTextWhenEmpty(IMFElement model) {
               // Shown when the event has no message of its own: the common value read from the
               // event's port definition, or null when the event has no definition; the cast
               // assumes the model is an IActionEvent.
               @SuppressWarnings("unchecked")
               IActionEvent<IActionPortDefinition> actionEvent = (IActionEvent<IActionPortDefinition>)model;
               IActionPortDefinition portDefinition = actionEvent.getDefinition();
               if(portDefinition != null) {
                  return getCommonValue(null, portDefinition, null);
               }
               return null;
            }
         };
         notificationMessageItem.createControls(gridComposite, this);
      }
   }

   @Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
      super.refresh(models, model, commonParent, isEditableProject, rootElement, referencedProjects);
      // The item can be null, as it is created only under the guard in fillGridComposite.
      if(notificationMessageItem != null) {
         notificationMessageItem.refresh(models, model, commonParent, null);
         // Enabled whenever a model is selected; a non-editable project then marks it read-only.
         notificationMessageItem.setEnabled(model != null);
         if (!isEditableProject) {
            notificationMessageItem.setReadOnly(true);
         }
      }
   }
}
