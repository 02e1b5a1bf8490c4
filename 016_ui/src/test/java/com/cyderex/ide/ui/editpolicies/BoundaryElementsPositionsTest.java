/*
 * Tests BoundaryElementsPositions against a 200 by 100 figure built from dynamic proxies. The
 * figure has three sides: Top at index 0, Right at index 1 with a limit of 3 slots, and Bottom at
 * index 2, the survival side. Elements are proxies that answer valueOf lookups from a map, so a
 * pinned element carries gr:pinned, gr:side and gr:pos values. The tests cover where pinned and
 * unpinned elements land, how pins that are out of range or taken twice fall back to a preferred
 * side, and how a drop point maps to a slot and back to a location.
 */
package com.cyderex.ide.ui.editpolicies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.BoundaryElementPosition;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.PreferredSurvivalInfo;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions.SideDescriptor;
import com.cyderex.ide.ui.figures.IBoundaryElementsContainerFigure;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.junit.Test;

/**
 * Pin/unpin, moving events and ports on the border of a node: the places of the
 * boundary elements of a container, with a module-like figure (top and bottom rows, a right
 * column of at most 3 slots).
 */
public class BoundaryElementsPositionsTest {

	private static final SideDescriptor TOP = new SideDescriptor(0, "Top", null, true, true);
	/**
	 * Only RIGHT has a slot limit, 3; a pin at slot 5 on this side is not kept in the second test.
	 */
	private static final SideDescriptor RIGHT = new SideDescriptor(1, "Right", 3, false, true);
	private static final SideDescriptor BOTTOM = new SideDescriptor(2, "Bottom", null, true, false);

	private static final Rectangle BOUNDS = new Rectangle(0, 0, 200, 100);

