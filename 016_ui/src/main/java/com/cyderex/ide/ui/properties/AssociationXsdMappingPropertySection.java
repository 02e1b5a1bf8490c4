/*
 * XSD mapping section for an association. The association's source domain class is the entity, and
 * its target class is resolved separately. getNames finds the XSD provider named by the source
 * class's wrxsd:provider attribute and loads its schema collection. It resolves a complex type for
 * both classes from their wrxsd:type, and returns XsdMapping's mapping names as an array. With no
 * provider or no names it returns an empty array.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.xsd.ui.XsdProviderHelper;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.xsd.XsdHelper;
import com.cyderex.xsd.mapping.XsdMapping;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.CoreException;

/**
 * Property Section Class for association xsd mapping
 * 
 */
public class AssociationXsdMappingPropertySection extends	AttributeXsdMappingPropertySection {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected IDomainClass getEntity(IMFElement model) {
		IAssociation rel = (IAssociation) model;
		return rel.getSourceDomainClass();
	}
	
	/**
	 * returns target domain class entity
	 * @param model
	 * @return
	 */
	protected IDomainClass getTargetEntity(IMFElement model) {
		IAssociation rel = (IAssociation) model;
		return rel.getTargetDomainClass();
	}

	/**
	 * {@inheritDoc}
	 */
	protected String[] getNames(IMFElement model) throws CoreException {
		IDomainClass entity = getEntity(model);
		IDomainClass targetEntity = getTargetEntity(model);
		List<String> names = null;
		// The provider is looked up by id through the source entity, and a null result skips all
		// schema work.
		IXsdProvider xsdProvider = (IXsdProvider) entity.getElementById(entity.valueOf("@wrxsd:provider"));
		if (xsdProvider != null) {
			XmlSchemaCollection schemas = XsdProviderHelper.getSchemaCollection(xsdProvider);
			XmlSchemaComplexType complexType = getComplexType(entity, schemas);
			XmlSchemaComplexType targetComplextType = getComplexType(targetEntity, schemas);
			names = XsdMapping.getMappingNames(complexType, targetComplextType, schemas);
		}
		// names stays null when there is no provider, and is also null if getMappingNames returns
		// null. Both cases return an empty array.
		if (names == null) {
			return new String[0];
		}
		return names.toArray(new String[0]);
	}

	/**
	 * returns Xml Schema complex type
	 */
	@Override
	protected XmlSchemaComplexType getComplexType(IDomainClass entity, XmlSchemaCollection schemas) {
		String type = entity.valueOf("@wrxsd:type");
		// A null, empty or whitespace-only type returns null before any schema lookup, so
		// getMappingNames may receive null complex types.
		if (StringUtils.isBlank(type)) {
			return null;
		}
		XmlSchemaObject obj = XsdMapping.getClassMappedObject(type, schemas);
		return XsdHelper.getComplextType(obj, schemas);
	}
}
