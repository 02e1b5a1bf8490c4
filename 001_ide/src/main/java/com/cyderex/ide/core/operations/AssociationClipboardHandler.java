/*
 * Defines how association elements take part in copy, paste and delete in the model editor. The
 * handler is built with the shared handler map and the public type, and the base class calls
 * fillChildNodeTypesMap and fillAttributesToCopy to learn which child roles and attributes travel
 * with a copied association. Paste is refused under system-model parts, and getElementToPaste
 * checks both class references of each copied association before handing over to the base paste.
 * Delete is refused when the association's id, or any of its role ids, is unchangeable; cut is
 * always refused and copy always allowed.
 */
package com.cyderex.ide.core.operations;

import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAssociationRole1;
import com.cyderex.ide.model.IAssociationRole2;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class AssociationClipboardHandler extends
		AbstractWebMLElementClipboardHandler {
	/**
	 * Copied attribute holding the mapped server association; AssociationPostUpdateStrategy reads
	 * and clears the same "serverAssociation" attribute.
	 */
	public static final IClipboardAttributeDescriptor SERVER_ASSOCIATION_ID_PROPERTY = new ClipboardAttributeDescriptor(
			"serverAssociation", "Server Association",
			WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MOBILEMAPPING);

	/**
	 * The attribute name "sourceClass" is also read directly in getElementToPaste, so both must
	 * change together.
	 */
	public static final IClipboardAttributeDescriptor SOURCE_DOMAIN_CLASS_PROPERTY = new ClipboardIdRefsAttributeDescriptor(
			"sourceClass", "Source Class", true, ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);

	/**
	 * The attribute name "targetClass" is also read directly in getElementToPaste, so both must
	 * change together.
	 */
	public static final IClipboardAttributeDescriptor TARGET_DOMAIN_CLASS_PROPERTY = new ClipboardIdRefsAttributeDescriptor(
			"targetClass", "Target Class", true, ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);

	/**
	 * Each association id is the ids of its two roles joined by "_", matching the role constants
	 * in AssociationRoleClipboardHandler, for example "User2Role" and "Role2User" give
	 * "User2Role_Role2User".
	 */
	@Deprecated
	public static final String USER_2_GROUP_GROUP_2_USER = "User2Group_Group2User";

	@Deprecated
	public static final String GROUP_2_USER_USER_2_GROUP = "Group2User_User2Group";

	@Deprecated
	public static final String USER_2_DEFAULT_GROUP_DEFAULT_GROUP_2_USER = "User2DefaultGroup_DefaultGroup2User";

	@Deprecated
	public static final String DEFAULT_GROUP_2_USER_USER_2_DEFAULT_GROUP = "DefaultGroup2User_User2DefaultGroup";

	@Deprecated
	public static final String GROUP_2_MODULE_MODULE_2_GROUP = "Group2Module_Module2Group";

	@Deprecated
	public static final String MODULE_2_GROUP_GROUP_2_MODULE = "Module2Group_Group2Module";

	@Deprecated
	public static final String GROUP_2_DEFAULT_MODULE_DEFAULT_MODULE_2_GROUP = "Group2DefaultModule_DefaultModule2Group";

	@Deprecated
	public static final String DEFAULT_MODULE_2_GROUP_GROUP_2_DEFAULT_MODULE = "DefaultModule2Group_Group2DefaultModule";

	@Deprecated
	public static final String GROUP_2_SITEVIEW_SITEVIEW_2_GROUP = "Group2SiteView_SiteView2Group";

	@Deprecated
	public static final String SITEVIEW_2_GROUP_GROUP_2_SITEVIEW = "SiteView2Group_Group2SiteView";

	/**
	 * Current fixed association ids; some go into SYSTEM_MODEL_IDS, others only into RESERVED_IDS,
	 * and WUSER2WROLE_WROLE2WUSER is used by
	 * AssociationRoleClipboardHandler.getParentAssociationId.
	 */
	public static final String USER_2_ROLE_ROLE_2_USER = "User2Role_Role2User";

	public static final String ROLE_2_USER_USER_2_ROLE = "Role2User_User2Role";

	public static final String USER_2_DEFAULTROLE_DEFAULTROLE_2_USER = "User2DefaultRole_DefaultRole2User";

	public static final String DEFAULTROLE_2_USER_USER_2_DEFAULTROLE = "DefaultRole2User_User2DefaultRole";

	public static final String ROLE_2_MODELELEMENT_MODELELEMENT_2_ROLE = "Role2ModelElement_ModelElement2Role";

	public static final String MODELELEMENT_2_ROLE_ROLE_2_MODELELEMENT = "ModelElement2Role_Role2ModelElement";

	public static final String ROLE_2_DEFAULTMODELELEMENT_DEFAULTMODELELEMENT_2_ROLE = "Role2DefaultModelElement_DefaultModelElement2Role";

	public static final String DEFAULTMODELELEMENT_2_ROLE_ROLE_2_DEFAULTMODELELEMENT = "DefaultModelElement2Role_Role2DefaultModelElement";

	public static final String MUSER2MROLE_MROLE2MUSER = "MUser2MRole_MRole2MUser";

	public static final String USER_2_DEVICE_DEVICE_2_USER = "User2Device_Device2User";

	public static final String WUSER2WROLE_WROLE2WUSER = "WUser2WRole_WRole2WUser";

	/**
	 * Mutable set filled by the two static blocks below; it is complete only after both have run,
	 * which happens in textual order when the class is initialized.
	 */
	@Deprecated
	public static final Set<String> RESERVED_IDS = new HashSet<String>();
	static {
		RESERVED_IDS.add(USER_2_GROUP_GROUP_2_USER);
		RESERVED_IDS.add(GROUP_2_USER_USER_2_GROUP);
		RESERVED_IDS.add(USER_2_DEFAULT_GROUP_DEFAULT_GROUP_2_USER);
		RESERVED_IDS.add(DEFAULT_GROUP_2_USER_USER_2_DEFAULT_GROUP);
		RESERVED_IDS.add(GROUP_2_SITEVIEW_SITEVIEW_2_GROUP);
		RESERVED_IDS.add(SITEVIEW_2_GROUP_GROUP_2_SITEVIEW);
		RESERVED_IDS.add(GROUP_2_MODULE_MODULE_2_GROUP);
		RESERVED_IDS.add(MODULE_2_GROUP_GROUP_2_MODULE);
		RESERVED_IDS.add(GROUP_2_DEFAULT_MODULE_DEFAULT_MODULE_2_GROUP);
		RESERVED_IDS.add(DEFAULT_MODULE_2_GROUP_GROUP_2_DEFAULT_MODULE);
		RESERVED_IDS.add(USER_2_DEFAULTROLE_DEFAULTROLE_2_USER);
		RESERVED_IDS.add(DEFAULTROLE_2_USER_USER_2_DEFAULTROLE);
		RESERVED_IDS.add(ROLE_2_MODELELEMENT_MODELELEMENT_2_ROLE);
		RESERVED_IDS.add(MODELELEMENT_2_ROLE_ROLE_2_MODELELEMENT);
		RESERVED_IDS.add(ROLE_2_DEFAULTMODELELEMENT_DEFAULTMODELELEMENT_2_ROLE);
		RESERVED_IDS.add(DEFAULTMODELELEMENT_2_ROLE_ROLE_2_DEFAULTMODELELEMENT);
		RESERVED_IDS.add(MUSER2MROLE_MROLE2MUSER);
	}

	/**
	 * Immutable set of association ids that belong to the system model, built from the role
	 * constants plus fixed literal ids.
	 */
	public static final Set<String> SYSTEM_MODEL_IDS;
	static {
		SYSTEM_MODEL_IDS = ImmutableSet.<String> builder()
				.add(USER_2_ROLE_ROLE_2_USER).add(ROLE_2_USER_USER_2_ROLE)
				.add(USER_2_DEVICE_DEVICE_2_USER)
				.add("Process_Parameter").add("Process_Task")
				.add("Task_User")
				.add("Task_Role")
				.add("Process_ParentProcess")
				.add("Process_ProcessDefinition")
				.add("HistoricProcess_ProcessDefinition")
				.add("HistoricProcess_HistoricTask")
				.add("HistoricProcess_HistoricParameter")
				.add("Task_TaskDefinition")
				.add("HistoricTask_TaskDefinition")
				.add("Note_Process")
				.add("Note_User")
				.add("Note_Task")
				.add("Attachment_User")
				.add("Attachment_Process")
				.add("HistoricNote_HistoricProcess")
				.add("HistoricNote_HistoricTask")
				.add("HistoricAttachment_HistoricProcess").build();
		// Runs after the field initializer and the first static block, so RESERVED_IDS already
		// exists and ends up holding both the deprecated ids and every system model id.
		RESERVED_IDS.addAll(SYSTEM_MODEL_IDS);
	}

	/**
	 * Create an association clipboard handler.
	 * 
	 * @param handlers
	 * @param publicType
	 */
	public AssociationClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	public boolean canPaste(IMFElement targetElem,
			ClipboardElementSet copiedElements) {
		// A system-model target rejects any paste, whatever was copied; other targets fall back to
		// the base checks.
		if (DomainModelHelper.isSystemModelPart(targetElem)) {
			return false;
		}
		return super.canPaste(targetElem, copiedElements);
	}

	@Override
	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		// The selection is ignored; only the element itself and its role children decide.
		return doCanDelete(elem);
	}

	/**
	 * Returns false when the association id is among WebMLElementHelper.getUnchangeableIds(), or
	 * when any direct child that is an association role has such an id; otherwise true.
	 */
	private boolean doCanDelete(IMFElement elem) {
		// cannot delete elements with reserved Id or whom associations role have
		// reserved Id
		if (WebMLElementHelper.getUnchangeableIds().contains(
				elem.valueOf("@id"))) {
			return false;
		} else {
			if (elem != null) {
				List<IMFElement> elems = elem.selectElements("*");
				for (IMFElement child : elems) {
					// Only role children are checked; a role with an unchangeable id blocks
					// deletion of the whole association even when the association's own id is not
					// in the set.
					if (child instanceof IAssociationRole) {
						String roleId = child
								.valueOf("@id");
						if (WebMLElementHelper.getUnchangeableIds().contains(roleId)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Associations can never be cut, only copied and pasted.
	 */
	public boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return false;
	}

	public boolean canCopy(IMFElement elem, Set<IMFElement> elems) {
		return true;
	}

	/**
	 * Registers both role types so that the two roles are copied and pasted together with their
	 * association.
	 */
	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) {
		addChildNodeType(map, IAssociationRole1.class);
		addChildNodeType(map, IAssociationRole2.class);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		list.add(SOURCE_DOMAIN_CLASS_PROPERTY);
		list.add(TARGET_DOMAIN_CLASS_PROPERTY);
		// The database, schema and table descriptors override canUsedByExtraSearch to return true;
		// the view flag and XSD element descriptors keep the base behaviour.
		list.add(new ClipboardIdRefsAttributeDescriptor(
				"db:database", "Database", false,
				WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING) {

			public boolean canUsedByExtraSearch() {
				return true;
			}
		});
		list.add(new ClipboardAttributeDescriptor("db:schema",
				"Schema", WebMLDocAttributeType.MAPPING,
				WebMLPropertyGroup.MAPPING) {

			public boolean canUsedByExtraSearch() {
				return true;
			}
		});
		list.add(new ClipboardAttributeDescriptor("db:table",
				"Table", WebMLDocAttributeType.MAPPING,
				WebMLPropertyGroup.MAPPING) {

			public boolean canUsedByExtraSearch() {
				return true;
			}
		});
		list.add(new ClipboardBooleanAttributeDescriptor(
				"db:isView", "Database View",
				WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
		list.add(SERVER_ASSOCIATION_ID_PROPERTY);
		list.add(new ClipboardAttributeDescriptor("wrxsd:element",
				"XSD Element", WebMLDocAttributeType.XSD,
				WebMLPropertyGroup.XSD));
	}

	// The association is not pasted when its source or target class is neither
	// in the copied elements nor usable in the project
	@Override
	public final Pair<IMFElement, IMFElement> getElementToPaste(Element copy,
			ClipboardContext clipboardContext, String pathToUnit,
			IMFElement targetElem, String parentId, IProgressMonitor monitor) {
		// Each end is accepted when its class is among the copied elements, or exists in the
		// project and the context allows external connections; otherwise null is returned and the
		// association is not pasted. Example: copying an association with only its source class,
		// while the target class exists in the project, pastes it against the existing target
		// unless excludeExternalConnections() is true.
		String toIdRef = copy.attributeValue("sourceClass");
		if (clipboardContext.isUsedInClipboardElementSet(toIdRef)) {
		} else if (clipboardContext.isUsedInProject(toIdRef)) {
			if (clipboardContext.excludeExternalConnections()) {
				return null;
			}
		} else {
			return null; // forget about it
		}
		// The same three-way check is repeated for the target end, reusing toIdRef.
		toIdRef = copy.attributeValue("targetClass");
		if (clipboardContext.isUsedInClipboardElementSet(toIdRef)) {
		} else if (clipboardContext.isUsedInProject(toIdRef)) {
			if (clipboardContext.excludeExternalConnections()) {
				return null;
			}
		} else {
			return null; // forget about it
		}
		// Only reached when both ends passed, so the base builds the pasted elements.
		return super.getElementToPaste(copy, clipboardContext, pathToUnit,
				targetElem, parentId, monitor);
	}
}
