/*
 * Property section for a data service project showing its output path, HTTP and HTTPS ports and
 * maximum upload file size. createControls builds the four items into one grid and must run before
 * refresh. refresh fills the items from the selected model and locks them for a non-editable
 * project. getCommand builds commands only for a single selected model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.OutputPathPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class WebProjectDataServicePropertySection extends AbstractWebMLPropertySection {
	private OutputPathPropertyItem outputPathItem;
	private TextFieldPropertyItem httpPortItem;
	private TextFieldPropertyItem httpsPortItem;
	private TextFieldPropertyItem maxUploadFileSizeItem;

	@Override
	public void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		int externalEditorsCount = 2;
		hasDefaultWebModelProjectItem();
		outputPathItem = new OutputPathPropertyItem(externalEditorsCount);
		outputPathItem.createControls(gridComposite, this);
		httpPortItem = new TextFieldPropertyItem("httpPort", "HTTP Port", false, externalEditorsCount);
		httpPortItem.createControls(gridComposite, this);
		httpsPortItem = new TextFieldPropertyItem("httpsPort", "HTTPS Port", false, externalEditorsCount);
		httpsPortItem.createControls(gridComposite, this);
		maxUploadFileSizeItem = new TextFieldPropertyItem("maxUploadFileSize", "Max Upload File Size", false,
				externalEditorsCount);
		maxUploadFileSizeItem.createControls(gridComposite, this);
	}

	protected boolean hasDefaultWebModelProjectItem() {
		return false;
	}

	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		outputPathItem.refresh(models, model, commonParent, null);
		// The two port fields are filled directly from the raw attributes with setText, while the
		// output path and upload size items refresh themselves from the model.
		httpPortItem.setText(model.valueOf("@httpPort"));
		httpsPortItem.setText(model.valueOf("@httpsPort"));
		maxUploadFileSizeItem.refresh(models, model, commonParent, null);
		if (!isEditableProject) {
			outputPathItem.setEditable(false);
			httpPortItem.setReadOnly(true);
			httpsPortItem.setReadOnly(true);
			maxUploadFileSizeItem.setEditable(false);
		}
	}

	@Override
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		// A null model or a multiple selection yields null, so edits made across several elements
		// produce no command.
		if (model != null && isSingleModel) {
			return super.getCommand(propertyId, model, value);
		}
		return null;
	}
}
