/*
 * Supplies the child elements compared beneath a unit: getChildElements casts the current element
 * to IUnit and gathers its related collections into one freshly built list.
 */
package com.cyderex.ide.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IUnit;

import java.util.ArrayList;
import java.util.List;

public final class UnitComparator extends AbstractPluginComponentComparator {

	public UnitComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}
	
	@Override
	public List<IMFElement> getChildElements() {
		IUnit unit = (IUnit)getElement();
		List<IMFElement> childElems = new ArrayList<IMFElement>();
		// Children are appended in a fixed order: sub-units, VRules, outgoing links, OK links, KO
		// links, then properties.
		childElems.addAll(unit.getSubUnitList());
		childElems.addAll(unit.getVRuleList());
		childElems.addAll(unit.getOutgoingLinkList());
		childElems.addAll(unit.getOutgoingOKLinkList());
		childElems.addAll(unit.getOutgoingKOLinkList());
		childElems.addAll(unit.getPropertyList());
		// The comment is appended last and only when present, so a unit without one adds no null
		// entry.
		IComment comment = unit.getComment();
		if (comment != null) {
			childElems.add(comment);
		}
		return childElems;
	}
	
}
