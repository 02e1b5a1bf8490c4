/*
 * Extends the action-port-definition section with a notification-message text row.
 * fillGridComposite creates the row. doRefresh first lets the superclass refresh its rows, then
 * reloads the message from the port definition. It enables the row only for non-success ports that
 * the port-definition handler reports editable, and a non-editable project also makes the row
 * read-only.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.AbstractPortDefinitionClipboardHandler;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IActionPortDefinition;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.ISuccessPortDefinition;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class ActionPortDefinitionMobilePropertySection
    extends
      AbstractActionPortDefinitionPropertySection
{

  private TextFieldPropertyItem notificationMessageItem;

  @Override
  protected void fillGridComposite(Composite gridComposite,
                                   int externalEditorsCount,
                                   TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    this.notificationMessageItem = new TextFieldPropertyItem(
                                                             AbstractWebMLElementClipboardHandler.NOTIFICATION_MESSAGE_PROPERTY.getAttributeName(),
                                                             AbstractWebMLElementClipboardHandler.NOTIFICATION_MESSAGE_PROPERTY.getLabel(),
                                                             false,
                                                             externalEditorsCount );
    notificationMessageItem.createControls( gridComposite, this );

  }

  @Override
  void doRefresh(List<IMFElement> models,
                 IActionPortDefinition portDefinition,
                 IMFElement commonParent,
                 boolean isEditableProject,
                 IMFRootElement rootElement,
		               IProject[] referencedProjects)
  {
    // The superclass refresh runs first, so the inherited rows are updated before the notification
    // row.
    super.doRefresh( models,
                     portDefinition,
                     commonParent,
                     isEditableProject,
                     rootElement,
		                   referencedProjects );
    this.notificationMessageItem.refresh( models, portDefinition, commonParent, null );
    // Enabled only when all three hold: the port exists, is not a success port, and isEditable
    // accepts it, so a success port is always disabled. The && order keeps the cast and isEditable
    // from running on null or success ports.
    this.notificationMessageItem.setEnabled( portDefinition != null &&
                                            !( portDefinition instanceof ISuccessPortDefinition ) &&
                                             AbstractPortDefinitionClipboardHandler.isEditable( (IPortDefinition) portDefinition ) );
    if ( !isEditableProject ) {
      // Read-only is applied on top of the enabled state, so a non-success port in a non-editable
      // project can stay enabled but read-only.
      this.notificationMessageItem.setReadOnly( true );
    }
  }

}