	private static <T> T proxy(Class<T> type, final Map<String, Object> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				// The answer key is the method name, followed by the argument when the call takes
				// one String, so valueOf("@id") looks up the key "valueOf@id".
				String key = method.getName() + (args != null && args.length == 1 && args[0] instanceof String ? args[0] : "");
				if (answers.containsKey(key)) {
					return answers.get(key);
				}
				if ("hashCode".equals(method.getName())) {
					return System.identityHashCode(proxy);
				}
				if ("equals".equals(method.getName())) {
					return proxy == args[0];
				}
				// toString gives the id, so assertion failures name the element.
				if ("toString".equals(method.getName())) {
					return String.valueOf(answers.get("valueOf@id"));
				}
				// Any other String method answers "", and everything else answers null, so an
				// unpinned element yields "" for its gr values.
				if (method.getReturnType() == String.class) {
					return "";
				}
				return null;
			}
		}));
	}

	/** An element, pinned on the side and slot when side is not null. */
	private static IBoundaryElement element(String id, Integer side, Integer pos) {
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("valueOf@id", id);
		if (side != null) {
			answers.put("valueOf@gr:pinned", "true");
			answers.put("valueOf@gr:side", side.toString());
			answers.put("valueOf@gr:pos", pos.toString());
		}
		return proxy(IBoundaryElement.class, answers);
	}

	private static IBoundaryElementsContainer container(IBoundaryElement... elements) {
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getBoundaryElementList", Arrays.asList(elements));
		// Stored with a null value, so containsKey matches it and the proxy answers null.
		answers.put("getRootElement", null);
		return proxy(IBoundaryElementsContainer.class, answers);
	}

	private static BoundaryElementsPositions.Side side(final SideDescriptor descriptor) {
		return new BoundaryElementsPositions.StraightSide(descriptor) {
			@Override
			protected Point getOffset(Rectangle bounds, boolean constraintMode) {
				if (descriptor == RIGHT) {
					return new Point(bounds.width - 20, 20);
				}
				return new Point(20, descriptor == TOP ? 0 : bounds.height - 20);
			}

			@Override
			protected int getEndingMargin() {
				return 20;
			}

			@Override
			public Iterator<Rectangle> getAdditionalFeeddbackBoundsIterator(Rectangle placesBounds, Rectangle bounds,
					boolean constraintMode) {
				return Collections.<Rectangle> emptyList().iterator();
			}

			@Override
			public PointList getIntersectionPointList(Rectangle bounds, boolean constraintMode) {
				return new PointList();
			}
		};
	}

	@SuppressWarnings("unchecked")
	private static IBoundaryElementsContainerFigure<IBoundaryElement> figure(final PreferredSurvivalInfo preferred) {
		return (IBoundaryElementsContainerFigure<IBoundaryElement>) Proxy.newProxyInstance(
				IBoundaryElementsContainerFigure.class.getClassLoader(),
				new Class<?>[] { IBoundaryElementsContainerFigure.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Only these four methods have answers; every other method of the figure
						// returns null.
						if ("getAvailableSideDescriptors".equals(method.getName())) {
							List<SideDescriptor> sides = Arrays.asList(TOP, RIGHT, BOTTOM);
							return sides;
						}
						if ("getSurvivalSideDescriptor".equals(method.getName())) {
							return BOTTOM;
						}
						if ("createSide".equals(method.getName())) {
							// A new side object on each call, built for the requested descriptor.
							return side((SideDescriptor) args[0]);
						}
						if ("getPreferredSurvivalInfo".equals(method.getName())) {
							return preferred;
						}
						return null;
					}
				});
	}

	@Test
	public void pinnedElementsKeepTheirSlotAndTheOthersFillTheSurvivalSide() {
		IBoundaryElement e1 = element("e1", null, null);
		IBoundaryElement e2 = element("e2", 2, 0);
		IBoundaryElement e3 = element("e3", null, null);
		// No preferred survival info is given, so unpinned elements go to the survival side,
		// Bottom, and fill the slots that e2 leaves free, in list order.
		BoundaryElementsPositions positions = BoundaryElementsPositions.get(container(e1, e2, e3), figure(null),
				BOUNDS.getCopy(), null);

		assertEquals(new BoundaryElementPosition(2, 1), positions.getCurrentElementPosition(e1));
		assertEquals(new BoundaryElementPosition(2, 0), positions.getCurrentElementPosition(e2));
		assertEquals(new BoundaryElementPosition(2, 2), positions.getCurrentElementPosition(e3));
		// All three elements sit on Bottom, so the count over Top and Bottom is 3, and Right holds
		// none.
		assertEquals(3, positions.getMinElementsCount(TOP, BOTTOM));
		assertEquals(0, positions.getMinElementsCount(RIGHT, null));
	}

	@Test
	public void aPinnedSlotBeyondTheSideLimitOrTakenTwiceIsNotKept() {
		// e1 asks for slot 5, past Right's limit of 3, and e2 and e3 both ask for slot 0; the test
		// expects e2 to keep that slot.
		IBoundaryElement e1 = element("e1", 1, 5);
		IBoundaryElement e2 = element("e2", 1, 0);
		IBoundaryElement e3 = element("e3", 1, 0);
		BoundaryElementsPositions positions = BoundaryElementsPositions.get(container(e1, e2, e3),
				figure(new PreferredSurvivalInfo(RIGHT, 0)), BOUNDS.getCopy(), null);

		assertEquals(new BoundaryElementPosition(1, 0), positions.getCurrentElementPosition(e2));
		// e1 and e3 prefer the right side: its first free slots
		assertEquals(new BoundaryElementPosition(1, 1), positions.getCurrentElementPosition(e1));
		assertEquals(new BoundaryElementPosition(1, 2), positions.getCurrentElementPosition(e3));
	}

	@Test
	public void aDropFindsTheSlotUnderItAndTheSlotGivesItsLocation() {
		// An empty container, so only the geometry of the sides is under test.
		BoundaryElementsPositions positions = BoundaryElementsPositions.get(container(), figure(null), BOUNDS.getCopy(),
				null);
		// right column: x = 180, slots at y = 20, 40, 60
		BoundaryElementPosition right = positions.findElementPosition(new Point(181, 42), BOUNDS);
		// y = 42 lies between the slots at 40 and 60, so it falls in the second slot, index 1,
		// which getLocation gives back as (180, 40).
		assertEquals(new BoundaryElementPosition(1, 1), right);
		assertEquals(new Point(180, 40), positions.getLocation(right, BOUNDS, true));
		// the bottom row is numbered from its right end: x = 140 is the first of 8 slots from 20
		BoundaryElementPosition bottom = positions.findElementPosition(new Point(139, 81), BOUNDS);
		// x = 139 maps to the slot at 140, which is slot 1 because 160 is slot 0; y = 81 lies on
		// the bottom row at 80.
		assertEquals(new BoundaryElementPosition(2, 1), bottom);
		assertEquals(new Point(140, 80), positions.getLocation(bottom, BOUNDS, true));
		// the middle of the figure is on no side
		assertNull(positions.findElementPosition(new Point(90, 40), BOUNDS));
	}
}
