package com.cyderex.ide.ui.editpolicies;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.ide.core.operations.ElementPinState;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.ui.figures.IBoundaryElementsContainerFigure;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPartViewer;

/**
 * The places of the boundary elements (events, ports) of one container figure: each element
 * stands in a 20x20 slot of one of the figure's sides. Pinned elements keep the side and slot
 * stored in their gr:side and gr:pos attributes; the others take the next free slot of their
 * preferred side, else of the figure's survival side.
 */
public final class BoundaryElementsPositions {

	public static final boolean DEBUG = Boolean.getBoolean("wr.debug.boundaryElements");

	/** Width and height of the slot of one boundary element. */
	public static final int SLOT_SIZE = 20;

	/** The side of a figure as declared by the figure: code, name, maximum count, direction. */
	public static final class SideDescriptor {
		public final int code;
		public final String name;
		/** The most elements the side holds, null for no limit. */
		public final Integer maxElements;
		public final boolean horizontal;
		/** True when the slots are numbered along growing coordinates (clockwise for top and right). */
		public final boolean ascending;

		public SideDescriptor(int code, String name, Integer maxElements, boolean horizontal, boolean ascending) {
			this.code = code;
			this.name = name;
			this.maxElements = maxElements;
			this.horizontal = horizontal;
			this.ascending = ascending;
		}

		public String toString() {
			return new StringBuilder(name).append('(').append(code).append(')').toString();
		}
	}

	/** The side, and the first slot on it, that an element without a pinned place prefers. */
	public static final class PreferredSurvivalInfo {
		public final SideDescriptor sideDescriptor;
		public final int pos;

		public PreferredSurvivalInfo(@Nonnull SideDescriptor sideDescriptor, int pos) {
			this.sideDescriptor = Preconditions.checkNotNull(sideDescriptor);
			this.pos = pos;
		}
	}

	/** A slot: the code of the side and the index on it. */
	public static final class BoundaryElementPosition {
		public final int sideCode;
		public final int pos;

		public BoundaryElementPosition(int sideCode, int pos) {
			this.sideCode = sideCode;
			this.pos = pos;
		}

		/** The place stored in a pinned element, null if the element is not pinned or has none. */
		public static BoundaryElementPosition get(@Nonnull IBoundaryElement element) {
			if (ElementPinState.get(element) != ElementPinState.PINNED) {
				return null;
			}
			try {
				int side = Integer.parseInt(element.valueOf("@" + ElementPinState.SIDE.getAttributeName()).trim());
				int pos = Integer.parseInt(element.valueOf("@" + ElementPinState.POS.getAttributeName()).trim());
				return new BoundaryElementPosition(side, pos);
			} catch (RuntimeException e) {
				return null;
			}
		}

		public boolean equals(Object obj) {
			if (!(obj instanceof BoundaryElementPosition)) {
				return false;
			}
			BoundaryElementPosition other = (BoundaryElementPosition) obj;
			return sideCode == other.sideCode && pos == other.pos;
		}

		public int hashCode() {
			return 31 * sideCode + pos;
		}

		public String toString() {
			return new StringBuilder("[side=").append(sideCode).append(", pos=").append(pos).append(']').toString();
		}
	}

	/** A side as drawn by a figure, in coordinates relative to the figure's top-left corner. */
	public abstract static class Side {
		public final int sideCode;
		public final SideDescriptor sideDescriptor;

		protected Side(@Nonnull SideDescriptor sideDescriptor) {
			this.sideDescriptor = Preconditions.checkNotNull(sideDescriptor);
			this.sideCode = sideDescriptor.code;
		}

		/** The area covered by the slots of this side. */
		public abstract Rectangle getBounds(@Nonnull Rectangle figureBounds, boolean constraintMode);

		/** How many slots fit on this side for the given figure bounds (at least one). */
		public abstract int getCapacity(@Nonnull Rectangle figureBounds, boolean constraintMode);

		/** The top-left corner of the slot. */
		public abstract Point getLocation(int pos, @Nonnull Rectangle figureBounds, boolean constraintMode);

		/** The slot nearest to the location, or -1 when the location is not on this side. */
		public abstract int findPos(@Nonnull Point location, @Nonnull Rectangle figureBounds, boolean constraintMode);
	}

	/** A side whose slots stand in a row, from an offset to an ending margin. */
	public abstract static class StraightSide extends Side {

		public StraightSide(@Nonnull SideDescriptor sideDescriptor) {
			super(sideDescriptor);
		}

