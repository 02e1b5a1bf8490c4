package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

import java.util.List;

public final class SubTypeUpdateStrategy extends AbstractWebMLUpdateStrategy<ISubType> {
	
	/**
	 * Queues every holder of attribute, attributes and sort-attributes properties for post-update,
	 * not only those referring to this sub-type. The subType argument is not used.
	 */
	private static void prepareToPostUpdateExternalReferences(final ISubType subType,
			final MFUpdater mfUpdater, final Class<?> sourceClass, final MFUpdaterDebugInfo debugInfo) {
		// getting all the holders
		IMFRootElement rootElement = mfUpdater.getRootElement();
		
		// updating all the sub-units/components which reference this type 
		for (final String qNameStr : UnitsPlugin
				.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.ATTRIBUTE)) {
			final List<IMFElement> holders = new java.util.ArrayList<IMFElement>(rootElement
					.<IMFElement>getElementsByQualifiedName(qNameStr));
			mfUpdater.prepareToPostUpdate(holders, sourceClass, debugInfo);
		}		
		for (final String qNameStr : UnitsPlugin
				.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.ATTRIBUTES)) {
			final List<IMFElement> holders = new java.util.ArrayList<IMFElement>(rootElement
					.<IMFElement>getElementsByQualifiedName(qNameStr));
			mfUpdater.prepareToPostUpdate(holders, sourceClass, debugInfo);
		}		
		for (final String qNameStr : UnitsPlugin
				.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.SORT_ATTRIBUTES)) {
			final List<IMFElement> holders = new java.util.ArrayList<IMFElement>(rootElement
					.<IMFElement>getElementsByQualifiedName(qNameStr));
			mfUpdater.prepareToPostUpdate(holders, sourceClass, debugInfo);
		}		
	}
	
	@Override
	public void aboutToSetAttribute(ISubType elem, String attrName,
			String value, MFUpdater mfUpdater, MFUpdaterDebugInfo debugInfo) {
		IMFRootElement rootElement = mfUpdater.getRootElement();
		// we should check whether this type is referenced by some other 
		// components (i.e., Attribute or Component Properties)
		String typeId = elem.valueOf("@id");
		// Only a change of "type" is propagated. Other attributes are ignored.
		if(attrName.equals("type")) {
			boolean set = false;
			// need to check all elements having '@subType' equal to this type id
			for(IMFElement subTypeElement : rootElement.getElementsByQualifiedName("Attribute")) {
				String subType = subTypeElement.valueOf("@subType");
				if(subType.equals(typeId)) {
					set = true;
					// Each matching Attribute receives the same new type value, so it follows the
					// sub-type.
					mfUpdater.prepareToSetAttribute(subTypeElement, "type", value, getClass(), debugInfo);
				}
			}
			// Holders are refreshed only if at least one Attribute referred to this sub-type.
			if(set) {
				prepareToPostUpdateExternalReferences(elem, mfUpdater, getClass(), debugInfo);
			}
		}
	}
	
	@Override
	public void aboutToDelete(ISubType elem, MFUpdater mfUpdater,
			MFUpdaterDebugInfo debugInfo) {
		IMFRootElement rootElement = mfUpdater.getRootElement();
		// we should check whether this type is referenced by some other
		// components (i.e., Attribute or Component Properties)
		String typeId = elem.valueOf("@id");
		boolean unset = false;
		// need to unset '@subType' on all elements having it equal to this type id and
		// force an update of the referencing components
		for (IMFElement attrElement : rootElement
				.getElementsByQualifiedName("Attribute")) {
			String subType = attrElement.valueOf("@subType");
			if (subType.equals(typeId)) {
				unset = true;
				// Setting the attribute to null leaves no Attribute pointing at the deleted
				// sub-type.
				mfUpdater.prepareToSetAttribute(attrElement, "subType", null,
						getClass(), debugInfo);
			}
		}
		// Holders are refreshed only when some reference was actually cleared.
		if(unset) {
			prepareToPostUpdateExternalReferences(elem, mfUpdater, getClass(), debugInfo);						
		}
	}

}
