/*
 * Edits an XSD resource element through five stacked property items: id, name, resource type, file
 * and URI. createControls must run first to build the items, and refresh then loads them from the
 * selected models. The file and URI attributes are kept mutually exclusive: the URI item is
 * editable only while no file is set. getCommand turns a non-empty file or URI into one bulk
 * change that also clears the other attribute; choosing a file also derives the name from it.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.SetAttributesBulkCommand;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.FilePropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.URLPropertyItem;
import com.cyderex.xsd.XsdResourceType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class XsdResourcePropertySection extends AbstractWebMLPropertySection {
	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private FilePropertyItem xsdFileItem;

	private URLPropertyItem uriItem;

	private ComboPropertyItem resourceTypeItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		// Each item receives the same external editor count of 3.
		final int externalEditorsCount = 3;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		resourceTypeItem = new ComboPropertyItem("resourceType", "Type",
				externalEditorsCount);
		resourceTypeItem.createControls(gridComposite, this);
		resourceTypeItem.setItems(XsdResourceType.VALUES, XsdResourceType.LABELS, "", "", XsdResourceType.DEFAULT_VALUE.label);

		xsdFileItem = new XSDFilePropertyItem("file", "File",
				externalEditorsCount);
		xsdFileItem.createControls(gridComposite, this);

		uriItem = new URLPropertyItem("uri", "URI", false, externalEditorsCount);
		uriItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		
		xsdFileItem.refresh(models, model, commonParent, null);
		
		resourceTypeItem.refresh(models, model, commonParent, null);
		// refresh shows the stored value. When the attribute is blank, the combo text is
		// overwritten with the default type's label, so an unset type displays as the default
		// without anything being written to the model.
		if (StringUtils.isBlank(model.valueOf("@resourceType"))) {
			resourceTypeItem.setText("", "", XsdResourceType.DEFAULT_VALUE.label);
		}
		
		uriItem.refresh(models, model, commonParent, null);

		// The URI can be edited only while the file attribute is blank. getCommand keeps this
		// consistent by clearing the URI whenever a file is set, and clearing the file whenever a
		// URI is set.
		uriItem.setEditable(StringUtils.isBlank(model.valueOf("@"+ xsdFileItem.attrName)));

		// This runs after the URI editability check, so on a non-editable project it overrides
		// that check and every item except the id is locked.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);

			xsdFileItem.setEditable(false);

			uriItem.setReadOnly(true);
			
			resourceTypeItem.setEditable(false);
		}
	}

	@Override
	public Command getCommand(String qname, IMFElement model, Object value,
			boolean isSingleModel) {
		// Null or empty values skip both paired updates and go to the superclass. Clearing the
		// file therefore leaves the name and URI as they are.
		if (value != null && !value.equals("")) {
			// The name is the last path segment without its final extension. For example,
			// "schemas/order.xsd" becomes "order.xsd" and then "order", and "a.b.xsd" becomes
			// "a.b". With no "/" the whole value is kept, and ".xsd" stays ".xsd" because
			// stripping its extension would leave an empty string.
			if ("file".equals(qname)) {
				String name = ObjectUtils.toString(value);
				name = StringUtils.defaultIfEmpty(StringUtils.substringAfterLast(name, "/"), name);
				name = StringUtils.defaultIfEmpty(StringUtils.substringBeforeLast(name, "."), name);
				List<SetAttributesBulkCommand.ChangeInfo> changeInfos = new ArrayList<SetAttributesBulkCommand.ChangeInfo>();
				changeInfos.add(new SetAttributesBulkCommand.ChangeInfo(model, "file", ObjectUtils.toString(value)));
				changeInfos.add(new SetAttributesBulkCommand.ChangeInfo(model, "name", name));
				// File, name and the cleared URI are all written through one
				// SetAttributesBulkCommand instead of three separate changes.
				changeInfos.add(new SetAttributesBulkCommand.ChangeInfo(model, "uri", null));
				return new SetAttributesBulkCommand(model, changeInfos, getEditPartViewer());
			}
			if ("uri".equals(qname)) {
				List<SetAttributesBulkCommand.ChangeInfo> changeInfos = new ArrayList<SetAttributesBulkCommand.ChangeInfo>();
				changeInfos.add(new SetAttributesBulkCommand.ChangeInfo(model, "uri", ObjectUtils.toString(value)));
				// Setting a URI clears the file, but the name set from an earlier file is left
				// unchanged.
				changeInfos.add(new SetAttributesBulkCommand.ChangeInfo(model, "file", null));
				return new SetAttributesBulkCommand(model, changeInfos, getEditPartViewer());
			}
		}
		// Any other attribute, or an empty value, takes the superclass's default command.
		return super.getCommand(qname, model, value, isSingleModel);
	}

}
