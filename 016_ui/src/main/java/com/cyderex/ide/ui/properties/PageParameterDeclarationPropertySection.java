/*
 * Builds and refreshes a property section for a parameter declaration, with an id item, a name
 * item, a type item and a preserve flag item. createControls must run before refresh, because
 * refresh calls methods on the item fields that createControls assigns. A type edit becomes a
 * SetTypeCommand. Every other property id goes to the inherited command lookup, and a null model
 * yields no command.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.ParameterDeclarationClipboardHandler;
import com.cyderex.ide.ui.commands.SetTypeCommand;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class PageParameterDeclarationPropertySection extends
		AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private TypePropertyItem typeItem;
	private NewBooleanPropertyItem preserveItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		idItem = new IdPropertyItem(0);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false, 0);
		nameItem.createControls(gridComposite, this);

		// The label and attribute name come from
		// ParameterDeclarationClipboardHandler.TYPE_PROPERTY, so this item edits the attribute
		// that the handler's type property names. The string "subType" is passed alongside them.
		typeItem = new TypePropertyItem(
				ParameterDeclarationClipboardHandler.TYPE_PROPERTY.getLabel(),
				ParameterDeclarationClipboardHandler.TYPE_PROPERTY
						.getAttributeName(), "subType", 0);
		typeItem.createControls(gridComposite, this);

		preserveItem = new NewBooleanPropertyItem(
				ParameterDeclarationClipboardHandler.PRESERVE_PROPERTY, 0);
		preserveItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		typeItem.refresh(models, model, commonParent, null);
		// The type item is set enabled on every refresh, whatever state its own refresh call left
		// it in.
		typeItem.setEnabled(true);
		preserveItem.refresh(models, model, commonParent, null);
		
		// In a project that is not editable, name becomes read-only and type and preserve lose
		// editability. The id item is not touched here.
		if(!isEditableProject) {
			nameItem.setReadOnly(true);
			typeItem.setEditable(false);
			preserveItem.setEditable(false);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyderex.ide.ui.properties.AbstractWebMLPropertySection#getCommand(java.lang.String,
	 * com.cyderex.commons.mf.IMFElement, java.lang.Object, boolean)
	 */
	public Command getCommand(String propertyId, IMFElement model,
			Object value, boolean isSingleModel) {
		if (model == null)
			return null;
		// This matches on the type item's fixed ID, not on the attribute name passed to its
		// constructor.
		if (TypePropertyItem.ID.equals(propertyId)) {
			// For the type id, the caller must supply a TypePropertyItem.TypeValue, because the
			// value is cast to that class. A class mismatch would throw here. The third
			// constructor argument is always null.
			return new SetTypeCommand(model,
					(TypePropertyItem.TypeValue) value, null );
		} else {
			return super.getCommand(propertyId, model, value);
		}
	}
}
