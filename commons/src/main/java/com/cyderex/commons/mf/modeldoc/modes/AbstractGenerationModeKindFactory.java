package com.cyderex.commons.mf.modeldoc.modes;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of mode kind factories: the offered kinds are those it gives a mode kind for.
 */
public abstract class AbstractGenerationModeKindFactory implements IGenerationModeKindFactory {

	/** The mode kinds offered, in the order of the formats. */
	public final List<IGenerationModeKind> getGenerationModeKinds() {
		List<IGenerationModeKind> list = new ArrayList<IGenerationModeKind>();
		for (Kind kind : Kind.values()) {
			IGenerationModeKind modeKind = getGenerationModeKind(kind);
			if (modeKind != null) {
				list.add(modeKind);
			}
		}
		return list;
	}
}
