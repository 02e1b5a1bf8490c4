/*
 * Manages an attribute that holds the id of a landing event. It fills that attribute
 * automatically, checks it, and lets the user pick a new one from a tree. computeMap walks up from
 * every LandingEvent element and builds two things: a map from each container to its children, and
 * a list of the top elements found directly under the web model. fill uses these to write the id
 * when exactly one landing event can be reached. editLinkActivated uses them to feed a tree
 * selection dialog. The validator rejects references that do not resolve, or that resolve inside a
 * module definition. The go-to action follows the same attribute.
 */
package com.cyderex.ide.ui.properties.items;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.GoToElementByIdRefAction;
import com.cyderex.ide.ui.viewers.StaticEPElementsTreeContentProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPart;

public final class LandingEventPropertyItem extends WebMLIdRefPropertyItem {

	/**
	 * Generic display text for landing events. It is reused in validation messages, in the dialog
	 * description and in the go-to action's texts.
	 */
	private static final String LANDING_EVENT_LABEL = WebMLElementLabelProvider
			.getGenericText(ILandingEvent.class);
	
	/**
	 * When false, computeMap stops at elements for which EnterpriseCore.belongsToOtherProject is
	 * true. This keeps their landing events out of both fill and the dialog tree.
	 */
	private final boolean fIncludeExternalElements;
	
	/**
	 * Does nothing if the attribute already has a value. Otherwise it merges every key and every
	 * value of the map into one set and keeps only landing events. It writes the id only when
	 * exactly one remains. For example, zero or two reachable landing events leave the attribute
	 * empty.
	 */
	public void fill(IMFElement element) {
		if (!Strings.isNullOrEmpty(element.valueOf(
				'@' + getAttributeName()))) {
			return;
		}

		List<IMFElement> views = new ArrayList<>();
		Map<IMFElement, Set<IMFElement>> availableEvents = computeMap(
				element, views, fIncludeExternalElements);
		Set<IMFElement> set = Sets.newHashSet();
		for (Map.Entry<IMFElement, Set<IMFElement>> entry : availableEvents
				.entrySet()) {
			set.add(entry.getKey());
			set.addAll(entry.getValue());
		}

		// The map keys include containers, and the values include intermediate containers, so
		// anything that is not a landing event is removed before counting.
		for (Iterator<IMFElement> i = set.iterator(); i
				.hasNext();) {
			IMFElement elem = i.next();
			if (!(elem instanceof ILandingEvent)) {
				i.remove();
			}
		}

		if (set.size() != 1) {
			return;
		}
		
		String value = set.iterator().next().valueOf("@id");
		// The single candidate must carry an id. Otherwise checkArgument throws
		// IllegalArgumentException before anything is written.
		Preconditions.checkArgument(!Strings.isNullOrEmpty(value));
		((MFElement) element).setAttribute(getAttributeName(),
				value);
	}
	
	private final static Image IMAGE = WebMLImages.LANDING_EVENT.get();
	/**
	 * Holds the same name passed to super as the attribute name. computeJumpEnableState reads the
	 * reference through this field.
	 */
	private final String fTargetAttributeName;

	/**
	 * Returns an error message, or null when the current value is acceptable.
	 */
	private final class _Validator implements IPropertyValidator {

		@Override
		public String validate(List<IMFElement> models, IMFElement element,
				Object commonValue) {

			// An empty or missing reference counts as valid, so an unset attribute shows no error.
			if (commonValue == null || commonValue.equals("")
					|| element == null) {
				return null;
			}

			IMFElement landingEvent = element.getElementById(
					commonValue.toString());
			if (landingEvent == null) {
				return "The referenced " + LANDING_EVENT_LABEL
						+ " does not exist";
			}

			// A landing event whose ancestor or self is a generic module definition is rejected,
			// even though the id resolves.
			if (WebModelHelper.getAncestorOrSelfGenericModuleDefinition(
					landingEvent) != null) {
				return "The referenced " + LANDING_EVENT_LABEL
						+ " cannot be placed within a module";
			}

			return null;
		}
	}

