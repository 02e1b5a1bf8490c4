/*
 * Defines how association roles behave in copy, paste and delete, and holds the fixed role ids
 * that pair up into the association ids of AssociationClipboardHandler. Through this handler a
 * role is never deleted or cut; paste is refused under system-model parts and otherwise left to
 * the base class. A copied role carries its join-column children and its cardinality, derivation
 * query, cascade-delete and server-property attributes. getParentAssociationId maps a fixed role
 * id to the id of the association that owns it.
 */
package com.cyderex.ide.core.operations;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AssociationRoleClipboardHandler extends
		AbstractWebMLElementClipboardHandler {
	/**
	 * Deprecated role ids; each pair of opposite roles forms one deprecated association id in
	 * AssociationClipboardHandler.
	 */
	@Deprecated
	public static final String USER_2_GROUP = "User2Group";

	@Deprecated
	public static final String USER_2_DEFAULT_GROUP = "User2DefaultGroup";

	@Deprecated
	public static final String GROUP_2_MODULE = "Group2Module";

	@Deprecated
	public static final String GROUP_2_DEFAULT_MODULE = "Group2DefaultModule";

	@Deprecated
	public static final String DEFAULT_MODULE_2_GROUP = "DefaultModule2Group";

	@Deprecated
	public static final String GROUP_2_SITEVIEW = "Group2SiteView";

	@Deprecated
	public static final String SITEVIEW_2_GROUP = "SiteView2Group";

	@Deprecated
	public static final String GROUP_2_USER = "Group2User";

	@Deprecated
	public static final String DEFAULT_GROUP_2_USER = "DefaultGroup2User";

	@Deprecated
	public static final String MODULE_2_GROUP = "Module2Group";

	/**
	 * Current fixed role ids; each pair of opposite roles, such as USER_2_ROLE and ROLE_2_USER,
	 * forms one association id in AssociationClipboardHandler.
	 */
	public static final String USER_2_ROLE = "User2Role";

	public static final String ROLE_2_USER = "Role2User";

	public static final String USER_2_DEFAULTROLE = "User2DefaultRole";

	public static final String DEFAULTROLE_2_USER = "DefaultRole2User";

	public static final String ROLE_2_DEFAULTMODELELEMENT = "Role2DefaultModelElement";

	public static final String DEFAULTMODELELEMENT_2_ROLE = "DefaultModelElement2Role";

	public static final String ROLE_2_MODELELEMENT = "Role2ModelElement";

	public static final String MODELELEMENT_2_ROLE = "ModelElement2Role";

	public static final String MUSER_2_MROLE = "MUser2MRole";

	public static final String MROLE_2_MUSER = "MRole2MUser";

	public static final String USER_2_DEVICE = "User2Device";

	public static final String DEVICE_2_USER = "Device2User";

	public static final String WUSER_2_WROLE = "WUser2WRole";

	public static final String WROLE_2_WUSER = "WRole2WUser";

	/**
	 * Mutable set filled by the two static blocks below; it is complete only after both have run,
	 * in textual order, at class initialization.
	 */
	@Deprecated
	public static final Set<String> RESERVED_IDS = new HashSet<String>();
	static {
		RESERVED_IDS.add(USER_2_GROUP);
		RESERVED_IDS.add(GROUP_2_USER);
		RESERVED_IDS.add(USER_2_DEFAULT_GROUP);
		RESERVED_IDS.add(DEFAULT_GROUP_2_USER);
		RESERVED_IDS.add(GROUP_2_DEFAULT_MODULE);
		RESERVED_IDS.add(DEFAULT_MODULE_2_GROUP);
		RESERVED_IDS.add(GROUP_2_MODULE);
		RESERVED_IDS.add(MODULE_2_GROUP);
		RESERVED_IDS.add(DEFAULTMODELELEMENT_2_ROLE);
		RESERVED_IDS.add(ROLE_2_DEFAULTMODELELEMENT);
		RESERVED_IDS.add(ROLE_2_MODELELEMENT);
		RESERVED_IDS.add(MODELELEMENT_2_ROLE);
		RESERVED_IDS.add(MUSER_2_MROLE);
		RESERVED_IDS.add(MROLE_2_MUSER);
		RESERVED_IDS.add(WUSER_2_WROLE);
		RESERVED_IDS.add(WROLE_2_WUSER);
	}

	/**
	 * Immutable set of role ids in the system model, listed as pairs of opposite roles of the same
	 * association.
	 */
	public static final Set<String> SYSTEM_MODEL_IDS;
	static {
		SYSTEM_MODEL_IDS = ImmutableSet.<String> builder()
				.add(USER_2_ROLE)
				.add(ROLE_2_USER)
				.add(USER_2_DEFAULTROLE)
				.add(DEFAULTROLE_2_USER)
				.add(USER_2_DEVICE)
				.add(DEVICE_2_USER)
				.add("Process2Parameters")
				.add("Parameter2Process")
				.add("Process2Tasks")
				.add("Task2Process")
				.add("Task2OwnerUser")
				.add("User2OwnTasks")
				.add("Task2OwnerRole")
				.add("Role2OwnTasks")
				.add("Process2ParentProcess")
				.add("Process2SubProcesses")
				.add("Process2ProcessDefinition")
				.add("ProcessDefinition2Processes")
				.add("HistoricProcess2ProcessDefinition")
				.add("ProcessDefinition2HistoricProcesses")
				.add("HistoricProcess2HistoricTasks")
				.add("HistoricTask2HistoricProcess")
				.add("HistoricProcess2HistoricParameters")
				.add("HistoricParameter2HistoricProcess")
				.add("Task2TaskDefinition")
				.add("TaskDefinition2Tasks")
				.add("HistoricTask2TaskDefinition")
				.add("TaskDefinition2HistoricTasks")
				.add("Note2Process")
				.add("Process2Notes")
				.add("Note2User")
				.add("User2Notes")
				.add("Note2Task")
				.add("Task2Notes")
				.add("Attachment2User")
				.add("User2Attachments")
				.add("Attachment2Process")
				.add("Process2Attachments")
				.add("HistoricNote2HistoricProcess")
				.add("HistoricProcess2HistoricNotes")
				.add("HistoricNote2HistoricTask")
				.add("HistoricTask2HistoricNotes")
				.add("HistoricAttachment2HistoricProcess")
				.add("HistoricProcess2HistoricAttachments").build();
		// Runs after the field initializer and the first static block, so RESERVED_IDS already
		// exists and ends up holding the deprecated, reserved and system model role ids together.
		RESERVED_IDS.addAll(SYSTEM_MODEL_IDS);
	}

	/**
	 * Built lazily on the first call to getParentAssociationId; null means not yet built.
	 */
	private static Map<String, String> ASSOCIATION_BY_ROLE = null;

	/**
	 * Copied attribute holding the server property name, the same "serverProperty" attribute that
	 * AssociationPostUpdateStrategy compares and clears.
	 */
	public static final IClipboardAttributeDescriptor SERVER_PROPERTY_PROPERTY =
			new ClipboardAttributeDescriptor("serverProperty", 
					"Server Property",
					WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MOBILEMAPPING);

	/**
	 * Both roles of a pair map to the same association id, for example "Role2User" gives
	 * "User2Role_Role2User"; any role id without an entry, including the deprecated and process
	 * ids, gives null.
	 */
	public static final String getParentAssociationId(String associationRoleId) {
		if (ASSOCIATION_BY_ROLE == null) {
			ASSOCIATION_BY_ROLE = ImmutableMap.<String, String> builder()
					.put(USER_2_ROLE, AssociationClipboardHandler.USER_2_ROLE_ROLE_2_USER)
					.put(ROLE_2_USER, AssociationClipboardHandler.USER_2_ROLE_ROLE_2_USER)
					.put(USER_2_DEFAULTROLE, AssociationClipboardHandler.USER_2_DEFAULTROLE_DEFAULTROLE_2_USER)
					.put(DEFAULTROLE_2_USER, AssociationClipboardHandler.USER_2_DEFAULTROLE_DEFAULTROLE_2_USER)
					.put(ROLE_2_DEFAULTMODELELEMENT, AssociationClipboardHandler.ROLE_2_DEFAULTMODELELEMENT_DEFAULTMODELELEMENT_2_ROLE)
					.put(DEFAULTMODELELEMENT_2_ROLE, AssociationClipboardHandler.ROLE_2_DEFAULTMODELELEMENT_DEFAULTMODELELEMENT_2_ROLE)
					.put(ROLE_2_MODELELEMENT, AssociationClipboardHandler.ROLE_2_MODELELEMENT_MODELELEMENT_2_ROLE)
					.put(MODELELEMENT_2_ROLE, AssociationClipboardHandler.ROLE_2_MODELELEMENT_MODELELEMENT_2_ROLE)
					.put(MUSER_2_MROLE, AssociationClipboardHandler.MUSER2MROLE_MROLE2MUSER)
					.put(MROLE_2_MUSER, AssociationClipboardHandler.MUSER2MROLE_MROLE2MUSER)
					.put(WUSER_2_WROLE, AssociationClipboardHandler.WUSER2WROLE_WROLE2WUSER)
					.put(WROLE_2_WUSER, AssociationClipboardHandler.WUSER2WROLE_WROLE2WUSER)
					.build();
		}
		return ASSOCIATION_BY_ROLE.get(associationRoleId);
	}

	/**
	 * Create an association role handler.
	 * 
	 * @param handlers
	 * @param publicType
	 */
	public AssociationRoleClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	@Override
	public boolean canPaste(IMFElement targetElem,
			ClipboardElementSet copiedElements) {
		if (DomainModelHelper.isSystemModelPart(targetElem)) {
			return false;
		}
		return super.canPaste(targetElem, copiedElements);
	}

	@Override
	public boolean canDelete(IMFElement elem, Set<IMFElement> selection) {
		// A role is never deleted through this handler, whatever the selection holds.
		return false;
	}

	public final boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		return false;
	}

	@Override
	void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) {
		// Join columns are the only child type copied along with a role.
		addChildNodeType(map, IJoinColumn.class);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		list.add(new ClipboardAttributeDescriptor("maxCard",
				"Maximum Cardinality", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		// DERIVATION_QUERY_PROPERTY is not declared here and is inherited.
		list.add(DERIVATION_QUERY_PROPERTY);
		list.add(new ClipboardBooleanAttributeDescriptor("cascadeDelete",
				"Cascade Delete", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(SERVER_PROPERTY_PROPERTY);
	}
}