		/** The top-left corner of the row of slots. */
		protected abstract Point getOffset(@Nonnull Rectangle figureBounds, boolean constraintMode);

		/** The space left free after the last slot. */
		protected abstract int getEndingMargin();

		/** Areas, besides the slots, where a dragged element is taken as dropped on this side. */
		public abstract Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(@Nonnull Rectangle placesBounds,
				@Nonnull Rectangle figureBounds, boolean constraintMode);

		/** The outline of the figure along this side. */
		public abstract PointList getIntersectionPointList(@Nonnull Rectangle figureBounds, boolean constraintMode);

		public Rectangle getBounds(@Nonnull Rectangle figureBounds, boolean constraintMode) {
			Point offset = getOffset(figureBounds, constraintMode);
			int length = getCapacity(figureBounds, constraintMode) * SLOT_SIZE;
			return sideDescriptor.horizontal ? new Rectangle(offset.x, offset.y, length, SLOT_SIZE)
					: new Rectangle(offset.x, offset.y, SLOT_SIZE, length);
		}

		public int getCapacity(@Nonnull Rectangle figureBounds, boolean constraintMode) {
			Point offset = getOffset(figureBounds, constraintMode);
			int length = sideDescriptor.horizontal ? figureBounds.width - offset.x - getEndingMargin()
					: figureBounds.height - offset.y - getEndingMargin();
			int capacity = Math.max(1, length / SLOT_SIZE);
			if (sideDescriptor.maxElements != null) {
				capacity = Math.min(capacity, Math.max(1, sideDescriptor.maxElements.intValue()));
			}
			return capacity;
		}

		public Point getLocation(int pos, @Nonnull Rectangle figureBounds, boolean constraintMode) {
			Point offset = getOffset(figureBounds, constraintMode);
			int index = toIndex(pos, figureBounds, constraintMode);
			return sideDescriptor.horizontal ? new Point(offset.x + index * SLOT_SIZE, offset.y)
					: new Point(offset.x, offset.y + index * SLOT_SIZE);
		}

		public int findPos(@Nonnull Point location, @Nonnull Rectangle figureBounds, boolean constraintMode) {
			Point center = location.getTranslated(SLOT_SIZE / 2, SLOT_SIZE / 2);
			Rectangle placesBounds = getBounds(figureBounds, constraintMode);
			boolean inside = placesBounds.contains(center);
			Iterator<Rectangle> additional = getAdditionalFeeddbackBoundsIterator(placesBounds, figureBounds,
					constraintMode);
			while (!inside && additional != null && additional.hasNext()) {
				inside = additional.next().contains(center);
			}
			if (!inside) {
				return -1;
			}
			Point offset = getOffset(figureBounds, constraintMode);
			int delta = sideDescriptor.horizontal ? location.x - offset.x : location.y - offset.y;
			int index = Math.round((float) delta / SLOT_SIZE);
			int capacity = getCapacity(figureBounds, constraintMode);
			index = Math.max(0, Math.min(index, capacity - 1));
			return toIndex(index, figureBounds, constraintMode);
		}

		/** Slots of a descending side are counted from its far end; the mapping is its own inverse. */
		private int toIndex(int pos, Rectangle figureBounds, boolean constraintMode) {
			if (sideDescriptor.ascending) {
				return pos;
			}
			return Math.max(0, getCapacity(figureBounds, constraintMode) - 1 - pos);
		}
	}

	/** Computes the places of the container's boundary elements for the figure's available bounds. */
	public static BoundaryElementsPositions get(@Nonnull IBoundaryElementsContainer container,
			@Nonnull IBoundaryElementsContainerFigure<IBoundaryElement> figure, @Nonnull Rectangle availableBounds,
			@Nullable EditPartViewer viewer) {
		BoundaryElementsPositions positions = new BoundaryElementsPositions(availableBounds);
		for (SideDescriptor descriptor : figure.getAvailableSideDescriptors()) {
			Side side = figure.createSide(descriptor);
			if (side != null) {
				positions.sides.put(descriptor.code, side);
			}
		}
		List<? extends IBoundaryElement> elements = container.getBoundaryElementList();
		List<IBoundaryElement> unpinned = Lists.newArrayList();
		for (IBoundaryElement element : elements) {
			BoundaryElementPosition pinned = BoundaryElementPosition.get(element);
			if (pinned != null && positions.isFree(pinned)) {
				positions.place(element, pinned);
			} else {
				unpinned.add(element);
			}
		}
		for (IBoundaryElement element : unpinned) {
			PreferredSurvivalInfo info = figure.getPreferredSurvivalInfo(element);
			BoundaryElementPosition position = null;
			if (info != null) {
				position = positions.firstFree(info.sideDescriptor, info.pos);
			}
			if (position == null) {
				position = positions.firstFree(figure.getSurvivalSideDescriptor(), 0);
			}
			if (position == null) {
				for (SideDescriptor descriptor : figure.getAvailableSideDescriptors()) {
					position = positions.firstFree(descriptor, 0);
					if (position != null) {
						break;
					}
				}
			}
			if (position != null) {
				positions.place(element, position);
			}
		}
		positions.isAmbiguous = container.getRootElement() == null;
		return positions;
	}

