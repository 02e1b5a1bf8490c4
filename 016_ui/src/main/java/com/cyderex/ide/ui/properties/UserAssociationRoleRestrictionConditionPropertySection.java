/*
 * Property section for a condition that restricts a data service through a chain of association
 * roles starting at the user domain class. createControls builds the id, name, role-chain and
 * predicate rows. refresh must run before the chain dialog is used, because it stores the user
 * domain class and the restricted domain class in fields that the chain item's overrides return as
 * source and target. The predicate row lists only association predicates and is always disabled,
 * and the chain row is enabled only when both domain classes are known.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.mobile.DataServiceRestrictions;
import com.cyderex.ide.core.operations.UserAssociationRoleRestrictionConditionClipboardHandler;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IUserAssociationRoleRestrictionCondition;
import com.cyderex.ide.model.IUserServices;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.AssociationRoleChainPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.List;

import org.apache.commons.collections.Predicate;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Composite;

public final class UserAssociationRoleRestrictionConditionPropertySection extends AbstractWebMLPropertySection  {

	private IdPropertyItem idItem;
	private NamePropertyItem nameItem;
	private AssociationRoleChainPropertyItem userAssociationConditionItem;
	private ComboPropertyItem predicateItem;
	private ComboPropertyItem requiredItem;
	/**
	 * dClass and userDomainClass are overwritten on every refresh and hold the classes of the
	 * condition refreshed last.
	 */
	private IDomainClass dClass;
	private IDomainClass userDomainClass;
	
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		
		Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		
		int externalEditorsCount = 1;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);
		
		nameItem = new NamePropertyItem(externalEditorsCount);
		nameItem.createControls(gridComposite, this);
		userAssociationConditionItem = new AssociationRoleChainPropertyItem(
				UserAssociationRoleRestrictionConditionClipboardHandler.ASSOCIATION_ROLE_PROPERTY.getAttributeName(), null, null, 
				UserAssociationRoleRestrictionConditionClipboardHandler.ASSOCIATION_ROLE_PROPERTY.getLabel(), false, externalEditorsCount) {
			// The returned predicate checks a tree selection by its first element. It accepts an
			// association role only when its getSourceDomainClass() result is in
			// DomainClassHelper.getAncestorEntitiesAndSelf for the given class, and rejects
			// anything else, including a source that is not an IDomainClass. checkNotNull throws
			// NullPointerException for a null source.
			@Override
			protected Predicate createSelectionValidation(
					final IMFElement sourceDomainClass) {
				Preconditions.checkNotNull(sourceDomainClass);
				return new Predicate() {
					
					@Override
					public boolean evaluate(Object object) {
						if (object instanceof TreeSelection) {
							object = ((TreeSelection) object).getFirstElement();
						}
						if (object instanceof IAssociationRole
								&& sourceDomainClass instanceof IDomainClass) {
							IDomainClass targetEntity = ((IAssociationRole) object)
									.getSourceDomainClass();
							if (DomainClassHelper.getAncestorEntitiesAndSelf(
									(IDomainClass) sourceDomainClass)
									.contains(targetEntity)) {
								return true;
							}
						}
						return false;
					}
				};

			}
			@Override
			protected String getHelpContextId() {
				return "com.cyderex.ide.ui.AssociationRoleChainSelectionDialog";//$NON-NLS-1$;
			}
			// Returns the field set in refresh and ignores the model argument.
			@Override
			protected IMFElement getSourceDomainClass(IMFElement model) {
				return userDomainClass;
			}
			@Override
			protected IMFElement getTargetDomainClass(IMFElement model) {
				return dClass;
			}
			@Override
			protected String getTitleDialog() {
				return "Association Role Selection";//$NON-NLS-1$
			}
			@Override
			protected String getDescriptionDialog(IMFElement model) {
				return new StringBuilder("Choose the sequence of association roles for '").append(WebMLElementLabelProvider.INSTANCE.getText(model)).append("':").toString();//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			
		};
		userAssociationConditionItem.createControls(gridComposite, this);
		
		predicateItem = new ComboPropertyItem(UserAssociationRoleRestrictionConditionClipboardHandler.PREDICATE_PROPERTY, externalEditorsCount);
		predicateItem.createControls(gridComposite, this);
		// Keeps only the predicates flagged isUsedByAssociation, in enum order, before they fill
		// the combo along with the association-specific default.
		List<DataServiceRestrictions.Predicate> predicates = Lists.newArrayList();
		for (DataServiceRestrictions.Predicate predicate : DataServiceRestrictions.Predicate.values()) {
			if (predicate.isUsedByAssociation()) {
				predicates.add(predicate);
			}
		}
		DataServiceRestrictionPropertySection.fillItem(predicateItem, predicates.toArray(new DataServiceRestrictions.Predicate[0]), DataServiceRestrictions.Predicate.getDefaultItemForUserAssociationRoleRestrictionCondition());
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		IUserAssociationRoleRestrictionCondition userAssociationRoleRestrictionCondition = (IUserAssociationRoleRestrictionCondition) model;
		IWebProject webProject = userAssociationRoleRestrictionCondition.getWebProject();
		// A null web project leaves userServices, and so userDomainClass, null.
		IUserServices userServices = webProject != null ? webProject.getDomainModel().getUserServices() : null;
		IDataServiceRestriction dataServiceRestriction = userAssociationRoleRestrictionCondition != null ? userAssociationRoleRestrictionCondition.getParentDataServiceRestriction() : null;
		// dClass comes from the parent data service restriction and userDomainClass from the
		// project's user services. Both are assigned before any item refresh, so that the chain
		// item's overrides see this model's classes.
		this.dClass = dataServiceRestriction != null ? dataServiceRestriction.getDomainClass() : null;
		this.userDomainClass = userServices != null ? userServices.getUserDomainClass() : null;
		idItem.refresh(models, userAssociationRoleRestrictionCondition, commonParent, null);
		nameItem.refresh(models, userAssociationRoleRestrictionCondition, commonParent, null);
		userAssociationConditionItem.refresh(models, userAssociationRoleRestrictionCondition, commonParent, null);
		// If either class is missing, the chain cannot be edited.
		userAssociationConditionItem.setEnabled(userDomainClass != null && this.dClass != null);
		predicateItem.refresh(models, userAssociationRoleRestrictionCondition, commonParent, null);
		// The predicate is shown but disabled in every case.
		predicateItem.setEnabled(false);
		
		// A non-editable project also locks the name, chain and predicate rows.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			userAssociationConditionItem.setEditable(false);
			predicateItem.setEditable(false);
		}
	}
}
