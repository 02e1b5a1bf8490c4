/*
 * A workspace file chooser for XML schema resources. For an IXsdResource whose resourceType marks
 * a schema embedded in WADL or WSDL, the accepted extension and the dialog texts switch to that
 * format. Every other model uses plain .xsd files. Title, message and validation all use the same
 * two checks in the same order, WADL first.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IXsdResource;
import com.cyderex.xsd.XsdResourceType;

import org.eclipse.core.resources.IFile;

/**
 * {@link XSDFilePropertyItem} edit file linked to the model
 * element.
 */
public final class XSDFilePropertyItem extends RealWorkspaceFilePropertyItem {

	public XSDFilePropertyItem(String id, String labelText,
			int externalEditorsCount) {
		super(id, labelText, externalEditorsCount,
				"Select an XSD file");
	}

	@Override
	protected String getDialogTitle(IMFElement model) {
		if (isWadlEmbeddedSchema(model)) {
			return "WADL File Selection";
		}
		if (isWsdlEmbeddedSchema(model)) {
			return "WSDL File Selection";
		}
		
		return "XSD File Selection";
	}

	@Override
	protected String getDialogMessage(IMFElement model) {
		if (isWadlEmbeddedSchema(model)) {
			return "Select a WADL file embedding an XML schema";
		}
		if (isWsdlEmbeddedSchema(model)) {
			return "Select a WSDL file embedding an XML schema";
		}
		
		return "Select an XSD file";
	}

	@Override
	protected boolean isValidFile(IFile file, IMFElement model) {
		// The extension check runs only after the superclass accepts the file. For example, a
		// resource of the embedded WSDL type accepts "service.WSDL" but rejects "types.xsd".
		if (file != null && super.isValidFile(file, model)) {
			if (isWadlEmbeddedSchema(model)) {
				return "wadl".equalsIgnoreCase(file.getFileExtension());
			}
			if (isWsdlEmbeddedSchema(model)) {
				return "wsdl".equalsIgnoreCase(file.getFileExtension());
			}
			return "xsd".equalsIgnoreCase(file.getFileExtension());
		}
		return false;
	}

	/**
	 * Models that are not IXsdResource never count as embedded, so they fall back to XSD.
	 */
	private boolean isWadlEmbeddedSchema(IMFElement model) {
		if (model instanceof IXsdResource) {
			return model.valueOf("@resourceType").equals(XsdResourceType.EMBEDDED_WADL_SCHEMA.value);
		}
		return false;
	}

	private boolean isWsdlEmbeddedSchema(IMFElement model) {
		if (model instanceof IXsdResource) {
			return model.valueOf("@resourceType").equals(XsdResourceType.EMBEDDED_WSDL_SCHEMA.value);
		}
		return false;
	}	
}
