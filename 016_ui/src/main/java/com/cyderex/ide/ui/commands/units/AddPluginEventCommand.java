/*
 * Adds a new plugin event under the single selected floating-events container, and creates that
 * container's events bag first when it has none. execute builds the event with a generated id and
 * name, default attribute values, a site-view fallback and any automatic selector with its
 * KeyCondition child. It then attaches the event, reports it to the root's model updater and keeps
 * the returned operations. undo and redo replay those operations around deleting and re-adding the
 * same event instance, so execute must run first. A location change clears the flow field, which
 * execute hands on as the flow for supplementary operations.
 */
package com.cyderex.ide.ui.commands.units;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.ide.model.IEvents;
import com.cyderex.ide.model.IFloatingEventsContainer;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginEvent;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.commands.WebMLElementCommandHelper;
import com.cyderex.ide.ui.properties.items.SiteViewPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IConditionalExpression;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubEventType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.ui.viewers.CustomComponentLabelProviders;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.geometry.Point;

/**
 * Command to add a new plugin event
 */
@SuppressWarnings("unchecked")
public final class AddPluginEventCommand extends AbstractAddPluginComponentCommand {

	/**
	 * Set from the model updater at the end of execute; it stays null until then, which is why
	 * undo and redo check it.
	 */
	private RedoUndoOperations postOperations;
	private final RedoUndoOperations supplementaryOperations = new RedoUndoOperations();
	/**
	 * The events bag under source, found or created in execute; redo re-attaches the same event
	 * here.
	 */
	private IMFElement parent;
	private IPluginEvent newPluginEvent;
	private IMFElement selectorElement;
	protected final IEventType eventType;
	/**
	 * Reassigned by both canExecute and execute; undo selects it again after removing the event.
	 */
	protected IMFElement source;
	private IParameterFlow fFlow;

	public AddPluginEventCommand(final IEventType eventType) {
		super("webml");
		this.eventType = Preconditions.checkNotNull(eventType);
		// Any move of the drop location drops the remembered flow, so a flow never outlives the
		// location it was set for.
		addLocationListener(new LazySelectionAction.ILocationListener() {
			public void locationChanged(Point oldLocation, Point newLocation) {
				setFlow(null);
			}
		});
	}

	public IPluginEvent getNewPluginEvent() {
		return newPluginEvent;
	}

	/**
	 * @return the flow
	 */
	public IParameterFlow getFlow() {
		return fFlow;
	}

	/**
	 * Clears the flow; the given flow is ignored.
	 */
	public boolean setFlow(IParameterFlow flow) {
		fFlow = null;
		// Always reports false, whatever flow is passed.
		return false;
	}

	@Override
	public boolean canExecute() {
		// source is read before the selection check, so it may be stale or null when this returns
		// false.
		source = getSingleSelectedModel();
		if (getSelection() == null || getSelection().size() != 1) {
			return false;
		}
		// Only a selection of exactly one floating-events container enables the command.
		if (source instanceof IFloatingEventsContainer) {
			return true;
		}
		return false;
	}

