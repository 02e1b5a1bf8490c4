/*
 * Supplies text and icons for viewers that show model elements and web services. Text comes from
 * element attributes or service names, and icons come from XsdImages, chosen by element type.
 * Other objects get LabelProvider's default text, and types with no matching icon get null.
 */
package com.cyderex.ide.xsd.ui.wiewers;

import com.cyderex.commons.base.Strings2;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.xsd.ui.XsdImages;
import com.cyderex.ws.WebService;
import com.cyderex.ws.WebServiceOperation;
import com.cyderex.ws.wadl.WadlMethod;
import com.cyderex.ws.wadl.WadlResource;
import com.cyderex.ws.wsdl.WsdlOperation;
import com.cyderex.ws.wsdl.WsdlPort;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class XsdLabelProvider extends LabelProvider {
	/**
	 * This is a shared instance; the class declares no other fields.
	 */
	public static final XsdLabelProvider INSTANCE = new XsdLabelProvider();

	@Override
	public String getText(Object obj) {
		if (obj instanceof IMFElement) {
			// An association role reads as its name, two spaces, then its own max cardinality and
			// its inverse role's max cardinality in brackets, as in "name  [x:y]".
			if (obj instanceof IAssociationRole) {
				IAssociationRole role = (IAssociationRole) obj;
				StringBuilder sb = new StringBuilder();
				sb.append(role.valueOf("@name"));
				sb.append("  [");
				sb.append(role.valueOf("@maxCard"));
				sb.append(':');
				sb.append(role.getInverseRole().valueOf("@maxCard"));
				sb.append(']');
				return sb.toString();
			} else {
				// Other model elements show their name, or their id when the name is empty.
				return Strings2.defaultIfEmpty(((IMFElement) obj).valueOf("@name"), ((IMFElement) obj).valueOf("@id"));
			}
		} else if (obj instanceof WebService) {
			return ((WebService) obj).getName();
		} else if (obj instanceof WebServiceOperation) {
			return ((WebServiceOperation) obj).getName();
		} else {
			// LabelProvider's default gives the object's toString, or empty text for null.
			return super.getText(obj);
		}
	}

	@Override
	public Image getImage(Object element) {
		// The tests run in order and the first matching type decides the icon. Ports, WADL
		// resources and web services share the port icon. WSDL operations, WADL methods and
		// service operations share the operation icon.
		if (element instanceof IDomainClass) {
			return XsdImages.get(XsdImages.Key.ENTITY);
		} else if (element instanceof IAttribute) {
			return XsdImages.get(XsdImages.Key.ATTRIBUTE);
		} else if (element instanceof IAssociation) {
			return XsdImages.get(XsdImages.Key.REL);
		} else if (element instanceof IAssociationRole) {
			return XsdImages.get(XsdImages.Key.REL);
		} else if (element instanceof IProperty) {
			return XsdImages.get(XsdImages.Key.PROPERTY);
		} else if (element instanceof IPackage) {
			return XsdImages.get(XsdImages.Key.PACKAGE);
		} else if (element instanceof WsdlPort) {
			return XsdImages.get(XsdImages.Key.SERVICE_PORT);
		} else if (element instanceof WsdlOperation) {
			return XsdImages.get(XsdImages.Key.SERVICE_OPERATION);
		} else if (element instanceof WadlResource) {
			return XsdImages.get(XsdImages.Key.SERVICE_PORT);
		} else if (element instanceof WadlMethod) {
			return XsdImages.get(XsdImages.Key.SERVICE_OPERATION);
		} else if (element instanceof WebService) {
			return XsdImages.get(XsdImages.Key.SERVICE_PORT);
		} else if (element instanceof WebServiceOperation) {
			return XsdImages.get(XsdImages.Key.SERVICE_OPERATION);
		} else {
			return null;
		}
	}
}
