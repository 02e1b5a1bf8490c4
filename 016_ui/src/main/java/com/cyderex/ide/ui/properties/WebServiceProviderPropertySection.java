/*
 * Builds the property sheet section for a web service provider element with id, name, resource
 * type, description file and URI items. On each refresh, the type combo and the file item's
 * accepted extension are driven by the element's resourceType attribute. The URI field is editable
 * only while no file is set. Edits to file or URI go through getCommand, which bundles them into
 * one bulk attribute change so the two sources stay mutually exclusive.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.SetAttributesBulkCommand;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.URLPropertyItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class WebServiceProviderPropertySection extends
		AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private WebServicesDescriptionFilePropertyItem file;
	private URLPropertyItem uri;
	private ComboPropertyItem typeItem;

	public WebServiceProviderPropertySection() {
		super();
	}

	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		int externalEditorsCount = 3;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		typeItem = new ComboPropertyItem("resourceType", "Resource Type",
				externalEditorsCount);
		typeItem.createControls(gridComposite, this);
		// The same default (WSDL) is passed for every default argument, so an element without a
		// resource type shows WSDL.
		final String defResType = WebServicesDescriptionFilePropertyItem.DEFAULT_TYPE;
		typeItem.setItems(WebServicesDescriptionFilePropertyItem.RESOURCE_TYPES,
				defResType, defResType, defResType);

		file = new WebServicesDescriptionFilePropertyItem("file", "File",
				externalEditorsCount);
		file.createControls(gridComposite, this);

		uri = new URLPropertyItem("uri", "URI", false, externalEditorsCount);
		uri.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		file.refresh(models, model, commonParent, null);
		uri.refresh(models, model, commonParent, null);

		// The URI can only be typed while the file attribute is blank; once a file is linked, the
		// URI is locked.
		uri.setEditable(StringUtils.isBlank(model.valueOf("@"
				+ file.attrName)));
		
		// A missing or empty resourceType falls back to WSDL. The file item gets the same value,
		// so its file filter and dialog texts match what the combo shows.
		final String resType = StringUtils.defaultIfEmpty(model
				.valueOf("@resourceType"), WebServicesDescriptionFilePropertyItem.DEFAULT_TYPE);
		typeItem.setText(resType);
		file.setResourceType(resType);

		// Items are only forced read-only here. This branch does not turn editability back on.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			file.setEditable(false);
			uri.setReadOnly(true);
			typeItem.setEditable(false);
		}
	}

	/**
	 * The section is editable only when the superclass check passes and the element belongs to the
	 * viewer's model.
	 */
	protected boolean doEvaluateEditablePropertySection(IMFElement model,
			IProject project) {
		if (!super.doEvaluateEditablePropertySection(model, project))
			return false;

		return belongToViewerModel();
	}

	@Override
	public Command getCommand(String qname, IMFElement model, Object value,
			boolean isSingleModel) {
		// Null or empty values skip both special cases and go to the superclass unchanged.
		if (value != null && !value.equals("")) {
			if ("file".equals(qname)) {
				// Derives a display name from the file path, e.g. "schemas/orders.wsdl" becomes
				// "orders.wsdl", then "orders". With no "/" or no ".", the matching step keeps the
				// string as it was.
				String name = ObjectUtils.toString(value);
				name = StringUtils.defaultIfEmpty(StringUtils
						.substringAfterLast(name, "/"), name);
				name = StringUtils.defaultIfEmpty(StringUtils
						.substringBeforeLast(name, "."), name);

				// Setting a file also renames the element and clears the URI, all in one command,
				// so undo restores all three together.
				List<SetAttributesBulkCommand.ChangeInfo> changeInfos = new ArrayList<SetAttributesBulkCommand.ChangeInfo>();
				changeInfos.add(new SetAttributesBulkCommand.ChangeInfo(model, "file", ObjectUtils
						.toString(value)));
				changeInfos.add(new SetAttributesBulkCommand.ChangeInfo(model, "name", name));
				changeInfos.add(new SetAttributesBulkCommand.ChangeInfo(model, "uri", null));
				return new SetAttributesBulkCommand(model, changeInfos,
						getEditPartViewer());
			}
			// A URI edit clears the file attribute in the same command, the reverse of the file
			// case above.
			if ("uri".equals(qname)) {
				List<SetAttributesBulkCommand.ChangeInfo> changeInfos = new ArrayList<SetAttributesBulkCommand.ChangeInfo>();
				changeInfos.add(new SetAttributesBulkCommand.ChangeInfo(model, "uri", ObjectUtils
						.toString(value)));
				changeInfos.add(new SetAttributesBulkCommand.ChangeInfo(model, "file", null));
				return new SetAttributesBulkCommand(model, changeInfos,
						getEditPartViewer());
			}
		}

		return super.getCommand(qname, model, value, isSingleModel);
	}
}
