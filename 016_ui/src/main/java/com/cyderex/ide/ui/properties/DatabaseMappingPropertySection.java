/*
 * Edits the connection settings of a database mapping element: id, name, type, URL, username,
 * password and default schema. It also shows a sample URL taken from the configured database type.
 * The type combo lists the known type names with an empty entry first. refresh loads each item
 * from the model, sets the sample URL, rebuilds the schema combo, then enables or disables items
 * according to the element's id. Items are marked read-only when the project is not editable.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.db.DBPlugin;
import com.cyderex.commons.db.config.IDBType;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.PasswordPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IDatabase;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class DatabaseMappingPropertySection extends AbstractMappingPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private ComboPropertyItem typeItem;
	private TextFieldPropertyItem urlItem;
	private TextFieldPropertyItem sampleURLItem;
	private TextFieldPropertyItem usernameItem;
	private PasswordPropertyItem passwordItem;
	private ComboPropertyItem schemaItem;
	private TextFieldPropertyItem freeSchemaItem;

	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		int externalEditorsCount = 0;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		// The names are copied into a new list before the empty entry is inserted at index 0, so
		// only the copy changes. For example, ["A","B"] becomes ["","A","B"].
		List<String> dbTypeNames = new ArrayList<String>(DomainModelHelper.getDatabaseTypeNames());
		dbTypeNames.add(0,""); //$NON-NLS-1$
		typeItem = new ComboPropertyItem("type", "Type", externalEditorsCount);
		typeItem.createControls(gridComposite, this);
		// Passing an empty array to toArray makes it return a String[] sized to the list.
		typeItem.setItems(dbTypeNames.toArray(ArrayUtils.EMPTY_STRING_ARRAY),"","","");
		registerDefaultErrorIcons(typeItem, "Invalid type", ""); //$NON-NLS-1$
		// The sample URL text is set directly in refresh from the database type, not loaded
		// through an item refresh.
		sampleURLItem = new TextFieldPropertyItem("sampleURL", "Sample URL", true, externalEditorsCount); //$NON-NLS-1$
		sampleURLItem.createControls(gridComposite, this);
		urlItem = new TextFieldPropertyItem("url", "URL", false, externalEditorsCount);
		urlItem.createControls(gridComposite, this);
		usernameItem = new TextFieldPropertyItem("username", "Username", false, externalEditorsCount);
		usernameItem.createControls(gridComposite, this);
		// The password item is given two attribute names: "password" and "cryptedPassword".
		passwordItem = new PasswordPropertyItem("password", "Password", "cryptedPassword", false, externalEditorsCount); //$NON-NLS-1$
		passwordItem.createControls(gridComposite, this);
		schemaItem = new ComboPropertyItem("schema", "Default Schema", externalEditorsCount); //$NON-NLS-1$
		schemaItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(schemaItem, "Schema not found", 	"Inherited schema not found"); //$NON-NLS-1$
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		typeItem.refresh(models, model, commonParent, null);
		urlItem.refresh(models, model, commonParent, null);
		// Looks up the type named by the @type attribute in the database configuration. When no
		// type matches, for example when the blank combo entry is stored, the sample URL is
		// cleared.
		IDBType dbType = DBPlugin.getDefault().getDBConfig().getDBTypeByName(model.valueOf("@type")); //$NON-NLS-1$
		if (dbType!=null) {
			sampleURLItem.setText(dbType.getSampleURL());
		} else {
			sampleURLItem.setText(""); //$NON-NLS-1$
		}
		usernameItem.refresh(models, model, commonParent, null);
		passwordItem.refresh(models, model, commonParent, null);
		// The model is passed both as the element and as the database, because the element itself
		// is the database whose schemas are listed.
		refreshSchemaItem((IDatabase) model, (IDatabase) model, "@schema", schemaItem, isEditableProject); //$NON-NLS-1$
		if (freeSchemaItem!=null) {
			freeSchemaItem.refresh(models, model, commonParent, null);
		}
		
		// Items are disabled when the element's @id is in the unchangeable set. idItem and
		// schemaItem are not part of this enable toggle.
		boolean enabled = !WebMLElementHelper.getUnchangeableIds().contains(
				model.valueOf("@id")); //$NON-NLS-1$
		nameItem.setEnabled(enabled);
		typeItem.setEnabled(enabled);
		urlItem.setEnabled(enabled);
		sampleURLItem.setEnabled(enabled);
		usernameItem.setEnabled(enabled);
		passwordItem.setEnabled(enabled);
		if (freeSchemaItem!=null) freeSchemaItem.setEnabled(enabled);
		
		// The password item gets both setReadOnly and setEditable(false), while the type combo
		// only gets setEditable.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			typeItem.setEditable(false);
			urlItem.setReadOnly(true);
			sampleURLItem.setReadOnly(true);
			usernameItem.setReadOnly(true);
			passwordItem.setReadOnly(true);
			passwordItem.setEditable(false);
			if (freeSchemaItem!=null) freeSchemaItem.setReadOnly(true);
		}
		
	}

}
