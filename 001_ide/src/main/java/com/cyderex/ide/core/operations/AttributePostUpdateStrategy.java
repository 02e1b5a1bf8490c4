/*
 * Computes the undoable follow-up edits needed after an attribute changes, clearing settings that
 * no longer fit its type or its class. It first collects attribute names and child tags to clear
 * into two sets, based on the attribute's type and on whether the parent domain class is volatile.
 * It then records one change or one removal per entry into a single RedoUndoOperations. Next it
 * checks the serverAttribute mapping against the data service project's domain models and drops
 * the mapping if it does not resolve. Last, it removes an empty validation-rules bag. All edits
 * are returned together in that order.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.Operations;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.mobile.DataServiceDomainModels;
import com.cyderex.ide.core.mobile.DataServiceProject;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IMFSpecialBehavior;
import com.cyderex.ide.model.MFSpecialBehaviorProvider;

import java.util.Set;

import org.eclipse.core.resources.IProject;

public final class AttributePostUpdateStrategy extends
		AbstractWebMLPostUpdateStrategy<IAttribute> {
	@Override
	protected RedoUndoOperations postUpdateChanges(IAttribute attribute, IMFRootElement rootElement) {
		final RedoUndoOperations operations = new RedoUndoOperations();
		final String type = attribute.valueOf("@type");
		final IDomainClass dClass = attribute.getParentDomainClass();

		// Sets merge duplicates. A volatile BLOB attribute adds "db:table", "db:blobColumn" and
		// the upload names in both branches, yet each is cleared only once.
		final Set<String> attributesToClear = Sets.newHashSet();
		final Set<String> childTagsToClear = Sets.newHashSet();
		if (DomainModelHelper.AttributeType.BLOB.getName().equals(type)) {
			IAttribute importedAttribute = DomainModelHelper.getImportedAttribute(attribute);
			// Storage and upload settings are cleared only when the BLOB resolves to a different
			// imported attribute. If getImportedAttribute returns null or the attribute itself,
			// they are kept.
			if (importedAttribute != null && importedAttribute != attribute) {
				attributesToClear.add("db:table");
				attributesToClear.add("storageType");
				attributesToClear.add("db:blobColumn");
				attributesToClear.add("uploadPath");
				attributesToClear.add("uploadPolicy");
				attributesToClear.add("deletePolicy");
				attributesToClear.add("fileUploader");
			}
		}
		// For a volatile class, every database and upload setting is cleared and any db:JoinColumn
		// children are removed.
		if (DomainModelHelper.isVolatile(dClass)) {
			attributesToClear.add("db:table");
			attributesToClear.add("db:column");
			attributesToClear.add("db:blobColumn");
			attributesToClear.add("uploadPath");
			attributesToClear.add("uploadPolicy");
			attributesToClear.add("deletePolicy");
			attributesToClear.add("fileUploader");
			String storageType = attribute.valueOf("@storageType");
			// storageType is cleared only when it equals "database", so any other storage value
			// survives on a volatile class.
			if ("database".equals(storageType)) {
				attributesToClear.add("storageType");
			}
			childTagsToClear.add("db:JoinColumn");
		}
		// db:clob is cleared for every type other than TEXT, including when @type is empty or
		// missing.
		if (!DomainModelHelper.AttributeType.TEXT.getName().equals(type)) {
			attributesToClear.add("db:clob");
		}
		if (attributesToClear != null && !attributesToClear.isEmpty()) {
			// Each collected name is set to null through Operations, which records the change in
			// operations so that it undoes with the rest of this update.
			for (String attrName : attributesToClear) {
				Operations.changeAttributeValue(attribute, attrName, null, operations, rootElement);
			}
		}
		if (childTagsToClear != null && !childTagsToClear.isEmpty()) {
			for (String childTagToRemove : childTagsToClear) {
				// Each child matching the tag expression is removed; zero matches simply does
				// nothing.
				for (IMFElement child : attribute.selectElements(childTagToRemove)) {
					Operations.removeNode(child, operations, rootElement);
				}
			}
		}
		String serverAttributeId = attribute.valueOf("@serverAttribute");
		// The mapping check runs only when a serverAttribute id is present.
		if (!Strings.isNullOrEmpty(serverAttributeId)) {
			boolean isInvalid = false;
			IMFSpecialBehavior specialBehavior = attribute.getSpecialBehavior();
			// A special behavior that reports it cannot be mapped invalidates the mapping at once,
			// without consulting the server project.
			if (specialBehavior != null && !specialBehavior.canBeMapped()) {
				isInvalid = true;
			} else {
				// The server project is looked up by name in the workspace. A missing name, a
				// missing or inaccessible project, or null domain models all leave dsdm null, and
				// the mapping is then kept unchanged.
				String prjName = DataServiceProject.getDataServerProjectDepName(rootElement);
				IProject serverProject = !Strings.isNullOrEmpty(prjName) ? Workspaces.getRoot()
						.getProject(prjName) : null;
				DataServiceDomainModels dsdm = serverProject != null
						&& serverProject.isAccessible() ? DataServiceProject
						.getDataServiceDomainModels(serverProject) : null;
				if (dsdm != null) {
					String serverClassId = dClass.valueOf("@serverClass");
					DataServiceDomainModels.ServerElementInfoProvider.IServerDomainClassInfo serverDomainClassInfo;
					// The class id "MUser" is resolved through the user service info; every other
					// id is resolved through the data service domain class info.
					if ("MUser".equals(serverClassId)) {
						serverDomainClassInfo = dsdm.getUserServiceDomainClassInfo();
					} else {
						serverDomainClassInfo = dsdm.getDataServiceDomainClassInfo(serverClassId);
					}
					DataServiceDomainModels.ServerElementInfoProvider.IServerAttributeInfo serverAttributeInfo = serverAttributeId != null ? serverDomainClassInfo
							.getServerAttributeById(serverAttributeId) : null;
					// The mapping is invalid when the server class has no attribute with this id,
					// or when the attribute has REMOTE_OID behavior but the server attribute is
					// not a key.
					if (serverAttributeInfo == null) {
						isInvalid = true;
					} else if (specialBehavior == MFSpecialBehaviorProvider.REMOTE_OID
							&& !serverAttributeInfo.isKey()) {
						isInvalid = true;
					}
				}
			}
			// serverAttribute and serverProperty are cleared together, so no half-mapping remains.
			if (isInvalid) {
				Operations.changeAttributeValue(attribute, "serverAttribute", null, operations,
						rootElement);
				Operations.changeAttributeValue(attribute, "serverProperty", null, operations,
						rootElement);

			}
		}

		IBag bag = attribute.getVRules();
		// A vrules bag is removed only when it has no children; a bag that still holds rules is
		// kept.
		if (bag != null && !bag.hasChildren()) {
			Operations.removeNode((IMFElement) bag, operations, rootElement);
		}
		return operations;
	}
}
