/*
 * Matches compare nodes by their element's index among same-named siblings, so the nth element of
 * a name on one side pairs with the nth on the other.
 */
package com.cyderex.commons.mf.ui.compare.comparators;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;

/**
 * Nodes matched by the position of their element among the siblings of the same name.
 */
public class MFPositionComparator extends AbstractMFStructureComparator {

	public MFPositionComparator(IMFCompareManager compareManager) {
		super(compareManager);
	}

	/**
	 * Counts the same-named siblings that come before the element, which is found by identity:
	 * children A, B, A with the second A as element gives 1, and an element with no parent gives
	 * 0.
	 */
	static int position(IMFElement element) {
		IMFElement parent = element.getParentElement();
		if (parent == null) {
			return 0;
		}
		int i = 0;
		for (IMFElement sibling : parent.getChildren()) {
			if (sibling == element) {
				return i;
			}
			if (sibling.getQualifiedName().equals(element.getQualifiedName())) {
				i++;
			}
		}
		return i;
	}

	@Override
	protected String computeKey() {
		return Integer.toString(position(getElement()));
	}
}
