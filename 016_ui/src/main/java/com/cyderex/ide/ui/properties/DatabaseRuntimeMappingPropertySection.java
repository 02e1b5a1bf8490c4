/*
 * Edits the runtime connection settings of a database element: JNDI name, connection count,
 * validation, transaction isolation, type, URL, credentials, connection provider and schema
 * ignoring. A non-empty JNDI name disables the direct connection items. The validation query can
 * only be edited when validateConnection is stored as "true". Most text items are filled with
 * setText from valueOf rather than through an item refresh, so their display follows the raw
 * attribute strings.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.PasswordPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainModelHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class DatabaseRuntimeMappingPropertySection extends AbstractWebMLPropertySection {

	/**
	 * ISOLATION_VALUES and ISOLATION_LABELS are matched by index: the stored value at position i
	 * is shown with the label at position i. For example, "2" is shown as "Read Committed", and ""
	 * as "Database Default".
	 */
	private static final String[] ISOLATION_VALUES = new String[] { "", "0", "2", "1", "4", "8" };
	private static final String[] ISOLATION_LABELS = new String[] { "Database Default", "None", "Read Committed", "Read Uncommitted", "Repeatable Read", "Serializable" };
	private TextFieldPropertyItem jndiNameItem;
	private TextFieldPropertyItem connCountItem;
	private ComboPropertyItem isolationItem;
	private ComboPropertyItem typeItem;
	private TextFieldPropertyItem urlItem;
	private TextFieldPropertyItem usernameItem;
	private PasswordPropertyItem passwordItem;
	private TextFieldPropertyItem conProviderItem;
	private TextFieldPropertyItem validationQuery;
	private NewBooleanPropertyItem validateConnection;
	private NewBooleanPropertyItem ignoreSchema;

	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

		// All items except the boolean and validation query items get this count of 0, and those
		// pass 0 directly.
		int externalEditorsCount = 0;
		jndiNameItem = new TextFieldPropertyItem("jndiName", "JNDI Name", false, externalEditorsCount);
		jndiNameItem.createControls(gridComposite, this);
		connCountItem = new TextFieldPropertyItem("connectionCount", "Connections", false, externalEditorsCount);
		connCountItem.createControls(gridComposite, this);
		validateConnection = new NewBooleanPropertyItem("validateConnection", "Validate Connection", 0);
		validateConnection.createControls(gridComposite, this);
		validationQuery = new TextFieldPropertyItem("validationQuery", "Validation Query", false, 0);
		validationQuery.createControls(gridComposite, this);
		isolationItem = new ComboPropertyItem("isolation", "Transaction Isolation", externalEditorsCount, true);
		isolationItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(isolationItem,"Invalid transaction isolation","");
		// The last argument, "Database Default", is the label of the empty entry, which is at
		// index 0 of both arrays.
		isolationItem.setItems(ISOLATION_VALUES, ISOLATION_LABELS, "", "", "Database Default");
		// The type names are copied before the blank entry is inserted at index 0, so only this
		// copy changes.
		List<String> dbTypeNames = new ArrayList<String>(DomainModelHelper.getDatabaseTypeNames());
		dbTypeNames.add(0,"");
		typeItem = new ComboPropertyItem("runtimeType", "Type", externalEditorsCount);
		typeItem.createControls(gridComposite, this);
		registerDefaultErrorIcons(typeItem,"Invalid type","");
		typeItem.setItems(dbTypeNames.toArray(ArrayUtils.EMPTY_STRING_ARRAY),"","","");
		urlItem = new TextFieldPropertyItem("runtimeURL", "URL", false, externalEditorsCount);
		urlItem.createControls(gridComposite, this);
		usernameItem = new TextFieldPropertyItem("runtimeUsername", "Username", false, externalEditorsCount);
		usernameItem.createControls(gridComposite, this);
		// Runtime credentials use their own attributes, so they are kept apart from the mapping
		// password.
		passwordItem = new PasswordPropertyItem("runtimePassword", "Password", "runtimeCryptedPassword", false, externalEditorsCount);
		passwordItem.createControls(gridComposite, this);
		conProviderItem = new TextFieldPropertyItem("connectionProvider", "Connection Provider", false, externalEditorsCount);
		conProviderItem.createControls(gridComposite, this);
		ignoreSchema = new NewBooleanPropertyItem("ignoreSchema", "Ignore Schema", 0);
		ignoreSchema.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		String jndiName = model.valueOf("@jndiName");
		jndiNameItem.setText(jndiName);
		connCountItem.setText(model.valueOf("@connectionCount"));
		// defaultIfEmpty returns "" for a null or empty attribute, so a missing isolation
		// attribute selects the Database Default entry.
		isolationItem.setText(StringUtils.defaultIfEmpty(model.valueOf("@isolation"), ""));
		typeItem.setText(model.valueOf("@runtimeType")); 
		urlItem.setText(model.valueOf("@runtimeURL"));
		usernameItem.setText(model.valueOf("@runtimeUsername"));
		passwordItem.refresh(models, model, commonParent, null);
		// Only an empty JNDI name enables the direct connection items. A name such as "myDs" sets
		// enabled to false, and the items below are greyed out.
		boolean enabled = jndiName.equals(""); 
		connCountItem.setEnabled(enabled);
		isolationItem.setEnabled(enabled);
		typeItem.setEnabled(enabled);
		urlItem.setEnabled(enabled);
		usernameItem.setEnabled(enabled);
		passwordItem.setEnabled(enabled);
		conProviderItem.setEnabled(enabled);
		validateConnection.setEnabled(enabled);
		
		conProviderItem.setText(model.valueOf("@connectionProvider"));
		
		// Only the exact string "true" counts; "TRUE" or a missing attribute leaves the validation
		// query disabled and not editable.
		boolean validate = "true".equals( model.valueOf("@validateConnection") );
		validateConnection.refresh(models, model, commonParent, null);
		validationQuery.setEditable(validate);
		validationQuery.setEnabled(validate);
		// The query text is loaded even while the item is disabled, so a stored query stays
		// visible.
		validationQuery.setText(model.valueOf("@validationQuery"));
		
		ignoreSchema.refresh(models, model, commonParent, null);
		
		// Runs last, so these read-only settings apply after the enable and editable changes
		// above.
		if (!isEditableProject) {
			jndiNameItem.setReadOnly(true);
			connCountItem.setReadOnly(true);
			isolationItem.setEditable(false);
			typeItem.setEditable(false);
			urlItem.setReadOnly(true);
			usernameItem.setReadOnly(true);
			passwordItem.setReadOnly(true);
			passwordItem.setEditable(false);
			conProviderItem.setReadOnly(true);
			validateConnection.setEditable(false);
			validationQuery.setReadOnly(true);
			ignoreSchema.setEditable(false);
		}
	}

}
