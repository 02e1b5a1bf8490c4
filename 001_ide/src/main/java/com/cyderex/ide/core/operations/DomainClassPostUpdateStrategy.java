/*
 * After a domain class changes, postUpdateChanges gathers into one RedoUndoOperations the edits
 * that bring its attributes in line with the data-service settings. It adds created and updated
 * timestamp attributes to exposed classes and keeps a remoteOid attribute tied to the server key
 * attribute. It adds or removes the unsent timestamp attributes and refreshes
 * serverResourceMethods. It then fixes the attribute order, clears id generators when there are
 * several keys, and repairs validation rule properties. Server information is read only when
 * serverClass is set and the data-server project named by the root element is accessible.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.operations.MFPostUpdateStrategyOperationHelper;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.DataServiceProject;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IMFSpecialBehavior;
import com.cyderex.ide.model.IVRuleLike;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.model.MFSpecialBehaviorProvider;
import com.cyderex.model.domain.SpecialBehavior;

import java.util.Collection;

import org.eclipse.core.resources.IProject;

public final class DomainClassPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy<IDomainClass> {

	@Override
	protected RedoUndoOperations postUpdateChanges(IDomainClass dClass, IMFRootElement rootElement) {
		// Every change below is recorded in this single object, which is returned so the update
		// can be undone and redone as a whole.
		RedoUndoOperations operations = new RedoUndoOperations();
		// For exposed classes, attributes are matched by identity against the provider's behaviour
		// constants; a missing CREATE_TIMESTAMP or UPDATE_TIMESTAMP attribute is added as
		// createdAt or updatedAt, typed timestamp.
		if (dClass.isExposedAsDataService()) {
			boolean createdAtFound = false;
			boolean updatedAtFound = false;
			for (IAttribute attribute : dClass.getAttributeList()) {
				IMFSpecialBehavior specialBehavior = attribute.getSpecialBehavior();
				if (specialBehavior == MFSpecialBehaviorProvider.CREATE_TIMESTAMP) {
					createdAtFound = true;
				}
				if (specialBehavior == MFSpecialBehaviorProvider.UPDATE_TIMESTAMP) {
					updatedAtFound = true;
				}
			}
			if (!createdAtFound) {
				MFElement newAttribute = WebMLElementHelper.createElement(IAttribute.class, dClass, true, false);
				newAttribute.setAttribute("name", "createdAt"); //$NON-NLS-1$ //$NON-NLS-2$
				newAttribute.setAttribute("type", "timestamp"); //$NON-NLS-1$ //$NON-NLS-2$
				newAttribute.setAttribute("specialBehavior", SpecialBehavior.CREATE_TIMESTAMP.getAttributeValue()); //$NON-NLS-1$
				Operations.addNode(newAttribute, dClass, null, false, operations, rootElement);
			}
			if (!updatedAtFound) {
				MFElement newAttribute = WebMLElementHelper.createElement(IAttribute.class, dClass, true, false);
				newAttribute.setAttribute("name", "updatedAt"); //$NON-NLS-1$ //$NON-NLS-2$
				newAttribute.setAttribute("type", "timestamp"); //$NON-NLS-1$ //$NON-NLS-2$
				newAttribute.setAttribute("specialBehavior", SpecialBehavior.UPDATE_TIMESTAMP.getAttributeValue()); //$NON-NLS-1$
				Operations.addNode(newAttribute, dClass, null, false, operations, rootElement);
			}
		}
		// This scan skips attributes with unchangeable ids, so those are never removed or retyped
		// below; if several attributes share a behaviour, the last one in the list is kept.
		IAttribute remoteOIDAttribute = null;
		IAttribute unsentCreatedAtAttribute = null;
		IAttribute unsentUpdatedAtAttribute = null;
		for (IAttribute attribute: dClass.getAttributeList()) {
			if (WebMLElementHelper.getUnchangeableIds().contains(attribute.valueOf("@id"))) { //$NON-NLS-1$
				continue;
			}
			IMFSpecialBehavior specialBehavior = attribute.getSpecialBehavior();
			if (specialBehavior == MFSpecialBehaviorProvider.REMOTE_OID) {
				remoteOIDAttribute = attribute;
			} else if (specialBehavior == MFSpecialBehaviorProvider.UNSENT_CREATE_TIMESTAMP) {
				unsentCreatedAtAttribute = attribute;
			} else if (specialBehavior == MFSpecialBehaviorProvider.UNSENT_UPDATE_TIMESTAMP) {
				unsentUpdatedAtAttribute = attribute;
			}
		}
		String serverDomainClassInfoId = dClass.valueOf("@serverClass"); //$NON-NLS-1$
		IProject serverProject = null;
		// The server project is looked up only when the root element names a dependency project;
		// otherwise serverProject stays null and no server info is loaded.
		String prjName = DataServiceProject.getDataServerProjectDepName(rootElement);
		if (!Strings.isNullOrEmpty(prjName)) {
			serverProject = Workspaces.getRoot().getProject(prjName);
		}
		DataServiceDomainModels dsdm = null;
		DataServiceDomainModels.ServerElementInfoProvider.IServerDomainClassInfo serverDomainClassInfo = null;
		// The server model is loaded only with a non-empty serverClass and an accessible project;
		// the MUser class takes the user service info, and every other class is looked up by its
		// serverClass id.
		if (!Strings.isNullOrEmpty(serverDomainClassInfoId) && serverProject != null && serverProject.isAccessible()) {
			dsdm = DataServiceProject.getDataServiceDomainModels(serverProject);
			if (DomainClassClipboardHandler.MOBILE_USER_DOMAIN_CLASS_ID.equals(dClass.valueOf("@id"))) { //$NON-NLS-1$
				serverDomainClassInfo = dsdm.getUserServiceDomainClassInfo();
			} else {
				serverDomainClassInfo = dsdm.getDataServiceDomainClassInfo(serverDomainClassInfoId);
			}
		}
		// Null whenever no server class info was found, which also covers a missing or
		// inaccessible project.
		DataServiceDomainModels.ServerElementInfoProvider.IServerAttributeInfo serverKeyAttribute = serverDomainClassInfo != null ? serverDomainClassInfo.getServerKeyAttribute() : null;
		// update resource methods attribute
		if (dsdm != null) {
			String serverClassMethods;
			if (Strings.isNullOrEmpty(serverDomainClassInfoId)) {
				serverClassMethods = null;
			} else {
				serverClassMethods = dsdm.getServerResourceMethods(serverDomainClassInfoId);
			}
			Operations.changeAttributeValue(dClass, "serverResourceMethods", serverClassMethods, operations, rootElement); //$NON-NLS-1$
		}
		// track remote OID in attribute if needed
		if (Strings.isNullOrEmpty(serverDomainClassInfoId)) {
			// not a Data Service class, remoteOID should be removed
			if (remoteOIDAttribute != null) {
				Operations.removeNode(remoteOIDAttribute, operations, rootElement);
			}
		} else if (serverKeyAttribute != null) {
			// With serverClass set but no resolvable key attribute, the existing remote OID
			// attribute is left as it is; otherwise one named remoteOid is created if absent and
			// then synced.
			if (remoteOIDAttribute == null) {
				MFElement newAttribute = WebMLElementHelper.createElement(IAttribute.class, dClass, true, false);
				newAttribute.setAttribute("name", "remoteOid"); //$NON-NLS-1$ //$NON-NLS-2$
				newAttribute.setAttribute("specialBehavior", SpecialBehavior.REMOTE_OID.getAttributeValue()); //$NON-NLS-1$
				Operations.addNode(newAttribute, dClass, null, false, operations, rootElement);
				remoteOIDAttribute = (IAttribute) newAttribute;
			}
			// update remote OID
			String serverAttributeId = remoteOIDAttribute.valueOf("@serverAttribute"); //$NON-NLS-1$
			// equals is called on the server id, so an attribute with a differing or empty
			// serverAttribute is resynced; serverAttribute and serverProperty are always rewritten
			// together, and the type is compared on its own below.
			if (!serverKeyAttribute.getId().equals(serverAttributeId)) {
				Operations.changeAttributeValue(remoteOIDAttribute, "serverAttribute", serverKeyAttribute.getId(), operations, rootElement); //$NON-NLS-1$
				Operations.changeAttributeValue(remoteOIDAttribute, "serverProperty", serverKeyAttribute.getName(), operations, rootElement); //$NON-NLS-1$
			}
			if (!remoteOIDAttribute.valueOf("@type").equals(serverKeyAttribute.getType())) { //$NON-NLS-1$
				Operations.changeAttributeValue(remoteOIDAttribute, "type", serverKeyAttribute.getType(), operations, rootElement); //$NON-NLS-1$
			}
		}
		// add unsent fields if needed
		if (Strings.isNullOrEmpty(serverDomainClassInfoId) || DomainClassClipboardHandler.MOBILE_USER_DOMAIN_CLASS_ID.equals(dClass.valueOf("@id"))) { //$NON-NLS-1$
			// not a Data Service, unsent fields should be removed
			if (unsentCreatedAtAttribute != null) {
				// The MUser class falls into this branch even with serverClass set, so it can keep
				// a remote OID but never keeps unsent timestamp attributes.
				Operations.removeNode(unsentCreatedAtAttribute, operations, rootElement);
			}
			if (unsentUpdatedAtAttribute != null) {
				Operations.removeNode(unsentUpdatedAtAttribute, operations, rootElement);
			}
		} else {
			// add unsent fields if needed
			if (unsentCreatedAtAttribute == null) {
				MFElement newAttribute = WebMLElementHelper.createElement(IAttribute.class, dClass, true, false);
				newAttribute.setAttribute("name", "createdAt"); //$NON-NLS-1$ //$NON-NLS-2$
				newAttribute.setAttribute("specialBehavior", SpecialBehavior.UNSENT_CREATE_TIMESTAMP.getAttributeValue()); //$NON-NLS-1$
				Operations.addNode(newAttribute, dClass, null, false, operations, rootElement);
				unsentCreatedAtAttribute = (IAttribute) newAttribute;
			}
			// add unsent fields if needed
			if (unsentUpdatedAtAttribute == null) {
				MFElement newAttribute = WebMLElementHelper.createElement(IAttribute.class, dClass, true, false);
				newAttribute.setAttribute("name", "updatedAt"); //$NON-NLS-1$ //$NON-NLS-2$
				newAttribute.setAttribute("specialBehavior", SpecialBehavior.UNSENT_UPDATE_TIMESTAMP.getAttributeValue()); //$NON-NLS-1$
				Operations.addNode(newAttribute, dClass, null, false, operations, rootElement);
				unsentUpdatedAtAttribute = (IAttribute) newAttribute;
			}
			// fix unsent timestamp type
			if (unsentCreatedAtAttribute != null) {
				// Once the additions above run, both references are set, so the type is forced to
				// timestamp on both unsent attributes each time this branch runs, including ones
				// that already existed.
				Operations.changeAttributeValue(unsentCreatedAtAttribute, "type", "timestamp", operations, rootElement); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (unsentUpdatedAtAttribute != null) {
				Operations.changeAttributeValue(unsentUpdatedAtAttribute, "type", "timestamp", operations, rootElement); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// fix attributeOrder 
		fixAttributeOrder(dClass, rootElement, operations);
		// remove id generator for multiple key attributes
		Collection<IAttribute> keyAttributes = Sets.newHashSet();
		// Collects attributes whose key value is exactly "true"; with two such attributes, for
		// example id and code, db:idGenerator is cleared on both, while one key or none leaves
		// them untouched.
		for (IAttribute attribute : dClass.getAttributeList()) {
			if ("true".equals(attribute.valueOf("@key"))) { //$NON-NLS-1$ //$NON-NLS-2$
				keyAttributes.add(attribute);
			}
		}
		if (keyAttributes.size() > 1) {
			for (IAttribute attribute : keyAttributes) {
				Operations.changeAttributeValue(attribute, "db:idGenerator", null, operations, rootElement); //$NON-NLS-1$
			}
		}
		// fix VRules consistency
		for (IVRuleLike vRuleLike : VRuleHelper.getVRuleElementDescendantsOrSelf(dClass)) {
			// The project is resolved from the root element's file on each pass and must not be
			// null; rules without a validation container are skipped, and the cast requires the
			// root to be an IWebProject.
			IProject project = Preconditions.checkNotNull(MFPlugin.getDefault().getFile(rootElement).getProject());
			IValidationContainer validationContainer = VRuleHelper.getValidationContainer(vRuleLike, project);
			if (validationContainer == null) {
				continue;
			}
			VRulePropertiesFixer.fixProperties(vRuleLike, null, validationContainer, (IWebProject) rootElement, operations);
		}
		return operations;
	}

	/**
	 * Delegates to the shared order helper with the attributeOrder property, the same key as
	 * ATTRIBUTE_ORDER in DomainClassClipboardHandler, and records any edits in the given
	 * operations.
	 */
	private static boolean fixAttributeOrder(IDomainClass entity, IMFRootElement rootElement, RedoUndoOperations operations) {
		return MFPostUpdateStrategyOperationHelper.fixOrderProperty(entity, entity.getAttributeList(), "attributeOrder", rootElement,
				operations);
	}
	
}
