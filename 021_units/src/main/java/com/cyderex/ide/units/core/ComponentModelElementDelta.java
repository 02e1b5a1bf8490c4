/*
 * Pairs one plugin model element with an int code for the kind of change it underwent.
 */
package com.cyderex.ide.units.core;

public class ComponentModelElementDelta {

	/**
	 * ADDED, REMOVED and CHANGED are separate bits (1, 2, 4), so they can be combined with bitwise
	 * OR; the constructor accepts any int.
	 */
	public static final int ADDED = 1;

	public static final int REMOVED = 1 << 1;

	public static final int CHANGED = 1 << 2;

	private IPluginModelElement elem;

	private int type;

	public ComponentModelElementDelta(IPluginModelElement elem, int type) {
		this.elem = elem;
		this.type = type;
	}

	public IPluginModelElement getElement() {
		return elem;
	}

	public int getType() {
		return type;
	}

}