	/**
	 * Builds the dialog description as "Choose <label> <landing event text>:". The attribute name
	 * is checked for null or empty only after the super call has already used it.
	 */
	private LandingEventPropertyItem(String attrName, String label, boolean includeExternalElements, int externalEditorsCount) {
		super(attrName, label, "Choose " + label + " "
				+ LANDING_EVENT_LABEL + ":", -1, externalEditorsCount, "Go to " + LANDING_EVENT_LABEL, IMAGE, IMAGE);
		setPropertyValidator(new _Validator());
		fTargetAttributeName = attrName;
		Preconditions.checkArgument(
				!Strings.isNullOrEmpty(fTargetAttributeName));
		fIncludeExternalElements = includeExternalElements;
	}

	public LandingEventPropertyItem(IClipboardAttributeDescriptor attributeDescriptor, boolean includeExternalElements, int externalEditorsCount) {
		this(attributeDescriptor.getAttributeName(), attributeDescriptor.getLabel(), includeExternalElements, externalEditorsCount);
	}

	/**
	 * The jump link is enabled only when the stored id resolves to an ILandingEvent. A null model
	 * disables it.
	 */
	protected boolean computeJumpEnableState(List<IMFElement> models,
			IMFElement model, IMFElement commonParent, Object data) {
		if (model == null) {
			return false;
		}

		String landingEventId = model.valueOf(
				'@' + fTargetAttributeName);
		return model.getElementById(landingEventId) instanceof ILandingEvent;
	}

	@Override
	protected void editLinkActivated(final MFPropertySection propSection) {
		// Works only when the section has a single model; with no single model it returns without
		// opening anything.
		IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
		if (elem == null) {
			return;
		}

		String oldIdRef = elem.valueOf('@' + getAttributeName());
		// A blank reference means the dialog opens with no preselected element.
		IMFElement currentLandingEvent = StringUtils.isBlank(oldIdRef)
				? null : elem.getElementById(oldIdRef);

		final List<IMFElement> views = new ArrayList<IMFElement>();
		final Map<IMFElement, Set<IMFElement>> availableEvents = computeMap(elem,
				views, fIncludeExternalElements);
		// The dialog's input node shows the collected views as its children. Every other node
		// shows its set from the map, copied into a new list. A node with no entry returns null
		// and is shown as having no children.
		StaticEPElementsTreeContentProvider contentProvider = new StaticEPElementsTreeContentProvider(fIncludeExternalElements, true) {
			@Override
			protected List<? extends IMFElement> doComputeChildrenFor(
					IMFElement parent) {
				if (getCurrentInput() == parent) {
					return views;
				}
				Set<IMFElement> set = availableEvents.get(parent);
				if (set == null) {
					return null;
				}
				return Lists.newArrayList(set);
			}
		};
		// Preselects the current landing event by computing its path through this tree. If no path
		// is found, an empty path is used instead.
		List<IMFElement> initialSelectionPath = contentProvider
				.computePath(currentLandingEvent);
		if (initialSelectionPath == null) {
			initialSelectionPath = Lists.newArrayList();
		}

		NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(
				Workbenches.getActiveShell(), getTitleDialog(),
				getDescriptionDialog(), WebMLElementLabelProvider.INSTANCE,
				contentProvider, elem.getRootElement(),
				initialSelectionPath);

		selDialog.setHelpContextId("com.cyderex.ide.ui."
				+ getClass().getSimpleName() + "Dialog");
		selDialog.setWidthChars(50);
		selDialog.setAutoExpandLevel(true);
		// OK is allowed only for a single selected landing event, so containers and views cannot
		// be chosen.
		selDialog.setSelectionValidation(new Predicate() {
			@Override
			public boolean evaluate(Object object) {
				if (object instanceof IStructuredSelection) {
					IStructuredSelection sSel = (IStructuredSelection) object;
					if (sSel != null && sSel.size() == 1
							&& sSel.getFirstElement() instanceof ILandingEvent) {
						return true;
					}
				}
				return false;
			}
		});

		selDialog.setHelpContextId("com.cyderex.ide.ui."
				+ getClass().getSimpleName() + "Dialog");
		// The change is reported to the section, labelled "Change <label>", only when the picked
		// element's id differs from the stored one.
		if (selDialog.open() == Window.OK) {
			Object[] res = selDialog.getResult();
			if (res != null && res.length > 0
					&& res[0] instanceof IMFElement) {
				String newIdRef = ((IMFElement) res[0]).valueOf("@id");
				if (!oldIdRef.equals(newIdRef)) {
					propSection.valueChanged(getAttributeName(), newIdRef,
							"Change " + getLabelText());
				}
			}
		}
	}

