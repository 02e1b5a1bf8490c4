/*
 * Decides which edit parts of a view editor must be refreshed after a model change, and fixes node
 * bounds when they are laid out. refresh first updates the generate-web-application actions, then
 * runs doRefresh, then refreshes plugin components. doRefresh walks the event's deltas in a fixed
 * order: the subclass node types, nested sub-elements, the subclass flow types, the outline,
 * visibility, positions and pin sides. Subclasses supply the node and flow types. Both type lists
 * are built once per instance and cached sorted. updateConstraint snaps a node's rectangle to its
 * container's border, its insets or the grid.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFElementDelta;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementChangedEvent;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.editors.AbstractEditorRefreshStrategy;
import com.cyderex.commons.mf.ui.editors.MFRefreshHandler;
import com.cyderex.commons.mf.ui.figures.IGridableFigure;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.operations.AbstractEventClipboardHandler;
import com.cyderex.ide.model.IBoundaryElement;
import com.cyderex.ide.model.IBoundaryElementsContainer;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEventParameter;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IGenericInputPortDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IGenericOutputPortDefinition;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubEventElement;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IUnitSubElement;
import com.cyderex.ide.model.IVRules;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.ICydeRexView;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editpolicies.BoundaryElementsPositions;
import com.cyderex.ide.ui.figures.IBoundaryElementsContainerFigure;
import com.cyderex.ide.ui.viewers.AbstractCydeRexViewOutlineRefreshStrategy;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;

abstract class AbstractViewEditorRefreshStrategy extends
		AbstractEditorRefreshStrategy {

	/**
	 * A compile-time switch that stays false; when true, the static block prints pending debug
	 * output and refresh marks every element of every changed root.
	 */
	private static final boolean ALL_REFRESH = false;
	static {
		if (ALL_REFRESH) {
			MFDebugHelper.printOutPending();
		}
	}

	/**
	 * Lazily filled caches of the subclass type sets, sorted and unmodifiable. They are read only
	 * through the two getters below.
	 */
	private Collection<Class<? extends IParameterFlow>> involvedParameterFlowPublicTypes;
	private Collection<Class<? extends IMFElement>> involvedNodePublicTypes;

	/**
	 * The order matters: the generate-web-application actions are updated even when the
	 * full-refresh branch returns early, and plugin components are handled only after doRefresh.
	 */
	public final void refresh(MFElementChangedEvent event,
			MFRefreshHandler<Object, GraphicalEditPart> handler) {

		WebProjectEditorRefreshStrategy.refreshGenerateWebApplicationActions(
				event, handler);

		if (ALL_REFRESH) {
			try {
				Iterator<IMFRootElement> iterator = event.getRootElements()
						.iterator();
				while (iterator.hasNext()) {
					IMFRootElement rootElement = iterator.next();
					handler.prepareToRefresh(rootElement.selectElements("//*"));
				}
				return;
			} catch (Throwable exception) {
				// A failure here is logged and ends the refresh, leaving doRefresh unrun.
				Logs.logError(exception, WRUIPlugin.getDefault().getBundle());
				return;
			}
		}
		doRefresh(event, handler);
		PluginComponentsRefreshStrategy.refreshPluginComponents(event, handler);
		return;
	}

	private Collection<Class<? extends IParameterFlow>> getParameterFlowPublicTypes() {
		// Built on first use only; a null result from the subclass fails checkNotNull with an
		// exception rather than being cached.
		if (involvedParameterFlowPublicTypes == null) {
			List<Class<? extends IParameterFlow>> list = Lists
					.newArrayList(Preconditions.checkNotNull(computeParameterFlowPublicTypes()));
			Collections.sort(list, WebMLTreeChildrenComparator.INSTANCE);
			involvedParameterFlowPublicTypes = Collections
					.unmodifiableList(list);
		}
		// The raw cast only widens the generic type for the caller; the cached list is returned as
		// is.
		return (Collection) involvedParameterFlowPublicTypes;
	}

	private Collection<Class<? extends IMFElement>> getNodePublicTypes() {
		if (involvedNodePublicTypes == null) {
			List<Class<? extends IMFElement>> list = Lists
					.newArrayList(Preconditions.checkNotNull(computeNodePublicTypes()));
			// IEvents and IVRules are always watched in addition to whatever node types the
			// subclass returns.
			list.add(IEvents.class);
			list.add(IVRules.class);
			Collections.sort(list, WebMLTreeChildrenComparator.INSTANCE);
			involvedNodePublicTypes = Collections.unmodifiableList(list);
		}
		return (Collection) involvedNodePublicTypes;
	}

	protected abstract Set<Class<? extends IParameterFlow>> computeParameterFlowPublicTypes();

	/**
	 * 
	 * @return the data/logic nodes whose changes we want to observe
	 */
	protected abstract Set<Class<? extends IMFElement>> computeNodePublicTypes();

	protected void doRefresh(MFElementChangedEvent event,
			MFRefreshHandler<Object, GraphicalEditPart> handler) {
		// A change of "gr:showTooltip" on the web project affects every figure, so all registered
		// model elements are refreshed and the rest of the method is skipped.
		for (IMFElementDelta delta : event.getDeltas(IWebProject.class,
				256)) {
			if (delta.isAttributeChanged("gr:showTooltip")) {
				// every registered element is refreshed, nothing else to do
				for (Object part : handler.getEditPartRegistry().keySet()) {
					if (part instanceof IMFElement)
						handler.prepareToRefresh((IMFElement) part);
				}
				return;
			}
		}
		for (Class<? extends IMFElement> publicType : getNodePublicTypes()) {
			// For each watched node type, nested flow targets are handled first, then each changed
			// element together with its parent, then parents affected by structural changes.
			ParameterFlowsRefreshStrategy.prepareToRefreshNestedFlowTargets(
					publicType, event, handler);
			for (IMFElementDelta delta : event.getDeltas(publicType,
					256)) {
				IMFElement element = delta.getElement();
				handler.prepareToRefresh(element);
				handler.prepareToRefresh(element.getParentElement());
			}
			handler.prepareToRefreshAllParentsDueStructureChanges(publicType,
					event);
		}
		// Changes inside sub-units, sub-events and their sub-elements are drawn by the parent
		// figure, so it is the parent that gets refreshed.
		for (IMFElementDelta delta : event.getDeltas(ISubUnit.class)) {
			handler.prepareToRefreshParent(delta);
		}
		for (IMFElementDelta delta : event.getDeltas(ISubEvent.class)) {
			handler.prepareToRefreshParent(delta);
		}
		for (IMFElementDelta delta : event.getDeltas(IUnitSubElement.class)) {
			handler.prepareToRefreshParent(delta);
		}
		for (IMFElementDelta delta : event.getDeltas(ISubEventElement.class)) {
			handler.prepareToRefreshParent(delta);
		}
		// Reconnected flows are handled before the general refresh of each flow type and of the
		// parents whose structure changed.
		for (Class<? extends IParameterFlow> publicType : getParameterFlowPublicTypes()) {
			ParameterFlowsRefreshStrategy.refreshReconnectedFlows(publicType,
					event, handler);
			handler.prepareToRefreshAll(publicType, 256,
					event);
			handler.prepareToRefreshAllParentsDueStructureChanges(publicType,
					event);
		}
		AbstractCydeRexViewOutlineRefreshStrategy.doRefresh2(event, handler);
		for (IMFElementDelta delta : event
				.getDeltasByAttributeName("gr:showAllParts")) {
			IMFElement element;
			// Only plugin components react to "gr:showAllParts"; the same attribute on other
			// elements is ignored.
			if ((element = delta.getElement()) instanceof IPluginComponent) {
				handler.prepareToRefresh(element);
			}
		}
		for (IMFElementDelta delta : event.getDeltasByAttributeName("gr:hide")) {
			IMFElement element = delta.getElement();
			List<IMFElement> collection = new ArrayList<IMFElement>();
			// Hiding or showing an element affects its whole subtree and its navigation elements,
			// so every one of them is refreshed.
			fillChildrenToShowHide(element, collection);
			Iterator<IMFElement> iterator = collection.iterator();
			while (iterator.hasNext()) {
				element = iterator.next();
				handler.prepareToRefresh(element);
			}
		}
		for (IClipboardAttributeDescriptor attrDescr : AbstractMFClipboardHandler.XY_ATTRIBUTES_TO_COPY) {
			for (IMFElementDelta delta : event
					.getDeltasByAttributeName(attrDescr.getAttributeName())) {

				IMFElement element = delta.getElement();
				// An element with no root has been detached from the model and has no figure to
				// update.
				if (element.getRootElement() == null)
					continue;
				IMFElement p = element;
				// Moving an element can change the layout of every enclosing figure, so the loop
				// climbs through its ancestors until a web model or null. Bags are skipped because
				// they have no figure of their own; for example, element → bag → page moves
				// straight from the element to the page.
				while (p != null && !(p instanceof IWebModel)) {
					handler.prepareToRefresh(p);
					for (IParameterFlow flow : Flows.getIncomingFlowsPhysically(p)) {
						IMFElement src = flow.getSourceElement();
						// An incoming flow from a boundary element may have to be rerouted, so
						// that element's container and its boundary-element list are refreshed as
						// well.
						if (src instanceof IBoundaryElement) {
							IBoundaryElement boundaryElement = (IBoundaryElement) src;
							IBoundaryElementsContainer elementsContainer = boundaryElement
									.getParentBoundaryElementsContainer();
							handler.prepareToRefresh(elementsContainer);
							handler.prepareToRefresh(elementsContainer
									.getBoundaryElementList());
						}
					}
					p = p.getParentElement();
					if (p instanceof IBag)
						p = p.getParentElement();
				}
			}
		}
		for (IClipboardAttributeDescriptor attrDescr : AbstractEventClipboardHandler.PIN_SIDE_POS_ATTRIBUTES) {
			for (IMFElementDelta delta : event
					.getDeltasByAttributeName(attrDescr.getAttributeName())) {

				IMFElement element = delta.getElement();
				if (element.getRootElement() == null)
					continue;

				// Pin-side position attributes are expected only on boundary elements; any other
				// element is logged and skipped.
				if (element instanceof IBoundaryElement) {
					IBoundaryElement boundaryElement = (IBoundaryElement) element;
					IBoundaryElementsContainer elementsContainer = boundaryElement
							.getParentBoundaryElementsContainer();
					handler.prepareToRefresh(elementsContainer);
					handler.prepareToRefresh(elementsContainer
							.getBoundaryElementList());
				} else {
					Logs.logError(new StringBuilder().append(
							"Unexpected element ").append(element).toString(), WRUIPlugin
							.getDefault().getBundle());
					continue;
				}
			}
		}
	}

	/**
	 * Adds all elements to hide or show.
	 */
	private static final void fillChildrenToShowHide(IMFElement element,
			Collection<IMFElement> collection) {
		// A null or detached element adds nothing, which also ends the recursion.
		if (element == null || element.getRootElement() == null)
			return;
		collection.add(element);
		// The same list is passed as both target collections, so navigation elements are collected
		// together with the element itself.
		WebViewAlphaFigureManager.fillNavigationElement(element, collection,
				collection);
		// These types are treated as leaves, so their children are not collected.
		if (element instanceof IEvent || element instanceof IPort
				|| element instanceof IGrid
				|| element instanceof ICustomLocation
				|| element instanceof IProperty
				|| element instanceof IEventParameter)
			return;
		// "*" selects only the direct children; the recursion then descends one level at a time.
		for (IMFElement child : element.selectElements("*")) {
			fillChildrenToShowHide(child, collection);
		}
	}

	/**
	 * Adjusts rect in place into the constraint used for the node's figure, relative to the body
	 * of its graphical parent.
	 */
	public final void updateConstraint(Rectangle rect,
			GraphicalEditPart graphicalNodeEditPart,
			GraphicalEditPart parentGraphicalEditPart) {
		try {
			Preconditions.checkNotNull(rect);

			Object model = graphicalNodeEditPart.getModel();
			Preconditions.checkState(model instanceof IMFElement);
			// A detached model returns with rect unchanged and skips grid fitting too.
			if (((IMFElement) model).getRootElement() == null) {
				return;
			}
			Object parentModel = parentGraphicalEditPart.getModel();
			Preconditions.checkState(parentModel instanceof IMFElement);

			IMFElement parent = (IMFElement) parentModel;
			// A bag has no figure of its own, so its owner is treated as the parent.
			if (parent instanceof IBag) {
				parent = parent.getParentElement();
			}
			Preconditions.checkNotNull(parent);

			// Inside a boundary-element container, a boundary element is placed at its computed
			// spot on the container border, and any other child is shifted by the children pane
			// insets.
			if (parent instanceof IBoundaryElementsContainer) {
				IBoundaryElementsContainer container = (IBoundaryElementsContainer) parent;
				GraphicalEditPart gep = (GraphicalEditPart) EditParts
						.getEditPartRegistry(
								EditParts
										.getViewer(graphicalNodeEditPart))
						.get(container);
				@SuppressWarnings("unchecked")
				IBoundaryElementsContainerFigure<?> containerFigure = (IBoundaryElementsContainerFigure<?>) gep
						.getFigure();
				if (model instanceof IBoundaryElement) {
					IBoundaryElement element = (IBoundaryElement) model;
					BoundaryElementsPositions elementsPositions = containerFigure
							.getBoundaryElementsPositions();
					BoundaryElementsPositions.BoundaryElementPosition elementPosition = elementsPositions
							.getCurrentElementPosition(element);
					Point pt = elementsPositions.getLocation(elementPosition,
							containerFigure.getBounds(), true);
					// A null location leaves x and y as they were, though grid fitting below still
					// applies.
					if (pt != null) {
						rect.x = pt.x;
						rect.y = pt.y;
					}
				} else {
					// model is the body of
					// IBoundaryElementsContainerFigure
					Insets insets = containerFigure.getChildrenPaneInsets();
					if (insets != null) {
						rect.x += insets.left;
						rect.y += insets.top;
					}
				}
			} else if (model instanceof IPortDefinition) {
				IPortDefinition<?> portDefinition = (IPortDefinition<?>) model;
				IGenericModuleDefinition<?> moduleDefinition = portDefinition
						.getParentGenericModuleDefinition();
				Map<Object, GraphicalEditPart> editPartRegistry = EditParts
						.getEditPartRegistry(EditParts
								.getViewer(graphicalNodeEditPart));
				ModuleDefinitionRing moduleDefinitionRing = ModuleDefinitionRing
						.get(moduleDefinition, editPartRegistry);
				if (portDefinition instanceof IGenericInputPortDefinition) {
					rect.x = moduleDefinitionRing
							.computeInputPortDefinitionXCoord(
									(IGenericInputPortDefinition<?>) portDefinition,
									editPartRegistry);
				} else if (portDefinition instanceof IGenericOutputPortDefinition) {
					rect.x = moduleDefinitionRing
							.computeOutputPortDefinitionXCoord(
									(IGenericOutputPortDefinition<?>) portDefinition,
									editPartRegistry);
				}
			}

			// in any case the figure is positioned w.r.t. the body of the
			// graphical parent
			int gridSpacing = IGridableFigure.Helper
					.getGridSpacing(graphicalNodeEditPart);
			// Every constraint reaching this point is snapped to the editor's grid spacing.
			IGridableFigure.Helper.fit(rect, gridSpacing);

			// Children of a top-level view or a module definition keep negative coordinates; all
			// other parents clamp them to zero.
			if (parent instanceof ICydeRexView
					|| parent instanceof IGenericModuleDefinition) {
				return;
			}

			rect.x = Math.max(rect.x, 0);
			rect.y = Math.max(rect.y, 0);
		} catch (Throwable exception) {
			// Any failure, including the precondition checks above, is rethrown as a
			// RuntimeException naming both edit parts. The stack trace is printed only when
			// debugging is on.
			if (MFDebugHelper.ENABLED) {
				exception.printStackTrace();
			}
			throw new RuntimeException(new StringBuilder().append(
					"Cannot fix locations of :\n").append(
					graphicalNodeEditPart).append("\n").append("child of:\n")
					.append(parentGraphicalEditPart).toString());
		}
	}
}
