/*
 * Reacts to edits on unit elements by queuing follow-up work on an MFUpdater rather than changing
 * the model directly. aboutToDelete removes everything that depends on the unit: it clears home
 * and default page attributes, bound page variables and codeRef values, and it deletes the unit's
 * links, sub-units and layout entries. It also asks for post-updates of the units that reference
 * it as parameter collector and of the element that holds the landmarks. aboutToSetAttribute and
 * added only queue post-updates, and reordering queues nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnits;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.model.IVariable;

public class UnitUpdateStrategy extends AbstractWebMLUpdateStrategy {
	
	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.MFUpdateStrategy#aboutToDelete(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.operations.MFUpdater)
	 */
    @Override
	public void aboutToDelete(IMFElement elem, MFUpdater operationAdapter) {
		// elem must be an IUnit, or this cast throws ClassCastException.
		IUnit unit = (IUnit) elem;
		// The id is read once, before anything is queued, and is used to match page variables and
		// the codeRef key.
		String unitId = unit.valueOf("@id");
		
		// Update home page	
		if (unit.isHomeOperation()) {
			// "Clear home page"
			IMFElement siteView = unit.selectSingleElement("ancestor::SiteView");
			operationAdapter.prepareToSetAttribute(siteView, "homePage", null);
		}	
		
		// Update default page
		if (unit.isDefaultOperation()) {
			// The defaultPage attribute is looked for on the unit's grandparent, or one level
			// higher when the grandparent is an operation group.
			IMFElement defParent = getGrandParent(unit);
			if (defParent instanceof IOperationGroup) {
				defParent = defParent.getParentElement();
			}
			if (defParent != null) {
				// "Clear default page"
				operationAdapter.prepareToSetAttribute(defParent, "defaultPage", null);
			}
		}

		// "Delete incoming links"
		operationAdapter.prepareToDelete(unit.getIncomingLinkList());
		// Links are removed in all three forms, plain, OK and KO, both incoming and outgoing, so
		// that no link is left pointing at the deleted unit.
		operationAdapter.prepareToDelete(unit.getIncomingOKLinkList());
		operationAdapter.prepareToDelete(unit.getIncomingKOLinkList());

		// "Delete outgoing links"
		operationAdapter.prepareToDelete(unit.getOutgoingOKLinkList());
		operationAdapter.prepareToDelete(unit.getOutgoingKOLinkList());
		operationAdapter.prepareToDelete(unit.getOutgoingLinkList());

		// Delete sub units			
		operationAdapter.prepareToDelete(unit.getSubUnitList());
		
		// Clear page variables bound to the unit
		if (unit instanceof IContentUnit) {
			// Only the variables of the top-level abstract page are checked; if there is no such
			// page, this step does nothing.
			IAbstractPage page = WebModelHelper.getTopLevelAbstractPage(unit);
			if (page != null) {
				for (IVariable var : page.getVariableList()) {
					// Only variables whose unitId equals this unit's id are touched. Their
					// parameter is cleared only when it is non-empty.
					if (unitId.equals(var.valueOf("@unitId"))) {
						 operationAdapter.prepareToSetAttribute(var, "unitId", null);
						 if (!var.valueOf("@parameter").equals("")) {
							operationAdapter.prepareToSetAttribute(var, "parameter", null); 
						 }
					}
				}
			}
		}
		
		// Fix codeRef
		for (IMFElement elementToFix : unit.selectElements(new StringBuilder("key('linksCodeRef','").append(unitId).append("')").toString())) {
			// Every element found under the linksCodeRef key for this unit's id has its codeRef
			// cleared.
			operationAdapter.prepareToSetAttribute(elementToFix, "codeRef", null);
		}
		
        // Fix layout
        operationAdapter.prepareToDelete(unit.selectElements(new StringBuilder("key('layoutUnits', '").append(unit.valueOf("@id")).append("')").toString()));
        operationAdapter.prepareToDelete(unit.selectElements(new StringBuilder("key('layoutAttributesByUnitId', '").append(unit.valueOf("@id")).append("')").toString()));
        operationAdapter.prepareToDelete(unit.selectElements(new StringBuilder("key('layoutFieldsByUnitId', '").append(unit.valueOf("@id")).append("')").toString()));
        operationAdapter.prepareToDelete(unit.selectElements(new StringBuilder("key('layoutLinksByUnitId', '").append(unit.valueOf("@id")).append("')").toString()));
		
		// Fix parameterCollectorUnitRef
		for(IMFElement elementToFix : unit.selectElements(new StringBuilder("key('parameterCollectorUnitRef','").append(unit.valueOf("@id")).append("')").toString())) {
			// Key hits that are not IUnit are ignored; matching units are only queued for
			// post-update, not changed here.
			if(elementToFix instanceof IUnit) {
				operationAdapter.prepareToPostUpdate(elementToFix);
			}
		}
		
		// Landmarks		
		IMFElement parent4landmarks = unit.selectSingleElement("../..");
		// This is the same walk up as for the default page: the grandparent, or one level above it
		// when the grandparent is an operation group.
		if(parent4landmarks instanceof IOperationGroup) {
			parent4landmarks = parent4landmarks.getParentElement();
		}
		if (parent4landmarks != null) {
			// Request Landmarks ordering
			operationAdapter.prepareToPostUpdate(parent4landmarks);
		}
		
	}
	
	private IMFElement getGrandParent(IUnit unit) {
		// Returns null as soon as any step is missing, so callers only have to check the result.
		if (unit == null) {
			return null;
		}
		IMFElement parent = unit.getParentElement();
		if (parent == null) {
			return null;
		}
		return parent.getParentElement();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.MFUpdateStrategy#aboutToReorder(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.operations.MFUpdater)
	 */
    @Override
	public void aboutToReorder(IMFElement elem, IMFElement newParent, IMFElement newBefore,	MFUpdater operationAdapter) {
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.MFUpdateStrategy#aboutToSetAttribute(com.cyderex.commons.mf.IMFElement, java.lang.String, java.lang.String, com.cyderex.commons.mf.operations.MFUpdater)
	 */
    @Override
	public void aboutToSetAttribute(IMFElement elem, String name, String value, MFUpdater operationAdapter) {
		// Any attribute change queues the unit itself for post-update, whatever the attribute's
		// name or value.
		operationAdapter.prepareToPostUpdate(elem);		
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.MFUpdateStrategy#added(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.operations.MFUpdater)
	 */
    @Override
	public void added(IMFElement elem, MFUpdater operationAdapter) {
		IUnit unit = (IUnit) elem;

		IMFElement parent = unit.getParentElement();
		IMFElement parent2 = parent != null ? parent.getParentElement() :null;
		// Compares public types exactly with ==, so only a parent whose public type is
		// IOperationUnits makes the grandparent get queued.
		if ((parent2 != null ) && (parent.getPublicType() == IOperationUnits.class)) {
			operationAdapter.prepareToPostUpdate(parent2);
		}
	}
}
