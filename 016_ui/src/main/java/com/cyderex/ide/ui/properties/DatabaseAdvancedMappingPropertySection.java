/*
 * Shows the advanced mapping options of a database element: schema and table regex masks, flags
 * for SQL logging and for reading indexes and procedures, and export prefixes with a suffix
 * toggle. Each item is bound to a model attribute by name. createControls builds the items in
 * order into one grid. refresh reloads every item from the selected model, then locks them all
 * when the project is not editable. Both mask fields share one regular-expression validator.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.RegExpValidator;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class DatabaseAdvancedMappingPropertySection extends AbstractMappingPropertySection {
	private TextFieldPropertyItem schemaRegExp;
	private TextFieldPropertyItem tableRegExp;
	private NewBooleanPropertyItem showSQLItem;
	private NewBooleanPropertyItem readIndexesItem;
	private NewBooleanPropertyItem readProceduresItem;
	private TextFieldPropertyItem tableExportPrefixItem;
	private TextFieldPropertyItem viewExportPrefixItem;
	private NewBooleanPropertyItem disableViewExportSuffixItem;
	
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		
		// An external editor count of 0 is used for every item in this section.
		schemaRegExp = new TextFieldPropertyItem("schemaRegex", "Schema Mask", false, 0); //$NON-NLS-1$
		schemaRegExp.createControls(gridComposite, this);

		tableRegExp = new TextFieldPropertyItem("tableRegex", "Table Mask", false, 0); //$NON-NLS-1$
		tableRegExp.createControls(gridComposite, this);
		
		showSQLItem = new NewBooleanPropertyItem("showSQL", "Show SQL in Console", 0); //$NON-NLS-1$
		showSQLItem.createControls(gridComposite, this);

		readIndexesItem = new NewBooleanPropertyItem("readIndexes", "Read Indexes", 0); //$NON-NLS-1$
		readIndexesItem.createControls(gridComposite, this);
		
		readProceduresItem = new NewBooleanPropertyItem("readProcedures", "Read Procedures", 0); //$NON-NLS-1$
		readProceduresItem.createControls(gridComposite, this);
		
		// The validators are attached after both mask items exist. One static instance serves both
		// fields, so no per-field state is kept in it.
		schemaRegExp.setPropertyValidator(REGEXP_VALIDATOR);
		tableRegExp.setPropertyValidator(REGEXP_VALIDATOR);
		
		tableExportPrefixItem = new TextFieldPropertyItem("tableExportPrefix", "Table Export Prefix", false, 0);
		tableExportPrefixItem.createControls(gridComposite, this);
		
		viewExportPrefixItem = new TextFieldPropertyItem("viewExportPrefix", "View Export Prefix", false, 0);
		viewExportPrefixItem.createControls(gridComposite, this);
		
		disableViewExportSuffixItem = new NewBooleanPropertyItem("disableViewExportSuffix", "Disable View Export Suffix", 0);
		disableViewExportSuffixItem.createControls(gridComposite, this);
	}

	/**
	 * Each item loads its own attribute from model, so the order here only matches the layout
	 * order.
	 */
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		schemaRegExp.refresh(models, model, commonParent,null);
		tableRegExp.refresh(models, model, commonParent,null);
		showSQLItem.refresh(models, model, commonParent, null);
		readIndexesItem.refresh(models, model, commonParent, null);
		readProceduresItem.refresh(models, model, commonParent, null);
		tableExportPrefixItem.refresh(models, model, commonParent, null);
		viewExportPrefixItem.refresh(models, model, commonParent, null);
		disableViewExportSuffixItem.refresh(models, model, commonParent, null);
		// For projects that are not editable, all eight items are made non-editable after refresh,
		// so their loaded values stay visible.
		if (!isEditableProject) {
			schemaRegExp.setEditable(false);
			tableRegExp.setEditable(false);
			showSQLItem.setEditable(false);
			readIndexesItem.setEditable(false);
			readProceduresItem.setEditable(false);
			tableExportPrefixItem.setEditable(false);
			viewExportPrefixItem.setEditable(false);
			disableViewExportSuffixItem.setEditable(false);
		}
	}
	
	/**
	 * Because this field is static, it is initialized when the class is loaded, before any
	 * createControls call, even though it is declared last.
	 */
	private static final IPropertyValidator REGEXP_VALIDATOR = new RegExpValidator();
}