	private final Rectangle fAvailableBounds;
	private final Map<Integer, Side> sides = Maps.newLinkedHashMap();
	private final Map<IBoundaryElement, BoundaryElementPosition> elementPositions = Maps.newLinkedHashMap();

	/** True when the positions were computed for a container out of its model; they are recomputed on next use. */
	public boolean isAmbiguous;

	private BoundaryElementsPositions(Rectangle availableBounds) {
		fAvailableBounds = Preconditions.checkNotNull(availableBounds).getCopy();
	}

	private boolean isFree(BoundaryElementPosition position) {
		Side side = sides.get(position.sideCode);
		if (side == null || position.pos < 0) {
			return false;
		}
		Integer max = side.sideDescriptor.maxElements;
		if (max != null && position.pos >= max.intValue()) {
			return false;
		}
		return !elementPositions.containsValue(position);
	}

	private BoundaryElementPosition firstFree(SideDescriptor descriptor, int from) {
		if (descriptor == null || !sides.containsKey(descriptor.code)) {
			return null;
		}
		int limit = descriptor.maxElements != null ? descriptor.maxElements.intValue() : from + elementPositions.size() + 1;
		for (int pos = Math.max(0, from); pos < limit; pos++) {
			BoundaryElementPosition position = new BoundaryElementPosition(descriptor.code, pos);
			if (isFree(position)) {
				return position;
			}
		}
		return null;
	}

	private void place(IBoundaryElement element, BoundaryElementPosition position) {
		elementPositions.put(element, position);
	}

	public Iterable<Side> getSides() {
		return Collections.unmodifiableCollection(sides.values());
	}

	public Iterable<IBoundaryElement> getCurrentElements() {
		return Collections.unmodifiableSet(elementPositions.keySet());
	}

	public BoundaryElementPosition getCurrentElementPosition(IBoundaryElement element) {
		return elementPositions.get(element);
	}

	/** The size the figure needs: the available one; figures widen it by {@link #getMinElementsCount}. */
	public Dimension getRequiredSize() {
		return fAvailableBounds.getSize();
	}

	/** The most slots used on either of the two sides (0 when both are empty). */
	public int getMinElementsCount(SideDescriptor side1, SideDescriptor side2) {
		int count = 0;
		for (BoundaryElementPosition position : elementPositions.values()) {
			if ((side1 != null && position.sideCode == side1.code) || (side2 != null && position.sideCode == side2.code)) {
				count = Math.max(count, position.pos + 1);
			}
		}
		return count;
	}

	/** The top-left corner of the slot, relative to the figure, or null if the side is unknown. */
	public Point getLocation(BoundaryElementPosition position, @Nonnull Rectangle figureBounds, boolean constraintMode) {
		if (position == null) {
			return null;
		}
		Side side = sides.get(position.sideCode);
		return side == null ? null : side.getLocation(position.pos, figureBounds, constraintMode);
	}

	/** The slot under the location (relative to the figure), or null if it is on no side. */
	public BoundaryElementPosition findElementPosition(@Nonnull Point location, @Nonnull Rectangle figureBounds) {
		for (Side side : sides.values()) {
			int pos = side.findPos(location, figureBounds, true);
			if (pos >= 0) {
				return new BoundaryElementPosition(side.sideCode, pos);
			}
		}
		return null;
	}

	public String getDebugStatus() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" in ").append(fAvailableBounds);
		for (Map.Entry<IBoundaryElement, BoundaryElementPosition> entry : elementPositions.entrySet()) {
			sb.append("\n  ").append(entry.getKey().valueOf("@id")).append(" -> ").append(entry.getValue());
		}
		return sb.toString();
	}

	public String toString() {
		return getClass().getSimpleName() + elementPositions.values();
	}
}
