/*
 * Builds and refreshes the property-sheet rows for a set-context event: a boolean reset flag and a
 * context-parameters editor, both keyed by attribute names and labels from
 * SetContextEventClipboardHandler. fillGridComposite creates the two items and stores them in
 * fields, so it must run before refresh, which dereferences them. refresh lets the superclass
 * refresh its own rows first, then reloads both items from the selection and locks them when the
 * project is not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.SetContextEventClipboardHandler;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.ui.properties.items.ContextParametersPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractSetContextEventPropertySection
  extends AbstractEventNPortPropertySection
{

  AbstractSetContextEventPropertySection(int externalEditorsCount)
  {
  	super( externalEditorsCount );
  }

  private NewBooleanPropertyItem resetItem;
  private ContextParametersPropertyItem contextParametersPropertyItem;

  @Override
  protected void fillGridComposite(Composite gridComposite,
                                   int externalEditorsCount,
                                   TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    this.resetItem = new NewBooleanPropertyItem( SetContextEventClipboardHandler.RESET.getAttributeName( ),
                                                 SetContextEventClipboardHandler.RESET.getLabel( ),
                                                 externalEditorsCount  );
    // Items are added to the grid in creation order, so the reset row comes before the
    // context-parameters row.
    resetItem.createControls( gridComposite, this );

    this.contextParametersPropertyItem = new ContextParametersPropertyItem( SetContextEventClipboardHandler.CONTEXT_PARAMETERS.getAttributeName( ),
                                                                           SetContextEventClipboardHandler.CONTEXT_PARAMETERS.getLabel( ),
                                                                           externalEditorsCount );
    contextParametersPropertyItem.createControls( gridComposite, this );
  }

  @Override
  protected void refresh(List<IMFElement> models,
                         IMFElement model,
                         IMFElement commonParent,
                         boolean isEditableProject,
                         IMFRootElement rootElement,
  		               IProject[] referencedProjects) {
    // The cast requires the selected model to be an ISetContextEvent; any other element type
    // throws ClassCastException, while null passes through.
    ISetContextEvent event = (ISetContextEvent) model;
    super.refresh( models, event, commonParent, isEditableProject, rootElement, referencedProjects );

    this.resetItem.refresh( models, event, commonParent, null  );
    // Both items are enabled on every refresh whatever the selection; only their editability
    // depends on the project, below.
    this.resetItem.setEnabled( true );

    this.contextParametersPropertyItem.refresh( models, event, commonParent, null );
    this.contextParametersPropertyItem.setEnabled( true );

    // A non-editable project keeps both rows enabled but makes them non-editable.
    if ( !isEditableProject ) {
     
    	this.contextParametersPropertyItem.setEditable( false );
      this.resetItem.setEditable( false );
    }
  }

}
