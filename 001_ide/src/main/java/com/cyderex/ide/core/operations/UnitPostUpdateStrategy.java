/*
 * Works out, for a unit element that has just changed, the attribute edits that bring it and its
 * related elements back in line with its unit type, and applies them at once. getOperations
 * gathers several kinds of fix. It fixes link order and the properties of the unit, its sub-units
 * and its validation-rule elements. For content units it fixes layout elements and clears
 * attributes that modules don't allow. For operation units it clears link codes through
 * getFixLinkCodesOperation. When the unit sits under an operation group, it also orders landmarks
 * on the element above that group. Each clear is stored as a redo that sets the attribute to null
 * and an undo that restores the old value, and the redo side is executed before the list is
 * returned.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFPostUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.operations.SetAttributeMFOperation;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.IAbstractVRuleElement;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IOperationGroup;
import com.cyderex.ide.model.IOperationUnit;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnit;
import com.cyderex.ide.units.core.ISubUnitType;
import com.cyderex.ide.units.core.IUnitType;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class UnitPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy {

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.operations.MFPostUpdateStrategy#getOperations(com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.operations.MFPostUpdater)
	 */
    @Override
	public RedoUndoOperations getOperations(IMFElement elem, MFPostUpdater updater) {
 		// Every fix goes into this one list as a paired redo and undo step; nothing changes in the
 		// model until executeRedoOperations runs at the end.
 		RedoUndoOperations operations = new RedoUndoOperations();
		
		// All SetAttributeMFOperation instances below, including those built by the helpers, are
		// created against this root element taken from the updater.
		IMFElement rootElem = updater.getRootElement();
		
		// Fix linkOrder
		RedoUndoOperations linkOrderOperations = getLinkOrderOperations(elem, rootElem);
		// Only this helper's result is null-checked here; the results of the other helpers are
		// added directly.
		if(linkOrderOperations != null) {
			operations.addAll(linkOrderOperations);
		}

		// Fix properties 
		PostUpdateStrategyHelper helper = new PostUpdateStrategyHelper();
		// When no unit type can be resolved, every type-driven fix below is skipped, and only the
		// landmark ordering at the end can still contribute operations.
		IUnitType unitType = UnitHelper.getUnitType(elem);
		if (unitType != null) {
			// Fix properties of elem
			operations.addAll(getFixUnitPropertiesOperations(elem, unitType, rootElem, helper));
			
			// Fix properties of sub units
			for (ISubUnit subUnit : UnitHelper.getSubUnitDescendants((IUnit) elem)) {
				// A sub-unit whose type can't be resolved is left as it is, while its siblings are
				// still fixed.
				ISubUnitType subUnitType = UnitHelper.getSubUnitType(subUnit);
				if (subUnitType != null) {
					operations.addAll(getFixUnitPropertiesOperations(subUnit, subUnitType, rootElem, helper));
				}
			}
			
			// Fix properties of vRule elements
			for (IAbstractVRuleElement subVRuleElement : VRuleHelper.getVRuleElementDescendantsOrSelf(elem)) {
				// A vRule element without a validation container is skipped, because the property
				// fix needs that container.
				IValidationContainer validationContainer = VRuleHelper.getValidationContainer(subVRuleElement);
				if (validationContainer != null) {
					operations.addAll(getFixVRulePropertiesOperations(subVRuleElement, validationContainer, rootElem, helper));
				}
			}
			
			if (elem instanceof IContentUnit) {
				IContentUnit ctUnit = (IContentUnit) elem;
				operations.addAll(getFixLayoutElementsOperations(ctUnit, unitType, rootElem, null));
				
				// Fix module properties
				if (ctUnit.selectSingleElement("ancestor::ModuleView") != null) {
				
					// Goes through the attribute names that a content unit under a ModuleView
					// ancestor must not keep.
					for (String attrName : new String[] { "customDescriptor" }) {
						String oldValue = ctUnit.valueOf(new StringBuilder().append('@').append(attrName).toString());
						// isBlank treats null, empty and whitespace-only values as absent, so
						// those produce no operations.
						if (!StringUtils.isBlank(oldValue)) {
							operations.addRedoOperation(new SetAttributeMFOperation(ctUnit, attrName, null, rootElem));
							operations.addUndoOperation(new SetAttributeMFOperation(ctUnit, attrName, oldValue, rootElem));
						}
					}
				}
				
				// Make sure no linkOrder is present
				if (!unitType.canPlaceLayoutUnit()) {
					// Runs only when the unit type disallows layout units. For example,
					// linkOrder="l1,l2" gives a redo that sets linkOrder to null and an undo that
					// restores "l1,l2".
					String oldValue = ctUnit.valueOf("@linkOrder");
					if (!StringUtils.isBlank(oldValue)) {
						operations.addRedoOperation(new SetAttributeMFOperation(ctUnit, "linkOrder", null, rootElem));
						operations.addUndoOperation(new SetAttributeMFOperation(ctUnit, "linkOrder", oldValue, rootElem));
					}
				}
			}
				
			// Clear link codes that are not available for the unit
			if (elem instanceof IOperationUnit) {
				IOperationUnit opUnit = (IOperationUnit) elem;				
				// Called once for OK links and then once for KO links, each checked against its
				// own cardinality and set of available codes.
				operations.addAll(getFixLinkCodesOperation(opUnit, unitType, true, rootElem));
				operations.addAll(getFixLinkCodesOperation(opUnit, unitType, false, rootElem));
				
				// Fix module properties
				if (opUnit.selectSingleElement("ancestor::HybridModule") != null) {
				
					// Under a HybridModule ancestor, customDescriptor and customURLName are
					// cleared; the OperationModule branch below is then not checked.
					for (String attrName : new String[] { "customDescriptor", "customURLName" }) {
						String oldValue = opUnit.valueOf(new StringBuilder().append('@').append(attrName).toString());
						if (!StringUtils.isBlank(oldValue)) {
							operations.addRedoOperation(new SetAttributeMFOperation(opUnit, attrName, null, rootElem));
							operations.addUndoOperation(new SetAttributeMFOperation(opUnit, attrName, oldValue, rootElem));
						}
					}
				} else if (opUnit.selectSingleElement("ancestor::OperationModule") != null) {
					// Under an OperationModule ancestor, four attributes are cleared. For example,
					// protected="true" gives a redo that sets it to null and an undo that sets
					// "true" back.
					for (String attrName : new String[] { "landmark", "protected", "secure", "customURLName" }) {
						String oldValue = opUnit.valueOf(new StringBuilder().append('@').append(attrName).toString());
						if (!StringUtils.isBlank(oldValue)) {
							operations.addRedoOperation(new SetAttributeMFOperation(opUnit, attrName, null, rootElem));
							operations.addUndoOperation(new SetAttributeMFOperation(opUnit, attrName, oldValue, rootElem));
						}
					}
				}
			}
			
		}
		
		// Landmarks
		if ( (elem.getParentElement() != null) && (elem.getParentElement().getParentElement() instanceof IOperationGroup) && (elem.getParentElement().getParentElement().getParentElement() != null)) {
			// pElem is the great-grandparent: unit, then its container, then the operation group,
			// then the element above the group. The condition above makes sure each step exists
			// before this call chain runs.
			IMFElement pElem = elem.getParentElement().getParentElement().getParentElement();
			// Landmarks ordering
			RedoUndoOperations landmarksOrderOperations = getLandmarksOrderOperations(pElem, rootElem);
			operations.addAll(landmarksOrderOperations);
		}
		
		// The redo side runs here, so the returned object describes changes already made, and its
		// undo side can reverse them.
		operations.executeRedoOperations();
		return operations;
	}
	
	/**
	 * Builds the operations clearing the codes of the outgoing OK or KO links
	 * that are not among the codes available for the unit.
	 * 
	 * @param opUnit
	 * @param unitType
	 * @param okFlag true for OK links, false for KO links
	 * @param rootElem
	 * @return RedoUndoOperations
	 */
	private RedoUndoOperations getFixLinkCodesOperation(IOperationUnit opUnit, IUnitType unitType, boolean okFlag,
			IMFElement rootElem) {
			
		// Starts empty, so a unit with no coded links returns an empty list rather than null.
		RedoUndoOperations localOp = new RedoUndoOperations();


        // Builds an XPath such as OKLink[string(@code) != '' or string(@codeRef) != ''], which
        // selects only the outgoing links of that kind that carry a code or a codeRef.
        List outgoingLinks = opUnit.selectElements(new StringBuilder().append(
                okFlag ? "OK" : "KO").append("Link[string(@").append("code").append(") != '' or string(@").append("codeRef").append(") != '']").toString());
		if (!outgoingLinks.isEmpty()) {
			// If the unit type allows only a single link of this kind, availableCodes stays the
			// empty set, so every non-empty code and codeRef gets cleared.
			boolean multiLinkCardFlag = okFlag ? unitType.isMultipleOKLinkCardinality() : unitType.isMultipleKOLinkCardinality();
			Collection<String> availableCodes = Collections.emptySet();
			if (multiLinkCardFlag) {
				availableCodes = LinkHelper.getCodes(opUnit, okFlag);
			}
			for (Iterator it2 = outgoingLinks.iterator(); it2.hasNext();) {
				IGenericLink link = (IGenericLink) it2.next();
				String currentCode = link.valueOf("@code");
				// For example, with available codes {"a","b"}, a link with code "c" gets a redo
				// that sets code to null and an undo that restores "c", while a link with code "a"
				// is kept.
				if ( !currentCode.equals("") && !availableCodes.contains(currentCode)) {
					// Clear
					localOp.addRedoOperation(new SetAttributeMFOperation(link, "code", null, rootElem));
					localOp.addUndoOperation(new SetAttributeMFOperation(link, "code", currentCode, rootElem));					
				}
				// codeRef is checked against the same set of available codes, independently of
				// code, so a link can lose one, both or neither.
				String currentCodeRef = link.valueOf("@codeRef");
				if ( !currentCodeRef.equals("") && !availableCodes.contains(currentCodeRef)) {
					// Clear
					localOp.addRedoOperation(new SetAttributeMFOperation(link, "codeRef", null, rootElem));
					localOp.addUndoOperation(new SetAttributeMFOperation(link, "codeRef", currentCodeRef, rootElem));					
				}
			}
		}
		return localOp;	
	}
}
