/*
 * Queues dependent model elements for a later update whenever a generalization is added, deleted
 * or has an attribute set on the MFUpdater. All three hooks end in the same private helper. That
 * helper queues every element whose qualified name is registered as holding a domain class
 * property, then all services elements through an inherited helper. Deletion first removes the
 * join columns of the parent domain class and of each class in the list returned for it, and only
 * then queues the dependents.
 */
package com.cyderex.ide.core.operations;

import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGeneralization;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

import java.util.List;
import java.util.Set;

/**
 * The update strategy of an GeneralizationMFElement
 */
public final class GeneralizationUpdateStrategy extends
		AbstractWebMLUpdateStrategy<IGeneralization> {

	/**
	 * Add to the visit all the elements related to the element being modified and which must be updated as well.
	 */
	private static void prepareToPostUpdateExternalReferences(IGeneralization myGeneralization, MFUpdater mfUpdater, Class<?> who, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// Update all the elements holding Domain Class properties
		IMFRootElement mfSchema = mfUpdater.getRootElement();
 		// Each registered qualified name is looked up across the whole schema, so every matching
 		// holder is queued, whether or not it refers to this generalization's classes.
 		for (String qualifiedName : UnitsPlugin.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.DOMAIN_CLASS)) {
 			mfUpdater.prepareToPostUpdate(mfSchema.getElementsByQualifiedName(qualifiedName), who, debugInfo);
 		}
 		// Services elements are queued on every call as well, alongside the domain class property
 		// holders.
 		prepareToPostUpdateAllServicesElements(mfUpdater, mfSchema, who, debugInfo);
	}	


	/*
	 * Methods of AbstractWebMLUpdateStrategy
	 */

	@Override
	public void aboutToDelete(IGeneralization myElem, MFUpdater mfUpdater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		Set<String> allIdRefsSubEntityAndSelfToBeDeleted = Sets.newHashSet();
		// The parent element must be an IDomainClass, otherwise this cast throws
		// ClassCastException before anything is removed or queued.
		List<IDomainClass> allSubEntityAndSelfToBeDeleted = DomainClassHelper.getSubEntitiesAndSelf( (IDomainClass)myElem.getParentElement() );
		// Join columns are removed for each class in the list, the parent included, through the
		// domain class strategy's shared helper.
		for (IDomainClass subEntityAndSelf: allSubEntityAndSelfToBeDeleted) {
			// Remove the join columns of the sub-entity
			DomainClassUpdateStrategy.removeJoinColumns(subEntityAndSelf, mfUpdater, getClass(), debugInfo);
			allIdRefsSubEntityAndSelfToBeDeleted.add( subEntityAndSelf.valueOf("@id") );
		}
		// Queuing runs after all join column removals have been requested on the same updater.
		prepareToPostUpdateExternalReferences(myElem, mfUpdater, getClass(), debugInfo);
	}

	@Override
	public void aboutToSetAttribute(IGeneralization myElem, String attrName, String value, MFUpdater mfUpdater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// The attribute name and value are ignored, so a change to any attribute of the
		// generalization triggers the full queue.
		prepareToPostUpdateExternalReferences(myElem, mfUpdater, getClass(), debugInfo);
	}

	@Override
	public void addedWebMLElement(IGeneralization myElem, MFUpdater mfUpdater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
	    // A newly added generalization queues the same set of dependents as an edit does.
	    prepareToPostUpdateExternalReferences(myElem, mfUpdater, getClass(), debugInfo);
	}
}
