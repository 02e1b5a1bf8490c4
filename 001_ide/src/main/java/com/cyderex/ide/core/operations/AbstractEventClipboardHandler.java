/*
 * Supplies clipboard copy and paste behaviour for event elements. At class load it builds fixed
 * catalogues of the public built-in event types, keyed by tag, and sorts every type into
 * boundary/floating and IFML/OML sets. On paste, the target is redirected to its "Events" child
 * container, and one is created through queued redo/undo operations when it is absent. Copying
 * adds the validate attribute for validating event types, then whatever subclasses add. Boundary
 * events inside a view component also produce extra reference changes for sibling sub-units, and
 * floating events are built here instead of by the superclass.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.AddChildMFOperation;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.DeleteMFOperation;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.operations.IMFOperation;
import com.cyderex.commons.mf.operations.MFOperationManager;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IActionEvent;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.IErrorEvent;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IFloatingEvent;
import com.cyderex.ide.model.IGenericSystemEvent;
import com.cyderex.ide.model.IIFMLEvent;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.IOMLEvent;
import com.cyderex.ide.model.IOnLoadEvent;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IOnSubmitEvent;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.model.ISuccessEvent;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewValidatingEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractEventClipboardHandler extends
		AbstractInteractionModelElementClipboardHandler {

	/**
	 * Copied only for handlers whose public type is assignable to IViewValidatingEvent; see
	 * fillAttributesToCopy.
	 */
	public static final IClipboardAttributeDescriptor VALIDATE = new ClipboardBooleanAttributeDescriptor(
			"validate", "Enable Validation", ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);
	/**
	 * Holds ten entries in insertion order: eight system events followed by the two action events.
	 * IPluginEvent has no tag and so appears only in the full type collection.
	 */
	public static final Map<String, Class<? extends IEvent<?>>> ALL_EVENT_PUBLIC_BUILTIN_TYPES_BY_TAG;
	/**
	 * Every tagged built-in type plus IPluginEvent, eleven types in all; the static block checks
	 * and classifies each one.
	 */
	public static final Collection<Class<? extends IEvent<?>>> ALL_EVENT_PUBPLIC_TYPES;
	public static final Collection<Class<? extends IBoundaryEvent>> BOUNDARY_EVENT_PUBLIC_TYPES;
	public static final Collection<Class<? extends IFloatingEvent>> FLOATING_EVENT_PUBLIC_TYPES;
	public static final Collection<Class<? extends IIFMLEvent>> IFML_EVENT_PUBLIC_TYPES;
	public static final Collection<Class<? extends IOMLEvent>> OML_EVENT_PUBLIC_TYPES;
	/**
	 * Only the success and error events; they are merged into the built-in map after the system
	 * events.
	 */
	private static final Map<String, Class<? extends IActionEvent<?>>> ACTION_EVENT_PUBLIC_TYPES_BY_TAG;
	/**
	 * Immutable set of the pin, side and pos descriptors taken from ElementPinState.
	 */
	public static final Set<? extends IClipboardAttributeDescriptor> PIN_SIDE_POS_ATTRIBUTES = ImmutableSet
			.of(ElementPinState.PIN, ElementPinState.SIDE, ElementPinState.POS);

	static {

		// The raw cast lets a plain LinkedHashMap carry wildcard class values; the linked map
		// keeps put order, so iteration follows the order written below.
		@SuppressWarnings({ "rawtypes", "unchecked" })
		Map<String, Class<? extends IActionEvent<?>>> map = (Map) Maps
				.newLinkedHashMap();
		map.put("SuccessEvent", ISuccessEvent.class);
		map.put("ErrorEvent", IErrorEvent.class);
		ACTION_EVENT_PUBLIC_TYPES_BY_TAG = Collections.unmodifiableMap(map);

		@SuppressWarnings({ "rawtypes", "unchecked" })
		Map<String, Class<? extends IEvent<?>>> builtins = (Map) Maps
				.newLinkedHashMap();
		builtins.put("OnLoadEvent", IOnLoadEvent.class);
		builtins.put("OnSelectEvent", IOnSelectEvent.class);
		builtins.put("OnSubmitEvent", IOnSubmitEvent.class);
		builtins.put("BackEvent", IBackEvent.class);
		builtins.put("JumpEvent", IJumpEvent.class);
		builtins.put("LandingEvent", ILandingEvent.class);
		builtins.put("SetContextEvent", ISetContextEvent.class);
		builtins.put("GenericSystemEvent", IGenericSystemEvent.class);
		// Appended last, so SuccessEvent and ErrorEvent end the ten-entry tag map.
		builtins.putAll(ACTION_EVENT_PUBLIC_TYPES_BY_TAG);
		ALL_EVENT_PUBLIC_BUILTIN_TYPES_BY_TAG = Collections
				.unmodifiableMap(builtins);

		@SuppressWarnings("unchecked")
		Set<Class<? extends IEvent<?>>> all = Sets.newLinkedHashSet();
		// The linked set keeps the tag-map order and then IPluginEvent, giving eleven distinct
		// classes.
		all.addAll(ALL_EVENT_PUBLIC_BUILTIN_TYPES_BY_TAG.values());
		all.add(IPluginEvent.class);
		ALL_EVENT_PUBPLIC_TYPES = Collections.unmodifiableSet(all);

		@SuppressWarnings("unchecked")
		Set<Class<? extends IBoundaryEvent>> boundaryTypes = (Set) Sets
				.newLinkedHashSet();

		@SuppressWarnings("unchecked")
		Set<Class<? extends IFloatingEvent>> floatingTypes = (Set) Sets
				.newLinkedHashSet();

		@SuppressWarnings("unchecked")
		Set<Class<? extends IIFMLEvent>> ifmlEventsTypes = (Set) Sets
				.newLinkedHashSet();

		@SuppressWarnings("unchecked")
		Set<Class<? extends IOMLEvent>> omlEventsTypes = (Set) Sets
				.newLinkedHashSet();

		// every public event type must be boundary and/or floating, and IFML and/or OML
		for (Class<? extends IEvent<?>> publicType : ALL_EVENT_PUBPLIC_TYPES) {
			// A type may satisfy both checks, and then it lands in both sets. A type that
			// satisfies neither makes checkState throw IllegalStateException during class
			// initialisation, which the JVM reports as ExceptionInInitializerError.
			boolean canBeBoundary = IBoundaryEvent.class
					.isAssignableFrom(publicType);
			boolean canBeFloating = IFloatingEvent.class
					.isAssignableFrom(publicType);
			Preconditions.checkState(canBeBoundary || canBeFloating,
					"%s must be boundary or floating event", publicType);

			if (canBeBoundary) {
				boundaryTypes.add((Class) publicType);
			}
			if (canBeFloating) {
				floatingTypes.add((Class) publicType);
			}

			// Applies the same rule to the model family: each type must be IFML, OML or both.
			boolean canBeIFML = IIFMLEvent.class.isAssignableFrom(publicType);
			boolean canBeOML = IOMLEvent.class.isAssignableFrom(publicType);
			Preconditions.checkState(canBeIFML || canBeOML,
					"%s must be IFML or OML event", publicType);

			if (canBeIFML) {
				ifmlEventsTypes.add((Class) publicType);
			}

			if (canBeOML) {
				omlEventsTypes.add((Class) publicType);
			}
		}
		// Only read-only views are published; the local sets never escape the static block.
		BOUNDARY_EVENT_PUBLIC_TYPES = Collections.unmodifiableSet(boundaryTypes);
		FLOATING_EVENT_PUBLIC_TYPES = Collections.unmodifiableSet(floatingTypes);
		IFML_EVENT_PUBLIC_TYPES = Collections.unmodifiableSet(ifmlEventsTypes);
		OML_EVENT_PUBLIC_TYPES = Collections.unmodifiableSet(omlEventsTypes);
	}

	public AbstractEventClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * Events declare no child node types of their own, so the map is left unchanged.
	 */
	@Override
	void fillChildNodeTypesMap(
			Map<String, Class<? extends IMFElement>> childNodePublicTypes) {
	}

	/**
	 * Declared final so VALIDATE always precedes the subclass attributes, which are added by the
	 * hook called afterwards.
	 */
	@Override
	final void fillAttributesToCopy(
			List<IClipboardAttributeDescriptor> attributesToCopy) {
		if (IViewValidatingEvent.class.isAssignableFrom(getPublicType())) {
			attributesToCopy.add(VALIDATE);
		}
		fillEventAttributesToCopy(attributesToCopy);
	}

	protected abstract void fillEventAttributesToCopy(
			List<IClipboardAttributeDescriptor> attributesToCopy);

	/**
	 * Returns the target's "Events" child when it has one. Otherwise it creates a new IEvents
	 * element and returns that, after queuing an add operation for redo and a delete operation for
	 * undo, both tied to the new element.
	 */
	@Override
	protected IMFElement updateTargetElement(IMFElement targetElem,
			final List<IMFOperation> redoOperations,
			final List<IMFOperation> undoOperations, IMFRootElement rootElem) {
		// Keeps the original target, because targetElem is reassigned below and the original is
		// needed as the parent for the add operation.
		final IMFElement bk = targetElem;
		targetElem = targetElem.selectSingleElement("Events");
		if (targetElem == null) {
			// creates the missing Events container, notifying the operation manager on redo/undo
			targetElem = MFRegistry.getModelFactory(getModelId()).createElement(
					IEvents.class);
			redoOperations.add(new AddChildMFOperation(targetElem, bk, null,
					rootElem) {
				@Override
				public Object execute() {
					Object res = super.execute();

					MFOperationManager opMgr = MFRegistry
							.getOperationManager(getModelId());
					for (IMFElement e : elem.selectElements(".//*")) {
						opMgr.added(e, this.rootElem);
					}
					return res;
				}
			});
			undoOperations.add(new DeleteMFOperation(targetElem, rootElem) {
				@Override
				public Object execute() {
					MFOperationManager opMgr = MFRegistry
							.getOperationManager(getModelId());
					for (IMFElement e : elem.selectElements(".//*")) {
						opMgr.aboutToDelete(e, this.rootElem);
					}
					return super.execute();
				}
			});
		}
		return targetElem;
	}

	/**
	 * Accepts either an IEvents container or an element whose "Events" child serves as the
	 * container. If no such child exists, selectSingleElement yields null, so checkState throws
	 * with the offending element in the message.
	 */
	@Override
	public final Pair<IMFElement, IMFElement> getElementToPaste(Element copy,
			ClipboardContext clipboardContext, String pathToUnit,
			IMFElement targetElem, String parentId, IProgressMonitor monitor) {
		IMFElement newTargetElem = targetElem;
		if (!(newTargetElem instanceof IEvents)) {
			newTargetElem = newTargetElem.selectSingleElement("Events");
		}
		Preconditions.checkState(newTargetElem instanceof IEvents,
				"Invalid target element:\n%s", newTargetElem);

		return super.getElementToPaste(copy, clipboardContext, pathToUnit,
				newTargetElem, parentId, monitor);
	}

	@Override
	protected void doFillExtraClipboardAttributeChanges(
			List<IMFClipboardHandler.ExtraClipboardAttributeChange> extraClipboardAttributeChanges,
			IMFElement element) {
		// Only boundary events that sit directly under a view component can be referenced by
		// sibling sub-units.
		if (!(element instanceof IBoundaryEvent)) {
			return;
		}

		IMFElement parent = element.getParentElement();
		if (!(parent instanceof IViewComponent)) {
			return;
		}

		// sibling sub-units referencing this event must have their references updated too
		String id = element.valueOf("@id");
		// Scans every direct child of the view component, but only children handled by a
		// SubUnitClipboardHandler can hold id references.
		for (IMFElement child : parent.selectElements("*")) {
			IMFClipboardHandler childClipboardHandler = child
					.getClipboardHandler();

			if (childClipboardHandler instanceof SubUnitClipboardHandler) {
				SubUnitClipboardHandler subUnitClipboardHandler = (SubUnitClipboardHandler) childClipboardHandler;
				for (ClipboardIdRefsAttributeDescriptor attDescr : subUnitClipboardHandler
						.getIdRefsAttributeDescriptors()) {
					String attrName = attDescr.getAttributeName();
					// Reads the attribute as a whitespace-separated id list. For example, the
					// value "e1 e2" with id "e2" matches; a missing or empty value splits to no
					// ids and never matches.
					String value = child.valueOf(new StringBuilder().append('@')
							.append(attrName).toString());

					if (ArrayUtils.contains(StringUtils.split(value), id)) {
						// The path is captured now because the change is resolved later against
						// the pasted tree, by selecting the same relative path under
						// mainTargetElem.
						final String childXPath = child.getXPath();
						extraClipboardAttributeChanges
								.add(new IMFClipboardHandler.ExtraClipboardAttributeChange(child,
										attrName, true, false) {
									public IMFElement selectOwnerRefElement(
											IMFRootElement targetRootElement,
											IMFElement mainTargetElem) {
										return mainTargetElem
												.selectSingleElement(childXPath);
									}
								});
					}
				}
			}
		}
	}

	@Override
	protected final IMFElement createElement(Element copy,
			ClipboardContext clipboardContext, String pathToUnit,
			Class<? extends IMFElement> publicType, String parentId,
			IMFElement targetElem) {
		// Non-floating events take the superclass path. Floating events are created directly from
		// their public type, and the shared id registration and attribute copy are repeated here.
		if (!IFloatingEvent.class.isAssignableFrom(publicType)) {
			return super.createElement(copy, clipboardContext, pathToUnit,
					publicType, parentId, targetElem);
		} else {

			IMFElement newElem = createElement(publicType, clipboardContext);
			if (newElem != null) {
				// The id is registered only when the copied XML element carries an id attribute.
				if (copy.attributeValue("id") != null) {
					clipboardContext.registerFullId(copy, newElem, pathToUnit,
							parentId);
				}
				copyAttributes(copy, newElem, getAttributesToCopy(),
						clipboardContext, targetElem);
			}

			// When creation fails, a message goes to standard output and null is returned to the
			// caller.
			if (newElem == null) {
				System.out
						.println(getClass().getSimpleName()
								+ ".createElement cannot create element for publicType='"
								+ publicType + "'");
			}
			return newElem;
		}
	}

}
