/*
 * Maps a Type to a new special page part: NOT_PLACED and INVALID_GRID get their own parts, while
 * PLACED_LOCALLY or null returns null.
 */
package com.cyderex.ide.ui.grid.grsys.views;

final class SpecialPagePartFactory {

	private SpecialPagePartFactory() {
	}
	
	enum Type {
		
		NOT_PLACED,
		
		PLACED_LOCALLY,
		
		INVALID_GRID
	}

	public final static SpecialPagePart<? extends SpecialPagePart.ISpecialPageInput> get(final Type type, final GrSysViewPageConfiguration conf) {
		if (type == Type.NOT_PLACED) {
			return new NotPlacedCustomLocationPart(type, conf);
		} else if (type == Type.INVALID_GRID) {
			return new InvalidGridPart(type, conf);
		}
		return null;
	}

}
