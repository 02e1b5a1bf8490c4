/*
 * A workspace file chooser for web service descriptions. It accepts only files whose extension
 * matches the current resource type, WSDL or WADL. The owning section calls setResourceType on
 * every refresh, and that value drives validation, the dialog title and the dialog message.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ws.WebServicesDescription;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;

/**
 * {@link WebServicesDescriptionFilePropertyItem} edit file linked to the model
 * element.
 */
public final class WebServicesDescriptionFilePropertyItem extends
		RealWorkspaceFilePropertyItem {

	/**
	 * Names of the two description types offered in the section's resource type combo.
	 */
	public static final String[] RESOURCE_TYPES = new String[] {
		com.cyderex.ws.WebServicesDescription.Type.WSDL.name(),
		com.cyderex.ws.WebServicesDescription.Type.WADL.name()
	};
	
	public static final String DEFAULT_TYPE = com.cyderex.ws.WebServicesDescription.Type.WSDL.name();
	
	/**
	 * Starts as WSDL until the section sets a type on refresh.
	 */
	private WebServicesDescription.Type resourceType = WebServicesDescription.Type.WSDL;

	public WebServicesDescriptionFilePropertyItem(String id, String labelText,
			int externalEditorsCount) {
		super(id, labelText, externalEditorsCount,
				"Select ${resourceType} file");
	}

	@Override
	protected boolean isValidFile(IFile file, IMFElement model) {
		if (file != null && super.isValidFile(file, model)) {
			// The extension must equal the type name, ignoring case. For WADL, "api.wadl" and
			// "API.WADL" pass, while a file without an extension fails.
			return this.resourceType.name().equalsIgnoreCase(file.getFileExtension());
		}
		return false;
	}
	
	public void setResourceType(String resourceType) {
		// Blank input resets to WSDL. Any other string must match an enum constant name exactly,
		// or valueOf throws IllegalArgumentException.
		if (StringUtils.isBlank(resourceType)) {
			this.resourceType = WebServicesDescription.Type.WSDL;
		} else {
			this.resourceType = WebServicesDescription.Type.valueOf(resourceType);
		}
	}
	
	@Override
	protected String getDialogMessage(IMFElement model) {
		String msg = super.getDialogMessage(model);
		// Fills the "${resourceType}" placeholder from the constructor's message, e.g. "Select
		// WADL file".
		return StringUtils.replace(msg, "${resourceType}", resourceType.name());
	}

	@Override
	protected String getDialogTitle(IMFElement model) {
		return resourceType + " File Selection";
	}
}