	@Override
	public void execute() {
		// The flow is captured before any model change because it is passed on to
		// fillSupplementaryOperations near the end.
		IParameterFlow flow = fFlow;
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		source = getSingleSelectedModel();
		setRootElement(source);
		Class<? extends IPluginEvent> pluginComponentPublicType = IPluginEvent.class;

		// Fails at once if IEvents has no qualified name, rather than searching with a null tag.
		String bagTag = Preconditions.checkNotNull(MFElementHelper.readQualifiedName(IEvents.class));
		parent = source.selectSingleElement(bagTag);
		if (parent == null) {
			// With no bag present, a new one is created and attached to source, so
			// parent.getParentElement() below is source in both cases.
			parent = createElement(IEvents.class, getModelId());
			addChild(parent, source, null);
		}
		newPluginEvent = (IPluginEvent) createGenericElement(pluginComponentPublicType, eventType.getName(), getModelId());
		Point location = getLocation();
		// Without a drop location the element keeps whatever position the gr:x and gr:y write
		// gives it.
		if (location != null) {
			WebMLElementCommandHelper.updateLocation(location, newPluginEvent, source);
			setLocation(location);
		}

		setLocation(newPluginEvent, "gr:x", "gr:y");
		// The id is unique within the source element's id scope and uses the event type's prefix;
		// idValue becomes the id and idIndex feeds the generated name.
		IMFIdProvider.FirstFreeId firstFreeId = source.getRootElement().getIdProvider().getFirstFreeId(parent.getParentElement().valueOf("@id"), eventType.getIdPrefix(), null, true);
		setAttribute(newPluginEvent, "id", firstFreeId.idValue);
		// The cast assumes every event type here also implements ITopPluginType; anything else
		// throws ClassCastException.
		setNameAttribute(newPluginEvent, (ITopPluginType) eventType, firstFreeId.idIndex);

		for (IEventProperty prop : this.eventType.getProperties()) {
			String attrName = prop.get("attributeName");
			if (StringUtils.isBlank(attrName)) {
				continue;
			}
			String defaultValue = prop.get("defaultValue");
			// A non-empty default wins and skips the site-view lookup. Only an empty default lets
			// a SITE_VIEW property be prefilled.
			if (!defaultValue.equals("")) {
				setAttribute(newPluginEvent, attrName, defaultValue);
				continue;
			}
			if (IEventProperty.Type.SITE_VIEW == prop.getPropertyType()) {
				try {
					List<ISiteView> availableSiteViews = SiteViewPropertyItem.getAvailableSiteViews((IWebProject) parent.getRootElement(), prop.get("type"));
					// Exactly one candidate site view is preselected by id; with zero or several
					// the attribute stays unset for the user to choose.
					if (availableSiteViews != null && availableSiteViews.size() == 1) {
						setAttribute(newPluginEvent, attrName, availableSiteViews.get(0).valueOf("@id"));
					}
				} catch (Throwable e) {
					// A failing lookup is logged and the loop continues, so one bad property does
					// not stop the event from being created.
					Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
		}

		// The event is attached to the bag before its selector and condition children are created
		// beneath it.
		addChild(newPluginEvent, parent, null);
		for (ISubEventType subType : this.eventType.getSubPluginTypes()) {
			if (subType instanceof IConditionalExpression) {
				IConditionalExpression<?, ?, ?, ?> selector = (IConditionalExpression) subType;
				// Only automatic selectors are created here; others are left for the user to add.
				if (selector.isAutomatic()) {
					selectorElement = createGenericElement(ISubUnit.class, selector.getElementName(), getModelId());
					// The selector id is scoped under the new event's id, which is already set at
					// this point.
					IMFIdProvider.FirstFreeId selectorFirstFreeId = newPluginEvent.getRootElement().getIdProvider().getFirstFreeId(newPluginEvent.valueOf("@id"), subType.getIdPrefix(), null, true);
					setAttribute(selectorElement, "id", selectorFirstFreeId.idValue);
					setAttribute(selectorElement, "defaultPolicy", "fill");
					setAttribute(selectorElement, "booleanOperator", "and");
					addChild(selectorElement, newPluginEvent, null);
					IMFElement keyCondition = createGenericElement(ISubUnit.class, "KeyCondition", getModelId());
					ISubEventType type = subType.getSubPluginType("KeyCondition");
					// If the selector type defines no KeyCondition sub-type, the condition is
					// still attached but without id, name, predicate or implied.
					if (type != null) {
						IMFIdProvider.FirstFreeId conditionFirstFreeId = newPluginEvent.getRootElement().getIdProvider().getFirstFreeId(selectorElement.valueOf("@id"), type.getIdPrefix(), null, true);
						setAttribute(keyCondition, "id", conditionFirstFreeId.idValue);
						// The name is the prefix followed by the free index, so index 2 gives the
						// prefix plus "2".
						setAttribute(keyCondition, "name", type.getNamePrefix() + conditionFirstFreeId.idIndex);
						setAttribute(keyCondition, "predicate", "in");
						setAttribute(keyCondition, "implied", "false");
					}
					addChild(keyCondition, selectorElement, null);
				}
			}
		}
		fillNewElement(newPluginEvent);
		MFUpdater updater = parent.getRootElement().getModelUpdater();
		// The updater is told about the event only after all children are in place, and update
		// then returns the follow-up operations that undo and redo replay.
		updater.added(newPluginEvent, this.getClass(), debugInfo);
		fillSupplementaryOperations(newPluginEvent, flow, supplementaryOperations, getRootElement(), this.getClass(), debugInfo);

		postOperations = updater.update(true);
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newPluginEvent));
		// Types with a custom label provider are only selected; the others open in direct edit,
		// because isEnableDirectEdit returns true here.
		if (!CustomComponentLabelProviders.hasCustomLabelProvider((IPluginPropertyHolder) eventType)) {
			if (isEnableDirectEdit()) {
				directEdit(newPluginEvent);
			} else {
				select(newPluginEvent);
			}
		} else {
			select(newPluginEvent);
		}        
	}

	protected boolean isEnableDirectEdit() {
		return true;
	}

	@Override
	public void undo() {
		// Undo runs in reverse of execute: post operations first, then supplementary ones, and
		// finally removal of the event itself.
		if (postOperations != null) {
			executeOperations(postOperations.getUndoOperations());
		}
		executeOperations(supplementaryOperations.getUndoOperations());

		delete(newPluginEvent);
		endOperationSession();
		select(source);
	}

	@Override
	public void redo() {
		// Redo re-adds the very instance execute created, then replays the operations in execute's
		// order.
		addChild(newPluginEvent, parent, null);
		executeOperations(supplementaryOperations.getRedoOperations());
		if (postOperations != null) {
			executeOperations(postOperations.getRedoOperations());
		}
		endOperationSession();
		select(newPluginEvent);
	}

	private static void fillSupplementaryOperations(IPluginEvent newPluginEvent, IParameterFlow flow, RedoUndoOperations operations, IMFRootElement rootElement, Class<?> sourceClass, MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

}
