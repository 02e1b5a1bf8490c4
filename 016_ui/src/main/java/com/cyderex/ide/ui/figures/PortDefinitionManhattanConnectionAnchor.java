package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.ui.editors.ManhattanNodeAnchor;
import com.cyderex.commons.mf.ui.editors.ManhattanRaysProvider;

/**
 * The Manhattan anchors of a port definition figure: its connections leave and reach the figure
 * along the rays of its rays provider.
 */
abstract class PortDefinitionManhattanConnectionAnchor extends ManhattanNodeAnchor {

	/** The source and target anchors of one port definition figure, each able to return the other. */
	public static final class ManhattanNodeAnchors {
		public final ManhattanNodeAnchor sourceAnchor;
		public final ManhattanNodeAnchor targetAnchor;

		public ManhattanNodeAnchors(AbstractPortDefinitionFigure<?> figure, ManhattanRaysProvider raysProvider) {
			sourceAnchor = new PortDefinitionManhattanConnectionAnchor(figure, raysProvider, true) {
				@Override
				public ManhattanNodeAnchor getOtherManhattanNodeAnchor() {
					return targetAnchor;
				}
			};
			targetAnchor = new PortDefinitionManhattanConnectionAnchor(figure, raysProvider, false) {
				@Override
				public ManhattanNodeAnchor getOtherManhattanNodeAnchor() {
					return sourceAnchor;
				}
			};
		}
	}

	private PortDefinitionManhattanConnectionAnchor(AbstractPortDefinitionFigure<?> owner,
			ManhattanRaysProvider raysProvider, boolean isSource) {
		super(owner, raysProvider, isSource);
	}
}
