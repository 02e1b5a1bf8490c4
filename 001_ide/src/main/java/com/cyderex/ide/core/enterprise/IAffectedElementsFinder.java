/*
 * Collects, into a caller-supplied collection, the model elements affected when an element is
 * added or removed, an attribute changes, or other root-level changes happen.
 * DefaultAffectedElementsFinder fixes the add, remove and attribute hooks. Both add and remove
 * delegate to the subclass's computeAffectedElements on the element's root. Removing a domain
 * model, site view or module view also consults the finder registered for that tag in
 * AffectedElementsFinders.
 */
package com.cyderex.ide.core.enterprise;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.ISiteView;

import java.util.Collection;

import javax.annotation.Nonnull;

interface IAffectedElementsFinder {

	public abstract void computeAffectedElementsRemoving(
			@Nonnull
			IMFElement preRemovingElement, Collection<IMFElement> set);

	public abstract void computeAffectedElementsAdded(
			@Nonnull
			IMFElement addedElement, Collection<IMFElement> set);

	public abstract void computeAffectedAttributesChanged(
			@Nonnull
			AbstractXMLEPSubProject.EPAttribute changedAttribute, Collection<IMFElement> set);
	
	public abstract void computeOtherAffectedElements(
			@Nonnull
			IMFRootElement rootElement, Collection<IMFElement> set);

	abstract class DefaultAffectedElementsFinder implements IAffectedElementsFinder {

		/**
		 * Attribute changes never add anything for finders built on this base, and final keeps
		 * subclasses from changing that.
		 */
		@Override
		public final void computeAffectedAttributesChanged(
				@Nonnull AbstractXMLEPSubProject.EPAttribute changedAttribute, Collection<IMFElement> set) {
			// nothing to do
		}

		@Override
		public final void computeAffectedElementsRemoving(
				@Nonnull IMFElement preRemovingElement, Collection<IMFElement> set) {
			
			IMFRootElement rootElement = preRemovingElement.getRootElement();
			// An element detached from any root contributes nothing.
			if(rootElement == null) {
				return;
			}
			
			computeAffectedElements(rootElement, set);
			
			IAffectedElementsFinder extraAffectedElementsFinder = null;
			if(preRemovingElement instanceof IDomainModel) {
				extraAffectedElementsFinder = AffectedElementsFinders.getByTag("DomainModel");
			} else if(preRemovingElement instanceof ISiteView) {
				extraAffectedElementsFinder = AffectedElementsFinders.getByTag("SiteView");
			} else if(preRemovingElement instanceof IModuleView) {
				extraAffectedElementsFinder = AffectedElementsFinders.getByTag("ModuleView");
			}
			// The identity check keeps a finder registered for its own tag from running its
			// removal logic a second time on the same root. The extra finder receives the root
			// element, not the removed element.
			if(extraAffectedElementsFinder != null && extraAffectedElementsFinder != this) {
				extraAffectedElementsFinder.computeAffectedElementsRemoving(rootElement, set);
			}
			
		}

		@Override
		public final void computeAffectedElementsAdded(
				@Nonnull IMFElement addedElement, Collection<IMFElement> set) {
			IMFRootElement rootElement = addedElement.getRootElement();
			if(rootElement == null) {
				return;
			}
			// Unlike removal, an addition never consults tag-specific extra finders.
			computeAffectedElements(rootElement, set);
			
		}
		
		@Override
		public void computeOtherAffectedElements(
				@Nonnull IMFRootElement rootElement, Collection<IMFElement> set) {
			// default is to do nothing
		}

		/**
		 * Subclasses add to set the elements affected under the given root.
		 */
		abstract void computeAffectedElements(
				@Nonnull
				IMFRootElement rootElement, Collection<IMFElement> set);
	}

}
