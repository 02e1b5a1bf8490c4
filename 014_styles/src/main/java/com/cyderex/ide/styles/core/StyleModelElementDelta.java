/*
 * Records one changed element and its kind: ADDED, REMOVED or CHANGED, whose values 1, 2 and 4 are
 * distinct bits.
 */
package com.cyderex.ide.styles.core;

public class StyleModelElementDelta {

	public final static int ADDED = 1;
	
	public final static int REMOVED = 2;
	
	public final static int CHANGED = 4;
	
	private IStyleModelElement elem;
	
	private int type;
	
	
	public StyleModelElementDelta(IStyleModelElement elem, int type) {
		this.elem = elem;
		this.type = type;
	}


	public IStyleModelElement getElement() {
		return elem;
	}
	
	public int getType() {
		return type;
	}
	
}
