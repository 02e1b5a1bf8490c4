/*
 * Accepts an element only if it is an IAssociation whose sourceClass and targetClass attributes
 * both differ from "MUser" and "MRole". Either end matching one of these ids rejects it.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAssociation;

/**
 * Property Section Filter for mapped association model element
 * 
 */
public final class AssociationMobilePropertySectionFilter extends AbstractMappingMobilePropertySectionFilter {

	/**
	 * {@inheritDoc}
	 */
	@Override
	boolean checkType(IMFElement model) {

		if (!(model instanceof IAssociation)) {
			return false;
		}
	
		String sourceDomainClassId = model.valueOf("@sourceClass");
		String targetDomainClassId = model.valueOf("@targetClass");
		
		if ("MUser".equals(sourceDomainClassId) || "MUser".equals(targetDomainClassId)
		|| ("MRole".equals(sourceDomainClassId) || "MRole".equals(targetDomainClassId))) {
			return false;
		}
		
		return true;
	}

}
