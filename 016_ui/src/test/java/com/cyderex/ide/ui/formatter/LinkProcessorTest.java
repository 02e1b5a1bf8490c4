/*
 * Checks how LinkProcessor moves the target of a flow relative to its source. Model elements are
 * dynamic proxies that answer attribute, parent and target queries. Each node also gets a 100 by
 * 50 draw2d figure at its gr:x/gr:y, and the formatter reads these through the shared figures map.
 * The expected values read as figure centres, so a node at (100, 100) sits at (150, 125).
 */
package com.cyderex.ide.ui.formatter;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.ITargetParameterFlowElement;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.junit.Test;

/**
 * Auto-format of a diagram: a flow between two elements of the same container
 * aligns them when they are almost aligned, and pushes them apart when they overlap.
 */
public class LinkProcessorTest {

	/** A model element with the given attributes and parent (test double of the model). */
	private static <T> T element(Class<T> type, final IMFElement parent, final IMFElement target, final String... attributes) {
		// Each proxy implements only the interface asked for. valueOf looks up "@" plus an
		// attribute name among the name/value pairs, and answers an empty string when the name is
		// absent.
		return type.cast(Proxy.newProxyInstance(LinkProcessorTest.class.getClassLoader(), new Class<?>[] { type },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("valueOf")) {
							for (int i = 0; i < attributes.length; i += 2) {
								if (args[0].equals("@" + attributes[i])) {
									return attributes[i + 1];
								}
							}
							return "";
						} else if (name.equals("getParentElement")) {
							return parent;
						} else if (name.equals("getTargetElement")) {
							return target;
						} else if (name.equals("hashCode")) {
							// Identity hashCode and equals let the proxies serve as HashMap keys
							// in figures; any other method answers null.
							return System.identityHashCode(proxy);
						} else if (name.equals("equals")) {
							return proxy == args[0];
						}
						return null;
					}
				}));
	}

	private final Map<IMFElement, IFigure> figures = new HashMap<IMFElement, IFigure>();

	/**
	 * The node and edge maps start empty and doLayout does nothing, so only the link processing
	 * moves nodes; figures come from the map that node() fills.
	 */
	private final AbstractElementFormatter formatter = new AbstractElementFormatter(new HashMap<IMFElement, Node>(),
			new HashMap<IMFElement, Edge>()) {
		@Override
		protected void doLayout(IMFElement element) {
		}

		@Override
		protected IFigure getFigure(IMFElement element) {
			return figures.get(element);
		}
	};

	private ITargetParameterFlowElement node(IMFElement parent, int x, int y) {
		ITargetParameterFlowElement element = element(ITargetParameterFlowElement.class, parent, null, "gr:x",
				Integer.toString(x), "gr:y", Integer.toString(y));
		Figure figure = new Figure();
		figure.setBounds(new Rectangle(x, y, 100, 50));
		figures.put(element, figure);
		return element;
	}

	@Test
	public void almostAlignedTargetIsAligned() {
		IMFElement page = element(IMFElement.class, null, null);
		ITargetParameterFlowElement source = node(page, 100, 100);
		// The target centre (180, 325) is 30 right of the source centre (150, 125), which is
		// almost aligned on x. It is snapped to 150, recorded as a delta of -30, and its y is
		// kept.
		ITargetParameterFlowElement target = node(page, 130, 300);
		IParameterFlow flow = element(IParameterFlow.class, source, target);

		new LinkProcessor(formatter).updateLinkSourceTargetCoordinates(flow);

		Node targetNode = formatter.getNode(target);
		assertEquals(150, targetNode.x);
		assertEquals(-30, targetNode.getDeltaX());
		assertEquals(325, targetNode.y);
	}

	@Test
	public void nearTargetIsAlignedThenPutBesideTheSource() {
		IMFElement page = element(IMFElement.class, null, null);
		ITargetParameterFlowElement source = node(page, 100, 100);
		// The centres (150, 125) and (150, 155) are only 30 apart while the figures are 50 high,
		// so the two nodes overlap.
		ITargetParameterFlowElement target = node(page, 100, 130);
		IParameterFlow flow = element(IParameterFlow.class, source, target);

		new LinkProcessor(formatter).updateLinkSourceTargetCoordinates(flow);

		// aligned on y, then moved left by half widths 50 + 50 + 20: 20 between the two
		Node targetNode = formatter.getNode(target);
		assertEquals(125, targetNode.y);
		assertEquals(150 - 120, targetNode.x);
		assertEquals(150, formatter.getNode(source).x);
	}
}