	/**
	 * Queries the LandingEvent elements returned by elem and builds the child map from them. As a
	 * side effect it fills views. Both the map and its sets are hash based, so their order is
	 * unspecified.
	 */
	private static final Map<IMFElement, Set<IMFElement>> computeMap(
			IMFElement elem, List<IMFElement> views,
			boolean includeExternalElements) {
		Set<IMFElement> landingEvents = elem
				.getElementsByQualifiedName("LandingEvent");
		// one to many map
		Map<IMFElement, Set<IMFElement>> availableEvents = Maps
				.newHashMap();
		for (IMFElement landingEvent : landingEvents) {
			fillMaps(landingEvent, availableEvents, views,
					includeExternalElements);
		}
		return availableEvents;
	}

	/**
	 * Records element under its parent, then repeats the step for that parent. A landing event
	 * inside container C under view V gives C→{event} and V→{C}, and V is added to views. Shared
	 * ancestors are visited again, but the sets drop duplicates. The walk stops at an excluded
	 * element, at an element directly under the web model, or when there is no parent.
	 */
	private static void fillMaps(IMFElement element,
			Map<IMFElement, Set<IMFElement>> availableEvents,
			List<IMFElement> views, boolean includeExternalElements) {
		
		// An excluded element is not linked to its own parent. Its children are still map entries
		// under it, but they cannot be reached from the views.
		if (!includeExternalElements && EnterpriseCore.belongsToOtherProject(element)) {
			return;
		}
		
		IMFElement parent = null;
		// Events are attached to their event container rather than to their plain parent element.
		if (element instanceof IEvent) {
			parent = ((IEvent) element).getParentEventContainer();
		} else if (element != null
				&& element.getParentElement() instanceof IWebModel) {
			// Each top element enters views once, however many landing events lead to it.
			if (!views.contains(element)) {
				views.add(element);
			}
		} else {
			parent = element.getParentElement();
		}

		if (parent == null) {
			return;
		}
		Set<IMFElement> siblings = availableEvents.get(parent);
		if (siblings == null) {
			availableEvents.put(parent, siblings = Sets.newHashSet());
		}
		siblings.add(element);

		fillMaps(parent, availableEvents, views, includeExternalElements);
	}

	/**
	 * Returns the inner go-to action, bound to this item's attribute name.
	 */
	protected GoToMFElementAction createAction(
			IWorkbenchPart part, IMFElement element) throws IllegalArgumentException, SecurityException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, NoSuchMethodException {
		return new GoToLandingEventAction(part, element);
	}
	
	/**
	 * Go-to action that follows the id stored in this item's attribute. It is offered only for
	 * jump events.
	 */
	private final class GoToLandingEventAction extends
			GoToElementByIdRefAction {
		public GoToLandingEventAction(IWorkbenchPart part) {
			super(part, LandingEventPropertyItem.this.getAttributeName());
		}
		
		public GoToLandingEventAction(IWorkbenchPart part, IMFElement element) {
			super(part, element, LandingEventPropertyItem.this.getAttributeName());
		}

		protected boolean isAvailable(IMFElement model) {
			return model instanceof IJumpEvent;
		}

		/**
		 * After the base handling, it tells the user in a dialog that the landing event is
		 * undefined or not set correctly.
		 */
		@Override
		protected void notifyTargetElementNotFound(IMFElement model,
				String xpath) {
			super.notifyTargetElementNotFound(model, xpath);

			MessageDialog
					.openInformation(
							Workbenches.getActiveShell(),
							"Missing " + LANDING_EVENT_LABEL,
							"The event is undefined or not correctly set");
		}
	}
}
