/*
 * Accepts an element only if it is an IAssociationRole attached to a root element whose source and
 * target domain class ids both differ from "MUser" and "MRole".
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAssociationRole;

/**
 * Property Section Filter for mapped association role element
 * 
 */
public final class AssociationRoleMobilePropertySectionFilter extends AbstractMappingMobilePropertySectionFilter {

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean checkType(IMFElement model) {

		// The root check comes before the domain class lookups below.
		if (!(model instanceof IAssociationRole) || model.getRootElement() == null) {
			return false;
		}
		
		String sourceDomainClassId = ((IAssociationRole) model).getSourceDomainClass().valueOf("@id");
		String targetDomainClassId = ((IAssociationRole) model).getTargetDomainClass().valueOf("@id");
	
		if ("MUser".equals(sourceDomainClassId) || "MUser".equals(targetDomainClassId)
			||  ("MRole".equals(sourceDomainClassId) || "MRole".equals(targetDomainClassId))) {
			return false;
		}
		
		return true;
	}

}
