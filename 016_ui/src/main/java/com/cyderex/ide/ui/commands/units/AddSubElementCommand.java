/*
 * Adds one sub-element under a fixed parent element: a sub-unit for component sub-types or a
 * sub-event for event sub-types. execute creates the element and assigns a first free id under the
 * parent plus an optional name. It fills attributes from the sub-type's properties using defaults,
 * a single available site view, a single entity attribute or a single incoming association role.
 * It then attaches the element and reports it to the model updater, keeping the returned
 * operations. undo and redo replay those operations around deleting and re-adding the same
 * instance.
 */
package com.cyderex.ide.ui.commands.units;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.ISubEvent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.properties.items.SiteViewPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IAssociationRoleCondition;
import com.cyderex.ide.units.core.IAttributesCondition;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.ISubComponentType;
import com.cyderex.ide.units.core.ISubEventType;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.ui.viewers.CustomComponentLabelProviders;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public final class AddSubElementCommand
    extends AbstractAddPluginComponentCommand {

	private final IMFElement fParent;
	private IMFElement newSubElement;
	private final ISubPluginType<?, ?, ?, ?> fSubType;
	private final Class<? extends IMFElement> fNewElementPublicType;
	private RedoUndoOperations postOperations;

	public AddSubElementCommand(IMFElement parent, ISubPluginType<?, ?, ?, ?> subType) {
		super("webml");
		fParent = parent;
		// The root element is fixed from the parent at construction, before anything runs.
		setRootElement(fParent);
		fSubType = subType;
		if (subType instanceof ISubComponentType) {
			fNewElementPublicType = ISubUnit.class;
		} else if (subType instanceof ISubEventType) {
			fNewElementPublicType = ISubEvent.class;
		} else {
			// Any other sub-type kind is rejected at construction, so execute never sees an
			// unknown public type.
			throw new RuntimeException("Unexpected type " + subType);
		}
	}

	@Override
	public boolean canExecute() {
		// No selection is checked because the parent was fixed at construction.
		return true;
	}

	@Override
	public final void execute() {
		MFUpdater.MFUpdaterDebugInfo debugInfo = MFUpdater.MFUpdaterDebugInfo.get();
		newSubElement = createGenericElement(fNewElementPublicType, fSubType.getElementName(), getModelId());
		IMFIdProvider.FirstFreeId firstFreeId = fParent.getRootElement().getIdProvider().getFirstFreeId(fParent.valueOf("@id"), fSubType.getIdPrefix(), null, true);
		setAttribute(newSubElement, "id", firstFreeId.idValue);
		// The whole FirstFreeId is passed so the name can reuse its idIndex.
		setNameAttribute(newSubElement, fSubType, firstFreeId);

		for (IPluginProperty<?> prop : fSubType.getProperties()) {
			String attrName = prop.get("attributeName");
			if (StringUtils.isBlank(attrName)) {
				continue;
			}
			String defaultValue = prop.get("defaultValue");
			// There is no continue after the default, so a SITE_VIEW property with exactly one
			// candidate site view ends up holding that site view's id even when a default was
			// written.
			if (!defaultValue.equals("")) {
				setAttribute(newSubElement, attrName, defaultValue);
			}
			if (IComponentProperty.Type.SITE_VIEW == prop.getPropertyType()) {
				try {
					List<ISiteView> availableSiteViews = SiteViewPropertyItem.getAvailableSiteViews((IWebProject) fParent.getRootElement(), prop.get("type"));
					if (availableSiteViews != null && availableSiteViews.size() == 1) {
						setAttribute(newSubElement, attrName, availableSiteViews.get(0).valueOf("@id"));
					}
				} catch (Throwable e) {
					Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
				}
			}
			// Both condition helpers run for every non-blank attribute and filter by attribute
			// name themselves.
			if (fSubType instanceof IAttributesCondition) {
				updateAttributesCondition(newSubElement, fSubType, fParent, attrName);
			}
			if (fSubType instanceof IAssociationRoleCondition) {
				updateAssociationRoleCondition(newSubElement, fSubType, fParent, attrName);
			}
		}
		addChild(newSubElement, fParent, null);
		fillNewElement(newSubElement);
		MFUpdater updater = fParent.getRootElement().getModelUpdater();
		updater.added(newSubElement, this.getClass(), debugInfo);
		// The follow-up operations are kept, and the session is closed right after, before
		// labeling and editing.
		postOperations = updater.update(false);
		endOperationSession();
		setLabel("Add " + WebMLElementLabelProvider.INSTANCE.getText(newSubElement));
		// Direct edit opens only when no custom label provider renders the element; otherwise the
		// element is just selected.
		if (!CustomComponentLabelProviders.hasCustomLabelProvider(fSubType)) {
			directEdit(newSubElement);
		} else {
			select(newSubElement);
		}
	}

	/**
	 * Skipped when the type cannot be named or a custom label provider supplies labels. Otherwise
	 * the name is the prefix plus idIndex, so index 3 gives the prefix followed by "3".
	 */
	protected void setNameAttribute(IMFElement newSubElement, ISubPluginType<?, ?, ?, ?> subType, IMFIdProvider.FirstFreeId id) {
		if (!subType.canBeNamed()) {
			return;
		}
		if (CustomComponentLabelProviders.hasCustomLabelProvider(subType)) {
			return;
		}
		setAttribute(newSubElement, "name", subType.getNamePrefix() + id.idIndex);
	}

	public static final void updateAttributesCondition(IMFElement subElement, ISubPluginType<?, ?, ?, ?> subType, IMFElement parent, String attrName) {
		// Callers must check the sub-type first; any other type fails this assertion.
		Assert.isTrue(subType instanceof IAttributesCondition);
		if (!"attributes".equals(attrName)) {
			return;
		}
		// "../@entity" is read relative to the parent, so the entity reference comes from the
		// parent's own parent, and that id is then resolved to an element.
		IMFElement refElem = parent.getElementById(parent.valueOf("../@entity"));
		if (refElem instanceof IDomainClass) {
			IDomainClass entity = (IDomainClass) refElem;
			List<IAttribute> attributes = entity.getAllAttributeList();
			// Exactly one attribute is preselected by id; with zero or several the value is left
			// as it was.
			if (attributes.size() == 1) {
				((MFElement) subElement).setAttribute(attrName, attributes.get(0).valueOf("@id"));
			}
		}
	}

	public static final void updateAssociationRoleCondition(IMFElement subElement, ISubPluginType<?, ?, ?, ?> subType, IMFElement parent, String attrName) {
		Assert.isTrue(subType instanceof IAssociationRoleCondition);
		if (!"role".equals(attrName)) {
			return;
		}
		IMFElement refElem = parent.getElementById(parent.valueOf("../@entity"));
		if (refElem instanceof IDomainClass) {
			// The candidates are all incoming association roles of that entity; exactly one is
			// preselected, otherwise nothing changes.
			List<IAssociationRole> roles = DomainClassHelper.getAllIncomingAssociationRoles((IDomainClass) refElem);
			if (roles.size() == 1) {
				((MFElement) subElement).setAttribute(attrName, roles.get(0).valueOf("@id"));
			}
		}
	}

	@Override
	public final void undo() {
		// Undo reverses the updater's operations before deleting the element, the opposite of
		// execute's order.
		if (postOperations != null) {
			executeOperations(postOperations.getUndoOperations());
		}
		delete(newSubElement);
		endOperationSession();
		select(fParent);
	}

	@Override
	public final void redo() {
		// Redo re-attaches the same instance before replaying the updater's operations.
		addChild(newSubElement, fParent, null);
		if (postOperations != null) {
			executeOperations(postOperations.getRedoOperations());
		}
		endOperationSession();
		select(newSubElement);
	}
}
